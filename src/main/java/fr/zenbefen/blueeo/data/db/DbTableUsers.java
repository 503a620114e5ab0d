/*
 * Names the userdata table, with login, password and level columns, and its create statement,
 * which ProfilDbOpenHelper runs on a new database.
 */
package fr.zenbefen.blueeo.data.db;

import android.provider.BaseColumns;

public class DbTableUsers {
        public static final String TABLE_USER = "userdata";

        public static final String USER_ID = BaseColumns._ID;
        public static final String USER_LOGIN = "login";
        public static final String USER_PASSWORD = "pwd";
        /**
         * The level is stored as text rather than integer, so sorting or comparing it in SQL uses
         * string order.
         */
        public static final String USER_NIVEAU = "lvl";

        public static final String[] COLUMNS_ALL = { USER_ID, USER_LOGIN, USER_PASSWORD,
        USER_NIVEAU };


        public static final String DATABASE_USER_CREATE = "create table " + TABLE_USER + "("
                + USER_ID + " integer primary key autoincrement, "
                + USER_LOGIN + " text not null,"
                + USER_PASSWORD + " text not null, "
                + USER_NIVEAU + " text not null" +
                "); ";



}
