/*
 * Supplies ParametreDataMapper instances to the dependency graph: get() and provideInstance ask
 * the Context provider for a Context on every call and build a new mapper, while
 * newParametreDataMapper takes the Context directly.
 */
package fr.zenbefen.blueeo.data.entity.mapper;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParametreDataMapper_Factory implements Factory<ParametreDataMapper> {
  private final Provider<Context> contextProvider;

  public ParametreDataMapper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ParametreDataMapper get() {
    return provideInstance(contextProvider);
  }

  public static ParametreDataMapper provideInstance(Provider<Context> contextProvider) {
    return new ParametreDataMapper(contextProvider.get());
  }

  public static ParametreDataMapper_Factory create(Provider<Context> contextProvider) {
    return new ParametreDataMapper_Factory(contextProvider);
  }

  public static ParametreDataMapper newParametreDataMapper(Context context) {
    return new ParametreDataMapper(context);
  }
}
