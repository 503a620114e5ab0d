/*
 * Supplies a UseCase<Zone, Zone> to Dagger by delegating to ApplicationModule.saveZoneRemote. The
 * factory keeps the module and three providers. get() passes them to provideInstance, which
 * resolves the zones repository, the thread executor and the post-execution thread in that order,
 * then hands the three objects to proxySaveZoneRemote. That method calls the module and rejects a
 * null result. Nothing is cached here, so each get() resolves the providers again and calls the
 * module method again.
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

public final class ApplicationModule_SaveZoneRemoteFactory implements Factory<UseCase<Zone, Zone>> {
  /**
   * Module whose saveZoneRemote method builds the use case; it is stored as given and not checked
   * for null here.
   */
  private final ApplicationModule module;

  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Only stores references; no provider is asked for a value until get() runs.
   */
  public ApplicationModule_SaveZoneRemoteFactory(ApplicationModule module,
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
    // Java evaluates these arguments left to right, so the repository is resolved first; if a
    // provider throws, the later ones are not consulted and the module method is not called.
    return proxySaveZoneRemote(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_SaveZoneRemoteFactory create(ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_SaveZoneRemoteFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Zone, Zone> proxySaveZoneRemote(ApplicationModule instance,
      ZonesRepository zonesRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // checkNotNull throws a NullPointerException with this message when the module returns null,
    // so get() never hands out null.
    return Preconditions.checkNotNull(instance.saveZoneRemote(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
