package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the use cases: T is the emitted type and Params the parameter type. The observable is
 * built and subscribed to on the ThreadExecutor, and observed on the PostExecutionThread.
 */
public abstract class UseCase<T, Params> {

    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected UseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    public abstract Observable<T> buildUseCaseObservable(Params params);

    public void execute(Consumer<? super T> onNext, Consumer<? super Throwable> onError, Action onComplete, Params params) {
        // defer: the repositories do their work while building the observable.
        disposables.add(Observable.defer(() -> buildUseCaseObservable(params))
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(onNext, onError, onComplete));
    }
}
