/*
 * Defines the parametre table of key and value text pairs, each tied to a configuration row
 * through the integer column ref_conig, with an index on that column.
 */
package fr.zenbefen.blueeo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Define how parametres are stored in database
 */

public class DbTableParametre {
    public static final String TABLE = "parametre";

    public static final String ID = BaseColumns._ID;
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String REF_CONFIG = "ref_conig";



    public static final String[] COLUMNS_ALL = { ID, KEY, VALUE, REF_CONFIG};



    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, "
            + KEY +" text not null,"
            + VALUE + " text not null, "
            + REF_CONFIG +" integer not null" +
            "); ";

    /**
     * The index on ref_conig lets rows for one configuration be found without scanning the whole
     * table.
     */
    public static final String DATABASE_CREATE_INDEX = "create index if not exists " + "indx_param_config" + " on " + TABLE + "(" + REF_CONFIG + ")";

    /**
     * Only databases below version 9 get the index here, and if not exists makes a repeated run
     * harmless.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            db.execSQL(DATABASE_CREATE_INDEX);

        }
    }
}
