/*
 * Delivers a UseCase from Long to List of Zone by calling
 * ApplicationModule.provideGetZoneByTimeApi with a ZonesRepository, a ThreadExecutor and a
 * PostExecutionThread. The providers stay unresolved until get(), which passes them to static
 * provideInstance; that resolves each one and calls the static proxy, where a null result is
 * rejected. The zone Cache factory takes the same inputs and returns the same type but calls
 * provideGetZoneByTimeCache instead.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import java.util.List;

import javax.inject.Provider;

/**
 * No instance is cached; each get() asks all three providers and calls the module method anew.
 */
public final class ApplicationModule_ProvideGetZoneByTimeApiFactory
    implements Factory<UseCase<List<Zone>, Long>> {
  private final ApplicationModule module;

  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideGetZoneByTimeApiFactory(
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
  public UseCase<List<Zone>, Long> get() {
    return provideInstance(
        module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<List<Zone>, Long> provideInstance(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Left-to-right evaluation gives the order zones repository, then thread executor, then
    // post-execution thread; if any provider throws, the module method is not reached.
    return proxyProvideGetZoneByTimeApi(
        module,
        zonesRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetZoneByTimeApiFactory create(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetZoneByTimeApiFactory(
        module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Works without providers for callers that already have the dependencies; a null from the module
   * becomes a NullPointerException with this message.
   */
  public static UseCase<List<Zone>, Long> proxyProvideGetZoneByTimeApi(
      ApplicationModule instance,
      ZonesRepository zonesRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetZoneByTimeApi(zonesRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
