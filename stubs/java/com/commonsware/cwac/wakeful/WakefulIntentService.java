// Stand-in for CWAC-Wakeful's WakefulIntentService (com.commonsware.cwac.wakeful, served by no
// registry here): an IntentService that hands each intent to doWakefulWork. It takes no wake lock,
// as nothing in the project calls the library's sendWakefulWork.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Intent;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        doWakefulWork(intent);
    }
}
