/*
 * Use case that fetches an audio beacon by a Long passed unchanged to the repository's
 * getAudioBeaconByIdble. The result is the repository's stream, untouched.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetAudioBeaconByIdble extends UseCase<AudioBeacon, Long>{
    private final LocationsRepository zonesRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetAudioBeaconByIdble(LocationsRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    /**
     * The id is a boxed Long, so null is a possible argument and is forwarded without a check.
     */
    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(final Long id){
        return this.zonesRepository.getAudioBeaconByIdble(id);
    }
}
