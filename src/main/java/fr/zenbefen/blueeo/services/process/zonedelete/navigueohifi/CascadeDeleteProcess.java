/*
 * Runs a delete pass over every audio beacon of a zone, one device after another: read the
 * device's record, rewrite it with cascade parameters, then move to the next beacon. beaconIndex
 * selects the current beacon and is folded into the state code as 4 + 2 * beaconIndex plus the
 * read or write constant, so each beacon gets its own pair of steps. After a write succeeds, the
 * process disposes of the current connection and waits for a DISCONNECTED broadcast, whose
 * receiver builds a card and access for the next beacon and prepares the process again. A timeout
 * marks the current beacon not validated and moves on, and the run ends with success(false) once
 * the index passes the last beacon.
 */
package fr.zenbefen.blueeo.services.process.zonedelete.navigueohifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.utils.Util;

/**
 * gestion du process de suppression
 */
public class CascadeDeleteProcess extends Process
{
    /**
     * Tag
     */
    public static final String TAG = CascadeDeleteProcess.class.getCanonicalName();

    /**
     * Constructeur de la classe CascadeDeleteProcess
     *
     * @param injector  Injecteur de processus
     * @param user      L'utilsateur
     * @param card      La carte source
     * @param _zone     La zone de suppression
     */
    public CascadeDeleteProcess(final ProcessInjector injector, final Utilisateur user, final PojoCarte card, final Zone _zone)
    {
        super(injector, user, card, null);

        zone = _zone;

        setCheckSecurity(true);

        // The base state is replaced by CascadeDeleteState so labels follow beacon steps, and the
        // process registers itself as a listener of that new state.
        mState = new CascadeDeleteState();
        getProcessState().addStepChangedListener(this);

        beaconIndex++;
    }

    public Zone getZone()
    {
        return zone;
    }

    @Override
    public int stateCount()
    {
        // Two steps per beacon plus four fixed ones; a zone with 3 beacons gives 4 + 6 = 10.
        return 4 + 2 * zone.getAudioBeacons().size();
    }

    /**
     * initialise le process
     */
    protected void initProcess()
    {
        /* lecture de la fiche du device */
        getProcessState().set(CascadeDeleteState.LECTURE_FICHE + 4 + 2 * beaconIndex, 100);
        // The read process is kept so onSucceed can copy its record, type, firmware version and
        // generation into the card.
        lectureProcess = startSubProcessLecture();
    }

    @Override
    public void onSucceed()
    {
        super.onSucceed();

        StopTimer();

        // A state equal to the read code of the current beacon means the read just finished; any
        // other state is taken as the end of the write. With beaconIndex 1 the read code is 5 + 4
        // + 2 = 11 and the write code 12.
        if (getProcessState().get() == CascadeDeleteState.LECTURE_FICHE + 4 + 2 * beaconIndex)
        {
            mCard.Fiche = lectureProcess.getFiche();
            mCard.setType(lectureProcess.getType());
            mCard.Version = lectureProcess.getVersionFrm();
            mCard.generation = lectureProcess.getGeneration();

            prepareCascade();
        } else
        {
            ((AudioBeacon) zone.getAudioBeacons().get(beaconIndex)).setValidated(true);

            // The DISCONNECTED handler relies on this advanced index when it builds the next card.
            beaconIndex++;
            if (beaconIndex < zone.getAudioBeacons().size())
            {
                StopTimer();
                final Context mCtx = AbstractApplication.getInstance();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("DISCONNECTED");
                // The receiver is registered before Dispose() so a DISCONNECTED broadcast arriving
                // afterwards is caught; the timer bounds the wait.
                mCtx.registerReceiver(mGattUpdateReceiver, intentFilter);
                StartTimer();

                Dispose();
            } else
            {
                // Every beacon has been handled, so the run ends through success(false).
                success(false);
            }
        }
    }

    @Override
    public void onFailed(final fr.zenbefen.blueeo.services.process.state.State sender, ErrorType errorType)
    {
        super.onFailed(sender, errorType);
    }

    protected void sendProcessError(fr.zenbefen.blueeo.services.process.state.State sender, final ErrorType errorType)
    {
        // Only a timeout is absorbed here; every other error goes to the base handling.
        if (getProcessState().get() == State.TIMOUT)
        {
            // The bound check guards the list access, since the index may already be past the last
            // beacon.
            if (beaconIndex < zone.getAudioBeacons().size())
            {
                ((AudioBeacon) zone.getAudioBeacons().get(beaconIndex)).setValidated(false);
            }

            beaconIndex++;
            if (beaconIndex < zone.getAudioBeacons().size())
            {
                // On this path the next beacon starts at once, without waiting for a disconnect
                // broadcast.
                startNewProcess();
            } else
            {
                success(false);
            }
        } else
        {
            super.sendProcessError(sender, errorType);
        }
    }

    private void startNewProcess()
    {
        final Context mCtx = AbstractApplication.getInstance();
        try
        {
            // Unregistering throws when the receiver is not registered, as on the timeout path;
            // the exception is logged and ignored.
            mCtx.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.w(TAG, "Receiver not bound");
        }
        // The card for the new device is derived from the beacon at the already advanced index.
        mCard = Util.getCarte((AudioBeacon) zone.getAudioBeacons().get(beaconIndex));

        Log.d(TAG, "New Access!");

        // A fresh access is created for that card, and this process listens to it before
        // prepareProcess() starts over.
        mAccess = Optional.of(AccessFactory.getAccess(mCard, mCtx, LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions()));
        mAccess.get().addAccessListener(this);

        prepareProcess();
    }


    private void prepareCascade()
    {
        // Parametrage de la fiche avant ecriture
        FicheManager.setValue("zone", mCard.Fiche, 0xff);
        FicheManager.setValue("dureeInhibitionAudioAvantDeclenchement", mCard.Fiche, 0);
        FicheManager.setValue("indexInSequence", mCard.Fiche, 1);
        FicheManager.setValue("nextIndexInSequence", mCard.Fiche, 0xff);
        FicheManager.setValue("dureeTelecommandeMessageSuivant", mCard.Fiche, 1000);
        FicheManager.setValue("isAutorisationDeclenchementTelecommande", mCard.Fiche, true);

        // The state moves to the write code of the current beacon before the write starts, so
        // onSucceed can tell the write apart from the read.
        getProcessState().set(CascadeDeleteState.ECRITURE_FICHE + 4 + 2 * beaconIndex, 100);
        startSubProcessEcriture(mCard);

    }

    public class GattUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only DISCONNECTED starts the next beacon; other actions are ignored.
            switch (action)
            {
                case "DISCONNECTED":
                    Log.d(TAG, "disconnected");
                    StopTimer();
                    startNewProcess();
                    break;
                default:
                    break;
            }
        }
    }

    private ILectureFicheProcess lectureProcess;

    private final Zone zone;

    /**
     * Starts at -1 and is raised to 0 by the constructor; it then indexes zone.getAudioBeacons().
     */
    private int beaconIndex = -1;

    /**
     * A single receiver instance, so the object that is registered is the same one later
     * unregistered.
     */
    private final GattUpdateReceiver mGattUpdateReceiver = new GattUpdateReceiver();

}
