/*
 * Builds the app's in-memory licence from stored licence keys. load first runs searchNew, which
 * checks each file in licences/nouvelles against a device-bound key, then parses it and moves it
 * to licences/anciennes. It then walks every licence key under LICENCES through
 * SharedPreferencesManager and merges each unexpired one into a single Licence via initLicense:
 * versions, securities, client data, voice flag, and per-card fiches with actions and parameter
 * groups. A licence whose DELIVERED beats every earlier one overwrites values, while the others
 * only fill gaps. Callers then query the shared singleton through getFicheFor and getRegFicheFor.
 */
package fr.zenbefen.blueeo.services.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Client;
import fr.zenbefen.blueeo.domain.licence.Licence;
import fr.zenbefen.blueeo.domain.licence.registry.RegAction;
import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;
import fr.zenbefen.blueeo.domain.licence.registry.RegGroupe;
import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.R;
import fr.zenbefen.blueeo.services.licence.registry.SharedPreferencesManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LicenceManager {

    // Statics --
    private static final String TAG = LicenceManager.class.getCanonicalName();

    /**
     * Sub-key suffixes appended to a licence's key path; each carries its own leading backslash
     * because the base path has no trailing one.
     */
    private static final String CLIENT = "\\CLIENT";
    private static final String FICHES = "\\FICHES";
    private static final String SECURITES = "\\SECURITES";
    private static final String VERSIONS = "\\VERSIONS";

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile LicenceManager mInstance = null;
    /**
     * Lock object used only by getInstance.
     */
    private static Object syncRoot = new Object();

    // Data --
    private Licence licence;
    /**
     * Set by initLicense from each fiche's VERSION. load never clears them, so once true they stay
     * true for the singleton's lifetime.
     */
    private boolean beaconActivated=false, pedestrianActivated=false;

    /**
     * Returns the Licence built by the latest load; each load replaces it, so a reference taken
     * earlier keeps the old data.
     */
    public Licence getLicence() {
        return licence;
    }

    public void setLicence(Licence licence) {
        this.licence = licence;
    }
    // Constructor

    private LicenceManager() {
    }

    public boolean isBeaconActivated() {
        return beaconActivated;
    }

    public boolean isPedestrianActivated() {
        return pedestrianActivated;
    }
    // Methods

    public static LicenceManager getInstance() {
        // The outer test skips locking once the instance exists. The inner test stops two threads
        // that both saw null from creating two instances.
        if (mInstance == null) {
            synchronized (syncRoot) {
                if (mInstance == null)
                    mInstance = new LicenceManager();
            }
        }

        return mInstance;
    }

    /**
     * Same as the two-argument load, with no progress listener.
     */
    public void load(Context context) throws FileNotFoundException {
        load(context,null);

    }

    public void load(Context context, LoadingListener listener)
            throws FileNotFoundException {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTimeInMillis(System.currentTimeMillis());
        // yyyymmdd, as LAST (Calendar.MONTH is zero-based)
        int now = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);

        // A fresh Licence each call, so nothing merged by an earlier load carries over.
        licence = new Licence();
        searchNew(context, listener);

        SharedPreferencesManager spm = new SharedPreferencesManager(context);
        String client = "SOFTWARE\\BLUEEO\\LICENCES";
        spm.SubKey = client;

        // Each sub-key name under LICENCES is one licence; the loop points spm at it before
        // reading any value.
        List<String> licences = spm.getSubKeyNames();
        int securite=0;
        Log.i(TAG, licences.size() + " licence(s) trouvée(s)");
        for (String lic : licences) {

            spm.SubKey = client + "\\" + lic;
            // A missing or unparsable LAST parses to 0, which the next test treats as having no
            // end date.
            int d = BytesTools.parseint(spm.Read("LAST"), 0);
            // Licences expirées ignorées
            if (d <= 0 || d >= now) {
                // The highest DELIVERED so far wins. With DELIVERED 5, 3, 7 in listing order, the
                // first and third get canLoad true and overwrite values, while the second only
                // fills gaps. DELIVERED must exceed 0 to reset anything.
                int sec = BytesTools.parseint(spm.Read("DELIVERED"),0);
                boolean canLoad = sec>securite;
                // ID must hold an integer string, or parseInt throws out of load.
                initLicense(context, Integer.parseInt((String) spm.Read("ID")), spm.SubKey, canLoad);
                if (canLoad)
                    securite= sec;
            }
        }

    }

    /**
     * Copies the file into the new-licence folder, replacing any same-named file there; it is only
     * checked and parsed by the next load.
     */
    public void importLicence(Context context, File input) throws FileNotFoundException {
        File root = context.getExternalFilesDir(null);

        File folder = new File(root.getPath() + "/EO Guidage/BlueEO");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(folder.getPath() + "/licences/nouvelles");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File f = new File(folder, input.getName());
        if (f.exists()) {
            f.delete();
        }
        copyFile(input, folder.getPath());

    }

    // private method

    private void initLicense(Context context, int id, String key, Boolean resetValues) {

        // Set before the version check, so after load the ID is that of the last licence reaching
        // this point, even one rejected just below.
        licence.setLicenceID(id);

        Log.i(TAG, "Lecture licence " + id);
        SharedPreferencesManager spm = new SharedPreferencesManager(context);

        spm.SubKey = key + VERSIONS;
        // Values under VERSIONS go into the shared Versions list, which accumulates across every
        // licence loaded in this pass.
        List<String> vers = spm.getValueNames();

        for (int i = 0; vers != null && i < vers.size(); i++) {
            licence.Versions().add((String) spm.Read(vers.get(i)));
        }
        SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(context);
        // The BALISES preference selects the required version code: true needs "2", false needs
        // "1". Because Versions accumulates, a code added by an earlier licence also satisfies
        // this test. On failure the method returns and none of this licence's content loads.
        if ((pref2.getBoolean("BALISES", false))&&(!licence.Versions().contains("2"))) {
                Log.w(TAG, "BlueEO Balises detected, but no Balise lic");
                return;
        }else if ((!pref2.getBoolean("BALISES", false))&&(!licence.Versions().contains("1"))) {
                Log.w(TAG, "BlueEO Feux detected, but no Balise lic");
                return;
        }


        // Securities, client and voice settings are merged before the fiches.
        loadMainContent(spm, key, resetValues);

        // Traitement des fiches
        spm.SubKey = key + FICHES;

        // Each sub-key under FICHES is one fiche, matched to a card type through its VERSION
        // value.
        List<String> fiches = spm.getSubKeyNames();
        for (String nom : fiches) {

            spm.SubKey = key + FICHES + "\\" + nom;
            String type = spm.Read("VERSION") == null ? null : spm.Read("VERSION").toString();
            Log.v(TAG, "Fiche : " + spm.SubKey);
            // A fiche without VERSION is skipped entirely and sets neither flag.
            if(StringUtils.isNullOrEmpty(type))
                continue;
            // Types 1, 5 and 7 mark pedestrian use, and any other type marks beacon use; across
            // fiches both flags can end up true.
            if(!(type.equals("1")||type.equals("5")||type.equals("7")))
                beaconActivated=true;
            else
                pedestrianActivated =true;
            // VERSION must parse as a byte. This yields the fiche already held for that card type,
            // or a new unattached one whose type is null.
            RegFiche fiche = this.getFicheFor(PojoCarte.parseType(Byte.parseByte(type)));
            boolean addFiche = false;
            // For a reused fiche of any type except 1 and 2, actions and both group lists are
            // emptied so only this licence's entries remain. Types 1 and 2 keep and merge them,
            // and infos is never cleared here.
            if (fiche.getType() != null) {
                Log.v(TAG, "Fiche recyclée ");
                if(!(type.equals("1")||type.equals("2"))) {
                    fiche.getActions().clear();
                    fiche.getGroupesSimplifie().clear();
                    fiche.getGroupesDetaille().clear();
                }
            } else {

                Log.v(TAG, "Fiche nouvelle ");
                addFiche = true;
            }
            // pour forcer la mise à jour

            if (type != null)
                fiche.setType(type);

            // Actions associees
            spm.SubKey = key + FICHES + "\\" + nom + "\\ACTIONS";
            if (spm.Exist()) {
                List<String> actions = spm.getSubKeyNames();
                for (String sub : actions) {
                    RegAction a = readActions(key + FICHES + "\\" + nom + "\\ACTIONS" + "\\" + sub, id,
                            spm);

                    // With resetValues an existing level is replaced; otherwise the first licence
                    // defining an action keeps it. For example, action X at level A and then X at
                    // level B without reset stays at A.
                    if (resetValues && fiche.getActions().containsKey(a.key))
                        fiche.getActions().remove(a.key);
                    if (!fiche.getActions().containsKey(a.key))
                        fiche.getActions().put(a.key, a.level);
                }
            }




            spm.SubKey = key + FICHES + "\\" + nom + "\\INFO";
            if (spm.Exist()) {
                List<RegGroupe> infos = new ArrayList<RegGroupe>();

                // INFO is read only when the fiche has none yet or this licence resets. readGroup
                // treats the INFO key itself as one group, so infos holds exactly that group at
                // index 0.
                if (fiche.getInfos() == null || resetValues) {
                    readGroup(spm.SubKey, id, infos, spm, resetValues);
                    fiche.setInfos(infos.get(0));
                }

            }




            spm.SubKey = key + FICHES + "\\" + nom + "\\SIMPLIFIE";

            if (spm.Exist()) {
                // Each sub-key is one group; readGroup merges it into an existing group with the
                // same label.
                List<String> info = spm.getSubKeyNames();
                for (String sub : info) {
                    readGroup(key + FICHES + "\\" + nom + "\\SIMPLIFIE" + "\\" + sub, id,
                            fiche.getGroupesSimplifie(), spm, resetValues);
                }

            }


            spm.SubKey = key + FICHES + "\\" + nom + "\\DETAIL";

            if (spm.Exist()) {

                List<String> info = spm.getSubKeyNames();
                for (String sub : info) {
                    readGroup(key + FICHES + "\\" + nom + "\\DETAIL" + "\\" + sub, id,
                            fiche.getGroupesDetaille(), spm, resetValues);

                }

                // Sorted by cle, the last path segment, compared as strings, so "02" sorts before
                // "10" but "10" sorts before "9".
                Collections.sort(fiche.getGroupesDetaille(),
                        new Comparator<RegGroupe>() {
                            @Override
                            public int compare(RegGroupe lhs, RegGroupe rhs) {
                                if (lhs == null || rhs == null)
                                    return -1;
                                return lhs.cle.compareTo(rhs.cle);
                            }
                        });
            }

            // Only new fiches are appended; reused ones are already in the list.
            if (addFiche)
                this.licence.getFiches().add(fiche);

        }

    }

    /**
     * Merges licence-wide data. Securities are unioned across licences, client data is replaced
     * only when resetValues is true, and the voice flag is updated.
     */
    private void loadMainContent(SharedPreferencesManager spm, String key, Boolean resetValues) {

        // Traitement des sécurités
        spm.SubKey = key + SECURITES;
        List<String> sec = spm.getValueNames();
        for (int i = 0; sec != null && i < sec.size(); i++) {
            String str = (String) spm.Read(sec.get(i));
            // A security string already added by another licence is logged and dropped, keeping
            // the list free of duplicates.
            if (!licence.Securites().contains(str)) {
                Log.d(TAG, "Accepté " + str);
                licence.Securites().add(str);
            } else {
                Log.i(TAG, "Doublon " + str);

            }
        }

        if (resetValues) {
            spm.SubKey = key + CLIENT;

            // A new Client replaces any earlier one, so no field from a previously loaded licence
            // survives the reset.
            licence.setClient(new Client());
            licence.getClient().Nom = (String) spm.Read("NOM");
            licence.getClient().Prenom = (String) spm.Read("PRENOM");
            licence.getClient().Adresse = (String) spm.Read("ADRESSE");
            licence.getClient().CodePostal = (String) spm.Read("CDP");
            licence.getClient().Ville = (String) spm.Read("VILLE");
            licence.getClient().Societe = (String) spm.Read("SOCIETE");

        }

        spm.SubKey = key;
        // With false, defaults are applied only the first time, leaving settings the user changed
        // untouched.
        PreferenceManager.setDefaultValues(AbstractApplication.getInstance(),
                R.xml.appsettings_preferences, false);

        SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
        // Without STORE, the voice flag is ORed across licences, so once any licence has ACAPELA
        // "1" it stays on. With STORE, only whether the service is installed counts.
        if (!pref2.getBoolean("STORE", false))
            licence.setAcapela(licence.getAcapela()
                    || (spm.Read("ACAPELA") != null && "1".equalsIgnoreCase(spm.Read("ACAPELA")
                    .toString())));
        else // depends on service installation
            licence.setAcapela(VersionUtils.isServiceInstalled());

        Log.v(TAG, "Synthèse vocale : " + licence.getAcapela());

    }

    /**
     * Reads NAME and LEVEL under lic; an empty or missing value leaves the RegAction default in
     * place. spm is left pointing at lic.
     */
    private RegAction readActions(String lic, int id, SharedPreferencesManager spm) {
        RegAction a = new RegAction();

        spm.SubKey = lic;


        String key = spm.Read("NAME") == null ? null : spm.Read("NAME").toString();
        if (!StringUtils.isNullOrEmpty(key))
            a.key = key;
        String level = spm.Read("LEVEL") == null ? null : spm.Read("LEVEL").toString();
        if (!StringUtils.isNullOrEmpty(level))
            a.level = level;


        return a;
    }

    // Lecture d'un groupe du registre
    private void readGroup(String lic, int id, List<RegGroupe> list, SharedPreferencesManager s,
                           Boolean set2) {

        // Builds or merges the group at path lic. s ends pointing at the group's last parameter
        // key, so callers set SubKey again before any further reads.
        s.SubKey = lic;

        RegGroupe g = new RegGroupe();
        g.regPath = lic;
        // cle is the last path segment; for example, "...\\DETAIL\\G1" gives "G1".
        String key = lic.substring(lic.lastIndexOf("\\") + 1, lic.length());
        g.cle = key;
        String libelle = s.Read("LIBELLE") == null ? null : s.Read("LIBELLE").toString();
        if (libelle != null)
            g.setLibelle(libelle);
        Log.v(TAG, "Groupe " + libelle);

        // A group already in list with the same label, ignoring case, is reused. It keeps its own
        // cle and regPath, and the newly read ones are dropped.
        boolean add = true;
        for (RegGroupe reg : list) {
            if (reg.getLibelle().equalsIgnoreCase(g.getLibelle())) {

                g = reg;
                add = false;
                break;
            }

        }

        // Listed while s still points at lic; each sub-key is one parameter.
        List<String> params = s.getSubKeyNames();
        for (String nom : params) {
            s.SubKey = lic + "\\" + nom;

            String cle = s.Read("CLE") == null ? null : s.Read("CLE").toString();

            // Parameters are matched by CLE ignoring case, so a later licence updates the same
            // object rather than adding a second one.
            RegParameter p = null;
            for (RegParameter param : g.getParameters()) {
                if (param.Key.equalsIgnoreCase(cle)) {
                    p = param;
                    break;
                }
            }
            boolean b = false;

            if (p == null) {
                p = new RegParameter();
                if (cle != null)
                    p.Key = cle;
                b = true;
            }

            // LicenceID and registry always take this licence's values, even when other fields
            // keep older ones.
            p.LicenceID = id;
            p.registry = s.SubKey;
            String str = s.Read("LIBELLE") == null ? null : s.Read("LIBELLE").toString();
            // Each field is written when present and either set2 is true or the field is still
            // null; without set2, the first licence to supply a value keeps it.
            if (str != null && (set2 || p.Libelle == null))
                p.Libelle = str;
            str = s.Read("MODIFIABLE") == null ? null : s.Read("MODIFIABLE").toString();

            if (str != null && (set2 || p.Modifiable == null))
                p.Modifiable = str;

            str = s.Read("VISIBLE") == null ? null : s.Read("VISIBLE").toString();
            if (str != null && (set2 || p.Visible == null))
                p.Visible = str;

            str = s.Read("REGEX") == null ? null : s.Read("REGEX").toString();
            if (str != null && (set2 || p.regex == null))
                p.regex = str;

            str = s.Read("UNITE") == null ? null : s.Read("UNITE").toString();
            if (str != null && (set2 || p.unit == null))
                p.unit = str;

            str = s.Read("DESCRIPTION") == null ? null : s.Read("DESCRIPTION").toString();
            if (str != null && (set2 || p.description == null))
                p.description = str;
            if (b)
                g.getParameters().add(p);
        }

        // Sorted by the parameter's sub-key name, the last segment of registry, not by Key.
        Collections.sort(g.getParameters(), new Comparator<RegParameter>() {
            public int compare(RegParameter lhs, RegParameter rhs) {
                if (lhs == null || rhs == null)
                    return -1;
                return lhs.registry.substring(
                        lhs.registry.lastIndexOf("\\") + 1, lhs.registry.length()).compareTo(
                        rhs.registry.substring(rhs.registry.lastIndexOf("\\") + 1,
                                rhs.registry.length()));
            }
        });
        // Only a new group is appended; a reused one is already in list.
        if (add)
            list.add(g);
    }

    // ///////////////////////////////////
    // Parsing des nouvelles licences //
    private void searchNew(Context context, final LoadingListener listener)
            throws FileNotFoundException {
        // Creates the folder tree, then checks every file in licences/nouvelles. Accepted files
        // are parsed and moved to licences/anciennes, while rejected ones stay put and are checked
        // again on each load.
        File root = context.getExternalFilesDir(null);

        File folder = new File(root.getPath() + "/EO Guidage/BlueEO");
        root = Environment.getExternalStorageDirectory();

        if (!folder.exists()) {
            folder.mkdirs();
        }

        String path = folder.getPath();
        folder = new File(path + "/licences/nouvelles");
        File compl = new File(path + "/licences/anciennes");

        File mp3 = new File(path + "/BlueEO/mp3");
        File modele = new File(path + "/BlueEO/modeles");

        if (!folder.exists())
            folder.mkdirs();
        if (!compl.exists())
            compl.mkdirs();
        if (!mp3.exists())
            mp3.mkdirs();
        if (!modele.exists())
            modele.mkdirs();

        File[] list = folder.listFiles();
        // The parser receives the listener together with the file count.
        LicenceXMLParser parser = new LicenceXMLParser(context, listener, list.length);
        Log.i(TAG, "Nombre de nouvelles licences : " + list.length);
        for (int i = 0; list != null && i < list.length; i++) {
            File file = list[i];


            // Clé de vérification liée à l'appareil
            String key = StringUtils.hcode(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            key += "EOP";
            // parse gets a fresh stream rather than reusing the one check has already read from.
            if (parser.check(new FileInputStream(file), key)) {
                Log.d(TAG, "Parsing : " + file.getName());
                parser.parse(new FileInputStream(file));

                // Any older copy in anciennes is deleted before the move writes the new file.
                File f = new File(compl, file.getName());
                if (f.exists()) {
                    f.delete();
                }
                this.moveFile(folder.getPath(), file.getName(), compl.getPath());
            }
        }

    }

    /**
     * Copies in 1 KB chunks. Failures are only logged, so the caller gets no sign that the copy
     * did not happen.
     */
    private void copyFile(File srcFile, String outPath) {
        try {
            File path = new File(outPath);
            if (!path.exists())
                path.mkdirs();
            File f = new File(outPath, srcFile.getName());
            InputStream is = new FileInputStream(srcFile);
            OutputStream out = new FileOutputStream(f);

            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException fnfe1) {
            Log.e(TAG, "exception", fnfe1);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * The source is deleted only after the whole copy finishes without exception; a failure leaves
     * it in place.
     */
    private void moveFile(String inPath, String inFile, String outPath) {
        try {
            File path = new File(outPath);
            if (!path.exists())
                path.mkdirs();
            InputStream is = new FileInputStream(new File(inPath, inFile));
            OutputStream out = new FileOutputStream(new File(outPath, inFile));
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            out.flush();
            out.close();

            new File(inPath, inFile).delete();
        } catch (FileNotFoundException fnfe1) {
            Log.e(TAG, "exception", fnfe1);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Linear search by card type, where each stored type must parse as a byte. A miss returns a
     * new RegFiche not added to the licence, which initLicense recognises by its null type.
     */
    public RegFiche getFicheFor(PojoCarte.TYPE type) {
        for (RegFiche f : licence.getFiches()) {
            if (PojoCarte.parseType(Byte.parseByte(f.getType())) == type) {
                return f;

            }

        }
        return new RegFiche();
    }

    /**
     * Finds a parameter by key, ignoring case, across the detailed groups of the fiche for the
     * card's type, taking the first match in group then parameter order. A miss returns an empty
     * RegParameter, never null.
     */
    public static RegParameter getRegFicheFor(PojoCarte carte, String cle) {

        RegFiche fiche = getInstance().getFicheFor(carte.Type);
        for (int i = 0; fiche != null && i < fiche.getGroupesDetaille().size(); i++) {
            RegGroupe group = fiche.getGroupesDetaille().get(i);
            List<RegParameter> params = group.getParameters();
            for (int j = 0; params != null && j < params.size(); j++) {
                RegParameter param = params.get(j);
                if (param.Key.equalsIgnoreCase(cle))
                    return param;
            }
        }

        return new RegParameter();
    }

    /**
     * Progress callback handed to LicenceXMLParser along with the number of new files.
     */
    public static interface LoadingListener {
        void notified(int maxValue);
    }

}
