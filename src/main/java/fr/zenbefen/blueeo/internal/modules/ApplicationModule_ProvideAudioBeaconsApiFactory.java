/*
 * Supplies a RetrofitBuilder by calling ApplicationModule.provideAudioBeaconsApi with an Android
 * Context and an OAuthInterceptor. get() passes the stored module and two providers to
 * provideInstance. provideInstance resolves both providers and calls proxyProvideAudioBeaconsApi,
 * which rejects a null builder. Each get() resolves the providers again and builds a new
 * RetrofitBuilder, since this class stores none.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAudioBeaconsApiFactory implements Factory<RetrofitBuilder> {
  /**
   * Module holding provideAudioBeaconsApi; set once.
   */
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<OAuthInterceptor> oAuthInterceptorProvider;

  public ApplicationModule_ProvideAudioBeaconsApiFactory(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OAuthInterceptor> oAuthInterceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.oAuthInterceptorProvider = oAuthInterceptorProvider;
  }

  @Override
  public RetrofitBuilder get() {
    return provideInstance(module, contextProvider, oAuthInterceptorProvider);
  }

  /**
   * The Context is resolved before the OAuthInterceptor, both before the module method runs.
   */
  public static RetrofitBuilder provideInstance(ApplicationModule module, Provider<Context> contextProvider, Provider<OAuthInterceptor> oAuthInterceptorProvider) {
    return proxyProvideAudioBeaconsApi(module, contextProvider.get(), oAuthInterceptorProvider.get());
  }

  public static ApplicationModule_ProvideAudioBeaconsApiFactory create(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OAuthInterceptor> oAuthInterceptorProvider) {
    return new ApplicationModule_ProvideAudioBeaconsApiFactory(module, contextProvider, oAuthInterceptorProvider);
  }

  public static RetrofitBuilder proxyProvideAudioBeaconsApi(ApplicationModule instance, Context context, OAuthInterceptor oAuthInterceptor) {
    // Throws a NullPointerException with this message if provideAudioBeaconsApi returns null.
    return Preconditions.checkNotNull(instance.provideAudioBeaconsApi(context, oAuthInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
