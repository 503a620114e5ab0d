/*
 * Names the audiobeacon table and its columns, with the SQL that creates it and the SQL that adds
 * the zone column to an older table.
 */
package fr.zenbefen.blueeo.data.db;

public class DbTableAudioBeacon {
    public static final String TABLE = "audiobeacon";
    public static final String IDBLE = "idble", ID = "id", LENGTH = "length",
            NAME = "name", POSITION = "position", VALIDATED = "validated",
            MAC = "mac", IDCASCADE = "idcascade",
            SERIAL = "serial", ZONE = "idzone", DTMAJ = "dtmaj";
    /**
     * Lists dtmaj before idzone, unlike the create statement, so projections built from this array
     * return columns in this order.
     */
    public static final String[] COLUMNS_ALL = {IDBLE, ID, LENGTH, NAME,
            POSITION, VALIDATED, MAC,
            IDCASCADE, SERIAL, DTMAJ, ZONE};

    /**
     * idble is declared INTEGER primary key, so it aliases the SQLite rowid; length, name, mac and
     * serial are required.
     */
    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + IDBLE + " INTEGER primary key," + ID + " INTEGER null," + LENGTH
            + " INTEGER not null," + NAME + " text not null," + POSITION
            + " INTEGER null," + VALIDATED + " NUMERIC null," + MAC
            + " text not null," + IDCASCADE + " text null," + SERIAL
            + " INTEGER not null," + ZONE
            + " INTEGER null," + DTMAJ
            + " INTEGER  null)";

    /**
     * Adds idzone as nullable, so existing rows get NULL, which matches the create statement.
     */
    public static final String ALTER_ADD_ZONE = "ALTER TABLE " + TABLE + " ADD COLUMN " + ZONE + " INTEGER null";
}
