/*
 * Builds the app's object graph and hands its objects to the application, activities, fragments,
 * the connectivity receiver and the fiche read/write processes. A component is created through
 * Builder, then the constructor, then initialize. Initialize creates every provider field once, in
 * dependency order. It resolves nothing itself: objects are made when a provider's get() is first
 * called. Providers wrapped with DoubleCheck keep one instance for the life of the component, so
 * every consumer shares the same repositories, executors, use cases and services. Each public
 * inject method forwards to a private helper, which reads those providers and sets the values on
 * the target through its MembersInjector.
 */
package fr.zenbefen.blueeo.internal.components;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.BlueEOApplication_MembersInjector;
import fr.zenbefen.blueeo.ConnectivityReceiver;
import fr.zenbefen.blueeo.ConnectivityReceiver_MembersInjector;
import fr.zenbefen.blueeo.MainActivity;
import fr.zenbefen.blueeo.MainActivity_MembersInjector;
import fr.zenbefen.blueeo.adapters.UtilisateurAdapter;
import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper_Factory;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper_Factory;
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.data.repository.CardDataRepository_Factory;
import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository_Factory;
import fr.zenbefen.blueeo.data.repository.LicenceDataRepository_Factory;
import fr.zenbefen.blueeo.data.repository.UtilisateurDataRepository_Factory;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODataStore;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;
import fr.zenbefen.blueeo.fragments.FirstLaunchBaseFragment;
import fr.zenbefen.blueeo.fragments.FirstLaunchBaseFragment_MembersInjector;
import fr.zenbefen.blueeo.fragments.JournalFragment;
import fr.zenbefen.blueeo.fragments.JournalFragment_MembersInjector;
import fr.zenbefen.blueeo.internal.JobExecutor;
import fr.zenbefen.blueeo.internal.JobExecutor_Factory;
import fr.zenbefen.blueeo.internal.UIThread;
import fr.zenbefen.blueeo.internal.UIThread_Factory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_AddBeaconCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_GetBeaconnByIdbleCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideAudioBeaconsApiFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideCardRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideConfigurationRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideContextFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideGetMyMovEOByIdbleFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideGetZoneByTimeApiFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideGetZoneByTimeCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideLicenceRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideMyMovEOApiFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideMyMovEODataStoreyCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideNameServiceFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideOAuthInterceptorMymoveoFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideOAuthInterceptorZonesFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideOAuthrepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideOAuthrepositoryMymoveoFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvidePostExecutionThreadFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideRemoteServiceFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideThreadExecutorFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideUtilisateurRepositoryFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideZonesRepositoryApiFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_ProvideZonesRepositoryCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_SaveBeaconCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_SaveBeaconRemoteFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_SaveZoneCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_SaveZoneRemoteFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_TimeCacheFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_TimeRemoteFactory;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule_UpdateBeaconCacheFactory;
import fr.zenbefen.blueeo.presenter.LoginController;
import fr.zenbefen.blueeo.presenter.LoginController_Factory;
import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.audiobeacon.impl.CacheServiceImpl;
import fr.zenbefen.blueeo.services.audiobeacon.impl.CacheServiceImpl_Factory;
import fr.zenbefen.blueeo.services.audiobeacon.impl.RemoteServiceImpl_Factory;
import fr.zenbefen.blueeo.services.audiobeacon.task.RemoteSyncTask;
import fr.zenbefen.blueeo.services.audiobeacon.task.RemoteSyncTask_Factory;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator_Factory;
import fr.zenbefen.blueeo.services.process.ecriturefiche.eo36.EcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.ecriturefiche.eo36.EcritureFicheProcess_MembersInjector;
import fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess_MembersInjector;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;
import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;

import java.util.List;

import javax.inject.Provider;

