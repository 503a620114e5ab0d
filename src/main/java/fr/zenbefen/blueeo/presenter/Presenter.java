package fr.zenbefen.blueeo.presenter;

/**
 * Interface des méthodes des Controleurs
 */
public interface Presenter {

    /**
     * LoginController starts all of its loading work from onResume.
     */
    void onResume();

    void onPause();

}
