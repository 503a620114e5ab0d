/*
 * Supplies a UseCase typed over Integer and a collection of MyMovEOBeacon values to Dagger by
 * forwarding to ApplicationModule.provideUpdateMyMovEOBeaconsApi. An instance holds the module and
 * three Provider handles. Each get call resolves a repository, a thread executor and a
 * post-execution thread from those providers and hands them to the module method. The static
 * provideInstance and proxy methods let callers reach the same path without an instance, and
 * create is an alternative to the constructor. Nothing is cached here, so every get reaches the
 * module method again.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import java.util.Collection;

import javax.inject.Provider;

public final class ApplicationModule_ProvideUpdateMyMovEOBeaconsApiFactory
    implements Factory<UseCase<Integer, Collection<MyMovEOBeacon>>> {
  /**
   * Module whose provide method builds the use case; it is read on every get and never replaced
   * after construction.
   */
  private final ApplicationModule module;

  private final Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider;

  /**
   * Supplies the executor passed to the use case; it is consulted once per get, not at
   * construction time.
   */
  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideUpdateMyMovEOBeaconsApiFactory(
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
  public UseCase<Integer, Collection<MyMovEOBeacon>> get() {
    return provideInstance(module, myMovEOBeaconRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Resolves each provider once per call in argument order: repository first, then thread
   * executor, then post-execution thread.
   */
  public static UseCase<Integer, Collection<MyMovEOBeacon>> provideInstance(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyProvideUpdateMyMovEOBeaconsApi(module, myMovEOBeaconRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideUpdateMyMovEOBeaconsApiFactory create(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideUpdateMyMovEOBeaconsApiFactory(module, myMovEOBeaconRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Integer, Collection<MyMovEOBeacon>> proxyProvideUpdateMyMovEOBeaconsApi(
      ApplicationModule instance, MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // If the module method returns null, checkNotNull throws a NullPointerException with this
    // message instead of letting null into the graph.
    return Preconditions.checkNotNull(instance.provideUpdateMyMovEOBeaconsApi(myMovEOBeaconRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
