/*
 * Use case that looks up a zone by a MAC string via the repository's zoneResponse and emits it as
 * a Guava Optional.
 */
package fr.zenbefen.blueeo.domain.interactor;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class GetZoneByMac extends UseCase<Optional<Zone>, String> {

    private final ZonesRepository zonesRepository;

    @Inject
    public GetZoneByMac(ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The executors go to the UseCase base.
        super(threadExecutor, postExecutionThread);
        this.zonesRepository = zonesRepository;
    }

    @Override
    public Observable<Optional<Zone>> buildUseCaseObservable(String value) {
        // Check isPresent before calling get on the emitted Optional, because Guava throws for an
        // absent value.
        return this.zonesRepository.zoneResponse(value);
    }
}
