/*
 * Obtains a UseCase that maps a Long to a single MyMovEOBeacon, not a list, from
 * ApplicationModule.provideGetMyMovEOByIdble, supplying a MyMovEOBeaconRepository, a
 * ThreadExecutor and a PostExecutionThread. get() hands the three stored providers to static
 * provideInstance, which resolves them and calls the static proxy; the proxy throws if the module
 * yields null. Nothing is resolved at construction, so building this factory does not touch the
 * repository or the executors.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import javax.inject.Provider;

/**
 * Holds only the module and the providers; every get() call re-runs the provider lookups and the
 * module method.
 */
public final class ApplicationModule_ProvideGetMyMovEOByIdbleFactory
    implements Factory<UseCase<MyMovEOBeacon, Long>> {
  private final ApplicationModule module;

  /**
   * Resolved first of the three inputs on each get(), before the thread executor and the
   * post-execution thread.
   */
  private final Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideGetMyMovEOByIdbleFactory(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.myMovEOBeaconRepositoryProvider = myMovEOBeaconRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<MyMovEOBeacon, Long> get() {
    return provideInstance(
        module,
        myMovEOBeaconRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  public static UseCase<MyMovEOBeacon, Long> provideInstance(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // A provider that throws here ends the call before the later providers are asked and before
    // the module method runs.
    return proxyProvideGetMyMovEOByIdble(
        module,
        myMovEOBeaconRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetMyMovEOByIdbleFactory create(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetMyMovEOByIdbleFactory(
        module,
        myMovEOBeaconRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  /**
   * Direct route for callers holding resolved dependencies; Preconditions.checkNotNull converts a
   * null module result into a NullPointerException with the message shown.
   */
  public static UseCase<MyMovEOBeacon, Long> proxyProvideGetMyMovEOByIdble(
      ApplicationModule instance,
      MyMovEOBeaconRepository myMovEOBeaconRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetMyMovEOByIdble(
            myMovEOBeaconRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
