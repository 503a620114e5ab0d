/*
 * Names the card table with id, mac and bdd columns, its create SQL and the upgrade step that adds
 * bdd.
 */
package fr.zenbefen.blueeo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Define how cards are stored in database
 */
public class DbTableCard {
    public static final String TABLE = "card";

    public static final String ID = BaseColumns._ID;


    public static final String MAC = "mac";
    public static final String BDD = "bdd";


    public static final String[] COLUMNS_ALL = {ID, MAC, BDD};


    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, "
            + MAC + " text not null,"
            + BDD + " text not null ); ";

    /**
     * Reads only oldVersion: any database below 9 gains bdd as a nullable column with NULL in
     * existing rows, whereas a newly created table declares it not null.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE "+TABLE+" ADD COLUMN "+BDD+" text null");

        }
    }
}
