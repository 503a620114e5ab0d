/*
 * Use case that fetches locations for two coordinates taken from a Double array and passed to the
 * repository's getLocations.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetLocationList extends UseCase<List<Location>, Double[]> {

    private final LocationsRepository locationsRepository;

    @Inject
    public GetLocationList(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    @Override
    public Observable<List<Location>> buildUseCaseObservable(Double[] coordinates) {
        // The array needs at least two elements: a shorter or null array throws, and elements past
        // index 1 are ignored, so {a, b, c} calls getLocations(a, b).
        return this.locationsRepository.getLocations(coordinates[0], coordinates[1]);
    }
}
