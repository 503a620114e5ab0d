/*
 * Use case that removes a zone by passing the Zone parameter to the repository's deleteZone and
 * returning that stream.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.Zone;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class DeleteZone extends UseCase<Void, Zone> {
    private final LocationsRepository locationsRepository;

    /**
     * Package-private, so construction goes through the injector or this package.
     */
    @Inject
    DeleteZone(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    /**
     * In RxJava 2 an Observable cannot emit null, and Void has no other value, so subscribers can
     * only observe completion or an error.
     */
    @Override
    public Observable<Void> buildUseCaseObservable(final Zone zone) {
        return this.locationsRepository.deleteZone(zone);
    }
}
