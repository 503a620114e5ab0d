/*
 * Stores beacon names by language, one row per text, each carrying the idble of its beacon, plus
 * an index on idble that MyMovEODbOpenHelper creates along with the table.
 */
package fr.zenbefen.blueeo.data.db;

public class DbTableMyMovEOName {
    public static final String TABLE = "beaconname";
    public static final String ID = "id",
            IDBLE = "idble", LANG = "lang",
            TEXT = "text";
    public static final String[] COLUMNS_ALL = {ID, LANG, TEXT, IDBLE};

    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + ID + " integer primary key autoincrement, "
            + LANG + " text not null,"
            + TEXT + " text not null,"
            + IDBLE + " INTEGER  not null)";
    /**
     * The same index name is used in DbTableConfiguration; the two tables live in different
     * database files, so the names do not collide.
     */
    public static final String DATABASE_CREATE_INDEX = "create index if not exists " + "indx_table_card" + " on " + TABLE + "(" + IDBLE + ")";

}
