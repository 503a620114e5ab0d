/*
 * Runs a background check that asks VersionUtils to update, but only while the device reports an
 * active, connected network. Work arrives through enqueueWork, which queues it under the fixed
 * JOB_ID. toast lets worker code show a message on the thread that built the service.
 */
package fr.zenbefen.blueeo.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.widget.Toast;

import fr.zenbefen.blueeo.services.utils.VersionUtils;

public class VersionService extends JobIntentService {
    final Handler mHandler = new Handler();

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, VersionService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without a connected network the job simply ends, and no retry is scheduled here.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            VersionUtils.getInstance().update(null);
        }
    }

    static final int JOB_ID = 1000;

    private static final String TAG = "fr.zenbefen.blueeo.services.VersionService";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void toast(final CharSequence text) {
        // onHandleWork runs off the main thread, so the toast is posted to the Handler created
        // with the service, which is bound to that thread's looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VersionService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
