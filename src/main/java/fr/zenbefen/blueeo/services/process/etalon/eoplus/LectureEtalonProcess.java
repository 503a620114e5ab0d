/*
 * Starts a calibration reading on the card with a single request that carries the caller's data,
 * and ends with success once the card acknowledges it. initProcess builds and sends the request
 * and sets ETALON_START, and OnEMPACKReceived finishes the process on an ACK in that state.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class LectureEtalonProcess extends Process {

    private static final String TAG = LectureEtalonProcess.class.getName();
    private static final int STATE_COUNT = 7;

    /**
     * Payload of the request, kept by reference, so changes made to the caller's array before
     * initProcess are sent too.
     */
    private byte[] mValue;
    private Type mType;

    public int stateCount() {
        return STATE_COUNT;
    }

    public LectureEtalonProcess(ProcessInjector injector, Utilisateur user, PojoCarte pojoCarte, Type type, byte[] data) {
        super(injector, user, pojoCarte, null);
        mState = new LectureEtalonState();
        getProcessState().addStepChangedListener(this);

        mValue = data;
        mType = type;
    }

    public void OnEMPACKReceived(EMP _emp) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // No RES is awaited: the ACK in ETALON_START is the whole exchange.
        if (getProcessState().get() == LectureEtalonState.ETALON_START) {
            success();
        } else {
            super.OnEMPACKReceived(_emp);
        }
    }

    @Override
    public void initProcess() {

        // Stop Timeout
        this.StopTimer();

        // Requête de lancement
        Log.d(TAG, "Demande Lancement en cours...");
        this.mRequestId = this.randomByte();


        EMP.Type t = EMP.Type.LectureEtalonDb;
        // Only Type.Hexa picks the hexadecimal request; any other value, null included, gives the
        // Db one.
        if (this.mType == Type.Hexa) {
            t = EMP.Type.LectureEtalonHexa;
        }

        EMP empLiuMode = new EMP(t,
                EMP.Code.REQ,
                this.mRequestId
        );

        empLiuMode.setEmpData(mValue);

        // Communication
        PPP commLiuMode = new PPP(ADRESS_BROADCAST,
                mCard.CodeSecurite,
                empLiuMode
        );

        // Start Timeout
        this.StartTimer();
        // State
        getProcessState().set(LectureEtalonState.ETALON_START, 100);

        // Envoi requett
        this.sendCommand(commLiuMode);
    }


}
