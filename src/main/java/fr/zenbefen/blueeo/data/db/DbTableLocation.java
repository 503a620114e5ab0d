/*
 * Names the location table, keyed by the text column locid, and three statements that rebuild it:
 * rename it to location_old, copy its rows, then drop the old table.
 */
package fr.zenbefen.blueeo.data.db;

public class DbTableLocation {
    public static final String TABLE = "location";

    public static final String LOCID = "locid", LOCNAME = "locname",
            LATITUDE = "latitude", LONGITUDE = "longitude";

    public static final String[] COLUMNS_ALL = {LOCID, LOCNAME, LATITUDE,
            LONGITUDE};

    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + LOCID + " text primary key," + LOCNAME + " text not null,"
            + LATITUDE + " REAL null," + LONGITUDE + " REAL null)";


    public static final String ALTER_REMOVE_LOCATION = "ALTER TABLE "
            + TABLE
            + " RENAME TO "
            + TABLE + "_old;";

    /**
     * Reads from location_old, so it must run after the rename and after DATABASE_CREATE has made
     * the new table; the old table must already have all four columns.
     */
    public static final String INSERT_NEW_LOCATION = "INSERT INTO " + TABLE
            + "(" + LOCID + ", " + LOCNAME + ", " + LATITUDE + ", "
            + LONGITUDE + ") SELECT " + LOCID + ", " + LOCNAME + ", "
            + LATITUDE + ", " + LONGITUDE + " FROM  " + TABLE + "_old ";

    /**
     * Must run last, after the copy, or the rows are lost.
     */
    public static final String ALTER_DROP_LOCOLD = "DROP TABLE " + TABLE + "_old;";
}
