/*
 * Supplies a UseCase<AudioBeacon, AudioBeacon> by delegating to
 * ApplicationModule.updateBeaconCache. The factory stores the module and providers for the audio
 * beacon repository, thread executor and post-execution thread. get() calls provideInstance, which
 * resolves those three in that order and passes them to proxyUpdateBeaconCache. That method
 * invokes the module and throws if the result is null. The factory keeps no result, so every get()
 * resolves the providers again and makes a fresh call to the module.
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

public final class ApplicationModule_UpdateBeaconCacheFactory implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  /**
   * Module that owns updateBeaconCache; the same instance is used for every call made through this
   * factory.
   */
  private final ApplicationModule module;

  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Only keeps references; constructing the factory triggers no lookups.
   */
  public ApplicationModule_UpdateBeaconCacheFactory(ApplicationModule module,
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

  public static UseCase<AudioBeacon, AudioBeacon> provideInstance(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Arguments are evaluated left to right, so if resolving the repository throws, neither
    // executor is resolved and updateBeaconCache is never reached.
    return proxyUpdateBeaconCache(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_UpdateBeaconCacheFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_UpdateBeaconCacheFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Static so code holding the three concrete objects can get the use case without building a
   * factory.
   */
  public static UseCase<AudioBeacon, AudioBeacon> proxyUpdateBeaconCache(ApplicationModule instance,
      AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // checkNotNull throws a NullPointerException with this message if updateBeaconCache returns
    // null, so callers of get() never see null.
    return Preconditions.checkNotNull(instance.updateBeaconCache(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
