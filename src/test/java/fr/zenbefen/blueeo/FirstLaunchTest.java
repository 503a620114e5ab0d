/*
 * Walks the first-launch wizard (FirstLaunch) that starting BalMainActivity leads to, reached
 * through Host.follow. Pages are found by fragment class through page, which waits until that
 * fragment has a view. The tests then drive buttons, editor actions and the file list, and check
 * what results: the dialogs, the licence files copied into the app's storage, the users saved, and
 * the return to BalMainActivity. Only licensedWizardOnItsPasswords prepares a licence first, which
 * is what lets the licence page's Next button enable.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.fragments.FirstLuanch2Fragment;
import fr.zenbefen.blueeo.fragments.FirstLuanch3Fragment;
import fr.zenbefen.blueeo.fragments.FirstLuanch4Fragment;
import fr.zenbefen.blueeo.services.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void licenceFileWithoutTheDeviceKeyIsRefused() throws Exception {
        FirstLaunch wizard = Host.follow(Robolectric.buildActivity(BalMainActivity.class).setup().get());
        // The first dialog shows the device code that a licence must carry.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected code is the hcode of ANDROID_ID followed by "EOP"; the dialog's text only
        // has to end with it.
        String code = StringUtils.hcode(Settings.Secure.getString(wizard.getContentResolver(),
                Settings.Secure.ANDROID_ID)) + "EOP";
        assertTrue(((TextView) dialog.findViewById(R.id.tv_codepc)).getText().toString().endsWith(code));

        File lic = new File(Environment.getExternalStorageDirectory(), "client.xml");
        // This licence names a client and sheet 2 but carries no key for this device.
        Files.write(lic.toPath(), ("<LICENCES><LIC1><ID>1</ID><CLIENT><NOM>Durand</NOM></CLIENT>"
                + "<VERSIONS><V1>2</V1></VERSIONS><FICHES><F2><VERSION>2</VERSION></F2></FICHES></LIC1></LICENCES>")
                .getBytes(StandardCharsets.UTF_8));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new dialog replacing the first one, and still showing the device code, is how the
        // refusal appears.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_codepc))
                .getText().toString().endsWith(code));
        // The picked file is still copied into licences/nouvelles, although the licence is
        // refused.
        assertTrue(new File(wizard.getExternalFilesDir(null), "EO Guidage/BlueEO/licences/nouvelles/client.xml").exists());
        // With no valid licence, Next on the licence page stays disabled.
        assertFalse(page(wizard, FirstLuanch2Fragment.class).findViewById(R.id.bt_next).isEnabled());
    }

    @Test
    public void licensedWizardCreatesTheAdminAndReturnsToLogin() throws Exception {
        FirstLaunch wizard = licensedWizardOnItsPasswords();
        View page3 = page(wizard, FirstLuanch3Fragment.class);
        ((EditText) page3.findViewById(R.id.et_passwd1)).setText("secret");
        ((EditText) page3.findViewById(R.id.et_passwd2)).setText("secreT");
        page3.findViewById(R.id.bt_next).performClick();
        assertEquals(wizard.getString(R.string.err_pass_nomatch), ((TextView) page3.findViewById(R.id.tv_alert)).getText().toString());
        // After a mismatch, the first password field is cleared.
        assertEquals("", ((EditText) page3.findViewById(R.id.et_passwd1)).getText().toString());

        ((EditText) page3.findViewById(R.id.et_passwd1)).setText("secret");
        ((EditText) page3.findViewById(R.id.et_passwd2)).setText("secret");
        page3.findViewById(R.id.bt_next).performClick();
        // Next enabling again is the sign that the admin has been saved, so the users are only
        // read after it.
        Host.idleUntil(() -> page3.findViewById(R.id.bt_next).isEnabled());
        List<Utilisateur> users = Host.users();
        assertEquals(1, users.size());
        assertEquals("admin", users.get(0).getName());
        assertEquals("secret", users.get(0).getPassword());
        // The created admin has level 4.
        assertEquals(4, users.get(0).getLevel());
        page3.findViewById(R.id.bt_next).performClick();

        page(wizard, FirstLuanch4Fragment.class).findViewById(R.id.bt_next).performClick();
        // The last page returns to BalMainActivity and finishes the wizard.
        assertEquals(BalMainActivity.class, Host.follow(wizard).getClass());
        assertTrue(wizard.isFinishing());
    }

    /** A licence loaded, the wizard is taken past its licence page to the passwords page. */
    private static FirstLaunch licensedWizardOnItsPasswords() throws Exception {
        // The licence is written before the activity starts, so the wizard's licence page finds it
        // at once.
        Host.licence(new String[]{"2"});
        FirstLaunch wizard = Host.follow(Robolectric.buildActivity(BalMainActivity.class).setup().get());
        View page2 = page(wizard, FirstLuanch2Fragment.class);
        // Next on the licence page enables only once the licence has been recognised.
        Host.idleUntil(() -> page2.findViewById(R.id.bt_next).isEnabled());
        page2.findViewById(R.id.bt_next).performClick();
        return wizard;
    }

    @Test
    public void doneKeyOnThePasswordsCreatesOneAdminAndOnlyWithAPassword() throws Exception {
        FirstLaunch wizard = licensedWizardOnItsPasswords();
        View page3 = page(wizard, FirstLuanch3Fragment.class);
        EditText password2 = (EditText) page3.findViewById(R.id.et_passwd2);
        password2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done with both fields empty counts as a mismatch, and no user is created.
        assertEquals(wizard.getString(R.string.err_pass_nomatch), ((TextView) page3.findViewById(R.id.tv_alert)).getText().toString());
        assertEquals(0, Host.users().size());

        ((EditText) page3.findViewById(R.id.et_passwd1)).setText("secret");
        password2.setText("secret");
        password2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A second Done still leaves exactly one user, as checked below.
        password2.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleUntil(() -> page3.findViewById(R.id.bt_next).isEnabled());
        List<Utilisateur> users = Host.users();
        assertEquals(1, users.size());
        assertEquals("secret", users.get(0).getPassword());
    }

    @Test
    public void severalLicenceFilesArePickedFromAListFoldersBrowsed() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "xml");
        // mkdirs must return true here, so the folder did not exist before.
        assertTrue(folder.mkdirs());
        for (File f : new File[]{new File(root, "a.xml"), new File(root, "b.xml"), new File(folder, "c.xml"), new File(folder, "notes.txt")}) {
            Files.write(f.toPath(), "<LICENCES><LIC1><ID>1</ID></LIC1></LICENCES>".getBytes(StandardCharsets.UTF_8));
        }
        FirstLaunch wizard = Host.follow(Robolectric.buildActivity(BalMainActivity.class).setup().get());
        View page2 = page(wizard, FirstLuanch2Fragment.class);
        ListView files = (ListView) page2.findViewById(R.id.lv_files);
        // The root lists a.xml, b.xml and the xml folder. notes.txt lies inside the folder, so it
        // does not count.
        Host.idleUntil(() -> files.getAdapter() != null && files.getCount() == 3);
        click(files, folder);
        // Inside the folder, only c.xml is listed: notes.txt is not, and no entry leads back up.
        assertEquals(1, files.getCount());
        click(files, new File(folder, "c.xml"));
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(new File(wizard.getExternalFilesDir(null), "EO Guidage/BlueEO/licences/nouvelles/c.xml").exists());
        // This licence has no key for the device, so Next stays disabled even after the copy.
        assertFalse(page2.findViewById(R.id.bt_next).isEnabled());
    }

    private static void click(ListView list, File item) {
        for (int i = 0; i < list.getCount(); i++) {
            // The list's items are File objects, so they are matched with equals on the path.
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    private static View page(FirstLaunch wizard, Class<? extends Fragment> type) throws InterruptedException {
        View[] found = new View[1];
        Host.idleUntil(() -> {
            for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
                // A fragment that exists but has no view yet is skipped, and the wait goes on.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
