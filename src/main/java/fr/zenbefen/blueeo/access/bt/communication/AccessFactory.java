package fr.zenbefen.blueeo.access.bt.communication;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Licence;

import java.util.List;

/**
 * This creates the Access implementation that matches a card.
 */
public class AccessFactory {

    /**
     * Retourne, selon la version de la board une instance du Bluetooth Classique ou Bluetooth Low Energy.
     * @param carte la carte à utiliser.
     * @param context le context.
     * @return l'objet {@link Access} représentant l'interface du blootooth.
     */
    public static Access getAccess(PojoCarte carte, Context context, Licence licence, final List<String> restrictedRegions) {

        // Preference defaults are applied before any access reads "BALISES". Passing false keeps
        // stored values.
        PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BALISES", false);

        // With no card, a BTAccess is returned without any card selected.
        if (carte == null) {
            Access access = new BTAccess(context, licence, restrictedRegions);
            return access;
        }

        Access access;

        // BleAccess is used only for NAVIGUEOX cards on devices with Bluetooth LE. Every other
        // case gets BTAccess.
        if (carte.generation == PojoCarte.Generation.NAVIGUEOX
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            access =(new BleAccess(context, restrictedRegions));
        else
            access = (new BTAccess(context, licence, restrictedRegions));

        // The card is selected before the access is handed out.
        access.selectCart(carte);
        return access;
    }
}
