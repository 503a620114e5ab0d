/*
 * Use case that lists the audio beacons for a zone: the String zone id goes to the repository's
 * getAudionBeaconByZone, and the List it emits is passed through. No filtering or sorting is done
 * here.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetAudioBeaconsByZoneID extends UseCase<List<AudioBeacon>, String>{
    private final LocationsRepository zonesRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetAudioBeaconsByZoneID(LocationsRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    /**
     * Each emission is one whole List, not one item per beacon.
     */
    @Override
    public Observable<List<AudioBeacon>> buildUseCaseObservable(final String zoneId){
        return this.zonesRepository.getAudionBeaconByZone(zoneId);
    }
}
