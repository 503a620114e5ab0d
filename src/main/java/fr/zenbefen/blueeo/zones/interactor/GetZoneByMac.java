/*
 * Use case that resolves a Zone from a String by passing it unchanged to the repository's
 * zoneResponse and returning that stream.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetZoneByMac extends UseCase<Zone, String>{

    private final LocationsRepository zonesRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetZoneByMac(LocationsRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    /**
     * The parameter is not checked here, so null or empty strings reach the repository as given.
     */
    @Override public Observable<Zone> buildUseCaseObservable(final String params){
        return this.zonesRepository.zoneResponse(params);
    }
}
