/*
 * Migrates a legacy SQLite file named blueeo.db into the app's profile and config databases on a
 * background thread, and moves configuration rows dated before the current month into separate
 * databases keyed by date. doInBackground opens each database once, only to learn its file path,
 * and starts the migration only when blueeo.db sits beside the profile file. initFromBlueEODBV8
 * copies the legacy file over both targets, removes duplicate configurations and stamps card rows.
 * It then hands each older row to insertConfig, which keeps one open DbDataSource per formatted
 * date in dbPool. Finally it deletes the migrated rows, drops the tables each copy does not use,
 * and backs up the directory. Progress and completion reach the PostInitialisation callback on the
 * UI thread.
 */
package fr.zenbefen.blueeo.data.repository.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import fr.zenbefen.blueeo.data.db.DbTableConfiguration;
import fr.zenbefen.blueeo.data.db.DbTableParametre;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Initialise les bases de données à partir de la base de la V8
 */
public class DbInitialiser extends AsyncTask<Void, Integer, Void> {
    private static String TAG = DbInitialiser.class.getName();
    private final Context context;
    private final ParametreDataMapper parametreDataMapper;
    private final PostInitialisation postInitialisation;

    /**
     * Open config sources keyed by the DbDataSource.DATE string of a row's date. insertConfig
     * fills it lazily so each target database is opened once per run, and the finally block of
     * initFromBlueEODBV8 closes every entry.
     */
    private final Map<String, DbDataSource> dbPool = new HashMap<>();

    /**
     * The drops run after migration: the config copy loses userdata, statistiques and card, and
     * the profile copy loses parametre and confiuration, so the two identical copies of the legacy
     * file end up with separate table sets.
     */
    private String dropConfig = "DROP TABLE confiuration";
    private String dropParam = "DROP TABLE parametre";
    private String dropCard = "DROP TABLE card";
    private String dropStats = "DROP TABLE statistiques";
    private String dropUsers = "DROP TABLE userdata";


    // DELETE DOUBLON IN PARAMETER
    private String deleteDoublonParamSQL = "delete from parametre where ref_conig in ("
            + "   select c._id    from confiuration c    where ref_card in    ("
            + "       select ref_card        from confiuration        group by ref_card        having count(*) > 1    )"
            + "   and date <>    (       select MAX(date)        from confiuration"
            + "        where ref_card = c.ref_card    ) ) ";

    // DELETE DOUBLON IN CONFIG
    private String deleteDoublonConfigSQL = "delete from confiuration where _id in ("
            + "   select c._id    from confiuration c    where ref_card in    ("
            + "       select ref_card        from confiuration        group by ref_card        having count(*) > 1    )"
            + "   and date <>    (       select MAX(date)        from confiuration"
            + "        where ref_card = c.ref_card    ) ) ";


    /**
     * Only stores collaborators; no file or database work happens until the task executes.
     */
    public DbInitialiser(Context context, ParametreDataMapper parametreDataMapper, PostInitialisation postInitialisation) {
        this.context = context;
        this.parametreDataMapper = parametreDataMapper;
        this.postInitialisation = postInitialisation;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // This source is built without a date and is opened only to read each database's file
        // path. Opening can create the file, which is why both files are deleted before the legacy
        // file is copied over them.
        DbDataSource dbDataSource = new DbDataSource(context, parametreDataMapper);

        DbDataSource.DATABASE profil = DbDataSource.DATABASE.PROFIL;
        dbDataSource.open(profil);
        File profilBDD = new File(dbDataSource.sqLiteDatabase.getPath());
        dbDataSource.close(profil);

        DbDataSource.DATABASE config = DbDataSource.DATABASE.CONFIG;
        dbDataSource.open(config);
        File configBDD = new File(dbDataSource.sqLiteDatabase.getPath());
        dbDataSource.close(config);

        // The legacy file is looked for in the profile database's directory. When it is absent
        // nothing is migrated, but onPostExecute still notifies the callback.
        File v8 = new File(profilBDD.getParentFile(), "blueeo.db");
        if (v8.exists()) {
            profilBDD.delete();
            configBDD.delete();
            initFromBlueEODBV8(profilBDD, configBDD, v8);
        }
        return null;
    }

