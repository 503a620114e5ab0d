/*
 * Use case that hands a collection of MyMovEOBeacon objects to the beacon repository for a bulk
 * update. Its result is the repository's Observable of Integer, and the UseCase superclass is
 * given the thread executor and post-execution thread.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import io.reactivex.Observable;

import java.util.Collection;

import javax.inject.Inject;

import lombok.NonNull;

/**
 * Update a collection of MyMovEOBeacon.
 */

public class UpdateMyMovEOBeacons  extends UseCase<Integer, Collection<MyMovEOBeacon>>{
    private final MyMovEOBeaconRepository myMovEOBeaconRepository;
    /**
     * Constructor
     *
     * @param myMovEOBeaconRepository MyMovEOBeacon repository.
     * @param threadExecutor    ThreadExecutor.
     * @param postExecutionThread PostExecutionThread.
     */
    @Inject
    public UpdateMyMovEOBeacons(MyMovEOBeaconRepository myMovEOBeaconRepository,
                         ThreadExecutor threadExecutor,
                         PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.myMovEOBeaconRepository = myMovEOBeaconRepository;
    }
    @Override
    public Observable<Integer> buildUseCaseObservable(@NonNull Collection<MyMovEOBeacon> myMovEOBeacons) {
        // The explicit check makes a null collection fail fast with a NullPointerException naming
        // the parameter, before the repository is reached. An empty collection passes straight
        // through.
        if (myMovEOBeacons == null) {
            throw new NullPointerException("myMovEOBeacons");
        }
        return this.myMovEOBeaconRepository.updateMyMovEOBeacons(myMovEOBeacons);
    }
}
