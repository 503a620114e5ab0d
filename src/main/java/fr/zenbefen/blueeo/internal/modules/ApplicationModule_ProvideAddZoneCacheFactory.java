/*
 * Builds a UseCase<Zone, Zone> through ApplicationModule.provideAddZoneCache. The factory stores
 * the module with providers for a ZonesRepository, a ThreadExecutor and a PostExecutionThread.
 * get() delegates to provideInstance, which resolves each provider and passes the values to
 * proxyProvideAddZoneCache. The proxy calls the module method and fails fast on null. Since
 * nothing is cached, repeated get() calls rebuild the use case every time.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAddZoneCacheFactory implements Factory<UseCase<Zone, Zone>> {
  /**
   * Module whose provideAddZoneCache method does the actual construction; assigned in the
   * constructor only.
   */
  private final ApplicationModule module;

  /**
   * Zone repository provider, asked for a value on each get().
   */
  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideAddZoneCacheFactory(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.zonesRepositoryProvider = zonesRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<Zone, Zone> get() {
    return provideInstance(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Resolves the zone repository, the executor and the post-execution thread in that order, then
   * asks the module for the use case.
   */
  public static UseCase<Zone, Zone> provideInstance(ApplicationModule module, Provider<ZonesRepository> zonesRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyProvideAddZoneCache(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  /**
   * Equivalent to the constructor; the providers are not called until a use case is requested.
   */
  public static ApplicationModule_ProvideAddZoneCacheFactory create(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideAddZoneCacheFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Zone, Zone> proxyProvideAddZoneCache(ApplicationModule instance, ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // A null from provideAddZoneCache raises a NullPointerException with this message instead of
    // leaking a null use case.
    return Preconditions.checkNotNull(instance.provideAddZoneCache(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
