/*
 * Yields a UseCase that takes a Double[] and returns a List of Location, built by
 * ApplicationModule.provideGetLocationListCache from a LocationsRepository, a ThreadExecutor and a
 * PostExecutionThread. Resolution happens only when get() is called: it forwards the stored
 * providers to static provideInstance, which resolves them in argument order and passes the
 * results to the static proxy, which rejects null. Building the factory itself touches none of the
 * dependencies.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;

import java.util.List;

import javax.inject.Provider;

/**
 * Each get() repeats the whole lookup; the class caches neither the providers' results nor the use
 * case.
 */
public final class ApplicationModule_ProvideGetLocationListCacheFactory
    implements Factory<UseCase<List<Location>, Double[]>> {
  private final ApplicationModule module;

  private final Provider<LocationsRepository> locationsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideGetLocationListCacheFactory(
      ApplicationModule module,
      Provider<LocationsRepository> locationsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.locationsRepositoryProvider = locationsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<List<Location>, Double[]> get() {
    return provideInstance(
        module, locationsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<List<Location>, Double[]> provideInstance(
      ApplicationModule module,
      Provider<LocationsRepository> locationsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // LocationsRepository is resolved first, then the ThreadExecutor, then the
    // PostExecutionThread, following Java's left-to-right argument evaluation; if one throws, the
    // rest and the module call are skipped.
    return proxyProvideGetLocationListCache(
        module,
        locationsRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetLocationListCacheFactory create(
      ApplicationModule module,
      Provider<LocationsRepository> locationsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetLocationListCacheFactory(
        module, locationsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Usable without providers when the three dependencies are already in hand; a null from
   * provideGetLocationListCache raises a NullPointerException with the given message.
   */
  public static UseCase<List<Location>, Double[]> proxyProvideGetLocationListCache(
      ApplicationModule instance,
      LocationsRepository locationsRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetLocationListCache(
            locationsRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
