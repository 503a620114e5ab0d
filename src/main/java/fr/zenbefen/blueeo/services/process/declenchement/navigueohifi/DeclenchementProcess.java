/*
 * Triggers the card with a single EMP request carried in a PPP frame and ends with success once
 * the card acknowledges it. The constructor turns on the security check, installs a
 * DeclenchementState and listens for step changes. initProcess draws a random request ID, wraps
 * the EMP request in a PPP frame sent to ADRESS_BROADCAST with the card's security code, and sends
 * it through sendCommand while in DECLENCHEMENT. If the BALISES preference is true, a failed
 * security check clears the code and sends the request again.
 */
package fr.zenbefen.blueeo.services.process.declenchement.navigueohifi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class DeclenchementProcess extends fr.zenbefen.blueeo.services.process.Process {

    private static final String TAG = DeclenchementProcess.class.getName();

    /**
     * Matches DeclenchementState.DECLENCHEMENT_NACK, the highest trigger state.
     */
    private static final int STATE_COUNT = 6;

    public DeclenchementProcess(ProcessInjector listener, Utilisateur user, PojoCarte card,
                                Access access) {
        super(listener, user, card, access);
        setCheckSecurity(true);
        mState = new DeclenchementState();
        getProcessState().addStepChangedListener(this);
    }

    @Override
    public void OnEMPACKReceived(EMP emp) {

        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");

        // An ACK counts as success only while the trigger is pending; any other state is left to
        // the base class.
        if (getProcessState().get() == DeclenchementState.DECLENCHEMENT)
            success();
        else
            super.OnEMPACKReceived(emp);

    }

    @Override
    protected void securityCheckFailed() {

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(AbstractApplication.getInstance());
        // Defaults to false when the preference has never been written.
        final Boolean isBalise = sharedPreferences.getBoolean("BALISES", false);

        if (isBalise) {
            // With the code set to null, the PPP frame built in initProcess carries no security
            // code.
            mCard.CodeSecurite = null;
            initProcess();
        } else
            super.securityCheckFailed();

    }

    @Override
    public void initProcess() {

        // Stopped first so that a call coming back from securityCheckFailed does not leave an
        // earlier timer running.
        StopTimer();

        Log.d(TAG, "Demande déclenchement en cours...");

        // Génération d'un ID de message pseudo-aléatoire
        mRequestId = randomByte();

        EMP emp = new EMP(EMP.Type.Declenchement, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);

        // The state is set before the frame goes out, so an immediate ACK is already matched
        // against DECLENCHEMENT.
        StartTimer();
        getProcessState().set(DeclenchementState.DECLENCHEMENT, 100);
        sendCommand(ppp);
    }

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }

}
