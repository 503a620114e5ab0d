/*
 * Runs the opening exchange of a calibration: it asks the card for its firmware version, then for
 * the calibration volume bounds, which it stores in VolumeMin and VolumeMax. initProcess sends the
 * version request. The card first acknowledges each request with an ACK, which moves the state
 * from VERSION to VERSION_ACK or from ETALON_VOLUME to ETALON_VOLUME_ACK. It then answers with a
 * RES, which requestVolume or receiveVolume checks, acknowledges back and follows up. Every
 * handler picks its action from the current state alone, so each state must be set before its
 * request goes out. A wrong reply type or size ends the process with an error, while an ERR during
 * the volume step retries the request.
 */
package fr.zenbefen.blueeo.services.process.etalon.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

public class InitEtalonProcess extends Process {

    private static final String TAG = InitEtalonProcess.class.getName();
    /**
     * Equals the highest state id used here, ETALON_VOLUME_ACK = 10.
     */
    private static final int STATE_COUNT = 10;


    public int stateCount() {
        return STATE_COUNT;
    }

    /**
     * Lower and upper calibration volumes, each copied from one signed byte of the volume reply;
     * they stay 0 until receiveVolume accepts a reply.
     */
    public byte VolumeMin = 0;
    public byte VolumeMax = 0;

    /**
     * Last reply sent back as an ACK; during ETALON_VOLUME it holds the version reply, which lets
     * an ERR replay requestVolume without a new version exchange.
     */
    private EMP mEmpACK = null;

    public InitEtalonProcess(ProcessInjector injector, Utilisateur user, PojoCarte pojoCarte) throws FlashProcessException {
        super(injector, user, pojoCarte, null);
        mState = new InitEtalonState();
        getProcessState().addStepChangedListener(this);
    }


    @Override
    public void OnEMPERRReceived(EMP _emp) {
        // An ERR gets special handling only while the volume request waits for its ACK; in every
        // other state the base class deals with it.
        if (getProcessState().get() == InitEtalonState.ETALON_VOLUME) {
            // While retry is below 5, requestVolume is given the stored version reply again: it
            // passes the type and size checks, resends its ACK and issues a fresh volume request
            // with a new request id.
            if (retry < 5) {
                retry++;
                this.requestVolume(mEmpACK);
            } else {

                // State
                Log.d(TAG, "Etape " + getProcessState().getLabel()
                    + " : Réception ERR " + _emp.getEmpData()[0]);
                // Erreur process
                this.sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            super.OnEMPERRReceived(_emp);
        }
    }

    public void OnEMPRESReceived(EMP _emp) {
        // State
        Log.d(TAG, "Etape " + getProcessState().getLabel()
            + " : Réception RES");
        // A RES is accepted only after its request was acknowledged: in VERSION_ACK it must be the
        // version reply, in ETALON_VOLUME_ACK the volume reply; a RES in any other state fails the
        // process.
        if (getProcessState().get() == InitEtalonState.VERSION_ACK) {
            this.requestVolume(_emp);
        } else if (getProcessState().get() == InitEtalonState.ETALON_VOLUME_ACK) {
            this.receiveVolume(_emp);
        } else {
            Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            this.sendProcessError(getProcessState(), ErrorType.Autre);
        }

    }


    public void OnEMPACKReceived(EMP _emp) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel()
            + " : Réception ACK");

