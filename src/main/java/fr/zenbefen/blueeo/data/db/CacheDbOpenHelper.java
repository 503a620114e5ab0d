package fr.zenbefen.blueeo.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens cache.db, the local cache of locations, zones and audio beacons.
 */
public class CacheDbOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "cache.db";
    /**
     * Version 1 of a new file, created with the current schema: the ALTER_ and INSERT_ steps of
     * the DbTable classes upgrade older schemas that never lived in this file, so onUpgrade is
     * empty.
     */
    public static final int DATABASE_VERSION = 1;

    public CacheDbOpenHelper(Context context) {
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
        db.execSQL(DbTableLocation.DATABASE_CREATE);
        db.execSQL(DbTableZone.DATABASE_CREATE);
        db.execSQL(DbTableAudioBeacon.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
