/*
 * Main screen variant for beacon launchers. On each resume it copies a licence asset while the
 * beacon licence is not activated, then stores the "BALISES" preference as true.
 */
package fr.zenbefen.blueeo;

import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

/**
 * Activity qui sera lancée pour les lanceurs de balises
 */
public class BalMainActivity extends MainActivity {

    /**
     * Asset name used when the application supplies no default licence name.
     */
    public static final String DEFAULT_LIC = "Licence_balise.xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!LicenceManager.getInstance().isBeaconActivated()) {
            copyAssets();
        }
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        // commit writes synchronously, so the flag is already stored when onResume returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("BALISES", true).commit();
    }

    private void copyAssets() {
        String name = DEFAULT_LIC;
        // The application's default licence name, when present, replaces DEFAULT_LIC.
        if(BlueEOApplication.getInstance().getDefaultLic().isPresent()) {
            name = BlueEOApplication.getInstance().getDefaultLic().get();
        }
        copyAssets(name);
    }
}
