/*
 * Supplies an OAuthrepository to Dagger by passing a Context to
 * ApplicationModule.provideOAuthrepositoryMymoveo. get() delegates to provideInstance, which
 * resolves the context and calls the proxy method that invokes the module. It differs from
 * ApplicationModule_ProvideOAuthrepositoryFactory only in the module method it calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideOAuthrepositoryMymoveoFactory implements Factory<OAuthrepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideOAuthrepositoryMymoveoFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public OAuthrepository get() {
    return provideInstance(module, contextProvider);
  }

  public static OAuthrepository provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    // The context provider is queried on each call. Any reuse of the Context depends on that
    // provider.
    return proxyProvideOAuthrepositoryMymoveo(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideOAuthrepositoryMymoveoFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideOAuthrepositoryMymoveoFactory(module, contextProvider);
  }

  public static OAuthrepository proxyProvideOAuthrepositoryMymoveo(ApplicationModule instance,
      Context context) {
    // A null module result throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideOAuthrepositoryMymoveo(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
