/*
 * Dagger factory for CardRepository. get() resolves a CardDataRepository from its provider, passes
 * it to ConnexionModule.provideCardRepository, and returns the result after a null check. Because
 * the module returns its argument, the repository handed out is exactly the object the provider
 * resolved, seen through the interface. The factory keeps nothing between calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.CardDataRepository;
import fr.zenbefen.blueeo.domain.repository.CardRepository;

import javax.inject.Provider;

public final class ConnexionModule_ProvideCardRepositoryFactory implements Factory<CardRepository> {
  private final ConnexionModule module;

  /**
   * Asked for a value on every get(); whether the same object comes back each time depends on how
   * this provider was built.
   */
  private final Provider<CardDataRepository> cardDataRepositoryProvider;

  public ConnexionModule_ProvideCardRepositoryFactory(ConnexionModule module,
      Provider<CardDataRepository> cardDataRepositoryProvider) {
    this.module = module;
    this.cardDataRepositoryProvider = cardDataRepositoryProvider;
  }

  @Override
  public CardRepository get() {
    return provideInstance(module, cardDataRepositoryProvider);
  }

  public static CardRepository provideInstance(ConnexionModule module,
      Provider<CardDataRepository> cardDataRepositoryProvider) {
    return proxyProvideCardRepository(module, cardDataRepositoryProvider.get());
  }

  public static ConnexionModule_ProvideCardRepositoryFactory create(ConnexionModule module,
      Provider<CardDataRepository> cardDataRepositoryProvider) {
    return new ConnexionModule_ProvideCardRepositoryFactory(module, cardDataRepositoryProvider);
  }

  public static CardRepository proxyProvideCardRepository(ConnexionModule instance,
      CardDataRepository cardDataRepository) {
    // checkNotNull throws a NullPointerException with this message on a null result, which with
    // this module happens only when the provider itself returned null.
    return Preconditions.checkNotNull(instance.provideCardRepository(cardDataRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
