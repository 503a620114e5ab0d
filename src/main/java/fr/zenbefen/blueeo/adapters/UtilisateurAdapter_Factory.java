/*
 * Dagger factory for UtilisateurAdapter. Each get builds a new adapter from a Context taken from
 * the provider at that moment. create wraps a provider, and newUtilisateurAdapter builds an
 * adapter directly from a given Context.
 */
package fr.zenbefen.blueeo.adapters;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UtilisateurAdapter_Factory implements Factory<UtilisateurAdapter> {
  private final Provider<Context> contextProvider;

  public UtilisateurAdapter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UtilisateurAdapter get() {
    // Nothing is cached here, so every call returns a new adapter.
    return provideInstance(contextProvider);
  }

  public static UtilisateurAdapter provideInstance(Provider<Context> contextProvider) {
    return new UtilisateurAdapter(contextProvider.get());
  }

  public static UtilisateurAdapter_Factory create(Provider<Context> contextProvider) {
    return new UtilisateurAdapter_Factory(contextProvider);
  }

  public static UtilisateurAdapter newUtilisateurAdapter(Context context) {
    return new UtilisateurAdapter(context);
  }
}
