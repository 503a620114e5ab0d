/*
 * Takes a ConfigurationDataRepository from its provider and passes it to
 * ApplicationModule.provideConfigurationRepository to yield a ConfigurationRepository, rejecting
 * null. The instance method get() delegates to static provideInstance, which resolves the provider
 * and calls the static proxy, so calls through an instance and static calls share one path.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideConfigurationRepositoryFactory
    implements Factory<ConfigurationRepository> {
  private final ApplicationModule module;

  /**
   * Queried on every get(); this class stores no resolved repository, so any reuse depends on the
   * provider itself.
   */
  private final Provider<ConfigurationDataRepository> configurationDataRepositoryProvider;

  public ApplicationModule_ProvideConfigurationRepositoryFactory(
      ApplicationModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    this.module = module;
    this.configurationDataRepositoryProvider = configurationDataRepositoryProvider;
  }

  @Override
  public ConfigurationRepository get() {
    return provideInstance(module, configurationDataRepositoryProvider);
  }

  public static ConfigurationRepository provideInstance(
      ApplicationModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    return proxyProvideConfigurationRepository(
        module, configurationDataRepositoryProvider.get());
  }

  /**
   * Static counterpart to the constructor; like it, stores the arguments without checking them for
   * null, so a null provider fails only on the first get().
   */
  public static ApplicationModule_ProvideConfigurationRepositoryFactory create(
      ApplicationModule module,
      Provider<ConfigurationDataRepository> configurationDataRepositoryProvider) {
    return new ApplicationModule_ProvideConfigurationRepositoryFactory(
        module, configurationDataRepositoryProvider);
  }

  /**
   * Throws a NullPointerException with the given message if provideConfigurationRepository returns
   * null.
   */
  public static ConfigurationRepository proxyProvideConfigurationRepository(
      ApplicationModule instance, ConfigurationDataRepository configurationDataRepository) {
    return Preconditions.checkNotNull(
        instance.provideConfigurationRepository(configurationDataRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
