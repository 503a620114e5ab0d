/*
 * Sets the two injected fields of the eo36 EcritureFicheProcess, its card repository and its
 * configuration repository proxy, from providers held by this injector. The constructor or create
 * stores the providers. injectMembers then asks each provider for one instance and hands it to the
 * static inject methods, card repository first. The static methods write the fields directly, so
 * those fields must stay non-private and keep these names.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;

import javax.inject.Provider;

public final class EcritureFicheProcess_MembersInjector
    implements MembersInjector<EcritureFicheProcess> {
  /**
   * Each injectMembers call asks these providers again, so one injector can serve many process
   * instances.
   */
  private final Provider<CardRepository> cardRepositoryProvider;

  private final Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider;

  public EcritureFicheProcess_MembersInjector(
      Provider<CardRepository> cardRepositoryProvider,
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider) {
    this.cardRepositoryProvider = cardRepositoryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  public static MembersInjector<EcritureFicheProcess> create(
      Provider<CardRepository> cardRepositoryProvider,
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider) {
    return new EcritureFicheProcess_MembersInjector(
        cardRepositoryProvider, configurationRepositoryProvider);
  }

  @Override
  public void injectMembers(EcritureFicheProcess instance) {
    injectCardRepository(instance, cardRepositoryProvider.get());
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
  }

  public static void injectCardRepository(
      EcritureFicheProcess instance, CardRepository cardRepository) {
    instance.cardRepository = cardRepository;
  }

  public static void injectConfigurationRepository(
      EcritureFicheProcess instance,
      ConfigurationDataRepositoryProxy configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }
}
