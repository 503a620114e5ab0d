package fr.zenbefen.blueeo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.module.Modules;

/** Simulation ("Modèle", drawer position 2): a fake module's sheet opens offline from its template. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SimulationTest {

    @Test
    public void aSimulatedModulesSheetOpens() throws Exception {
        SearchActivity search = simulate(true, "Balise EO+");
        // the template's defaults (Fiche01000003.xml), on the sheet's last page
        Sim.showsOnLastPage(search, "EO");
        assertTrue(Sim.texts(search).contains("message1"));
    }

    /** The lights mode's NAVIGUEOX row (card "111", titled as the profile-28 light before it) opens the NAVIGUEOX sheet. */
    @Test
    public void theLightsModesNavigueoxRowOpensASheet() throws Exception {
        SearchActivity search = logIn(false);
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_MODELE);
        Host.select(search, row -> ((PojoCarte) row.get("card")).Id.equals("111"));
        shadowOf(search).clickMenuItem(R.id.action_connect);
        Sim.showsOnLastPage(search, "EO");
    }

    /** Logs in (level 5), opens the drawer's simulation and connects to the fake module {@code title}. */
    static SearchActivity simulate(boolean beacons, String title) throws Exception {
        SearchActivity search = logIn(beacons);
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_MODELE);
        connect(search, title);
        return search;
    }

    /** What the login leaves for a level 5 user: the mode, the licence loaded, SearchActivity; Bluetooth on. */
    static SearchActivity logIn(boolean beacons) throws Exception {
        Host.newProcess();
        // the modules as they were (another test class may have changed them)
        Modules.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2", "1"}, "14921492", "20003042", "20001234");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BALISES", beacons).commit();
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        return Host.openSearch(5);
    }

    /** Picks the module {@code title} in the search list and connects to it. */
    static void connect(SearchActivity search, String title) throws InterruptedException {
        Host.select(search, title);
        shadowOf(search).clickMenuItem(R.id.action_connect);
    }

    /** What the user reads on screen. */
    static final class Sim {
        static List<String> texts(SearchActivity search) {
            List<String> out = new ArrayList<>();
            for (View v : Host.views(search.getWindow().getDecorView())) {
                if (v instanceof TextView && v.isShown()) {
                    out.add(((TextView) v).getText().toString());
                }
            }
            return out;
        }

        static void showsOnLastPage(SearchActivity search, String value) throws InterruptedException {
            ViewPager pager = search.findViewById(R.id.pager);
            Host.idleUntil(() -> {
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                return texts(search).contains(value);
            });
        }
    }
}
