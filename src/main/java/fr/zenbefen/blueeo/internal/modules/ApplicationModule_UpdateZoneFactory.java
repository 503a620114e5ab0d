/*
 * Supplies a UseCase<Zone, Zone> by delegating to ApplicationModule.updateZone. The module and
 * providers for the zones repository, thread executor and post-execution thread are kept from
 * construction. get() runs provideInstance, which resolves the three in that order and passes them
 * to proxyUpdateZone, where the module is called and a null result is rejected. The type produced
 * is the same as the saveZoneRemote factory's; only the module method differs. Each get() repeats
 * the whole chain.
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

public final class ApplicationModule_UpdateZoneFactory implements Factory<UseCase<Zone, Zone>> {
  /**
   * Module that owns updateZone; every call through this factory uses this instance.
   */
  private final ApplicationModule module;

  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * No lookups happen here; the providers are resolved only when get() runs.
   */
  public ApplicationModule_UpdateZoneFactory(ApplicationModule module,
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

  public static UseCase<Zone, Zone> provideInstance(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Left-to-right argument evaluation resolves the repository first; if it throws, the executors
    // are never requested.
    return proxyUpdateZone(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_UpdateZoneFactory create(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_UpdateZoneFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Zone, Zone> proxyUpdateZone(ApplicationModule instance,
      ZonesRepository zonesRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // checkNotNull throws a NullPointerException with this message when updateZone returns null.
    return Preconditions.checkNotNull(instance.updateZone(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
