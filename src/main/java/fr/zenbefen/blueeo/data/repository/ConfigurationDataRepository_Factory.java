/*
 * Dagger factory for ConfigurationDataRepository. It keeps providers for the context and the
 * mapper and resolves both on every get, so each call returns a new repository. create wraps
 * providers into a factory, provideInstance does the construction from providers, and
 * newConfigurationDataRepository builds straight from values already resolved, bypassing the
 * providers.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;

import javax.inject.Provider;

public final class ConfigurationDataRepository_Factory implements Factory<ConfigurationDataRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  public ConfigurationDataRepository_Factory(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  @Override
  public ConfigurationDataRepository get() {
    return provideInstance(contextProvider, parametreDataMapperProvider);
  }

  public static ConfigurationDataRepository provideInstance(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    // Resolves the context provider before the mapper provider, matching the constructor's
    // argument order.
    return new ConfigurationDataRepository(contextProvider.get(), parametreDataMapperProvider.get());
  }

  public static ConfigurationDataRepository_Factory create(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new ConfigurationDataRepository_Factory(contextProvider, parametreDataMapperProvider);
  }

  public static ConfigurationDataRepository newConfigurationDataRepository(
      Context context, ParametreDataMapper parametreDataMapper) {
    return new ConfigurationDataRepository(context, parametreDataMapper);
  }
}
