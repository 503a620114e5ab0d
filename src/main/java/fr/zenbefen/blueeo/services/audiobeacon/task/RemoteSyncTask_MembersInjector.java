/*
 * Fills the nine injected fields of a RemoteSyncTask created elsewhere. injectMembers takes one
 * value from each provider and assigns it through a static method for each field.
 * RemoteSyncTask_Factory calls the same static methods right after constructing an instance. The
 * fields are written directly, which works because they are package-private and this class is in
 * the same package.
 */
package fr.zenbefen.blueeo.services.audiobeacon.task;

import android.content.Context;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import javax.inject.Provider;

/**
 * Implementing MembersInjector lets the framework fill fields on an object it did not construct.
 */
public final class RemoteSyncTask_MembersInjector implements MembersInjector<RemoteSyncTask> {
  /**
   * Providers are kept for the injector's lifetime and queried again on each injectMembers call.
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
   * Stored as given. Providers of the same type, such as the local and API zone repositories, are
   * distinguished only by position, so their order must match the parameter names.
   */
  public RemoteSyncTask_MembersInjector(Provider<Context> contextProvider,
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
   * Static shorthand returning a new injector typed as the MembersInjector interface.
   */
  public static MembersInjector<RemoteSyncTask> create(Provider<Context> contextProvider,
      Provider<ThreadExecutor> threadExecutorProvider,
      Provider<PostExecutionThread> postExecutionThreadProvider,
      Provider<AudioBeaconsRepository> beaconLocalRepositoryProvider,
      Provider<ZonesRepository> zonesLocalRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoLocalRepositoryProvider,
      Provider<AudioBeaconsRepository> beaconApiRepositoryProvider,
      Provider<ZonesRepository> zonesApiRepositoryProvider,
      Provider<MyMovEOBeaconRepository> mymoveoApiRepositoryProvider) {
    return new RemoteSyncTask_MembersInjector(contextProvider, threadExecutorProvider, postExecutionThreadProvider, beaconLocalRepositoryProvider, zonesLocalRepositoryProvider, mymoveoLocalRepositoryProvider, beaconApiRepositoryProvider, zonesApiRepositoryProvider, mymoveoApiRepositoryProvider);
  }

  /**
   * Overwrites every injected field on each call. Calling it on a task already in use therefore
   * changes which repositories and executors its later sync steps reach.
   */
  @Override
  public void injectMembers(RemoteSyncTask instance) {
    injectContext(instance, contextProvider.get());
    injectThreadExecutor(instance, threadExecutorProvider.get());
    injectPostExecutionThread(instance, postExecutionThreadProvider.get());
    injectBeaconLocalRepository(instance, beaconLocalRepositoryProvider.get());
    injectZonesLocalRepository(instance, zonesLocalRepositoryProvider.get());
    injectMymoveoLocalRepository(instance, mymoveoLocalRepositoryProvider.get());
    injectBeaconApiRepository(instance, beaconApiRepositoryProvider.get());
    injectZonesApiRepository(instance, zonesApiRepositoryProvider.get());
    injectMymoveoApiRepository(instance, mymoveoApiRepositoryProvider.get());
  }

  /**
   * Each inject method assigns one field and nothing else. There is no null check, so a null value
   * is stored as is.
   */
  public static void injectContext(RemoteSyncTask instance, Context context) {
    instance.context = context;
  }

  public static void injectThreadExecutor(RemoteSyncTask instance, ThreadExecutor threadExecutor) {
    instance.threadExecutor = threadExecutor;
  }

  public static void injectPostExecutionThread(RemoteSyncTask instance,
      PostExecutionThread postExecutionThread) {
    instance.postExecutionThread = postExecutionThread;
  }

  /**
   * Local beacon repository; it receives the beacons that only the API side holds or holds newer.
   */
  public static void injectBeaconLocalRepository(RemoteSyncTask instance,
      AudioBeaconsRepository beaconLocalRepository) {
    instance.beaconLocalRepository = beaconLocalRepository;
  }

  public static void injectZonesLocalRepository(RemoteSyncTask instance,
      ZonesRepository zonesLocalRepository) {
    instance.zonesLocalRepository = zonesLocalRepository;
  }

  public static void injectMymoveoLocalRepository(RemoteSyncTask instance,
      MyMovEOBeaconRepository mymoveoLocalRepository) {
    instance.mymoveoLocalRepository = mymoveoLocalRepository;
  }

  /**
   * API beacon repository; it receives the beacons that only the local side holds or holds newer.
   */
  public static void injectBeaconApiRepository(RemoteSyncTask instance,
      AudioBeaconsRepository beaconApiRepository) {
    instance.beaconApiRepository = beaconApiRepository;
  }

  public static void injectZonesApiRepository(RemoteSyncTask instance,
      ZonesRepository zonesApiRepository) {
    instance.zonesApiRepository = zonesApiRepository;
  }

  /**
   * Last of the nine setters; injectMembers and the factory both set the fields in this same
   * order, context first.
   */
  public static void injectMymoveoApiRepository(RemoteSyncTask instance,
      MyMovEOBeaconRepository mymoveoApiRepository) {
    instance.mymoveoApiRepository = mymoveoApiRepository;
  }
}
