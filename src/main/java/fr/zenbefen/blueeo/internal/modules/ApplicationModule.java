/*
 * Wires the application's object graph for Dagger. It hands out the application as the Context,
 * binds repository interfaces to data or API implementations, and builds use cases on top of them.
 * Two parallel network chains are keyed by @Named qualifiers. In each, an OAuthrepository built
 * from a TokenPreferences set feeds an OAuthInterceptor, which feeds a RetrofitBuilder for a REST
 * interface, which in turn feeds the API-backed repositories. Cache-backed repositories take only
 * the Context or a database store. Every use case pairs one repository with the shared
 * ThreadExecutor and PostExecutionThread, and every provider here is @Singleton, so each qualifier
 * yields one shared instance per component.
 */
package fr.zenbefen.blueeo.internal.modules;

import android.content.Context;

import com.google.common.base.Optional;

import dagger.Provides;

import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper;
import fr.zenbefen.blueeo.data.repository.AudioBeaconDataRepository;
import fr.zenbefen.blueeo.data.repository.CardDataRepository;
import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.data.repository.LicenceDataRepository;
import fr.zenbefen.blueeo.data.repository.MyMovEODataRepository;
import fr.zenbefen.blueeo.data.repository.UtilisateurDataRepository;
import fr.zenbefen.blueeo.data.repository.ZonesDataRepository;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODataStore;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODbDataStore;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.interactor.AddAudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.AddZone;
import fr.zenbefen.blueeo.domain.interactor.DeleteZone;
import fr.zenbefen.blueeo.domain.interactor.GetAudioBeaconByIdble;
import fr.zenbefen.blueeo.domain.interactor.GetAudioBeaconByTime;
import fr.zenbefen.blueeo.domain.interactor.GetAudioBeaconsByZoneID;
import fr.zenbefen.blueeo.domain.interactor.GetLocationList;
import fr.zenbefen.blueeo.domain.interactor.GetMyMovEOBeaconByTime;
import fr.zenbefen.blueeo.domain.interactor.GetMyMovEOByIdble;
import fr.zenbefen.blueeo.domain.interactor.GetZoneByMac;
import fr.zenbefen.blueeo.domain.interactor.GetZoneByTime;
import fr.zenbefen.blueeo.domain.interactor.GetZoneList;
import fr.zenbefen.blueeo.domain.interactor.SaveAudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.SaveZoneBeacon;
import fr.zenbefen.blueeo.domain.interactor.UpdateBeacon;
import fr.zenbefen.blueeo.domain.interactor.UpdateMyMovEOBeacon;
import fr.zenbefen.blueeo.domain.interactor.UpdateMyMovEOBeacons;
import fr.zenbefen.blueeo.domain.interactor.UpdateZone;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;
import fr.zenbefen.blueeo.internal.JobExecutor;
import fr.zenbefen.blueeo.internal.UIThread;
import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.audiobeacon.impl.CacheServiceImpl;
import fr.zenbefen.blueeo.services.audiobeacon.impl.RemoteServiceImpl;
import fr.zenbefen.blueeo.zones.net.MyMovEOApi;
import fr.zenbefen.blueeo.zones.net.OAuthInterceptor;
import fr.zenbefen.blueeo.zones.net.RestApi;
import fr.zenbefen.blueeo.zones.net.RetrofitBuilder;
import fr.zenbefen.blueeo.zones.net.TokenPreferences;
import fr.zenbefen.blueeo.zones.repository.AudioBeaconsApiRepositoryImpl;
import fr.zenbefen.blueeo.zones.repository.MyMovEOApiRepositoryImpl;
import fr.zenbefen.blueeo.zones.repository.OAuthrepository;
import fr.zenbefen.blueeo.zones.repository.ZonesApiRepositoryImpl;

import java.util.Collection;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A module to wrap the Application state and expose it to the graph.
 */
@dagger.Module
public class ApplicationModule {
    /**
     * Held for the module's lifetime and returned as the graph's Context, so every provider below
     * that asks for a Context receives this application object.
     */
    private final BlueEOApplication blueEOApplication;

