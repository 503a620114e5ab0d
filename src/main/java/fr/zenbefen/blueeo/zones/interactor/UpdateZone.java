/*
 * Use case that saves changes to a zone by passing the Zone parameter to the repository's
 * updateZone and returning that stream as is.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class UpdateZone extends UseCase<Zone, Zone> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    UpdateZone(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * The zone is forwarded without checks, so a null one reaches the repository.
     */
    @Override
    public Observable<Zone> buildUseCaseObservable(final Zone zone) {
        return this.locationsRepository.updateZone(zone);
    }
}
