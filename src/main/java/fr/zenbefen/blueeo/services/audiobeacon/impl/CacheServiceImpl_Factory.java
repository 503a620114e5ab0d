/*
 * Builds CacheServiceImpl objects for Dagger. Each get call creates a new instance with the
 * no-argument constructor, then fills its four use-case and service fields from the held providers
 * through the static setters of CacheServiceImpl_MembersInjector. The static create and
 * provideInstance methods let a component obtain the factory, or an instance, without holding one.
 * Any reuse of a single instance, as @Singleton on the class asks, has to come from whatever wraps
 * this factory, since get itself never caches.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import com.google.common.base.Optional;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class CacheServiceImpl_Factory implements Factory<CacheServiceImpl> {
  private final Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider;

  private final Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider;

  private final Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider;

  private final Provider<RemoteService> remoteServiceProvider;

  public CacheServiceImpl_Factory(
      Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider,
      Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider,
      Provider<RemoteService> remoteServiceProvider) {
    this.addBeaconUseCaseProvider = addBeaconUseCaseProvider;
    this.updateAudioBeaconUseCaseProvider = updateAudioBeaconUseCaseProvider;
    this.getBeaconUseCaseProvider = getBeaconUseCaseProvider;
    this.remoteServiceProvider = remoteServiceProvider;
  }

  @Override
  public CacheServiceImpl get() {
    return provideInstance(addBeaconUseCaseProvider, updateAudioBeaconUseCaseProvider,
        getBeaconUseCaseProvider, remoteServiceProvider);
  }

  public static CacheServiceImpl provideInstance(
      Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider,
      Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider,
      Provider<RemoteService> remoteServiceProvider) {
    // Fields are set in the order add, update, lookup, remote service, each from a fresh
    // Provider.get call.
    CacheServiceImpl instance = new CacheServiceImpl();
    CacheServiceImpl_MembersInjector.injectAddBeaconUseCase(instance, addBeaconUseCaseProvider.get());
    CacheServiceImpl_MembersInjector.injectUpdateAudioBeaconUseCase(instance, updateAudioBeaconUseCaseProvider.get());
    CacheServiceImpl_MembersInjector.injectGetBeaconUseCase(instance, getBeaconUseCaseProvider.get());
    CacheServiceImpl_MembersInjector.injectRemoteService(instance, remoteServiceProvider.get());
    return instance;
  }

  /**
   * Equivalent to the constructor; the factory keeps the providers rather than their values, so
   * each get asks them again.
   */
  public static CacheServiceImpl_Factory create(
      Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider,
      Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider,
      Provider<RemoteService> remoteServiceProvider) {
    return new CacheServiceImpl_Factory(addBeaconUseCaseProvider, updateAudioBeaconUseCaseProvider, getBeaconUseCaseProvider, remoteServiceProvider);
  }

  /**
   * Returns an instance with all four fields still null, so cacheBeacon cannot work on it until
   * they are injected.
   */
  public static CacheServiceImpl newCacheServiceImpl() {
    return new CacheServiceImpl();
  }
}
