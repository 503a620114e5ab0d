/*
 * Tests BalMainActivity, the login screen: password checks, adding and deleting users under level
 * rules, splitting an old single-file database into monthly ones, the language menu and the
 * Bluetooth adapter name in beacon mode. setUp resets the process, writes a beacon licence and
 * stores the user admin with password "secret" at level 4. start builds and resumes the activity
 * and waits for the user block to show, which tests need before using the spinner, the menu or the
 * password field. alert reads the message of the latest alert dialog, where the screen reports
 * refusals.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.data.db.DbTableConfiguration;
import fr.zenbefen.blueeo.data.db.DbTableParametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Kept so tests can pause, resume or destroy the same activity.
     */
    private ActivityController<BalMainActivity> controller;
    private BalMainActivity login;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"2"});
        // Arguments are name, password, level; this user also creates profil.db, which oldDatabase
        // later renames.
        Host.repository().createUtilisateur("admin", "secret", 4);
    }

    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(BalMainActivity.class).setup();
        login = controller.get();
        // The user block shows only once the screen has filled its user list, so start waits for
        // it.
        Host.idleUntil(() -> login.findViewById(R.id.ll_users).getVisibility() == View.VISIBLE);
    }

    private void type(String password) {
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
    }

    private static String alert() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog)).getText().toString();
    }

    private Spinner users() {
        return (Spinner) login.findViewById(R.id.sp_login_user);
    }

    @Test
    public void rightPasswordOpensSearchWrongOneIsRefused() throws Exception {
        start();
        // Passwords are case-sensitive: "Secret" is refused.
        type("Secret");
        ((EditText) login.findViewById(R.id.et_login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.err_pass_incorrect), alert());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves nobody logged, so adding a user is refused too.
        shadowOf(login).clickMenuItem(R.id.action_addUser);
        assertEquals(login.getString(R.string.err_not_logged), alert());

        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        Intent search = shadowOf(login).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen receives the logged user as the Serializable extra "user".
        assertEquals("admin", ((Utilisateur) search.getSerializableExtra("user")).getName());
    }

    @Test
    public void administratorAddsAndDeletesAUser() throws Exception {
        start();
        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);

        shadowOf(login).clickMenuItem(R.id.action_addUser);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.et_newuserLogin)).setText("bob");
        ((EditText) add.findViewById(R.id.et_newuserPassword)).setText("pw");
        ((Spinner) add.findViewById(R.id.sp_level)).setSelection(1);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner now lists admin then bob, the lower level after.
        assertEquals(2, users().getCount());
        Utilisateur bob = (Utilisateur) users().getItemAtPosition(1);
        assertEquals("bob", bob.getName());
        assertEquals(2, bob.getLevel());

        users().setSelection(1);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) del.findViewById(R.id.et_oldPassword)).setText("secret");
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, users().getCount());
        // Both the spinner and profil.db lose bob.
        assertEquals(1, Host.users().size());
    }

    @Test
    public void userManagementRules() throws Exception {
        // Levels 5, 4 and 2 put root, admin and tech at positions 0, 1 and 2.
        Host.repository().createUtilisateur("root", "top", 5);
        Host.repository().createUtilisateur("tech", "t", 2);
        start();
        // highest level first
        assertEquals("root", ((Utilisateur) users().getItemAtPosition(0)).getName());
        assertEquals("tech", ((Utilisateur) users().getItemAtPosition(2)).getName());

        shadowOf(login).clickMenuItem(R.id.action_addUser);
        assertEquals(login.getString(R.string.err_not_logged), alert());
        // Entering admin's password in the super-admin dialog starts no activity.
        shadowOf(login).clickMenuItem(R.id.action_superAdmin);
        AlertDialog superAdmin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(superAdmin).getView()).setText("secret");
        superAdmin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        // tech, at level 2, may log in but not delete users.
        users().setSelection(2);
        type("t");
        shadowOf(login).clickMenuItem(R.id.action_login);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_not_allowed), alert());

        // admin may delete neither itself nor root, whose level is higher.
        users().setSelection(1);
        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_del_self), alert());
        users().setSelection(0);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_del_level), alert());

        // With a wrong confirmation password tech is kept, so all three users remain.
        users().setSelection(2);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) del.findViewById(R.id.et_oldPassword)).setText("wrong");
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, Host.users().size());
    }

    /** A V8 blueeo.db: profile and configuration tables in one file, with the users of setUp. */
    private static SQLiteDatabase oldDatabase() {
        // profil.db exists because setUp stored admin; adding both configuration tables and
        // renaming the file makes one file hold profiles and configurations.
        File profil = RuntimeEnvironment.getApplication().getDatabasePath("profil.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(profil.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(DbTableConfiguration.DATABASE_CREATE);
        db.execSQL(DbTableParametre.DATABASE_CREATE);
        db.close();
        File v8 = new File(profil.getParentFile(), "blueeo.db");
        // The rename must succeed, or no old file would be there for the screen to migrate.
        assertTrue(profil.renameTo(v8));
        return SQLiteDatabase.openDatabase(v8.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Inserts one configuration for a card row with the given date in milliseconds and position;
     * the table name "confiuration" is used as the schema spells it, and the row id is returned
     * for a parameter's ref_conig.
     */
    private static long configuration(SQLiteDatabase db, long card, long date, double lat, double lon) {
        ContentValues v = new ContentValues();
        v.put("type", "44");
        v.put("generation", "3");
        v.put("serial", "S" + card);
        v.put("versionFrm", "1");
        v.put("versionFiche", "1");
        v.put("user", "admin");
        v.put("level", 4);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("date", date);
        v.put("uid", "phone");
        v.put("transmitted", 0);
        v.put("ref_card", card);
        return db.insert("confiuration", null, v);
    }

    @Test
    public void oldDatabaseIsSplitByMonth() throws Exception {
        SQLiteDatabase db = oldDatabase();
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        Calendar threeMonthsAgo = Calendar.getInstance();
        threeMonthsAgo.add(Calendar.MONTH, -3);
        ContentValues card = new ContentValues();
        card.put("mac", "00:11:22:33:44:01");
        // An empty bdd means the card is not yet tied to a monthly database.
        card.put("bdd", "");
        long card1 = db.insert("card", null, card);
        card.put("mac", "00:11:22:33:44:02");
        long card2 = db.insert("card", null, card);
        // card2 is configured two months ago with a volume parameter; card1 three months ago with
        // none.
        long conf = configuration(db, card2, twoMonthsAgo.getTimeInMillis(), 48.85, 2.35);
        ContentValues param = new ContentValues();
        param.put("key", "volume");
        param.put("value", "7");
        param.put("ref_conig", conf);
        db.insert("parametre", null, param);
        configuration(db, card1, threeMonthsAgo.getTimeInMillis(), 45.75, 4.85);
        db.close();

        // Starting the screen migrates blueeo.db before the user list shows.
        start();
        // A monthly file is "configurations" + MMyyyy + ".db", and the card's bdd takes the same
        // MMyyyy.
        SimpleDateFormat month = new SimpleDateFormat("MMyyyy");
        SQLiteDatabase profil = SQLiteDatabase.openDatabase(
                login.getDatabasePath("profil.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cards = profil.rawQuery("select bdd from card where _id = ?", new String[]{String.valueOf(card2)});
        assertTrue(cards.moveToFirst());
        assertEquals(month.format(twoMonthsAgo.getTime()), cards.getString(0));
        cards.close();
        profil.close();
        SQLiteDatabase migrated = SQLiteDatabase.openDatabase(login.getDatabasePath(
                "configurations" + month.format(twoMonthsAgo.getTime()) + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Joining on ref_conig checks that the parameter still points at its configuration after
        // rows were copied.
        Cursor c = migrated.rawQuery("select lat, lon, p.value from confiuration c, parametre p where p.ref_conig = c._id", null);
        assertTrue(c.moveToFirst());
        assertEquals(48.85, c.getDouble(0), 1e-9);
        assertEquals(2.35, c.getDouble(1), 1e-9);
        assertEquals("7", c.getString(2));
        c.close();
        migrated.close();
        assertTrue(login.getDatabasePath("configurations" + month.format(threeMonthsAgo.getTime()) + ".db").exists());
        // The old file is gone once split.
        assertFalse(login.getDatabasePath("blueeo.db").exists());
    }

    @Test
    public void usersSurviveTheNextResumeBesideAnOldDatabase() throws Exception {
        // Only the profile part matters here: the old file is migrated on start, then bob is added
        // behind the screen.
        oldDatabase().close();
        start();
        assertEquals(1, users().getCount());
        Host.repository().createUtilisateur("bob", "pw", 1);
        controller.pause();
        // Hiding the block lets the wait below detect the list shown again after the resume.
        login.findViewById(R.id.ll_users).setVisibility(View.GONE);
        controller.resume();
        Host.idleUntil(() -> login.findViewById(R.id.ll_users).getVisibility() == View.VISIBLE);
        // The repository still reads both users, so the next resume did not lose the profile
        // tables.
        assertEquals(2, Host.users().size());
    }

    @Test
    public void languageMenuRelabelsTheLoginScreen() throws Exception {
        start();
        TextView label = (TextView) login.findViewById(R.id.tv_login_user);
        EditText password = (EditText) login.findViewById(R.id.et_login_password);
        // The default language is English.
        assertEquals("User", label.getText().toString());

        // The French item relabels at once and stores "fr" as locale.
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_fr);
        assertEquals("Utilisateur", label.getText().toString());
        assertEquals("Mot de passe", password.getHint().toString());
        // The options menu is rebuilt only after the looper runs, so its titles are read after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Se connecter", shadowOf(login).getOptionsMenu().findItem(R.id.action_login).getTitle().toString());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(login).getString("locale", null));

        // The default item restores English labels and stores "en" under defaultLg; a new activity
        // after destroy still shows English.
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_def);
        assertEquals("User", label.getText().toString());
        assertEquals("Password", password.getHint().toString());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(login).getString("defaultLg", null));
        controller.pause().stop().destroy();
        start();
        label = (TextView) login.findViewById(R.id.tv_login_user);
        assertEquals("User", label.getText().toString());

        shadowOf(login).clickMenuItem(R.id.actionsub_langues_fr);
        // Picking French then English stores "en" as locale and shows English labels.
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_en);
        assertEquals("User", label.getText().toString());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(login).getString("locale", null));
    }

    @Test
    public void englishChosenShowsEnglishPastTheLogin() throws Exception {
        start();
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_fr);
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_en);
        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        // Answering ConverterService's binding before follow lets SearchActivity come up as the
        // login starts it.
        Host.bindable(fr.zenbefen.ConverterService.class);
        SearchActivity search = Host.follow(login);
        // English carries past the login: the drawer shows "Calibration" and the refresh item
        // reads "Refresh".
        assertTrue(Host.texts(search.findViewById(R.id.left_drawer)).contains("Calibration"));
        assertEquals("Refresh", shadowOf(search).getOptionsMenu().findItem(R.id.action_refresh).getTitle().toString());
    }

    @Test
    public void beaconModeNamesTheAdapterWhileTheLoginScreenIsShown() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's own name before the screen starts.
        adapter.setName("Phone");
        start();
        // The first setup leaves the name unchanged; only the later resume sets the screen's name,
        // and the pause restores the original one.
        assertEquals("Phone", adapter.getName());
        controller.pause();
        controller.resume();
        assertEquals("-zenbefen-", adapter.getName());
        controller.pause();
        assertEquals("Phone", adapter.getName());
    }
}
