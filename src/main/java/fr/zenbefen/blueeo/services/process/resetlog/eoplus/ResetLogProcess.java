/*
 * Asks the card to clear its log by broadcasting an EMP ResetLog request with no payload. The
 * process finishes with success once an acknowledgement arrives in the RESET_LOG step. The
 * constructor sets a ResetState from the reset.eoplus package as the step tracker and subscribes
 * this process to its step changes. initProcess stops the timer, draws a random request id, frames
 * the message in PPP with the card's security code, restarts the timer, sets the step and sends.
 */
package fr.zenbefen.blueeo.services.process.resetlog.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.reset.eoplus.ResetState;

public class ResetLogProcess extends fr.zenbefen.blueeo.services.process.Process {

    private static final String TAG = ResetLogProcess.class.getName();

    private static final int STATE_COUNT = 6;


    public ResetLogProcess(ProcessInjector parent, Utilisateur userSelected, PojoCarte card, Access mDeviceAccess) {
        super(parent, userSelected, card, mDeviceAccess);
        mState = new ResetState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public void OnEMPACKReceived(EMP msg) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // RESET_LOG (5) is the step initProcess sets before sending, so only an ACK in that step
        // ends the process. Other ACKs go to Process.
        if (getProcessState().get() == ResetLogState.RESET_LOG)
            success();
        else
            super.OnEMPACKReceived(msg);
    }

    @Override
    protected void initProcess() {
        StopTimer();
        Log.d(TAG, "Demande reset en cours...");
        mRequestId = randomByte();
        // No EMP data is attached, unlike the statistics reset, which adds a timestamp.
        EMP appMsg = new EMP(EMP.Type.ResetLog, EMP.Code.REQ, mRequestId);
        PPP command = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, appMsg);
        StartTimer();
        // The step changes before the send, so an acknowledgement that returns at once already
        // sees RESET_LOG.
        getProcessState().set(ResetLogState.RESET_LOG, 100);
        this.sendCommand(command);
    }

    /**
     * Reports 6 steps, matching RESET_LOG_NACK.
     */
    @Override
    public int stateCount() {
        return STATE_COUNT;
    }
}
