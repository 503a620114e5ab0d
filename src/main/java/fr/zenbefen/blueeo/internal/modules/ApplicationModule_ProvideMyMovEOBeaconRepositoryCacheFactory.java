/*
 * Supplies a MyMovEOBeaconRepository to Dagger by passing a Context and a MyMovEODataStore to
 * ApplicationModule.provideMyMovEOBeaconRepositoryCache. get() routes through provideInstance,
 * which resolves both providers and then calls the proxy method that invokes the module. A null
 * from the module ends in an exception. No instance is held between calls.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODataStore;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory implements Factory<MyMovEOBeaconRepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<MyMovEODataStore> myMovEODataStoreProvider;

  public ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory(ApplicationModule module,
      Provider<Context> contextProvider, Provider<MyMovEODataStore> myMovEODataStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.myMovEODataStoreProvider = myMovEODataStoreProvider;
  }

  @Override
  public MyMovEOBeaconRepository get() {
    return provideInstance(module, contextProvider, myMovEODataStoreProvider);
  }

  /**
   * Static, so other code can build the repository from providers without creating a factory.
   */
  public static MyMovEOBeaconRepository provideInstance(ApplicationModule module,
      Provider<Context> contextProvider, Provider<MyMovEODataStore> myMovEODataStoreProvider) {
    // The Context is resolved before the data store, because arguments are evaluated left to
    // right. A failure in the first provider skips the second.
    return proxyProvideMyMovEOBeaconRepositoryCache(module, contextProvider.get(), myMovEODataStoreProvider.get());
  }

  public static ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory create(
      ApplicationModule module, Provider<Context> contextProvider,
      Provider<MyMovEODataStore> myMovEODataStoreProvider) {
    return new ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory(module, contextProvider, myMovEODataStoreProvider);
  }

  public static MyMovEOBeaconRepository proxyProvideMyMovEOBeaconRepositoryCache(
      ApplicationModule instance, Context context, MyMovEODataStore myMovEODataStore) {
    // A null module result throws a NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(instance.provideMyMovEOBeaconRepositoryCache(context, myMovEODataStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
