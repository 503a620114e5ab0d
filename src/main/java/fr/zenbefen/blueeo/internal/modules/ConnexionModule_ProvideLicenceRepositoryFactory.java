/*
 * Dagger factory for LicenceRepository. Each get() resolves a LicenceDataRepository from the
 * stored provider and passes it to ConnexionModule.provideLicenceRepository. The result is then
 * null-checked. That module method returns its argument, so the returned repository is the
 * resolved data repository under the interface type. No state changes after construction.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.LicenceDataRepository;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Provider;

public final class ConnexionModule_ProvideLicenceRepositoryFactory implements Factory<LicenceRepository> {
  private final ConnexionModule module;

  /**
   * Asked for a value on every get(); the factory adds no caching of its own.
   */
  private final Provider<LicenceDataRepository> licenceDataRepositoryProvider;

  public ConnexionModule_ProvideLicenceRepositoryFactory(ConnexionModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    this.module = module;
    this.licenceDataRepositoryProvider = licenceDataRepositoryProvider;
  }

  @Override
  public LicenceRepository get() {
    return provideInstance(module, licenceDataRepositoryProvider);
  }

  public static LicenceRepository provideInstance(ConnexionModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    // Resolution happens first, so an exception from the provider ends get() before the module is
    // reached.
    return proxyProvideLicenceRepository(module, licenceDataRepositoryProvider.get());
  }

  public static ConnexionModule_ProvideLicenceRepositoryFactory create(ConnexionModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    return new ConnexionModule_ProvideLicenceRepositoryFactory(module, licenceDataRepositoryProvider);
  }

  public static LicenceRepository proxyProvideLicenceRepository(ConnexionModule instance,
      LicenceDataRepository licenceDataRepository) {
    // A null result makes checkNotNull throw a NullPointerException with this message; with this
    // module that only happens if the provider supplied null.
    return Preconditions.checkNotNull(instance.provideLicenceRepository(licenceDataRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
