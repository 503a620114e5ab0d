/*
 * Supplies a UseCase typed on a List of AudioBeacon and Long by delegating to
 * ApplicationModule.timeCache. The module and three providers are held from construction. On each
 * get(), provideInstance resolves the audio beacon repository, the thread executor and the
 * post-execution thread, in that order. It then passes them to proxyTimeCache, which invokes the
 * module and refuses a null result. No result is kept, so repeated get() calls repeat the whole
 * chain.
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

public final class ApplicationModule_TimeCacheFactory implements Factory<UseCase<List<AudioBeacon>, Long>> {
  /**
   * Object that owns the timeCache method; the factory never replaces it, so every call goes to
   * this same module instance.
   */
  private final ApplicationModule module;

  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Stores references only; the providers are not asked for anything until get().
   */
  public ApplicationModule_TimeCacheFactory(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<List<AudioBeacon>, Long> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<List<AudioBeacon>, Long> provideInstance(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Arguments are evaluated left to right, so a failure in the repository provider stops the
    // executor providers from being resolved at all.
    return proxyTimeCache(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_TimeCacheFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_TimeCacheFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Static so a caller that already holds the three resolved objects can build the use case
   * without a factory instance.
   */
  public static UseCase<List<AudioBeacon>, Long> proxyTimeCache(ApplicationModule instance,
      AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // A null return from timeCache makes checkNotNull throw a NullPointerException carrying this
    // message instead of passing null on.
    return Preconditions.checkNotNull(instance.timeCache(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
