/*
 * Supplies a UseCase<Void, Zone> built by ApplicationModule.deleteZone. get() forwards the stored
 * module and providers to provideInstance, which resolves a ZonesRepository, a ThreadExecutor and
 * a PostExecutionThread and hands them to proxyDeleteZone. That proxy runs the module method and
 * refuses a null return. No result is cached here, so each get() resolves all three providers and
 * calls deleteZone anew.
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

public final class ApplicationModule_DeleteZoneFactory implements Factory<UseCase<Void, Zone>> {
  /**
   * Owner of deleteZone; set only in the constructor and shared by every call to get().
   */
  private final ApplicationModule module;

  /**
   * Source of the zone repository; it is queried on each get() and not when the factory is built.
   */
  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_DeleteZoneFactory(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.zonesRepositoryProvider = zonesRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<Void, Zone> get() {
    return provideInstance(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Static so that callers holding the module and providers can obtain the use case without
   * creating a factory object; providers are resolved in argument order before deleteZone is
   * invoked.
   */
  public static UseCase<Void, Zone> provideInstance(ApplicationModule module, Provider<ZonesRepository> zonesRepositoryProvider, Provider<ThreadExecutor> threadExecutorProvider, Provider<PostExecutionThread> postExecutionThreadProvider) {
    return proxyDeleteZone(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_DeleteZoneFactory create(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_DeleteZoneFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Void, Zone> proxyDeleteZone(ApplicationModule instance, ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
    // A null from deleteZone ends in a NullPointerException carrying this message rather than
    // being passed on to the caller.
    return Preconditions.checkNotNull(instance.deleteZone(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
