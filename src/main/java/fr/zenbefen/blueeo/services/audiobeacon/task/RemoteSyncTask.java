/*
 * Synchronizes three kinds of records between a local repository and an API repository, and
 * records progress in the default SharedPreferences. The three kinds are audio beacons, zones and
 * MyMovEO beacons. startSync fetches each side's records using the last stored sync time and works
 * out which items one side lacks or holds in an older version. It then saves each such item to
 * that side. The kinds run one after another on the injected thread executor, and the outcome is
 * reported on the post-execution scheduler. The isSyncing flag and nextSyncDate are shared between
 * startSync and the two end callbacks.
 */
package fr.zenbefen.blueeo.services.audiobeacon.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.Syncable;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;
import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;
import fr.zenbefen.blueeo.domain.repository.AudioBeaconsRepository;
import fr.zenbefen.blueeo.domain.repository.MyMovEOBeaconRepository;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class RemoteSyncTask {

    /**
     * Preference keys. SYNC holds the start time of the last completed run. The three nb keys hold
     * this run's per-kind save counts. SYNC_STATE is true while a run is under way, and SYNC_ERROR
     * holds the failure text or an empty string.
     */
    public static final String SYNC = "lastsync";
    public static final String SYNC_BEACON ="nbBeaconSync";
    public static final String SYNC_ZONE ="nbZoneSync";
    public static final String SYNC_MYMOVEO ="nbMymoveoSync";
    public static final String SYNC_STATE ="stateSync";
    public static final String SYNC_ERROR ="errorSync";

    private final static String TAG = RemoteSyncTask.class.getName();

    /**
     * Side an item must be written to: LOCAL saves it to the local repository, REMOTE to the API
     * one.
     */
    private enum ENV {
        LOCAL,
        REMOTE
    }

    /**
     * Pairs one item with the side it must be saved to, so a single stream can carry writes for
     * both sides.
     */
    private class ItemAndEnv<T extends Syncable> {
        private ENV env;
        private T item;

        /**
         * The env string is compared case-insensitively with "LOCAL"; any other value, null
         * included, selects REMOTE.
         */
        ItemAndEnv(String env, T item) {
            if (ENV.LOCAL.name().equalsIgnoreCase(env)){
                this.env = ENV.LOCAL;
                this.item = item;
            } else {
                this.env = ENV.REMOTE;
                this.item = item;
            }
        }
    }

    @Inject
    ThreadExecutor threadExecutor;

    @Inject
    PostExecutionThread postExecutionThread;

    @Inject
    @Named("AudioBeaconsRepositoryCache")
    AudioBeaconsRepository beaconLocalRepository;

    @Inject
    @Named("ZonesRepositoryCache")
    ZonesRepository zonesLocalRepository;

    @Inject
    @Named("cacheBeaconRepository")
    MyMovEOBeaconRepository mymoveoLocalRepository;

    @Inject
    @Named("AudioBeaconsRepositoryApi")
    AudioBeaconsRepository beaconApiRepository;

    @Inject
    @Named("ZonesRepositoryApi")
    ZonesRepository zonesApiRepository;

    @Inject
    @Named("apiMyMoveoRepository")
    MyMovEOBeaconRepository mymoveoApiRepository;

    @Inject
    Context context;

    /**
     * Subscription of the most recent run, replaced on each start.
     */
    private Disposable disposable;
    /**
     * True from resetPreferencesForSync until onCompleteSync or onExceptionSync, so a startSync
     * call made during a run returns without doing anything.
     */
    private boolean isSyncing = false;
    /**
     * Wall-clock time taken when a run starts; it becomes the stored SYNC value only if that run
     * completes.
     */
    private long nextSyncDate = -1;

    @Inject
    public RemoteSyncTask() {}

    /**
     * Returns at once; the sync itself runs asynchronously, and its result is seen only through
     * the preference keys.
     */
    public void startSync() {

        if (isSyncing) return;

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        resetPreferencesForSync(preferences);
        // -1 when no run has ever completed; the same value is passed to both sides' time queries.
        long lastSyncDate = preferences.getLong(SYNC, -1);

        // andThen starts each kind only after the previous one completes, so the order is beacons,
        // zones, then MyMovEO beacons. An error in any of them skips the rest and reaches
        // onExceptionSync.
        disposable = buildAudioBeaconSyncObservable(lastSyncDate)
                .andThen(buildZoneSyncObservable(lastSyncDate))
                .andThen(buildMyMovEOSyncObservable(lastSyncDate))
                .subscribeOn(Schedulers.from(this.threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribe(
                    () -> onCompleteSync(),
                    throwable -> onExceptionSync(throwable)
                 );
    }

    /**
     * Counters go back to 0 so that a kind not reached in a failed run reads 0. The start time is
     * taken here, before any data is fetched.
     */
    private void resetPreferencesForSync(SharedPreferences preferences) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC_BEACON, 0);
        editor.putLong(SYNC_ZONE, 0);
        editor.putLong(SYNC_MYMOVEO, 0);
        editor.putBoolean(SYNC_STATE, true);
        editor.apply();

        nextSyncDate = System.currentTimeMillis();
        isSyncing = true;
    }

    /**
     * zipWith pairs the local list with the remote list, and each resulting write is run as its
     * own save. count() totals the items the save observables emit. doOnSuccess sits upstream of
     * observeOn, so it does not run on the post-execution scheduler.
     */
    private Completable buildAudioBeaconSyncObservable(long time) {

        return this.beaconLocalRepository.getAudioBeaconByTime(time)
                .zipWith(this.beaconApiRepository.getAudioBeaconByTime(time),
                (localItems, remoteItems) -> prepareLocalAndRemote(localItems, remoteItems))
                .flatMap(map -> mapToSingleUpdates(map))
                .flatMap(group -> processUpdateSingleBeacon(group))
                .count()
                .doOnSuccess(nb -> onSuccessSyncBeacon(nb))
                .ignoreElement();
    }

    /**
     * Same pipeline as for beacons, applied to zones, with the total stored under SYNC_ZONE.
     */
    private Completable buildZoneSyncObservable(long time) {

        return this.zonesLocalRepository.getZonesByTime(time)
                .zipWith(this.zonesApiRepository.getZonesByTime(time),
                (localItems, remoteItems) -> prepareLocalAndRemote(localItems, remoteItems))
                .flatMap(map -> mapToSingleUpdates(map))
                .flatMap(group -> processUpdateSingleZone(group))
                .count()
                .doOnSuccess(nb -> onSuccessSyncZone(nb))
                .ignoreElement();
    }

    /**
     * Same pipeline for MyMovEO beacons, with the total stored under SYNC_MYMOVEO.
     */
    private CompletableSource buildMyMovEOSyncObservable(long time) {

        return this.mymoveoLocalRepository.getMyMovEOBeaconByTime(time)
                .zipWith(this.mymoveoApiRepository.getMyMovEOBeaconByTime(time),
                (localItems, remoteItems) -> prepareLocalAndRemote(localItems, remoteItems))
                .flatMap(map -> mapToSingleUpdates(map))
                .flatMap(group -> processUpdateSingleMyMoveo(group))
                .count()
                .doOnSuccess(nb -> onSuccessSyncMyMoveo(nb))
                .ignoreElement();
    }

    /**
     * Returns the items of in that out should receive: first those with no equal item in out, then
     * those whose sync date is later than their match. Example: in = [A@5, B@10, C@3], out = [B@8,
     * C@7]. Then orphans = [A] and ois = [B, C]. B stays since 10 > 8, and C drops since 3 <= 7,
     * so the result is [A, B].
     */
    private <T extends Syncable> List<T> filterOrphanOrYoungIn(List<T> in, List<T> out) {

        List<T> orphans = new ArrayList<>(in);
        List<T> ois = new ArrayList<>(in);

        //différence entre la liste in et out afin de récupérer les orphelins de in
        orphans.removeAll(out);
        // Leaves in ois only the items of in that have an equal item in out.
        ois.removeAll(orphans);

        Iterator<T> it = ois.iterator();

        while (it.hasNext()){
            T syncableIn = it.next();
            int index = out.indexOf(syncableIn);

            if (index < 0) {continue;}

            T syncableOut = out.get(index);

            //si la date no sync du syncableIn est antérieur ou égal au syncableOut, on supprime
            if (syncableIn.getSyncDate().getTime() <= syncableOut.getSyncDate().getTime()) {
                it.remove();
            }
        }

        //concaténation
        return Lists.newArrayList(Iterables.concat(orphans, ois));
    }

    /**
     * Callers pass the local list as a and the remote list as b. Local items that remote lacks or
     * holds older go under REMOTE; remote items that local lacks or holds older go under LOCAL.
     */
    private <T extends Syncable> Map<String, List<T>> prepareLocalAndRemote(List<T> a, List<T> b) {

        Map<String, List<T>> map = new HashMap<>();

        List<T> updateOnRemotes = filterOrphanOrYoungIn(a, b);
        List<T> updateOnLocals = filterOrphanOrYoungIn(b, a);

        map.put(ENV.REMOTE.name(), updateOnRemotes);
        map.put(ENV.LOCAL.name(), updateOnLocals);

        return map;
    }

    /**
     * Emits one ItemAndEnv per item under each key, then completes. HashMap keys have no fixed
     * order, so whether LOCAL or REMOTE writes come first is not set. Empty lists emit nothing,
     * and that kind then counts 0.
     */
    private <T extends Syncable> Observable<ItemAndEnv<T>> mapToSingleUpdates(Map<String, List<T>> map) {

        return Observable.create(emitter -> {

            for (String env : map.keySet()) {

                List<T> list = map.get(env);

                for (T syncable : list) {
                    emitter.onNext(new ItemAndEnv<T>(env, syncable));
                }
            }

            emitter.onComplete();
        });
    }

    /**
     * Saves the item to the side named by its env. flatMap subscribes to each returned save as it
     * arrives, so several saves may be in flight at once.
     */
    private Observable<AudioBeacon> processUpdateSingleBeacon(ItemAndEnv<AudioBeacon> group) {

        Observable<AudioBeacon> ret = null;

        switch (group.env) {
            case LOCAL :
                ret = beaconLocalRepository.saveAudioBeacon(group.item); break;
            case REMOTE :
                ret = beaconApiRepository.saveAudioBeacon(group.item); break;
            default:
                ret = Observable.empty();
        }

        return ret;
    }

    private Observable<Zone> processUpdateSingleZone(ItemAndEnv<Zone> group) {

        Observable<Zone> ret = null;

        switch (group.env) {
            case LOCAL :
                ret = zonesLocalRepository.save(group.item); break;
            case REMOTE :
                ret = zonesApiRepository.save(group.item); break;
            default:
                ret = Observable.empty();
        }

        return ret;
    }

    /**
     * MyMovEO beacons are written with updateMyMovEOBeacon on both sides.
     */
    private Observable<MyMovEOBeacon> processUpdateSingleMyMoveo(ItemAndEnv<MyMovEOBeacon> group) {

        Observable<MyMovEOBeacon> ret = null;

        switch (group.env) {
            case LOCAL :
                ret = mymoveoLocalRepository.updateMyMovEOBeacon(group.item); break;
            case REMOTE :
                ret = mymoveoApiRepository.updateMyMovEOBeacon(group.item); break;
            default:
                ret = Observable.empty();
        }

        return ret;
    }

    /**
     * apply writes to disk asynchronously; the new value is visible to readers of the same
     * preferences at once.
     */
    private void onSuccessSyncBeacon(Long nb) {

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC_BEACON, nb);
        editor.apply();
    }

    private void onSuccessSyncZone(Long nb) {

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC_ZONE, nb);
        editor.apply();
    }

    private void onSuccessSyncMyMoveo(Long nb) {

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC_MYMOVEO, nb);
        editor.apply();
    }

    /**
     * Stores this run's start time as the new cutoff and clears the state and error.
     */
    private void onCompleteSync() {

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SYNC, nextSyncDate);
        editor.putBoolean(SYNC_STATE, false);
        editor.putString(SYNC_ERROR, "");
        editor.apply();

        isSyncing = false;
    }

    /**
     * SYNC is left untouched, so the next run reuses the previous cutoff. The error text is the
     * class name with the message in parentheses, e.g. java.io.IOException(timeout), or (null)
     * when there is no message.
     */
    private void onExceptionSync(Throwable throwable) {

        String error = throwable.getClass().getName()+"("+throwable.getMessage()+")";
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SYNC_STATE, false);
        editor.putString(SYNC_ERROR, error);
        editor.apply();

        isSyncing = false;
    }

}
