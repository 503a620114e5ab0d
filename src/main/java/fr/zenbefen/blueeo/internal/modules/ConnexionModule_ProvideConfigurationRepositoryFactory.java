/*
 * Dagger factory for ConfigurationRepository. get() delegates to provideInstance, which resolves a
 * ConfigurationDataRepository and passes it to proxyProvideConfigurationRepository. That method
 * calls ConnexionModule.provideConfigurationRepository and null-checks the result. The module
 * returns its argument unchanged, so the result is the resolved data repository typed as the
 * interface. Nothing is cached here.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;

import javax.inject.Provider;

public final class ConnexionModule_ProvideConfigurationRepositoryFactory implements Factory<ConfigurationRepository> {
  private final ConnexionModule module;

  /**
   * Resolved again on each get(); any sharing of the data repository between calls comes from this
   * provider, not from the factory.
   */
  private final Provider<ConfigurationDataRepository> configurationDataRepositoryProvider;

  public ConnexionModule_ProvideConfigurationRepositoryFactory(ConnexionModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    this.module = module;
    this.configurationDataRepositoryProvider = configurationDataRepositoryProvider;
  }

  @Override
  public ConfigurationRepository get() {
    return provideInstance(module, configurationDataRepositoryProvider);
  }

  public static ConfigurationRepository provideInstance(ConnexionModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    // The provider is resolved before the module is called, so a failure while building the data
    // repository surfaces here and the module method never runs.
    return proxyProvideConfigurationRepository(module, configurationDataRepositoryProvider.get());
  }

  public static ConnexionModule_ProvideConfigurationRepositoryFactory create(ConnexionModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    return new ConnexionModule_ProvideConfigurationRepositoryFactory(module, configurationDataRepositoryProvider);
  }

  public static ConfigurationRepository proxyProvideConfigurationRepository(
      ConnexionModule instance, ConfigurationDataRepository configurationDataRepository) {
    // checkNotNull throws a NullPointerException carrying this message if the module yields null,
    // which for this module means the provider returned null.
    return Preconditions.checkNotNull(instance.provideConfigurationRepository(configurationDataRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
