/*
 * Stores MyMovEO beacons and their localized names in two SQLite tables, audiobeacon and
 * beaconname, linked by idble. open gets a writable database from the helper and keeps it in
 * sqliteOptional, and close clears it. The public database methods return null, absent or an empty
 * list while it is absent. updateMyMovEOBeacon inserts through createMyMovEOBeacon when
 * getMyMovEOByIdble finds nothing; otherwise it rewrites the beacon row and replaces all its name
 * rows. getMyMovEOBeaconByTime reloads each match through getMyMovEOByIdble so the names come with
 * it.
 */
package fr.zenbefen.blueeo.data.repository.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.data.db.DbTableMyMovEOBeacon;
import fr.zenbefen.blueeo.data.db.DbTableMyMovEOName;
import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * This class is an implementation of {@link MyMovEODataStore} based on SQLite
 * database.
 */
public class MyMovEODbDataStore implements MyMovEODataStore {

	private static final String TAG = MyMovEODbDataStore.class.getName();
	private final Context context;
	private final MyMovEODbOpenHelper myMovEODbOpenHelper;
	/**
	 * Present only between open and close. The private helpers call get() on it directly, so they
	 * must only run from public methods that have already checked it.
	 */
	private Optional<SQLiteDatabase> sqliteOptional = Optional.absent();

	/**
	 * Constructs a {@link MyMovEODbDataStore}.
	 *
	 * @param context                     The context.
	 * @param myMovEODbOpenHelper The database helper contract use to create the database.
	 */
	@Inject
	public MyMovEODbDataStore(Context context, MyMovEODbOpenHelper myMovEODbOpenHelper) {
		this.context = context;
		this.myMovEODbOpenHelper = myMovEODbOpenHelper;
	}

	@Override
    public boolean isOpened() {
		return false;
	}

    @Override
	public void open() throws SQLException {
		try {
			// The helper creates or upgrades the schema as needed. This try block throws only
			// unchecked exceptions, which lets the plain rethrow compile under a method declaring
			// SQLException.
			SQLiteDatabase writableDatabase = myMovEODbOpenHelper.getWritableDatabase();
			Log.v(TAG, "DB Path : "+writableDatabase.getPath());
			sqliteOptional = Optional.of(writableDatabase);
		} catch (Exception sQLiteException) {
            // A failure whose message mentions a downgrade is replaced by an SQLException with a
            // fixed message; any other is rethrown unchanged.
            if (sQLiteException.getMessage().contains("downgrade")){
                throw new SQLException("Thanks to upgrade your SDK Version");
            }else {
                throw sQLiteException;
            }
		}
	}

	@Override
	public void close() {
		// Closing the helper closes the database it handed out, so the optional is reset to keep
		// later calls from using it.
		myMovEODbOpenHelper.close();
		sqliteOptional = Optional.absent();

	}

	private void copydDB() {
		final String path = getPath();
		if (path != null) {
			final String exportDBName = "mymoveo.db";
			Log.v(TAG, "exportDBName " + exportDBName);

			FileOutputStream output;
			try {
				final File exportedDB = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File destDBPath = new File(exportedDB, exportDBName);
				if (destDBPath.exists()) {
					destDBPath.delete();
				}
				output = new FileOutputStream(destDBPath);
				FileInputStream dbPath = new FileInputStream(new File(path));
				byte[] buffer = new byte[1024];
				int len;
				while ((len = dbPath.read(buffer)) > 0) {
					output.write(buffer, 0, len);
				}
				dbPath.close();
				output.flush();
				output.close();
				Log.v(TAG, "DB Copied ok");
			} catch (Exception e) {
				Log.e(TAG, "erreur innatendue ", e);
			}

		}
	}

