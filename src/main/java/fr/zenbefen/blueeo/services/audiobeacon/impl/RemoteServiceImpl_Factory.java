/*
 * Builds ready-to-use RemoteServiceImpl objects for the Dagger graph. The class holds ten
 * javax.inject Providers. Each get() call creates a fresh RemoteServiceImpl through its
 * no-argument constructor, pulls one value from every provider, and passes those values to the
 * static setters of RemoteServiceImpl_MembersInjector, which write them straight into the
 * instance's fields. The factory keeps no state beyond the provider references, so whether two
 * get() calls share a dependency depends only on how that provider is scoped. newRemoteServiceImpl
 * skips this wiring and returns a bare object.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.task.RemoteSyncTask;

import java.util.List;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory contract for RemoteServiceImpl, so the graph can ask it for a new
 * instance on every request.
 */
public final class RemoteServiceImpl_Factory implements Factory<RemoteServiceImpl> {
  /**
   * Each provider is read only when an instance is built, never at construction time. The pairs at
   * the save and get fields share identical generic types, so within a pair they differ only by
   * argument position. Swapping two such arguments still compiles but wires the wrong use case.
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
   * Stores the references without checking them. A null provider shows up only as a
   * NullPointerException on the first get().
   */
  public RemoteServiceImpl_Factory(Provider<Context> contextProvider,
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

  @Override
  public RemoteServiceImpl get() {
    // Delegates to the static provideInstance, so each call resolves all ten providers again and
    // returns a new object rather than a cached one.
    return provideInstance(contextProvider, remoteSyncTaskProvider, saveBeaconCacheProvider, saveBeaconRemoteProvider, saveZoneCacheProvider, saveZoneRemoteProvider, getCacheUseCaseProvider, getRemoteUseCaseProvider, getCacheZoneCaseProvider, getApiZoneCaseProvider);
  }

  /**
   * Resolves the providers in the same order the fields are written. If any provider throws, the
   * partly filled instance is discarded and the exception reaches the caller.
   */
  public static RemoteServiceImpl provideInstance(Provider<Context> contextProvider,
      Provider<RemoteSyncTask> remoteSyncTaskProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider,
      Provider<UseCase<Zone, Zone>> saveZoneCacheProvider,
      Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getCacheUseCaseProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getRemoteUseCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getCacheZoneCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getApiZoneCaseProvider) {
    // The no-argument constructor leaves every injected field null until the setter calls below
    // run.
    RemoteServiceImpl instance = new RemoteServiceImpl();
    // Reuses the member injector's static setters, so this path and injectMembers assign exactly
    // the same fields.
    RemoteServiceImpl_MembersInjector.injectContext(instance, contextProvider.get());
    RemoteServiceImpl_MembersInjector.injectRemoteSyncTask(instance, remoteSyncTaskProvider.get());
    RemoteServiceImpl_MembersInjector.injectSaveBeaconCache(instance, saveBeaconCacheProvider.get());
    RemoteServiceImpl_MembersInjector.injectSaveBeaconRemote(instance, saveBeaconRemoteProvider.get());
    RemoteServiceImpl_MembersInjector.injectSaveZoneCache(instance, saveZoneCacheProvider.get());
    RemoteServiceImpl_MembersInjector.injectSaveZoneRemote(instance, saveZoneRemoteProvider.get());
    RemoteServiceImpl_MembersInjector.injectGetCacheUseCase(instance, getCacheUseCaseProvider.get());
    RemoteServiceImpl_MembersInjector.injectGetRemoteUseCase(instance, getRemoteUseCaseProvider.get());
    RemoteServiceImpl_MembersInjector.injectGetCacheZoneCase(instance, getCacheZoneCaseProvider.get());
    RemoteServiceImpl_MembersInjector.injectGetApiZoneCase(instance, getApiZoneCaseProvider.get());
    // At this point all ten fields hold whatever their providers returned, including null if a
    // provider yields null.
    return instance;
  }

  /**
   * Static entry point equivalent to the constructor, returning the factory typed as itself rather
   * than as Factory.
   */
  public static RemoteServiceImpl_Factory create(Provider<Context> contextProvider,
      Provider<RemoteSyncTask> remoteSyncTaskProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconCacheProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> saveBeaconRemoteProvider,
      Provider<UseCase<Zone, Zone>> saveZoneCacheProvider,
      Provider<UseCase<Zone, Zone>> saveZoneRemoteProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getCacheUseCaseProvider,
      Provider<UseCase<List<AudioBeacon>, Long>> getRemoteUseCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getCacheZoneCaseProvider,
      Provider<UseCase<List<Zone>, Long>> getApiZoneCaseProvider) {
    return new RemoteServiceImpl_Factory(contextProvider, remoteSyncTaskProvider, saveBeaconCacheProvider, saveBeaconRemoteProvider, saveZoneCacheProvider, saveZoneRemoteProvider, getCacheUseCaseProvider, getRemoteUseCaseProvider, getCacheZoneCaseProvider, getApiZoneCaseProvider);
  }

  /**
   * Returns an instance with no dependencies set. The caller must wire it, for example through
   * RemoteServiceImpl_MembersInjector.injectMembers, before using it.
   */
  public static RemoteServiceImpl newRemoteServiceImpl() {
    return new RemoteServiceImpl();
  }
}
