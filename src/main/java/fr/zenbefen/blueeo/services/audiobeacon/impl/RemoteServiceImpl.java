/*
 * Starts remote synchronisation through the injected RemoteSyncTask, gated on network state.
 * incrementalSync reads the active network from the injected Context and calls startSync only when
 * that network is connected or connecting over WiFi or mobile; otherwise the call does nothing and
 * no retry is arranged here. The remaining fields are named use cases injected alongside, and
 * incrementalSync itself does not call them.
 */
package fr.zenbefen.blueeo.services.audiobeacon.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.audiobeacon.task.RemoteSyncTask;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteServiceImpl implements RemoteService {

    private static final String SYNC = "lastsync";
    private static final String TAG = RemoteServiceImpl.class.getName();

    @Inject
    @Named("GetZoneByTimeApi")
    UseCase<List<Zone>, Long> getApiZoneCase;
    @Inject
    @Named("GetZoneByTimeCache")
    UseCase<List<Zone>, Long> getCacheZoneCase;
    @Inject
    @Named("saveZoneCache")
    UseCase<Zone, Zone> saveZoneCache;
    @Inject
    @Named("saveZoneRemote")
    UseCase<Zone, Zone> saveZoneRemote;
    @Inject
    @Named("timeBeaconRemote")
    UseCase<List<AudioBeacon>, Long> getRemoteUseCase;
    @Inject
    @Named("timeBeaconCache")
    UseCase<List<AudioBeacon>, Long> getCacheUseCase;

    @Inject
    @Named("saveOrphanRemote")
    UseCase<AudioBeacon, AudioBeacon> saveBeaconRemote;
    @Inject
    @Named("saveBeaconCache")
    UseCase<AudioBeacon, AudioBeacon> saveBeaconCache;

    /**
     * Must be injected before incrementalSync runs, since it supplies the ConnectivityManager.
     */
    @Inject
    Context context;

    @Inject
    RemoteSyncTask remoteSyncTask;

    @Inject
    public RemoteServiceImpl() {
    }

    @Override
    public void incrementalSync() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Example: an ethernet or disconnected network skips the sync, while a WiFi network that
        // is still connecting starts it.
        if (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting() &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
            remoteSyncTask.startSync();
        }
    }
}
