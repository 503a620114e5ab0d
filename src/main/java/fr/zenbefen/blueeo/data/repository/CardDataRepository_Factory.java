/*
 * Dagger factory for CardDataRepository. It holds providers for the context and the mapper and
 * asks them for values on every get, so each call builds a new repository. create wraps the
 * providers into a factory, provideInstance does the construction, and newCardDataRepository
 * builds directly from values already resolved.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;

import javax.inject.Provider;

public final class CardDataRepository_Factory implements Factory<CardDataRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  public CardDataRepository_Factory(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    this.contextProvider = contextProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
  }

  @Override
  public CardDataRepository get() {
    return provideInstance(contextProvider, parametreDataMapperProvider);
  }

  public static CardDataRepository provideInstance(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    // Resolves the context provider first, then the mapper provider, matching the constructor's
    // argument order.
    return new CardDataRepository(contextProvider.get(), parametreDataMapperProvider.get());
  }

  public static CardDataRepository_Factory create(
      Provider<Context> contextProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider) {
    return new CardDataRepository_Factory(contextProvider, parametreDataMapperProvider);
  }

  public static CardDataRepository newCardDataRepository(
      Context context, ParametreDataMapper parametreDataMapper) {
    return new CardDataRepository(context, parametreDataMapper);
  }
}
