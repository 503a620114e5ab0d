/*
 * Use case that delegates to the repository's getZonesByTime and returns the list of zones for a
 * Long time value without changes.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

/**
 * This class implements the logic to get the Zones by time
 * @see Zone
 */
public class GetZoneByTime extends UseCase<List<Zone>, Long> {

    private final ZonesRepository zonesRepository;

    @Inject
    public GetZoneByTime(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is stored.
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<List<Zone>> buildUseCaseObservable(Long time) {
        // The Long is passed unchecked, so a null time reaches the repository.
        return this.zonesRepository.getZonesByTime(time);
    }
}
