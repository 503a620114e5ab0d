/*
 * Produces a UseCase from Long to List of MyMovEOBeacon through
 * ApplicationModule.provideGetAudioBeaconByTimeRemote, passing it a MyMovEOBeaconRepository, a
 * ThreadExecutor and a PostExecutionThread. The three inputs are held as providers and resolved
 * lazily inside get(), which calls static provideInstance, which calls the static proxy that turns
 * a null result into an exception. Its inputs and result type match the Cache factory exactly, so
 * the two differ only in the module method they reach.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import java.util.List;

import javax.inject.Provider;

/**
 * Nothing is memoised here: two get() calls mean two rounds of provider lookups and two module
 * calls.
 */
public final class ApplicationModule_ProvideGetAudioBeaconByTimeRemoteFactory
    implements Factory<UseCase<List<MyMovEOBeacon>, Long>> {
  private final ApplicationModule module;

  private final Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideGetAudioBeaconByTimeRemoteFactory(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<List<MyMovEOBeacon>, Long> get() {
    return provideInstance(
        module,
        audioBeaconsRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  public static UseCase<List<MyMovEOBeacon>, Long> provideInstance(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Arguments resolve in order: repository, thread executor, then post-execution thread; if one
    // provider throws, the later ones are never queried and the module is not called.
    return proxyProvideGetAudioBeaconByTimeRemote(
        module,
        audioBeaconsRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetAudioBeaconByTimeRemoteFactory create(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetAudioBeaconByTimeRemoteFactory(
        module,
        audioBeaconsRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  /**
   * Callable directly with objects that are already resolved, skipping the providers; throws a
   * NullPointerException with the message below if the module hands back null.
   */
  public static UseCase<List<MyMovEOBeacon>, Long>
      proxyProvideGetAudioBeaconByTimeRemote(
          ApplicationModule instance,
          MyMovEOBeaconRepository audioBeaconsRepository,
          ThreadExecutor threadExecutor,
          PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetAudioBeaconByTimeRemote(
            audioBeaconsRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