/**
 * Implements ApplicationComponent. Instances come only from Builder.build(), because the
 * constructor is private. Every field below is assigned once in initialize and afterwards only
 * read by the inject helpers and the two getters.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Cached context at the root of most chains. Nearly every factory below takes it, and context()
   * and the MainActivity injection return this same object.
   */
  private Provider<Context> provideContextProvider;

  /**
   * Not wrapped in DoubleCheck, so this component caches nothing for it and each get() goes to the
   * factory. It is handed as a provider to the licence, card, configuration and utilisateur
   * repository factories and to LoginController's factory.
   */
  private ParametreDataMapper_Factory parametreDataMapperProvider;

  private LicenceDataRepository_Factory licenceDataRepositoryProvider;

  private Provider<LicenceRepository> provideLicenceRepositoryProvider;

  /**
   * Backs provideThreadExecutorProvider. Since both are cached, every use case provider below
   * receives the same ThreadExecutor object.
   */
  private Provider<JobExecutor> jobExecutorProvider;

  private Provider<ThreadExecutor> provideThreadExecutorProvider;

  /**
   * Backs providePostExecutionThreadProvider, so every use case below is given the same
   * PostExecutionThread object.
   */
  private Provider<UIThread> uIThreadProvider;

  private Provider<PostExecutionThread> providePostExecutionThreadProvider;

  /**
   * Raw factory for the database open helper. Only the MyMovEO data store factory reads it.
   */
  private MyMovEODbOpenHelper_Factory myMovEODbOpenHelperProvider;

  private Provider<MyMovEODataStore> provideMyMovEODataStoreyCacheProvider;

  private Provider<MyMovEOBeaconRepository> provideMyMovEOBeaconRepositoryCacheProvider;

  /**
   * Use case keyed by a Long that reads from the MyMovEO cache repository. The navigueohifi read
   * process and the navigueohifi write process are both injected from this one cached provider.
   */
  private Provider<UseCase<MyMovEOBeacon, Long>> provideGetMyMovEOByIdbleProvider;

  private CardDataRepository_Factory cardDataRepositoryProvider;

  private Provider<CardRepository> provideCardRepositoryProvider;

  private ConfigurationDataRepository_Factory configurationDataRepositoryProvider;

  private Provider<ConfigurationRepository> provideConfigurationRepositoryProvider;

  private Provider<FicheValidator> ficheValidatorProvider;

  private Provider<UseCase<MyMovEOBeacon, MyMovEOBeacon>> provideUpdateMyMovEOBeaconCacheProvider;

  /**
   * The one audio beacon cache repository. The add, update, get-by-id, save and time cache use
   * cases, and RemoteSyncTask, are all built over it.
   */
  private Provider<AudioBeaconsRepository> provideAudioBeaconsCacheRepositoryProvider;

  private Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconCacheProvider;

  private Provider<UseCase<AudioBeacon, AudioBeacon>> updateBeaconCacheProvider;

  private Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconnByIdbleCacheProvider;

  /**
   * First OAuth chain, made of this repository, provideOAuthInterceptorZonesProvider and
   * provideAudioBeaconsApiProvider. It is separate from the Mymoveo chain below, which has its own
   * OAuthrepository instance.
   */
  private Provider<OAuthrepository> provideOAuthrepositoryProvider;

  private Provider<OAuthInterceptor> provideOAuthInterceptorZonesProvider;

  /**
   * RetrofitBuilder built with the zones interceptor. It feeds the zones cache repository, the
   * zones API repository and the audio beacon API repository.
   */
  private Provider<RetrofitBuilder> provideAudioBeaconsApiProvider;

  private Provider<AudioBeaconsRepository> provideAudioBeaconsApiRepositoryProvider;

  private Provider<ZonesRepository> provideZonesRepositoryApiProvider;

  private Provider<ZonesRepository> provideZonesRepositoryCacheProvider;

  private Provider<OAuthrepository> provideOAuthrepositoryMymoveoProvider;

  private Provider<OAuthInterceptor> provideOAuthInterceptorMymoveoProvider;

  /**
   * RetrofitBuilder built with the Mymoveo interceptor. Only the MyMovEO API beacon repository
   * uses it.
   */
  private Provider<RetrofitBuilder> provideMyMovEOApiProvider;

  private Provider<MyMovEOBeaconRepository> provideMyMovEOBeaconRepositoryApiProvider;

  /**
   * Sync task that is handed the cache repository and the API repository for each of audio
   * beacons, zones and MyMovEO beacons.
   */
  private Provider<RemoteSyncTask> remoteSyncTaskProvider;

  /**
   * This and the seven use case fields that follow come in cache/remote pairs. They exist only to
   * be passed to RemoteServiceImpl's factory.
   */
  private Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider;

  private Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider;

  private Provider<UseCase<Zone, Zone>> saveZoneCacheProvider;

  private Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider;

  private Provider<UseCase<List<AudioBeacon>, Long>> timeCacheProvider;

  private Provider<UseCase<List<AudioBeacon>, Long>> timeRemoteProvider;

  private Provider<UseCase<List<Zone>, Long>> provideGetZoneByTimeCacheProvider;

  private Provider<UseCase<List<Zone>, Long>> provideGetZoneByTimeApiProvider;

  /**
   * Raw factory, so it does no caching of its own. provideRemoteServiceProvider wraps the module
   * binding built on it, and that wrapper is what keeps a single RemoteService.
   */
  private RemoteServiceImpl_Factory remoteServiceImplProvider;

  private Provider<RemoteService> provideRemoteServiceProvider;

  private Provider<CacheServiceImpl> cacheServiceImplProvider;

  /**
   * Cached CacheService built from the cached CacheServiceImpl. The application is injected from
   * it.
   */
  private Provider<CacheService> provideNameServiceProvider;

  private UtilisateurDataRepository_Factory utilisateurDataRepositoryProvider;

  private Provider<UtilisateurRepository> provideUtilisateurRepositoryProvider;

  /**
   * Cached LoginController, so every MainActivity injection gets the same controller.
   */
  private Provider<LoginController> loginControllerProvider;

  /**
   * Only reached from Builder.build, which has already rejected a missing module.
   */
  private DaggerApplicationComponent(Builder builder) {
    // Every provider is assigned here before any inject method or getter can run, so none of them
    // reads a null field.
    initialize(builder);
  }

  /**
   * A fresh Builder has no module yet, so applicationModule(...) must be called before build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds a new ParametreDataMapper on every call around the shared context. Each injection that
   * uses it therefore gets its own mapper instead of a shared one.
   */
  private ParametreDataMapper getParametreDataMapper() {
    return new ParametreDataMapper(provideContextProvider.get());
  }

  /**
   * Builds a new proxy on every call around the cached ConfigurationRepository and context. The
   * write processes receive this proxy as their configuration repository, while
   * injectJournalFragment passes the cached repository without a proxy.
   */
  private ConfigurationDataRepositoryProxy getConfigurationDataRepositoryProxy() {
    return new ConfigurationDataRepositoryProxy(provideConfigurationRepositoryProvider.get(), provideContextProvider.get());
  }

  /**
   * Builds a new adapter for each MainActivity injection, so two activities never share one.
   */
  private UtilisateurAdapter getUtilisateurAdapter() {
    return new UtilisateurAdapter(provideContextProvider.get());
  }

  /**
   * Each create call captures the current value of the provider fields passed to it. A field must
   * therefore be assigned before any line that passes it on. Moving a line above one of its inputs
   * would hand a null provider to that factory, and the failure would show only on the first
   * get().
   */
  private void initialize(final Builder builder) {
    // The module's context binding is wrapped, so the module is asked for the context at most once
    // per component.
    this.provideContextProvider = DoubleCheck.provider(ApplicationModule_ProvideContextFactory.create(builder.applicationModule));
    this.parametreDataMapperProvider = ParametreDataMapper_Factory.create(provideContextProvider);
    // The licence repository factory, like the card, configuration and utilisateur ones below,
    // takes the context and the uncached mapper factory.
    this.licenceDataRepositoryProvider = LicenceDataRepository_Factory.create(provideContextProvider, parametreDataMapperProvider);
    // The module's binding is wrapped in DoubleCheck, so one LicenceRepository serves both read
    // process variants.
    this.provideLicenceRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideLicenceRepositoryFactory.create(builder.applicationModule, licenceDataRepositoryProvider));
    this.myMovEODbOpenHelperProvider = MyMovEODbOpenHelper_Factory.create(provideContextProvider);
    // The data store depends on the open helper factory just above and must follow it. Caching
    // means all MyMovEO cache access goes through one data store.
    this.provideMyMovEODataStoreyCacheProvider = DoubleCheck.provider(ApplicationModule_ProvideMyMovEODataStoreyCacheFactory.create(builder.applicationModule, provideContextProvider, myMovEODbOpenHelperProvider));
    // The MyMovEO cache repository is built over the single cached data store, and the get-by-id
    // and update use cases depend on it.
    this.provideMyMovEOBeaconRepositoryCacheProvider = DoubleCheck.provider(ApplicationModule_ProvideMyMovEOBeaconRepositoryCacheFactory.create(builder.applicationModule, provideContextProvider, provideMyMovEODataStoreyCacheProvider));
    // The executor binding has no module parameters of its own beyond the module. It must exist
    // before any use case line below.
    this.jobExecutorProvider = DoubleCheck.provider(JobExecutor_Factory.create());
    this.provideThreadExecutorProvider = DoubleCheck.provider(ApplicationModule_ProvideThreadExecutorFactory.create(builder.applicationModule, jobExecutorProvider));
    this.uIThreadProvider = DoubleCheck.provider(UIThread_Factory.create());
    // The PostExecutionThread comes from the cached UIThread, so all use cases post to the same
    // object.
    this.providePostExecutionThreadProvider = DoubleCheck.provider(ApplicationModule_ProvidePostExecutionThreadFactory.create(builder.applicationModule, uIThreadProvider));
    // Each use case factory takes a repository, the shared ThreadExecutor and the shared
    // PostExecutionThread, in that order. This is why the executor lines come first.
    this.provideGetMyMovEOByIdbleProvider = DoubleCheck.provider(ApplicationModule_ProvideGetMyMovEOByIdbleFactory.create(builder.applicationModule, provideMyMovEOBeaconRepositoryCacheProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.cardDataRepositoryProvider = CardDataRepository_Factory.create(provideContextProvider, parametreDataMapperProvider);
    this.provideCardRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideCardRepositoryFactory.create(builder.applicationModule, cardDataRepositoryProvider));
    this.configurationDataRepositoryProvider = ConfigurationDataRepository_Factory.create(provideContextProvider, parametreDataMapperProvider);
    this.provideConfigurationRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideConfigurationRepositoryFactory.create(builder.applicationModule, configurationDataRepositoryProvider));
    // The validator takes no inputs. It is cached, so the navigueohifi and eoplus write processes
    // share one FicheValidator.
    this.ficheValidatorProvider = DoubleCheck.provider(FicheValidator_Factory.create());
    this.provideUpdateMyMovEOBeaconCacheProvider = DoubleCheck.provider(ApplicationModule_ProvideUpdateMyMovEOBeaconCacheFactory.create(builder.applicationModule, provideMyMovEOBeaconRepositoryCacheProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    // The audio beacon cache repository needs only the context, so it can be built before the
    // OAuth chains.
    this.provideAudioBeaconsCacheRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideAudioBeaconsCacheRepositoryFactory.create(builder.applicationModule, provideContextProvider));
    // The add, update and get-by-id use cases share the one cache repository, so they work on the
    // same store through the same executors.
    this.addBeaconCacheProvider = DoubleCheck.provider(ApplicationModule_AddBeaconCacheFactory.create(builder.applicationModule, provideAudioBeaconsCacheRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.updateBeaconCacheProvider = DoubleCheck.provider(ApplicationModule_UpdateBeaconCacheFactory.create(builder.applicationModule, provideAudioBeaconsCacheRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.getBeaconnByIdbleCacheProvider = DoubleCheck.provider(ApplicationModule_GetBeaconnByIdbleCacheFactory.create(builder.applicationModule, provideAudioBeaconsCacheRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.provideOAuthrepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideOAuthrepositoryFactory.create(builder.applicationModule, provideContextProvider));
    // The interceptor depends on the OAuthrepository above, and the RetrofitBuilder on the next
    // line depends on this interceptor.
    this.provideOAuthInterceptorZonesProvider = DoubleCheck.provider(ApplicationModule_ProvideOAuthInterceptorZonesFactory.create(builder.applicationModule, provideContextProvider, provideOAuthrepositoryProvider));
    this.provideAudioBeaconsApiProvider = DoubleCheck.provider(ApplicationModule_ProvideAudioBeaconsApiFactory.create(builder.applicationModule, provideContextProvider, provideOAuthInterceptorZonesProvider));
    // The zones cache repository receives the same RetrofitBuilder and OAuthrepository as the two
    // API repositories that follow.
    this.provideZonesRepositoryCacheProvider = DoubleCheck.provider(ApplicationModule_ProvideZonesRepositoryCacheFactory.create(builder.applicationModule, provideContextProvider, provideAudioBeaconsApiProvider, provideOAuthrepositoryProvider));
    this.provideAudioBeaconsApiRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideAudioBeaconsApiRepositoryFactory.create(builder.applicationModule, provideContextProvider, provideAudioBeaconsApiProvider, provideOAuthrepositoryProvider));
    this.provideZonesRepositoryApiProvider = DoubleCheck.provider(ApplicationModule_ProvideZonesRepositoryApiFactory.create(builder.applicationModule, provideContextProvider, provideAudioBeaconsApiProvider, provideOAuthrepositoryProvider));
    // The second OAuth chain repeats the same three-step order: repository, interceptor,
    // RetrofitBuilder.
    this.provideOAuthrepositoryMymoveoProvider = DoubleCheck.provider(ApplicationModule_ProvideOAuthrepositoryMymoveoFactory.create(builder.applicationModule, provideContextProvider));
    this.provideOAuthInterceptorMymoveoProvider = DoubleCheck.provider(ApplicationModule_ProvideOAuthInterceptorMymoveoFactory.create(builder.applicationModule, provideContextProvider, provideOAuthrepositoryMymoveoProvider));
    this.provideMyMovEOApiProvider = DoubleCheck.provider(ApplicationModule_ProvideMyMovEOApiFactory.create(builder.applicationModule, provideContextProvider, provideOAuthInterceptorMymoveoProvider));
    // This repository uses the Mymoveo RetrofitBuilder together with the Mymoveo OAuthrepository,
    // never the zones ones.
    this.provideMyMovEOBeaconRepositoryApiProvider = DoubleCheck.provider(ApplicationModule_ProvideMyMovEOBeaconRepositoryApiFactory.create(builder.applicationModule, provideContextProvider, provideMyMovEOApiProvider, provideOAuthrepositoryMymoveoProvider));
    // This line takes nine providers spread over both OAuth chains and both cache layers, so it
    // must stay after all of them.
    this.remoteSyncTaskProvider = DoubleCheck.provider(RemoteSyncTask_Factory.create(provideContextProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider, provideAudioBeaconsCacheRepositoryProvider, provideZonesRepositoryCacheProvider, provideMyMovEOBeaconRepositoryCacheProvider, provideAudioBeaconsApiRepositoryProvider, provideZonesRepositoryApiProvider, provideMyMovEOBeaconRepositoryApiProvider));
    this.saveBeaconCacheProvider = DoubleCheck.provider(ApplicationModule_SaveBeaconCacheFactory.create(builder.applicationModule, provideAudioBeaconsCacheRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    // Remote save differs from cache save only in its repository, which is the audio beacon API
    // one instead of the cache one.
    this.saveBeaconRemoteProvider = DoubleCheck.provider(ApplicationModule_SaveBeaconRemoteFactory.create(builder.applicationModule, provideAudioBeaconsApiRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.saveZoneCacheProvider = DoubleCheck.provider(ApplicationModule_SaveZoneCacheFactory.create(builder.applicationModule, provideZonesRepositoryCacheProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.saveZoneRemoteProvider = DoubleCheck.provider(ApplicationModule_SaveZoneRemoteFactory.create(builder.applicationModule, provideZonesRepositoryApiProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    // The time use cases take a Long and return a List of AudioBeacon. One reads the cache
    // repository and its remote twin on the next line reads the API repository.
    this.timeCacheProvider = DoubleCheck.provider(ApplicationModule_TimeCacheFactory.create(builder.applicationModule, provideAudioBeaconsCacheRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.timeRemoteProvider = DoubleCheck.provider(ApplicationModule_TimeRemoteFactory.create(builder.applicationModule, provideAudioBeaconsApiRepositoryProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    // The zone time lookups mirror the beacon pair, using the zones cache repository and the zones
    // API repository.
    this.provideGetZoneByTimeCacheProvider = DoubleCheck.provider(ApplicationModule_ProvideGetZoneByTimeCacheFactory.create(builder.applicationModule, provideZonesRepositoryCacheProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    this.provideGetZoneByTimeApiProvider = DoubleCheck.provider(ApplicationModule_ProvideGetZoneByTimeApiFactory.create(builder.applicationModule, provideZonesRepositoryApiProvider, provideThreadExecutorProvider, providePostExecutionThreadProvider));
    // Takes the context, the sync task and the eight cache/remote use cases. It must follow every
    // one of them.
    this.remoteServiceImplProvider = RemoteServiceImpl_Factory.create(provideContextProvider, remoteSyncTaskProvider, saveBeaconCacheProvider, saveBeaconRemoteProvider, saveZoneCacheProvider, saveZoneRemoteProvider, timeCacheProvider, timeRemoteProvider, provideGetZoneByTimeCacheProvider, provideGetZoneByTimeApiProvider);
    // Wrapping here gives a single RemoteService. The application, the receiver, CacheServiceImpl
    // and LoginController are all built from this same provider.
    this.provideRemoteServiceProvider = DoubleCheck.provider(ApplicationModule_ProvideRemoteServiceFactory.create(builder.applicationModule, remoteServiceImplProvider));
    // CacheServiceImpl depends on the cached RemoteService provider, so it has to come after it.
    this.cacheServiceImplProvider = DoubleCheck.provider(CacheServiceImpl_Factory.create(addBeaconCacheProvider, updateBeaconCacheProvider, getBeaconnByIdbleCacheProvider, provideRemoteServiceProvider));
    this.provideNameServiceProvider = DoubleCheck.provider(ApplicationModule_ProvideNameServiceFactory.create(builder.applicationModule, cacheServiceImplProvider));
    this.utilisateurDataRepositoryProvider = UtilisateurDataRepository_Factory.create(provideContextProvider, parametreDataMapperProvider);
    this.provideUtilisateurRepositoryProvider = DoubleCheck.provider(ApplicationModule_ProvideUtilisateurRepositoryFactory.create(builder.applicationModule, utilisateurDataRepositoryProvider));
    // The last line, because LoginController needs the RemoteService and utilisateur repository
    // providers assigned above.
    this.loginControllerProvider = DoubleCheck.provider(LoginController_Factory.create(provideContextProvider, provideRemoteServiceProvider, provideUtilisateurRepositoryProvider, parametreDataMapperProvider));
  }

  @Override
  public void inject(LectureFicheProcess ficheProcess) {
    injectLectureFicheProcess(ficheProcess);
  }

  @Override
  public void inject(EcritureFicheProcess ficheProcess) {
    injectEcritureFicheProcess(ficheProcess);
  }

  /**
   * Same simple name as the eo36 write process but in the eo36old package, hence the fully
   * qualified name. It is handled by injectEcritureFicheProcess2.
   */
  @Override
  public void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess ficheProcess) {
    injectEcritureFicheProcess2(ficheProcess);
  }

  /**
   * The navigueohifi write variant, handled by injectEcritureFicheProcess3.
   */
  @Override
  public void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess ficheProcess) {
    injectEcritureFicheProcess3(ficheProcess);
  }

  /**
   * The eoplus write variant, handled by injectEcritureFicheProcess4.
   */
  @Override
  public void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess ficheProcess) {
    injectEcritureFicheProcess4(ficheProcess);
  }

  /**
   * The eoplus read variant, handled by injectLectureFicheProcess2. The unqualified
   * LectureFicheProcess is the navigueohifi one.
   */
  @Override
  public void inject(fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess ficheProcess) {
    injectLectureFicheProcess2(ficheProcess);
  }

  @Override
  public void inject(BlueEOApplication blueEOApplication) {
    injectBlueEOApplication(blueEOApplication);
  }

  @Override
  public void inject(ConnectivityReceiver connectivityReceiver) {
    injectConnectivityReceiver(connectivityReceiver);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void inject(FirstLaunchBaseFragment firstLaunchBaseFragment) {
    injectFirstLaunchBaseFragment(firstLaunchBaseFragment);
  }

  @Override
  public void inject(JournalFragment journalFragment) {
    injectJournalFragment(journalFragment);
  }

  /**
   * Returns the cached use case, so repeated calls give the same instance that CacheServiceImpl's
   * provider hands out.
   */
  @Override
  public UseCase<Optional<AudioBeacon>, Long> getbeaconByIdbleCache() {
    return getBeaconnByIdbleCacheProvider.get();
  }

  @Override
  public Context context() {
    // Same cached context that every factory above was built on.
    return provideContextProvider.get();
  }

  /**
   * The helper returns the instance it was given, so callers may ignore the result.
   */
  @CanIgnoreReturnValue
  private LectureFicheProcess injectLectureFicheProcess(LectureFicheProcess instance) {
    LectureFicheProcess_MembersInjector.injectParametreDataMapper(instance, getParametreDataMapper());
    // StatisticsDataMapper has no provider here. A new one is constructed directly for each
    // injection.
    LectureFicheProcess_MembersInjector.injectStatisticsDataMapper(instance, new StatisticsDataMapper());
    LectureFicheProcess_MembersInjector.injectLicenceRepository(instance, provideLicenceRepositoryProvider.get());
    // Only this read variant receives the MyMovEO get-by-id use case. The eoplus read variant does
    // not.
    LectureFicheProcess_MembersInjector.injectGetMyMovEOByIdble(instance, provideGetMyMovEOByIdbleProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private EcritureFicheProcess injectEcritureFicheProcess(EcritureFicheProcess instance) {
    EcritureFicheProcess_MembersInjector.injectCardRepository(instance, provideCardRepositoryProvider.get());
    // Receives a fresh ConfigurationDataRepositoryProxy, not the cached repository itself.
    EcritureFicheProcess_MembersInjector.injectConfigurationRepository(instance, getConfigurationDataRepositoryProxy());
    return instance;
  }

  @CanIgnoreReturnValue
  private fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess injectEcritureFicheProcess2(fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess instance) {
    // Same two dependencies as the eo36 variant, set in the opposite order.
    fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess_MembersInjector.injectConfigurationRepository(instance, getConfigurationDataRepositoryProxy());
    fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess_MembersInjector.injectCardRepository(instance, provideCardRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess injectEcritureFicheProcess3(fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess instance) {
    // This variant gets the most dependencies: the validator, a new mapper, card and configuration
    // access, and both MyMovEO use cases.
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectFicheValidator(instance, ficheValidatorProvider.get());
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectParametreDataMapper(instance, getParametreDataMapper());
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectCardRepository(instance, provideCardRepositoryProvider.get());
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectConfigurationRepository(instance, getConfigurationDataRepositoryProxy());
    // The update and get-by-id use cases both sit on the same cached MyMovEO repository, so an
    // update is visible to the next lookup through the same store.
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectUpdateMyMovEOBeacon(instance, provideUpdateMyMovEOBeaconCacheProvider.get());
    fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess_MembersInjector.injectGetMyMovEOByIdble(instance, provideGetMyMovEOByIdbleProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess injectEcritureFicheProcess4(fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess instance) {
    // Like the navigueohifi variant but without the MyMovEO use cases.
    fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess_MembersInjector.injectFicheValidator(instance, ficheValidatorProvider.get());
    fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess_MembersInjector.injectParametreDataMapper(instance, getParametreDataMapper());
    fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess_MembersInjector.injectCardRepository(instance, provideCardRepositoryProvider.get());
    fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess_MembersInjector.injectConfigurationRepository(instance, getConfigurationDataRepositoryProxy());
    return instance;
  }

  @CanIgnoreReturnValue
  private fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess injectLectureFicheProcess2(fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess instance) {
    fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess_MembersInjector.injectParametreDataMapper(instance, getParametreDataMapper());
    // A new StatisticsDataMapper per injection, as in the other read variant.
    fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess_MembersInjector.injectStatisticsDataMapper(instance, new StatisticsDataMapper());
    fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess_MembersInjector.injectLicenceRepository(instance, provideLicenceRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private BlueEOApplication injectBlueEOApplication(BlueEOApplication instance) {
    // The CacheService given here was built over the same cached RemoteService provider that the
    // next line reads, so the application holds both of them.
    BlueEOApplication_MembersInjector.injectNameService(instance, provideNameServiceProvider.get());
    BlueEOApplication_MembersInjector.injectRemoteService(instance, provideRemoteServiceProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private ConnectivityReceiver injectConnectivityReceiver(ConnectivityReceiver instance) {
    // The receiver gets the same RemoteService object as the application.
    ConnectivityReceiver_MembersInjector.injectRemoteService(instance, provideRemoteServiceProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivity_MembersInjector.injectUtilisateurRepository(instance, provideUtilisateurRepositoryProvider.get());
    // A new adapter each time, while the repository above and the controller below are shared.
    MainActivity_MembersInjector.injectUtilisateurAdapter(instance, getUtilisateurAdapter());
    // This is the application-level context from the module, not the activity itself.
    MainActivity_MembersInjector.injectContext(instance, provideContextProvider.get());
    MainActivity_MembersInjector.injectLoginController(instance, loginControllerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private FirstLaunchBaseFragment injectFirstLaunchBaseFragment(FirstLaunchBaseFragment instance) {
    // Shares the cached utilisateur repository with MainActivity.
    FirstLaunchBaseFragment_MembersInjector.injectUtilisateurRepository(instance, provideUtilisateurRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private JournalFragment injectJournalFragment(JournalFragment instance) {
    // Gets the cached repository directly, unlike the write processes, which get a proxy around
    // it.
    JournalFragment_MembersInjector.injectConfigurationRepository(instance, provideConfigurationRepositoryProvider.get());
    JournalFragment_MembersInjector.injectCardRepository(instance, provideCardRepositoryProvider.get());
    return instance;
  }

  /**
   * Collects the single required module before a component can be created.
   */
  public static final class Builder {
    /**
     * Null until applicationModule(...) is called. initialize reads it and passes it to every
     * module factory.
     */
    private ApplicationModule applicationModule;

    /**
     * Private, so builder() is the only way to obtain one.
     */
    private Builder() {
    }

    public ApplicationComponent build() {
      // A builder used without applicationModule(...) stops here instead of failing later inside a
      // factory.
      if (applicationModule == null) {
        // The message names the missing module by its canonical class name.
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      // Each build() creates a separate component with its own cached instances, even when two
      // components share this module object.
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // Preconditions.checkNotNull throws NullPointerException on null, so a null module is
      // rejected here rather than at build().
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      // Returns this so calls can be chained. Calling it again replaces the module before build().
      return this;
    }
  }
}
