/*
 * Fills the ten dependency fields of an already constructed RemoteServiceImpl. injectMembers asks
 * each stored provider for one value and assigns the values in a fixed order. Each static inject
 * method writes a single field. RemoteServiceImpl_Factory.provideInstance also calls these static
 * methods, so both ways of building the service set the same fields the same way. Because the
 * fields are assigned directly rather than through setters, they have to stay visible from this
 * package.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import android.content.Context;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.task.RemoteSyncTask;

import java.util.List;

import javax.inject.Provider;

/**
 * Implements Dagger's MembersInjector contract, which injects into an object created elsewhere
 * instead of constructing one.
 */
public final class RemoteServiceImpl_MembersInjector implements MembersInjector<RemoteServiceImpl> {
  /**
   * The provider fields mirror those in RemoteServiceImpl_Factory and are read only inside
   * injectMembers.
   */
  private final Provider<Context> contextProvider;

  private final Provider<RemoteSyncTask> remoteSyncTaskProvider;

  private final Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider;

  private final Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider;

  private final Provider<UseCase<Zone, Zone>> saveZoneCacheProvider;

  private final Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider;

  private final Provider<UseCase<List<AudioBeacon>, Long>> getCacheUseCaseProvider;

  private final Provider<UseCase<List<AudioBeacon>, Long>> getRemoteUseCaseProvider;

  private final Provider<UseCase<List<Zone>, Long>> getCacheZoneCaseProvider;

  private final Provider<UseCase<List<Zone>, Long>> getApiZoneCaseProvider;

  /**
   * Keeps the providers as given, without copying or null checks. A null provider fails only when
   * injectMembers reaches it.
   */
  public RemoteServiceImpl_MembersInjector(Provider<Context> contextProvider,
      Provider<RemoteSyncTask> remoteSyncTaskProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider,
      Provider<UseCase<Zone, Zone>> saveZoneCacheProvider,
      Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getCacheUseCaseProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getRemoteUseCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getCacheZoneCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getApiZoneCaseProvider) {
    this.contextProvider = contextProvider;
    this.remoteSyncTaskProvider = remoteSyncTaskProvider;
    this.saveBeaconCacheProvider = saveBeaconCacheProvider;
    this.saveBeaconRemoteProvider = saveBeaconRemoteProvider;
    this.saveZoneCacheProvider = saveZoneCacheProvider;
    this.saveZoneRemoteProvider = saveZoneRemoteProvider;
    this.getCacheUseCaseProvider = getCacheUseCaseProvider;
    this.getRemoteUseCaseProvider = getRemoteUseCaseProvider;
    this.getCacheZoneCaseProvider = getCacheZoneCaseProvider;
    this.getApiZoneCaseProvider = getApiZoneCaseProvider;
  }

  /**
   * Returns the injector under its interface type so callers depend only on
   * MembersInjector<RemoteServiceImpl>.
   */
  public static MembersInjector<RemoteServiceImpl> create(Provider<Context> contextProvider,
      Provider<RemoteSyncTask> remoteSyncTaskProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider,
      Provider<UseCase<Zone, Zone>> saveZoneCacheProvider,
      Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getCacheUseCaseProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getRemoteUseCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getCacheZoneCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getApiZoneCaseProvider) {
    return new RemoteServiceImpl_MembersInjector(contextProvider, remoteSyncTaskProvider, saveBeaconCacheProvider, saveBeaconRemoteProvider, saveZoneCacheProvider, saveZoneRemoteProvider, getCacheUseCaseProvider, getRemoteUseCaseProvider, getCacheZoneCaseProvider, getApiZoneCaseProvider);
  }

  /**
   * Overwrites any values already in the fields. Calling it twice on one instance replaces the
   * references with whatever the providers return the second time.
   */
  @Override
  public void injectMembers(RemoteServiceImpl instance) {
    // Runs in declaration order. If a later provider throws, the earlier fields stay assigned and
    // the rest keep their old values.
    injectContext(instance, contextProvider.get());
    injectRemoteSyncTask(instance, remoteSyncTaskProvider.get());
    injectSaveBeaconCache(instance, saveBeaconCacheProvider.get());
    injectSaveBeaconRemote(instance, saveBeaconRemoteProvider.get());
    injectSaveZoneCache(instance, saveZoneCacheProvider.get());
    injectSaveZoneRemote(instance, saveZoneRemoteProvider.get());
    injectGetCacheUseCase(instance, getCacheUseCaseProvider.get());
    injectGetRemoteUseCase(instance, getRemoteUseCaseProvider.get());
    injectGetCacheZoneCase(instance, getCacheZoneCaseProvider.get());
    injectGetApiZoneCase(instance, getApiZoneCaseProvider.get());
  }

  /**
   * Plain field assignment with no validation, so passing null clears the field.
   */
  public static void injectContext(RemoteServiceImpl instance, Context context) {
    instance.context = context;
  }

  public static void injectRemoteSyncTask(RemoteServiceImpl instance,
      RemoteSyncTask remoteSyncTask) {
    instance.remoteSyncTask = remoteSyncTask;
  }

  /**
   * Shares its parameter type with injectSaveBeaconRemote, so only the method name decides which
   * field receives the use case.
   */
  public static void injectSaveBeaconCache(RemoteServiceImpl instance,
      UseCase<AudioBeacon, AudioBeacon> saveBeaconCache) {
    instance.saveBeaconCache = saveBeaconCache;
  }

  public static void injectSaveBeaconRemote(RemoteServiceImpl instance,
      UseCase<AudioBeacon, AudioBeacon> saveBeaconRemote) {
    instance.saveBeaconRemote = saveBeaconRemote;
  }

  /**
   * Same type as the use case passed to injectSaveZoneRemote; mixing the two up is not caught at
   * compile time.
   */
  public static void injectSaveZoneCache(RemoteServiceImpl instance,
      UseCase<Zone, Zone> saveZoneCache) {
    instance.saveZoneCache = saveZoneCache;
  }

  public static void injectSaveZoneRemote(RemoteServiceImpl instance,
      UseCase<Zone, Zone> saveZoneRemote) {
    instance.saveZoneRemote = saveZoneRemote;
  }

  /**
   * Typed exactly like injectGetRemoteUseCase's parameter, both taking a Long request and giving a
   * list of beacons, so the method name is the only thing that separates them.
   */
  public static void injectGetCacheUseCase(RemoteServiceImpl instance,
      UseCase<List<AudioBeacon>, Long> getCacheUseCase) {
    instance.getCacheUseCase = getCacheUseCase;
  }

  public static void injectGetRemoteUseCase(RemoteServiceImpl instance,
      UseCase<List<AudioBeacon>, Long> getRemoteUseCase) {
    instance.getRemoteUseCase = getRemoteUseCase;
  }

  /**
   * Shares its signature with injectGetApiZoneCase; each writes a different zone-list field on the
   * instance.
   */
  public static void injectGetCacheZoneCase(RemoteServiceImpl instance,
      UseCase<List<Zone>, Long> getCacheZoneCase) {
    instance.getCacheZoneCase = getCacheZoneCase;
  }

  /**
   * Last field in the injection order, so it is still unset if an earlier provider in
   * injectMembers throws.
   */
  public static void injectGetApiZoneCase(RemoteServiceImpl instance,
      UseCase<List<Zone>, Long> getApiZoneCase) {
    instance.getApiZoneCase = getApiZoneCase;
  }
}
