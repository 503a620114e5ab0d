/*
 * Use case that fetches an audio beacon by its idble number and emits it as a Guava Optional,
 * delegating straight to the repository.
 */
package fr.zenbefen.blueeo.domain.interactor;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetAudioBeaconByIdble extends UseCase<Optional<AudioBeacon>, Long> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    public GetAudioBeaconByIdble(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is kept.
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<Optional<AudioBeacon>> buildUseCaseObservable(Long idble) {
        // The boxed Long is passed as is, null included; Optional.get throws if the result is
        // absent.
        return this.audioBeaconsRepository.getAudioBeaconByIdble(idble);
    }
}
