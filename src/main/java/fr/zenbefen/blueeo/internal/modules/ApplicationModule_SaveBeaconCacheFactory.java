/*
 * Supplies a UseCase whose two type arguments are both AudioBeacon, built by
 * ApplicationModule.saveBeaconCache from an AudioBeaconsRepository, a ThreadExecutor and a
 * PostExecutionThread. The constructor and create only store the module and the providers. get
 * resolves the three dependencies and calls the module method. The static provideInstance and
 * proxySaveBeaconCache methods split this into provider resolution and a null-checked module call,
 * so each step can run without a factory instance. ApplicationModule_SaveBeaconRemoteFactory has
 * identical inputs but calls saveBeaconRemote.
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

public final class ApplicationModule_SaveBeaconCacheFactory
    implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  private final ApplicationModule module;

  /**
   * Repository passed to saveBeaconCache; it is re-read from its provider on every get.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  /**
   * Executor provider, resolved once per get right after the repository.
   */
  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_SaveBeaconCacheFactory(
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
    // All three providers are resolved on each call; the module method is invoked only after every
    // get has returned.
    return proxySaveBeaconCache(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_SaveBeaconCacheFactory create(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_SaveBeaconCacheFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> proxySaveBeaconCache(
      ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository,
      ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // A null use case from saveBeaconCache makes this throw a NullPointerException with the given
    // message.
    return Preconditions.checkNotNull(instance.saveBeaconCache(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
