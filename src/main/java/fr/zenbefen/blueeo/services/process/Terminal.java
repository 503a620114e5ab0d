package fr.zenbefen.blueeo.services.process;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.AccessListener;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.services.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one string over an Access and ends when the accumulated reply contains that same string. A
 * watchdog thread ends the session after a delay without data. Listeners get onSucceed in both
 * cases.
 */
public class Terminal implements  AccessListener {


    private static final String TAG = Terminal.class.getName();

    private boolean token = true;
    protected Context mCtx;
    private ProcessTimer mTimer = null;
    private long TIMER_TERMINAL     = 3L;     // Délai en second
    private long TIMER_CONNEXION    = 5L;     // Délai en second

    private boolean USE_TIMER = true;

    private String mChaine;

    protected List<ProcessEventListener> onProcessEvent = new ArrayList<ProcessEventListener>();


    public void addProcessEventListener(ProcessEventListener listener) {
        onProcessEvent.add(listener);
    }

    public void removeProcessEventListener(ProcessEventListener listener) {
        onProcessEvent.remove(listener);
    }

    /**
     * Constructeur définissant la chaine envoyée et les accès bluetooth
     * @param chaine
     * @param access
     * @param context
     */
    public Terminal(String chaine, Access access, Context context)
    {
        // Saving access for later access
        mCtx        = context;
        mChaine     = chaine;
        mAccess     = access;
        // Add as listener
        access.addAccessListener(this);

        // With readAgain false, the XML defaults are written only the first time, so values the
        // user changed are kept.
        PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);

        SharedPreferences mParam = PreferenceManager.getDefaultSharedPreferences(context);

