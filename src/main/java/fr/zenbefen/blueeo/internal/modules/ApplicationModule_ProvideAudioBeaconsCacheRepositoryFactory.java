/*
 * Supplies an AudioBeaconsRepository by passing a Context to
 * ApplicationModule.provideAudioBeaconsCacheRepository. get() runs provideInstance, which resolves
 * the Context and calls proxyProvideAudioBeaconsCacheRepository. That proxy calls the module
 * method and rejects a null result. With no stored instance, each get() yields a newly built
 * repository.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory implements Factory<AudioBeaconsRepository> {
  /**
   * Module whose provideAudioBeaconsCacheRepository method builds the repository; assigned once.
   */
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioBeaconsRepository get() {
    return provideInstance(module, contextProvider);
  }

  /**
   * The Context is fetched from its provider on every call, not captured when the factory is
   * created.
   */
  public static AudioBeaconsRepository provideInstance(ApplicationModule module, Provider<Context> contextProvider) {
    return proxyProvideAudioBeaconsCacheRepository(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory(module, contextProvider);
  }

  public static AudioBeaconsRepository proxyProvideAudioBeaconsCacheRepository(ApplicationModule instance, Context context) {
    // Throws a NullPointerException with this message if provideAudioBeaconsCacheRepository
    // returns null.
    return Preconditions.checkNotNull(instance.provideAudioBeaconsCacheRepository(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
