/*
 * Produces a RetrofitBuilder by passing an Android Context and an OAuthInterceptor, each taken
 * from its provider, to ApplicationModule.provideMyMovEOApi, and refuses a null result. get()
 * calls static provideInstance, which resolves the context and then the interceptor before calling
 * the static proxy.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;

import javax.inject.Provider;

/**
 * Holds no built instance, so every get() resolves both providers and calls provideMyMovEOApi
 * again.
 */
public final class ApplicationModule_ProvideMyMovEOApiFactory implements Factory<RetrofitBuilder> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<OAuthInterceptor> oAuthInterceptorProvider;

  public ApplicationModule_ProvideMyMovEOApiFactory(
      ApplicationModule module,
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

  public static RetrofitBuilder provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OAuthInterceptor> oAuthInterceptorProvider) {
    // Context is resolved before the interceptor; if the context provider throws, the interceptor
    // provider is never queried.
    return proxyProvideMyMovEOApi(
        module, contextProvider.get(), oAuthInterceptorProvider.get());
  }

  public static ApplicationModule_ProvideMyMovEOApiFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OAuthInterceptor> oAuthInterceptorProvider) {
    return new ApplicationModule_ProvideMyMovEOApiFactory(
        module, contextProvider, oAuthInterceptorProvider);
  }

  /**
   * Throws a NullPointerException with the given message when provideMyMovEOApi returns null.
   */
  public static RetrofitBuilder proxyProvideMyMovEOApi(
      ApplicationModule instance, Context context, OAuthInterceptor oAuthInterceptor) {
    return Preconditions.checkNotNull(
        instance.provideMyMovEOApi(context, oAuthInterceptor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
