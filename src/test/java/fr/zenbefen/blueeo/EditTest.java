/*
 * Exercises the editing rows of a connected module's sheet. Each test calls connect with a user
 * level and a module name; connect loads the licence written in setUp, opens SearchActivity,
 * selects the module and triggers the connect menu action. Rows are located by their visible label
 * through row, which pages through the ViewPager until the label is shown. A row's value is read
 * from tv_value, and its changed state from the resource its star image was created from. Rights
 * are checked by each control's enabled state and by the labels that labels() collects across all
 * pages. The tall-screen qualifier lets more rows be laid out, and therefore found, at once.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.module.Modules;

/** The rows of a module's sheet (ConnectedFragment): values change as the user touches them, changed rows show their star. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EditTest {

    SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // Module values are reset so that each test starts from the module's own values, such as
        // Volume at 7.
        Modules.reset();
        // Bluetooth has to be on for the connect action to reach the module.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fixed device id keeps anything derived from it the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d4e5b6a79");
        Host.licence(new String[]{"2"}, "14921492", "20003042"); // the EOPLUS code, Balise Musee's PIN
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("BALISES", true).commit();
    }

    /** The login's licence load, SearchActivity for a user of that level, and the connection to that module. */
    private void connect(int level, String module) throws Exception {
        // The load must come after every licence preference is written, including the extra sheet
        // rights that one test adds just before calling connect.
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
        search = Host.openSearch(level);
        Host.select(search, module);
        shadowOf(search).clickMenuItem(R.id.action_connect);
    }

    @Test
    public void rowsOfEachKindChangeTheirValue() throws Exception {
        connect(5, "Balise Gare");

        // range: + steps one up, a typed value replaces it, the star puts the module's value back
        View volume = row("Volume");
        assertEquals(R.drawable.etoile_off, star(volume));
        volume.findViewById(R.id.ib_forward).performClick();
        // One step up from the module's value 7 gives 8, and the star turns on because the value
        // now differs.
        assertEquals("8", value(row("Volume")));
        assertEquals(R.drawable.etoile_on, star(row("Volume")));
        row("Volume").findViewById(R.id.tv_value).performClick();
        AlertDialog typed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(typed).getView()).setText("3");
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("3", value(row("Volume")));
        // Touching the star restores the module's value, 7, and turns the star off again.
        row("Volume").findViewById(R.id.iv_etoile).performClick();
        assertEquals("7", value(row("Volume")));
        assertEquals(R.drawable.etoile_off, star(row("Volume")));

        // bit field: the dialog offers the other state
        View remote = row("Telecommande");
        remote.findViewById(R.id.tv_saisie).performClick();
        AlertDialog toggle = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog offers to deactivate, so the row starts active; accepting it shows "non" and
        // marks the row changed.
        assertEquals(search.getString(R.string.alert_desctiver), shadowOf(toggle).getMessage().toString());
        toggle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("non", ((TextView) row("Telecommande").findViewById(R.id.tv_saisie)).getText().toString());
        assertEquals(R.drawable.etoile_on, star(row("Telecommande")));

        // string: typed text, held to its length
        EditText name = row("Nom").findViewById(R.id.et_item);
        name.setText("Gare Nord et Gare Sud");
        // The text is cut to 16 characters: "Gare Nord et Gar" is exactly 16.
        assertEquals("Gare Nord et Gar", name.getText().toString());
        assertEquals(R.drawable.etoile_on, star(row("Nom")));
    }

    @Test
    public void belowItsLevelsARowIsReadOnlyOrHidden() throws Exception {
        connect(1, "Balise Gare"); // the template: seen from level 1, changed from 2; Survolume seen from 2
        View volume = row("Volume");
        // Every control of a range row is disabled, so the value cannot be stepped, typed or slid.
        for (int id : new int[]{R.id.ib_forward, R.id.ib_rewind, R.id.tv_value, R.id.sb_item}) {
            assertFalse(volume.findViewById(id).isEnabled());
        }
        assertFalse(row("Telecommande").findViewById(R.id.tv_saisie).isEnabled());
        // With the star disabled, a read-only row cannot be reset either.
        assertFalse(row("Nom").findViewById(R.id.iv_etoile).isEnabled());
        List<String> labels = labels();
        // Veille is visible from level 1, but Survolume needs level 2, so a level-1 user sees only
        // the former.
        assertTrue(labels.contains("Veille") && !labels.contains("Survolume"));
    }

    @Test
    public void belowItsLevelATextRowCannotBeTyped() throws Exception {
        connect(1, "Balise Gare"); // Nom: seen from level 1, changed from 2
        assertFalse(row("Nom").findViewById(R.id.et_item).isEnabled());
    }

    @Test
    public void theLicenceSheetsRightsOverrideTheTemplates() throws Exception {
        // the licence's sheet 2 groups Volume (seen from level 3) and Zone (changed from level 3)
        String group = "SOFTWARE\\BLUEEO\\LICENCES\\LIC1\\FICHES\\F2\\DETAIL\\G1";
        // The rights are written into the "blueeo" preferences under the licence's sheet-2 group
        // keys, where P1 restricts Volume's visibility and P2 restricts Zone's changes.
        RuntimeEnvironment.getApplication().getSharedPreferences("blueeo", Context.MODE_PRIVATE).edit()
                .putString(group + "\\LIBELLE", "Reglages")
                .putString(group + "\\P1\\CLE", "volume").putString(group + "\\P1\\VISIBLE", "3")
                .putString(group + "\\P2\\CLE", "zone").putString(group + "\\P2\\UPDATE", "3").commit();
        connect(2, "Balise Gare");
        // At level 2, Zone is still shown but cannot be changed, because its UPDATE right is 3.
        assertFalse(row("Zone").findViewById(R.id.ib_forward).isEnabled());
        // Inhibition is not in the group, so it keeps the template's rights and stays editable at
        // level 2.
        assertTrue(row("Inhibition").findViewById(R.id.ib_forward).isEnabled());
        List<String> labels = labels();
        // Volume is hidden by its VISIBLE right of 3, while Survolume, seen from level 2 in the
        // template, now appears.
        assertTrue(labels.contains("Survolume") && !labels.contains("Volume"));
    }

    @Test
    public void aChoicePickedFromTheListIsTheValue() throws Exception {
        connect(5, "Balise Musee");
        View language = row("Langue"); // EO36 profile: "M" choices 0,1,2; the module's value 2
        assertEquals(R.drawable.etoile_off, star(language));
        language.findViewById(R.id.tv_saisie).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(3, list.getListView().getCount());
        // Picking choice 0 instead of the module's 2 shows "0" and turns the star on.
        shadowOf(list).clickOnItem(0);
        assertEquals("0", ((TextView) row("Langue").findViewById(R.id.tv_saisie)).getText().toString());
        assertEquals(R.drawable.etoile_on, star(row("Langue")));
    }

    @Test
    public void aSurvolumeAboveZeroIsWarned() throws Exception {
        connect(5, "Balise Gare");
        // One step up from 0 to 1 brings up the over-volume confirmation.
        row("Survolume").findViewById(R.id.ib_forward).performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(search.getString(R.string.alert_confirmation_survolume), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // its only answer: the value stays
        // The main looper is run so that the button's dismissal takes effect before isShowing is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertEquals("1", value(row("Survolume")));

        // typed above its max (6): dropped, no warning; back to 0: no warning
        row("Survolume").findViewById(R.id.tv_value).performClick();
        AlertDialog typed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(typed).getView()).setText("9");
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No new dialog appeared, so typing 9 raised no warning, and the value stays at 1.
        assertEquals(typed, ShadowAlertDialog.getLatestDialog());
        assertEquals("1", value(row("Survolume")));
        row("Survolume").findViewById(R.id.ib_rewind).performClick();
        // Stepping down to 0 opens no dialog either; only values above zero are warned.
        assertEquals(typed, ShadowAlertDialog.getLatestDialog());
        assertEquals("0", value(row("Survolume")));
    }

    @Test
    public void theSeekBarsTopIsTheMaxOrInfinite() throws Exception {
        connect(5, "Balise Gare");
        // A tap at the right end of the bar sets the maximum, 15, which differs from the module's
        // 7.
        touchEnd(row("Volume").findViewById(R.id.sb_item));
        assertEquals("15", value(row("Volume")));
        assertEquals(R.drawable.etoile_on, star(row("Volume")));
        touchEnd(row("Diffusion").findViewById(R.id.sb_item)); // an infinite range's extra top step
        // On an infinite range, the top step past the maximum shows the lbinfini text.
        assertEquals(search.getString(R.string.lbinfini), value(row("Diffusion")));
    }

    /** The finger's tap on the right end of a seek bar. */
    private static void touchEnd(SeekBar bar) {
        // x is the last pixel inside the bar and y its middle, so the touch lands at the right
        // end.
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up events share the same point and down time; the up comes 50 ms later,
        // which the bar treats as a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The labels of the rows on every page of the sheet. */
    private List<String> labels() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = search.findViewById(R.id.pager);
        List<String> labels = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Each page is selected and the looper run, so that page's fragment builds its rows
            // before they are scanned.
            pager.setCurrentItem(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (View v : Host.views(search.getWindow().getDecorView())) {
                // isShown leaves out rows on off-screen pages that the pager keeps attached, so
                // each label is counted only from a page being shown.
                if (v.getId() == R.id.tv_item && v.isShown()) {
                    labels.add(((TextView) v).getText().toString());
                }
            }
        }
        return labels;
    }

    private static int star(View row) {
        // getCreatedFromResId gives the drawable resource the star was inflated from, which can be
        // compared with etoile_on or etoile_off.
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
        // The whole page scan is retried until the label appears, since rows may bind late after a
        // change.
        Host.idleUntil(() -> {
            // Paging stops once the label is found, so the page that shows it stays current.
            for (int page = 0; page < pager.getAdapter().getCount() && found[0] == null; page++) {
                pager.setCurrentItem(page);
                shadowOf(android.os.Looper.getMainLooper()).idle(); // the page's fragment
                for (View v : Host.views(search.getWindow().getDecorView())) {
                    if (v.getId() == R.id.tv_item && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                        View r = v;
                        // The loop climbs from the label to the view directly inside the
                        // RecyclerView, which is the whole row. The class is matched by its simple
                        // name.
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
