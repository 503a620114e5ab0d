/*
 * Use case that takes a String and is typed to emit an AudioBeacon; it is built with a locations
 * repository rather than the audio beacon repository.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class DeleteAudioBeacon extends UseCase<AudioBeacon, String> {

    private final LocationsRepository locationsRepository;

    /**
     * Package-private: only code in this package, or the injector, can construct it.
     */
    @Inject
    DeleteAudioBeacon(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(String audioBeacon) {
        return null;
    }
}
