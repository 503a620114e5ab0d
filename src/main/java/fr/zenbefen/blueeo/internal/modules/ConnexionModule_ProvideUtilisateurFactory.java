/*
 * Supplies the Utilisateur bound in ConnexionModule to Dagger. get goes through provideInstance to
 * proxyProvideUtilisateur, which calls the module's provideUtilisateur on each request; this class
 * keeps no instance of its own.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.licence.Utilisateur;

public final class ConnexionModule_ProvideUtilisateurFactory implements Factory<Utilisateur> {
  private final ConnexionModule module;

  public ConnexionModule_ProvideUtilisateurFactory(ConnexionModule module) {
    this.module = module;
  }

  @Override
  public Utilisateur get() {
    return provideInstance(module);
  }

  public static Utilisateur provideInstance(ConnexionModule module) {
    return proxyProvideUtilisateur(module);
  }

  public static ConnexionModule_ProvideUtilisateurFactory create(ConnexionModule module) {
    return new ConnexionModule_ProvideUtilisateurFactory(module);
  }

  public static Utilisateur proxyProvideUtilisateur(ConnexionModule instance) {
    // A null from provideUtilisateur is not passed on: checkNotNull throws a NullPointerException
    // carrying this message.
    return Preconditions.checkNotNull(instance.provideUtilisateur(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
