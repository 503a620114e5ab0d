/*
 * Sends one Reset request to the card as a broadcast and ends in success as soon as the card
 * acknowledges it in the RESET step. The constructor installs ResetState and listens to its step
 * changes, and initProcess starts the exchange. ACKs in any other step, and all other replies, are
 * handled by the base Process.
 */
package fr.zenbefen.blueeo.services.process.reset.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class ResetProcess extends Process {

    private static final String TAG = ResetProcess.class.getCanonicalName();
    /**
     * 6 equals ResetState.RESET_NACK, the highest step defined for this process.
     */
    private static final int STATE_COUNT = 6;

    public ResetProcess(ProcessInjector processInjector, Utilisateur utilisateur, PojoCarte pojoCarte) throws FlashProcessException {
        super(processInjector, utilisateur, pojoCarte, null);
        mState = new ResetState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }

    public void initProcess() {
        StopTimer();

        Log.d(TAG, "Demande reset en cours...");
        mRequestId = randomByte();
        EMP empCommande = new EMP(EMP.Type.Reset, EMP.Code.REQ, mRequestId);
        PPP pppCmd = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empCommande);
        // The timer is restarted just before sending, so the timeout counts from this request.
        StartTimer();
        // The step is set before the command goes out, because OnEMPACKReceived only completes the
        // reset in RESET.
        getProcessState().set(ResetState.RESET, 100);
        sendCommand(pppCmd);
    }

    @Override
    public void OnEMPACKReceived(EMP empCommand) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");

        switch ((int) getProcessState().get()) {
            case ResetState.RESET:
                // No RES is awaited: the ACK alone completes the reset.
                success();
                break;
            default:
                super.OnEMPACKReceived(empCommand);
                break;
        }
    }

}
