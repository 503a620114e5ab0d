package fr.zenbefen.blueeo.domain.interactor;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import javax.inject.Inject;

/**
 * This class is an implementation of {@link UseCase} that asks its repository to update a zone.
 */
public class UpdateZone extends UseCase<Zone, Zone> {
  /**
   * Set once through injection and never replaced.
   */
  private final ZonesRepository zonesRepository;
  /**
   * Constructor
   *
   * @param zonesRepository Zone repository.
   * @param threadExecutor ThreadExecutor.
   * @param postExecutionThread PostExecutionThread.
   */
  @Inject
  public UpdateZone(ZonesRepository zonesRepository,
                              ThreadExecutor threadExecutor,
                              PostExecutionThread postExecutionThread) {
    super(threadExecutor, postExecutionThread);
    this.zonesRepository = zonesRepository;
  }

  /**
   * Builds the update observable. The zone is passed to the repository unchecked, so null is not
   * rejected here.
   */
  @Override
  public Observable<Zone> buildUseCaseObservable(Zone zone) {
    return this.zonesRepository.updateZone(zone);
  }
}
