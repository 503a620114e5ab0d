/*
 * Sets the two repository fields of a JournalFragment from providers. Each injectMembers call
 * takes one fresh get() from each provider, configuration repository first and card repository
 * second. The static inject methods let a single field be set directly, for example in tests.
 * Because they assign the package-private fields directly, this class must stay in the same
 * package as JournalFragment.
 */
package fr.zenbefen.blueeo.fragments;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;

import javax.inject.Provider;

public final class JournalFragment_MembersInjector implements MembersInjector<JournalFragment> {
  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  private final Provider<CardRepository> cardRepositoryProvider;

  public JournalFragment_MembersInjector(
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<CardRepository> cardRepositoryProvider) {
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.cardRepositoryProvider = cardRepositoryProvider;
  }

  public static MembersInjector<JournalFragment> create(
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<CardRepository> cardRepositoryProvider) {
    return new JournalFragment_MembersInjector(configurationRepositoryProvider, cardRepositoryProvider);
  }

  @Override
  public void injectMembers(JournalFragment instance) {
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    injectCardRepository(instance, cardRepositoryProvider.get());
  }

  public static void injectConfigurationRepository(JournalFragment instance, ConfigurationRepository configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }

  public static void injectCardRepository(JournalFragment instance, CardRepository cardRepository) {
    instance.cardRepository = cardRepository;
  }
}
