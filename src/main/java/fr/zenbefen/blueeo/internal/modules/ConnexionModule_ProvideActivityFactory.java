/*
 * Dagger factory that returns the SearchActivity held by a ConnexionModule. get() goes through
 * provideInstance to proxyProvideActivity, which calls the module's provideActivity and rejects
 * null.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.SearchActivity;

public final class ConnexionModule_ProvideActivityFactory implements Factory<SearchActivity> {
  private final ConnexionModule module;

  public ConnexionModule_ProvideActivityFactory(ConnexionModule module) {
    this.module = module;
  }

  @Override
  public SearchActivity get() {
    return provideInstance(module);
  }

  public static SearchActivity provideInstance(ConnexionModule module) {
    return proxyProvideActivity(module);
  }

  public static ConnexionModule_ProvideActivityFactory create(ConnexionModule module) {
    return new ConnexionModule_ProvideActivityFactory(module);
  }

  public static SearchActivity proxyProvideActivity(ConnexionModule instance) {
    // The module returns its constructor argument, so a module built with a null activity fails
    // here with a NullPointerException.
    return Preconditions.checkNotNull(instance.provideActivity(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
