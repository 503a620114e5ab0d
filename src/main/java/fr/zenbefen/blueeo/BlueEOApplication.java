/*
 * Application entry point that registers itself as the shared instance and resets the "STORE"
 * preference to false on each start. It then builds the Dagger component, injects its two
 * services, registers connectivity receivers and triggers the mail alarm. Other objects reach the
 * component through getApplicationComponent, and beacon caching and incremental sync go through
 * the injected services.
 */
package fr.zenbefen.blueeo;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.internal.components.ApplicationComponent;
import fr.zenbefen.blueeo.internal.components.DaggerApplicationComponent;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.alarm.MailAlarm;
import fr.zenbefen.blueeo.services.audiobeacon.CacheService;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;

import javax.inject.Inject;

public class BlueEOApplication extends AbstractApplication {

    @Inject
    CacheService nameService;

    @Inject
    RemoteService remoteService;

    private ApplicationComponent applicationComponent;

    public boolean debug = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because code run later in onCreate reaches the application through
        // getInstance; ConnectivityReceiver's constructor is one example.
        instance = this;
        // Application default settings
        // Set default preferences by reading xml file
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Disable trace storage when relaunching the application
        sharedPref.edit().putBoolean("STORE", false).commit();

        // The component must exist before initListeners, because ConnectivityReceiver's
        // constructor injects itself from getApplicationComponent.
        this.applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();

        // Fills nameService and remoteService; syncBeacon and incrementalSync depend on this
        // having run.
        applicationComponent.inject(this);
        initListeners();

        MailAlarm.triggerMailer(getApplicationContext());
    }

    private void initListeners() {
        // One filter serves both receivers, so each connectivity broadcast reaches both of them.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(new ConnectivityReceiver(), intentFilter);
        registerReceiver(new MailAlarm(), intentFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }

    public void syncBeacon(PojoCarte carte) {
        nameService.cacheBeacon(carte);
    }

    public void incrementalSync() {
        remoteService.incrementalSync();
    }
}
