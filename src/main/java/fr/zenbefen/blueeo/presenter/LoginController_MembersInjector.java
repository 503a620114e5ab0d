/*
 * Writes the four @Inject fields of LoginController. injectMembers reads one value from each
 * provider and stores it through the matching static setter. LoginController_Factory calls those
 * same setters directly with its own providers. Because the setters assign the fields directly,
 * the fields must stay non-private and in this package.
 */
package fr.zenbefen.blueeo.presenter;

import android.content.Context;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class LoginController_MembersInjector implements MembersInjector<LoginController> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteService> remoteServiceProvider;

  private final Provider<UtilisateurRepository> utilisateurRepositoryProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  public LoginController_MembersInjector(Provider<Context> contextProvider,
      Provider<RemoteService> remoteServiceProvider,
      Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.remoteServiceProvider = remoteServiceProvider;
    this.utilisateurRepositoryProvider = utilisateurRepositoryProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  public static MembersInjector<LoginController> create(Provider<Context> contextProvider,
      Provider<RemoteService> remoteServiceProvider,
      Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new LoginController_MembersInjector(contextProvider, remoteServiceProvider, utilisateurRepositoryProvider, parametreDataMapperProvider);
  }

  /**
   * Each call reads fresh values from the providers and overwrites whatever the fields held
   * before.
   */
  @Override
  public void injectMembers(LoginController instance) {
    injectContext(instance, contextProvider.get());
    injectRemoteService(instance, remoteServiceProvider.get());
    injectUtilisateurRepository(instance, utilisateurRepositoryProvider.get());
    injectParametreDataMapper(instance, parametreDataMapperProvider.get());
  }

  /**
   * Stores the value as given, without a null check.
   */
  public static void injectContext(LoginController instance, Context context) {
    instance.context = context;
  }

  public static void injectRemoteService(LoginController instance, RemoteService remoteService) {
    instance.remoteService = remoteService;
  }

  public static void injectUtilisateurRepository(LoginController instance,
      UtilisateurRepository utilisateurRepository) {
    instance.utilisateurRepository = utilisateurRepository;
  }

  public static void injectParametreDataMapper(LoginController instance,
      ParametreDataMapper parametreDataMapper) {
    instance.parametreDataMapper = parametreDataMapper;
  }
}