    /**
     * Because this constructor needs the application, Dagger cannot create the module by itself;
     * the instance must be passed in when the component is built.
     */
    public ApplicationModule(BlueEOApplication blueEOApplication) {
        this.blueEOApplication = blueEOApplication;
    }
    /**
     * Lets the application context be accessible
     */
    @Provides @Singleton Context provideContext() {
        // The application object is itself a Context and is returned as is, so dependents hold an
        // application-scoped context rather than one tied to an activity.
        return blueEOApplication;
    }
    /**
     * Expose the utilisateurdata repository to the graph.
     */
    @Provides @Singleton UtilisateurRepository provideUtilisateurRepository(UtilisateurDataRepository utilisateurDataRepository) {
        // Pure interface binding: the argument is resolved by the graph and returned unchanged, so
        // this and the other one-line bindings below only choose which implementation stands
        // behind the interface.
        return utilisateurDataRepository;
    }
    @Provides @Singleton
    CardRepository provideCardRepository(CardDataRepository cardRepository) {
        return cardRepository;
    }
    @Provides @Singleton
    RemoteService provideRemoteService(RemoteServiceImpl remoteService) {
        return remoteService;
    }
    /**
     * Binds CacheService to CacheServiceImpl; Dagger resolves by return type and qualifier, so the
     * method name plays no part in injection.
     */
    @Provides @Singleton
    CacheService provideNameService(CacheServiceImpl cacheService) { return cacheService;}

    /**
     * The "mymoveoOauth" and "zoneOauth" qualifiers tell apart two OAuthrepository singletons of
     * the same type, each reading tokens from a different TokenPreferences set; without the names
     * the two bindings would clash.
     */
    @Provides
    @Named("mymoveoOauth")
    @Singleton
    OAuthrepository provideOAuthrepositoryMymoveo(Context context){
        // Uses the MyMovEO token preference set; the next provider builds the zones counterpart
        // from the zones set.
        return new OAuthrepository(context, TokenPreferences.getMyMovEOPreferences());
    }

    @Provides @Named("zoneOauth") @Singleton
    OAuthrepository provideOAuthrepository(Context context) { return new OAuthrepository(context,TokenPreferences.getZonesPreferences());}
    /**
     * Each interceptor receives the OAuthrepository with the matching qualifier, so MyMovEO
     * requests and zones requests draw on separate token stores.
     */
    @Provides @Named("mymoveoInterceptor") @Singleton
    OAuthInterceptor provideOAuthInterceptorMymoveo(Context context, @Named("mymoveoOauth") OAuthrepository oAuthrepository) { return new OAuthInterceptor(context,oAuthrepository );}
    @Provides
    @Named("zonesInterceptor")
    @Singleton
    OAuthInterceptor provideOAuthInterceptorZones(Context context, @Named("zoneOauth") OAuthrepository oAuthrepository) {return new OAuthInterceptor(context,oAuthrepository );}
    /**
     * Client for RestApi behind the zones interceptor; this one builder is shared by the zones API
     * repository and the audio-beacon API repository below.
     */
    @Provides
    @Named("AudioBeaconsApi")
    @Singleton
    RetrofitBuilder provideAudioBeaconsApi(Context context, @Named("zonesInterceptor") OAuthInterceptor oAuthInterceptor) {return new RetrofitBuilder<>(RestApi.class, "http://api-one.example:3080/", context,oAuthInterceptor);}
    /**
     * Client for MyMovEOApi behind the MyMovEO interceptor; only the apiMyMoveoRepository provider
     * consumes it. RetrofitBuilder is returned as a raw type, so consumers do not see the
     * interface type argument.
     */
    @Provides
    @Named("MyMovEOApi")
    @Singleton
    RetrofitBuilder provideMyMovEOApi(Context context, @Named("mymoveoInterceptor") OAuthInterceptor oAuthInterceptor){ return  new RetrofitBuilder<>(MyMovEOApi.class, "http://api-two.example:9081/", context, oAuthInterceptor); }

