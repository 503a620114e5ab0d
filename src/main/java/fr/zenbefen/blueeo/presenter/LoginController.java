/*
 * Runs the login screen. onResume loads the default preferences, renames through BTNameUtils when
 * the BALISES preference is on, and checks the storage permission and then the location
 * permission. Only when both are already held does it start the database initialiser in the
 * background. The initialiser's listener passes progress to the view and, once it finishes, starts
 * the licence load. The result of that load decides what happens next: an error message, the
 * first-launch screen, auto-login of the default user, or the client and a sorted user list. The
 * view must be set through setView before onResume, because every step reports to it and the
 * permission request casts it to Activity.
 */
package fr.zenbefen.blueeo.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.FirstLaunch;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbInitialiser;
import fr.zenbefen.blueeo.domain.licence.Client;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.services.audiobeacon.RemoteService;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.utils.BTNameUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Contrôleur de la page d'accueil pour l'activité de connexion (Login).
 */
@Singleton
public class LoginController implements Presenter {

    private static final String TAG = LoginController.class.getCanonicalName();
    /**
     * Set through setView. Every callback dereferences it without a null check.
     */
    private View view;

    @Inject
    UtilisateurRepository utilisateurRepository;
    @Inject
    Context context;
    @Inject
    ParametreDataMapper parametreDataMapper;
    @Inject
    RemoteService remoteService;

    /**
     * Receives the DbInitialiser callbacks. Progress values go straight to the view, and
     * completion starts the licence load, so the licence is read after the database initialisation
     * reports that it has finished.
     */
    class DbInitializerListener implements DbInitialiser.PostInitialisation {

        @Override
        public void onPostInit() {
            loadLicence();
        }

        @Override
        public void onProgressInit(Integer progress) {
            view.showProgress(progress);
        }
    }

    /**
     * The injected fields are filled only after construction, by LoginController_MembersInjector,
     * so they are still null inside this constructor.
     */
    @Inject
    public LoginController() {
    }

    public void setView(View view) {
        this.view = view;
    }


    public interface View {

        void render(List<Utilisateur> utilisateurs);

        void render(Client client);

        void showProgress(int progress);

        void hideProgress();

        void autoLogin(Utilisateur utilisateur);

        void dispatch(Intent intent);

        void showMessage(String msg);

    }

    @Override
    public void onResume() {
        // Stays true only if both permissions were already held. After a request the user's answer
        // is not handled here, so the sync and the database initialisation wait for a later
        // onResume.
        boolean granted = true;
        // on charge les paramètres de BEO
        PreferenceManager.setDefaultValues(context, R.xml.appsettings_preferences, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The same BALISES flag also chooses which licence activation isActivated checks.
        if (sharedPreferences.getBoolean("BALISES", false)) {
            BTNameUtils.updateName(context);
        }
        //  demande de permission d'accès au stockage et à la localisation
        int permission = ContextCompat
                .checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A return of 0 (PERMISSION_GRANTED) means the permission is held. Location is checked
        // only once storage is granted, so each call makes at most one request, always with
        // request code 99.
        if (permission != 0) {
            ActivityCompat
                    .requestPermissions((Activity) view, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            99);
            granted = false;
        } else {
            permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != 0) {
                ActivityCompat.requestPermissions((Activity) view,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        99);
                granted = false;
            }
        }
        if (granted) {
            // en cas d'installation, on forcer une synchronisation
            long lastbeogsync = sharedPreferences.getLong("lastsync", -1);
            if (lastbeogsync == -1) {
                remoteService.incrementalSync();
            }
            // initialisation de la base de données
            view.showMessage("BlueEO optimise votre journal, merci de patienter pendant le traitement.");
            // A new listener and a new initialiser are created on each resume with both
            // permissions held, so every such resume runs the initialisation again.
            DbInitialiser dbInitialiser = new DbInitialiser(context, parametreDataMapper,
                    new DbInitializerListener());
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing on the default serial executor.
            dbInitialiser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * chargement de la licence
     */
    protected void loadLicence() {
        // A fresh task is built on each call, because an AsyncTask instance can execute only once.
        LoadingLicenceTasc loadingLicenceTasc = new LoadingLicenceTasc();
        loadingLicenceTasc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the licence off the UI thread. doInBackground writes errors and onPostExecute reads it
     * on the UI thread, and AsyncTask orders those two steps.
     */
    class LoadingLicenceTasc extends AsyncTask<Void, Void, Void> {

        boolean errors = false;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A missing licence file is logged and flagged instead of being thrown, so
                // onPostExecute can show the error message.
                LicenceManager.getInstance().load(context);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "erreur technique", e);
                errors = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view.showMessage("Chargement de votre licence");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (errors) {
                // On error the progress is pushed to 100 to close the bar. No navigation follows,
                // and the user stays on this screen with the message.
                view.showProgress(100);
                view.showMessage("Erreur de chargement de votre licence, merci de contacter le suppose" +
                        " afin de la réinitialiser");
            } else {
                // The licence is not activated for the mode chosen by BALISES, so the first-launch
                // screen is opened.
                if (!isActivated()) {
                    view.dispatch(FirstLaunch.getCallingIntent(context));
                } else {
                    if (BlueEOApplication.getInstance().isAutoLogin()) {
                        // connexion auto de l'utilisateur
                        view.autoLogin(BlueEOApplication.getInstance().getDefaultUser().get());
                    } else {
                        // Without auto-login the licence's client is rendered first and the user
                        // list second. loadUsers then hides the progress or redirects.
                        Client client = LicenceManager.getInstance().getLicence().getClient();
                        view.render(client);
                        loadUsers();
                    }
                }
            }
        }
    }

    /**
     * Checks only the activation that matches the BALISES preference: the beacon one when it is
     * on, the pedestrian one otherwise. For example, with BALISES on and beacons not activated,
     * the result is false even if pedestrian mode is activated.
     */
    private boolean isActivated() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("BALISES", false)) {
            //si l'activation des balises
            if (!LicenceManager.getInstance().isBeaconActivated()) {
                return false;
            }
        } else {
            if (!LicenceManager.getInstance().isPedestrianActivated()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Demande au repository de charger la liste des utilisateurs, triée par niveau décroissant.
     * Si elle n'est pas vide, la vue en fait le rendu et masque la progression ;
     * sinon, redirection vers le premier lancement.
     */
    public void loadUsers() {
        List<Utilisateur> utilisateurs = utilisateurRepository.getAllUtilisateurs();
        // The list is sorted in place, so the repository's list object is reordered. o2 minus o1
        // gives descending level; for example, levels 1, 3, 2 become 3, 2, 1.
        if (utilisateurs != null) Collections.sort(utilisateurs, new Comparator<Utilisateur>() {
            @Override
            public int compare(Utilisateur o1, Utilisateur o2) {
                return o2.getLevel() - o1.getLevel();
            }
        });
        // check if User exists, else redirects to FirstLaunch Activity
        if ((utilisateurs == null) || (utilisateurs.size() == 0)) {
            //prompt to create an User
            view.dispatch(FirstLaunch.getCallingIntent(context));
        } else {
            // The progress is hidden only on this branch. The first-launch branch leaves it to the
            // dispatched screen.
            view.render(utilisateurs);
            view.hideProgress();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are written,
     * so a short final chunk is not padded. Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Nothing is cancelled here, so a running initialiser or licence task keeps going and still
     * calls the view after a pause.
     */
    @Override
    public void onPause() {

    }
}
