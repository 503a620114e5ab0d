/*
 * Turns a LicenceDataRepository, taken from its provider, into a LicenceRepository through
 * ApplicationModule.provideLicenceRepository, and rejects a null result. get() goes through static
 * provideInstance and then the static proxy, the same path that static callers can use.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.LicenceDataRepository;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideLicenceRepositoryFactory
    implements Factory<LicenceRepository> {
  private final ApplicationModule module;

  /**
   * Asked afresh on every get(); whether the same repository object comes back depends on this
   * provider, not on this class.
   */
  private final Provider<LicenceDataRepository> licenceDataRepositoryProvider;

  public ApplicationModule_ProvideLicenceRepositoryFactory(
      ApplicationModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    this.module = module;
    this.licenceDataRepositoryProvider = licenceDataRepositoryProvider;
  }

  @Override
  public LicenceRepository get() {
    return provideInstance(module, licenceDataRepositoryProvider);
  }

  public static LicenceRepository provideInstance(
      ApplicationModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    return proxyProvideLicenceRepository(
        module, licenceDataRepositoryProvider.get());
  }

  public static ApplicationModule_ProvideLicenceRepositoryFactory create(
      ApplicationModule module,
      Provider<LicenceDataRepository> licenceDataRepositoryProvider) {
    return new ApplicationModule_ProvideLicenceRepositoryFactory(
        module, licenceDataRepositoryProvider);
  }

  /**
   * Preconditions.checkNotNull turns a null from provideLicenceRepository into a
   * NullPointerException with the message below.
   */
  public static LicenceRepository proxyProvideLicenceRepository(
      ApplicationModule instance, LicenceDataRepository licenceDataRepository) {
    return Preconditions.checkNotNull(
        instance.provideLicenceRepository(licenceDataRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
