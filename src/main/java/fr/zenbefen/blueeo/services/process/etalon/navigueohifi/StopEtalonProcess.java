/*
 * Asks the card to stop the standard reading with one broadcast StopEtalon REQ that carries no
 * data. It calls success() when the card ACKs while the state is ETALON_STOP; any other ACK goes
 * to the base Process.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class StopEtalonProcess extends Process {
	private static final String TAG = StopEtalonProcess.class.getCanonicalName();
    private static final int STATE_COUNT = 7;

    public StopEtalonProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte carte) {
        super(injector, utilisateur, carte, null);
        mState = new StopEtalonState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public void OnEMPACKReceived(EMP e) {

        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // No RES is awaited; the ACK alone completes the stop.
        if (getProcessState().get() == StopEtalonState.ETALON_STOP)
            success();
        else
        	super.OnEMPACKReceived(e);
        
    }

    @Override
    public void initProcess() {

    	StopTimer();
        Log.d(TAG, "Demande arrêt en cours...");
        mRequestId = randomByte();
        EMP.Type type = EMP.Type.StopEtalon;
        EMP emp = new EMP(type, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);

        StartTimer();
        // Setting ETALON_STOP before sendCommand lets an immediate ACK reach the success branch.
        getProcessState().set(StopEtalonState.ETALON_STOP, 100);
        sendCommand(ppp);

    }

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }

}
