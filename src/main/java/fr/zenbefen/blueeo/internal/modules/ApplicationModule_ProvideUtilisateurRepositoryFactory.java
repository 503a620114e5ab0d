/*
 * Binds the UtilisateurRepository interface to whatever
 * ApplicationModule.provideUtilisateurRepository returns when given a UtilisateurDataRepository.
 * Each get pulls the data repository from its provider and calls the module method again, with no
 * caching in this class. Whether the same object comes back each time depends on the module and
 * the provider.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.UtilisateurDataRepository;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideUtilisateurRepositoryFactory
    implements Factory<UtilisateurRepository> {
  private final ApplicationModule module;

  /**
   * Only dependency of the module method; it is resolved lazily, at each get rather than at
   * construction.
   */
  private final Provider<UtilisateurDataRepository> utilisateurDataRepositoryProvider;

  public ApplicationModule_ProvideUtilisateurRepositoryFactory(
      ApplicationModule module,
      Provider<UtilisateurDataRepository> utilisateurDataRepositoryProvider) {
    this.module = module;
    this.utilisateurDataRepositoryProvider = utilisateurDataRepositoryProvider;
  }

  @Override
  public UtilisateurRepository get() {
    return provideInstance(module, utilisateurDataRepositoryProvider);
  }

  public static UtilisateurRepository provideInstance(
      ApplicationModule module,
      Provider<UtilisateurDataRepository> utilisateurDataRepositoryProvider) {
    // The provider is consulted on every call, and this method adds no reuse of its own.
    return proxyProvideUtilisateurRepository(module, utilisateurDataRepositoryProvider.get());
  }

  public static ApplicationModule_ProvideUtilisateurRepositoryFactory create(
      ApplicationModule module,
      Provider<UtilisateurDataRepository> utilisateurDataRepositoryProvider) {
    return new ApplicationModule_ProvideUtilisateurRepositoryFactory(module, utilisateurDataRepositoryProvider);
  }

  public static UtilisateurRepository proxyProvideUtilisateurRepository(
      ApplicationModule instance, UtilisateurDataRepository utilisateurDataRepository) {
    // A null from the module method makes checkNotNull throw a NullPointerException carrying this
    // message rather than yielding a null binding.
    return Preconditions.checkNotNull(instance.provideUtilisateurRepository(utilisateurDataRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
