/*
 * Produces a UseCase<Optional<AudioBeacon>, Long> from ApplicationModule.getBeaconnByIdbleCache.
 * The factory holds the module plus providers for the beacon repository, the thread executor and
 * the post-execution thread. A call to get() runs provideInstance, which takes one value from each
 * provider and passes them to proxyGetBeaconnByIdbleCache. The proxy calls the module method and
 * throws if it returns null. Because nothing is stored, each request repeats the provider lookups
 * and the module call.
 */
package fr.zenbefen.blueeo.internal.modules;

import com.google.common.base.Optional;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import javax.inject.Provider;

public final class ApplicationModule_GetBeaconnByIdbleCacheFactory implements Factory<UseCase<Optional<AudioBeacon>, Long>> {
  /**
   * Module that owns getBeaconnByIdbleCache; fixed for the factory's lifetime.
   */
  private final ApplicationModule module;

  /**
   * Repository provider; which AudioBeaconsRepository it yields is decided by whoever passes it
   * in, not by this class.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_GetBeaconnByIdbleCacheFactory(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<Optional<AudioBeacon>, Long> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * The repository, executor and post-execution thread are fetched in that order, each exactly
   * once per call, before the module method sees them.
   */
  public static UseCase<Optional<AudioBeacon>, Long> provideInstance(ApplicationModule module, Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyGetBeaconnByIdbleCache(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Static alternative to the constructor; providers are only stored, so nothing is resolved until
   * get() is called.
   */
  public static ApplicationModule_GetBeaconnByIdbleCacheFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_GetBeaconnByIdbleCacheFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Optional<AudioBeacon>, Long> proxyGetBeaconnByIdbleCache(ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // The null check applies to the returned use case itself, not to the Optional it works with; a
    // null use case raises a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.getBeaconnByIdbleCache(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
