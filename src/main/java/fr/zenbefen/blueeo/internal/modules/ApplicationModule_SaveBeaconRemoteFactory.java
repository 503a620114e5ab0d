/*
 * Supplies a UseCase whose two type arguments are both AudioBeacon, built by
 * ApplicationModule.saveBeaconRemote from an AudioBeaconsRepository, a ThreadExecutor and a
 * PostExecutionThread. An instance keeps the module and three providers unchanged after
 * construction. Each get resolves the providers in order and calls the module method again, with
 * no caching in this class. ApplicationModule_SaveBeaconCacheFactory takes the same inputs but
 * calls saveBeaconCache, so the choice between the two lies entirely in which module method runs.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import javax.inject.Provider;

public final class ApplicationModule_SaveBeaconRemoteFactory
    implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  private final ApplicationModule module;

  /**
   * Repository handed to saveBeaconRemote; it is fetched per get, not at construction.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  /**
   * Post-execution thread provider, always resolved last of the three.
   */
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_SaveBeaconRemoteFactory(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<AudioBeacon, AudioBeacon> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> provideInstance(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Resolves repository, thread executor and post-execution thread in that order, once each, and
    // then calls the module method.
    return proxySaveBeaconRemote(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_SaveBeaconRemoteFactory create(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_SaveBeaconRemoteFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> proxySaveBeaconRemote(
      ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository,
      ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // Throws NullPointerException with this message if saveBeaconRemote returns null, so a null
    // never reaches the caller.
    return Preconditions.checkNotNull(instance.saveBeaconRemote(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
