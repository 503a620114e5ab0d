/*
 * Produces a UseCase<List<AudioBeacon>, String> via
 * ApplicationModule.provideAudioBeaconsRepositoryCache. The factory stores the module along with
 * providers for an AudioBeaconsRepository, a ThreadExecutor and a PostExecutionThread. get()
 * passes them to provideInstance, which resolves each provider and calls
 * proxyProvideAudioBeaconsRepositoryCache. The proxy invokes the module method and throws if the
 * result is null. Because no use case is kept, every get() repeats the provider lookups and the
 * module call.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import java.util.List;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAudioBeaconsRepositoryCacheFactory implements Factory<UseCase<List<AudioBeacon>, String>> {
  /**
   * Module that owns provideAudioBeaconsRepositoryCache; it stays the same for the factory's whole
   * life.
   */
  private final ApplicationModule module;

  /**
   * Repository provider; the concrete AudioBeaconsRepository it yields is chosen by whoever passes
   * it in.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideAudioBeaconsRepositoryCacheFactory(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<List<AudioBeacon>, String> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * The repository, the executor and the post-execution thread are resolved in that order, once
   * each per call, and only then is the module method invoked.
   */
  public static UseCase<List<AudioBeacon>, String> provideInstance(ApplicationModule module, Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyProvideAudioBeaconsRepositoryCache(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Creates a factory around the given module and providers; none of the providers are called at
   * this point.
   */
  public static ApplicationModule_ProvideAudioBeaconsRepositoryCacheFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideAudioBeaconsRepositoryCacheFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<List<AudioBeacon>, String> proxyProvideAudioBeaconsRepositoryCache(ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // A null return from provideAudioBeaconsRepositoryCache is turned into a NullPointerException
    // with this message, so callers always get a non-null use case.
    return Preconditions.checkNotNull(instance.provideAudioBeaconsRepositoryCache(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
