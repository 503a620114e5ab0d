/*
 * Use case that creates an audio beacon by handing the AudioBeacon parameter to the locations
 * repository and returning the repository's stream unchanged. The repository and both executors
 * arrive through the injected constructor.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class AddAudioBeacon extends UseCase<AudioBeacon, AudioBeacon> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so instances come from the injector or from code in this package.
     */
    @Inject
    AddAudioBeacon(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * Delegates directly with no checks or mapping, so a null beacon reaches createAudioBeacon as
     * is.
     */
    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(final AudioBeacon params) {
        return this.locationsRepository.createAudioBeacon(params);
    }
}
