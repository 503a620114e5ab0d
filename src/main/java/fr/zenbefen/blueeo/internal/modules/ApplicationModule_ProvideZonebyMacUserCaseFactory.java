/*
 * Supplies a UseCase typed over a Guava Optional of Zone and a String by calling
 * ApplicationModule.provideZonebyMacUserCase with a ZonesRepository and the two executor types.
 * The module and three providers are fixed at construction. Each get resolves all three providers
 * and builds through the module again, with nothing cached in this class. The static
 * provideInstance and proxy methods expose the same two steps, provider resolution followed by a
 * null-checked module call, for callers that hold no factory instance.
 */
package fr.zenbefen.blueeo.internal.modules;

import com.google.common.base.Optional;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideZonebyMacUserCaseFactory
    implements Factory<UseCase<Optional<Zone>, String>> {
  private final ApplicationModule module;

  /**
   * Repository passed to the module method; it is resolved per get, so a change in what the
   * provider yields shows up on the next call.
   */
  private final Provider<ZonesRepository> zonesRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideZonebyMacUserCaseFactory(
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
  public UseCase<Optional<Zone>, String> get() {
    return provideInstance(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Optional<Zone>, String> provideInstance(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Each provider's get runs exactly once here, in the order the arguments are written.
    return proxyProvideZonebyMacUserCase(module, zonesRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideZonebyMacUserCaseFactory create(
      ApplicationModule module,
      Provider<ZonesRepository> zonesRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Equivalent to the public constructor; it only stores the arguments and resolves nothing yet.
    return new ApplicationModule_ProvideZonebyMacUserCaseFactory(module, zonesRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<Optional<Zone>, String> proxyProvideZonebyMacUserCase(
      ApplicationModule instance,
      ZonesRepository zonesRepository,
      ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // A null from provideZonebyMacUserCase triggers a NullPointerException with this message
    // instead of a null result.
    return Preconditions.checkNotNull(instance.provideZonebyMacUserCase(zonesRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