        // Preferences replace the field initializers. Without stored values, the connection wait
        // is 180 s and the reply wait is 5 s.
        USE_TIMER           = mParam.getBoolean("PARAM_USE_TIMER", true);
        TIMER_CONNEXION     = PreferencesUtils.getLong(mParam, "PARAM_TIMER_CONNEXION", 180);
        TIMER_TERMINAL      = PreferencesUtils.getLong(mParam, "PARAM_TIMER_TERMINAL", 5);
    }


    public void start()
    {

        Log.d(TAG, "====================================================");
        Log.d(TAG, "= Start New Process " + this.getClass().getName());
        Log.d(TAG, "====================================================");


        // The watchdog starts before connect(), so a connection that never completes still ends
        // the session.
        StartConnectionTimer();

        mAccess.connect();
    }


    /**
     * Timer gérant l'interruption du moodule si aucune réponse vu du CP.
     * La connexion met plus de temps que la lecture des commandes. L'utilisateur doit être en
     * mesure de réduire ce délais faute d'avoir une réponse.
     */
    public synchronized void StartConnectionTimer()
    {
        // A call while a timer is running cancels it and starts nothing; only the next call starts
        // a fresh one. When USE_TIMER is false, the session ends only on the echo or a send
        // failure.
        if(USE_TIMER){
            // Vérification si déjà lancé.
            if(mTimer != null && mTimer.run)
            {
                Log.w(TAG, "---- Yet started, error ----");
                mTimer.run = false;
            }
            else
            {
                Log.v(TAG, "---- START CO (" + TIMER_CONNEXION + ")----");
                mTimer = new ProcessTimer();
                mTimer.dieAfter = TIMER_CONNEXION;
                mTimer.start();
            }
        }else{
            Log.v(TAG, "---- Timer ignoré ----");
        }
    }

    /**
     * Timer gérant l'interruption du moodule si aucune réponse vu du CP.
     * La connexion met plus de temps que la lecture des commandes. L'utilisateur doit être en
     * mesure de réduire ce délais faute d'avoir une réponse.
     */
    public synchronized void StartTimer()
    {
        // Same cancel-instead-of-restart rule as StartConnectionTimer, with TIMER_TERMINAL as the
        // delay.
        if(USE_TIMER){
            // Vérification si déjà lancé.
            if(mTimer != null && mTimer.run)
            {
                Log.w(TAG, "---- Yet started, error ----");
                mTimer.run = false;
            }
            else
            {
                Log.v(TAG, "---- START ("+ TIMER_TERMINAL +") ----");
                mTimer = new ProcessTimer();
                mTimer.dieAfter = TIMER_TERMINAL;
                mTimer.start();
            }
        }else{
            Log.v(TAG, "---- Timer ignoré ----");
        }
    }

    /**
     * Arrêt du timer
     */
    public synchronized void StopTimer()
    {
        Log.v(TAG, "---- STOP ----");

        if(mTimer != null && mTimer.run)
            mTimer.run = false;
    }

    /**
     * Watchdog counting whole seconds: with dieAfter 5 it sleeps five times, about 5 s. A cleared
     * run flag is noticed at the next one-second wake-up, and then nothing fires.
     */
    private class ProcessTimer extends Thread
    {
        public boolean run          = true;
        public boolean willstop     = false;
        public long dieAfter        = 3;        // Durée avant la fin du process (en Seconde)

        @Override
        public void run()
        {
            // Arrêt interne si nécessaire
            for(int i =0; !willstop && run && i < dieAfter; i++)
            {
                if(!run)
                    willstop = true;

                try {
                    sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }

            // Si activé
            synchronized (Terminal.this)
            {
                // Firing disposes the access and reports onSucceed, the same as a matching echo. A
                // null mAccess means the session already ended.
                if(run && mAccess != null)
                {
                    Log.d(TAG, "Stoped");

                    mAccess.Dispose();
                    mAccess = null;

                    for(ProcessEventListener listener : onProcessEvent)
                        listener.onSucceed();
                }
            }
        }
    }

    /**
     * Méthode déclenché lorsqu'on est connecté au Periph
     * On envoi les commandes ici
     */
    @Override
    public void onConnected() {

        // Ends the connection watchdog. The reply watchdog starts before sendCommand, so an
        // immediate reply finds it running and stops it.
        StopTimer();
        Log.d(TAG, "Terminal connecté");

        try {
            Log.d(TAG, "Send " + mChaine);
            byte[] bytes = BytesTools.toBytes(mChaine, mChaine.length());
            StartTimer();
            mAccess.sendCommand(bytes);
        } catch (Exception e){

            // A failed send disposes the access and reports onSucceed, the same as the watchdog.
            StopTimer();
            synchronized (this) {
                Log.d(TAG, "force stop");
                if (mAccess == null)
                    return;
                mAccess.Dispose();
                mAccess = null;
            }

            for(ProcessEventListener listener : onProcessEvent)
                listener.onSucceed();
        }


    }

    /**
     * Kept across calls and never cleared, since a reply may arrive split over several callbacks.
     */
    private String receivedString = "";

    /**
     * S'il y a un problème avec la lecture d'une valeur qui arrive en décalé entre 2 appels du Listener,
     * utiliser un buffer (receivedString)
     */
    @Override
    public void OnDataReceived(byte[] data, int lenght) {

        StopTimer();

        try {
            // A chunk that fails to convert is dropped, and the match test runs on what was kept.
            String resultat = BytesTools.toString(java.util.Arrays.copyOf(data, lenght));
            receivedString += resultat;
            Log.d(TAG, "received " + receivedString);

        }catch (Exception ex){
        }

        // Success means the sent string appears anywhere in all data received so far. For example,
        // sending "AB" matches after the chunks "xA" and "B". Each non-matching chunk gives a
        // fresh TIMER_TERMINAL window.
        if((receivedString.contains(mChaine))){
            Log.d(TAG, "Success End Terminal");

            synchronized (this) {
                if (mAccess == null)
                    return;
                mAccess.Dispose();
                mAccess = null;
            }

            for(ProcessEventListener listener : onProcessEvent)
                listener.onSucceed();

        }else{
            // Sinon on Relance le timer
            StartTimer();
        }


    }

    /**
     * Access
     */
    protected Access mAccess;

    @Override
    public void onCommunicationError(Throwable cause) {

    }

}
