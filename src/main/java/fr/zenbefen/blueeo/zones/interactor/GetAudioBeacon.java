/*
 * Use case that looks up one audio beacon from a String, passed unchanged to getAudioBeaconByMac.
 * The field holds a LocationsRepository even though it is named zonesRepository.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetAudioBeacon extends UseCase<AudioBeacon, String>{
    private final LocationsRepository zonesRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetAudioBeacon(LocationsRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    /**
     * The string is forwarded as is, with no format check.
     */
    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(final String mac){
        return this.zonesRepository.getAudioBeaconByMac(mac);
    }
}
