/*
 * Use case that creates a MyMovEO beacon through the repository and refuses null input before the
 * repository is reached.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

import lombok.NonNull;

public class AddMyMovEOBeacon extends UseCase<MyMovEOBeacon, MyMovEOBeacon> {

    private final MyMovEOBeaconRepository myMovEOBeaconRepository;

    @Inject
    public AddMyMovEOBeacon(MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is kept here.
        super(threadExecutor, postExecutionThread);
        this.myMovEOBeaconRepository = myMovEOBeaconRepository;
    }

    @Override
    public Observable<MyMovEOBeacon> buildUseCaseObservable(@NonNull MyMovEOBeacon myMovEOBeacon) {
        // A null argument throws NullPointerException carrying the parameter name, so
        // createMyMovEOBeacon is never called with null.
        if (myMovEOBeacon == null) {
            throw new NullPointerException("myMovEOBeacon");
        }
        // The repository observable is returned without mapping.
        return this.myMovEOBeaconRepository.createMyMovEOBeacon(myMovEOBeacon);
    }
}
