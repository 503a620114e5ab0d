/*
 * Builds ConfigurationDataRepositoryProxy instances from providers of a configuration repository
 * and an Android context.
 */
package fr.zenbefen.blueeo.services.proxy;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;

import javax.inject.Provider;

public final class ConfigurationDataRepositoryProxy_Factory implements Factory<ConfigurationDataRepositoryProxy> {
  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  private final Provider<Context> contextProvider;

  public ConfigurationDataRepositoryProxy_Factory(
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<Context> contextProvider) {
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConfigurationDataRepositoryProxy get() {
    // Each call asks both providers again and constructs a new proxy, so instances are shared only
    // if the providers themselves return shared values.
    return provideInstance(configurationRepositoryProvider, contextProvider);
  }

  public static ConfigurationDataRepositoryProxy provideInstance(
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<Context> contextProvider) {
    // The repository is fetched before the context, in constructor argument order.
    return new ConfigurationDataRepositoryProxy(configurationRepositoryProvider.get(), contextProvider.get());
  }

  public static ConfigurationDataRepositoryProxy_Factory create(
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<Context> contextProvider) {
    // Only stores the providers; nothing is fetched from them until get() is called.
    return new ConfigurationDataRepositoryProxy_Factory(configurationRepositoryProvider, contextProvider);
  }

  public static ConfigurationDataRepositoryProxy newConfigurationDataRepositoryProxy(
      ConfigurationRepository configurationRepository, Context context) {
    // Builds a proxy from values already in hand, without going through any provider.
    return new ConfigurationDataRepositoryProxy(configurationRepository, context);
  }
}
