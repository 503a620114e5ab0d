package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.module.Eo36Module;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** Edit a module's sheet and write it back (action_valider); a read afterwards gives the written values. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ModuleWriteTest {

    SearchActivity search;

    @Before
    public void setUp() throws Exception {
        search = SimulationTest.logIn(true);
    }

    void connect(String name) throws InterruptedException {
        Host.select(search, name);
        shadowOf(search).clickMenuItem(R.id.action_connect);
    }

    /** The text view showing {@code value} on the last page of the sheet, once it is shown. */
    static TextView shown(SearchActivity search, String value) throws InterruptedException {
        ViewPager pager = search.findViewById(R.id.pager);
        TextView[] found = new TextView[1];
        Host.idleUntil(() -> {
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            for (View v : Host.views(search.getWindow().getDecorView())) {
                if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(value)) {
                    found[0] = (TextView) v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The user types a new value over the one shown, then validates: alert_validation, then the validator's prompt if any. */
    static void typeAndWrite(SearchActivity search, String old, String typed, boolean prompt) throws InterruptedException {
        ((EditText) shown(search, old)).setText(typed);
        shadowOf(search).clickMenuItem(R.id.action_valider);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(search.getString(R.string.alert_validation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        if (prompt) {
            AlertDialog[] messages = new AlertDialog[1];
            Host.idleUntil(() -> (messages[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != confirm
                    && messages[0].getListView() != null);
            assertEquals(search.getString(R.string.lib_modified), messages[0].getListView().getItemAtPosition(0));
            assertEquals("accueil est absent de la mémoire", messages[0].getListView().getItemAtPosition(1));
            messages[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void writesAnEoPlusSheet() throws Exception {
        // offline: the mail waits for its time
        shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        EoPlusModule gare = Modules.named("Balise Gare");
        // the sheet's message is not in the module's memory (the validator says so), a file nothing uses is
        gare.fat.clear();
        gare.fat.add(new EoPlusModule.FatFile(13, "ancien", new byte[]{1, 2, 3}));
        connect("Balise Gare");
        ProgressBar size = search.findViewById(R.id.pb_size);
        Host.idleUntil(() -> size.getSecondaryProgress() == 3); // the space used
        typeAndWrite(search, "Gare Nord", "Gare Est", true);
        // the card's space shown once the module has stored the sheet and deleted the file
        Host.idleUntil(() -> size.getSecondaryProgress() == 0);
        assertTrue(new String(gare.sheet, StandardCharsets.UTF_8).contains("Gare Est"));
        assertTrue(gare.fat.isEmpty());
        // modules.csv gets the changed name (an exported parameter); the statistics mail is set for 18:00 (level 5)
        String csv = new String(Files.readAllBytes(search.getFileStreamPath("modules.csv").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(csv, csv.contains("\"EOP00042\";") && csv.contains("\"Gare Est\";"));
        Calendar six = Calendar.getInstance();
        six.set(Calendar.HOUR_OF_DAY, 18);
        six.set(Calendar.MINUTE, 0);
        six.set(Calendar.SECOND, 0);
        SharedPreferences alarms = search.getSharedPreferences("alarms_prefs", 0);
        Host.idleUntil(() -> alarms.getLong("alarm_mailer_schedule", -1) / 1000 == six.getTimeInMillis() / 1000);
        // the configuration written is in this month's journal
        Map<CMap, Map<String, String>> journal = new HashMap<>();
        new ConfigurationDataRepository(search, new ParametreDataMapper(search))
                .listConfigurations(journal, new ArrayList<>(), DbDataSource.DATE.format(new java.util.Date()));
        assertEquals("EOP00042", journal.keySet().iterator().next().get("serial"));
        assertEquals("Gare Est", journal.values().iterator().next().get("nom"));
        Host.jobEnded(search); // the write has ended
        shadowOf(search).clickMenuItem(R.id.action_refresh);
        assertNotNull(shown(search, "Gare Est"));
    }

    /**
     * A new message picked for the audio row goes to the module's FAT under a new id, the sheet
     * names that id, and the file it replaces is deleted.
     */
    @Test
    public void writesAnAudioFileIntoTheFat() throws Exception {
        EoPlusModule gare = Modules.named("Balise Gare");
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3");
        dir.mkdirs();
        byte[] message = "TRM0 annonce du quai".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(dir, "annonce.trm").toPath(), message);
        connect("Balise Gare");
        ((View) shown(search, "accueil").getParent()).performClick();
        DialogFragment[] picker = new DialogFragment[1];
        Host.idleUntil(() -> (picker[0] = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("MP3DIALOG")) != null
                && picker[0].getDialog() != null);
        Host.pickFile("annonce.trm");
        shown(search, "annonce");
        shadowOf(search).clickMenuItem(R.id.action_valider);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> gare.fat.size() == 1 && gare.fat.get(0).name.equals("annonce"));
        assertArrayEquals(message, gare.fat.get(0).data);
        int id = gare.fat.get(0).id;
        assertTrue(id != 12);
        Host.idleUntil(() -> ByteBuffer.wrap(gare.sheet, 31, 4).getInt() == id);
    }

    @Test
    public void writesAnEo36Sheet() throws Exception {
        Eo36Module musee = Modules.named("Balise Musee");
        connect("Balise Musee");
        typeAndWrite(search, "Musee", "Louvre", false);
        Host.idleUntil(() -> musee.fields.get(4).equals("Louvre      "));
        Host.jobEnded(search); // the write has ended
        shadowOf(search).clickMenuItem(R.id.action_refresh);
        assertNotNull(shown(search, "Louvre"));
    }

    @Test
    public void writesAnEo36Version1Sheet() throws Exception {
        Eo36Module parc = Modules.named("Balise Parc");
        connect("Balise Parc");
        typeAndWrite(search, "Parc", "Jardin", false);
        Host.idleUntil(() -> parc.fields.get(4).equals("Jardin      "));
        Host.jobEnded(search); // the write has ended
        shadowOf(search).clickMenuItem(R.id.action_refresh);
        assertNotNull(shown(search, "Jardin"));
    }
}
