/*
 * Use case that emits the repository's full zone list; it takes no real input.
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
 * This class implements the logic to get all the Zones inside eop
 * @see Zone
 */
public class GetZoneList extends UseCase<List<Zone>, Void> {

    private final ZonesRepository zonesRepository;

    @Inject
    public GetZoneList(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is kept here.
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<List<Zone>> buildUseCaseObservable(Void vacio) {
        // The Void argument is ignored, so callers can pass null; each build calls getZones again.
        return this.zonesRepository.getZones();
    }
}
