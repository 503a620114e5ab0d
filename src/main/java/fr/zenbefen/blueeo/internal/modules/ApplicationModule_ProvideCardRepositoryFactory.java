/*
 * Supplies a CardRepository by taking a CardDataRepository from its provider, passing it to
 * ApplicationModule.provideCardRepository and refusing a null result. get() goes through static
 * provideInstance, which calls the static proxy, so calls through an instance and direct static
 * calls follow one path.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.CardDataRepository;
import fr.zenbefen.blueeo.domain.repository.CardRepository;

import javax.inject.Provider;

/**
 * Keeps no cached instance: each get() asks the provider again and calls the module method again.
 */
public final class ApplicationModule_ProvideCardRepositoryFactory implements Factory<CardRepository> {
  private final ApplicationModule module;

  private final Provider<CardDataRepository> cardDataRepositoryProvider;

  public ApplicationModule_ProvideCardRepositoryFactory(
      ApplicationModule module, Provider<CardDataRepository> cardDataRepositoryProvider) {
    this.module = module;
    this.cardDataRepositoryProvider = cardDataRepositoryProvider;
  }

  @Override
  public CardRepository get() {
    return provideInstance(module, cardDataRepositoryProvider);
  }

  public static CardRepository provideInstance(
      ApplicationModule module, Provider<CardDataRepository> cardDataRepositoryProvider) {
    return proxyProvideCardRepository(module, cardDataRepositoryProvider.get());
  }

  public static ApplicationModule_ProvideCardRepositoryFactory create(
      ApplicationModule module, Provider<CardDataRepository> cardDataRepositoryProvider) {
    return new ApplicationModule_ProvideCardRepositoryFactory(module, cardDataRepositoryProvider);
  }

  /**
   * Preconditions.checkNotNull throws a NullPointerException with the given message when the
   * module returns null, so callers never receive null.
   */
  public static CardRepository proxyProvideCardRepository(
      ApplicationModule instance, CardDataRepository cardDataRepository) {
    return Preconditions.checkNotNull(
        instance.provideCardRepository(cardDataRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
