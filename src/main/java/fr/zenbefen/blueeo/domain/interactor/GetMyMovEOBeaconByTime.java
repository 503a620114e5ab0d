/*
 * Use case that lists MyMovEO beacons for a Long time and rejects a null time before the
 * repository is queried.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

import lombok.NonNull;

public class GetMyMovEOBeaconByTime extends UseCase<List<MyMovEOBeacon>, Long> {

    private final MyMovEOBeaconRepository myMovEOBeaconRepository;

    @Inject
    public GetMyMovEOBeaconByTime(MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is kept.
        super(threadExecutor, postExecutionThread);
        this.myMovEOBeaconRepository = myMovEOBeaconRepository;
    }

    @Override
    public Observable<List<MyMovEOBeacon>> buildUseCaseObservable(@NonNull Long time) {
        // A null time throws NullPointerException named after the parameter, so
        // getMyMovEOBeaconByTime always gets a value.
        if (time == null) {
            throw new NullPointerException("time");
        }
        // The repository's list observable is returned unchanged.
        return this.myMovEOBeaconRepository.getMyMovEOBeaconByTime(time);
    }
}
