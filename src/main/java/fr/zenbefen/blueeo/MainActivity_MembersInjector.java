/*
 * Dagger MembersInjector for MainActivity that fills its four package-private @Inject fields from
 * the Providers given to the constructor or to create. injectMembers calls get() on each provider
 * once and assigns the results in a fixed order: repository, adapter, context, then controller.
 * The public static inject methods set one field each, so a field can also be assigned without
 * going through a provider.
 */
package fr.zenbefen.blueeo;

import android.content.Context;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.adapters.UtilisateurAdapter;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.presenter.LoginController;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<UtilisateurRepository> utilisateurRepositoryProvider;
  private final Provider<UtilisateurAdapter> utilisateurAdapterProvider;
  private final Provider<Context> contextProvider;
  private final Provider<LoginController> loginControllerProvider;

  public MainActivity_MembersInjector(Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<UtilisateurAdapter> utilisateurAdapterProvider,
      Provider<Context> contextProvider,
      Provider<LoginController> loginControllerProvider) {  
    this.utilisateurRepositoryProvider = utilisateurRepositoryProvider;
    this.utilisateurAdapterProvider = utilisateurAdapterProvider;
    this.contextProvider = contextProvider;
    this.loginControllerProvider = loginControllerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<UtilisateurRepository> utilisateurRepositoryProvider,
      Provider<UtilisateurAdapter> utilisateurAdapterProvider, 
      Provider<Context> contextProvider, 
      Provider<LoginController> loginControllerProvider) {
    return new MainActivity_MembersInjector(utilisateurRepositoryProvider, utilisateurAdapterProvider, contextProvider, loginControllerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each call gets a fresh value from its provider; whether that is a new object or a shared one
    // depends on how the provider is bound.
    injectUtilisateurRepository(instance, utilisateurRepositoryProvider.get());
    injectUtilisateurAdapter(instance, utilisateurAdapterProvider.get());
    injectContext(instance, contextProvider.get());
    injectLoginController(instance, loginControllerProvider.get());
  }

  public static void injectUtilisateurRepository(MainActivity instance, UtilisateurRepository utilisateurRepository) {
    // Direct field assignment only works because the field is not private and this class is in the
    // same package as MainActivity.
    instance.utilisateurRepository = utilisateurRepository;
  }

  public static void injectUtilisateurAdapter(MainActivity instance, UtilisateurAdapter utilisateurAdapter) {
    instance.utilisateurAdapter = utilisateurAdapter;
  }

  public static void injectContext(MainActivity instance, Context context) {
    instance.context = context;
  }

  public static void injectLoginController(MainActivity instance, LoginController loginController) {
    instance.loginController = loginController;
  }
}
