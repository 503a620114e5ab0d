/*
 * Syncs audio beacons, zones and MyMovEO names between the local stores and an in-process
 * ApiServers instance. The servers start before each test and stop after it. A test seeds the
 * cache through AudioBeaconDataSource or MyMovEODbDataStore and the servers through put. A round
 * is then started by BalMainActivity's setup, SearchActivity's setup or
 * BlueEOApplication.incrementalSync, and the test waits until the "stateSync" preference reads
 * false. It then reads the servers' JSON maps, the cache, and the "errorSync" and "lastsync"
 * preferences; an empty "errorSync" means the round recorded no error.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.zenbefen.ConverterService;
import fr.zenbefen.R;
import fr.zenbefen.blueeo.data.db.MyMovEODbOpenHelper;
import fr.zenbefen.blueeo.data.repository.datasource.AudioBeaconDataSource;
import fr.zenbefen.blueeo.data.repository.datasource.MyMovEODbDataStore;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.servers.ApiServers;

import java.util.Date;

/**
 * Beacons, zones and MyMovEO names synced between the cache and the two servers (stand-in:
 * stubs/host/fr/zenbefen/servers/ApiServers).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Zone 7 as another phone left it on the server: it has a location and one validated beacon
     * named "Voie 1". The first test checks that the beacon reaches the cache and that the
     * location is still on the server after a second round.
     */
    private static final String ZONE_7 = "{id:7,name:'Gare',length:2,type:'LINE',location:{locationId:'gare-nord',"
            + "locationName:'Gare du Nord',latitude:48.88,longitude:2.35},audioBeacons:[{id:3,idble:303,serial:3,"
            + "mac:'00:11:22:33:44:04',name:'Voie 1',length:5,position:0,validated:true,dtmaj:1}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences hold the sync state: "stateSync", "errorSync" and "lastsync".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ApiServers servers;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // start() returns the instance, so a fresh server set is kept for each test.
        servers = new ApiServers().start();
    }

    @After
    public void tearDown() {
        // The server-down test stops this instance early and starts it again before the test ends.
        servers.stop();
    }

    @Test
    public void firstInstallSyncsTheCacheWithBothServers() throws Exception {
        // This phone wrote module 101, and module ...:02 twice without a BLE id (two rows).
        cache(beacon(101L, "00:11:22:33:44:01", "Entree"));
        // Two identical rows with a null BLE id; after the sync, the MAC must still resolve in the
        // cache.
        cache(beacon(null, "00:11:22:33:44:02", "Quai"));
        cache(beacon(null, "00:11:22:33:44:02", "Quai"));
        names(101L, "Entree principale");
        // Another phone synced beacon 202, zone 7 and the MyMovEO names of 202.
        servers.put("beacons", "{idble:202,serial:2,mac:'00:11:22:33:44:03',name:'Sortie',length:4,position:0,validated:true}");
        servers.put("zones", ZONE_7);
        servers.put("mymoveo", "{idble:202,serial:'2',defaultLanguage:'fr',noms:[{langue:'fr',libelle:'Sortie nord'}]}");

        // No round() call here: the round under test is the one BalMainActivity's setup starts.
        Robolectric.buildActivity(BalMainActivity.class).setup();
        Host.idleUntil(this::syncDone);

        // The default is null, so an empty string shows that a round wrote the key and recorded no
        // error.
        assertEquals("", prefs.getString("errorSync", null));
        long firstSync = prefs.getLong("lastsync", -1);
        assertTrue(firstSync > 0);
        // The server's beacon map is keyed by server id, so beacon 101 is looked up by its idble
        // field through server().
        assertEquals("Entree", server(servers.beacons, "idble", "101").get("name").getAsString());
        assertEquals("Entree principale", servers.mymoveo.get(101L).getAsJsonArray("noms").get(0)
                .getAsJsonObject().get("libelle").getAsString());
        AudioBeaconDataSource cache = new AudioBeaconDataSource(context);
        cache.open();
        assertEquals("Sortie", cache.getAudioBeaconByIdble(202L).get().getName());
        assertEquals("Voie 1", cache.getZone(7).get().getAudioBeacons().get(0).getName());
        assertTrue(cache.getAudioBeaconByIdble(101L).isPresent());
        assertTrue(cache.getAudioBeaconByMac("00:11:22:33:44:02").isPresent());
        cache.close();
        assertEquals("Sortie nord", mymoveo(202L).getNoms().get(0).getLibelle());

        // The next round, started as SearchFragment's resume starts it: beacon 101 comes back
        // with its server id, zone 7 is not sent back (the cache keeps no location).
        round();
        assertEquals("", prefs.getString("errorSync", null));
        assertTrue(prefs.getLong("lastsync", -1) > firstSync);
        cache.open();
        // After the second round, the cached row for beacon 101 carries the id the server gave it.
        assertEquals(server(servers.beacons, "idble", "101").get("id").getAsLong(),
                (long) cache.getAudioBeaconByIdble(101L).get().getId());
        cache.close();
        // The zone keeps its location on the server, so the cache's copy, which has none, did not
        // overwrite it.
        assertEquals("gare-nord", servers.zones.get(7L).getAsJsonObject("location").get("locationId").getAsString());
    }

    @Test
    public void serverDownErrorIsShownAndTheChangeSentNextRound() throws Exception {
        // The server is stopped before any activity starts, so the first round fails to connect.
        servers.stop();
        cache(beacon(101L, "00:11:22:33:44:01", "Entree"));
        Host.licence(new String[]{"9"}, "A");
        LicenceManager.getInstance().load(context);
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(5);
        Host.bindable(ConverterService.class);
        // SearchActivity receives the level 5 user as the "user" extra, in place of a login;
        // building it starts the failing round awaited next.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context, SearchActivity.class).putExtra("user", user)).setup().get();
        Host.idleUntil(this::syncDone);

        shadowOf(search).clickMenuItem(R.id.action_sync);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sync dialog shows the last error, which names ConnectException. Its last-success
        // line reads sync_never because no round has succeeded yet.
        assertTrue(text(dialog, R.id.tv_err).contains("ConnectException"));
        assertEquals(context.getString(R.string.sync_never), text(dialog, R.id.tv_lastsuccess));

        servers.start();
        // Once the server is up again, a single round uploads beacon 101, which the failed round
        // could not send.
        round();
        assertEquals("Entree", server(servers.beacons, "idble", "101").get("name").getAsString());
    }

    @Test
    public void expiredTokenIsRenewedAndRefusedTokenRevoked() throws Exception {
        SharedPreferences oauth = context.getSharedPreferences("OAuthPrefs", Context.MODE_PRIVATE);
        round();
        round(); // the first round's stages may each fetch a token before either has stored one
        // The token count after two rounds is the baseline; a third round, with a stored and still
        // valid token, must not request another.
        int given = servers.tokensGiven;
        round();
        assertEquals(given, servers.tokensGiven);
        // An expiry time 1 ms in the past makes the stored token count as expired, so the next
        // round must fetch a new one and still succeed.
        oauth.edit().putLong("zone_expired_after", System.currentTimeMillis() - 1).commit();
        round();
        assertEquals("", prefs.getString("errorSync", null));
        assertTrue(servers.tokensGiven > given);

        // A token the server does not know makes the round fail with 401 in "errorSync" and
        // removes the stored token. The following round fetches a fresh token and succeeds.
        oauth.edit().putString("zone_token", "unknown-to-the-server").commit();
        round();
        assertTrue(prefs.getString("errorSync", "").contains("401"));
        assertNull(oauth.getString("zone_token", null));
        round();
        assertEquals("", prefs.getString("errorSync", null));
    }

    @Test
    public void zoneUnknownToTheServerIsCreatedThere() throws Exception {
        // Zone 9 with beacon 901 is written only to the cache through createZoneBeacon; after one
        // round the server must hold it with that beacon.
        Zone zone = new Zone();
        zone.setId(9L);
        zone.setName("Parvis");
        zone.setLength(1L);
        zone.setType("LINE");
        zone.getAudioBeacons().add(beacon(901L, "00:11:22:33:44:09", "Parvis 1"));
        AudioBeaconDataSource cache = new AudioBeaconDataSource(context);
        cache.open();
        cache.createZoneBeacon(zone);
        cache.close();

        round();
        assertEquals("Parvis 1", servers.zones.get(9L).getAsJsonArray("audioBeacons").get(0)
                .getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void onlyWhatChangedSinceTheLastSyncIsExchanged() throws Exception {
        cache(beacon(101L, "00:11:22:33:44:01", "Avant"));
        servers.put("beacons", "{idble:201,serial:2,mac:'00:11:22:33:44:21',name:'Avant',length:4,validated:true}");
        // The 5 ms sleeps on each side of the stored "lastsync" put the first writes strictly
        // before the cutoff and the later ones strictly after it. Only beacons 102 and 202 are
        // then newer than the last sync.
        Thread.sleep(5);
        prefs.edit().putLong("lastsync", System.currentTimeMillis()).commit();
        Thread.sleep(5);
        cache(beacon(102L, "00:11:22:33:44:02", "Apres"));
        servers.put("beacons", "{idble:202,serial:2,mac:'00:11:22:33:44:22',name:'Apres',length:4,validated:true}");

        round();
        // servers.toString() is the failure message, so a failure prints what the server holds.
        assertFalse(servers.toString(), onServer("101"));
        assertTrue(onServer("102"));
        AudioBeaconDataSource cache = new AudioBeaconDataSource(context);
        cache.open();
        assertFalse(cache.getAudioBeaconByIdble(201L).isPresent());
        assertTrue(cache.getAudioBeaconByIdble(202L).isPresent());
        cache.close();
    }

    @Test
    public void localAndRemoteCopiesOfOneBeaconPairAndTheNewerWins() throws Exception {
        // The other phone's copies, older; this phone's, newer (the MAC written in lower case).
        servers.put("beacons", "{idble:101,serial:1,mac:'00:11:22:33:44:AA',name:'Ancien',length:3,validated:true}");
        servers.put("mymoveo", "{idble:101,serial:'1',defaultLanguage:'fr',noms:[{langue:'fr',libelle:'Ancien'}]}");
        // The sleep makes this phone's writes strictly newer than the server copies put just
        // before.
        Thread.sleep(5);
        // The server holds the MAC in upper case and the cache in lower case. With one beacon left
        // afterwards, the pairing must ignore that difference.
        cache(beacon(101L, "00:11:22:33:44:aa", "Nouveau"));
        names(101L, "Nouveau");

        round();
        // A single beacon on the server means the local and remote copies of idble 101 were
        // merged, not both kept.
        assertEquals(1, servers.beacons.size());
        assertEquals("Nouveau", server(servers.beacons, "idble", "101").get("name").getAsString());
        assertEquals("Nouveau", servers.mymoveo.get(101L).getAsJsonArray("noms").get(0)
                .getAsJsonObject().get("libelle").getAsString());
        AudioBeaconDataSource cache = new AudioBeaconDataSource(context);
        cache.open();
        assertEquals("Nouveau", cache.getAudioBeaconByIdble(101L).get().getName());
        cache.close();
        assertEquals("Nouveau", mymoveo(101L).getNoms().get(0).getLibelle());
    }

    /** One round, started as SearchFragment's resume starts it. */
    private void round() throws InterruptedException {
        ((BlueEOApplication) context).incrementalSync();
        // Waits on syncDone, so the assertions after each round read its finished results.
        Host.idleUntil(this::syncDone);
    }

    private boolean onServer(String idble) {
        // getAsString compares idble the same way whether the JSON holds it as a number or a
        // string.
        return servers.beacons.values().stream().anyMatch(b -> b.get("idble").getAsString().equals(idble));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean syncDone() {
        // A missing key defaults to true, so a round counts as done only when "stateSync" is
        // explicitly false.
        return !prefs.getBoolean("stateSync", true);
    }

    private static AudioBeacon beacon(Long idble, String mac, String name) {
        // idble is set after construction and may be null, which gives a beacon with no BLE id, as
        // used for the "...:02" rows.
        AudioBeacon beacon = new AudioBeacon(1L, mac, name, 3L, true);
        beacon.setIdble(idble);
        return beacon;
    }

    /** Writes the beacon into the cache as CacheServiceImpl's use case does after a write. */
    private void cache(AudioBeacon beacon) {
        // Each helper opens the data source around its single operation and closes it again.
        AudioBeaconDataSource cache = new AudioBeaconDataSource(context);
        cache.open();
        cache.createAudioBeacon(beacon);
        cache.close();
    }

    private void names(long idble, String name) {
        MyMovEODbDataStore store = new MyMovEODbDataStore(context, new MyMovEODbOpenHelper(context));
        store.open();
        // The beacon takes serial "1", default language "fr" and the current time, and holds one
        // French name.
        MyMovEOBeacon beacon = new MyMovEOBeacon(idble, "1", "fr", new Date());
        beacon.getNoms().add(new MyMovEOName("fr", name));
        store.updateMyMovEOBeacon(beacon);
        store.close();
    }

    private MyMovEOBeacon mymoveo(long idble) {
        MyMovEODbDataStore store = new MyMovEODbDataStore(context, new MyMovEODbOpenHelper(context));
        store.open();
        // Optional.get throws NoSuchElementException when the cache has no entry for this idble,
        // which fails the test.
        MyMovEOBeacon beacon = store.getMyMovEOByIdble(idble).get();
        store.close();
        return beacon;
    }

    /**
     * Returns the first stored JSON object whose field, read as a string, equals the value. It
     * throws an AssertionError naming the field and value when none matches.
     */
    private static JsonObject server(java.util.Map<Long, JsonObject> store, String field, String value) {
        for (JsonObject item : store.values()) {
            if (item.has(field) && item.get(field).getAsString().equals(value)) {
                return item;
            }
        }
        throw new AssertionError("not on the server: " + field + "=" + value);
    }
}
