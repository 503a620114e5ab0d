/*
 * Dagger factory that builds LicenceDataRepository instances from a Context provider and a
 * ParametreDataMapper provider. get() delegates to provideInstance, which pulls one value from
 * each provider per call, so every get() returns a new repository. create wraps the providers in a
 * factory, and newLicenceDataRepository builds directly from values the caller has already
 * resolved.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;

import javax.inject.Provider;

public final class LicenceDataRepository_Factory implements Factory<LicenceDataRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  /**
   * The providers are stored, not resolved, so their values are fetched lazily on each get().
   */
  public LicenceDataRepository_Factory(Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  @Override
  public LicenceDataRepository get() {
    return provideInstance(contextProvider, parametreDataMapperProvider);
  }

  public static LicenceDataRepository provideInstance(
      Provider<Context> contextProvider, Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new LicenceDataRepository(contextProvider.get(), parametreDataMapperProvider.get());
  }

  public static LicenceDataRepository_Factory create(Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new LicenceDataRepository_Factory(contextProvider, parametreDataMapperProvider);
  }

  /**
   * Bypasses the providers entirely; the caller supplies already built dependencies.
   */
  public static LicenceDataRepository newLicenceDataRepository(Context context,
      ParametreDataMapper parametreDataMapper) {
    return new LicenceDataRepository(context, parametreDataMapper);
  }
}
