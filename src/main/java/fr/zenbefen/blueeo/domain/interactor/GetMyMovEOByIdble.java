/*
 * Use case that fetches a single MyMovEO beacon by its idble number through the repository and
 * emits it directly rather than as an Optional.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetMyMovEOByIdble extends UseCase<MyMovEOBeacon, Long> {

    private final MyMovEOBeaconRepository myMovEOBeaconRepository;

    @Inject
    public GetMyMovEOByIdble(MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; this class keeps only the repository.
        super(threadExecutor, postExecutionThread);
        this.myMovEOBeaconRepository = myMovEOBeaconRepository;
    }

    @Override
    public Observable<MyMovEOBeacon> buildUseCaseObservable(Long idble) {
        // The Long is forwarded as is, with no null check here.
        return this.myMovEOBeaconRepository.getMyMovEOByIdble(idble);
    }
}
