/*
 * Use case that updates an audio beacon by forwarding it to the repository's updateBeacon and
 * returning the resulting observable.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class UpdateBeacon extends UseCase<AudioBeacon, AudioBeacon> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    public UpdateBeacon(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {

        // The executors go to the UseCase base; this class keeps only the repository.
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(AudioBeacon audioBeacon) {

        // The beacon goes through unchecked, so null input reaches the repository.
        return this.audioBeaconsRepository.updateBeacon(audioBeacon);
    }
}