        // Only the two request states react here; an ACK in any other state goes to the base
        // class.
        if (getProcessState().get() == InitEtalonState.VERSION || getProcessState().get() == InitEtalonState.ETALON_VOLUME) {
            this.ackReceived();
        } else {
            super.OnEMPACKReceived(_emp);
        }
    }

    /**
     * Restarts the timeout for the wait on the RES and moves from a request state to its ACK
     * state, which is the state OnEMPRESReceived later checks.
     */
    private void ackReceived() {
        if (getProcessState().get() == InitEtalonState.VERSION) {
            // Stop Timeout VERSION
            StopTimer();
            // Reset Timeout VERSION_ACK
            StartTimer();
            // Next State
            getProcessState().set(InitEtalonState.VERSION_ACK, 100);
        } else if (getProcessState().get() == InitEtalonState.ETALON_VOLUME) {
            // Stop Timeout ETALON_VOLUME
            StopTimer();
            // Reset Timeout ETALON_VOLUME_ACK
            StartTimer();
            // Next State
            getProcessState().set(InitEtalonState.ETALON_VOLUME_ACK, 100);
        }
    }

    @Override
    public void initProcess() {

        // Stop Timeout
        this.StopTimer();

        // Request Version
        Log.d(TAG, "Demande version Firmware en cours...");
        // A new random id for each request, carried by the EMP.
        this.mRequestId = this.randomByte();
        EMP empVersion = new EMP(EMP.Type.Version, EMP.Code.REQ,
            mRequestId
        );
        // Communication
        PPP commVersion = new PPP(ADRESS_BROADCAST,
            mCard.CodeSecurite,
            empVersion
        );


        // Start Timeout
        this.StartTimer();
        // Change state
        getProcessState().set(InitEtalonState.VERSION, 100);
        // The timer and the VERSION state are set before sending, so a reply handled right after
        // the send already finds the state it expects.
        this.sendCommand(commVersion);
    }

    /**
     * Handles the version RES: a wrong type or a payload other than 5 bytes is refused; otherwise
     * it logs the version, sends the ACK and then requests the volumes.
     */
    private void requestVolume(EMP _emp) {

        // Check résultat version
        if (_emp.getEmpType() == EMP.Type.Version) {
            // Stop Timeout VERSION
            StopTimer();

            // State
            Log.d(TAG, "Lecture Version Firmware en cours...");

            // Controle de la taille
            if (_emp.getEmpData().length != 5) {
                Log.w(TAG, "Taille version fiche non conforme");

                // Envoi NACK
                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                // The received EMP itself becomes the NACK: only its code changes before it is
                // sent back.
                _emp.setEmpCode(EMP.Code.NACK);
                this.sendCommand(new PPP(ADRESS_BROADCAST,
                    mCard.CodeSecurite,
                    _emp));
                // Erreur process
                this.sendProcessError(getProcessState(), ErrorType.Autre);
            } else {

                // Extraction de la version
                String version = "V"
                    + _emp.getEmpData()[0] + "." + _emp.getEmpData()[1] + "."
                    + _emp.getEmpData()[2] + "." + _emp.getEmpData()[3];
                Log.i(TAG, "Version lue : " + version);

                // Envoi ACK
                Log.d(TAG, "Envoi ACK Réception réponse version.");

                _emp.setEmpCode(EMP.Code.ACK);
                // Kept so that OnEMPERRReceived can run this method again if the volume request
                // fails.
                this.mEmpACK = _emp;
                this.sendCommand(new PPP(ADRESS_BROADCAST,
                    mCard.CodeSecurite,
                    _emp));


                // Request Volume
                Log.d(TAG, "Demande volume étalon en cours...");
                this.mRequestId = this.randomByte();
                EMP empVolume = new EMP(EMP.Type.VolumesEtalon, EMP.Code.REQ,
                    mRequestId
                );
                // Communication
                PPP commVolume = new PPP(ADRESS_BROADCAST,
                    mCard.CodeSecurite,
                    empVolume
                );

                // Start Timeout
                this.StartTimer();
                // Change state
                getProcessState().set(InitEtalonState.ETALON_VOLUME, 100);
                // As in initProcess, the timer and the ETALON_VOLUME state are set before the
                // send.
                this.sendCommand(commVolume);
            }
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : "
                + _emp.getEmpType() + ", Etat en cours "
                + getProcessState());
            this.sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Handles the volume RES: it needs type VolumesEtalon and exactly 2 bytes, min then max, then
     * acknowledges the reply and ends the process with success.
     */
    private void receiveVolume(EMP _emp) {

        // Check résultat volume
        if (_emp.getEmpType() == EMP.Type.VolumesEtalon) {
            // Stop Timeout ETALON_VOLUME_ACK
            StopTimer();

            // State
            Log.d(TAG, "Lecture Volume en cours...");

            // Controle de la taille
            if (_emp.getEmpData().length != 2) {
                Log.w(TAG, "Taille Volume non conforme");

                // Envoi NACK
                Log.d(TAG, "Envoi N-ACK Réception réponse Volume.");
                _emp.setEmpCode(EMP.Code.NACK);
                this.sendCommand(new PPP(ADRESS_BROADCAST,
                    mCard.CodeSecurite,
                    _emp));
                // Erreur process
                this.sendProcessError(getProcessState(), ErrorType.Autre);
            } else {

                // Extraction Volume
                VolumeMin = _emp.getEmpData()[0];
                // Bytes are signed, so a raw 200 (0xC8) is stored as -56.
                VolumeMax = _emp.getEmpData()[1];

                // Envoi ACK
                Log.d(TAG, "Envoi ACK Réception réponse version.");
                _emp.setEmpCode(EMP.Code.ACK);
                this.mEmpACK = _emp;
                this.sendCommand(new PPP(ADRESS_BROADCAST,
                    mCard.CodeSecurite,
                    _emp));
                // success() runs after the ACK is sent, so the card gets its acknowledgement
                // before the process ends.
                success();
            }
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : "
                + _emp.getEmpType() + ", Etat en cours "
                + getProcessState());
            this.sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

}
