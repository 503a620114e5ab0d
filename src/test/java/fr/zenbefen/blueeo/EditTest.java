package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.module.Modules;

/** The rows of a module's sheet (ConnectedFragment): values change as the user touches them, changed rows show their star. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EditTest {

    SearchActivity search;

    @Test
    public void rowsOfEachKindChangeTheirValue() throws Exception {
        Host.newProcess();
        Modules.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2"}, "14921492");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        search = Host.openSearch(5);
        ListView list = search.findViewById(R.id.lv_recherche);
        Host.idleUntil(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Balise Gare".equals(((Map<?, ?>) list.getItemAtPosition(i)).get("titre"))) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(search).clickMenuItem(R.id.action_connect);

        // range: + steps one up, a typed value replaces it, the star puts the module's value back
        View volume = row("Volume");
        assertEquals(R.drawable.etoile_off, star(volume));
        volume.findViewById(R.id.ib_forward).performClick();
        assertEquals("8", value(row("Volume")));
        assertEquals(R.drawable.etoile_on, star(row("Volume")));
        row("Volume").findViewById(R.id.tv_value).performClick();
        AlertDialog typed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(typed).getView()).setText("3");
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("3", value(row("Volume")));
        row("Volume").findViewById(R.id.iv_etoile).performClick();
        assertEquals("7", value(row("Volume")));
        assertEquals(R.drawable.etoile_off, star(row("Volume")));

        // bit field: the dialog offers the other state
        View remote = row("Telecommande");
        remote.findViewById(R.id.tv_saisie).performClick();
        AlertDialog toggle = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(search.getString(R.string.alert_desctiver), shadowOf(toggle).getMessage().toString());
        toggle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("non", ((TextView) row("Telecommande").findViewById(R.id.tv_saisie)).getText().toString());
        assertEquals(R.drawable.etoile_on, star(row("Telecommande")));

        // string: typed text, held to its length
        EditText name = row("Nom").findViewById(R.id.et_item);
        name.setText("Gare Nord et Gare Sud");
        assertEquals("Gare Nord et Gar", name.getText().toString());
        assertEquals(R.drawable.etoile_on, star(row("Nom")));
    }

    private static int star(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_etoile)).getDrawable()).getCreatedFromResId();
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.tv_value)).getText().toString().trim(); // "8 " : the value and its unit
    }

    /** The row labelled {@code label} on the page showing it. */
    private View row(String label) throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the rows rebound after a change
        ViewPager pager = search.findViewById(R.id.pager);
        View[] found = new View[1];
        Host.idleUntil(() -> {
            for (int page = 0; page < pager.getAdapter().getCount() && found[0] == null; page++) {
                pager.setCurrentItem(page);
                List<View> all = new ArrayList<>();
                ModuleWriteTest.views(search.getWindow().getDecorView(), all);
                for (View v : all) {
                    if (v.getId() == R.id.tv_item && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                        View r = v;
                        while (!r.getParent().getClass().getSimpleName().equals("RecyclerView")) {
                            r = (View) r.getParent();
                        }
                        found[0] = r;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
