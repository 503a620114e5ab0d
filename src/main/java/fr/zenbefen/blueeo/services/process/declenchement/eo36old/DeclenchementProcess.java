/*
 * Sends a fixed three-byte command once the connection is up. It has the same fallback as the eo36
 * variant: when the security check fails and the BALISES shared preference is true, it reuses or
 * builds an Access and registers on it. It then clears the failed state and the card's security
 * code, and restarts through prepareProcess. Otherwise the inherited failure handling runs.
 * connected() sends the bytes, pauses once, reports success to every listener and disposes the
 * process.
 */
package fr.zenbefen.blueeo.services.process.declenchement.eo36old;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.EO36Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.declenchement.eoplus.DeclenchementState;

public class DeclenchementProcess extends EO36Process
{
    private static final String TAG = DeclenchementProcess.class.getName();

    private static final int STATE_COUNT = 6;

    public DeclenchementProcess(ProcessInjector inject, Utilisateur user, PojoCarte data, Access params)
    {
        super(inject, user, data, params);

        // Uses the DeclenchementState class from the eoplus package.
        mState = new DeclenchementState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    protected void securityCheckFailed()
    {
        // Defaults to false, so without the preference a failed security check takes the inherited
        // path.
        boolean EO36_tracingLecture = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance()).getBoolean("BALISES", false);
        if (EO36_tracingLecture)
        {
            // An Access that is already held is kept; a new one is built only when none is held.
            if (!mAccess.isPresent())
            {
                mAccess = Optional.of(AccessFactory.getAccess(this.mCard, AbstractApplication.getInstance(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions()));
            }
            mAccess.get().addAccessListener(this);
            Log.d(TAG, "\r\n\t\t-----> Init Access EO36 lecture");

            Log.d(TAG, "\r\n\t\t-----> isRunning put "
                    + "to False");
            this.isRunning = true;
            this.mFailedState = null;
            // The card's security code is cleared, so the restarted run goes ahead without it.
            this.mCard.CodeSecurite = null;
            prepareProcess();
        }
        else
        {
            super.securityCheckFailed();
        }
    }

    @Override
    protected void connected()
    {
        StopTimer();

        Log.d(TAG, "Etape 0 : Demande configuration ancienne EO36");


        // Three fixed bytes, sent unchanged as the whole request.
        byte[] buffer = new byte[3];

        buffer[0] = 0x40;
        buffer[1] = 0x06;
        buffer[2] = 0x3E;

        // Step 5 of the six returned by stateCount().
        getProcessState().set(5, 100);

        // Unlike the eo36 variant, nothing waits before this send; only the pause below follows
        // it.
        sendRawData(buffer);

        try
        {
            // Blocks for 1.5 seconds; an interrupt ends the pause early and the sequence
            // continues.
            Thread.sleep(1500);
        }
        catch (InterruptedException ex)
        {

        }

        // Success is reported to each listener without reading any reply, and Dispose() follows.
        if (processEventListeners != null)
        {
            for (int i = 0; i < processEventListeners.size(); i++)
            {
                processEventListeners.get(i).onSucceed();
            }
        }

        Dispose();

    }

    @Override
    public int stateCount()
    {
        return STATE_COUNT;
    }

}
