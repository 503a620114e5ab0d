package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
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

import fr.zenbefen.R;
import fr.zenbefen.blueeo.data.db.DbTableConfiguration;
import fr.zenbefen.blueeo.data.db.DbTableParametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ActivityController<BalMainActivity> controller;
    private BalMainActivity login;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.licence(new String[]{"2"});
        Host.licenceClient();
        Host.repository().createUtilisateur("admin", "secret", 4);
    }

    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(BalMainActivity.class).setup();
        login = controller.get();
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
        type("Secret");
        ((EditText) login.findViewById(R.id.et_login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.err_pass_incorrect), alert());
        assertNull(shadowOf(login).getNextStartedActivity());

        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        Intent search = shadowOf(login).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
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
        assertEquals(1, Host.users().size());
    }

    @Test
    public void userManagementRules() throws Exception {
        Host.repository().createUtilisateur("root", "top", 5);
        Host.repository().createUtilisateur("tech", "t", 2);
        start();
        // highest level first
        assertEquals("root", ((Utilisateur) users().getItemAtPosition(0)).getName());
        assertEquals("tech", ((Utilisateur) users().getItemAtPosition(2)).getName());

        shadowOf(login).clickMenuItem(R.id.action_addUser);
        assertEquals(login.getString(R.string.err_not_logged), alert());
        shadowOf(login).clickMenuItem(R.id.action_superAdmin);
        AlertDialog superAdmin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(superAdmin).getView()).setText("secret");
        superAdmin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        users().setSelection(2);
        type("t");
        shadowOf(login).clickMenuItem(R.id.action_login);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_not_allowed), alert());

        users().setSelection(1);
        type("secret");
        shadowOf(login).clickMenuItem(R.id.action_login);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_del_self), alert());
        users().setSelection(0);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        assertEquals(login.getString(R.string.err_del_level), alert());

        users().setSelection(2);
        shadowOf(login).clickMenuItem(R.id.action_delUser);
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) del.findViewById(R.id.et_oldPassword)).setText("wrong");
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, Host.users().size());
    }

    @Test
    public void usersSurviveTheNextResumeBesideAnOldDatabase() throws Exception {
        File profil = RuntimeEnvironment.getApplication().getDatabasePath("profil.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(profil.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(DbTableConfiguration.DATABASE_CREATE);
        db.execSQL(DbTableParametre.DATABASE_CREATE);
        db.close();
        assertTrue(profil.renameTo(new File(profil.getParentFile(), "blueeo.db")));

        start();
        assertEquals(1, users().getCount());
        Host.repository().createUtilisateur("bob", "pw", 1);
        controller.pause();
        login.findViewById(R.id.ll_users).setVisibility(View.GONE);
        controller.resume();
        Host.idleUntil(() -> login.findViewById(R.id.ll_users).getVisibility() == View.VISIBLE);
        assertEquals(2, Host.users().size());
    }

    @Test
    public void languageMenuRelabelsTheLoginScreen() throws Exception {
        start();
        TextView label = (TextView) login.findViewById(R.id.tv_login_user);
        EditText password = (EditText) login.findViewById(R.id.et_login_password);
        assertEquals("User", label.getText().toString());

        shadowOf(login).clickMenuItem(R.id.actionsub_langues_fr);
        assertEquals("Utilisateur", label.getText().toString());
        assertEquals("Mot de passe", password.getHint().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Se connecter", shadowOf(login).getOptionsMenu().findItem(R.id.action_login).getTitle().toString());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(login).getString("locale", null));

        shadowOf(login).clickMenuItem(R.id.actionsub_langues_def);
        assertEquals("User", label.getText().toString());
        assertEquals("Password", password.getHint().toString());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(login).getString("defaultLg", null));
        controller.pause().stop().destroy();
        start();
        label = (TextView) login.findViewById(R.id.tv_login_user);
        assertEquals("User", label.getText().toString());

        shadowOf(login).clickMenuItem(R.id.actionsub_langues_fr);
        shadowOf(login).clickMenuItem(R.id.actionsub_langues_en);
        assertEquals("User", label.getText().toString());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(login).getString("locale", null));
    }

    @Test
    public void beaconModeNamesTheAdapterWhileTheLoginScreenIsShown() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("Phone");
        start();
        assertEquals("Phone", adapter.getName());
        controller.pause();
        controller.resume();
        assertEquals("-zenbefen-", adapter.getName());
        controller.pause();
        assertEquals("Phone", adapter.getName());
    }
}
