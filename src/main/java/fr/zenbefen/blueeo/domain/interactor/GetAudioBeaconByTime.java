/*
 * Use case that returns the list of audio beacons that the repository's getAudioBeaconByTime
 * yields for a given Long time value.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetAudioBeaconByTime extends UseCase<List<AudioBeacon>, Long> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    public GetAudioBeaconByTime(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {

        // The executors go to the UseCase base; this class keeps just the repository.
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<List<AudioBeacon>> buildUseCaseObservable(Long value) {
        // No filtering or null check is done here; the repository decides what the time value
        // selects.
        return this.audioBeaconsRepository.getAudioBeaconByTime(value);
    }
}
