/*
 * Supplies a CacheService to Dagger by passing the CacheServiceImpl its provider yields to
 * ApplicationModule.provideNameService. get() goes through provideInstance and then the proxy
 * method. That last step rejects a null result from the module.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.impl.CacheServiceImpl;

import javax.inject.Provider;

public final class ApplicationModule_ProvideNameServiceFactory implements Factory<CacheService> {
  private final ApplicationModule module;

  /**
   * Yields the CacheServiceImpl handed to the module; it is asked again on every get().
   */
  private final Provider<CacheServiceImpl> nameServiceProvider;

  public ApplicationModule_ProvideNameServiceFactory(ApplicationModule module,
      Provider<CacheServiceImpl> nameServiceProvider) {
    this.module = module;
    this.nameServiceProvider = nameServiceProvider;
  }

  @Override
  public CacheService get() {
    return provideInstance(module, nameServiceProvider);
  }

  public static CacheService provideInstance(ApplicationModule module,
      Provider<CacheServiceImpl> nameServiceProvider) {
    return proxyProvideNameService(module, nameServiceProvider.get());
  }

  public static ApplicationModule_ProvideNameServiceFactory create(ApplicationModule module,
      Provider<CacheServiceImpl> nameServiceProvider) {
    return new ApplicationModule_ProvideNameServiceFactory(module, nameServiceProvider);
  }

  /**
   * Lets callers that already hold a CacheServiceImpl obtain the service without a provider.
   */
  public static CacheService proxyProvideNameService(ApplicationModule instance,
      CacheServiceImpl nameService) {
    // A null from the module becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideNameService(nameService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
