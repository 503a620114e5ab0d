/*
 * Gives out a UseCase mapping a Long to a List of Zone, obtained from
 * ApplicationModule.provideGetZoneByTimeCache with a ZonesRepository, a ThreadExecutor and a
 * PostExecutionThread. get() forwards the unresolved providers to static provideInstance, which
 * resolves them and calls the static proxy, which throws on a null result. It has the same inputs
 * and result type as the zone Api factory; only the module method called differs.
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
 * Holds no state beyond its constructor arguments, so each get() repeats the provider lookups and
 * the module call.
 */
public final class ApplicationModule_ProvideGetZoneByTimeCacheFactory
    implements Factory<UseCase<List<Zone>, Long>> {
  private final ApplicationModule module;

  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Stores the four arguments as given, without null checks; a null provider surfaces only when
   * get() first resolves it.
   */
  public ApplicationModule_ProvideGetZoneByTimeCacheFactory(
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
    // Providers are queried in argument order: zones repository, thread executor, post-execution
    // thread; an exception from one stops the rest.
    return proxyProvideGetZoneByTimeCache(
        module,
        zonesRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetZoneByTimeCacheFactory create(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetZoneByTimeCacheFactory(
        module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * For direct use with resolved objects; a null returned by provideGetZoneByTimeCache is turned
   * into a NullPointerException with this message.
   */
  public static UseCase<List<Zone>, Long> proxyProvideGetZoneByTimeCache(
      ApplicationModule instance,
      ZonesRepository zonesRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetZoneByTimeCache(zonesRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
