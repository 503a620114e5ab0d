/*
 * Routes three broadcasts to abstract hooks that a subclass supplies: device boot calls reset,
 * while the subclass's own alarm action and connectivity changes both call trigger. Action names
 * match ignoring case, and a null intent or action, or any other action, is only logged. The alarm
 * path first requires a connected or connecting WiFi or mobile network, but the connectivity path
 * triggers without checking, so trigger implementations must do their own checks. The preference
 * names and date format are shared statics that subclasses use.
 */
package fr.zenbefen.blueeo.services.alarm;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;

public abstract class BootAndAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = BootAndAlarmReceiver.class.getName();

    public static String PREFS_NAME = "alarms_prefs";
    public static String PREF_MAILER_SCHEDULED = "alarm_mailer_schedule";

    /**
     * One formatter shared by subclasses for log output, in the pattern day/month/year -
     * hour:minute.
     */
    public static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "Unknown Trigger");
            return;
        }
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            onBootReceive(context, intent);
        } else if (intent.getAction().equalsIgnoreCase(getAlarmAction())) {
            onMailerAlarmReceive(context, intent);
        } else if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            onConnectivityReceived(context, intent);
        } else Log.w(TAG, "Other Trigger");
    }

    private void onConnectivityReceived(Context context, Intent intent) {
        Log.d(TAG, "Connexion received - check trigger");
        trigger(context);
    }

    private void onMailerAlarmReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm received - check connexion");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any other network type, such as ethernet, counts as no connection here.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting() ||
                (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE)) {
            // no connections, ignore
            return;
        }
        // connected => mailer
        trigger(context);
    }

    private void onBootReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot received - reschedule alarms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Boot rescheduling depends on AlarmManager; without it, reset is skipped.
        if (alarmManager == null) {
            Log.w(TAG, "No Alarm manager");
            return;
        }
        reset(context);

    }

    protected abstract void reset(Context context);

    protected abstract String getAlarmAction();

    protected abstract void trigger(Context context);
}
