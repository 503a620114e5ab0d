/*
 * Opens mymoveo.db at version 1 and creates its beacon table, its beacon name table and the name
 * index; writable opens turn on foreign key enforcement. The injectable constructor lets the
 * dependency graph build the helper from a Context.
 */
package fr.zenbefen.blueeo.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.inject.Inject;

public class MyMovEODbOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mymoveo.db";
    public static final int DATABASE_VERSION = 1;

    @Inject
    public MyMovEODbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbTableMyMovEOBeacon.DATABASE_CREATE);
        db.execSQL(DbTableMyMovEOName.DATABASE_CREATE);
        db.execSQL(DbTableMyMovEOName.DATABASE_CREATE_INDEX);
    }



    /**
     * Empty because no version after 1 exists; raising DATABASE_VERSION without adding code here
     * leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
