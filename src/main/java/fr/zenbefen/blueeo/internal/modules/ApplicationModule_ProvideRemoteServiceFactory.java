/*
 * Supplies a RemoteService to Dagger by passing the RemoteServiceImpl its provider yields to
 * ApplicationModule.provideRemoteService. get() passes the stored module and provider to
 * provideInstance. provideInstance resolves the implementation and calls the proxy method, which
 * invokes the module and rejects null.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.audiobeacon.impl.RemoteServiceImpl;

import javax.inject.Provider;

public final class ApplicationModule_ProvideRemoteServiceFactory implements Factory<RemoteService> {
  private final ApplicationModule module;

  /**
   * Yields the RemoteServiceImpl handed to the module. It is resolved anew on every get().
   */
  private final Provider<RemoteServiceImpl> remoteServiceProvider;

  public ApplicationModule_ProvideRemoteServiceFactory(ApplicationModule module,
      Provider<RemoteServiceImpl> remoteServiceProvider) {
    this.module = module;
    this.remoteServiceProvider = remoteServiceProvider;
  }

  @Override
  public RemoteService get() {
    return provideInstance(module, remoteServiceProvider);
  }

  public static RemoteService provideInstance(ApplicationModule module,
      Provider<RemoteServiceImpl> remoteServiceProvider) {
    return proxyProvideRemoteService(module, remoteServiceProvider.get());
  }

  public static ApplicationModule_ProvideRemoteServiceFactory create(ApplicationModule module,
      Provider<RemoteServiceImpl> remoteServiceProvider) {
    return new ApplicationModule_ProvideRemoteServiceFactory(module, remoteServiceProvider);
  }

  /**
   * Lets code that already holds a RemoteServiceImpl obtain the service without a provider.
   */
  public static RemoteService proxyProvideRemoteService(ApplicationModule instance,
      RemoteServiceImpl remoteService) {
    // A null from the module becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideRemoteService(remoteService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
