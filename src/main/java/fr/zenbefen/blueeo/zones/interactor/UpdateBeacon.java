/*
 * Use case that saves changes to an audio beacon by passing the AudioBeacon parameter to the
 * repository's updateBeacon. The repository's stream is returned unchanged.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class UpdateBeacon extends UseCase<AudioBeacon, AudioBeacon> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    UpdateBeacon(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * Performs no merge or validation, so the beacon sent is exactly what the caller built.
     */
    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(final AudioBeacon beacon) {
        return this.locationsRepository.updateBeacon(beacon);
    }
}
