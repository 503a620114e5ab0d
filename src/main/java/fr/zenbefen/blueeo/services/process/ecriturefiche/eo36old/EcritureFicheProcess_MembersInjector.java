/*
 * Sets the two injected fields of the eo36old EcritureFicheProcess from providers kept by this
 * injector. That process calls inject on its application component first in its constructor.
 * connected later uses the card repository to find or create the card by its id, and the proxy to
 * store the written configuration. injectMembers fetches the configuration proxy first, then the
 * card repository. The static methods assign the fields with no check, so a null from a provider
 * is stored as is.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;

import javax.inject.Provider;

public final class EcritureFicheProcess_MembersInjector
    implements MembersInjector<EcritureFicheProcess> {
  private final Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider;

  /**
   * Read on every injectMembers call, never cached here.
   */
  private final Provider<CardRepository> cardRepositoryProvider;

  public EcritureFicheProcess_MembersInjector(
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider,
      Provider<CardRepository> cardRepositoryProvider) {
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.cardRepositoryProvider = cardRepositoryProvider;
  }

  public static MembersInjector<EcritureFicheProcess> create(
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider,
      Provider<CardRepository> cardRepositoryProvider) {
    return new EcritureFicheProcess_MembersInjector(
        configurationRepositoryProvider, cardRepositoryProvider);
  }

  @Override
  public void injectMembers(EcritureFicheProcess instance) {
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    injectCardRepository(instance, cardRepositoryProvider.get());
  }

  public static void injectConfigurationRepository(
      EcritureFicheProcess instance,
      ConfigurationDataRepositoryProxy configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }

  public static void injectCardRepository(
      EcritureFicheProcess instance, CardRepository cardRepository) {
    instance.cardRepository = cardRepository;
  }
}
