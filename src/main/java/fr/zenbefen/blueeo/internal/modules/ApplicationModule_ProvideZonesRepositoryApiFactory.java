/*
 * Produces a ZonesRepository by passing an Android Context, a RetrofitBuilder and an
 * OAuthrepository to ApplicationModule.provideZonesRepositoryApi. The factory stores the module
 * and three providers. On each get it resolves all three and invokes the module method, checking
 * that the result is not null. ApplicationModule_ProvideZonesRepositoryCacheFactory takes the same
 * three inputs but calls provideZonesRepositoryCache, so any difference between the two
 * repositories comes from those module methods.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.repository.ZonesRepository;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideZonesRepositoryApiFactory
    implements Factory<ZonesRepository> {
  private final ApplicationModule module;

  /**
   * Context handed to the module method; it is fetched from its provider on every get.
   */
  private final Provider<Context> contextProvider;

  private final Provider<RetrofitBuilder> retrofitBuilderProvider;

  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  public ApplicationModule_ProvideZonesRepositoryApiFactory(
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
    // Resolves the providers in order: context, then Retrofit builder, then OAuth repository, and
    // calls each get once.
    return proxyProvideZonesRepositoryApi(module, contextProvider.get(), retrofitBuilderProvider.get(), oAuthrepositoryProvider.get());
  }

  public static ApplicationModule_ProvideZonesRepositoryApiFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideZonesRepositoryApiFactory(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static ZonesRepository proxyProvideZonesRepositoryApi(ApplicationModule instance,
      Context context, RetrofitBuilder retrofitBuilder, OAuthrepository oAuthrepository) {
    // Throws NullPointerException with this message when provideZonesRepositoryApi returns null.
    return Preconditions.checkNotNull(instance.provideZonesRepositoryApi(context, retrofitBuilder, oAuthrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
