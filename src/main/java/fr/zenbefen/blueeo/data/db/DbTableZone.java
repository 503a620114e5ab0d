/*
 * Names the zone table, whose locid text column refers to a location by its text key, and the
 * statements that rebuild an older zone table into this form.
 */
package fr.zenbefen.blueeo.data.db;

public class DbTableZone {
    public static final String TABLE = "zone";

    /* Table zone */
    public static final String ID = "id", NAME = "name", LENGTH = "length",
            TYPE = "type", LOCATION = "locid",
            DTMAJ = "dtmaj";

    public static final String[] COLUMNS_ALL = {ID, NAME, LENGTH, TYPE,
            LOCATION, DTMAJ};

    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " INTEGER primary key autoincrement," + NAME
            + " text not null," + LENGTH + " INTEGER not null," + TYPE
            + " text not null," + LOCATION + " TEXT null," + DTMAJ
            + " INTEGER  null)";

    public static final String ALTER_REMOVE_ZONE = "ALTER TABLE " + TABLE
            + " RENAME TO " + TABLE + "_old;";

    /**
     * Adds dtmaj as nullable, which matches the create statement.
     */
    public static final String ALTER_ADD_DTMAJ = "ALTER TABLE " + TABLE
            + " ADD COLUMN " + DTMAJ + " INTEGER null";

    /**
     * An inner join, so only old zones whose idlocation matches a location id are copied, each
     * taking that location's locid; dtmaj is not copied and stays NULL. The join works only while
     * location still has an id column.
     */
    public static final String INSERT_NEW_ZONE = "INSERT INTO " + TABLE + "("
            + ID + ", " + NAME + ", " + LENGTH + ", " + TYPE + ", " + LOCATION
            + ") "
            + "SELECT z." + ID + ", z." + NAME + ", z." + LENGTH + ", z."
            + TYPE + ", l." + DbTableLocation.LOCID + " "
            + "FROM " + TABLE + "_old z, " + DbTableLocation.TABLE + " l "
            + "where z.idlocation = l.id ";

    /**
     * Runs after the copy, so no zone rows are lost.
     */
    public static final String ALTER_DROP_ZONEOLD = "DROP TABLE " + TABLE + "_old;";
}
