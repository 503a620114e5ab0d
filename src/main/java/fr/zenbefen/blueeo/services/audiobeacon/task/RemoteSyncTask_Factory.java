/*
 * Builds RemoteSyncTask instances for the dependency-injection framework. Each get call creates a
 * new instance with the no-argument constructor. It then fills the nine dependency fields, taking
 * one value from each provider and passing it to the matching static method of
 * RemoteSyncTask_MembersInjector. The providers are kept from construction on and queried again on
 * every get, so each instance receives whatever they return at that moment.
 */
package fr.zenbefen.blueeo.services.audiobeacon.task;

import android.content.Context;

import dagger.internal.Factory;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import javax.inject.Provider;

/**
 * Implementing Factory lets the framework obtain tasks through get without knowing how they are
 * assembled.
 */
public final class RemoteSyncTask_Factory implements Factory<RemoteSyncTask> {
  /**
   * The local and API repository of each kind share a type, so they are told apart only by the
   * constructor argument they arrived in.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ThreadExecutor> threadExecutorProvider;

  private final Provider<PostExecutionThread> postExecutionThreadProvider;

  private final Provider<AudioBeaconsRepository> beaconLocalRepositoryProvider;

  private final Provider<ZonesRepository> zonesLocalRepositoryProvider;

  private final Provider<MyMovEOBeaconRepository> mymoveoLocalRepositoryProvider;

  private final Provider<AudioBeaconsRepository> beaconApiRepositoryProvider;

  private final Provider<ZonesRepository> zonesApiRepositoryProvider;

  private final Provider<MyMovEOBeaconRepository> mymoveoApiRepositoryProvider;

  /**
   * Stored exactly as given. Swapping two providers of the same type, such as the local and API
   * beacon repositories, still compiles, but the task would then read and write the wrong sides.
   */
  public RemoteSyncTask_Factory(Provider<Context> contextProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<AudioBeaconsRepository> beaconLocalRepositoryProvider,
      Provider<ZonesRepository> zonesLocalRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoLocalRepositoryProvider,
      Provider<AudioBeaconsRepository> beaconApiRepositoryProvider,
      Provider<ZonesRepository> zonesApiRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoApiRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.threadExecutorProvider = threadExecutorProvider;
    this.postExecutionThreadProvider = postExecutionThreadProvider;
    this.beaconLocalRepositoryProvider = beaconLocalRepositoryProvider;
    this.zonesLocalRepositoryProvider = zonesLocalRepositoryProvider;
    this.mymoveoLocalRepositoryProvider = mymoveoLocalRepositoryProvider;
    this.beaconApiRepositoryProvider = beaconApiRepositoryProvider;
    this.zonesApiRepositoryProvider = zonesApiRepositoryProvider;
    this.mymoveoApiRepositoryProvider = mymoveoApiRepositoryProvider;
  }

  /**
   * Builds a new instance on every call; this class keeps no instance of its own.
   */
  @Override
  public RemoteSyncTask get() {
    return provideInstance(contextProvider, threadExecutorProvider, postExecutionThreadProvider,
        beaconLocalRepositoryProvider, zonesLocalRepositoryProvider, mymoveoLocalRepositoryProvider,
        beaconApiRepositoryProvider, zonesApiRepositoryProvider, mymoveoApiRepositoryProvider);
  }

  /**
   * Each provider's get is called once per instance, with the context first. The fields are set
   * one at a time, so the instance should not be used before this method returns.
   */
  public static RemoteSyncTask provideInstance(Provider<Context> contextProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<AudioBeaconsRepository> beaconLocalRepositoryProvider,
      Provider<ZonesRepository> zonesLocalRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoLocalRepositoryProvider,
      Provider<AudioBeaconsRepository> beaconApiRepositoryProvider,
      Provider<ZonesRepository> zonesApiRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoApiRepositoryProvider) {
    RemoteSyncTask instance = new RemoteSyncTask();
    RemoteSyncTask_MembersInjector.injectContext(instance, contextProvider.get());
    RemoteSyncTask_MembersInjector.injectThreadExecutor(instance, threadExecutorProvider.get());
    RemoteSyncTask_MembersInjector.injectPostExecutionThread(instance, postExecutionThreadProvider.get());
    RemoteSyncTask_MembersInjector.injectBeaconLocalRepository(instance, beaconLocalRepositoryProvider.get());
    RemoteSyncTask_MembersInjector.injectZonesLocalRepository(instance, zonesLocalRepositoryProvider.get());
    RemoteSyncTask_MembersInjector.injectMymoveoLocalRepository(instance, mymoveoLocalRepositoryProvider.get());
    RemoteSyncTask_MembersInjector.injectBeaconApiRepository(instance, beaconApiRepositoryProvider.get());
    RemoteSyncTask_MembersInjector.injectZonesApiRepository(instance, zonesApiRepositoryProvider.get());
    RemoteSyncTask_MembersInjector.injectMymoveoApiRepository(instance, mymoveoApiRepositoryProvider.get());
    return instance;
  }

  /**
   * Static shorthand for the constructor, with the same arguments in the same order.
   */
  public static RemoteSyncTask_Factory create(Provider<Context> contextProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<AudioBeaconsRepository> beaconLocalRepositoryProvider,
      Provider<ZonesRepository> zonesLocalRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoLocalRepositoryProvider,
      Provider<AudioBeaconsRepository> beaconApiRepositoryProvider,
      Provider<ZonesRepository> zonesApiRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoApiRepositoryProvider) {
    return new RemoteSyncTask_Factory(contextProvider, threadExecutorProvider, postExecutionThreadProvider, beaconLocalRepositoryProvider, zonesLocalRepositoryProvider, mymoveoLocalRepositoryProvider, beaconApiRepositoryProvider, zonesApiRepositoryProvider, mymoveoApiRepositoryProvider);
  }

  /**
   * The returned instance has all nine injected fields still null. They must be set before
   * startSync, which reads the context, executors and repositories.
   */
  public static RemoteSyncTask newRemoteSyncTask() {
    return new RemoteSyncTask();
  }
}
