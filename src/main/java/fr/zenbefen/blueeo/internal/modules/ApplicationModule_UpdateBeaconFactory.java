/*
 * Supplies a UseCase<AudioBeacon, AudioBeacon> by delegating to ApplicationModule.updateBeacon.
 * get() passes the stored module and providers to provideInstance. provideInstance resolves the
 * audio beacon repository, the thread executor and the post-execution thread in that order, then
 * calls proxyUpdateBeacon, which invokes the module and rejects a null result. The produced type
 * matches the updateBeaconCache factory's; only the module method called differs. No value is
 * cached between calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import javax.inject.Provider;

public final class ApplicationModule_UpdateBeaconFactory implements Factory<UseCase<AudioBeacon, AudioBeacon>> {
  /**
   * Module whose updateBeacon method produces the result; it is fixed when the factory is built.
   */
  private final ApplicationModule module;

  private final Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  /**
   * Stores the providers unresolved; lookup happens later, inside get().
   */
  public ApplicationModule_UpdateBeaconFactory(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    this.module = module;
    this.audioBeaconsRepositoryProvider = audioBeaconsRepositoryProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
  }

  @Override
  public UseCase<AudioBeacon, AudioBeacon> get() {
    return provideInstance(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  public static UseCase<AudioBeacon, AudioBeacon> provideInstance(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    // Java evaluates these provider calls left to right, repository first; an exception from any
    // of them ends get() before the module is called.
    return proxyUpdateBeacon(module, audioBeaconsRepositoryProvider.get(), threadExecutorProvider.get(), postExecutionThreadProvider.get());
  }

  public static ApplicationModule_UpdateBeaconFactory create(ApplicationModule module,
      Provider<AudioBeaconsRepository> audioBeaconsRepositoryProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider) {
    return new ApplicationModule_UpdateBeaconFactory(module, audioBeaconsRepositoryProvider, threadExecutorProvider, postExecutionThreadProvider);
  }

  /**
   * Static so a caller with resolved dependencies can skip creating the factory.
   */
  public static UseCase<AudioBeacon, AudioBeacon> proxyUpdateBeacon(ApplicationModule instance,
      AudioBeaconsRepository audioBeaconsRepository, ThreadExecutor threadExecutor,
      PostExecutionThread postExecutionThread) {
    // A null from updateBeacon makes checkNotNull throw a NullPointerException with this message
    // rather than return it.
    return Preconditions.checkNotNull(instance.updateBeacon(audioBeaconsRepository, threadExecutor, postExecutionThread), "Cannot return null from a non-@Nullable @Provides method");
  }
}
