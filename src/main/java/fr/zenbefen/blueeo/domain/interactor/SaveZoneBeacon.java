/*
 * Use case that passes a zone to the repository's save method and returns its observable, unlike
 * AddZone, which calls createZoneBeacon.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

/**
 * This class implements the logic to save an object  Zone inside eop
 * @see Zone
 */
public class SaveZoneBeacon extends UseCase<Zone, Zone> {

    private final ZonesRepository zonesRepository;

    @Inject
    public SaveZoneBeacon(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is stored.
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<Zone> buildUseCaseObservable(Zone zone) {
        // No null check or mapping is applied to the zone here.
        return this.zonesRepository.save(zone);
    }
}
