/*
 * Supplies an AudioBeaconsRepository from ApplicationModule.provideAudioBeaconsApiRepository,
 * which takes a Context, a RetrofitBuilder and an OAuthrepository. get() calls provideInstance,
 * which resolves all three providers and passes the values to
 * proxyProvideAudioBeaconsApiRepository. The proxy calls the module method and throws on null. No
 * repository is kept here, so each get() resolves the three providers again and calls the module
 * method again.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory implements Factory<AudioBeaconsRepository> {
  /**
   * Module that owns provideAudioBeaconsApiRepository; fixed after construction.
   */
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Provider for the RetrofitBuilder the repository is built with; it is read on each get().
   */
  private final Provider<RetrofitBuilder> retrofitBuilderProvider;

  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  public ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
    this.oAuthrepositoryProvider = oAuthrepositoryProvider;
  }

  @Override
  public AudioBeaconsRepository get() {
    return provideInstance(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  /**
   * Resolves the Context, then the RetrofitBuilder, then the OAuthrepository; any failure in those
   * lookups prevents the module method from running.
   */
  public static AudioBeaconsRepository provideInstance(ApplicationModule module, Provider<Context> contextProvider, Provider<RetrofitBuilder> retrofitBuilderProvider, Provider<OAuthrepository> oAuthrepositoryProvider) {
    return proxyProvideAudioBeaconsApiRepository(module, contextProvider.get(), retrofitBuilderProvider.get(), oAuthrepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor; it stores the providers without calling them.
   */
  public static ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory create(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static AudioBeaconsRepository proxyProvideAudioBeaconsApiRepository(ApplicationModule instance, Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
    // A null result from provideAudioBeaconsApiRepository becomes a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(instance.provideAudioBeaconsApiRepository(context, retrofitBuilder, oAuthrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
