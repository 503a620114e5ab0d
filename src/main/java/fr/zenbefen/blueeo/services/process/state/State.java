/*
 * Holds the numeric state of a process and notifies registered listeners when it moves to a
 * positive code. Subclasses read and write mCurrentState directly and may add codes above the ones
 * declared here. set() stores a code and, for positive codes, passes the step value to every
 * listener in registration order. getLabel() turns the current code into a localized string by
 * looking up string resources by name in the application package.
 */
package fr.zenbefen.blueeo.services.process.state;

import android.content.Context;

import fr.zenbefen.blueeo.services.AbstractApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Etat d'un process
 */
public abstract class State
{
	/**
     * attend
     */
	public final static int IDLE = 0;

    /**
     * tentative de connection en cours
     */
	public final static int CONNECTING = 1;

    /**
     * echec de connection
     */
	public final static int FAILED_CONNECTION = 2;

    /**
     * En cours de handshaking
     */
	public final static int SECU = 3;

    /**
     * Pas de handshaking
     */
	public final static int SECU_NACK = 4;

    /**
     * arrete
     */
	public final static int STOP = -1;

    /**
     * timeout
     */
	public final static int TIMOUT = -2;

    /**
     * erreur
     */
	public final static int ERROR = -3;
	
	/**
	 * permet de relever les changements d'etape
	 */
	private List<OnStepChangedListener> onStepChanged=new ArrayList<OnStepChangedListener>();

	/**
	 * Permet d'avoir un retour du process
	 */
    public interface OnStepChangedListener
    {
    	/**
    	 * evenement de retour
    	 */
        public void onStepChangedEventHandler(State sender,int step);
    }

    /**
     * initialisation
     */
    public State()
    {
        // The context comes from the application singleton, so a State needs none passed in;
        // getLabel() depends on it.
        mCtx = AbstractApplication.getInstance();
        mCurrentState = IDLE;
    }

	/**
	 * ajout d'un listener
	 */
	public void addStepChangedListener(OnStepChangedListener listener)
	{
        // The list accepts the same listener more than once, in which case it is called once per
        // registration.
        onStepChanged.add(listener);
	}
	
	/**
	 * suppression d'un listener
	 */
	public void removeStepChangedListenr(OnStepChangedListener listener)
	{
        // Removes only the first matching registration; a listener that was never added is
        // ignored.
        onStepChanged.remove(listener);
	}

	/**
	 * renvoi le libelle
	 */
	public String getLabel()
	{
        // All nine identifiers are resolved by name on every call, before the switch picks one of
        // them.
        int iIdUnknown= mCtx.getResources().getIdentifier("State_unknown","string", mCtx.getPackageName());
        int iIdError= mCtx.getResources().getIdentifier("State_error","string", mCtx.getPackageName());
        int iIdTimeOut= mCtx.getResources().getIdentifier("State_timeout","string", mCtx.getPackageName());
        int iIdStop= mCtx.getResources().getIdentifier("State_stop","string", mCtx.getPackageName());
        int iIdSecuNack= mCtx.getResources().getIdentifier("State_secu_nack","string", mCtx.getPackageName());
        int iIdSecu= mCtx.getResources().getIdentifier("State_secu","string", mCtx.getPackageName());
        int iIdFailed= mCtx.getResources().getIdentifier("Sate_failedconnection","string", mCtx.getPackageName());
        int iIdConnecting= mCtx.getResources().getIdentifier("State_connecting","string", mCtx.getPackageName());
        int iIdIdle= mCtx.getResources().getIdentifier("State_idle","string", mCtx.getPackageName());

		// Any code other than the eight constants above, for example a subclass code such as 5,
		// falls to the unknown label.
		switch(mCurrentState)
		{
		case ERROR:
			return mCtx.getResources().getString(iIdError);
		case TIMOUT:
			return mCtx.getResources().getString(iIdTimeOut);
		case STOP:
			return mCtx.getResources().getString(iIdStop);
		case SECU_NACK:
			return mCtx.getResources().getString(iIdSecuNack);
		case SECU:
			return mCtx.getResources().getString(iIdSecu);
		case FAILED_CONNECTION:
			return mCtx.getResources().getString(iIdFailed);
		case CONNECTING:
			return mCtx.getResources().getString(iIdConnecting);
		case IDLE:
			return mCtx.getResources().getString(iIdIdle);
		default:
			return mCtx.getResources().getString(iIdUnknown);
		}

	}

	/**
	 * renvoi l'etat
	 */
	public long get()
	{
		return this.mCurrentState;
	}

    /**
     * Definition de l'etat
     */
	public void set(int newState,int step)
	{
		// The code is stored before listeners run, so a listener calling get() already sees the
		// new value.
		this.mCurrentState=newState;
		// Only positive codes notify; IDLE and the negative codes STOP, TIMOUT and ERROR are
		// recorded silently.
		if (newState > 0)
		{
            for(int i=0;onStepChanged!=null && i<onStepChanged.size();i++)
            {
                OnStepChangedListener listener=onStepChanged.get(i);
            	// Listeners receive the step argument, not the new code; they read the code back
            	// through sender.
            	listener.onStepChangedEventHandler(this,step);
            }
		}
	}

    /**
     * Passage en nack
     */
    public int nack()
    {
        // Only a state currently in SECU can move to SECU_NACK; the result is returned, not
        // stored, so the caller has to pass it to set().
        if (mCurrentState!=SECU)
        {
            return ERROR;
        }
        return SECU_NACK;
    }

    /**
     * Context
     */
	protected Context mCtx=null;

    /**
     * Etat actuel
     */
	protected int mCurrentState;

}
