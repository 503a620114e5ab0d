/*
 * Defines the beacon table of the mymoveo database with an integer idble key, serial, lang and
 * dtmaj; its table name, audiobeacon, is also used by DbTableAudioBeacon.
 */
package fr.zenbefen.blueeo.data.db;

public class DbTableMyMovEOBeacon {
    public static final String TABLE = "audiobeacon";
    public static final String IDBLE = "idble" , SERIAL = "serial", LANG = "lang",
            DTMAJ = "dtmaj";
    public static final String[] COLUMNS_ALL = {IDBLE, SERIAL, LANG, DTMAJ};

    public static final String DATABASE_CREATE = "create table " + TABLE + "("
            + IDBLE + " INTEGER primary key,"
            + SERIAL + " INTEGER not null,"
            + LANG + " text null,"
            + DTMAJ + " INTEGER  null)";
}
