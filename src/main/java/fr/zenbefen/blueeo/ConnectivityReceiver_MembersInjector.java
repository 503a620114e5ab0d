/*
 * Dagger injector for ConnectivityReceiver's single remoteService field. injectMembers takes a
 * value from the provider on each injection, and the static setter writes the field directly, so
 * the field must stay reachable from this package.
 */
package fr.zenbefen.blueeo;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class ConnectivityReceiver_MembersInjector implements MembersInjector<ConnectivityReceiver> {
  private final Provider<RemoteService> remoteServiceProvider;

  public ConnectivityReceiver_MembersInjector(Provider<RemoteService> remoteServiceProvider) {
    this.remoteServiceProvider = remoteServiceProvider;
  }

  public static MembersInjector<ConnectivityReceiver> create(
      Provider<RemoteService> remoteServiceProvider) {
    return new ConnectivityReceiver_MembersInjector(remoteServiceProvider);
  }

  @Override
  public void injectMembers(ConnectivityReceiver instance) {
    // Each injection calls the provider again, so every receiver instance gets its own get()
    // result.
    injectRemoteService(instance, remoteServiceProvider.get());
  }

  public static void injectRemoteService(ConnectivityReceiver instance, RemoteService remoteService) {
    instance.remoteService = remoteService;
  }
}
