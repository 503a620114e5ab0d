/*
 * Supplies an OAuthInterceptor to Dagger through ApplicationModule.provideOAuthInterceptorMymoveo,
 * fed with a Context and an OAuthrepository. get() passes the stored providers to provideInstance.
 * provideInstance resolves them and calls the proxy method, which invokes the module and rejects a
 * null result. It differs from the Zones interceptor factory only in which module method it calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideOAuthInterceptorMymoveoFactory implements Factory<OAuthInterceptor> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Yields the OAuthrepository given to the interceptor. Which repository binding sits behind it
   * is decided by the component that builds this factory.
   */
  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  public ApplicationModule_ProvideOAuthInterceptorMymoveoFactory(ApplicationModule module,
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
    // The context is resolved before the OAuth repository, following left-to-right argument
    // evaluation.
    return proxyProvideOAuthInterceptorMymoveo(module, contextProvider.get(), oAuthrepositoryProvider.get());
  }

  public static ApplicationModule_ProvideOAuthInterceptorMymoveoFactory create(
      ApplicationModule module, Provider<Context> contextProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideOAuthInterceptorMymoveoFactory(module, contextProvider, oAuthrepositoryProvider);
  }

  public static OAuthInterceptor proxyProvideOAuthInterceptorMymoveo(ApplicationModule instance,
      Context context, OAuthrepository oAuthrepository) {
    // Throws a NullPointerException with this message when the module returns null.
    return Preconditions.checkNotNull(instance.provideOAuthInterceptorMymoveo(context, oAuthrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
