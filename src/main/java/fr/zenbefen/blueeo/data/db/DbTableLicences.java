/*
 * Names the licences table, with security and uid text columns, and creates it for databases older
 * than version 7.
 */
package fr.zenbefen.blueeo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DbTableLicences {
    public static final String TABLE = "licences";

    public static final String ID = BaseColumns._ID;


    public static final String SECURITY = "security";
    public static final String UID = "uid";

    /**
     * Package-private, unlike the other column arrays, so only code in this package can read it.
     */
    static final String[] COLUMNS_ALL = {ID, SECURITY, UID};


    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, "
            + SECURITY + " text not null,"
            + UID + " text not null); ";

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Repeats DATABASE_CREATE as its own literal, so any change to the create statement must
        // be made here too, or upgraded and new databases will differ.
        if (oldVersion < 7)
            db.execSQL("create table " + TABLE + "(" + ID
                    + " integer primary key autoincrement, " + SECURITY
                    + " text not null," + UID + " text not null); ");
    }
}
