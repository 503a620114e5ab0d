/*
 * Broadcasts an EMP ResetStatistiques request, stamped with the current time, to clear the card's
 * statistics. The process ends with success when the acknowledgement comes in the RESET_STAT step.
 * The constructor sets a ResetState from the reset.eoplus package as the step tracker and listens
 * to its step changes. initProcess frames the request in PPP with the card's security code, and
 * OnEMPACKReceived picks between success and the parent's handling.
 */
package fr.zenbefen.blueeo.services.process.resetStats.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.reset.eoplus.ResetState;

import java.util.Calendar;

public class ResetStatProcess extends fr.zenbefen.blueeo.services.process.Process {

    private static final String TAG = ResetStatProcess.class.getName();

    private static final int STATE_COUNT = 6;


    public ResetStatProcess(ProcessInjector parent, Utilisateur userSelected, PojoCarte card, Access mDeviceAccess) {
        super(parent, userSelected, card, mDeviceAccess);
        mState = new ResetState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public void OnEMPACKReceived(EMP msg) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // RESET_STAT is 5, the step that initProcess sets just before sending. Only an ACK in that
        // step completes the process, and others go to Process.
        if (getProcessState().get() == ResetStatStae.RESET_STAT)
            success();
        else
            super.OnEMPACKReceived(msg);
    }

    @Override
    protected void initProcess() {
        StopTimer();
        Log.d(TAG, "Demande reset Statistiques en cours...");
        Calendar calendar = Calendar.getInstance();
        mRequestId = randomByte();
        EMP appMsg = new EMP(EMP.Type.ResetStatistiques, EMP.Code.REQ, mRequestId);
        // The current time in milliseconds becomes the EMP data. For example, 2500 ms is sent as
        // the bytes of the long 2500.
        appMsg.setEmpData(BytesTools.toBytes(calendar.getTimeInMillis()));
        PPP command = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, appMsg);
        StartTimer();
        // Setting the step before sending means an immediate ACK is matched against RESET_STAT
        // rather than the previous step.
        getProcessState().set(ResetStatStae.RESET_STAT, 100);
        this.sendCommand(command);
    }

    /**
     * Reports 6 steps, equal to RESET_STAT_NACK.
     */
    @Override
    public int stateCount() {
        return STATE_COUNT;
    }
}
