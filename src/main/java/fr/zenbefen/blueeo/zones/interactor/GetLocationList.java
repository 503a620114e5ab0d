/*
 * Use case that turns a platform position into a list of domain Location values by passing the
 * android.location.Location parameter to the repository's getLocations. The platform type is fully
 * qualified because the imported Location is the domain class of the same simple name.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Location;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetLocationList extends UseCase<List<Location>, android.location.Location> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetLocationList(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * The position is forwarded unchanged, and any filtering by it is done in the repository.
     */
    @Override
    public Observable<List<Location>> buildUseCaseObservable(final android.location.Location location) {
        return this.locationsRepository.getLocations(location);
    }
}
