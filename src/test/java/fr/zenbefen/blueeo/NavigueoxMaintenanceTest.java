/*
 * Runs maintenance jobs from the connected screen on the NAVIGUEOX beacon from
 * NavigueoxReadTest.beaconInRange: logs, reset, log reset, trigger, calibration, a busy retry and
 * a firmware flash. setUp puts the beacon in range and opens search at level 5. connect selects
 * the beacon, fires action_connect, waits until "Quai 2" appears on the sheet pages and then for
 * the job to end, so each menu action starts after the read. Most results are checked both on the
 * beacon object's state and on what the screen reads back.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.UpdateServer;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.module.NavigueoxBeacon;

/** Jobs on a connected NAVIGUEOX beacon (the navigueohifi processes) from the connected screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NavigueoxMaintenanceTest {

    /**
     * A class rule, so one temporary folder serves as the update server's root for every test in
     * the class and is removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private SearchActivity search;
    /**
     * The beacon object that the tests inspect and change directly: its logs, triggers, busy
     * replies and flashed image.
     */
    private NavigueoxBeacon beacon;

    @Before
    public void setUp() throws Exception {
        beacon = NavigueoxReadTest.beaconInRange();
        search = Host.openSearch(5);
    }

    private void select() throws InterruptedException {
        Host.select(search, "Balise Quai");
    }

    /** Connects and waits for the sheet (its name on one of the pages). */
    private void connect() throws InterruptedException {
        select();
        shadowOf(search).clickMenuItem(R.id.action_connect);
        Host.idleUntil(() -> NavigueoxReadTest.pagesTexts(search).contains("Quai 2"));
        // Waits for the read job to end, so the next menu action does not start while the read is
        // still running.
        Host.jobEnded(search);
    }

    @Test
    public void logsResetAndLogReset() throws Exception {
        // With the power-on reset entry, this added entry gives the two log lines expected below.
        beacon.log((byte) 6, (byte) 0); // a keep-alive entry: shown for NAVIGUEOX
        connect();
        List<String> logs = MaintenanceTest.readLogs(search);
        assertEquals(logs.toString(), 2, logs.size());
        assertTrue(logs.get(0), logs.get(0).endsWith("Reset : Mise sous tension de la carte "));
        shadowOf(search).clickMenuItem(R.id.action_reset);
        // The reset adds a third entry on the beacon itself, and the screen must read back the
        // same three.
        Host.idleUntil(() -> beacon.logs.size() == 3);
        Host.jobEnded(search);
        assertEquals(3, MaintenanceTest.readLogs(search).size());
        shadowOf(search).clickMenuItem(R.id.action_logreset);
        // The log reset empties the beacon's logs, and the screen then reads none.
        Host.idleUntil(beacon.logs::isEmpty);
        Host.jobEnded(search);
        assertEquals(0, MaintenanceTest.readLogs(search).size());
    }

    @Test
    public void triggerAndCalibration() throws Exception {
        connect();
        shadowOf(search).clickMenuItem(R.id.action_activate);
        Host.idleUntil(() -> beacon.triggers == 1);
        Host.jobEnded(search);
        MaintenanceTest.calibrates(search, beacon);
    }

    @Test
    public void aBusyBeaconIsAskedForItsLogsAgain() throws Exception {
        connect();
        beacon.busy = EMP.Type.Logs;
        // The beacon answers busy to two log requests in a row; one line read and busyTimes back
        // at 0 show that both busy replies were followed by a resend.
        beacon.busyTimes = 2;
        assertEquals(1, MaintenanceTest.readLogs(search).size());
        assertEquals(0, beacon.busyTimes);
    }

    @Test
    public void flashThenReadAgainShowsTheNewVersion() throws Exception {
        UpdateServer server = UpdateServer.start(folder.newFolder("ftp"));
        try {
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            // Records the pool's completed-task count before the update, so the wait below ends
            // once at least one more task, such as the version fetch, has finished.
            long fetched = pool.getCompletedTaskCount();
            VersionUtils.getInstance().update(null);
            Host.idleUntil(() -> pool.getCompletedTaskCount() > fetched);
        } finally {
            server.stop();
        }
        // A new search screen is opened after the fetch has ended, and the connection starts from
        // it.
        search = Host.openSearch(5);
        select();
        shadowOf(search).clickMenuItem(R.id.action_connect);
        // the beacon's firmware is older than the server's: the update is asked for
        String required = search.getString(R.string.lb_update_required);
        Host.idleUntil(() -> dialogShows(required));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog[] prompt = new AlertDialog[1];
        // Waits for the version prompt: a showing dialog whose list has exactly one row, the old
        // and new firmware versions.
        Host.idleUntil(() -> (prompt[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null
                && prompt[0].isShowing() && prompt[0].getListView() != null && prompt[0].getListView().getCount() == 1);
        assertEquals(search.getString(R.string.lb_version, "8.2.0.0.5", "8." + UpdateServer.FIRMWARE_VERSION),
                prompt[0].getListView().getItemAtPosition(0));
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the beacon reboots, the process waits 20 s, lists the modules and writes the sheet back
        String ok = search.getString(R.string.dialog_flash_ok);
        // The 60 s limit covers the 20 s reboot wait plus the module listing and the sheet write.
        Host.waitFor(60, () -> dialogShows(ok));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The image written to the beacon must equal the server file for its slot: "impair" when
        // slot is 1, "pair" otherwise.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(server.root,
                "navigueox_" + UpdateServer.FIRMWARE_VERSION + "_" + (beacon.slot == 1 ? "impair" : "pair") + ".bin").toPath()), beacon.image);
        shadowOf(Looper.getMainLooper()).idle(); // the re-read starts
        // The re-read is over once the PROGRESS fragment is gone.
        Host.waitFor(40, () -> search.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
        shadowOf(search).clickMenuItem(R.id.action_info);
        // The info dialog must show the server's firmware with the same "8." prefix used in the
        // version prompt above.
        String version = search.getString(R.string.lb_version_frm) + " V" + "8." + UpdateServer.FIRMWARE_VERSION;
        Host.waitFor(20, () -> dialogShows(version));
    }

    private static boolean dialogShows(String text) {
        // Only the text before the first % is compared as a prefix, so a format string with
        // placeholders matches the filled-in dialog text; text without % is compared whole.
        return Host.dialogTexts().stream().anyMatch(t -> t.startsWith(text.split("%")[0]));
    }
}
