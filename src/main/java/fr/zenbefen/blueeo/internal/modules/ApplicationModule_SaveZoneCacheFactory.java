/*
 * Supplies a UseCase typed over Zone for both type arguments by calling
 * ApplicationModule.saveZoneCache with a ZonesRepository and the two executor types. Construction
 * only stores the module and providers. get runs provideInstance, which resolves each provider
 * once and passes the values to proxySaveZoneCache. That method calls the module and null-checks
 * the result. Nothing is cached here, so repeated get calls reach saveZoneCache each time.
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

public final class ApplicationModule_SaveZoneCacheFactory
    implements Factory<UseCase<Zone, Zone>> {
  private final ApplicationModule module;

  /**
   * Repository given to saveZoneCache; it is obtained from its provider at each get.
   */
  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_SaveZoneCacheFactory(
      ApplicationModule module,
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

  public static UseCase<Zone, Zone> provideInstance(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Argument order fixes the resolution order: zones repository, thread executor, then
    // post-execution thread.
    return proxySaveZoneCache(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_SaveZoneCacheFactory create(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Same effect as the public constructor; no provider is touched until get runs.
    return new ApplicationModule_SaveZoneCacheFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Zone, Zone> proxySaveZoneCache(ApplicationModule instance,
      ZonesRepository zonesRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // A null from saveZoneCache causes a NullPointerException with this message rather than a null
    // return.
    return Preconditions.checkNotNull(instance.saveZoneCache(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
