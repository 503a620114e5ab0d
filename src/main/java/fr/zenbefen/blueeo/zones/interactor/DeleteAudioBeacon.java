/*
 * Use case keyed by a String id and typed to emit an AudioBeacon. It follows the same
 * constructor-injected shape as the other zone use cases: a locations repository plus the two
 * executors given to UseCase.
 */
package fr.zenbefen.blueeo.zones.interactor;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.repository.LocationsRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

public class DeleteAudioBeacon extends UseCase<AudioBeacon, String> {
    private final LocationsRepository locationsRepository;

    /**
     * Package-private constructor, so instances come from the injector or from code in this
     * package.
     */
    @Inject
    DeleteAudioBeacon(LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){
        super(threadExecutor, postExecutionThread);
        this.locationsRepository = locationsRepository;
    }

    @Override
    public Observable<AudioBeacon> buildUseCaseObservable(final String id) {
        return null;
    }

}
