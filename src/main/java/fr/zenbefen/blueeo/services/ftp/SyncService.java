/*
 * Background work run under a wake lock: it updates through the VersionUtils singleton, passing
 * null, but only when an active network is already connected.
 */
package fr.zenbefen.blueeo.services.ftp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import fr.zenbefen.blueeo.services.utils.VersionUtils;

public class SyncService extends WakefulIntentService {

    private static final String TAG = SyncService.class.getName();

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void doWakefulWork(Intent intent) {
        Log.d(TAG, "Start Sync");

        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connec.getActiveNetworkInfo();

        // Requires a fully connected network, not one still connecting; when offline it does
        // nothing and does not retry.
        if (ni != null && ni.isConnected()) {
            VersionUtils.getInstance().update(null);
        }
    }
}
