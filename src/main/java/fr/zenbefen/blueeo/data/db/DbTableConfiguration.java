/*
 * Defines the confiuration table, spelled that way in SQL, with its columns, create statement,
 * index on ref_card and the steps that bring older databases to version 9.
 * ConfigurationsDbOpenHelper runs DATABASE_CREATE and then DATABASE_CREATE_INDEX on a new
 * database, and onUpgrade on an older one.
 */
package fr.zenbefen.blueeo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
*
*
* Define how Configurations are stored in database
*
*/
public class DbTableConfiguration {
    public static final String TABLE = "confiuration";

    public static final String ID = BaseColumns._ID;


    public static final String TYPE = "type";
    public static final String GENERATION = "generation";
    public static final String SERIAL = "serial";
    public static final String VERSIONFRM = "versionFrm";
    public static final String VERSIONFICHE = "versionFiche";
    public static final String USER = "user";
    public static final String LEVEL = "level";
    public static final String LATITUDE = "lat";
    public static final String LONITUDE = "lon";
    public static final String DATE = "date";
    public static final String UID = "uid";
    public static final String INFOS = "infos";
    /**
     * Declared as bool in SQL; SQLite accepts that type name and stores the values with numeric
     * affinity.
     */
    public static final String TRANSMITTED = "transmitted";

    public static final String REF_CARD = "ref_card";
    public static final String NOMBT = "nombt";

    public static final String[] COLUMNS_ALL = {ID, TYPE, GENERATION, SERIAL,
            VERSIONFRM, VERSIONFICHE,
            USER, LEVEL, LATITUDE, LONITUDE, DATE, UID, INFOS, TRANSMITTED, REF_CARD, NOMBT};

    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, " + TYPE
            + " text not null," + GENERATION + " text not null," + SERIAL
            + " text not null," + VERSIONFRM + " text not null,"
            + VERSIONFICHE + " text not null," + USER + " text not null,"
            + LEVEL + " integer not null," + LATITUDE + " real null,"
            + LONITUDE + " real null," + DATE + " integer not null,"
            + UID + " text not null," + INFOS + " text null," + TRANSMITTED
            + " bool not null, " + REF_CARD + " integer not null, " + NOMBT + " text null" + "); ";
    /**
     * Uses if not exists, so running it during an upgrade of a database that already has this
     * index has no effect.
     */
    public static final String DATABASE_CREATE_INDEX = "create index if not exists " + "indx_table_card" + " on " + TABLE + "(" + REF_CARD + ")";

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Trace from version 5: nombt is added, oldVersion becomes 6 and then the index is
        // created; from 6, 7 or 8 only the index step runs.
        if (oldVersion < 6) {
            // The literal table and column names here must stay equal to TABLE and NOMBT; the new
            // column is nullable, so existing rows get NULL.
            db.execSQL("ALTER TABLE confiuration ADD COLUMN nombt text null");

            oldVersion = 6;
        }
        if (oldVersion < 9) {
            db.execSQL(DATABASE_CREATE_INDEX);

        }
    }
}
