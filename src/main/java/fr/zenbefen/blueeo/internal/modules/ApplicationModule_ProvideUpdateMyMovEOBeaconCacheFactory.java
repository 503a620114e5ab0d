/*
 * Supplies a UseCase that takes and returns a MyMovEOBeacon. It does so by passing a
 * MyMovEOBeaconRepository, a ThreadExecutor and a PostExecutionThread to
 * ApplicationModule.provideUpdateMyMovEOBeaconCache. get() hands the stored providers to
 * provideInstance, which resolves all three on every call and then calls the proxy method. The
 * proxy method invokes the module and rejects a null result. Nothing is cached, so each get()
 * reaches the module again.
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

public final class ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory implements Factory<UseCase<MyMovEOBeacon, MyMovEOBeacon>> {
  private final ApplicationModule module;

  /**
   * Yields the repository the use case works on. Which MyMovEOBeaconRepository binding sits behind
   * it is chosen by the component that calls create.
   */
  private final Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory(ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.myMovEOBeaconRepositoryProvider = myMovEOBeaconRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<MyMovEOBeacon, MyMovEOBeacon> get() {
    return provideInstance(module, myMovEOBeaconRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<MyMovEOBeacon, MyMovEOBeacon> provideInstance(ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Providers run in argument order: repository, then thread executor, then post-execution
    // thread. A throw from an earlier provider means the later ones are never asked.
    return proxyProvideUpdateMyMovEOBeaconCache(module, myMovEOBeaconRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Builds the factory from providers only. Nothing is resolved until get() is called.
   */
  public static ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory create(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> myMovEOBeaconRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory(module, myMovEOBeaconRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Takes already resolved dependencies, so a caller holding a repository, an executor and a
   * post-execution thread can build the use case directly.
   */
  public static UseCase<MyMovEOBeacon, MyMovEOBeacon> proxyProvideUpdateMyMovEOBeaconCache(
      ApplicationModule instance, MyMovEOBeaconRepository myMovEOBeaconRepository,
      ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // checkNotNull throws a NullPointerException with this message when the module returns null,
    // so get() never yields a null use case.
    return Preconditions.checkNotNull(instance.provideUpdateMyMovEOBeaconCache(myMovEOBeaconRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