    /**
     * Expose the data repository to the graph.
     */
    @Provides @Named("AudioBeaconsRepositoryCache") @Singleton AudioBeaconsRepository provideAudioBeaconsCacheRepository(Context context){return new AudioBeaconDataRepository(context);}
     /**
      * Cache-side zones repository built from the Context; every zone use case whose name ends in
      * Cache is bound to this instance.
      */
     @Provides
     @Named("ZonesRepositoryCache")
    @Singleton ZonesRepository provideZonesRepositoryCache(Context context,@Named("AudioBeaconsApi") RetrofitBuilder audioBeaconsApi, @Named("zoneOauth") OAuthrepository oAuthrepository) { return new ZonesDataRepository(context);}
    /**
     * API-side zones repository, given the shared RestApi builder and the zones OAuthrepository;
     * it backs saveZoneRemote and GetZoneByTimeApi.
     */
    @Provides
    @Named("ZonesRepositoryApi")
    @Singleton ZonesRepository provideZonesRepositoryApi(Context context,@Named("AudioBeaconsApi") RetrofitBuilder audioBeaconsApi, @Named("zoneOauth") OAuthrepository oAuthrepository) { return new ZonesApiRepositoryImpl(context,audioBeaconsApi,oAuthrepository);}
    /**
     * API-side MyMovEO repository pairing the MyMovEOApi builder with the MyMovEO OAuthrepository;
     * consumed by UpdateMyMovEOBeaconsApi and timeMyMoveoRemote.
     */
    @Provides @Named("apiMyMoveoRepository") @Singleton MyMovEOBeaconRepository provideMyMovEOBeaconRepositoryApi(Context context,@Named("MyMovEOApi")RetrofitBuilder myMovEOApi, @Named("mymoveoOauth") OAuthrepository oAuthrepository) { return new MyMovEOApiRepositoryImpl(context,myMovEOApi, oAuthrepository);}
    @Provides
    @Named("cacheBeaconRepository")
    @Singleton MyMovEOBeaconRepository provideMyMovEOBeaconRepositoryCache(Context context,@Named("cacheBeaconDatastore") MyMovEODataStore store ) {
        // Reads and writes through the "cacheBeaconDatastore" store declared just below; Dagger
        // resolves that store first whatever the declaration order.
        return new MyMovEODataRepository(context,store);
    }

