/*
 * Dagger injector that fills BlueEOApplication's two @Inject fields from providers. injectMembers
 * asks each provider for a value on every call and passes it to a static setter. The setters write
 * the fields directly, so those fields must stay reachable from this package.
 */
package fr.zenbefen.blueeo;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class BlueEOApplication_MembersInjector implements MembersInjector<BlueEOApplication> {
  private final Provider<CacheService> nameServiceProvider;

  private final Provider<RemoteService> remoteServiceProvider;

  public BlueEOApplication_MembersInjector(
      Provider<CacheService> nameServiceProvider, Provider<RemoteService> remoteServiceProvider) {
    this.nameServiceProvider = nameServiceProvider;
    this.remoteServiceProvider = remoteServiceProvider;
  }

  public static MembersInjector<BlueEOApplication> create(
      Provider<CacheService> nameServiceProvider, Provider<RemoteService> remoteServiceProvider) {
    return new BlueEOApplication_MembersInjector(nameServiceProvider, remoteServiceProvider);
  }

  @Override
  public void injectMembers(BlueEOApplication instance) {
    // nameService is set before remoteService; whether get returns a shared or a new instance
    // depends on how each provider is bound.
    injectNameService(instance, nameServiceProvider.get());
    injectRemoteService(instance, remoteServiceProvider.get());
  }

  public static void injectNameService(BlueEOApplication instance, CacheService nameService) {
    instance.nameService = nameService;
  }

  public static void injectRemoteService(BlueEOApplication instance, RemoteService remoteService) {
    instance.remoteService = remoteService;
  }
}
