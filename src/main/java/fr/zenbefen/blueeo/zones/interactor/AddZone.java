/*
 * Use case that creates a zone: the Zone parameter goes straight to the repository's
 * createZoneBeacon, and its stream is returned without any transformation. Dependencies are
 * constructor-injected.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class AddZone extends UseCase<Zone,Zone> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    AddZone (LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * No validation happens here; the zone, even null, is passed on unchanged.
     */
    @Override
    public Observable<Zone> buildUseCaseObservable(final Zone zone) {
        return this.locationsRepository.createZoneBeacon(zone);
    }
}