	@Override
	public MyMovEOBeacon createMyMovEOBeacon(MyMovEOBeacon beacon) {
		if (!sqliteOptional.isPresent()) {
			return null;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("idble", beacon.getIdble());
		contentValues.put("serial", beacon.getSerial());
		contentValues.put("lang", beacon.getDefaultLanguage());
		// dtmaj holds the beacon's date as epoch millis, the value getMyMovEOBeaconByTime filters
		// on.
		contentValues.put("dtmaj", beacon.getDtMaj().getTime());
		sqliteOptional.get().insert("audiobeacon", null, contentValues);
		for (MyMovEOName saveName : beacon.getNoms()) {
			createLocalName(saveName, beacon);
		}
		return beacon;
	}

	@Override
	public Optional<MyMovEOBeacon> getMyMovEOByIdble(Long idble) {
		if (!sqliteOptional.isPresent()) {
			return Optional.absent();
		}
		// The idble is concatenated as a number. If no row exists, the beaconname table is not
		// queried.
		Cursor query = sqliteOptional.get().query("audiobeacon", DbTableMyMovEOBeacon.COLUMNS_ALL, "idble=" + idble, null, null, null, null);
		if (query.getCount() == 0) {
			query.close();
			return Optional.absent();
		}
		query.moveToFirst();
		MyMovEOBeacon returnBeacon = cursorToMyMovEOBeacon(query);
		query.close();
		// Every name row for the beacon is appended to its noms list; a beacon without names is
		// still returned.
		query = sqliteOptional.get().query("beaconname", DbTableMyMovEOName.COLUMNS_ALL, "idble=" + idble, null, null, null, null);
		if (query.getCount() == 0) {
			query.close();
			return Optional.of(returnBeacon);
		}
		query.moveToFirst();
		MyMovEOName name = cursorToMyMovEOName(query);
		returnBeacon.getNoms().add(name);
		while (query.moveToNext()) {
			name = cursorToMyMovEOName(query);
			returnBeacon.getNoms().add(name);
		}
		query.close();
		return Optional.of(returnBeacon);
	}

	@Override
	public MyMovEOBeacon updateMyMovEOBeacon(MyMovEOBeacon beacon) {
		if (!sqliteOptional.isPresent()) {
			return null;
		}
		Optional<MyMovEOBeacon> myMovEOByIdble = getMyMovEOByIdble(beacon.getIdble());
		if (!myMovEOByIdble.isPresent()) {
			return createMyMovEOBeacon(beacon);
		}
		MyMovEOBeacon myMovEOBeacon = updateLocalBeacon(beacon);
		if (myMovEOBeacon == null) {
			return null;
		}
		// updateLocalBeacon returns its argument, so myMovEOBeacon is the same object as beacon.
		// The names are copied first because clearNames empties that very list; without the copy
		// the loop would see nothing.
		List<MyMovEOName> cloneNoms = new ArrayList<>(beacon.getNoms());
		clearNames(myMovEOBeacon);
		for (MyMovEOName saveName : cloneNoms) {
			createLocalName(saveName, myMovEOBeacon);
			// Each name is written as a new row and put back into the list clearNames emptied.
			myMovEOBeacon.getNoms().add(saveName);
		}
		return myMovEOBeacon;
	}

	@Override
	public Integer updateMyMovEOBeacons(Collection<MyMovEOBeacon> beacons) {
		for (MyMovEOBeacon beacon : beacons) {
			updateMyMovEOBeacon(beacon);
		}
		return 0;
	}

	@Override
	public List<MyMovEOBeacon> getMyMovEOBeaconByTime(Long timeStamp) {
		if (!sqliteOptional.isPresent()) {
			return Collections.emptyList();
		}
		// Inclusive lower bound: a beacon updated exactly at timeStamp is returned.
		Cursor query = sqliteOptional.get().query("audiobeacon", DbTableMyMovEOBeacon.COLUMNS_ALL, "dtmaj>=" + timeStamp, null, null, null, null);
		if (query.getCount() == 0) {
			query.close();
			return Collections.emptyList();
		}
		List<MyMovEOBeacon> returnBeacons = new ArrayList<>();
		query.moveToFirst();
		MyMovEOBeacon cursorToMyMovEOBeacon = cursorToMyMovEOBeacon(query);
		// Each match is reloaded by idble to gather its names, costing two extra queries per
		// beacon.
		MyMovEOBeacon myMovEOByIdble = getMyMovEOByIdble(cursorToMyMovEOBeacon.getIdble()).get();
		returnBeacons.add(myMovEOByIdble);
		while (query.moveToNext()) {
			MyMovEOBeacon cursorToMyMovEO2Beacon = cursorToMyMovEOBeacon(query);
			MyMovEOBeacon myMov2EOByIdble = getMyMovEOByIdble(cursorToMyMovEO2Beacon.getIdble()).get();
			returnBeacons.add(myMov2EOByIdble);
		}
		query.close();
		return returnBeacons;
	}

	private void clearNames(MyMovEOBeacon beacon) {
		sqliteOptional.get().delete("beaconname", "idble=" + beacon.getIdble(), null);
		beacon.getNoms().clear();
	}

	private MyMovEOBeacon updateLocalBeacon(MyMovEOBeacon beacon) {
		ContentValues contentValues = new ContentValues();
		// dtmaj is set to the current time, not the beacon's own date, so an update always counts
		// as recent for getMyMovEOBeaconByTime.
		contentValues.put("dtmaj", System.currentTimeMillis());
		contentValues.put("lang", beacon.getDefaultLanguage());
		try {
			// The serial is stored as an integer when it parses, so "0042" becomes 42. A
			// non-numeric serial is skipped and the stored value stays as it was.
			contentValues.put("serial", Integer.parseInt(beacon.getSerial()));
		} catch (final Throwable e) {
		}
		sqliteOptional.get().update("audiobeacon", contentValues, "idble = "+beacon.getIdble(), null);
		return beacon;
	}

	private void createLocalName(MyMovEOName myMovEOName, MyMovEOBeacon myMovEOBeaconSource) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("lang", myMovEOName.getLangue());
		contentValues.put("text", myMovEOName.getLibelle());
		contentValues.put("idble", myMovEOBeaconSource.getIdble());
		sqliteOptional.get().insert("beaconname", null, contentValues);
	}

	private MyMovEOName cursorToMyMovEOName(Cursor cursor) {
		// Columns 1 and 2 are passed to the constructor in that order; column 0 is not read.
		String col1 = cursor.getString(1);
		String col2 = cursor.getString(2);
		MyMovEOName myMovEOName = new MyMovEOName(col1, col2);
		return myMovEOName;
	}

	private MyMovEOBeacon cursorToMyMovEOBeacon(Cursor cursor) {
		long id = cursor.getLong(0);
		// The serial is read as a long and turned back into a string.
		long ser = cursor.getLong(1);
		String lang = cursor.getString(2);
		long time = cursor.getLong(3);
		MyMovEOBeacon myMov2EOBeacon = new MyMovEOBeacon(id, Long.toString(ser), lang, new Date(time));
		return myMov2EOBeacon;
	}

    /**
     * Returns null when the store is not open.
     */
    public String getPath() {
        if (!sqliteOptional.isPresent()){
            return null;
        }
        return sqliteOptional.get().getPath();
    }
}
