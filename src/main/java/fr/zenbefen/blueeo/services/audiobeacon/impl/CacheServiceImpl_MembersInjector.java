/*
 * Fills the injected fields of an already built CacheServiceImpl. injectMembers asks each of the
 * four providers for a value and hands it to the matching static setter, which writes the field
 * directly; the factory calls those same setters after construction. Direct writes work because
 * the fields in CacheServiceImpl have package access and this class sits in the same package, so
 * making any of them private would break these setters.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import com.google.common.base.Optional;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Provider;

public final class CacheServiceImpl_MembersInjector implements MembersInjector<CacheServiceImpl> {
  private final Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider;

  private final Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider;

  private final Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider;

  private final Provider<RemoteService> remoteServiceProvider;

  public CacheServiceImpl_MembersInjector(
      Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider,
      Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider,
      Provider<RemoteService> remoteServiceProvider) {
    this.addBeaconUseCaseProvider = addBeaconUseCaseProvider;
    this.updateAudioBeaconUseCaseProvider = updateAudioBeaconUseCaseProvider;
    this.getBeaconUseCaseProvider = getBeaconUseCaseProvider;
    this.remoteServiceProvider = remoteServiceProvider;
  }

  /**
   * Same as calling the constructor: it only stores the providers and asks none of them for a
   * value yet.
   */
  public static MembersInjector<CacheServiceImpl> create(
      Provider<UseCase<AudioBeacon, AudioBeacon>> addBeaconUseCaseProvider,
      Provider<UseCase<AudioBeacon, AudioBeacon>> updateAudioBeaconUseCaseProvider,
      Provider<UseCase<Optional<AudioBeacon>, Long>> getBeaconUseCaseProvider,
      Provider<RemoteService> remoteServiceProvider) {
    return new CacheServiceImpl_MembersInjector(addBeaconUseCaseProvider, updateAudioBeaconUseCaseProvider, getBeaconUseCaseProvider, remoteServiceProvider);
  }

  @Override
  public void injectMembers(CacheServiceImpl instance) {
    injectAddBeaconUseCase(instance, addBeaconUseCaseProvider.get());
    injectUpdateAudioBeaconUseCase(instance, updateAudioBeaconUseCaseProvider.get());
    injectGetBeaconUseCase(instance, getBeaconUseCaseProvider.get());
    injectRemoteService(instance, remoteServiceProvider.get());
  }

  /**
   * Static, so callers that already hold the value, such as the factory, can set one field without
   * an injector instance.
   */
  public static void injectAddBeaconUseCase(CacheServiceImpl instance,
      UseCase<AudioBeacon, AudioBeacon> addBeaconUseCase) {
    instance.addBeaconUseCase = addBeaconUseCase;
  }

  public static void injectUpdateAudioBeaconUseCase(CacheServiceImpl instance,
      UseCase<AudioBeacon, AudioBeacon> updateAudioBeaconUseCase) {
    instance.updateAudioBeaconUseCase = updateAudioBeaconUseCase;
  }

  public static void injectGetBeaconUseCase(CacheServiceImpl instance,
      UseCase<Optional<AudioBeacon>, Long> getBeaconUseCase) {
    instance.getBeaconUseCase = getBeaconUseCase;
  }

  public static void injectRemoteService(CacheServiceImpl instance, RemoteService remoteService) {
    instance.remoteService = remoteService;
  }
}
