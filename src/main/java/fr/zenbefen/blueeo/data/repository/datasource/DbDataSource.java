/*
 * Stores and reads app data in SQLite through one of two helper-managed databases: a configuration
 * database named by a month stamp, and a profile database. Every query method works on the single
 * shared sqLiteDatabase handle, so open() must run first, and close() clears that handle. Cards
 * link a MAC address to a month stamp. addConfiguration writes one header row plus linked
 * parameter rows, and listConfigurations joins them back into one map entry per configuration.
 * updateStats keeps one counter row per card per month, updating it in place.
 */
package fr.zenbefen.blueeo.data.repository.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fr.zenbefen.blueeo.data.db.ConfigurationsDbOpenHelper;
import fr.zenbefen.blueeo.data.db.DbTableCard;
import fr.zenbefen.blueeo.data.db.DbTableStatistique;
import fr.zenbefen.blueeo.data.db.DbTableUsers;
import fr.zenbefen.blueeo.data.db.ProfilDbOpenHelper;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Statistic;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.BitField;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.eop.parametres.SingleParametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DbDataSource {

    private static String TAG = DbDataSource.class.getName();

    /**
     * Chooses which helper open() and close() act on.
     */
    public enum DATABASE {
        CONFIG,
        PROFIL
    }
    private final Context context;
    private final ParametreDataMapper parametreDataMapper;

    /**
     * Package-private handle to whichever database open() last opened; it is null after close(),
     * and every query method dereferences it.
     */
    SQLiteDatabase sqLiteDatabase;

    private final ConfigurationsDbOpenHelper configurationsDbOpenHelper;
    private final ProfilDbOpenHelper profilDbOpenHelper;

    /**
     * Formats a date as a two-digit month followed by a four-digit year; the same stamp names the
     * configuration database and fills the card table's bdd column.
     */
    public static SimpleDateFormat DATE = new SimpleDateFormat("MMyyyy");

    /**
     * Passes the current month's stamp to the configuration helper as its name, so instances built
     * in different months hand it different names.
     */
    public DbDataSource(Context context, ParametreDataMapper mapper) {
        String bdd = DATE.format(new Date());
        this.configurationsDbOpenHelper = new ConfigurationsDbOpenHelper(context, bdd);
        this.profilDbOpenHelper = new ProfilDbOpenHelper(context);
        this.context = context;
        this.parametreDataMapper = mapper;

    }

    /**
     * Lets the caller supply the stamp, for example a value read back with getBDDForCard, instead
     * of using the current month.
     */
    public DbDataSource(Context context, ParametreDataMapper mapper, String bdd) {
        this.configurationsDbOpenHelper = new ConfigurationsDbOpenHelper(context, bdd);
        this.profilDbOpenHelper = new ProfilDbOpenHelper(context);
        this.context = context;
        this.parametreDataMapper = mapper;
    }

    /**
     * Replaces the shared handle with a writable database from the chosen helper. A failure whose
     * message mentions a downgrade becomes an SQLException; any other runtime failure is rethrown
     * unchanged.
     */
    public void open(DATABASE db) throws SQLException {
        try {

            switch (db) {
                case CONFIG:
                    this.sqLiteDatabase = configurationsDbOpenHelper.getWritableDatabase();
                    break;
                case PROFIL:
                    this.sqLiteDatabase = profilDbOpenHelper.getWritableDatabase();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            if (e.getMessage().contains("downgrade"))
                throw new SQLException("Thanks to upgrade your SDK Version");
            else
                throw e;
        }

        Log.v(TAG, "DB Path : " + this.sqLiteDatabase.getPath());

    }

    /**
     * Closes only the chosen helper, but always nulls the shared handle, even if it pointed at the
     * other database.
     */
    public void close(DATABASE db) {

        switch (db) {
            case CONFIG:
                configurationsDbOpenHelper.close();
                this.sqLiteDatabase = null;
                break;
            case PROFIL:
                profilDbOpenHelper.close();
                this.sqLiteDatabase = null;
                break;
            default:
                break;
        }
    }


    /**
     * Needs a prior open(), because it reads the shared handle.
     */
    public String getPath() {
        return sqLiteDatabase.getPath();
    }

    /**
     * Inserts the row and reads it back by the returned row id. If the insert fails, Android
     * returns -1, getUser finds no row, and the result is null.
     */
    public Utilisateur createUtilisateur(String login, String pwd, int lvl) {
        ContentValues val = new ContentValues();

        val.put("login", login);
        val.put("pwd", pwd);
        val.put("lvl", lvl);

        long id = this.sqLiteDatabase.insert("userdata", null, val);

        return getUser(id);
    }

    public Utilisateur getUser(long id) {

        // Columns are read by position 0 to 3, so DbTableUsers.COLUMNS_ALL must list id, name,
        // password and level in that order.
        Cursor c = this.sqLiteDatabase.query("userdata", DbTableUsers.COLUMNS_ALL, "_id=" + id, null, null, null, "lvl ASC");

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        Utilisateur u = new Utilisateur();
        u.setId(c.getLong(0));
        u.setName(c.getString(1));
        u.setPassword(c.getString(2));
        // The level is read as text and parsed, so a non-numeric value throws
        // NumberFormatException.
        u.setLevel(Integer.parseInt(c.getString(3)));

        c.close();
        return u;
    }

    /**
     * Returns an empty list, never null, when no users exist; users come back in ascending level
     * order.
     */
    public List<Utilisateur> getAllUtilisateurs() {

        Cursor c = this.sqLiteDatabase.query("userdata", DbTableUsers.COLUMNS_ALL, null, null, null, null, "lvl ASC");

        List<Utilisateur> listUtilisateurs = new ArrayList<>();

        if (c.getCount() == 0) {
            c.close();
            return listUtilisateurs;
        }

        // The first row is read before the loop because moveToNext() inside the loop advances past
        // the current row.
        c.moveToFirst();
        Utilisateur u = new Utilisateur();
        u.setId(c.getLong(0));
        u.setName(c.getString(1));
        u.setPassword(c.getString(2));
        u.setLevel(Integer.parseInt(c.getString(3)));

        listUtilisateurs.add(u);

        while (c.moveToNext()) {

            Utilisateur u2 = new Utilisateur();
            u2.setId(c.getLong(0));
            u2.setName(c.getString(1));
            u2.setPassword(c.getString(2));
            u2.setLevel(Integer.parseInt(c.getString(3)));
            listUtilisateurs.add(u2);


        }
        c.close();

        return listUtilisateurs;


    }


    /**
     * Deleting an id that has no row changes nothing.
     */
    public void delUser(long id) {
        this.sqLiteDatabase.delete("userdata", "_id=" + id, null);
    }


    /**
     * Only the password column is rewritten; login and level keep their values.
     */
    public void updateUser(long id, String pwd) {
        ContentValues val = new ContentValues();
        val.put("pwd", pwd);
        this.sqLiteDatabase.update("userdata", val, "_id = " + id, null);

    }


    /**
     * Stamps the new card with the current month and returns the insert result: the new row id, or
     * -1 on failure.
     */
    public long createCard(String mac) {

        String bdd = DATE.format(new Date());

        ContentValues val = new ContentValues();
        val.put("mac", mac);
        val.put("bdd", bdd);

        return this.sqLiteDatabase.insert("card", null, val);
    }

    /**
     * Binds the MAC as a query argument and returns column 0 of the first match, so COLUMNS_ALL
     * must start with the id. Returns -1 when no card matches.
     */
    public long existCard(String mac) {
        Cursor c = this.sqLiteDatabase.query("card", DbTableCard.COLUMNS_ALL, "mac=?", new String[]{mac}, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return -1;
        }

        c.moveToFirst();
        Long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Returns the month stamp stored for the card, or null when the id is unknown.
     */
    public String getBDDForCard(long id) {
        Cursor c = this.sqLiteDatabase.query("card", new String[]{"bdd"}, "_id=" + id, null, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        String bdd = c.getString(0);

        c.close();

        return bdd;

    }

    /**
     * Moves the card's stamp to the current month, which is the stamp the one-argument constructor
     * uses for new instances.
     */
    public void updateCard(long refcard) {

        ContentValues val = new ContentValues();
        val.put("bdd", DATE.format(new Date()));

        this.sqLiteDatabase.update("card", val, "_id=" + refcard, null);

    }


    /**
     * The distinct flag returns each stamp once; for example, three cards holding two different
     * stamps yield two entries. No ordering is requested.
     */
    public List<String> listBDD() {

        List<String> listbdd = new ArrayList<>();

        Cursor c = this.sqLiteDatabase.query(true, "card", new String[]{"bdd"}, null, null, null, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return listbdd;
        }

        c.moveToFirst();

        listbdd.add(c.getString(0));

        while (c.moveToNext()) {

            listbdd.add(c.getString(0));

        }
        c.close();

        return listbdd;

    }


    /**
     * Writes the configuration header first; parameter rows are inserted only when that insert
     * returns a positive id, and each one stores the header id in ref_conig. The user must be
     * non-null.
     */
    public void addConfiguration(long refcard, PojoCarte carte, Fiche fiche, double lat, double lon, Utilisateur user) {

        ContentValues values = new ContentValues();

        // The device's ANDROID_ID is stored as uid, so rows from different devices can be told
        // apart.
        String android_id = android.provider.Settings.Secure.getString(
                this.context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);


        values.put("user", user.getName());
        values.put("level", user.getLevel());

        // If either coordinate is zero or negative, both are stored as null; for example, lat 45.2
        // with lon 0 stores null for both.
        if (lat <= 0 || lon <= 0) {
            values.putNull("lat");
            values.putNull("lon");

        } else {
            values.put("lat", lat);
            values.put("lon", lon);
        }

        // Stores epoch milliseconds; listConfigurations reads the value back as a long.
        values.put("date", Long.valueOf(System.currentTimeMillis()));
        values.put("uid", android_id);
        // Holds the device model and its SDK level, with the level in parentheses after the model.
        values.put("infos", android.os.Build.MODEL + "(Android " + android.os.Build.VERSION.SDK_INT + ")");
        values.put("type", carte.Type.toString());
        values.put("generation", carte.generation.toString());
        values.put("serial", carte.Serial);
        values.put("versionFrm", Integer.toString(carte.Version));
        values.put("versionFiche", Integer.toString(fiche.getVersion()));
        // Every new configuration starts with transmitted set to 0.
        values.put("transmitted", 0);
        values.put("ref_card", refcard);
        values.put("nombt", carte.Label);

        long id = sqLiteDatabase.insert("confiuration", null, values);

        if (id > 0) {
            Iterator<Parametre> parametres = fiche.Parameters.iterator();

            while (parametres.hasNext()) {
                Parametre param = parametres.next();

                // A BitField becomes one row per name. The mapper's value for each name is cast to
                // Boolean, so a non-Boolean value throws ClassCastException.
                if (param instanceof BitField) {
                    BitField b = (BitField) param;

                    // one row per bit of the field
                    for (int i = 0; i < b.getNoms().length; i++) {

                        ContentValues valuesKey = new ContentValues();

                        valuesKey.put("key", b.getNoms()[i]);
                        valuesKey.put("value", Boolean.toString((Boolean) parametreDataMapper.getValue(param, b.getNoms()[i])));
                        valuesKey.put("ref_conig", id);

                        sqLiteDatabase.insert("parametre", null, valuesKey);

                    }

                } else {
                    // Any parameter that is not a BitField is cast to SingleParametre; a parameter
                    // of another type throws ClassCastException here.
                    SingleParametre s = (SingleParametre) param;
                    String key = null;
                    String value = null;


                    ContentValues valuesKey = new ContentValues();

                    key = s.getNom();
                    // Types not matched below keep the placeholder "Unknown" as their value.
                    value = "Unknown";
                    // When the value equals the type's infinity sentinel, the localized string
                    // resource named "infinit" is stored instead of the number. If that resource
                    // is missing, getIdentifier returns 0 and getString throws
                    // Resources.NotFoundException.
                    if (s instanceof InfinitRangeByte) {
                        InfinitRangeByte b = (InfinitRangeByte) s;
                        byte valueByte = b.Value;
                        if (b.Value == b.infinitValue) {

                            int resId = context.getResources().getIdentifier("infinit", "string", context.getPackageName());
                            value = context.getResources().getString(resId);

                        } else {
                            value = Byte.toString(valueByte);
                        }
                    } else
                    if (s instanceof InfinitRangeInt) {

                        // Same sentinel handling as the byte case, for int values.
                        InfinitRangeInt b = (InfinitRangeInt) s;
                        int valueInt = b.Value;

                        if (b.Value == b.infinitValue) {

                            int resId = context.getResources().getIdentifier("infinit", "string", context.getPackageName());
                            value = context.getResources().getString(resId);

                        } else {
                            value = Integer.toString(valueInt);
                        }


                    } else if (s instanceof RangeInt)
                        value = Integer.toString(((RangeInt) s).Value);
                    else if (s instanceof RangeShort)
                        value = Short.toString(((RangeShort) s).Value);
                    else if (s instanceof RangeByte)
                        value = Byte.toString(((RangeByte) s).Value);
                    else if (s instanceof Chaine)
                        value = ((Chaine) s).Value;
                    else if (s instanceof Audio)
                        value = ((Audio) s).Value.getName();
                    else if (s instanceof BoolValue)
                        value = Boolean.toString(((BoolValue) s).Value);


                    // The key is the parameter's own name, unlike the BitField branch, which uses
                    // each bit's name.
                    valuesKey.put("key", key);
                    valuesKey.put("value", value);
                    valuesKey.put("ref_conig", id);

                    sqLiteDatabase.insert("parametre", null, valuesKey);


                }


            }
        }
    }

    /**
     * Reads only the first configuration row found for the card. Its parameter rows are deleted
     * first, then the header row; if the card has no configuration, nothing changes.
     */
    public void removeConfiguration(long refCard) {

        Cursor c = this.sqLiteDatabase.query("confiuration", new String[]{"_id"}, "ref_card=" + refCard, null, null, null, null);

        if (c.getCount() > 0) {

            c.moveToFirst();

            long idConf = c.getLong(0);

            // Guards against a zero or negative id before any delete runs.
            if (idConf > 0) {

                this.sqLiteDatabase.delete("parametre", "ref_conig=" + idConf, null);
                this.sqLiteDatabase.delete("confiuration", "_id=" + idConf, null);
            }

        }
        c.close();
    }

    /**
     * Fills the caller's map with one entry per configuration, keyed by a CMap of header fields
     * and holding a sorted map of parameter key to value. It also appends each parameter key to
     * colsnames the first time it is seen. The join is an inner join, so a configuration with no
     * parameter rows is not returned.
     */
    public void listConfigurations(Map<CMap, Map<String, String>> configurations, List<String> colsnames) {


        // Each result row is one header-parameter pair; columns 13 and 14 are the parameter key
        // and value, and column 15 is nombt.
        Cursor c = this.sqLiteDatabase.query("confiuration c, parametre p", new String[]{" c._id", " c.user", " c.level", " c.lat", " c.lon", " c.date", " c.uid", " c.infos", " c.serial", " c.type", " c.generation", " c.versionFrm", " c.versionFiche", " p.key", " p.value", " c.nombt"}, "c._id = p.ref_conig", null, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return;
        }

        c.moveToFirst();

        long ref_conf = c.getLong(0);

        CMap headers = new CMap();
        // Every header CMap gets sortedField set to "date", both here and in the loop.
        headers.sortedField = "date";
        headers.put("user", c.getString(1));
        headers.put("level", Integer.toString(c.getInt(2)));
        headers.put("lat", Float.toString(c.getFloat(3)));
        headers.put("lon", Float.toString(c.getFloat(4)));
        headers.put("date", Long.toString(c.getLong(5)));
        headers.put("uid", c.getString(6));
        headers.put("infos", c.getString(7));
        headers.put("serial", c.getString(8));
        headers.put("type", c.getString(9));
        headers.put("generation", c.getString(10));
        headers.put("versionFrm", c.getString(11));
        headers.put("versionFiche", c.getString(12));
        headers.put("nombt", c.getString(15));


        // The TreeMap keeps parameter keys in alphabetical order within one configuration.
        Map<String, String> values = new TreeMap<>();
        values.put(c.getString(13), c.getString(14));
        if (!colsnames.contains(c.getString(13)))
            colsnames.add(c.getString(13));

        while (c.moveToNext()) {


            // a new configuration id starts a new entry
            if (c.getLong(0) != ref_conf) {
                configurations.put(headers, values);

                values = new TreeMap<>();
                headers = new CMap();
                ref_conf = c.getLong(0);
                headers.sortedField = "date";
                headers.put("user", c.getString(1));
                headers.put("level", Integer.toString(c.getInt(2)));
                headers.put("lat", Float.toString(c.getFloat(3)));
                headers.put("lon", Float.toString(c.getFloat(4)));
                headers.put("date", Long.toString(c.getLong(5)));
                headers.put("uid", c.getString(6));
                headers.put("infos", c.getString(7));
                headers.put("serial", c.getString(8));
                headers.put("type", c.getString(9));
                headers.put("generation", c.getString(10));
                headers.put("versionFrm", c.getString(11));
                headers.put("versionFiche", c.getString(12));
                headers.put("nombt", c.getString(15));


            }


            values.put(c.getString(13), c.getString(14));
            if (!colsnames.contains(c.getString(13)))
                colsnames.add(c.getString(13));


        }

        // Stores the last group, which the loop never reaches because it only flushes on an id
        // change.
        configurations.put(headers, values);

        c.close();


    }


    /**
     * Adds a licence row pairing this device's ANDROID_ID with the given security string.
     */
    public void addLicence(String security) {

        ContentValues val = new ContentValues();

        val.put("uid", android.provider.Settings.Secure.getString(
                this.context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
        val.put("security", security);

        this.sqLiteDatabase.insert("licences", null, val);
    }

    /**
     * Returns without writing when no card has this MAC. Otherwise it keeps one statistics row per
     * card per month, keyed by the epoch milliseconds of the month's first instant.
     */
    public void updateStats(Statistic stats, String mac) {

        Cursor c = this.sqLiteDatabase.query("card", DbTableCard.COLUMNS_ALL, "mac=?", new String[]{mac}, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return;
        }
        c.moveToFirst();
        long ref_card = c.getLong(0);

        c.close();

        // first day of the current month
        Calendar month = Calendar.getInstance();
        // Sets local midnight on day 1, so every update during the same month matches the same
        // date key.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);

        Cursor cs = this.sqLiteDatabase.query("statistiques", DbTableStatistique.COLUMNS_ALL, "ref_card=" + ref_card + " AND date=" + month.getTimeInMillis(), null, null, null, null);

        // The totals replace the stored counters; they are not added to them.
        ContentValues val = new ContentValues();
        val.put("android", stats.getAndroidTotal());
        val.put("ios", stats.getIosTotal());
        val.put("bluetooth", stats.getBluetoothTotal());
        val.put("bouton", stats.getBoutonTotal());
        val.put("teleco", stats.getTelecoTotal());

        // With no row for this card and month, it inserts one that also carries the key columns;
        // otherwise it updates the existing row in place.
        if (cs.getCount() == 0) {
            val.put("date", month.getTimeInMillis());
            val.put("ref_card", ref_card);
            this.sqLiteDatabase.insert("statistiques", null, val);
        } else {
            this.sqLiteDatabase.update("statistiques", val, "ref_card=" + ref_card + " AND date=" + month.getTimeInMillis(), null);
        }

        cs.close();
    }

}
