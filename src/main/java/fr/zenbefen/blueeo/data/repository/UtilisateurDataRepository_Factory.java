/*
 * Dagger factory producing UtilisateurDataRepository objects. Each get() goes through
 * provideInstance, which asks both the Context and ParametreDataMapper providers for a value and
 * constructs a fresh repository, so instances are not cached here. create builds the factory
 * around the providers, while newUtilisateurDataRepository skips providers and takes already
 * resolved dependencies.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;

import javax.inject.Provider;

public final class UtilisateurDataRepository_Factory implements Factory<UtilisateurDataRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  public UtilisateurDataRepository_Factory(Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  @Override
  public UtilisateurDataRepository get() {
    return provideInstance(contextProvider, parametreDataMapperProvider);
  }

  public static UtilisateurDataRepository provideInstance(
      Provider<Context> contextProvider, Provider<ParametreDataMapper> parametreDataMapperProvider) {
    // Providers are resolved in argument order, Context first, on every call.
    return new UtilisateurDataRepository(contextProvider.get(), parametreDataMapperProvider.get());
  }

  public static UtilisateurDataRepository_Factory create(Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new UtilisateurDataRepository_Factory(contextProvider, parametreDataMapperProvider);
  }

  public static UtilisateurDataRepository newUtilisateurDataRepository(Context context,
      ParametreDataMapper parametreDataMapper) {
    return new UtilisateurDataRepository(context, parametreDataMapper);
  }
}
