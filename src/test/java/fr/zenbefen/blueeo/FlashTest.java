/*
 * Tests the firmware update of an EOPLUS module against an UpdateServer started once for the class
 * in a temporary folder. setUp prepares Bluetooth, a device id, a licence and the BALISES
 * preference, loads the licence, then calls VersionUtils' update and waits for one more task to
 * complete on AsyncTask's pool before taking "Balise Gare" from Modules. Tests connect through the
 * menu, then wait for a dialog by its message prefix (dialog), for the sheet's progress fragment
 * to go away (read), or for a text on screen (shows).
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import fr.zenbefen.R;
import fr.zenbefen.UpdateServer;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** Flash an EOPLUS module with the firmware fetched from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FlashTest {

    /**
     * As a ClassRule, the folder outlives every test and holds the server's files until the class
     * ends.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static UpdateServer server;
    private SearchActivity search;
    private EoPlusModule module;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is rooted in an "ftp" folder inside the temporary folder.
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2"}, "14921492");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        // The completed-task count is taken before update is called, so that only a task finishing
        // after the call ends the wait.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        VersionUtils.getInstance().update(null);
        Host.idleUntil(() -> pool.getCompletedTaskCount() > done);
        module = Modules.named("Balise Gare");
    }

    @Test
    public void anOlderFirmwareAsksForTheUpdateWhichFlashesTheModuleAndReadsItAgain() throws Exception {
        // Setting the version before connecting makes the module report firmware older than the
        // server's.
        module.firmwareVersion = new byte[]{2, 0, 9, 9};
        search = Host.openSearch(4);
        connect();
        dialog(R.string.lb_update_required, 5).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog[] prompt = new AlertDialog[1];
        // The wait is for a showing dialog whose list has exactly one entry, the version on offer.
        Host.idleUntil(() -> (prompt[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null
                && prompt[0].isShowing() && prompt[0].getListView() != null && prompt[0].getListView().getCount() == 1);
        assertEquals(search.getString(R.string.lb_version, "2.2.0.9.9", "2." + UpdateServer.FIRMWARE_VERSION),
                prompt[0].getListView().getItemAtPosition(0));
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the module reboots, the process waits 20 s, lists the modules and writes the sheet back
        dialog(R.string.dialog_flash_ok, 60).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the flash, the module's image holds exactly the bytes of the server's
        // balise_<version>_pair.bin file.
        assertArrayEquals(Files.readAllBytes(new File(server.root, "balise_" + UpdateServer.FIRMWARE_VERSION + "_pair.bin").toPath()),
                module.image);
        read();
        shadowOf(search).clickMenuItem(R.id.action_info);
        // After the flash and the new read, the info page shows version V2.2.1.0.3.
        Host.idleUntil(() -> shows(search.getString(R.string.lb_version_frm) + " V2.2.1.0.3"));
        // After the sheet is written back, the module holds a single entry, "accueil".
        assertEquals(1, module.fat.size());
        assertEquals("accueil", module.fat.get(0).name);
    }

    @Test
    public void aFirmwareNotForTheModulesMajorVersionOrNotNewerIsRefused() throws Exception {
        search = Host.openSearch(5);
        connect();
        read(); // 1.5.9.2: the server's firmware lists major 2 only
        shadowOf(search).clickMenuItem(R.id.action_flash);
        // Major version 1 does not match the server's firmware, so flashing is refused with
        // err_version_major.
        dialog(R.string.err_version_major, 10).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        module.firmwareVersion = new byte[]{2, 2, 0, 0};
        shadowOf(search).clickMenuItem(R.id.action_refresh);
        read();
        shadowOf(search).clickMenuItem(R.id.action_flash);
        dialog(R.string.err_version_major, 10);
        // The image was never written, so neither refused attempt flashed the module.
        assertNull(module.image);
    }

    /** Waits for the sheet's read (its progress dialog) to end. */
    private void read() throws InterruptedException {
        // Pending main-thread work runs first, so that the wait checks the progress fragment of
        // the read that has just been started.
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitFor(20, () -> search.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
    }

    /** Waits, up to {@code seconds}, for a dialog that shows the given string (its format). */
    private AlertDialog dialog(int message, int seconds) throws InterruptedException {
        // Only the text before the first "%" is kept, so a formatted message is matched by its
        // fixed start; a message without "%" is matched in full.
        String start = search.getString(message).split("%")[0];
        Host.waitFor(seconds, () -> Host.dialogTexts().stream().anyMatch(t -> t.startsWith(start)));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void connect() throws InterruptedException {
        Host.select(search, "Balise Gare");
        shadowOf(search).clickMenuItem(R.id.action_connect);
    }

    /** Whether a text on screen or in the latest dialog is {@code value}. */
    private boolean shows(String value) {
        ViewPager pager = search.findViewById(R.id.pager);
        if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            // The pager is moved to its last page first; a pager with no adapter or no pages is
            // left as it is.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        }
        List<String> seen = Host.texts(search.getWindow().getDecorView());
        // Dialog texts are added to the screen's own, so a value in either place counts.
        seen.addAll(Host.dialogTexts());
        return seen.contains(value);
    }
}
