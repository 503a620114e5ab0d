/*
 * Reacts to connectivity broadcasts. When connectivity is reported and the active network is
 * Wi‑Fi, connected or connecting, it enqueues the version check at most about once a minute and
 * runs the incremental beacon sync if external storage may be written. The throttle keeps a
 * timestamp in private shared preferences. Its RemoteService is injected in the constructor from
 * the application component, so the application must have built that component before any instance
 * is created.
 */
package fr.zenbefen.blueeo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fr.zenbefen.blueeo.services.VersionService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Inject;

/**
 * This BroadcastReceiver listen for Wifi changes,
 * and triggers the version check and the incremental Beacon sync
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Throttle window for the version check: 60 × 1000 = 60 000 ms.
     */
    static final private long MIN_DELAY = 60*1000L;

    /**
     * Shared preferences file that holds the last start time; renaming it loses the stored
     * timestamp.
     */
    static final private String name = " fr.zenbefen.blueeo.ConnectivityReceiver";
    static final private String lastStart = "lastStart";


    private static final String TAG = ConnectivityReceiver.class.getCanonicalName();

    @Inject
    RemoteService remoteService;

    public ConnectivityReceiver() {
        ((BlueEOApplication)BlueEOApplication.getInstance()).getApplicationComponent().inject(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(TAG, "ConnectivityReceiver invoked...");
            // verifying internet availability
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // When the extra is absent it defaults to false, so the broadcast counts as connected
            // and the network check below decides.
            if(!noConnectivity) {
                NetworkInfo networkInfo =
                        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Mobile data or a null active network leads to neither the version check nor the
                // sync.
                if (networkInfo != null &&
                        networkInfo.isConnectedOrConnecting() &&
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI){

                    Log.d(TAG, "We have internet, start update check " +
                            "and disable receiver!");
                    versionServiceAlarm(context);
                    remoteServiceAlarm(context);
                }

            }
        }
    }

    private void remoteServiceAlarm(Context context) {
        // Without the permission the sync is skipped with no message; the next qualifying
        // broadcast tries again.
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
           remoteService.incrementalSync();
        }
    }

    private void versionServiceAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                name, Context.MODE_PRIVATE);
        // A default of 0 means the check has never started and passes the first test below.
        long lastStartTime = prefs.getLong(ConnectivityReceiver.lastStart, 0);
        long now = System.currentTimeMillis();

        // Reception can be late
        if (lastStartTime == 0L || now < lastStartTime || now - lastStartTime > MIN_DELAY) {
            // The time is stored with commit before the work is enqueued, so a broadcast that
            // follows quickly already sees it.
            prefs.edit().putLong(ConnectivityReceiver.lastStart, System.currentTimeMillis()).commit();
            // Start the service
            VersionService.enqueueWork(context, new Intent());
        } else {
            // This intent was sent too soon after the previous one started calling the
            // service; drop it.
            Log.i(TAG, "start service ignored");
        }
    }

}