    /**
     * Runs synchronously on the calling thread. A failed copy is logged and processing goes on.
     * Everything after the copy sits in one try block, so the first failure skips the remaining
     * steps while the finally block still closes every source opened.
     */
    public void initFromBlueEODBV8(File profilBDD, File configBDD, File v8) {
        // reglage du l'heure et de la date
        Calendar unMois = Calendar.getInstance();
        // The cutoff is midnight on the first day of the current month. Milliseconds are not
        // reset, so on the 17th at 14:05:33.250 the cutoff becomes the 1st at 00:00:00.250.
        unMois.set(Calendar.DAY_OF_MONTH, 1);
        unMois.set(Calendar.HOUR_OF_DAY, 0);
        unMois.set(Calendar.MINUTE, 0);
        unMois.set(Calendar.SECOND, 0);

        Log.v(TAG, "Date : " + unMois.getTime());
        File dirEO = v8.getParentFile();

        // Copier les bases de données
        try {
            // Removes every other file in the directory, including journal files left by the
            // earlier opens, so only blueeo.db remains before it is copied twice. If listFiles
            // returns null, the exception is caught below and the copies are skipped.
            for (File f : dirEO.listFiles()) {
                if (!f.getPath().equalsIgnoreCase(v8.getPath())) {
                    FileUtils.deleteQuietly(f);
                }
            }
            // Both targets start as byte-identical copies of the legacy database.
            FileUtils.copyFile(v8, profilBDD);
            FileUtils.copyFile(v8, configBDD);
        } catch (Throwable throwable) {
            Log.e(TAG, "Erreur durant l'initialisation de la BDD", throwable);
        }

        DbDataSource dbDataSourceConfig = null;
        DbDataSource dbDataSourceProfil = null;
        try {


            // effacer les doublons dans la bases de données
            String dateDuJour = DbDataSource.DATE.format(new Date());
            // Both sources get today's formatted date, the same key later written into every
            // card's bdd column.
            dbDataSourceConfig = new DbDataSource(context, parametreDataMapper, dateDuJour);
            DbDataSource.DATABASE db = DbDataSource.DATABASE.CONFIG;
            dbDataSourceConfig.open(db);

            dbDataSourceProfil = new DbDataSource(context, parametreDataMapper, dateDuJour);
            DbDataSource.DATABASE profilDB = DbDataSource.DATABASE.PROFIL;
            dbDataSourceProfil.open(profilDB);

            // For each ref_card with more than one confiuration row, this removes the parametre
            // rows of every configuration not at that card's latest date, then those
            // configurations. Parametre goes first because its subquery reads confiuration.
            // Example: card 5 with rows dated 100 and 200 keeps only the row dated 200; two rows
            // sharing the latest date both stay.
            dbDataSourceConfig.sqLiteDatabase.execSQL(deleteDoublonParamSQL);
            dbDataSourceConfig.sqLiteDatabase.execSQL(deleteDoublonConfigSQL);



            // recuperer la première version de la BDD
            ContentValues value = new ContentValues();
            value.put("bdd", dateDuJour);
            // Every card first gets today's key. Cards with configurations before the cutoff are
            // then overwritten with the key of each row's date, so the row read last for a card
            // wins; the query has no ordering.
            dbDataSourceProfil.sqLiteDatabase.update("card", value, null, null);
            // The cutoff millis are concatenated into the where clause. Column 10 is the one
            // insertConfig copies as date, and column 14 the one it copies as ref_card.
            Cursor cursor = dbDataSourceConfig.sqLiteDatabase.query("confiuration", DbTableConfiguration.COLUMNS_ALL, "date < "+unMois.getTimeInMillis(), null, null, null, null);

            // passage a la première donnée (without any, only the clean-up below runs)
            if (cursor.moveToFirst()) {
            // The first row is handled outside the loop so the loop can advance with moveToNext.
            // Progress counts this row but publishes nothing for it.
            int refCard = cursor.getInt(14);
            long tsFirstEntry = cursor.getLong(10);
            String bdd = DbDataSource.DATE.format(new Date(tsFirstEntry));

            value = new ContentValues();
            value.put("bdd", bdd);
            dbDataSourceProfil.sqLiteDatabase.update("card", value, "_id="+refCard, null);

            insertConfig(cursor, dbDataSourceConfig);

            int progress = 1;
            while (cursor.moveToNext()) {
                progress++;
                // recuperation de la carte et mise à jour de ces informations
                refCard = cursor.getInt(14);
                tsFirstEntry = cursor.getLong(10);
                bdd = DbDataSource.DATE.format(new Date(tsFirstEntry));
                Log.v(TAG, "initialisation " + progress+"/"+cursor.getCount());
                // Percentage of rows done, truncated: row 3 of 8 gives 100*3/8.0 = 37.5, sent as
                // 37. The last row sends 100.
                publishProgress((int)(100*progress/(float)cursor.getCount()));
                value = new ContentValues();
                value.put("bdd", bdd);
                dbDataSourceProfil.sqLiteDatabase.update("card", value, "_id="+refCard, null);
                insertConfig(cursor, dbDataSourceConfig);
            }
            }
            cursor.close();

            // The migrated rows leave the source only once the cursor over them is closed.
            dbDataSourceConfig.sqLiteDatabase.delete("parametre", "ref_conig in (select _id from confiuration where date < "+unMois.getTimeInMillis()+")", null);
            // This delete runs after the parametre delete, whose subquery needs these rows to find
            // the old ids; the reverse order would leave orphan parametre rows.
            dbDataSourceConfig.sqLiteDatabase.delete("confiuration", "date < "+unMois.getTimeInMillis(), null);

            // nettoyage
            dbDataSourceConfig.sqLiteDatabase.execSQL(dropUsers);
            dbDataSourceConfig.sqLiteDatabase.execSQL(dropStats);
            dbDataSourceConfig.sqLiteDatabase.execSQL(dropCard);

            // The profile copy keeps card but not the configuration tables, which now live in the
            // config and per-date databases.
            dbDataSourceProfil.sqLiteDatabase.execSQL(dropParam);
            dbDataSourceProfil.sqLiteDatabase.execSQL(dropConfig);

            try {
                // faire la copie de la sauvgarde de la base de données de la V8
                // backup de la base de données de la V8
                final int KITKAT = 19;
                int currentapiVersion = Build.VERSION.SDK_INT;
                File backupDst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backup_blueeo");
                // From API 19 the backup goes to public Documents/backup_blueeo, below that to
                // Downloads/backup_blueeo.
                if (currentapiVersion >= KITKAT) {
                    backupDst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "backup_blueeo");
                }
                if (!backupDst.exists()) {
                    backupDst.mkdirs();
                }
                // The whole directory is backed up, already-migrated databases included. blueeo.db
                // is deleted only after the copy succeeds, so a failed backup leaves it in place
                // and a later run of this task would redo the whole migration.
                FileUtils.copyDirectory(dirEO, backupDst);
                FileUtils.deleteQuietly(v8);

            } catch (Throwable throwable) {
                Log.e(TAG, "Erreur durant l'initialisation de la BDD", throwable);
            }

        } catch (Throwable throwable) {
            Log.e(TAG, "Erreur durant l'initialisation de la BDD", throwable);
        } finally {
            // Null checks cover a failure before either source was constructed.
            if (dbDataSourceConfig!=null){
                dbDataSourceConfig.close(DbDataSource.DATABASE.CONFIG);
            }
            if (dbDataSourceProfil!=null){
                dbDataSourceProfil.close(DbDataSource.DATABASE.PROFIL);
            }
            // Every pooled source was opened as CONFIG in insertConfig, so each is closed with the
            // same database type.
            for(DbDataSource d : dbPool.values()){
                d.close(DbDataSource.DATABASE.CONFIG);
            }
        }
    }

    /**
     * Copies one confiuration row and its parametre rows into the database for that row's date.
     * The caller removes them from the source afterwards, so what stays there is the current month
     * only.
     */
    private void insertConfig(Cursor cursor, DbDataSource dbDataSourceConfig) {
        // on recupere la date
        long configTS = cursor.getLong(10);

        // The date key decides which database receives the row; rows whose keys format the same
        // share one pooled source.
        final String date = DbDataSource.DATE.format(new Date(configTS));

        DbDataSource dbDataSource = dbPool.get(date);
        if (dbDataSource == null) {
            dbDataSource = new DbDataSource(context, parametreDataMapper, date);
            dbDataSource.open(DbDataSource.DATABASE.CONFIG);
            dbPool.put(date, dbDataSource);
        }

        ContentValues value;

        // Récuperation des données
        value = new ContentValues();

        // recuperer le type de la configuration
        value.put("type", cursor.getString(1));

        // la génération
        value.put("generation", cursor.getString(2));

        // le numero de série
        value.put("serial", cursor.getString(3));

                // la versionFirmware
        value.put("versionFrm", cursor.getString(4));
        // la versionChematique
        value.put("versionFiche", cursor.getString(5));
        // user name
        value.put("user", cursor.getString(6));
        // niveau de la configuration
        value.put("level", cursor.getInt(7));

        // latitude
        value.put("lat", cursor.getDouble(8));
        // longitude
        value.put("lon", cursor.getDouble(9));

        // configTS
        value.put("date", cursor.getLong(10));
        // telid
        value.put("uid", cursor.getString(11));


        // Columns 1 to 15 are copied by position into named columns. Column 0, the source _id, is
        // not copied, so the target assigns a new id.
        value.put("infos", cursor.getString(12));

        // transmitted
        value.put("transmitted", cursor.getInt(13));

        value.put("ref_card", cursor.getInt(14));

        value.put("nombt", cursor.getString(15));
        // ajouter l'enregistrement et recuperer l'id

        long id = dbDataSource.sqLiteDatabase.insert("confiuration", null, value);


        // copier tous les paramètres
        Cursor cursorPara = dbDataSourceConfig.sqLiteDatabase.query("parametre", DbTableParametre.COLUMNS_ALL, "ref_conig="+cursor.getLong(0), null, null, null, null);
        // Parametre rows are read from the source by the old _id in column 0. They are reattached
        // to the id returned by insert, which is -1 if that insert failed.
        while (cursorPara.moveToNext()) {
            value = new ContentValues();
            value.put("key", cursorPara.getString(1));
            value.put("value", cursorPara.getString(2));
            value.put("ref_conig", id);
            dbDataSource.sqLiteDatabase.insert("parametre", null, value);
        }
        cursorPara.close();

        // Deletion is left to the caller, after every copy, so a failure while copying leaves the
        // source rows in place.


    }

    /**
     * Runs on the main thread after doInBackground, including when the migration was skipped or
     * failed, since every error is caught.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // on a fini de creer la base de donnée
        postInitialisation.onPostInit();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first published value is forwarded; each publishProgress call sends one.
        postInitialisation.onProgressInit(values[0]);
    }


    /**
     * Implemented by the caller. Both methods are called on the main thread by AsyncTask.
     */
    public interface PostInitialisation {
        void onProgressInit(Integer progress);

        void onPostInit();
    }

}
