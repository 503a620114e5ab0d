/*
 * Supplies a MyMovEOBeaconRepository to Dagger by handing a Context, a RetrofitBuilder and an
 * OAuthrepository to ApplicationModule.provideMyMovEOBeaconRepositoryApi. Every get() takes the
 * same path. get() passes the stored module and providers to provideInstance. provideInstance
 * pulls one value from each provider and calls the proxy method, which invokes the module and
 * rejects a null result. Nothing is cached here, so whether the repository is reused depends on
 * the providers and the module.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import javax.inject.Provider;

public final class ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory implements Factory<MyMovEOBeaconRepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<RetrofitBuilder> retrofitBuilderProvider;

  private final Provider<OAuthrepository> oAuthrepositoryProvider;

  /**
   * Only stores its arguments; no provider is asked for a value until get() runs.
   */
  public ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory(ApplicationModule module,
      Provider<Context> contextProvider, Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.retrofitBuilderProvider = retrofitBuilderProvider;
    this.oAuthrepositoryProvider = oAuthrepositoryProvider;
  }

  @Override
  public MyMovEOBeaconRepository get() {
    return provideInstance(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static MyMovEOBeaconRepository provideInstance(ApplicationModule module,
      Provider<Context> contextProvider, Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    // Arguments are evaluated left to right, so the context provider is asked first, then the
    // Retrofit builder, then the OAuth repository. If one provider throws, the later ones are not
    // called.
    return proxyProvideMyMovEOBeaconRepositoryApi(module, contextProvider.get(), retrofitBuilderProvider.get(), oAuthrepositoryProvider.get());
  }

  public static ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory create(
      ApplicationModule module, Provider<Context> contextProvider,
      Provider<RetrofitBuilder> retrofitBuilderProvider,
      Provider<OAuthrepository> oAuthrepositoryProvider) {
    return new ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory(module, contextProvider, retrofitBuilderProvider, oAuthrepositoryProvider);
  }

  public static MyMovEOBeaconRepository proxyProvideMyMovEOBeaconRepositoryApi(
      ApplicationModule instance, Context context, RetrofitBuilder retrofitBuilder,
      OAuthrepository authrepository) {
    // checkNotNull throws a NullPointerException with this message when the module returns null,
    // so callers never receive a null repository.
    return Preconditions.checkNotNull(instance.provideMyMovEOBeaconRepositoryApi(context, retrofitBuilder, authrepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
