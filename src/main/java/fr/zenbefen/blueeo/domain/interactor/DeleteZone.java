/*
 * Use case that marks a zone as deleted, hands it to the repository's deleteZone and emits Void.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

/**
 * this class implements the logic for delete  a Zone
 * @see Zone
 */
public class DeleteZone extends UseCase<Void, Zone> {

    private final ZonesRepository zonesRepository;

    @Inject
    public DeleteZone(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<Void> buildUseCaseObservable(Zone zone) {
        // The type is set before the call so that the repository receives the zone already marked;
        // this changes the caller's object, and a null zone throws here.
        zone.setType("DELETED");
        return this.zonesRepository.deleteZone(zone);
    }
}
