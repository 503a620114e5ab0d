/*
 * Login screen: it lists users in a spinner, checks the typed password, and opens SearchActivity
 * with the chosen Utilisateur passed as the "user" extra. Dagger fills the injected fields in
 * onCreate. The activity then registers itself as the LoginController's View, and the controller
 * calls back through showProgress, hideProgress, showMessage, render, dispatch and autoLogin.
 * Shared preferences carry the chosen and system languages, which are reapplied on each creation.
 * They also carry the BALISES flag, which decides whether a default licence asset is copied on
 * resume and whether the Bluetooth name is restored on pause. The options menu handles login, a
 * super-admin shortcut, adding and deleting users, and switching language.
 */
package fr.zenbefen.blueeo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.adapters.UtilisateurAdapter;
import fr.zenbefen.blueeo.domain.licence.Client;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.presenter.LoginController;
import fr.zenbefen.blueeo.services.VersionService;
import fr.zenbefen.blueeo.services.alarm.MailAlarm;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.utils.BTNameUtils;
import fr.zenbefen.blueeo.utils.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class MainActivity extends FragmentActivity implements TextView.OnEditorActionListener, LoginController.View {

    /**
     * Log tag for the options-menu trace; copyAssets logs under its own literal tag instead.
     */
    private static final String TAG = MainActivity.class.getName();
    @Inject
    LoginController loginController;
    @Inject
    UtilisateurRepository utilisateurRepository;
    @Inject
    UtilisateurAdapter utilisateurAdapter;
    @Inject
    Context context;
    /**
     * View references looked up once in onCreate; the progress and list panels are shown
     * alternately by showProgress and hideProgress.
     */
    private ProgressBar pb_loading;
    private LinearLayout ll_loading, ll_users;
    private TextView tv_message;
    /**
     * Logged-in user, set by login or autoLogin. It stays null until then, which is what the
     * add-user and delete-user menu items check before allowing anything.
     */
    private Utilisateur mUtilisateur;
    
    
    /**
     * Preference key for the system language, saved just before the first manual language switch
     * so that the "default" menu item can go back to it.
     */
    private final String PREFERENCE_SYSTEM_LANGUAGE = "defaultLg";
    /**
     * Preference key for the language the user picked. An empty string means none was picked, and
     * onCreate then falls back to the saved system language.
     */
    private final String PREFERENCE_LANGUAGE = "locale";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        ll_users = (LinearLayout) findViewById(R.id.ll_users);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        tv_message = (TextView) findViewById(R.id.tv_message);
        ((BlueEOApplication) getApplicationContext()).getApplicationComponent().inject(this);

        // loginController is only non-null after the injection call just above. Registering this
        // activity as its View is what routes the controller's progress, message, render and
        // auto-login callbacks here.
        loginController.setView(this);
        EditText et_login_password = (EditText) findViewById(R.id.et_login_password);
        et_login_password.setOnEditorActionListener(this);

        final Activity activity = this;
        // Whenever the password field gains focus, the window is asked to keep the soft keyboard
        // visible. onResume requests that focus, so the keyboard shows each time the screen
        // returns.
        et_login_password.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // With readAgain set to false, the XML defaults are written only if they have never been
        // applied before, so values the user already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.ihm_preferences, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // BALISES is reset with a synchronous commit so that the check in onResume, which runs
        // right after, sees false.
        sp.edit().putBoolean("BALISES", false).commit();
        VersionService.enqueueWork(this, new Intent());

        MailAlarm.resetSchedulers(getApplicationContext());
        // Default Langage
        if (!sp.getString(PREFERENCE_LANGUAGE, "").isEmpty()) {
            Locale locale = new Locale(sp.getString(PREFERENCE_LANGUAGE, "en"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            TextView tv_login_user = (TextView) findViewById(R.id.tv_login_user);
            tv_login_user.setText(R.string.tv_login_user);
            ((EditText) findViewById(R.id.et_login_password)).setHint(R.string.et_login_password);
            ((EditText) findViewById(R.id.et_login_password)).setImeActionLabel(this.getResources().getString(R.string.action_password_user), R.id.login);
            this.invalidateOptionsMenu();
        } else if (sp.contains(PREFERENCE_SYSTEM_LANGUAGE)) {
            Locale locale = new Locale(sp.getString(PREFERENCE_SYSTEM_LANGUAGE, "en"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            TextView tv_login_user = (TextView) findViewById(R.id.tv_login_user);
            tv_login_user.setText(R.string.tv_login_user);
            ((EditText) findViewById(R.id.et_login_password)).setHint(R.string.et_login_password);
            ((EditText) findViewById(R.id.et_login_password)).setImeActionLabel(this.getResources().getString(R.string.action_password_user), R.id.login);
            this.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is notified first; the password field is then cleared and refocused so no
        // earlier entry remains after coming back from another screen.
        loginController.onResume();
        EditText et_login_password = (EditText) findViewById(R.id.et_login_password);
        et_login_password.setText("");
        et_login_password.requestFocus();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        boolean setBTNameBalises = sp.getBoolean("BALISES", false);
        // The bundled default licence is copied out only when BALISES is false, pedestrian mode is
        // not activated, and the application reports a default licence name.
        if (
                !setBTNameBalises &&
                !LicenceManager.getInstance().isPedestrianActivated() &&
                BlueEOApplication.getInstance().getDefaultLic().isPresent()) {
            copyAssets(BlueEOApplication.getInstance().getDefaultLic().get());
        }
    }

    /**
     * Copies the named asset to a file of the same name at the root of external storage, deleting
     * any existing file first. An IOException is only logged, so a failed copy can leave a missing
     * or partial file.
     */
    protected void copyAssets(String filename) {
        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(filename);
            File localFolder = Environment.getExternalStorageDirectory();

            File outFile = new File(localFolder, filename);
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new FileOutputStream(outFile);
            copyFile(in, out);

        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not stop
            // the output from being closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1. Only the count actually read is written,
     * since the last chunk is usually partial: a 2500-byte asset is written as 1024, 1024, then
     * 452 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Defaults are applied again before BALISES is read, so the flag has a value even if
        // preferences were cleared while away.
        loginController.onPause();
        //Restore BTName when needed
        PreferenceManager.setDefaultValues(this, R.xml.appsettings_preferences, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean setBTNameBalises = sp.getBoolean("BALISES", false);
        if (setBTNameBalises) {
            //let the BTNAMEUTILS module do the work
            BTNameUtils.restoreName(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning the superclass result keeps the menu displayed; invalidateOptionsMenu in the
        // language handlers triggers this method again so items are re-inflated in the new locale.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every handled item returns true to consume the event; other items go to the superclass.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Locale locale;
        switch (item.getItemId()) {
            case R.id.action_login:
                login();
                return true;
            case R.id.action_superAdmin:
                final AlertDialog.Builder passBuilder = new AlertDialog.Builder(this);
                final EditText pass = new EditText(MainActivity.this);
                final Activity activity = this;
                passBuilder.setTitle(R.string.titre_superuser)
                        .setView(pass)
                        .setPositiveButton(R.string.action_password_user, (dialog, which) -> {
                            // The typed text is compared with a fixed string. On a match,
                            // SearchActivity is opened with a user built in place (id 0, level 5)
                            // instead of one from the repository, and mUtilisateur is left
                            // unchanged.
                            if ("<SUPER_ADMIN_PASSWORD>".equals(pass.getText().toString())) {
                                Intent intent = new Intent(activity, SearchActivity.class);
                                Utilisateur user = new Utilisateur();
                                user.setId(Long.valueOf(0));
                                user.setLevel(5);
                                user.setName("Super Admin");
                                intent.putExtra("user", user);
                                activity.startActivity(intent);
                            }
                        }).setNegativeButton(R.string.btn_cancel, null);
                passBuilder.create().show();
                return true;
            case R.id.action_addUser:
                // Adding or deleting users needs someone logged in with level 4 or more; a null
                // user and a lower level each get their own alert.
                if (mUtilisateur == null) {
                    DialogUtils.showAlert(this, R.string.err_not_logged);
                    return true;
                }
                if (mUtilisateur.getLevel() < 4) {
                    DialogUtils.showAlert(this, R.string.err_not_allowed);
                    return true;
                }
                onOptionsItemSelectedNewUser();
                return true;
            case R.id.action_delUser:
                if (mUtilisateur == null) {
                    DialogUtils.showAlert(this, R.string.err_not_logged);
                    return true;
                }
                if (mUtilisateur.getLevel() < 4) {
                    DialogUtils.showAlert(this, R.string.err_not_allowed);
                    return true;
                }
                onOptionsItemSelectedDelUser();
                return true;

            case R.id.actionsub_langues_fr:

                // Mémorise la langue système avant le premier changement de langue
                if(!sp.contains(PREFERENCE_SYSTEM_LANGUAGE)) {
                    Locale defaultLocale = getResources().getConfiguration().locale;
                    String sDefLanguage = defaultLocale.getLanguage();
                    sp.edit().putString(PREFERENCE_SYSTEM_LANGUAGE, sDefLanguage).apply();
                }

                // The choice is persisted so that onCreate reapplies it next time. The locale is
                // then set for the running process, and the texts already shown are reloaded.
                sp.edit().putString(PREFERENCE_LANGUAGE, "fr").apply();
                locale = new Locale("fr");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                TextView tv_login_user = (TextView) findViewById(R.id.tv_login_user);
                tv_login_user.setText(R.string.tv_login_user);
                ((EditText) findViewById(R.id.et_login_password)).setHint(R.string.et_login_password);
                ((EditText) findViewById(R.id.et_login_password)).setImeActionLabel(this.getResources().getString(R.string.action_password_user), R.id.login);
                this.invalidateOptionsMenu();
                return true;
            case R.id.actionsub_langues_en:

                // Mémorise la langue système avant le premier changement de langue
                if(!sp.contains(PREFERENCE_SYSTEM_LANGUAGE)) {
                    Locale defaultLocale = getResources().getConfiguration().locale;
                    String sDefLanguage = defaultLocale.getLanguage();
                    sp.edit().putString(PREFERENCE_SYSTEM_LANGUAGE, sDefLanguage).apply();
                }

                sp.edit().putString(PREFERENCE_LANGUAGE, "en").apply();
                locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration config2 = new Configuration();
                config2.locale = locale;
                getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
                TextView tv_login_user_2 = (TextView) findViewById(R.id.tv_login_user);
                tv_login_user_2.setText(R.string.tv_login_user);
                ((EditText) findViewById(R.id.et_login_password)).setHint(R.string.et_login_password);
                ((EditText) findViewById(R.id.et_login_password)).setImeActionLabel(this.getResources().getString(R.string.action_password_user), R.id.login);
                this.invalidateOptionsMenu();
                return true;
            case R.id.actionsub_langues_def:
                // Does nothing unless a system language was saved by an earlier switch. Otherwise
                // it restores that language, then stores an empty chosen language so onCreate
                // takes its fallback branch afterwards.
                if (sp.contains(PREFERENCE_SYSTEM_LANGUAGE)) {
                    Locale defaultLocale = new Locale(sp.getString(PREFERENCE_SYSTEM_LANGUAGE, "en"));
                    Locale.setDefault(defaultLocale);
                    Configuration defaultConfig = new Configuration();
                    defaultConfig.locale = defaultLocale;
                    getBaseContext().getResources().updateConfiguration(defaultConfig, getBaseContext().getResources().getDisplayMetrics());
                    TextView tv_login_user_deflang = (TextView) findViewById(R.id.tv_login_user);
                    tv_login_user_deflang.setText(R.string.tv_login_user);
                    ((EditText) findViewById(R.id.et_login_password)).setHint(R.string.et_login_password);
                    ((EditText) findViewById(R.id.et_login_password)).setImeActionLabel(this.getResources().getString(R.string.action_password_user), R.id.login);
                    this.invalidateOptionsMenu();
                    sp.edit().putString(PREFERENCE_LANGUAGE, "").apply();
                    }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Suppression d'un utilisateur.
     */
    @SuppressLint("InflateParams")
    private void onOptionsItemSelectedDelUser() {
        // The target is the user currently selected in the login spinner, not the logged-in user.
        // Nothing selected and selecting oneself share the same alert, and a target with a higher
        // level than the logged-in user is refused.
        Spinner sp_login_user = (Spinner) findViewById(R.id.sp_login_user);
        final Utilisateur item = (Utilisateur) sp_login_user.getSelectedItem();
        if ((item == null) || (item.getId() == mUtilisateur.getId())) {
            DialogUtils.showAlert(this, R.string.err_del_self);
            return;
        } else {
            if (item.getLevel() > mUtilisateur.getLevel()) {
                DialogUtils.showAlert(this, R.string.err_del_level);
                return;
            }
        }
        final AlertDialog.Builder usrBuilder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_deluser, null);
        TextView tv_titre = (TextView) v.findViewById(R.id.tv_titre);
        // The layout's title text is used as a prefix, with the target's name appended.
        tv_titre.setText(tv_titre.getText().toString() + item.getName());
        final MainActivity activity = this;
        usrBuilder.setTitle(R.string.titre_deluser)
                .setView(v)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    EditText et_oldPassword = (EditText) v.findViewById(R.id.et_oldPassword);
                    // Deletion only goes ahead if the logged-in user's own password is typed. The
                    // list is reloaded whether or not the password matched.
                    if (activity.mUtilisateur.getPassword().equals(et_oldPassword.getText().toString())) {
                        activity.utilisateurRepository.delUser(item.getId());
                    }
                    activity.loginController.loadUsers();
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {

                }).setCancelable(false);
        usrBuilder.create().show();
    }

    /**
     * Création d'un nouvel utilisateur.
     */
    @SuppressLint("InflateParams")
    private void onOptionsItemSelectedNewUser() {
        Resources res = getResources();
        final AlertDialog.Builder usrBuilder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_newuser, null);
        Spinner sp_level = (Spinner) v.findViewById(R.id.sp_level);
        sp_level.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                res.getStringArray(R.array.level_array)));
        final MainActivity activity = this;
        usrBuilder.setTitle(R.string.titre_newuser)
                .setView(v)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    EditText et_user = (EditText) v.findViewById(R.id.et_newuserLogin);
                    EditText et_pass = (EditText) v.findViewById(R.id.et_newuserPassword);
                    Spinner sp_level1 = (Spinner) v.findViewById(R.id.sp_level);
                    // Levels are 1-based: the first entry of level_array gives level 1, the second
                    // level 2, and so on. The values are passed on as typed, and the spinner list
                    // is reloaded afterwards.
                    activity.utilisateurRepository.createUtilisateur(et_user.getText().toString(), et_pass.getText().toString(), sp_level1.getSelectedItemPosition() + 1);
                    activity.loginController.loadUsers();
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {

                }).setCancelable(false);
        usrBuilder.create().show();
    }

    @Override
    public void showProgress(final int percent) {
        // The user list is hidden while loading; the percent value is passed straight to the
        // progress bar.
        ll_users.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);
        pb_loading.setProgress(percent);
    }

    @Override
    public void hideProgress() {
        ll_users.setVisibility(View.VISIBLE);
        ll_loading.setVisibility(View.GONE);
    }

    @Override
    public void showMessage(final String message) {
        tv_message.setText(message);
    }

    @Override
    public void dispatch(final Intent intent) {
        startActivity(intent);
    }

    @Override
    public void render(final Client client) {
        // The device code shown with the licence is StringUtils.hcode applied to the Android ID,
        // followed by "EOP".
        String deviceId = StringUtils.hcode(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID)) + "EOP";
        TextView tv_licence = (TextView)findViewById(R.id.tv_licence);
        String nom = client.Nom.toUpperCase(Locale.getDefault());
        // A field made only of hyphens (for example "---") counts as empty and is blanked, so
        // placeholder values are not displayed.
        if (nom.replaceAll("-", "").length() <= 0) {
            nom = "";
        }
        String prenom = client.Prenom;
        if (prenom.replaceAll("-", "").length() <= 0) {
            prenom = "";
        }
        String societe = client.Societe.toUpperCase(Locale.getDefault());
        if (societe.replaceAll("-", "").length() <= 0) {
            societe = "";
        }
        String adresse = client.Adresse;
        if (adresse.replaceAll("-", "").length() <= 0) {
            adresse = "";
        }
        String codePostal = client.CodePostal;
        if (codePostal.replaceAll("-", "").length() <= 0) {
            codePostal = "";
        }
        String ville = client.Ville.toUpperCase(Locale.getDefault());
        if (ville.replaceAll("-", "").length() <= 0) {
            ville = "";
        }
        // Each line is added only if it contains more than its separating spaces. Nom and prenom
        // both empty give " " (length 1), which is dropped; "DUPONT" with an empty prenom gives
        // "DUPONT " and is kept. The address line likewise needs more than its two spaces.
        String adresseLine = (nom + " " + prenom).length() > 1 ? (nom + " " + prenom) + System.getProperty("line.separator") : "";
        String societeLine = societe.length() > 0 ? societe + System.getProperty("line.separator") : "";
        String adresseswitchLine = (adresse + " " + codePostal + " " + ville).length() > 2 ? (adresse + " " + codePostal + " " + ville) + System.getProperty("line.separator") : "";
        // A blank line always separates the client details from the device-code line, even when
        // every client line is empty.
        String licence = adresseLine + societeLine + adresseswitchLine +  System.getProperty("line.separator") + this.getResources().getString(R.string.lb_codepc) + " " + deviceId;
        tv_licence.setText(licence);
    }

    @Override
    public void render(final List<Utilisateur> utilisateurs) {
        Spinner spinner = (Spinner) findViewById(R.id.sp_login_user);
        // The injected adapter is reused: it gets the new list, is set on the spinner again, and
        // is then notified so the spinner redraws.
        utilisateurAdapter.setUtilisateurList(utilisateurs);
        spinner.setAdapter(utilisateurAdapter);
        utilisateurAdapter.notifyDataSetChanged();
    }



    @Override
    public void autoLogin(final Utilisateur utilisateur) {
        // Unlike a manual login, finish() removes the login screen, so going back from
        // SearchActivity does not return here.
        mUtilisateur = utilisateur;
        Intent intent = new Intent(this, SearchActivity.class);
        // Appel du SearchActivity
        intent.putExtra("user", mUtilisateur);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Any editor action on the password field, whatever its actionId, starts a login;
        // returning true consumes the event.
        login();
        return true;
    }

    private void login() {
        Spinner spinner = (Spinner) findViewById(R.id.sp_login_user);
        EditText editText = (EditText) findViewById(R.id.et_login_password);
        Utilisateur utilisateur = (Utilisateur) spinner.getSelectedItem();
        if (utilisateur == null) { //On n'oblige pas à créer les users.
            return;
        }
        // The password is compared directly with the one the selected Utilisateur holds. On
        // success this activity stays on the back stack; on failure the field is cleared and
        // refocused before the alert is shown.
        if (utilisateur.getPassword().equals(editText.getText().toString())) {
            mUtilisateur = utilisateur;
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            intent.putExtra("user", mUtilisateur);
            startActivity(intent);
        } else {
            editText.setText("");
            editText.requestFocus();
            DialogUtils.showAlert(this, R.string.err_pass_incorrect);
        }
    }
}
