/*
 * Supplies a use case built from a ZonesRepository and the two executor types by calling
 * ApplicationModule.provideZoneListUseCase. get delegates to the static provideInstance, which
 * pulls one value from each provider and passes them to the static proxy method, where the module
 * result is checked for null. The returned UseCase is declared without type arguments. create and
 * the constructor both only store the module and the providers, which stay fixed for the life of
 * the factory.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideZoneListUseCaseFactory implements Factory<UseCase> {
  private final ApplicationModule module;

  /**
   * Source of the repository handed to the module method; it is read anew on each get.
   */
  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  /**
   * Supplies the post-execution thread, which is always the last of the three values resolved.
   */
  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideZoneListUseCaseFactory(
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
  public UseCase get() {
    return provideInstance(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase provideInstance(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Providers are read left to right: zones repository, then thread executor, then
    // post-execution thread.
    return proxyProvideZoneListUseCase(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideZoneListUseCaseFactory create(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideZoneListUseCaseFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase proxyProvideZoneListUseCase(
      ApplicationModule instance,
      ZonesRepository zonesRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // Throws NullPointerException with this message if provideZoneListUseCase returns null.
    return Preconditions.checkNotNull(instance.provideZoneListUseCase(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
