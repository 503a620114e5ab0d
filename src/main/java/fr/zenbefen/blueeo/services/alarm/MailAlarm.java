/*
 * Schedules sending of the modules CSV file for a requested time, and performs the send once that
 * time has passed on a WiFi or mobile network. scheduleMailerFor stores the requested time in the
 * alarms_prefs file, then either sends at once or sets a daily repeating alarm whose broadcast
 * returns here. triggerMailer sends the file and clears the stored time to -1, and
 * resetSchedulers, run after boot, reschedules any stored time. Every entry point first reads the
 * default-preferences flag "CSV" (true when unset); when it is false, it deletes modules.csv and
 * stops.
 */
package fr.zenbefen.blueeo.services.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.utils.Util;

import java.io.File;
import java.util.Calendar;

public class MailAlarm extends BootAndAlarmReceiver {
    public static final String TAG = MailAlarm.class.getName();

    public static String ACTION_MAILER = "fr.zenbefen.blueeo.services.ACTION_MAILER";

    @Override
    protected void reset(Context context) {
        resetSchedulers(context);
    }

    @Override
    protected String getAlarmAction() {
        return ACTION_MAILER;
    }

    @Override
    protected void trigger(Context context) {
        // Uses the application instance as Context rather than the receiver's, so
        // AbstractApplication.getInstance must already be set.
        triggerMailer(AbstractApplication.getInstance());
    }

    // Mailer scheduling
    public static void scheduleMailerFor(long timestamp, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("CSV", true)) {
            File csv = context.getFileStreamPath("modules.csv");
            if (csv.exists()) {
                csv.delete();
            }
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Stored before the network check so that triggerMailer, in the immediate branch, finds
        // this timestamp; commit writes synchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_MAILER_SCHEDULED, timestamp)
                .commit();

        Log.i(TAG, "Mailer asked at " + format.format(calendar.getTime()));

        // Example: a timestamp one hour ahead always schedules an alarm, while a past timestamp on
        // WiFi sends immediately instead.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting() ||
                (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) ||
                System.currentTimeMillis() < timestamp) {
            Log.i(TAG, "Schedule Mailer");
            Intent intent = new Intent(context, MailAlarm.class);
            intent.setAction(ACTION_MAILER);
            // The same request code and intent are used each time, so a new call replaces the
            // earlier alarm rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.setInexactRepeating(AlarmManager.RTC, timestamp, AlarmManager.INTERVAL_DAY, pi);
        } else {
            // no need to wait for triggering
            triggerMailer(context);
        }
    }

    public static void triggerMailer(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("CSV", true)) {
            File csv = context.getFileStreamPath("modules.csv");
            if (csv.exists()) {
                csv.delete();
            }
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long requestedMailer = settings.getLong(PREF_MAILER_SCHEDULED, -1);
        // All four conditions must hold; a stored -1 (nothing requested) or a future time only
        // logs No Trigger. After a send, the repeating alarm keeps firing daily but finds -1 and
        // does nothing.
        if (requestedMailer > 0 &&
                activeNetwork != null && activeNetwork.isConnectedOrConnecting() &&
                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) &&
                System.currentTimeMillis() >= requestedMailer) {
            // all requirements ok
            Log.i(TAG, "Mailer Triggered : all ok");
            Util.sendCsvFile(context);
            settings.edit().putLong(PREF_MAILER_SCHEDULED, -1).apply();
        } else {
            Log.w(TAG, "No Trigger");
        }
    }

    public static void resetSchedulers(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("CSV", true)) {
            File csv = context.getFileStreamPath("modules.csv");
            if (csv.exists()) {
                csv.delete();
            }
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long requestedMailer = settings.getLong(PREF_MAILER_SCHEDULED, -1);
        // Only a positive stored time is rescheduled; if that time is past and a network is up,
        // scheduleMailerFor sends at once.
        if (requestedMailer > 0) {
            scheduleMailerFor(requestedMailer, context);
        } else {
            Log.i(TAG, "No mailer scheduled");
        }
    }
}
