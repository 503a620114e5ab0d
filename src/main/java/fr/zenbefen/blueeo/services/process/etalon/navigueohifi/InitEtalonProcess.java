/*
 * Runs a two-exchange handshake with the card: it broadcasts a firmware version request, then
 * after a valid reply broadcasts a request for the standard volumes and stores the two returned
 * bytes. Each exchange goes REQ, then an ACK that moves the state to the matching *_ACK code and
 * restarts the timer, then a RES that is checked for type and payload length. Incoming messages
 * are routed by the current InitEtalonState value, so the callbacks only work in that order. Any
 * unexpected RES, wrong type or bad length ends in sendProcessError.
 */
package fr.zenbefen.blueeo.services.process.etalon.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class InitEtalonProcess extends Process {
	private static final String TAG = InitEtalonProcess.class.getCanonicalName();
    private static final int STATE_COUNT = 10;
    
    /**
     * The version RES kept by requestVolume, so that an ERR during the volume step can replay
     * requestVolume with it and send the volume request again.
     */
    private EMP mEmpACK = null ;
    
    /**
     * Raw signed bytes from the volume reply; they stay 0 until receiveVolume gets a two-byte
     * payload.
     */
    public byte VolumeMin = 0;
    public byte VolumeMax = 0;

    public InitEtalonProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte carte) throws FlashProcessException {
        super(injector, utilisateur, carte, null);
        mState = new InitEtalonState();
        getProcessState().addStepChangedListener(this);
    }

    /**
     * Réception ERR : nouvelle tentative de demande volume (5 max) puis erreur
     */
    @Override
    public void OnEMPERRReceived(EMP e) {
    	// Only the volume step retries; an ERR in any other state goes to the base handling.
    	if (getProcessState().get() == InitEtalonState.ETALON_VOLUME )
    	{
    		// While the inherited retry counter is below 5, each ERR adds one and resends the
    		// volume request; once it reaches 5, the next ERR is reported as an error.
    		if (retry < 5)
    		{
    			retry++ ;
    			// Replaying the stored version message passes the type check in requestVolume and
    			// sends a fresh volume REQ with a new request id.
    			requestVolume(mEmpACK);
        		return ;
    		}
    		
    		Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + e.getEmpData()[0]);
    		sendProcessError(getProcessState(), ErrorType.Autre);
    	}
    	else
    		super.OnEMPERRReceived(e);
    }

    @Override
    public void OnEMPRESReceived(EMP e) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");
        // A RES in VERSION_ACK carries the version, and one in ETALON_VOLUME_ACK carries the
        // volumes; a RES that comes before its ACK, in VERSION or ETALON_VOLUME, falls into the
        // error branch.
        if (getProcessState().get() == InitEtalonState.VERSION_ACK)
        	requestVolume(e) ;
        else if (getProcessState().get() == InitEtalonState.ETALON_VOLUME_ACK)
        	receiveVolume(e);
        else
        {
        	Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }        	
    }
    
    @Override
    public void OnEMPACKReceived(EMP e) {

        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // ACKs for the two request states are handled here; ACKs in any other state go to the base
        // class.
        if ( (getProcessState().get() == InitEtalonState.VERSION)  || (getProcessState().get() == InitEtalonState.ETALON_VOLUME) )
        	ackReceived() ;
        else
        	super.OnEMPACKReceived(e) ;
            
        
    }
    
    private void ackReceived()
    {
    	if (getProcessState().get() == InitEtalonState.VERSION) {
        	StopTimer();
        	// Stopping then starting the timer restarts its count for the RES that should follow
        	// this ACK.
        	StartTimer();
        	
        	getProcessState().set(InitEtalonState.VERSION_ACK, 100);
        } else if (getProcessState().get() == InitEtalonState.ETALON_VOLUME) {
            StopTimer();
        	StartTimer();
        	
        	getProcessState().set(InitEtalonState.ETALON_VOLUME_ACK, 100);        	 
    	}
    }

    @Override
    public void initProcess() {

    	StopTimer();
    	
    	// Demande version fiche
        Log.d(TAG, "Demande version Firmware en cours...");
        mRequestId = randomByte();
        EMP emp = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);
        
        StartTimer();
        // The state is set before sending, so that the ACK is matched against VERSION.
        getProcessState().set(InitEtalonState.VERSION, 100);
        sendCommand( ppp);
    }

    
    /**
     * Réception Version et demande récupération volume
     */
    private void requestVolume(EMP message) {
        if (message.getEmpType() == EMP.Type.Version ) { 
            StopTimer();
            Log.d(TAG, "Lecture Version Firmware en cours...");

            // traitement de la version
            if (message.getEmpData().length != 5) {
                Log.w(TAG, "Taille version fiche non conforme");

                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                // The rejected RES itself becomes the NACK by switching its code; the process then
                // fails.
                message.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, message));
                sendProcessError(getProcessState(), ErrorType.Autre);

            } else {

                // It is stored only when the payload is exactly 5 bytes, so the retry path always
                // replays a well-formed version message.
                mEmpACK = message;
                String strVersion = "V"+message.getEmpData()[0] + "." + message.getEmpData()[1]+ "." +message.getEmpData()[2] + "." + message.getEmpData()[3];
                	
                Log.i(TAG, "Version lue : " + strVersion);

                // Envoi demande volume
                Log.d(TAG, "Demande volume étalon en cours...");
                mRequestId = randomByte();
                EMP emp = new EMP(EMP.Type.VolumesEtalon, EMP.Code.REQ, mRequestId);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);

                StartTimer();
                // Moving to ETALON_VOLUME makes the next ACK go to ackReceived and an ERR take the
                // retry path.
                getProcessState().set(InitEtalonState.ETALON_VOLUME, 100);
                sendCommand(ppp);
                
            }

        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : "
                    + message.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }
    
    /**
     * Exploitation volume étalon
     */
    private void receiveVolume(EMP message){
    	 if (message.getEmpType() == EMP.Type.VolumesEtalon ) { 
    		 
    		 	StopTimer();
                Log.d(TAG, "Lecture Volume en cours...");
                // traitement du volume
                if (message.getEmpData().length != 2) {
                    Log.w(TAG, "Taille Volume non conforme");

                    Log.d(TAG, "Envoi N-ACK Réception réponse Volume.");
                    // As with the version, the NACK reuses the received message with its code
                    // changed.
                    message.setEmpCode(EMP.Code.NACK);
                    sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, message));
                    sendProcessError(getProcessState(), ErrorType.Autre);

                } else {
                	
                	// Byte 0 is the minimum and byte 1 the maximum; success() runs only after both
                	// are stored.
                	VolumeMin = message.getEmpData()[0] ;
                	VolumeMax = message.getEmpData()[1];
                	
                	success() ;
                } 
    	
    	} else {
            Log.e(TAG, "Message non attendue avec cet identifiant : "
                    + message.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }
}
