package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.zenbefen.R;
import fr.zenbefen.UpdateServer;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeobalise.BlueEOBaliseApplication;
import fr.zenbefen.module.Modules;
import fr.zenbefen.module.NavigueoxBeacon;

/** Jobs on a connected NAVIGUEOX beacon (the navigueohifi processes) from the connected screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NavigueoxMaintenanceTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private SearchActivity search;
    private NavigueoxBeacon beacon;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.newProcess();
        Modules.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2", "8"}, "14921492");
        beacon = Modules.navigueox("C4:4F:33:00:00:08", "Balise Quai", BlueEOBaliseApplication.UUID_BALISES, 2, 5, "Quai 2");
        Modules.inRange().add(beacon);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(context);
        search = Host.openSearch(5);
    }

    private void select() throws InterruptedException {
        Host.select(search, "Balise Quai");
    }

    /** Connects and waits for the sheet (its name on one of the pages). */
    private void connect() throws InterruptedException {
        select();
        shadowOf(search).clickMenuItem(R.id.action_connect);
        ViewPager pager = search.findViewById(R.id.pager);
        Host.idleUntil(() -> {
            List<String> seen = new ArrayList<>();
            for (int page = 0; pager.getAdapter() != null && page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                shadowOf(Looper.getMainLooper()).idle();
                texts(search.getWindow().getDecorView(), seen);
            }
            return seen.contains("Quai 2");
        });
        done();
    }

    private void done() throws InterruptedException {
        Host.idleUntil(() -> search.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
    }

    private List<String> readLogs() throws InterruptedException {
        shadowOf(search).clickMenuItem(R.id.action_logs);
        String title = search.getString(R.string.dialog_logs);
        AlertDialog[] d = new AlertDialog[1];
        Host.idleUntil(() -> {
            List<String> seen = new ArrayList<>();
            if ((d[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null && d[0].isShowing()) {
                texts(d[0].getWindow().getDecorView(), seen);
            }
            return seen.contains(title);
        });
        List<String> items = new ArrayList<>();
        for (int i = 0; d[0].getListView() != null && i < d[0].getListView().getCount(); i++) {
            items.add(d[0].getListView().getItemAtPosition(i).toString());
        }
        d[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return items;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void logsResetAndLogReset() throws Exception {
        beacon.log((byte) 6, (byte) 0); // a keep-alive entry: shown for NAVIGUEOX
        connect();
        List<String> logs = readLogs();
        assertEquals(logs.toString(), 2, logs.size());
        assertTrue(logs.get(0), logs.get(0).endsWith("Reset : Mise sous tension de la carte "));
        shadowOf(search).clickMenuItem(R.id.action_reset);
        Host.idleUntil(() -> beacon.logs.size() == 3);
        done();
        assertEquals(3, readLogs().size());
        shadowOf(search).clickMenuItem(R.id.action_logreset);
        Host.idleUntil(beacon.logs::isEmpty);
        done();
        assertEquals(0, readLogs().size());
    }

    @Test
    public void triggerAndCalibration() throws Exception {
        connect();
        shadowOf(search).clickMenuItem(R.id.action_activate);
        Host.idleUntil(() -> beacon.triggers == 1);
        done();
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_ETALON);
        Host.idleUntil(() -> search.findViewById(R.id.sp_etalonfile) != null);
        ((Spinner) search.findViewById(R.id.sp_etalonfile)).setSelection(1);
        ((Spinner) search.findViewById(R.id.sp_etalontype)).setSelection(1);
        ((SeekBar) search.findViewById(R.id.sb_hexa)).setProgress(0x1234);
        shadowOf(search).clickMenuItem(R.id.action_play);
        Host.idleUntil(() -> beacon.etalon != null);
        done();
        assertEquals(EMP.Type.LectureEtalonHexa, beacon.etalonType);
        assertArrayEquals(ByteBuffer.allocate(6).putInt(2).putShort((short) 0x1234).array(), beacon.etalon);
        shadowOf(search).clickMenuItem(R.id.action_pause);
        Host.idleUntil(() -> beacon.etalon == null);
        done();
    }

    @Test
    public void aBusyBeaconIsAskedForItsLogsAgain() throws Exception {
        connect();
        beacon.busy = EMP.Type.Logs;
        beacon.busyTimes = 2;
        assertEquals(1, readLogs().size());
        assertEquals(0, beacon.busyTimes);
    }

    @Test
    public void flashThenReadAgainShowsTheNewVersion() throws Exception {
        UpdateServer server = UpdateServer.start(folder.newFolder("ftp"));
        try {
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            long fetched = pool.getCompletedTaskCount();
            VersionUtils.getInstance().update(null);
            Host.idleUntil(() -> pool.getCompletedTaskCount() > fetched);
        } finally {
            server.stop();
        }
        search = Host.openSearch(5);
        select();
        shadowOf(search).clickMenuItem(R.id.action_connect);
        // the beacon's firmware is older than the server's: the update is asked for
        String required = search.getString(R.string.lb_update_required);
        Host.idleUntil(() -> dialogShows(required));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog[] prompt = new AlertDialog[1];
        Host.idleUntil(() -> (prompt[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null
                && prompt[0].isShowing() && prompt[0].getListView() != null && prompt[0].getListView().getCount() == 1);
        assertEquals(search.getString(R.string.lb_version, "8.2.0.0.5", "8." + UpdateServer.FIRMWARE_VERSION),
                prompt[0].getListView().getItemAtPosition(0));
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the beacon reboots, the process waits 20 s, lists the modules and writes the sheet back
        String ok = search.getString(R.string.dialog_flash_ok);
        waitFor(60, () -> dialogShows(ok));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(server.root,
                "navigueox_" + UpdateServer.FIRMWARE_VERSION + "_" + (beacon.slot == 1 ? "impair" : "pair") + ".bin").toPath()), beacon.image);
        shadowOf(Looper.getMainLooper()).idle(); // the re-read starts
        waitFor(40, () -> search.getSupportFragmentManager().findFragmentByTag("PROGRESS") == null);
        shadowOf(search).clickMenuItem(R.id.action_info);
        String version = search.getString(R.string.lb_version_frm) + " V" + "8." + UpdateServer.FIRMWARE_VERSION;
        waitFor(20, () -> dialogShows(version));
    }

    private static void waitFor(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Host.idleUntil(condition);
    }

    private static boolean dialogShows(String text) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<String> seen = new ArrayList<>();
        if (d != null && d.isShowing()) {
            texts(d.getWindow().getDecorView(), seen);
        }
        return seen.stream().anyMatch(t -> t.startsWith(text.split("%")[0]));
    }
}
