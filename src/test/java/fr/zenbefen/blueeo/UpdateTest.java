/*
 * Tests the program's update path under Robolectric against a local UpdateServer whose files sit
 * in a class-wide temporary folder. The server starts once before all tests and stops after them,
 * so every test sees the same served files. Before each test, Host.newProcess and Host.newJobs run
 * and the application is fetched. Each test then drives BalMainActivity, SearchActivity,
 * VersionUtils, FirmwareXMLParser or a read process, and checks the flash folder, the VERSIONS and
 * default preferences, or the offered install intent. Tests that move a served file away put it
 * back in a finally block, so later tests still see the full server.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import fr.zenbefen.ConverterService;
import fr.zenbefen.R;
import fr.zenbefen.UpdateServer;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.Generation;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.ftp.BlueEO;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcessEop;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * A class rule, so the folder exists before startServer runs and lasts for every test in the
     * class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Static and shared by all tests, so any file a test takes out of server.root must be moved
     * back before the test ends.
     */
    private static UpdateServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server works from a fresh "ftp" folder inside the class's temporary folder.
        server = UpdateServer.start(folder.newFolder("ftp"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.newJobs();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startFetchesTheFirmwaresFromTheUpdateServer() throws Exception {
        Robolectric.buildActivity(BalMainActivity.class).setup();
        // Host.runJob(1000) is called before the wait below.
        Host.runJob(1000);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The last-update time is used as the sign that the fetch is over;
        // updateTimeIsRecordedOnlyWhenFirmwaresXmlCame checks that it is written only once
        // firmwares.xml arrived.
        Host.idleUntil(() -> prefs.contains(VersionUtils.LAST_UPDATE_TIME));

        FirmwareXMLParser served = parse(new File(server.root, "firmwares.xml"));
        // Nine firmwares are served; the missing-file test relies on index 8 being the last one.
        assertEquals(9, served.getFirmwares().size());
        SharedPreferences versions = app.getSharedPreferences("VERSIONS", Context.MODE_PRIVATE);
        for (Firmware f : served.getFirmwares()) {
            // Each firmware's two files land under Flash/Pair/<type>/ and Flash/Impair/<type>/.
            // Because md5 gives null for an absent file, a missed download fails the equality
            // instead of throwing.
            assertEquals(f.pairmd5, md5(new File(flash(), "Pair/" + f.getType() + "/" + f.pair)));
            assertEquals(f.impairmd5, md5(new File(flash(), "Impair/" + f.getType() + "/" + f.impair)));
            assertEquals(f.version, versions.getString(f.getType() + ".version", null));
            // The flag is expected to be true because the device held none of these firmwares
            // before the fetch.
            assertTrue(versions.getBoolean(f.getType() + ".changed", false));
        }
    }

    @Test
    public void searchScreenWarnsOfflineAndOnActionUpdateOffersTheNewApk() throws Exception {
        Host.licence(new String[]{"2"}, "14921492");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // No active network, so the search screen opens offline and shows the delay warning rather
        // than updating.
        shadowOf(network).setActiveNetworkInfo(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Sets the last update 31 days back. The trailing L makes the product a long: 31*24*3600 =
        // 2,678,400 fits in an int, but times 1000 it is 2,678,400,000, above Integer.MAX_VALUE.
        prefs.edit().putLong(VersionUtils.LAST_UPDATE_TIME, System.currentTimeMillis() - 31 * 24 * 3600 * 1000L).commit();
        Host.bindable(ConverterService.class);
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(4);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("user", user)).setup().get();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's message, not its title, is expected to carry the err_update_delay_title
        // text.
        assertEquals(app.getString(R.string.err_update_delay_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // The network comes back before the menu click, so the update can reach the server.
        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(search).clickMenuItem(R.id.action_update);
        // A one-element array lets the lambda keep the started intent for the assertions that
        // follow.
        Intent[] install = new Intent[1];
        Host.idleUntil(() -> (install[0] = shadowOf(search).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // getBlueEOVersions holds the blueeostore entries, as the inline XML test shows, so its
        // first entry names the APK offered.
        BlueEO entry = parse(new File(server.root, "firmwares.xml")).getBlueEOVersions().get(0);
        assertEquals(app.getPackageName() + ".provider", install[0].getData().getAuthority());
        assertEquals(entry.Apk, install[0].getData().getLastPathSegment());
        // The APK is downloaded to Firmwares/Download, next to the Flash folder, and must match
        // the md5 listed for it.
        assertEquals(entry.Md5, md5(new File(flash().getParentFile(), "Download/" + entry.Apk)));
        // The update refreshed the last-update time, so the 31-day-old value no longer makes check
        // fail.
        assertTrue(VersionUtils.check(app));
    }

    @Test
    public void anApkTheServerCannotSendIsNotOfferedForInstall() throws Exception {
        BlueEO entry = parse(new File(server.root, "firmwares.xml")).getBlueEOVersions().get(0);
        File away = new File(folder.newFolder(), entry.Apk);
        move(new File(server.root, entry.Apk), away);
        // Starts as the moved file itself, which afterUpdate is never handed. The wait below
        // therefore ends only once afterUpdate has stored its argument.
        File[] offered = {away};
        try {
            VersionUtils.getInstance().update(new VersionUtils.VersionUpdateHandler() {
                public void prepareUpdate() {
                }

                public void updateMessage(String message) {
                }

                public void afterUpdate(File activityApk, Boolean majVoix) {
                    offered[0] = activityApk;
                }
            });
            Host.idleUntil(() -> offered[0] != away);
        } finally {
            // The APK goes back even if the wait fails, because the server is shared with the
            // later tests.
            move(away, new File(server.root, entry.Apk));
        }
        assertNull(offered[0]);
    }

    /**
     * Three cases are set up. Firmware 0 is already on the device with both files. Firmware 1 has
     * a 3-byte pair file whose md5 cannot match. Firmware 8 has both files removed from the
     * server.
     */
    @Test
    public void updateKeepsFilesWithTheirMd5AndRecordsNoFirmwareItCouldNotFetch() throws Exception {
        FirmwareXMLParser served = parse(new File(server.root, "firmwares.xml"));
        Firmware kept = served.getFirmwares().get(0);
        Firmware corrupt = served.getFirmwares().get(1);
        Firmware missing = served.getFirmwares().get(8);
        copy(new File(server.root, kept.pair), new File(flash(), "Pair/" + kept.getType() + "/" + kept.pair));
        copy(new File(server.root, kept.impair), new File(flash(), "Impair/" + kept.getType() + "/" + kept.impair));
        File corrupted = new File(flash(), "Pair/" + corrupt.getType() + "/" + corrupt.pair);
        corrupted.getParentFile().mkdirs();
        Files.write(corrupted.toPath(), new byte[]{1, 2, 3});
        File away = folder.newFolder();
        move(new File(server.root, missing.pair), new File(away, missing.pair));
        move(new File(server.root, missing.impair), new File(away, missing.impair));
        try {
            update();
        } finally {
            move(new File(away, missing.pair), new File(server.root, missing.pair));
            move(new File(away, missing.impair), new File(server.root, missing.impair));
        }
        SharedPreferences versions = app.getSharedPreferences("VERSIONS", Context.MODE_PRIVATE);
        // Files whose md5 already matches are kept, so that firmware is not flagged as changed.
        assertFalse(versions.getBoolean(kept.getType() + ".changed", false));
        // The wrong 3-byte file was downloaded again and now matches the listed sum.
        assertEquals(corrupt.pairmd5, md5(corrupted));
        assertTrue(versions.getBoolean(corrupt.getType() + ".changed", false));
        assertFalse(new File(flash(), "Pair/" + missing.getType() + "/" + missing.pair).exists());
        assertFalse(new File(flash(), "Impair/" + missing.getType() + "/" + missing.impair).exists());
        // A firmware whose files could not be fetched gets no files on the device and no version
        // recorded.
        assertNull(versions.getString(missing.getType() + ".version", null));
    }

    @Test
    public void updateTimeIsRecordedOnlyWhenFirmwaresXmlCame() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long old = System.currentTimeMillis() - 31 * 24 * 3600 * 1000L;
        prefs.edit().putLong(VersionUtils.LAST_UPDATE_TIME, old).commit();
        // 31 days old is too old, so check starts out false.
        assertFalse(VersionUtils.check(app));

        File xml = new File(server.root, "firmwares.xml");
        File away = new File(folder.newFolder(), "firmwares.xml");
        move(xml, away);
        try {
            update();
        } finally {
            move(away, xml);
        }
        // Without firmwares.xml the update records no time, so check stays false.
        assertFalse(VersionUtils.check(app));

        update();
        // With firmwares.xml back on the server, the same update records the time and check turns
        // true.
        assertTrue(VersionUtils.check(app));
    }

    @Test
    public void firmwaresXmlGivesTheFirmwaresAndThisApplicationsEntries() {
        String xml = "<updates><group><firmware><type>8</type><version>2.1.0.3</version><pair>p.bin</pair>"
                + "<pairsum>AB</pairsum><impair>i.bin</impair><impairsum>CD</impairsum><notes><n>x</n></notes>"
                + "<majors><m>1</m></majors><types><t>2</t></types></firmware></group>"
                + "<blueeo><androidMin>21</androidMin><androidMax>99</androidMax><version>9-9</version></blueeo>"
                + "<blueeostore><androidMin>21</androidMin><androidMax>99</androidMax><version>1.0-2</version>"
                + "<apk>a.apk</apk><md5>ff</md5></blueeostore>"
                + "<blueeoservice><version>1.0-1</version><voices>3</voices><apk>s.apk</apk></blueeoservice>"
                + "<firmware><type>9</type><version></version></firmware><firmware><type>1</type></firmware></updates>";
        FirmwareXMLParser parser = new FirmwareXMLParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // Only the type 8 firmware counts. The type 9 entry with an empty version and the type 1
        // entry with no version are not listed.
        assertEquals(1, parser.getFirmwares().size());
        Firmware f = parser.getFirmwares().get(0);
        assertEquals(PojoCarte.TYPE.NAVIGUEOX, f.getType());
        assertEquals(Arrays.asList("p.bin", "AB", "i.bin", "CD"), Arrays.asList(f.pair, f.pairmd5, f.impair, f.impairmd5));
        // majors comes back as the types value 2 followed by the majors value 1.
        assertEquals(Arrays.asList("2", "1"), f.majors);
        assertEquals(Arrays.asList("2"), f.types);
        // The list holds a single entry, the blueeostore one (1.0-2, a.apk), not the blueeo entry.
        assertEquals(1, parser.getBlueEOVersions().size());
        assertEquals("1.0-2", parser.getBlueEOVersions().get(0).Version);
        assertEquals("a.apk", parser.getBlueEOVersions().get(0).Apk);
        assertEquals("3", parser.getBlueEOServiceVersions().get(0).Voices);
    }

    @Test
    public void readingASheetAsksForAnUpdateOnlyWhenTheServersFirmwareIsNewer() throws Exception {
        // The read process is given the served firmwares.xml in the app's files directory.
        copy(new File(server.root, "firmwares.xml"), app.getFileStreamPath("firmwares.xml"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProcessFactory factory = new ProcessFactory(((BlueEOApplication) app).getApplicationComponent());
        for (PojoCarte.Generation generation : new PojoCarte.Generation[]{Generation.EOPLUS, Generation.NAVIGUEOX}) {
            PojoCarte card = new PojoCarte("00:11:22:33:44:55", "-50", "0000", generation, "");
            card.setType(generation == Generation.EOPLUS ? PojoCarte.TYPE_BALISE : PojoCarte.TYPE_NAVIGUEOX);
            ILectureFicheProcessEop process = (ILectureFicheProcessEop) factory.getLectureFicheProcess(null, card, false);
            String[][] cases = {{"2.0.9.9", UpdateServer.FIRMWARE_VERSION}, {"2.1.0.3", null}, {"2.1.0.4", null},
                    {"2.2.0.0", null}, {"3.0.0.0", null}};
            for (String[] c : cases) {
                // The dotted version is turned into bytes and then a 32-bit int, the form the card
                // stores.
                card.Version = BytesTools.toInt32(BytesTools.parseByteArray(c[0]));
                assertEquals(generation + " " + c[0], c[1], process.doOnPostProcess(card, (Process) process, activity));
            }
        }
    }

    /** Runs an update as the program's callers do, and waits for its end. */
    private static void update() throws InterruptedException {
        // An update runs as an AsyncTask on this pool, so a rise in its completed-task count is
        // taken as the update's end.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        // A null handler, as the program's callers pass.
        VersionUtils.getInstance().update(null);
        Host.idleUntil(() -> pool.getCompletedTaskCount() > done);
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        // Files.copy without options throws if the target already exists, so each destination must
        // be new.
        Files.copy(from.toPath(), to.toPath());
    }

    private static void move(File from, File to) throws IOException {
        // Like copy, this fails when the target exists, which is why restores move files back only
        // into places emptied earlier.
        Files.move(from.toPath(), to.toPath());
    }

    private File flash() {
        // The firmware root inside the app's external files directory, with Pair and Impair
        // folders below it.
        return new File(app.getExternalFilesDir(null), "EO Guidage/BlueEO/Firmwares/Flash");
    }

    private static FirmwareXMLParser parse(File file) throws IOException {
        FirmwareXMLParser parser = new FirmwareXMLParser();
        parser.parse(new FileInputStream(file));
        return parser;
    }

    private static String md5(File file) throws IOException {
        // Gives null for a missing file, so comparing it with an expected sum fails an assertion
        // instead of throwing.
        return file.exists() ? BytesTools.getMD5EncryptedString(BytesTools.readFile(file)) : null;
    }
}
