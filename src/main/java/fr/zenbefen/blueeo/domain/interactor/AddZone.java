/*
 * Use case that inserts a zone by passing it to the repository's createZoneBeacon and returning
 * that observable unchanged.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

/**
 * this class implements the logic to insert a new Zone
 * @see Zone
 */
public class AddZone extends UseCase<Zone, Zone> {

    private final ZonesRepository zonesRepository;

    @Inject
    public AddZone(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; this class holds only the repository.
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<Zone> buildUseCaseObservable(Zone zone) {
        // There is no null check here, so a null zone reaches the repository as is.
        return this.zonesRepository.createZoneBeacon(zone);
    }
}
