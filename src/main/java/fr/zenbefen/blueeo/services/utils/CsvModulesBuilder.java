/*
 * Collects one CSV row of card and parameter values and appends it to modules.csv in the app's
 * private storage, adding a header only when the file is new. Call setCard first, then
 * addParameter for each parameter, then build. csvHeader and csvLine grow in step, so each header
 * column lines up with its value. useCsv records whether any exported parameter changed. A row is
 * written only when something changed and the CSV preference is on.
 */
package fr.zenbefen.blueeo.services.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.eop.parametres.SingleParametre;
import fr.zenbefen.blueeo.services.fiche.FicheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;

public class CsvModulesBuilder {

    public static final String CSV_NAME = "modules.csv";

    private static final String TAG = CsvModulesBuilder.class.getName();
    /**
     * Both builders are appended in parallel; a column added to one without the other misaligns
     * every later column.
     */
    private final StringBuilder csvLine  = new StringBuilder();
    private final StringBuilder csvHeader = new StringBuilder();
    /**
     * Set by addParameter when FicheManager.hasChanged reports an exported parameter; build writes
     * nothing while it stays false.
     */
    private boolean useCsv = false;
    private final Context context;
    private final String android_id;

    public CsvModulesBuilder(Context context) {
        this.context = context;
        this.android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public CsvModulesBuilder setCard(PojoCarte card) {
        Calendar c = Calendar.getInstance();

        // Fiches above this version get four extra leading columns: the mail format marker, the
        // device ANDROID_ID, the device model and the card type.
        if(card.Fiche.getVersion() > 0x01010003) {
            //on renseigne la version du format des mails dans le fichier modules.csv
            csvHeader.append("\"VersionMails\";" +
                    "\"uid\";" +
                    "\"hardware\";" +
                    "\"Type\";" +
                    "\"Série\";" +
                    "\"Date\";" +
                    "\"Heure\";");
            csvLine.append("\"v2\";");
            csvLine.append("\"").append(android_id).append("\";");
            csvLine.append("\"").append(Build.MODEL).append("\";");
            csvLine.append("\"").append(PojoCarte.evalType(card.Type)).append("\";");
        }
        else
            csvHeader.append("\"Série\";\"Date\";\"Heure\";");

        csvLine.append("\"").append(card.Serial).append("\";");
        // Calendar.MONTH is zero-based, hence the +1. Day, month and time parts are not
        // zero-padded, so 9:05 is written as "9:5".
        csvLine.append("\"").append(c.get(Calendar.DAY_OF_MONTH)).append("/").append(c.get(Calendar.MONTH) + 1).append("/")
                .append(c.get(Calendar.YEAR)).append("\";");
        csvLine.append("\"").append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE))
                .append("\";");
        return this;
    }

    public CsvModulesBuilder addParameter(Parametre param) {
        if (!(param instanceof SingleParametre)) {
            // seuls les paramètres simples sont exportés
            return this;
        }

        SingleParametre sParam = (SingleParametre) param;
        String nom = sParam.getNom();
        // Kept for parameter types not matched below, so the column still gets a value.
        String valueStr = "Unknown";

        if (sParam instanceof InfinitRangeByte) {
            InfinitRangeByte p = (InfinitRangeByte) sParam;
            final byte value = p.Value;
            // The sentinel infinitValue is written as the localized "infinit" string resource,
            // looked up by name, instead of the raw number.
            if (p.Value == p.infinitValue) {
                int k = context.getResources().getIdentifier("infinit", "string", context.getPackageName());
                valueStr = context.getResources().getString(k);
            } else {
                valueStr = Byte.toString(value);
            }
        } else if (sParam instanceof InfinitRangeInt) {
            InfinitRangeInt p = (InfinitRangeInt) sParam;
            final int value = p.Value;
            if (p.Value == p.infinitValue) {
                int k = context.getResources().getIdentifier("infinit", "string", context.getPackageName());
                valueStr = context.getResources().getString(k);
            } else {
                valueStr = Integer.toString(value);
            }

        } else if (sParam instanceof RangeInt) {
            valueStr = Integer.toString(((RangeInt) sParam).Value);
        } else if (sParam instanceof RangeShort) {
            valueStr = Short.toString(((RangeShort) sParam).Value);
        } else if (sParam instanceof RangeByte) {
            valueStr = Byte.toString(((RangeByte) sParam).Value);
        } else if (sParam instanceof Chaine) {
            valueStr = ((Chaine) sParam).Value;
        } else if (sParam instanceof Audio) {
            Audio audio = (Audio) sParam;
            valueStr = audio.Value.getName();
        } else if (sParam instanceof BoolValue) {
            valueStr = Boolean.toString(((BoolValue) sParam).Value.booleanValue());
        }

        // Parameters not flagged for export add neither a column nor a change flag.
        if (sParam.getExportCsv()) {
            if (FicheManager.hasChanged(sParam, sParam.getNom()))
                useCsv = true;

            csvHeader.append("\"").append(nom).append("\";");
            csvLine.append("\"").append(valueStr).append("\";");
        }
        return this;
    }

    /**
     * Returns the file even when nothing was written, or when it does not exist yet.
     */
    public File build() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File f = context.getFileStreamPath(CSV_NAME);
        // Checked before writing, because opening the stream in append mode creates the file; the
        // header is written only for a new file.
        boolean csvFileIsCreated = !f.exists();

        if (useCsv && prefs.getBoolean("CSV", true)) {
            try {
                // ISO-8859-1 keeps accented headers such as Série as single bytes; characters
                // outside Latin-1 are not representable.
                OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f, true), "ISO-8859-1");
                PrintWriter pw = new PrintWriter(os);
                if (csvFileIsCreated) // si le csv yen avait pas alors on cree l'entete
                    pw.append(csvHeader.append("\n").toString());
                pw.append(csvLine.append("\n").toString());
                pw.close();
            } catch (Exception e) {
                // Write failures are only logged; the file is still returned, possibly without the
                // new row.
                Log.e(TAG, "error while write CSV", e);
            }
        }
        return f;
    }

}
