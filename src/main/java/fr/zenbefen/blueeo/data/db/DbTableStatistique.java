/*
 * Defines the statistiques table: integer counters named ios, android, teleco, bluetooth and
 * bouton, plus ref_card and date, all required. New profile databases get the table from
 * DATABASE_CREATE, and older ones get it from onUpgrade.
 */
package fr.zenbefen.blueeo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Define how statistiques are stored in database
 */

public class DbTableStatistique {

    public static final String TABLE = "statistiques";

    public static final String ID = BaseColumns._ID;
    public static final String IOS = "ios";
    public static final String ANDROID = "android";
    public static final String TELECO = "teleco";
    public static final String BLUETOOTH = "bluetooth";
    public static final String BOUTON = "bouton";
    public static final String REF_CARD = "ref_card";
    public static final String DATE = "date";

    public static final String[] COLUMNS_ALL = {ID, IOS, ANDROID, TELECO, BLUETOOTH, BOUTON, REF_CARD, DATE};


    /**
     * No column allows NULL, so every insert must supply all seven values besides _id.
     */
    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, "
            + IOS + " integer not null,"
            + ANDROID + " integer not null, "
            + TELECO + " integer not null, "
            + BLUETOOTH + " integer not null, "
            + BOUTON + " integer not null, "
            + REF_CARD + " integer not null, "
            + DATE + " integer not null" +
            "); ";

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Trace: a database at version 7 gets the table, while one at 8 already has it. This SQL
        // is a separate copy of DATABASE_CREATE, so both must change together or upgraded and new
        // databases will differ.
        if (oldVersion < 8) {
            db.execSQL("create table " + TABLE + "("
                    + ID + " integer primary key autoincrement, "
                    + IOS + " integer not null,"
                    + ANDROID + " integer not null, "
                    + TELECO + " integer not null, "
                    + BLUETOOTH + " integer not null, "
                    + BOUTON + " integer not null, "
                    + REF_CARD + " integer not null, "
                    + DATE + " integer not null" +
                    "); ");
        }
    }
}
