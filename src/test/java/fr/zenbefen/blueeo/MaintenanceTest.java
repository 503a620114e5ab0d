/*
 * Drives SearchActivity against the test modules held by Modules. It checks the maintenance jobs:
 * logs, reset, the info sheet and its statistics reset, terminal commands, triggering, audio
 * downloads, calibration and a licence level refusal. setUp starts a new process and resets the
 * module registry. It also turns Bluetooth on, fixes ANDROID_ID, installs a licence with its
 * lights app version and keeps the Balise Gare module. Each test logs in by choosing beacon mode
 * and a user level, which reloads LicenceManager and opens the search screen. It then selects or
 * connects a module and clicks menu items. Jobs run asynchronously, so assertions poll module
 * state with Host.idleUntil and call Host.jobEnded before the next action.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.module.Eo36Module;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** Jobs on a module from the connected screen's menu, the search list and the calibration page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MaintenanceTest {

    /**
     * Set by logIn; every helper below that uses it must run after logIn.
     */
    private SearchActivity search;
    /**
     * Tests read its public state (logs, fat, statistics, triggers, etalon) directly to see what a
     * job did.
     */
    private EoPlusModule gare;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // Cleared so module state one test changed, such as emptied logs or counted triggers, does
        // not carry into the next.
        Modules.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2", "1"}, "14921492", "20003042", "20001234");
        feuxToo();
        // Looked up after the reset, so it is this test's instance.
        gare = Modules.named("Balise Gare");
    }

    /** The licence is for the lights app too (version "1"), so its codes serve outside beacon mode. */
    static void feuxToo() {
        // commit() writes synchronously, so the value is there before logIn reloads the licence.
        RuntimeEnvironment.getApplication().getSharedPreferences("blueeo", 0).edit()
                .putString("SOFTWARE\\BLUEEO\\LICENCES\\LIC1\\VERSIONS\\V2", "1").commit();
    }

    private void logIn(boolean beacons, int level) throws Exception {
        // Written before the licence reload and the activity opening, so both see the chosen mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BALISES", beacons).commit();
        // Reloaded on each login so it picks up the preferences set since setUp.
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        search = Host.openSearch(level);
    }

    private void select(String name) throws InterruptedException {
        Host.select(search, name);
    }

    /** Connects to the module and waits for its sheet (its name shown on the last page). */
    private void connect(String name, String shown) throws InterruptedException {
        select(name);
        shadowOf(search).clickMenuItem(R.id.action_connect);
        // Each poll moves to the last page again, because the check reads only the texts on screen
        // and the sheet's pages may not exist on earlier polls.
        Host.idleUntil(() -> {
            android.support.v4.view.ViewPager pager = search.findViewById(R.id.pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            return Host.texts(search.getWindow().getDecorView()).contains(shown);
        });
    }

    /** The download icons shown on the sheet's rows. */
    private List<View> downloadIcons() {
        List<View> icons = new ArrayList<>();
        for (View v : Host.views(search.getWindow().getDecorView())) {
            // isShown drops icons on rows or pages that are not visible.
            if (v.getId() == R.id.iv_download && v.isShown()) {
                icons.add(v);
            }
        }
        return icons;
    }

    /** The latest dialog once it shows {@code text}. */
    static AlertDialog dialogShowing(String text) throws InterruptedException {
        // Waits until any dialog shows the text, then returns the latest one, which must therefore
        // be the matching dialog.
        Host.idleUntil(() -> Host.dialogTexts().contains(text));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for the search list's trigger to end (its wait dialog gone). */
    private static void triggered() throws InterruptedException {
        // Ends when the latest dialog, taken to be the trigger's wait dialog, is no longer
        // showing.
        Host.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** The entries of the logs dialog (action_logs), which the user then closes. */
    static List<String> readLogs(SearchActivity search) throws InterruptedException {
        shadowOf(search).clickMenuItem(R.id.action_logs);
        AlertDialog logs = dialogShowing(search.getString(R.string.dialog_logs));
        List<String> items = new ArrayList<>();
        // A dialog without a list view yields an empty list, which is what an empty log shows.
        for (int i = 0; logs.getListView() != null && i < logs.getListView().getCount(); i++) {
            items.add(logs.getListView().getItemAtPosition(i).toString());
        }
        // Closing the dialog keeps it from staying the latest one when later steps look up
        // dialogs.
        logs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return items;
    }

    @Test
    public void logsListTheModuleEntries() throws Exception {
        logIn(true, 5);
        gare.log((byte) 5, (byte) 1);
        gare.log((byte) 6, (byte) 0); // a keep-alive entry: not shown for an EOPLUS module
        connect("Balise Gare", "Gare Nord");
        List<String> logs = readLogs(search);
        // With the keep-alive entry hidden, exactly two entries remain, in the order checked
        // below.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0), logs.get(0).endsWith("Reset : Mise sous tension de la carte "));
        assertTrue(logs.get(1), logs.get(1).endsWith("Chaîne audio : Défaut haut-parleur "));
    }

    @Test
    public void resetAndLogResetActOnTheModule() throws Exception {
        logIn(true, 4);
        connect("Balise Gare", "Gare Nord");
        shadowOf(search).clickMenuItem(R.id.action_reset);
        // The reset adds one entry to the module's log, bringing it to two.
        Host.idleUntil(() -> gare.logs.size() == 2);
        Host.jobEnded(search);
        // Index 1 is the second of the two entries, the one the reset added.
        assertTrue(readLogs(search).get(1).endsWith("Reset : Reset software "));
        shadowOf(search).clickMenuItem(R.id.action_logreset);
        // Log reset empties the module's list, so the dialog then has no rows.
        Host.idleUntil(gare.logs::isEmpty);
        Host.jobEnded(search);
        assertEquals(0, readLogs(search).size());
    }

    @Test
    public void infoShowsTheSheetAndResetsTheStatistics() throws Exception {
        logIn(true, 5);
        connect("Balise Gare", "Gare Nord");
        shadowOf(search).clickMenuItem(R.id.action_info);
        String serial = search.getString(R.string.lb_serie_carte) + "EOP00042";
        AlertDialog info = dialogShowing(serial);
        List<String> shown = Host.texts(info.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(serial,
                search.getString(R.string.lb_version_frm) + " V2.1.5.9.2", "Bluetooth 3", "Android 3")));
        long start = System.currentTimeMillis();
        // The negative button resets the statistics; the poll waits until their date is no earlier
        // than the time taken just before the click.
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> gare.statisticsDate >= start);
        Host.jobEnded(search);
        // After the reset every even position keeps 3 and every odd one is 0.
        assertArrayEquals(new int[]{3, 0, 3, 0, 3, 0, 3, 0, 3, 0}, gare.statistics);
    }

    @Test
    public void terminalCommandsAreEchoedAndDone() throws Exception {
        logIn(true, 5);
        connect("Balise Gare", "Gare Nord");
        shadowOf(search).clickMenuItem(R.id.action_tfatreset);
        // Each terminal item is checked by its effect on the module: the FAT emptied, the log
        // emptied, then a reset leaving one log entry.
        Host.idleUntil(gare.fat::isEmpty);
        Host.jobEnded(search);
        shadowOf(search).clickMenuItem(R.id.action_tlogreset);
        Host.idleUntil(gare.logs::isEmpty);
        Host.jobEnded(search);
        shadowOf(search).clickMenuItem(R.id.action_treset);
        Host.idleUntil(() -> gare.logs.size() == 1);
        Host.jobEnded(search);
    }

    @Test
    public void triggerFromTheSearchListAndTheConnectedModule() throws Exception {
        logIn(true, 5);
        select("Balise Musee");
        shadowOf(search).clickMenuItem(R.id.action_activate);
        Eo36Module musee = Modules.named("Balise Musee");
        // The counter shows the trigger reached the module; triggered() then waits for the list's
        // wait dialog to close before the next selection.
        Host.idleUntil(() -> musee.triggers == 1);
        triggered();
        select("Balise Parc"); // EO36 version 1
        shadowOf(search).clickMenuItem(R.id.action_activate);
        Eo36Module parc = Modules.named("Balise Parc");
        Host.idleUntil(() -> parc.triggers == 1);
        triggered();
        select("Balise Gare");
        shadowOf(search).clickMenuItem(R.id.action_activate);
        Host.idleUntil(() -> gare.triggers == 1);
        triggered();
        connect("Balise Gare", "Gare Nord");
        shadowOf(search).clickMenuItem(R.id.action_activate);
        // A trigger from the connected screen must raise the counter to 2 and set statistics slot
        // 3 to 5 before the job is awaited.
        Host.idleUntil(() -> gare.triggers == 2 && gare.statistics[3] == 5);
        Host.jobEnded(search);
    }

    @Test
    public void aTriggerRefusedShowsFailure() throws Exception {
        // Lights mode, so the module's security code is checked against the licence's codes.
        logIn(false, 5);
        EoPlusModule mairie = Modules.named("Feu Mairie");
        mairie.securityCode = "99999999"; // none of the licence's codes
        select("Feu Mairie");
        shadowOf(search).clickMenuItem(R.id.action_activate);
        // A refused trigger shows err_echec and leaves the module's trigger count at zero.
        dialogShowing(search.getString(R.string.err_echec));
        assertEquals(0, mairie.triggers);
    }

    @Test
    public void downloadCopiesTheAudioFileIntoImport() throws Exception {
        logIn(true, 5);
        connect("Balise Gare", "Gare Nord");
        List<View> icons = downloadIcons();
        // The first visible icon is the row of the FAT's first file, whose bytes the copy is
        // compared against.
        icons.get(0).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3/import/accueil.trm");
        // The copy grows while it is written, so the poll waits for the full length before the
        // bytes are compared.
        Host.idleUntil(() -> copy.length() == gare.fat.get(0).data.length);
        assertArrayEquals(gare.fat.get(0).data, Files.readAllBytes(copy.toPath()));
        Host.jobEnded(search);
    }

    @Test
    public void calibrationPlaysTheChosenFileAtTheChosenLevelAndStops() throws Exception {
        logIn(true, 5);
        connect("Balise Gare", "Gare Nord");
        calibrates(search, gare);
    }

    /** On the calibration page, the module plays the second file at hexadecimal level 0x1234, then stops. */
    static void calibrates(SearchActivity search, EoPlusModule module) throws InterruptedException {
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_ETALON);
        // The page's views appear only after the drawer tap is handled, so the spinner is polled
        // for.
        Host.idleUntil(() -> search.findViewById(R.id.sp_etalonfile) != null);
        ((Spinner) search.findViewById(R.id.sp_etalonfile)).setSelection(1);
        ((Spinner) search.findViewById(R.id.sp_etalontype)).setSelection(1);
        ((SeekBar) search.findViewById(R.id.sb_hexa)).setProgress(0x1234);
        shadowOf(search).clickMenuItem(R.id.action_play);
        Host.idleUntil(() -> module.etalon != null);
        Host.jobEnded(search);
        assertEquals(EMP.Type.LectureEtalonHexa, module.etalonType);
        // Expected payload is big-endian: a four-byte file number 2, then the two-byte level,
        // giving 00 00 00 02 12 34.
        assertArrayEquals(ByteBuffer.allocate(6).putInt(2).putShort((short) 0x1234).array(), module.etalon);
        shadowOf(search).clickMenuItem(R.id.action_pause);
        // Pause clears the module's calibration payload.
        Host.idleUntil(() -> module.etalon == null);
        Host.jobEnded(search);
    }

    @Test
    public void aLicenceActionAboveTheUsersLevelIsRefused() throws Exception {
        // the licence names the action as the app's resources name the menu item
        String logsAction = RuntimeEnvironment.getApplication().getResources().getResourceName(R.id.action_logs);
        // The licence requires level 5 for the logs action; the user below logs in at 4, so the
        // click shows err_level.
        Host.licence(new String[]{"2", "1"}, "2", new String[][]{{logsAction, "5"}}, "14921492");
        logIn(true, 4);
        connect("Balise Gare", "Gare Nord");
        shadowOf(search).clickMenuItem(R.id.action_logs);
        dialogShowing(search.getString(R.string.err_level));
    }

    /** An EO36 v3 module whose profile (28) has an errors log and a jingle, each with its size. */
    private static Eo36Module eo36WithFiles() {
        // Field 6 and field 8 hold names padded to 12 characters, and field 9 holds the jingle
        // size as six digits, e.g. 11 bytes as 000011; slot 5 holds the jingle and slot 7 the log.
        Eo36Module m = Modules.eo36("00:0E:EA:00:00:28", "Feu Gare", "28", "20003042", false);
        byte[] jingle = "ID3 jingle!".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        m.fields.set(6, String.format("%-12s", "errors"));
        m.fields.set(8, String.format("%-12s", "jingle"));
        m.fields.set(9, String.format("%06d", jingle.length));
        m.slots.put(5, jingle);
        // the errors log: lines, then the padding of its 64 bytes
        m.slots.put(7, Arrays.copyOf("12/03 lampe HS\n13/03 secteur\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 64));
        // Added to the modules in range so the search list can find it.
        Modules.inRange().add(m);
        return m;
    }

    @Test
    public void eo36LogsAndDownload() throws Exception {
        // Built before logIn, so the module is already in range when the search screen opens.
        Eo36Module m = eo36WithFiles();
        logIn(false, 5);
        connect("Feu Gare", "Gare");
        // Only the two text lines of slot 7 are listed; the zero padding after them yields no
        // entry.
        assertEquals(Arrays.asList("12/03 lampe HS", "13/03 secteur"), readLogs(search));
        List<View> icons = downloadIcons();
        for (View icon : icons) {
            // Icons are matched by their tag's key, so the order of the rows is not relied on.
            if ("Jingle".equals(((fr.zenbefen.blueeo.services.model.DisplayableParametre) icon.getTag()).getKey())) {
                icon.performClick();
            }
        }
        File copy = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3/import/jingle.mp3");
        // As with the FAT copy, the poll waits for the full length before the bytes are compared.
        Host.idleUntil(() -> copy.length() == m.slots.get(5).length);
        assertArrayEquals(m.slots.get(5), Files.readAllBytes(copy.toPath()));
        Host.jobEnded(search);
    }
}
