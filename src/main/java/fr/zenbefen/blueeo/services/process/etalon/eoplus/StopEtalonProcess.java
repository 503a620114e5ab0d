/*
 * Asks the card to stop calibration with one request that carries no data, and ends with success
 * on the card's ACK. initProcess sets ETALON_STOP before sending, and OnEMPACKReceived treats only
 * an ACK in that state as the end; ACKs in other states go to the base class.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class StopEtalonProcess extends Process {

    private static final String TAG = StopEtalonProcess.class.getName();
    private static final int STATE_COUNT = 7;

    public int stateCount() {
        return STATE_COUNT;
    }


    public StopEtalonProcess(ProcessInjector injector, Utilisateur user, PojoCarte pojoCarte) {
        super(injector, user, pojoCarte, null);
        mState = new StopEtalonState();
        getProcessState().addStepChangedListener(this);
    }

    public void OnEMPACKReceived(EMP _emp) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // No answer payload is expected; the ACK alone completes the stop.
        if (getProcessState().get() == StopEtalonState.ETALON_STOP) {
            success();
        } else {
            super.OnEMPACKReceived(_emp);
        }
    }

    @Override
    public void initProcess() {

        // Stop Timeout
        this.StopTimer();

        // Requête d'arrêt
        Log.d(TAG, "Demande arrêt en cours...");
        // A fresh random id for this request.
        this.mRequestId = this.randomByte();


        EMP.Type t = EMP.Type.StopEtalon;

        // Unlike the reading request, no data is set on this EMP.
        EMP empLiuMode = new EMP(t,
                EMP.Code.REQ,
                this.mRequestId
        );


        // Communication
        PPP commLiuMode = new PPP(ADRESS_BROADCAST,
                mCard.CodeSecurite,
                empLiuMode
        );

        // Start Timeout
        this.StartTimer();
        // State
        getProcessState().set(StopEtalonState.ETALON_STOP, 100);

        // Envoi requett
        this.sendCommand(commLiuMode);
    }


}
