/*
 * Decides when to send the CSV file and sends it, driven by three triggers: device boot, a
 * repeating mailer alarm and connectivity changes. One stored send time in the "alarms_prefs"
 * preferences links them. scheduleMailerFor writes it, resetSchedulers re-reads it after boot to
 * rearm the alarm, and triggerMailer sends only once that time has passed and a Wi-Fi or mobile
 * network is active, then clears it to -1. Each static entry point first checks the "CSV" default
 * preference; when it is off, it deletes modules.csv and stops.
 */
package fr.zenbefen.blueeo.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.services.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Handles boot, connectivity changes and the mailer alarm to send the CSV file when due.
 */
public class BootAndAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = BootAndAlarmReceiver.class.getName();

    /**
     * Private preferences file holding only the scheduled send time, separate from the default
     * preferences where the "CSV" switch lives.
     */
    public static String PREFS_NAME = "alarms_prefs";

    //------------------ Mailer Action ------------------------------------------------------------
    public static String ACTION_MAILER = "fr.zenbefen.blueeo.services.ACTION_MAILER";
    /**
     * Key for the scheduled send time in epoch milliseconds; a value above zero means a send is
     * pending, and -1 or a missing key means none.
     */
    public static String PREF_MAILER_SCHEDULED = "alarm_mailer_schedule";

    /**
     * Shared formatter used only to log the requested send time.
     */
    public static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "Unknown Trigger");
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            onBootReceive(context, intent);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_MAILER)) {
            onMailerAlarmReceive(context, intent);
        } else if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            onConnectivityReceived(context, intent);
        } else {
            Log.w(TAG, "Other Trigger");
        }
    }

    private void onConnectivityReceived(Context context, Intent intent) {
        Log.d(TAG, "Connexion received - check trigger");
        // No network check here, because triggerMailer does its own connectivity and due-time
        // checks.
        triggerMailer(context);
    }

    private void onMailerAlarmReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm received - check connexion");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Only an active Wi-Fi or mobile network counts; otherwise nothing is sent and the
        // repeating alarm fires again about a day later.
        if (info != null && info.isConnectedOrConnecting() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE)) {
            Log.d(TAG, "We have internet");
            triggerMailer(context);
        }
    }

    private void onBootReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot received - reschedule alarms");

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.w(TAG, "No Alarm manager");
            return;
        }

        // Alarms do not survive a reboot, so the stored send time is used to arm the alarm again.
        resetSchedulers(context);
    }


    public static void resetSchedulers(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "CSV" key counts as enabled; when disabled, the CSV file in app-private
        // storage is removed and no alarm is rearmed.
        if (!sharedPref.getBoolean("CSV", true)) {
            File f = context.getFileStreamPath("modules.csv");
            if (f.exists()) {
                f.delete();
            }
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        long val = prefs.getLong(PREF_MAILER_SCHEDULED, -1);
        // A positive stored time is passed unchanged to scheduleMailerFor, which sends at once if
        // it is already due and online.
        if (val > 0) {
            scheduleMailerFor(val, context);
        } else {
            Log.i(TAG, "No mailer scheduled");
        }
    }

    /**
     * Stores timer as the pending send time, then either sends now or arms the alarm. Example:
     * with a timer already in the past and Wi-Fi up, it calls triggerMailer, which sends and
     * resets the key to -1. With a future timer, or no network, it sets an inexact RTC alarm
     * starting at timer.
     */
    public static void scheduleMailerFor(long timer, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.getBoolean("CSV", true)) {
            File f = context.getFileStreamPath("modules.csv");
            if (f.exists()) {
                f.delete();
            }
            return;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timer);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Written with a synchronous commit before the branch below, because triggerMailer
        // re-reads this key and would otherwise see the old value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_MAILER_SCHEDULED, timer).commit();
        Log.i(TAG, "Mailer asked at " + format.format(c.getTime()));

        if (info != null && info.isConnectedOrConnecting() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) && System.currentTimeMillis() >= timer) {
            triggerMailer(context);
        } else {
            Log.i(TAG, "Schedule Mailer");
            Intent intent = new Intent(context, BootAndAlarmReceiver.class);
            intent.setAction(ACTION_MAILER);

            // Same component, action and request code 0 every time, so the new alarm replaces any
            // earlier one with a matching PendingIntent instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // 1000*60*60*24 = 86,400,000 ms, one day; RTC alarms do not wake the device, so
            // delivery can wait until it is awake.
            manager.setInexactRepeating(AlarmManager.RTC, timer, (1000 * 60 * 60 * 24), pendingIntent);
        }
    }

    public static void triggerMailer(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.getBoolean("CSV", true)) {
            File f = context.getFileStreamPath("modules.csv");
            if (f.exists()) {
                f.delete();
            }
            return;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        long val = prefs.getLong(PREF_MAILER_SCHEDULED, -1);

        // Sends only when all three hold: a pending time above zero, an active Wi-Fi or mobile
        // network, and the current time at or past that time. Otherwise the stored time is kept
        // for a later alarm or connectivity event.
        if (val > 0 && info != null && info.isConnectedOrConnecting() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) && System.currentTimeMillis() >= val) {
            Log.i(TAG, "Mailer Triggered : all ok");
            Util.sendCsvFile(context);
            // The key is cleared only after sendCsvFile returns, so an exception leaves the send
            // pending; once cleared, later alarm fires just log no trigger.
            prefs.edit().putLong(PREF_MAILER_SCHEDULED, -1).apply();
        } else {
            Log.w(TAG, "No Trigger");
        }
    }
}
