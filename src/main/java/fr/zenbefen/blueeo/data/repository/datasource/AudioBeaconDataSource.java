/*
 * Keeps a local SQLite cache of audio beacons, the zones that group them and the locations those
 * zones point to, and maps its rows to and from domain objects. Callers must call open() before
 * anything else: every query or write first checks the held database handle and returns null, an
 * empty result or nothing while it is absent, so calls made before open() or after close()
 * silently do no work. Beacons are matched by idble on update and are attached to a zone through
 * their idzone column. Zones are read back with their location and their beacons ordered by
 * position.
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

import fr.zenbefen.blueeo.data.db.CacheDbOpenHelper;
import fr.zenbefen.blueeo.data.db.DbTableAudioBeacon;
import fr.zenbefen.blueeo.data.db.DbTableLocation;
import fr.zenbefen.blueeo.data.db.DbTableZone;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.eop.Zone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AudioBeaconDataSource {

    /**
     * Log tag shared by every log call in this class.
     */
    private final static String TAG = AudioBeaconDataSource.class.getName();
    /**
     * Mean Earth radius in meters, so computeDistanceTo returns meters.
     */
    private static final double EARTHRADIUS = 6371000;

    // Database fields
    private final CacheDbOpenHelper cacheDbOpenHelper;
    /**
     * Absent until open() succeeds and again after close(); every public method tests it before
     * touching the database.
     */
    private Optional<SQLiteDatabase> sqliteOptional = Optional.absent();
    private final Context context;

    /**
     * Only builds the open helper; no database is opened until open() is called.
     */
    public AudioBeaconDataSource(Context context) {
        this.context = context;
        cacheDbOpenHelper = new CacheDbOpenHelper(context);
    }

    /**
     * Getting the writable database is what creates or migrates the schema through the helper.
     */
    public void open() throws SQLException {
        try {
            SQLiteDatabase sqLiteDatabase = cacheDbOpenHelper.getWritableDatabase();
            Log.v(TAG, "DB Path : " + sqLiteDatabase.getPath());
            sqliteOptional = Optional.of(sqLiteDatabase);
        } catch (Exception ex) {
            // Failures whose message mentions "downgrade" are replaced by an SQLException carrying
            // a fixed user-facing message; any other exception is rethrown unchanged and the
            // handle stays absent.
            if(ex.getMessage().contains("downgrade")){
                throw new SQLException("Thanks to upgrade your SDK Version");
            }else{
                throw ex;
            }
        }
    }

    /**
     * Closing the helper closes the database it handed out, so the handle is cleared to keep later
     * calls from using it.
     */
    public void close() {
        cacheDbOpenHelper.close();
        sqliteOptional = Optional.absent();
    }

    // Copies the database file into the public Downloads folder
    private void copydDB() {
        // When the database is closed getPath() returns null, so the input file cannot be built
        // and the resulting exception ends in the catch below.
        try {
            String exportDBPath = getPath();
            String exportDBName = "client.db";
            Log.v(TAG, "exportDBName " + exportDBName);

            File exportDbDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File exportDbFile = new File(exportDbDir, exportDBName);

            // Any earlier export is removed first, so the copy always replaces it rather than
            // appending.
            if (exportDbFile.exists()) {
                exportDbFile.delete();
            }
            FileOutputStream os = new FileOutputStream(exportDbFile);
            FileInputStream is = new FileInputStream(new File(exportDBPath));
            // Copies in 1024-byte chunks until read() reports no more data.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.flush();
            os.close();

            Log.v(TAG, "DB Copied ok");


        } catch (Exception e) {
            // Every failure (missing storage, closed database, I/O error) is only logged, so
            // callers get no signal that the export failed.
            Log.e(TAG, "erreur innatendue ", e);
        }

    }

    /**
     * If several rows share the mac, only the first one SQLite returns is mapped;
     * removeDuplicatedMac exists to leave a single row per mac.
     */
    public Optional<AudioBeacon> getAudioBeaconByMac(String mac) {
        if (!sqliteOptional.isPresent()) {
            return Optional.absent();
        }
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, "mac=?", new String[]{mac}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Optional.absent();
        }
        cursor.moveToFirst();
        AudioBeacon audioBeacon = cursorToAudioBeacon(cursor);
        cursor.close();
        return Optional.of(audioBeacon);
    }

    /**
     * Looks the beacon up by its idble, the same key updateAudioBeacon and removeDuplicationFor
     * use to address rows.
     */
    public Optional<AudioBeacon> getAudioBeaconByIdble(Long ble) {
        if (!sqliteOptional.isPresent()) {
            return Optional.absent();
        }
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, "idble=" + ble, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Optional.absent();
        }
        cursor.moveToFirst();
        AudioBeacon audioBeacon = cursorToAudioBeacon(cursor);
        cursor.close();
        return Optional.of(audioBeacon);
    }

    /**
     * Returns only beacons changed strictly after ts and not attached to any zone; for example
     * with ts 1000, a row with dtmaj 1500 and no idzone is returned, but one with dtmaj 1500 and
     * idzone 3 is not.
     */
    public List<AudioBeacon> getAudioBeaconByTime(Long ts) {
        if (!sqliteOptional.isPresent()) {
            return Collections.emptyList();
        }
        String where = "dtmaj > " + ts;
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, where + " and idzone is null", null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List<AudioBeacon> audioBeacons = new ArrayList<>();
        cursor.moveToFirst();
        audioBeacons.add(cursorToAudioBeacon(cursor));

        while (cursor.moveToNext()) {
            audioBeacons.add(cursorToAudioBeacon(cursor));
        }
        cursor.close();
        return audioBeacons;
    }

    /**
     * Defaults to stamping dtmaj with the current time and leaving idzone untouched.
     */
    public AudioBeacon updateAudioBeacon(AudioBeacon audioBeacon) {
        return updateAudioBeacon(audioBeacon, true);
    }

    /**
     * A zone id of 0 means idzone is not written, so the current zone link is kept.
     */
    public AudioBeacon updateAudioBeacon(AudioBeacon audioBeacon, boolean touch) {
        return updateAudioBeacon(audioBeacon, 0, touch);
    }

    /**
     * Stamps dtmaj with the current time while attaching the beacon to idZone.
     */
    public AudioBeacon updateAudioBeacon(AudioBeacon audioBeacon, long idZone) {
        return updateAudioBeacon(audioBeacon, idZone, true);
    }

    /**
     * Rewrites every column of the row whose idble matches, and returns the same object when at
     * least one row changed, or null when none matched or the database is closed.
     */
    public AudioBeacon updateAudioBeacon(AudioBeacon audioBeacon, long idZone, boolean touch) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("idble", audioBeacon.getIdble());
        values.put("length", audioBeacon.getLength());
        values.put("name", audioBeacon.getName());
        values.put("position", audioBeacon.getPosition());
        values.put("validated", audioBeacon.isValidated() ? 1 : 0);
        values.put("mac", audioBeacon.getMac());
        values.put("idcascade", audioBeacon.getIdcascade());
        values.put("serial", audioBeacon.getSerial());
        // Only positive zone ids are written; 0 or a negative value leaves the stored idzone as it
        // was, so this method cannot clear a zone link.
        if (idZone > 0) {
            values.put("idzone", idZone);
        }
        // With touch false the beacon's own timestamp is kept, unless it has none, in which case
        // the current time is still used.
        if (touch || audioBeacon.getDtmaj() == null) {
            values.put("dtmaj", System.currentTimeMillis());
        } else {
            values.put("dtmaj", audioBeacon.getDtmaj().getTime());
        }
        // A missing id is written as SQL NULL, so updating with a null id clears the stored one.
        if (audioBeacon.getId() != null){
            values.put("id", audioBeacon.getId());
        }else{
            values.putNull( "id" );
        }
        long updated = sqliteOptional.get().update("audiobeacon", values,
                "idble = " + audioBeacon.getIdble(), null);
        // The returned object is the caller's own, not a re-read of the row.
        return updated > 0 ? audioBeacon : null;
    }

    public AudioBeacon createAudioBeacon(AudioBeacon audioBeacon) {
        return createAudioBeacon(audioBeacon, 0);
    }

    /**
     * Inserts a new row with dtmaj set to the current time and returns the caller's object as
     * given; the row id returned by insert is not used.
     */
    public AudioBeacon createAudioBeacon(AudioBeacon audioBeacon, long idZone) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("idble", audioBeacon.getIdble());
        values.put("length", audioBeacon.getLength());
        values.put("name", audioBeacon.getName());
        values.put("position", audioBeacon.getPosition());
        values.put("validated", audioBeacon.isValidated() ? 1 : 0);
        values.put("mac", audioBeacon.getMac());
        values.put("idcascade", audioBeacon.getIdcascade());
        values.put("serial", audioBeacon.getSerial());
        values.put("dtmaj", System.currentTimeMillis());
        if (idZone > 0) {
            values.put("idzone", idZone);
        }
        if (audioBeacon.getId() != null){
            values.put("id", audioBeacon.getId());
        }else{
            values.putNull( "id" );
        }
        sqliteOptional.get().insert("audiobeacon", null, values);
        return audioBeacon;
    }

    /**
     * Inserts the zone row, writes the row id back into the zone, then stores each of its beacons
     * with that zone id, updating beacons whose idble already exists and inserting the others.
     */
    public Zone createZoneBeacon(Zone zone) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        ContentValues values = new ContentValues();
        // With an id of 0 or less the column is left out of the insert, so the database chooses
        // the id.
        if (zone.getId() > 0)
            values.put("id", zone.getId());
        values.put("name", zone.getName());
        values.put("length", zone.getLength());
        values.put("type", zone.getType());
        // The zone's own timestamp is kept when present; otherwise the current time is used.
        values.put("dtmaj", zone.getDtmaj() != null ? zone.getDtmaj().getTime() : System.currentTimeMillis());
        if (zone.getLocation() != null) {
            values.put("locid", zone.getLocation().getLocationId());
        }
        // insert returns the new row id, or -1 on failure; with -1 the beacons below are stored
        // without any zone link, since only positive zone ids are written.
        long id = sqliteOptional.get().insert("zone", null, values);
        zone.setId(id);
        List<AudioBeacon> abs = zone.getAudioBeacons();
        for (AudioBeacon audioBeacon : abs) {
            if (getAudioBeaconByIdble(audioBeacon.getIdble()).isPresent()) {
                updateAudioBeacon(audioBeacon, id, true);
            } else {
                AudioBeacon ab = createAudioBeacon(audioBeacon, id);
                audioBeacon.setId(ab.getId());
            }

        }

        return zone;
    }

    /**
     * Column positions assume the order of DbTableAudioBeacon.COLUMNS_ALL: 0 idble, 1 id, 2
     * length, 3 name, 4 position, 5 validated, 6 mac, 7 idcascade, 8 serial, 9 dtmaj; reordering
     * that array changes what is read here.
     */
    private AudioBeacon cursorToAudioBeacon(Cursor cursor) {
        long serial = cursor.getLong(8);
        String mac = cursor.getString(6);
        String name = cursor.getString(3);
        long length = cursor.getLong(2);
        // validated is stored as 1 or 0 by the write methods, and any non-zero value reads back as
        // true.
        boolean validated = cursor.getInt(5) != 0;
        Long dtmaj = cursor.getLong(9);
        AudioBeacon audioBeacon = new AudioBeacon(serial, mac, name, length, validated);
        audioBeacon.setId(cursor.getLong(1));
        audioBeacon.setIdble(cursor.getLong(0));
        audioBeacon.setIdcascade(cursor.getString(7));
        audioBeacon.setPosition(cursor.getInt(4));
        if (dtmaj != null) {
            audioBeacon.setDtmaj(new Date(dtmaj));
        }
        Log.v(TAG, "Lecture AudioBeacon " + audioBeacon.getName() + " date modif " + cursor.getLong(9) );
        return audioBeacon;
    }

    /**
     * Null while the database is closed.
     */
    public String getPath() {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        return sqliteOptional.get().getPath();
    }

    /**
     * Groups beacons by mac, keeping groups with more than one row, and reduces each such mac to a
     * single row.
     */
    public void removeDuplicatedMac() {

        if (!sqliteOptional.isPresent()) {
            return;
        }
        // Each result row holds a mac in column 0 and its row count, used only by the having
        // clause.
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                new String[]{"mac", "count(*) as cpt"}, null, null, "mac", "cpt > 1", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        removeDuplicationFor(cursor.getString(0));
        while (cursor.moveToNext()) {
            removeDuplicationFor(cursor.getString(0));
        }
        cursor.close();
        return;
    }

    // Keeps the most recently updated beacon for this mac and deletes the others
    private void removeDuplicationFor(String mac) {
        // Holds every row for this mac, newest dtmaj first.
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, "mac=?", new String[]{mac}, null, null, "dtmaj desc");
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        // Rows come newest first, so the first one is skipped and every later one is deleted by
        // idble. When dtmaj values are equal, the row kept is whichever one SQLite returns first.
        while (cursor.moveToNext()) {
            AudioBeacon audioBeacon = cursorToAudioBeacon(cursor);
            sqliteOptional.get().delete("audiobeacon", "idble=" + audioBeacon.getIdble(), null);
        }
        cursor.close();
        return;
    }

    /**
     * Only zones whose dtmaj is strictly later than lastUpdateDate are returned; each is fully
     * mapped with its location and beacons.
     */
    public List<Zone> getZonesByTime(long lastUpdateDate) {
        if (!sqliteOptional.isPresent()) {
            return Collections.emptyList();
        }
        // The column order here must match the positions cursorToZone reads.
        String[] columns = new String[]{"z.id", "z.name", "z.length", "z.type",
                "z.locid", "z.dtmaj"};
        String selectionWhere = "z.dtmaj > " + lastUpdateDate;
        Cursor cursor = sqliteOptional.get().query("zone z", columns, "" + selectionWhere, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List<Zone> zones = new ArrayList<>();
        cursor.moveToFirst();
        zones.add(cursorToZone(cursor));

        while (cursor.moveToNext()) {
            zones.add(cursorToZone(cursor));
        }
        cursor.close();
        return zones;
    }

    /**
     * Returns every zone, each with its location and its ordered beacons.
     */
    public List<Zone> getZones() {
        if (!sqliteOptional.isPresent()) {
            return Collections.emptyList();
        }
        // DbTableZone.COLUMNS_ALL must list id, name, length, type, locid and dtmaj at positions 0
        // to 5 for cursorToZone to read it correctly.
        Cursor cursor = sqliteOptional.get().query("zone",
                DbTableZone.COLUMNS_ALL, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List<Zone> zones = new ArrayList<>();
        cursor.moveToFirst();
        zones.add(cursorToZone(cursor));

        while (cursor.moveToNext()) {
            zones.add(cursorToZone(cursor));
        }
        cursor.close();
        return zones;
    }

    /**
     * Each mapped zone runs two more queries, one for its location and one for its beacons, so
     * reading n zones issues 2n extra queries.
     */
    private Zone cursorToZone(Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        long length = cursor.getLong(2);
        String type = cursor.getString(3);
        Long dtmaj = cursor.getLong(5);
        // Returns null when no location has that locid, leaving the zone without a location.
        Location location = getLocation(cursor.getString(4));
        List<AudioBeacon> audioBeacons = getAudionBeaconByZone(Long.toString(id));
        Zone zone = new Zone();
        zone.setId(id);
        zone.setLength(length);
        zone.setName(name);
        zone.setType(type);
        zone.setLocation(location);
        zone.setAudioBeacons(audioBeacons);
        if (dtmaj != null) {
            zone.setDtmaj(new Date(dtmaj));
        }
        return zone;
    }

    /**
     * Beacons come back sorted by position ascending; the id is given as a string and placed in
     * the where clause as it is.
     */
    public List<AudioBeacon> getAudionBeaconByZone(String sid) {
        if (!sqliteOptional.isPresent()) {
            return Collections.emptyList();
        }
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, "idzone=" + sid, null, null, null, "position asc");
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        List<AudioBeacon> audioBeacons = new ArrayList<>();
        cursor.moveToFirst();
        audioBeacons.add(cursorToAudioBeacon(cursor));

        while (cursor.moveToNext()) {
            audioBeacons.add(cursorToAudioBeacon(cursor));
        }
        cursor.close();
        return audioBeacons;
    }

    /**
     * Returns the first location whose locid matches, or null when none does or the database is
     * closed.
     */
    private Location getLocation(String sid) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }

        Cursor cursor = sqliteOptional.get().query("location",
                DbTableLocation.COLUMNS_ALL, "locid=?", new String[]{String.valueOf(sid)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Location location = cursorToLocation(cursor);
        cursor.close();
        return location;
    }

    /**
     * Reads locid, name, latitude and longitude from positions 0 to 3 of
     * DbTableLocation.COLUMNS_ALL.
     */
    private Location cursorToLocation(Cursor cursor) {
        String locationId = cursor.getString(0);
        String name = cursor.getString(1);
        Double latitude = cursor.getDouble(2);
        Double longitude = cursor.getDouble(3);
        Location location = new Location();
        location.setLocationId(locationId);
        location.setLocationName(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Finds the first beacon row with this mac and loads the zone named by its column 10, read as
     * the zone id; returns null when there is no such beacon or no such zone.
     */
    public Zone getZoneByMac(String mac) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        Cursor cursor = sqliteOptional.get().query("audiobeacon",
                DbTableAudioBeacon.COLUMNS_ALL, "mac=?", new String[]{mac}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Optional<Zone> z = getZone(cursor.getLong(10));
        Zone zone = z.isPresent() ? z.get() : null;
        cursor.close();
        return zone;
    }

    /**
     * Returns the zone mapped with its location and beacons, or absent when no row has that id.
     */
    public Optional<Zone> getZone(long zoneId) {
        if (!sqliteOptional.isPresent()) {
            return Optional.absent();
        }
        Cursor cursor = sqliteOptional.get().query("zone",
                DbTableZone.COLUMNS_ALL, "id=" + zoneId, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Optional.absent();
        }
        cursor.moveToFirst();
        Zone zone = cursorToZone(cursor);
        cursor.close();
        return Optional.of(zone);
    }

    public Zone updateZone(Zone zone) {
        return updateZone(zone, true);
    }

    /**
     * Updates the zone's name, length, type and dtmaj by id, then rebuilds its beacon links: every
     * beacon pointing at the zone is detached, and the beacons listed on the zone object are
     * reattached or inserted.
     */
    public Zone updateZone(Zone zone, boolean touch) {
        if (!sqliteOptional.isPresent()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("id", zone.getId());
        values.put("name", zone.getName());
        values.put("length", zone.getLength());
        values.put("type", zone.getType());
        // Same timestamp rule as for beacons: touch, or a missing date, means the current time.
        if (touch || zone.getDtmaj() == null) {
            values.put("dtmaj", System.currentTimeMillis());
        } else {
            values.put("dtmaj", zone.getDtmaj().getTime());
        }
        long updated = sqliteOptional.get().update("zone", values,
                "id = " + zone.getId(), null);
        // The connection is closed and reopened between steps, so the handle held afterwards is a
        // new one; if open() throws here, the zone row is already updated and its beacons are not
        // yet relinked.
        close();
        open();
        // When no zone row matched, the beacons are left as they were and null is returned.
        if (updated > 0) {
            //suppression des balises et et ajout nouvelle numero

            ContentValues valuesAb = new ContentValues();
            // Detaching beacons not in the list leaves them with no zone, so getAudioBeaconByTime
            // will report them from then on.
            valuesAb.putNull("idzone");
            if (touch) {
                valuesAb.put( "dtmaj", System.currentTimeMillis() );
            }
            sqliteOptional.get().update("audiobeacon", valuesAb,
                    "idzone = " + zone.getId(), null);
            close();
            open();
            List<AudioBeacon> abs = zone.getAudioBeacons();
            for (AudioBeacon audioBeacon : abs) {
                if (getAudioBeaconByIdble(audioBeacon.getIdble()).isPresent()) {
                    updateAudioBeacon(audioBeacon, zone.getId(), touch);
                } else {
                    AudioBeacon ab = createAudioBeacon(audioBeacon, zone.getId());
                    audioBeacon.setId(ab.getId());
                }

            }
            return zone;
        }
        return null;
    }

    /**
     * Does not delete the zone row: it detaches the listed beacons that exist in the database and
     * bumps the zone's dtmaj, so getZonesByTime returns the zone again after this call.
     */
    public void deleteZone(Zone zone) {
        if (!sqliteOptional.isPresent()) {
            return;
        }
        List<AudioBeacon> abs = zone.getAudioBeacons();
        for (AudioBeacon audioBeacon : abs) {
            // Beacons absent from the database are skipped, and beacons linked in the database but
            // missing from the zone's list keep their link.
            if (getAudioBeaconByIdble(audioBeacon.getIdble()).isPresent()) {
                ContentValues valuesAb = new ContentValues();
                valuesAb.putNull("idzone");
                sqliteOptional.get().update("audiobeacon", valuesAb,
                        "idble = " + audioBeacon.getIdble(), null);
            }
        }
        ContentValues valuesZone = new ContentValues();
        valuesZone.put("dtmaj", System.currentTimeMillis());
        sqliteOptional.get().update("zone", valuesZone,
                "id = " + zone.getId(), null);
    }

    /**
     * Scans every stored location and keeps those strictly less than 5000 meters from the given
     * point.
     */
    public List<Location> getLocations(double latitude, double longitude) {
        if (!sqliteOptional.isPresent()) {
            return Collections.emptyList();
        }

        Cursor cursor = sqliteOptional.get().query("location",
                DbTableLocation.COLUMNS_ALL, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }
        ArrayList<Location> locations = new ArrayList<>();
        cursor.moveToFirst();
        Location location = cursorToLocation(cursor);
        // Example: a location 0.045 degrees of latitude due north lies about 0.045 × π/180 ×
        // 6371000 ≈ 5004 m away and is left out.
        if (computeDistanceTo(latitude, longitude, location.getLatitude(), location.getLongitude()) < 5000.0) {
            locations.add(location);
        }

        while (cursor.moveToNext()) {
            location = cursorToLocation(cursor);
            if (computeDistanceTo(latitude, longitude, location.getLatitude(), location.getLongitude()) < 5000.0) {
                locations.add(location);
            }
        }
        cursor.close();
        locations.clone();
        return locations;
    }


    // Great-circle distance in meters (spherical law of cosines)
    private double computeDistanceTo(Double latitude, Double longitude, Double latitude1, Double longitude1) {
        // The cosine term is capped at 1.0 because rounding can push it slightly above 1 for
        // nearly identical points, which would make acos return NaN; with the cap, identical
        // points give 0.
        return EARTHRADIUS * Math.acos(Math.min(1.0, Math.sin(deg2Rad(latitude)) * Math.sin(deg2Rad(latitude1)) + Math.cos(deg2Rad(latitude)) * Math.cos(deg2Rad(latitude1)) * Math.cos(deg2Rad(longitude - longitude1))));

    }

    /**
     * Converts degrees to radians; for example 180 becomes π.
     */
    private double deg2Rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
}
