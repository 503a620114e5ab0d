/*
 * Builds LoginController instances for Dagger. get passes its four stored providers to
 * provideInstance, which creates the controller with its no-argument constructor. It then fills
 * the four injected fields through the static setters of LoginController_MembersInjector. Every
 * call to provideInstance creates a new controller and reads each provider once, and this class
 * keeps no instance of its own.
 */
package fr.zenbefen.blueeo.presenter;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class LoginController_Factory implements Factory<LoginController> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteService> remoteServiceProvider;

  private final Provider<UtilisateurRepository> utilisateurRepositoryProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  public LoginController_Factory(Provider<Context> contextProvider,
      Provider<RemoteService> remoteServiceProvider,
      Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.remoteServiceProvider = remoteServiceProvider;
    this.utilisateurRepositoryProvider = utilisateurRepositoryProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  @Override
  public LoginController get() {
    return provideInstance(contextProvider, remoteServiceProvider, utilisateurRepositoryProvider, parametreDataMapperProvider);
  }

  public static LoginController provideInstance(Provider<Context> contextProvider,
      Provider<RemoteService> remoteServiceProvider,
      Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    // The fields are written after construction, in the order context, remote service, repository,
    // mapper, so the constructor must not use any of them.
    LoginController instance = new LoginController();
    LoginController_MembersInjector.injectContext(instance, contextProvider.get());
    LoginController_MembersInjector.injectRemoteService(instance, remoteServiceProvider.get());
    LoginController_MembersInjector.injectUtilisateurRepository(instance, utilisateurRepositoryProvider.get());
    LoginController_MembersInjector.injectParametreDataMapper(instance, parametreDataMapperProvider.get());
    return instance;
  }

  /**
   * A static entry point equivalent to the constructor, for callers that hold the four providers.
   */
  public static LoginController_Factory create(Provider<Context> contextProvider,
      Provider<RemoteService> remoteServiceProvider,
      Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new LoginController_Factory(contextProvider, remoteServiceProvider, utilisateurRepositoryProvider, parametreDataMapperProvider);
  }

  /**
   * Returns a controller whose fields are not injected. The caller must inject it before calling
   * onResume or any method that uses them.
   */
  public static LoginController newLoginController() {
    return new LoginController();
  }
}
