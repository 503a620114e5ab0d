/*
 * Supplies an OAuthrepository to Dagger by passing a Context to
 * ApplicationModule.provideOAuthrepository. get() goes through provideInstance to the proxy
 * method, which invokes the module and rejects a null result. The context provider is asked again
 * on every call.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideOAuthrepositoryFactory implements Factory<OAuthrepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideOAuthrepositoryFactory(ApplicationModule module,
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
    return proxyProvideOAuthrepository(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideOAuthrepositoryFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideOAuthrepositoryFactory(module, contextProvider);
  }

  /**
   * Lets code that already has a Context get the repository without a provider.
   */
  public static OAuthrepository proxyProvideOAuthrepository(ApplicationModule instance,
      Context context) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideOAuthrepository(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
