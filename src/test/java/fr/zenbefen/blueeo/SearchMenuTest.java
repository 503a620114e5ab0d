/*
 * Drives the search screen's options menu after a full login, covering a licence import and two
 * settings screens under Robolectric. setUp resets state through Host, installs licence id 2,
 * creates user "admin" at level 4, makes ConverterService bindable, then builds BalMainActivity.
 * It waits until the users list is visible, types the password, fires the login menu item and
 * keeps the activity Host.follow returns as the search screen. Each test fires menu entries on
 * that activity through menu(). It then reads the resulting dialogs, the files written under the
 * app's external files directory and the default shared preferences.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.view.FilePickerDialog;

/** The search screen's menu entries of the licence and settings jobs. */
@RunWith(RobolectricTestRunner.class)
public class SearchMenuTest {

    /**
     * The SearchActivity reached through the login in setUp; menu() and every assertion on
     * dialogs, fragments and files go through it.
     */
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"2"});
        // The password "secret" given here is the one typed into et_login_password before the
        // login item is clicked.
        Host.repository().createUtilisateur("admin", "secret", 4);
        Host.bindable(fr.zenbefen.ConverterService.class);
        BalMainActivity login = Robolectric.buildActivity(BalMainActivity.class).setup().get();
        // The password is entered only after the users list has become visible on the login
        // screen.
        Host.idleUntil(() -> login.findViewById(R.id.ll_users).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        search = Host.follow(login);
    }

    /**
     * Fails with an assertion when the item is absent from the options menu Robolectric recorded,
     * so a missing entry reports clearly. Otherwise it dispatches the item through
     * onMenuItemSelected with feature id 0, as a tap on the menu would.
     */
    private void menu(int item) {
        Menu menu = shadowOf(search).getOptionsMenu();
        assertNotNull(menu.findItem(item));
        search.onMenuItemSelected(0, menu.findItem(item));
    }

    @Test
    public void lateLicenceWithoutTheDeviceKeyIsRefused() throws Exception {
        // The licence file sits at the root of external storage, where the picker lists it. It
        // carries licence ID 2, the id installed in setUp, but a different client name.
        File lic = new File(Environment.getExternalStorageDirectory(), "client.xml");
        Files.write(lic.toPath(), "<LICENCES><LIC2><ID>2</ID><DELIVERED>3</DELIVERED><CLIENT><NOM>Martin</NOM></CLIENT></LIC2></LICENCES>"
                .getBytes(StandardCharsets.UTF_8));
        menu(R.id.action_newlic);

        // A one-element array lets the polling lambda store the picker it finds, since a captured
        // local must be effectively final.
        FilePickerDialog[] picker = new FilePickerDialog[1];
        // Each poll scans every fragment for a SearchFragment whose child manager holds the
        // "TEMPLATE" fragment. It stops only once that picker's dialog also exists, because
        // getDialog stays null until the dialog is created.
        Host.idleUntil(() -> {
            for (Fragment f : search.getSupportFragmentManager().getFragments()) {
                if (f instanceof SearchFragment && f.getChildFragmentManager().findFragmentByTag("TEMPLATE") != null) {
                    picker[0] = (FilePickerDialog) f.getChildFragmentManager().findFragmentByTag("TEMPLATE");
                }
            }
            return picker[0] != null && picker[0].getDialog() != null;
        });
        Dialog dialog = picker[0].getDialog();
        // The dialog title must contain the device code: StringUtils.hcode applied to this
        // device's ANDROID_ID, followed by "EOP".
        String code = StringUtils.hcode(Settings.Secure.getString(search.getContentResolver(),
                Settings.Secure.ANDROID_ID)) + "EOP";
        assertTrue(shadowOf((AlertDialog) dialog).getTitle().toString().contains(code));
        ListView files = (ListView) dialog.findViewById(R.id.lv_dialog);
        // The licence file is expected at position 1 of the list, and the click below uses that
        // same position.
        assertEquals(lic, files.getItemAtPosition(1));
        shadowOf(files).performItemClick(1);

        // The click opens a waiting dialog that is showing at first; its closing marks the end of
        // the import.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Host.idleUntil(() -> !wait.isShowing());
        // The file is copied into licences/nouvelles, yet the loaded licence keeps its earlier
        // client name and no copy reaches licences/anciennes, so the new licence was not applied.
        assertTrue(new File(search.getExternalFilesDir(null), "EO Guidage/BlueEO/licences/nouvelles/client.xml").exists());
        assertEquals("Durand", LicenceManager.getInstance().getLicence().getClient().Nom);
        assertFalse(new File(search.getExternalFilesDir(null), "EO Guidage/BlueEO/licences/anciennes/client.xml").exists());
    }

    @Test
    public void settingsScreensShowAndStoreTheirPreferences() throws Exception {
        // action_setting must open SettingsActivity; Host.follow returns the activity the search
        // screen started.
        menu(R.id.action_setting);
        PreferenceActivity settings = Host.follow(search);
        assertEquals(SettingsActivity.class, settings.getClass());
        toggle(settings, "CSV");
        // The read defaults to true, so the check passes only if the click stored false for "CSV".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("CSV", true));

        menu(R.id.action_setting_ihm);
        PreferenceActivity ihm = Host.follow(search);
        assertEquals(IhmSettingsActivity.class, ihm.getClass());
        toggle(ihm, "PARAM_TAB");
        // The read defaults to false here, so the check passes only if the click stored true for
        // "PARAM_TAB".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("PARAM_TAB", false));
    }

    /**
     * Clicks the list row of the CheckBoxPreference with the given key. The row is found by
     * comparing each adapter item with the preference by reference, not equals. If no row holds
     * it, the method throws an AssertionError naming the key. The annotation covers the deprecated
     * PreferenceActivity lookups.
     */
    @SuppressWarnings("deprecation")
    private static void toggle(PreferenceActivity screen, String key) {
        CheckBoxPreference pref = (CheckBoxPreference) screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }
}
