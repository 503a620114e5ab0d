/*
 * Builds a UseCase that takes a Long and yields a List of MyMovEOBeacon by calling
 * ApplicationModule.provideGetAudioBeaconByTimeCache with a beacon repository, a ThreadExecutor
 * and a PostExecutionThread. Each of the three inputs is held as a Provider and is resolved only
 * when get() runs, through static provideInstance and then the static proxy, which rejects a null
 * result. The Remote factory in the same package has identical inputs and output type and differs
 * only in the module method it calls.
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
 * Holds no state besides the module and three providers; each get() resolves all three again and
 * calls the module again.
 */
public final class ApplicationModule_ProvideGetAudioBeaconByTimeCacheFactory
    implements Factory<UseCase<List<MyMovEOBeacon>, Long>> {
  private final ApplicationModule module;

  private final Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  public ApplicationModule_ProvideGetAudioBeaconByTimeCacheFactory(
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
    // Java evaluates arguments left to right, so the repository provider is resolved first, then
    // the thread executor, then the post-execution thread; if one provider throws, the later ones
    // are never asked.
    return proxyProvideGetAudioBeaconByTimeCache(
        module,
        audioBeaconsRepositoryProvider.get(),
        threadExecutorProvider.get(),
        postExecutionThreadProvider.get());
  }

  public static ApplicationModule_ProvideGetAudioBeaconByTimeCacheFactory create(
      ApplicationModule module,
      Provider<MyMovEOBeaconRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_ProvideGetAudioBeaconByTimeCacheFactory(
        module,
        audioBeaconsRepositoryProvider,
        threadExecutorProvider,
        postExecutionThreadProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies get the use case directly; a null
   * return from the module becomes a NullPointerException with the given message.
   */
  public static UseCase<List<MyMovEOBeacon>, Long>
      proxyProvideGetAudioBeaconByTimeCache(
          ApplicationModule instance,
          MyMovEOBeaconRepository audioBeaconsRepository,
          ThreadExecutor threadExecutor,
          PostExecutionThread postExecutionThread) {
    return Preconditions.checkNotNull(
        instance.provideGetAudioBeaconByTimeCache(
            audioBeaconsRepository, threadExecutor, postExecutionThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
