/*
 * Use case that creates an audio beacon: it passes the given beacon to the repository's
 * createAudioBeacon and returns that observable as is.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class AddAudioBeacon extends UseCase<AudioBeacon, AudioBeacon> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    public AddAudioBeacon(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The two executors go to the UseCase base; this class keeps only the repository.
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(AudioBeacon audioBeacon) {
        // No check or mapping is done here, so a null beacon reaches the repository unchanged.
        return this.audioBeaconsRepository.createAudioBeacon(audioBeacon);
    }
}