    @Provides
    @Named("cacheBeaconDatastore")
    @Singleton MyMovEODataStore provideMyMovEODataStoreyCache(Context context , MyMovEODbOpenHelper openHelper)
    {
        // Wraps the MyMovEODbOpenHelper taken from the graph; as a singleton, all cache-side
        // MyMovEO access goes through this one store.
        return new MyMovEODbDataStore(context,openHelper);
    }
    /**
     * API-side audio-beacon repository, sharing the RestApi builder and the zones OAuthrepository
     * with the zones API repository.
     */
    @Provides
    @Named("AudioBeaconsRepositoryApi") @Singleton AudioBeaconsRepository provideAudioBeaconsApiRepository(Context context, @Named("AudioBeaconsApi") RetrofitBuilder audioBeaconsApi, @Named("zoneOauth") OAuthrepository oAuthrepository) { return new AudioBeaconsApiRepositoryImpl(context, audioBeaconsApi,oAuthrepository);}
    /**
     * Defines Beacon Use cases
     */
    @Provides @Named("updateBeacon") @Singleton UseCase<AudioBeacon,AudioBeacon> updateBeacon(@Named("AudioBeaconsRepositoryApi") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new UpdateBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * Beacon use cases come in pairs that share an implementation class but differ in repository.
     * Names without a suffix or ending in Remote use AudioBeaconsRepositoryApi, and names ending
     * in Cache use AudioBeaconsRepositoryCache. Changing a qualifier at an injection point
     * therefore changes where the data goes without touching the use-case logic.
     */
    @Provides @Named("addBeacon") @Singleton UseCase<AudioBeacon,AudioBeacon> addBeacon(@Named("AudioBeaconsRepositoryApi") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new AddAudioBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * The result is wrapped in Optional, so a lookup by Long id can report an absent beacon as a
     * value.
     */
    @Provides @Named("getbeaconByIdble") @Singleton UseCase<Optional<AudioBeacon>,Long> getBeaconnByIdble(@Named("AudioBeaconsRepositoryApi") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new GetAudioBeaconByIdble(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * Registered under "saveOrphanRemote" though it is a plain SaveAudioBeacon over the API
     * repository; injection points must use this exact name.
     */
    @Provides @Named("saveOrphanRemote") @Singleton UseCase<AudioBeacon, AudioBeacon> saveBeaconRemote(@Named("AudioBeaconsRepositoryApi") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new SaveAudioBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * Takes a Long and yields a list; the same GetAudioBeaconByTime class backs "timeBeaconCache"
     * over the local repository.
     */
    @Provides @Named("timeBeaconRemote") @Singleton UseCase<List<AudioBeacon>, Long> timeRemote(@Named("AudioBeaconsRepositoryApi") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new GetAudioBeaconByTime(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * Same UpdateBeacon class as "updateBeacon" but over the cache repository, so the two are
     * distinct singletons that hit different stores.
     */
    @Provides @Named("updateBeaconCache") @Singleton UseCase<AudioBeacon,AudioBeacon> updateBeaconCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new UpdateBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("addBeaconCache") @Singleton UseCase<AudioBeacon,AudioBeacon> addBeaconCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new AddAudioBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("getbeaconByIdbleCache") @Singleton UseCase<Optional<AudioBeacon>,Long> getBeaconnByIdbleCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new GetAudioBeaconByIdble(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("saveBeaconCache") @Singleton UseCase<AudioBeacon, AudioBeacon> saveBeaconCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new SaveAudioBeacon(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("timeBeaconCache") @Singleton UseCase<List<AudioBeacon>, Long> timeCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new GetAudioBeaconByTime(audioBeaconsRepository,threadExecutor,postExecutionThread);}
    /**
     * Defines Location Use cases
     */
    @Provides
    @Named("getLocationListCache") @Singleton UseCase<List<Location>, Double[]> provideGetLocationListCache(@Named("LocationsRepositoryCache")LocationsRepository locationsRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The parameter is a single Double array, so callers pass all the values in one array.
        return new GetLocationList(locationsRepository,threadExecutor,postExecutionThread);
    }
    /**
     * Defines Zone Use cases
     */
    @Provides @Named("AddZoneCache") @Singleton UseCase<Zone,Zone> provideAddZoneCache(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository ,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread) {
        // Zone use cases follow the same split: names ending in Cache bind ZonesRepositoryCache,
        // and names ending in Remote or Api bind ZonesRepositoryApi.
        return new AddZone(zonesRepository,threadExecutor,postExecutionThread);
    }
    @Provides @Named("UpdateZoneCache") @Singleton UseCase<Zone,Zone> updateZone(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new UpdateZone(zonesRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("saveZoneCache")  @Singleton UseCase<Zone, Zone> saveZoneCache(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {return new SaveZoneBeacon(zonesRepository,threadExecutor,postExecutionThread);}
    /**
     * Same SaveZoneBeacon class as "saveZoneCache" but over the API repository, giving a separate
     * singleton.
     */
    @Provides @Named("saveZoneRemote")  @Singleton UseCase<Zone, Zone> saveZoneRemote(@Named("ZonesRepositoryApi") ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {return new SaveZoneBeacon(zonesRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("GetZoneListCache") @Singleton UseCase provideZoneListUseCase(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // Declared as a raw UseCase, so injection points get no type arguments for the list it
        // produces.
        return new GetZoneList(zonesRepository,threadExecutor,postExecutionThread);
    }
    @Provides @Named("GetZoneByTimeCache") @Singleton UseCase<List<Zone>, Long> provideGetZoneByTimeCache(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        return new GetZoneByTime(zonesRepository,threadExecutor,postExecutionThread);
    }
    @Provides @Named("GetZoneByTimeApi") @Singleton UseCase<List<Zone>, Long> provideGetZoneByTimeApi(@Named("ZonesRepositoryApi") ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        return new GetZoneByTime(zonesRepository,threadExecutor,postExecutionThread);
    }
    @Provides @Named("GetZoneByMacCache") @Singleton UseCase<Optional<Zone>, String> provideZonebyMacUserCase(@Named("ZonesRepositoryCache")  ZonesRepository zonesRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // Keyed by a String mac value and wrapped in Optional, so a zone that is not found comes
        // back as an empty value.
        return new GetZoneByMac(zonesRepository,threadExecutor,postExecutionThread);
    }
    /**
     * The result type is Void, so this use case produces no value for its callers.
     */
    @Provides @Named("DeleteZoneCache") @Singleton UseCase<Void,Zone> deleteZone(@Named("ZonesRepositoryCache") ZonesRepository zonesRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){return new DeleteZone(zonesRepository,threadExecutor,postExecutionThread);}

    /**
     * Queries the local audio-beacon repository with a String zone id, tying cached zones to their
     * cached beacons.
     */
    @Provides @Named("GetAudioBeaconsByZoneCache") @Singleton UseCase<List<AudioBeacon>,String> provideAudioBeaconsRepositoryCache(@Named("AudioBeaconsRepositoryCache") AudioBeaconsRepository audioBeaconsRepository,ThreadExecutor threadExecutor,PostExecutionThread postExecutionThread){ return new GetAudioBeaconsByZoneID(audioBeaconsRepository,threadExecutor,postExecutionThread);}

    /**
     * Defines MyMovEOBeacon Use cases
     */
    @Provides @Named("GetMyMovEOByIdbleCache") @Singleton UseCase<MyMovEOBeacon,Long> provideGetMyMovEOByIdble(@Named("cacheBeaconRepository") MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){return new GetMyMovEOByIdble(myMovEOBeaconRepository,threadExecutor,postExecutionThread);}
    /**
     * MyMovEO use cases follow the same split: names ending in Cache bind "cacheBeaconRepository",
     * and names ending in Api or Remote bind "apiMyMoveoRepository".
     */
    @Provides @Named("UpdateMyMovEOBeaconCache") @Singleton UseCase<MyMovEOBeacon,MyMovEOBeacon> provideUpdateMyMovEOBeaconCache(@Named("cacheBeaconRepository") MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){return new UpdateMyMovEOBeacon(myMovEOBeaconRepository,threadExecutor,postExecutionThread);}
    /**
     * Takes a whole Collection and yields an Integer, so one call pushes a batch of beacons
     * through the API repository.
     */
    @Provides @Named("UpdateMyMovEOBeaconsApi") @Singleton UseCase<Integer, Collection<MyMovEOBeacon>> provideUpdateMyMovEOBeaconsApi(@Named("apiMyMoveoRepository") MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){return new UpdateMyMovEOBeacons(myMovEOBeaconRepository,threadExecutor,postExecutionThread);}
    /**
     * Despite its method name, this provider builds GetMyMovEOBeaconByTime; only the qualifier
     * matters to injection points.
     */
    @Provides @Named("timeMyMoveoRemote") @Singleton UseCase<List<MyMovEOBeacon>,Long> provideGetAudioBeaconByTimeRemote(@Named("apiMyMoveoRepository") MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){return new GetMyMovEOBeaconByTime(myMovEOBeaconRepository,threadExecutor,postExecutionThread);}
    @Provides @Named("timeMyMoveoCache") @Singleton UseCase<List<MyMovEOBeacon>,Long> provideGetAudioBeaconByTimeCache(@Named("cacheBeaconRepository") MyMovEOBeaconRepository myMovEOBeaconRepository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread){return new GetMyMovEOBeaconByTime(myMovEOBeaconRepository,threadExecutor,postExecutionThread);}

    /**
     * Expose the data repository to the graph.
     */
    @Provides @Singleton
    ConfigurationRepository provideConfigurationRepository(ConfigurationDataRepository configurationDataRepository) {
        return configurationDataRepository;
    }

    /**
     * Expose the data repository to the graph.
     */
    @Provides @Singleton
    LicenceRepository provideLicenceRepository(LicenceDataRepository licenceDataRepository) {
        return licenceDataRepository;
    }
    /**
     * Expose the UIThread to the graph.
     */
    @Provides @Singleton
    PostExecutionThread providePostExecutionThread(UIThread uiThread) {
        // Every use case above takes an unqualified PostExecutionThread, so all of them share this
        // one UIThread.
        return uiThread;
    }

    /**
     * Expose the JobExecutor to the graph.
     */
    @Provides @Singleton
    ThreadExecutor provideThreadExecutor(JobExecutor jobExecutor) {
        // Likewise, this JobExecutor is the single ThreadExecutor shared by every use case in the
        // module.
        return jobExecutor;
    }

}
