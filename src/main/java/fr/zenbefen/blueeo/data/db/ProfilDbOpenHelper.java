/*
 * Opens profil.db at version 9, holding the user, card, statistics and licence tables. onCreate
 * builds all four tables for a new file, and onUpgrade brings older files forward through the
 * table classes.
 */
package fr.zenbefen.blueeo.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQL DbOpenHelper for table profil
 *
 */
public class ProfilDbOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "profil.db";
    public static final int DATABASE_VERSION = 9;
    private final Context context;

    public ProfilDbOpenHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        context = ctx;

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
        db.execSQL(DbTableUsers.DATABASE_USER_CREATE);
        db.execSQL(DbTableCard.DATABASE_CREATE);
        db.execSQL(DbTableStatistique.DATABASE_CREATE);
        db.execSQL(DbTableLicences.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Trace from version 6: licences (below 7) and statistiques (below 8) are created and card
        // gains bdd; from 8, only bdd is added.
        DbTableLicences.onUpgrade(db, oldVersion, newVersion);
        DbTableStatistique.onUpgrade(db, oldVersion, newVersion);
        if (oldVersion < 9) {
            // The outer check repeats the one inside DbTableCard.onUpgrade, which ignores the
            // newVersion of 8 passed here.
            DbTableCard.onUpgrade(db, oldVersion, 8);
        }
    }

}
