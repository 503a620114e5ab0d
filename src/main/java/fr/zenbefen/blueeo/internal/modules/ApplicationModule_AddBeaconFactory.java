/*
 * Supplies a UseCase<AudioBeacon, AudioBeacon> by delegating to ApplicationModule.addBeacon. The
 * constructor or create stores the module and three providers. Each get() goes through
 * provideInstance, which pulls one AudioBeaconsRepository, ThreadExecutor and PostExecutionThread
 * from the providers and passes them to proxyAddBeacon. That proxy calls the module method and
 * rejects a null result, so callers never receive null. Nothing is kept between calls, so every
 * get() asks the providers again and runs addBeacon again.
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

public final class ApplicationModule_AddBeaconFactory implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  /**
   * Module whose addBeacon method builds the result; it is set once in the constructor and used by
   * every get().
   */
  private final ApplicationModule module;

  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_AddBeaconFactory(ApplicationModule module,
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

  /**
   * Arguments are evaluated left to right, so the repository is fetched first, then the executor,
   * then the post-execution thread, all before addBeacon runs; if any provider throws, the module
   * method is never reached.
   */
  public static UseCase<AudioBeacon, AudioBeacon> provideInstance(ApplicationModule module, Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyAddBeacon(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Same result as calling the constructor directly; it keeps the module and providers without
   * resolving any of them yet.
   */
  public static ApplicationModule_AddBeaconFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_AddBeaconFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> proxyAddBeacon(ApplicationModule instance, AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // checkNotNull throws a NullPointerException with this message when addBeacon returns null, so
    // a faulty module method fails here instead of later in whatever uses the use case.
    return Preconditions.checkNotNull(instance.addBeacon(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
