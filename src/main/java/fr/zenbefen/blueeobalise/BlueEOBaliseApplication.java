/*
 * Application subclass that, on startup, turns on crash reporting, fills the inherited store and
 * region fields, and loads preference defaults before forcing STORE on.
 */
package fr.zenbefen.blueeobalise;

import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import fr.zenbefen.blueeo.BlueEOApplication;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class BlueEOBaliseApplication extends BlueEOApplication {

	public final static String UUID_RATP = "D39D4C59-EE47-4EAC-9410-2EAC12CE8AEC";
	public final static String UUID_BALISES = "AF050A95-AC11-40B3-A588-781F89EA0DB1";
	
    @Override
    public void onCreate() {

        super.onCreate();

        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).appIdentifier("fr.zenbefen.blueeobalise").build());

		this.xmlNode        = "blueeostore";
		// Arrays.asList returns a fixed-size list, so later adds to regions throw.
		this.regions        = Arrays.asList(UUID_RATP,UUID_BALISES);

        // With false, defaults are applied only on first run, keeping user changes.
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        // commit writes synchronously, so STORE is saved before onCreate returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("STORE", true).commit();

	}
	
}
