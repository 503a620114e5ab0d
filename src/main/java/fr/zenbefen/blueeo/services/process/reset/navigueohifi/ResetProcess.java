/*
 * Asks the card to reset by broadcasting an EMP Reset request, and finishes the process once the
 * device acknowledges it. The constructor installs a ResetState to track the steps and registers
 * this process for its step changes. initProcess then builds the request and sends it.
 * OnEMPACKReceived decides between success and the parent's ACK handling.
 */
package fr.zenbefen.blueeo.services.process.reset.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class ResetProcess extends fr.zenbefen.blueeo.services.process.Process {

    private static final String TAG = ResetProcess.class.getName();

    private static final int STATE_COUNT = 6;

    public ResetProcess(ProcessInjector parent, Utilisateur userSelected, PojoCarte card)
            throws FlashProcessException {
        super(parent, userSelected, card, null);
        mState = new ResetState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public void OnEMPACKReceived(EMP msg) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // Only an ACK that arrives while the step is RESET ends the process with success(). An ACK
        // in any other step goes to the parent Process.
        if (getProcessState().get() == ResetState.RESET)
            success();
        else
            super.OnEMPACKReceived(msg);
    }

    @Override
    public void initProcess() {
        StopTimer();
        Log.d(TAG, "Demande reset en cours...");
        // The id is stored on the process before the EMP is built, so the sent message carries the
        // same value as mRequestId.
        mRequestId = randomByte();
        EMP appMsg = new EMP(EMP.Type.Reset, EMP.Code.REQ, mRequestId);
        PPP command = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, appMsg);
        // The timer is stopped on entry and started again here, just before the step change and
        // the send.
        StartTimer();
        getProcessState().set(ResetState.RESET, 100);
        this.sendCommand(command);
    }

    /**
     * Reports 6 steps, which equals RESET_NACK, the highest step constant in ResetState.
     */
    @Override
    public int stateCount() {
        return STATE_COUNT;
    }
}
