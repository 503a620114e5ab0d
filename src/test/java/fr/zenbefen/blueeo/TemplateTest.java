/*
 * Saves the sheet of a simulated module as a template and opens templates on other simulated
 * sheets, using SimulationTest's login, connect and screen-text helpers. save() enters a name in
 * the save dialog, confirms it, then runs the main looper's pending work. open() fires
 * action_open, runs pending work, then has Host.pickFile choose the file. Templates are read from
 * and written to BlueEO/modeles on external storage.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.services.fiche.FicheManager;

/** Templates (level 3 or more): a sheet saved under BlueEO/modeles, opened on another sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TemplateTest {

    @Test
    public void aSavedTemplateOpensOnASimulatedSheet() throws Exception {
        // Beacons are on; the "Balise Gare" sheet, showing "Gare Nord", is saved as the template
        // "gare".
        SearchActivity search = SimulationTest.logIn(true);
        SimulationTest.connect(search, "Balise Gare");
        SimulationTest.Sim.showsOnLastPage(search, "Gare Nord");
        save(search, "gare");
        assertTrue(new File(modeles(), "gare.eop").exists());

        // The template's audio name is linked to its one file in BlueEO/mp3 (.trm for EOPLUS).
        File mp3 = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3");
        // The audio file is created before the template is opened, since the link to it is checked
        // afterwards.
        mp3.mkdirs();
        Files.write(new File(mp3, "accueil.trm").toPath(), new byte[]{1});

        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_MODELE);
        SimulationTest.connect(search, "Balise EO+");
        SimulationTest.Sim.showsOnLastPage(search, "EO");
        // The "gare" template is opened on the "Balise EO+" sheet, which had shown its default
        // "EO" until then.
        open(search, "gare.eop");
        SimulationTest.Sim.showsOnLastPage(search, "Gare Nord");
        assertTrue(SimulationTest.Sim.texts(search).contains("accueil"));
        Audio audio = (Audio) FicheManager.getParam("message1", search.getCard().Fiche);
        // The template's message1 parameter must now point at the accueil.trm file in BlueEO/mp3.
        assertEquals(new File(mp3, "accueil.trm").getPath(), audio.Value.getPath());
    }

    @Test
    public void aTemplateOfAnotherTypeIsRefused() throws Exception {
        SearchActivity search = SimulationTest.simulate(true, "Balise EO+");
        SimulationTest.Sim.showsOnLastPage(search, "EO");
        // This template comes from an EO+ sheet and is then opened on a "Balise NAVIGUEO+ Hifi"
        // sheet.
        save(search, "balise");
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_MODELE);
        SimulationTest.connect(search, "Balise NAVIGUEO+ Hifi");
        SimulationTest.Sim.showsOnLastPage(search, "EO");
        // A known NomBT value is set before the refused open, so the last check can show the sheet
        // was left unchanged.
        FicheManager.setValue("NomBT", search.getCard().Fiche, "Quai");
        open(search, "balise.eop");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is shown as an alert whose text is err_wrong_template.
        assertEquals(search.getString(R.string.err_wrong_template), ((TextView) alert.findViewById(R.id.tv_dialog)).getText().toString());
        assertEquals("Quai", FicheManager.getAllValues(search.getCard().Fiche).get("NomBT"));
    }

    @Test
    public void anOldCsvModelOpensOnTheSheetOfItsProfile() throws Exception {
        SearchActivity search = SimulationTest.simulate(true, "Balise EO36");
        SimulationTest.Sim.showsOnLastPage(search, "EO36");
        // ".s20": profile 20, read once the asset P20.txt is there
        modeles().mkdirs();
        // Pipe-separated rows under a header line: Volume set to 9 and Name set to "Ancien". Both
        // must show on the EO36 sheet once the file is opened.
        Files.write(new File(modeles(), "ancien.s20").toPath(), "Ordre|IntituléGB|Valeur\n1|Volume|9\n2|Name|Ancien\n".getBytes("UTF-8"));
        open(search, "ancien.s20");
        SimulationTest.Sim.showsOnLastPage(search, "Ancien");
        assertEquals("9", FicheManager.getAllValues(search.getCard().Fiche).get("Volume"));
    }

    private static File modeles() {
        return new File(Environment.getExternalStorageDirectory(), "BlueEO/modeles");
    }

    private static void save(SearchActivity search, String name) {
        shadowOf(search).clickMenuItem(R.id.action_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the first EditText found in the dialog's view tree gets the name.
        for (View v : Host.views(dialog.getWindow().getDecorView())) {
            if (v instanceof EditText) {
                ((EditText) v).setText(name);
                break;
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the confirm click before the test checks for the
        // saved file.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** action_open, then the user picks {@code name} in the FilePickerDialog. */
    private static void open(SearchActivity search, String name) throws InterruptedException {
        shadowOf(search).clickMenuItem(R.id.action_open);
        // Runs pending main-looper work so the picker exists before Host.pickFile chooses the
        // file.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Host.pickFile(name);
    }
}
