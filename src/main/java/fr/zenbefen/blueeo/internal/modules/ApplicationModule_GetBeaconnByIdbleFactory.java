/*
 * Produces a UseCase<Optional<AudioBeacon>, Long> through ApplicationModule.getBeaconnByIdble. The
 * module and three providers are stored at construction. get() hands them to provideInstance,
 * which resolves the repository, executor and post-execution thread and calls
 * proxyGetBeaconnByIdble with them. The proxy invokes the module method and throws if it yields
 * null. Every get() repeats these steps, because no instance is held between calls.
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

public final class ApplicationModule_GetBeaconnByIdbleFactory implements Factory<UseCase<Optional<AudioBeacon>, Long>> {
  /**
   * Module providing getBeaconnByIdble; assigned once and reused on every request.
   */
  private final ApplicationModule module;

  /**
   * Repository provider; it is read once per get() call, never during construction.
   */
  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_GetBeaconnByIdbleFactory(ApplicationModule module,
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
   * All three providers are called, in argument order, before getBeaconnByIdble runs; an exception
   * from any of them stops the call before the module is reached.
   */
  public static UseCase<Optional<AudioBeacon>, Long> provideInstance(ApplicationModule module, Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyGetBeaconnByIdble(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Wraps the given module and providers in a new factory without touching the providers.
   */
  public static ApplicationModule_GetBeaconnByIdbleFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_GetBeaconnByIdbleFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Optional<AudioBeacon>, Long> proxyGetBeaconnByIdble(ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // Turns a null return from getBeaconnByIdble into an immediate NullPointerException with this
    // message, so callers can rely on a non-null use case.
    return Preconditions.checkNotNull(instance.getBeaconnByIdble(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
