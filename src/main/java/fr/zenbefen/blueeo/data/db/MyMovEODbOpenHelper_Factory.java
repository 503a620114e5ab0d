/*
 * Supplies MyMovEODbOpenHelper to Dagger: get reads a Context from the provider and builds a new
 * helper on every call, with no caching here. create wraps a provider, and newMyMovEODbOpenHelper
 * builds a helper directly from a Context.
 */
package fr.zenbefen.blueeo.data.db;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyMovEODbOpenHelper_Factory implements Factory<MyMovEODbOpenHelper> {
  private final Provider<Context> contextProvider;

  public MyMovEODbOpenHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MyMovEODbOpenHelper get() {
    return provideInstance(contextProvider);
  }

  public static MyMovEODbOpenHelper provideInstance(Provider<Context> contextProvider) {
    return new MyMovEODbOpenHelper(contextProvider.get());
  }

  public static MyMovEODbOpenHelper_Factory create(Provider<Context> contextProvider) {
    return new MyMovEODbOpenHelper_Factory(contextProvider);
  }

  public static MyMovEODbOpenHelper newMyMovEODbOpenHelper(Context context) {
    return new MyMovEODbOpenHelper(context);
  }
}
