/*
 * Supplies an OAuthInterceptor to Dagger through ApplicationModule.provideOAuthInterceptorZones,
 * using a Context and an OAuthrepository. get() hands off to provideInstance, which resolves both
 * providers and calls the proxy method. The proxy method invokes the module and rejects null.
 * Apart from the module method it calls, it matches the Mymoveo interceptor factory.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideOAuthInterceptorZonesFactory implements Factory<OAuthInterceptor> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Yields the OAuthrepository for this interceptor. The component that calls create chooses which
   * OAuthrepository binding is wired in.
   */
  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  public ApplicationModule_ProvideOAuthInterceptorZonesFactory(ApplicationModule module,
      Provider<Context> contextProvider, Provider<OAuthrepository> oAuthrepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.oAuthrepositoryProvider = oAuthrepositoryProvider;
  }

  @Override
  public OAuthInterceptor get() {
    return provideInstance(module, contextProvider, oAuthrepositoryProvider);
  }

  public static OAuthInterceptor provideInstance(ApplicationModule module,
      Provider<Context> contextProvider, Provider<OAuthrepository> oAuthrepositoryProvider) {
    // Resolves the context first, then the OAuth repository, because arguments are evaluated left
    // to right.
    return proxyProvideOAuthInterceptorZones(module, contextProvider.get(), oAuthrepositoryProvider.get());
  }

  public static ApplicationModule_ProvideOAuthInterceptorZonesFactory create(
      ApplicationModule module, Provider<Context> contextProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideOAuthInterceptorZonesFactory(module, contextProvider, oAuthrepositoryProvider);
  }

  public static OAuthInterceptor proxyProvideOAuthInterceptorZones(ApplicationModule instance,
      Context context, OAuthrepository oAuthrepository) {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideOAuthInterceptorZones(context, oAuthrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
