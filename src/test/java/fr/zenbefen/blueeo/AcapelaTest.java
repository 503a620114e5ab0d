/*
 * Drives the text-to-speech screen of SearchActivity under Robolectric in two cases. With the
 * services app installed: the voice list fills, a folder is chosen from a dialog, and a save
 * writes .mp3, .trm and .txt files of one name. A second save under the same name then brings up
 * the warning. Without the services app, the not-installed panel shows. The answered helper keeps
 * the services app replying while the main looper idles, because the screen waits on its replies.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.bueeoservices.ServicesApp;
import fr.zenbefen.blueeo.services.licence.LicenceManager;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Text to speech on drawer position 4 through the services app (stand-in:
 * stubs/host/fr/zenbefen/blueeo/bueeoservices).
 */
@RunWith(RobolectricTestRunner.class)
public class AcapelaTest {

    /**
     * Runs before each test, so neither test sees the other's process state or licence.
     */
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"9"}, "A");
        LicenceManager.getInstance().load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void voicesFillTheListAndASaveWritesTheNamedFilesInTheChosenFolderThenAsksBeforeOverwriting() throws Exception {
        ServicesApp.install();
        File folder = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3/Annonces");
        // mkdirs returns false when the folder already exists, so the test requires it to start
        // absent.
        assertTrue(folder.mkdirs());
        SearchActivity search = Host.openSearch(5);
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_ACAPELA);

        Spinner voices = search.findViewById(R.id.sp_voices);
        answered(() -> voices.getAdapter() != null && voices.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.rl_loaded).getVisibility());

        shadowOf(search).clickMenuItem(R.id.action_acapela_folder);
        answered(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.tap(folders.findViewById(R.id.lv_dialog), 1);
        folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) search.findViewById(R.id.et_acapela)).setText("Quai numéro deux");
        saveAs(search, "annonce");
        // The latest dialog after the save is the wait dialog; once it closes, the files are
        // expected to be written.
        Dialog wait = ShadowDialog.getLatestDialog();

        answered(() -> !wait.isShowing());
        File mp3 = new File(folder, "annonce.mp3"), trm = new File(folder, "annonce.trm");
        // The MP3 takes its bitrate whatever it holds; the Opus in the .trm takes under a fifth of
        // it for silence, over a third for speech.
        assertTrue(mp3.length() > 0 && trm.length() > mp3.length() / 5);
        assertEquals("Quai numéro deux", new String(Files.readAllBytes(new File(folder, "annonce.txt").toPath()),
                Charset.defaultCharset()));
        // A second save under the same name finds the files already present and must show the
        // warning title instead of writing.
        saveAs(search, "annonce");
        assertEquals(search.getString(R.string.warn_filename_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void saveAs(SearchActivity search, String file) {
        shadowOf(search).clickMenuItem(R.id.action_acapela_save);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText(file);
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the caller reads the
        // next dialog or view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTheServicesAppNotInstalledShows() throws Exception {
        SearchActivity search = Host.openSearch(5);
        Host.tap(search.findViewById(R.id.left_drawer), SearchActivity.POSITION_ACAPELA);
        // rl_loading being gone shows the screen does not keep waiting for an app that is absent.
        assertEquals(View.VISIBLE, search.findViewById(R.id.rl_notinstalled).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.rl_loading).getVisibility());
    }

    /** Waits while the services app answers what the program asks it. */
    private static void answered(BooleanSupplier condition) throws InterruptedException {
        // Each poll lets the services app answer its pending requests before the condition is
        // checked again, so requests made between polls are not left waiting.
        Host.idleUntil(() -> {
            ServicesApp.answer();
            return condition.getAsBoolean();
        });
    }
}
