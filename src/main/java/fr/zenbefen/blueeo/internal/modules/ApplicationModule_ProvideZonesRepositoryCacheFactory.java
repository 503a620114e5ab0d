/*
 * Produces a ZonesRepository through ApplicationModule.provideZonesRepositoryCache from a Context,
 * a RetrofitBuilder and an OAuthrepository. Construction only stores the module and the three
 * providers. Each get resolves every provider once and calls the module method again, with no
 * caching in this class. The inputs are the same as those of
 * ApplicationModule_ProvideZonesRepositoryApiFactory, and only the module method invoked differs.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.repository.ZonesRepository;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideZonesRepositoryCacheFactory
    implements Factory<ZonesRepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Builder handed to the module method; it is resolved at get time, not when the factory is
   * created.
   */
  private final Provider<RetrofitBuilder> retrofitBuilderProvider;

  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  public ApplicationModule_ProvideZonesRepositoryCacheFactory(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
    this.oAuthrepositoryProvider = oAuthrepositoryProvider;
  }

  @Override
  public ZonesRepository get() {
    return provideInstance(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static ZonesRepository provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    // Context is resolved first, then the Retrofit builder, then the OAuth repository.
    return proxyProvideZonesRepositoryCache(module, contextProvider.get(), retrofitBuilderProvider.get(), oAuthrepositoryProvider.get());
  }

  public static ApplicationModule_ProvideZonesRepositoryCacheFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideZonesRepositoryCacheFactory(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static ZonesRepository proxyProvideZonesRepositoryCache(
      ApplicationModule instance, Context context, RetrofitBuilder retrofitBuilder,
      OAuthrepository oAuthrepository) {
    // If provideZonesRepositoryCache yields null, checkNotNull raises a NullPointerException with
    // this message.
    return Preconditions.checkNotNull(instance.provideZonesRepositoryCache(context, retrofitBuilder, oAuthrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
