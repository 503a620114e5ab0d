/*
 * Starts a standard reading on the card with one broadcast REQ that carries the caller's bytes, in
 * hexadecimal or dB form according to the type given at construction. The process succeeds as soon
 * as the card ACKs it in ETALON_START; no RES is awaited.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

/**
 * Démarre la lecture étalon sur la carte
 */
public class LectureEtalonProcess extends Process {
	private static final String TAG = LectureEtalonProcess.class.getCanonicalName();
    private static final int STATE_COUNT = 7;

    /* message to send */
    private byte[] mValue;
    private Type	mType;

    public LectureEtalonProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte carte, Type type, byte[] value) {
        super(injector, utilisateur, carte, null);
        mState = new LectureEtalonState();
        getProcessState().addStepChangedListener(this);
        mValue    = value;
        mType 	  = type;
    }

    @Override
    public void OnEMPACKReceived(EMP e) {

        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // An ACK in any other state, such as ETALON_START_NACK, is left to the base class.
        if (getProcessState().get() == LectureEtalonState.ETALON_START)
            success();
        else
        	super.OnEMPACKReceived(e);
        
    }

    @Override
    public void initProcess() {

    	EMP.Type type = EMP.Type.LectureEtalonDb;
    	
    	// Any value other than Process.Type.Hexa, null included, keeps the dB request type.
    	if ( mType == Process.Type.Hexa )
    		type = EMP.Type.LectureEtalonHexa ;
    	
    	StopTimer();
        Log.d(TAG, "Demande Lancement en cours...");
        mRequestId = randomByte();
        EMP emp = new EMP(type, EMP.Code.REQ, mRequestId);
        // The caller's bytes go out as the request payload.
        emp.setEmpData(mValue);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);

        StartTimer();
        // The state is set before sending, so that the ACK is matched against ETALON_START.
        getProcessState().set(LectureEtalonState.ETALON_START, 100);
        sendCommand(ppp);

    }

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }
}
