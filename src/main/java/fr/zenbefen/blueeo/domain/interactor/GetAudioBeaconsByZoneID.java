/*
 * Use case that lists the audio beacons for a zone identifier by delegating to the repository's
 * getAudionBeaconByZone.
 */
package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetAudioBeaconsByZoneID extends UseCase<List<AudioBeacon>, String> {

    private final AudioBeaconsRepository audioBeaconsRepository;

    @Inject
    public GetAudioBeaconsByZoneID(AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base; only the repository is stored here.
        super(threadExecutor, postExecutionThread);
        this.audioBeaconsRepository = audioBeaconsRepository;
    }

    @Override
    public Observable<List<AudioBeacon>> buildUseCaseObservable(String zoneId) {
        // The zone id string is forwarded unchanged, and empty or null values are left to the
        // repository.
        return this.audioBeaconsRepository.getAudionBeaconByZone(zoneId);
    }
}
