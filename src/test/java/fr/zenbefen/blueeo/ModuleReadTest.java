/*
 * Drives the search screen under Robolectric: each test stores the beacon-mode preference, loads
 * the licence, opens SearchActivity for a level-5 user, then lists the modules in range, connects
 * to one and checks that its sheet values reach the screen. setUp prepares the process, Bluetooth,
 * device id and licence before any test. logIn must run before found, connect or shows, because
 * they all read the search field it sets. found and shows wait on conditions through
 * Host.idleUntil, so the assertions follow the asynchronous discovery and read rather than a fixed
 * delay.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.zenbefen.ConverterService;
import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** Search for modules, connect to one and read its sheet (stand-in modules: fr.zenbefen.module). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ModuleReadTest {

    /**
     * Set by logIn and null until then, so every helper below needs logIn to run first.
     */
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.bindable(ConverterService.class);
        // Discovery and connection need an enabled adapter, which is switched on directly through
        // Robolectric's shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fixed ANDROID_ID is stored before the licence is made and loaded, so every test sees
        // the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        // beacon and light sheet types; the licence's codes: the EOPLUS default and two EO36 PINs
        Host.licence(new String[]{"2", "1"}, "14921492", "20003042", "20001234");
    }

    /** What the login screen leaves: the mode, the licence loaded, then SearchActivity with the user. */
    private void logIn(boolean beacons) throws Exception {
        // commit writes synchronously, so the BALISES mode is stored before SearchActivity is
        // built below; an asynchronous apply could still be pending when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BALISES", beacons).commit();
        // Loads the licence that Host.licence prepared in setUp, after the mode is stored.
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(5);
        // The user travels as an Intent extra under the key "user", the same way SearchActivity
        // receives it after login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("user", user);
        // setup() runs the activity through create, start and resume, so the screen is live and
        // discovery can run before found is called.
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** The names in lv_recherche once discovery has listed at least {@code count} modules. */
    private List<String> found(int count) throws InterruptedException {
        ListView list = search.findViewById(R.id.lv_recherche);
        // Waits for at least count rows, not exactly count; the callers check the exact size
        // afterwards.
        Host.idleUntil(() -> list.getCount() >= count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a Map whose "titre" entry holds the module name; a row of any other type
            // would fail the cast.
            names.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("titre"));
        }
        return names;
    }

    private void connect(String name) throws InterruptedException {
        Host.select(search, name);
        // Only triggers the connection; the read finishes later, so callers follow with shows to
        // wait for its result.
        shadowOf(search).clickMenuItem(R.id.action_connect);
    }

    /** The user swipes to the last page of the sheet (the parameters no licence group names). */
    private void shows(String value) throws InterruptedException {
        ViewPager pager = search.findViewById(R.id.pager);
        Host.idleUntil(() -> {
            // Set again on every check because the page count can grow while the sheet is being
            // read; count - 1 is always the current last page, for example index 4 when there are
            // five pages.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            // contains compares whole strings, so value must equal one collected text exactly, not
            // just appear inside one.
            return Host.texts(search.getWindow().getDecorView()).contains(value);
        });
    }

    @Test
    public void searchListsTheBeaconsInBeaconMode() throws Exception {
        logIn(true);
        List<String> names = found(4);
        // The size check together with containsAll means the four beacons are listed and no other
        // module is.
        assertEquals(4, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("Balise Gare", "Balise Poste", "Balise Musee", "Balise Parc")));
    }

    @Test
    public void searchListsTheOtherModulesOutsideBeaconMode() throws Exception {
        logIn(false);
        // Outside beacon mode only the three lights are listed, not the beacons.
        List<String> names = found(3);
        assertEquals(3, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("Feu Mairie", "Feu Ecole", "Feu Pont")));
    }

    @Test
    public void readsAnEoPlusSheet() throws Exception {
        logIn(true);
        connect("Balise Gare");
        shows("Gare Nord");
        // Replaces the module's sheet bytes after the first read, so seeing "Gare Sud" after the
        // refresh proves the refresh reads the module again instead of reusing the first read.
        Modules.<EoPlusModule>named("Balise Gare").sheet = Modules.sheet("Gare Sud", 12, "accueil");
        shadowOf(search).clickMenuItem(R.id.action_refresh);
        shows("Gare Sud");
        shadowOf(search).clickMenuItem(R.id.action_search);
        assertTrue(found(4).contains("Balise Gare"));
    }

    @Test
    public void readsAnEo36Sheet() throws Exception {
        logIn(true);
        connect("Balise Musee");
        shows("Musee");
    }

    @Test
    public void readsAProfile28Sheet() throws Exception {
        // The profile-28 light is added to the modules in range before logIn, so discovery finds
        // it once the screen opens.
        Modules.inRange().add(Modules.eo36("00:0E:EA:00:00:28", "Feu Gare", "28", "20003042", false));
        MaintenanceTest.feuxToo();
        logIn(false);
        connect("Feu Gare");
        shows("Gare");
    }

    @Test
    public void readsAnEo36Version1Sheet() throws Exception {
        logIn(true);
        connect("Balise Parc");
        shows("Parc");
    }

    @Test
    public void aBeaconRefusingTheLicenceCodesAsksForItsCode() throws Exception {
        logIn(true);
        connect("Balise Poste");
        // A one-element array lets the lambda store the dialog it finds, because a plain local
        // variable would have to be effectively final.
        AlertDialog[] prompt = new AlertDialog[1];
        // Waits until the latest dialog is the code prompt, recognised by its et_security field,
        // since another dialog may be the latest before it.
        Host.idleUntil(() -> (prompt[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog()) != null
                && prompt[0].findViewById(R.id.et_security) != null);
        ((EditText) prompt[0].findViewById(R.id.et_security)).setText("55667788");
        prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("La Poste");
        // After the typed code unlocks the sheet, the code is added to the licence's codes and
        // also saved in the "blueeo" preferences under this beacon's key.
        assertTrue(LicenceManager.getInstance().getLicence().Securites().contains("55667788"));
        assertEquals("55667788", RuntimeEnvironment.getApplication().getSharedPreferences("blueeo", 0)
                .getString("SOFTWARE\\BLUEEO\\LICENCES\\LIC1\\SECURITES\\BEACON3", null));
    }
}
