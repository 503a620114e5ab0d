/*
 * Use case that lists all zones from the repository's getZones. It takes no input, which is why
 * its parameter type is Void.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class GetZoneList extends UseCase<List<Zone>, Void> {

    private final LocationsRepository zonesRepository;

    /**
     * Package-private, so only the injector or code in this package can build it.
     */
    @Inject
    GetZoneList(LocationsRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    /**
     * The argument is ignored, so callers can pass null.
     */
    @Override public Observable<List<Zone>> buildUseCaseObservable(Void unused){
        return this.zonesRepository.getZones();
    }
}
