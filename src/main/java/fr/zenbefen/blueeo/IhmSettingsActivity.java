/*
 * Settings screen built from the ihm_preferences XML.
 */
package fr.zenbefen.blueeo;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import fr.zenbefen.R;

/**
 * Activity for IHM settings
 */
public class IhmSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To enable defaults first time
        PreferenceManager.setDefaultValues(this, R.xml.ihm_preferences, false);
        addPreferencesFromResource(R.xml.ihm_preferences);
    }

}
