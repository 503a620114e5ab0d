/*
 * Supplies a UseCase typed on a List of AudioBeacon and Long by delegating to
 * ApplicationModule.timeRemote. Each get() goes through provideInstance, which resolves the audio
 * beacon repository, the thread executor and the post-execution thread in that order. It then
 * hands them to proxyTimeRemote, which calls the module and rejects null. The produced type
 * matches the timeCache factory's; nothing in this class tells them apart except the module method
 * it calls. No value is cached between calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import java.util.List;

import javax.inject.Provider;

public final class ApplicationModule_TimeRemoteFactory implements Factory<UseCase<List<AudioBeacon>, Long>> {
  /**
   * Module whose timeRemote method is invoked on every get(); it is fixed at construction.
   */
  private final ApplicationModule module;

  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Keeps the providers unresolved; lookup is deferred until get().
   */
  public ApplicationModule_TimeRemoteFactory(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<List<AudioBeacon>, Long> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<List<AudioBeacon>, Long> provideInstance(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Left-to-right argument evaluation means the repository provider is asked first, then the
    // thread executor, then the post-execution thread.
    return proxyTimeRemote(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_TimeRemoteFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_TimeRemoteFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Static entry point that takes already-resolved dependencies, so it can be used without
   * creating the factory.
   */
  public static UseCase<List<AudioBeacon>, Long> proxyTimeRemote(ApplicationModule instance,
      AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // checkNotNull turns a null from timeRemote into a NullPointerException with this message, so
    // consumers never receive null.
    return Preconditions.checkNotNull(instance.timeRemote(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
