/*
 * Opens a separate SQLite database for each profile, holding the configuration and parametre
 * tables. Creation and upgrades are delegated to those table classes, and every writable open
 * turns on foreign key enforcement.
 */
package fr.zenbefen.blueeo.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConfigurationsDbOpenHelper extends SQLiteOpenHelper{

    public static final String DATABASE_NAME_PREFIX = "configurations";
    public static final String DATABASE_NAME_SUFIX = ".db";
    public static final int DATABASE_VERSION = 9;


    public ConfigurationsDbOpenHelper(Context context, String profil) {
        // The profile name goes into the file name: profil A opens configurationsA.db, at version
        // 9.
        super(context, DATABASE_NAME_PREFIX + profil + DATABASE_NAME_SUFIX, null, DATABASE_VERSION);
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement per connection and off by default, so it is set on
        // each writable open; read-only opens skip it.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created before its index, because an index needs its table to exist.
        db.execSQL(DbTableConfiguration.DATABASE_CREATE);
        db.execSQL(DbTableConfiguration.DATABASE_CREATE_INDEX);
        db.execSQL(DbTableParametre.DATABASE_CREATE);
        db.execSQL(DbTableParametre.DATABASE_CREATE_INDEX);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table class checks oldVersion itself; for example, from version 5 the configuration
        // step adds nombt, and then both steps create their indexes.
        DbTableConfiguration.onUpgrade(db, oldVersion, newVersion);
        DbTableParametre.onUpgrade(db, oldVersion, newVersion);
    }

}
