/*
 * Use case that looks up an audio beacon by a MAC string and emits it wrapped in a Guava Optional.
 */
package fr.zenbefen.blueeo.domain.interactor;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetAudioBeacon extends UseCase<Optional<AudioBeacon>, String> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    GetAudioBeacon(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<Optional<AudioBeacon>> buildUseCaseObservable(String value) {
        // Callers should check isPresent before calling get, because Guava Optional.get throws on
        // an absent value.
        return this.audioBeaconsRepository.getAudioBeaconByMac(value);
    }
}
