/*
 * Supplies a MyMovEODataStore to Dagger by passing a Context and a MyMovEODbOpenHelper to
 * ApplicationModule.provideMyMovEODataStoreyCache. get() delegates to provideInstance, which
 * resolves both providers on each call and then calls the proxy method that invokes the module. A
 * null result ends in an exception. This factory holds no instance of its own.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODataStore;

import javax.inject.Provider;

public final class ApplicationModule_ProvideMyMovEODataStoreyCacheFactory implements Factory<MyMovEODataStore> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<MyMovEODbOpenHelper> myMovEODbOpenHelperProvider;

  public ApplicationModule_ProvideMyMovEODataStoreyCacheFactory(ApplicationModule module,
      Provider<Context> contextProvider, Provider<MyMovEODbOpenHelper> myMovEODbOpenHelperProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.myMovEODbOpenHelperProvider = myMovEODbOpenHelperProvider;
  }

  @Override
  public MyMovEODataStore get() {
    return provideInstance(module, contextProvider, myMovEODbOpenHelperProvider);
  }

  public static MyMovEODataStore provideInstance(ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<MyMovEODbOpenHelper> myMovEODbOpenHelperProvider) {
    // The context provider runs before the open-helper provider, so an exception from the context
    // provider leaves the helper unrequested.
    return proxyProvideMyMovEODataStoreyCache(module, contextProvider.get(), myMovEODbOpenHelperProvider.get());
  }

  public static ApplicationModule_ProvideMyMovEODataStoreyCacheFactory create(
      ApplicationModule module, Provider<Context> contextProvider,
      Provider<MyMovEODbOpenHelper> myMovEODbOpenHelperProvider) {
    return new ApplicationModule_ProvideMyMovEODataStoreyCacheFactory(module, contextProvider, myMovEODbOpenHelperProvider);
  }

  /**
   * Takes already resolved dependencies, so code that has a Context and a helper can skip the
   * providers.
   */
  public static MyMovEODataStore proxyProvideMyMovEODataStoreyCache(ApplicationModule instance,
      Context context, MyMovEODbOpenHelper myMovEODbOpenHelper) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideMyMovEODataStoreyCache(context, myMovEODbOpenHelper), "Cannot return null from a non-@Nullable @Provides method");
  }
}
