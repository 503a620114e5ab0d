/*
 * Shows the settings screen: it first writes defaults from appsettings_preferences for keys not
 * yet set, then builds the screen from that XML, found by name at runtime.
 */
package fr.zenbefen.blueeo;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import fr.zenbefen.R;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        int u = res.getIdentifier("appsettings_preferences", "xml", getPackageName());
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        addPreferencesFromResource(u);
    }

}
