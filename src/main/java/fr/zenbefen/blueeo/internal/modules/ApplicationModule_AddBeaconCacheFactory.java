/*
 * Supplies the "addBeaconCache" use case on request. get pulls a repository, a ThreadExecutor and
 * a PostExecutionThread from their providers and passes them to ApplicationModule.addBeaconCache
 * through the static proxy, which rejects a null result. create and the constructor only store the
 * module and the providers, so nothing is resolved until get runs. get keeps no instance and calls
 * the module again each time.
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

public final class ApplicationModule_AddBeaconCacheFactory implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  private final ApplicationModule module;

  /**
   * Kept unevaluated; its get runs once per call to this factory's get.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_AddBeaconCacheFactory(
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
    // Each call resolves all three providers again and asks the module for a new AddAudioBeacon.
    return provideInstance(
        module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> provideInstance(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // The providers are read in argument order: repository, then executor, then post-execution
    // thread.
    return proxyAddBeaconCache(
        module,
        audioBeaconsRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_AddBeaconCacheFactory create(
      ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_AddBeaconCacheFactory(
        module,
        audioBeaconsRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  /** Proxies {@link ApplicationModule#addBeaconCache} */
  public static UseCase<AudioBeacon, AudioBeacon> proxyAddBeaconCache(ApplicationModule instance,
      AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // A null from the module method fails here with this message instead of reaching the code that
    // receives the injection.
    return Preconditions.checkNotNull(
        instance.addBeaconCache(audioBeaconsRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
