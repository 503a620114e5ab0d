/*
 * Reads the event log of a card in two request rounds over EMP messages wrapped in broadcast PPP
 * frames. initProcess sends a Version request, and its ACK and RES lead to a Logs request. The ACK
 * to that request is followed by one RES for each 9-byte record, until a 4-byte end marker calls
 * success(). The current LogsState step decides how each callback treats an ACK, RES or ERR, and
 * the timeout timer is restarted at each step. Records gather in logsEO, which getLogsArray later
 * sorts and turns into display strings.
 */
package fr.zenbefen.blueeo.services.process.logs.navigueohifi;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.logs.ILogProcess;
import fr.zenbefen.blueeo.services.process.logs.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogsProcess extends Process implements ILogProcess {
    private static final String TAG = LogsProcess.class.getCanonicalName();
    /**
     * Byte length of one log record in a Logs RES payload; receiveLogs treats any other length as
     * an error, except the 4-byte end marker.
     */
    private static final int LOG_LEN = 9;
    /**
     * The Version RES, kept so that an ERR retry can replay receiveVersion and send the Logs
     * request again without asking for the version again.
     */
    private EMP mEmpACK = null;
    /**
     * Records in arrival order, until getLogsArray sorts this same list in place.
     */
    private List<Log> logsEO = new ArrayList<>();

    public LogsProcess(ProcessInjector processInjector, Utilisateur utilisateur, PojoCarte mCarte) throws FlashProcessException {
        super(processInjector, utilisateur, mCarte, null);
        mState = new LogsState();
        getProcessState().addStepChangedListener(this);

    }

    @Override
    public int stateCount() {
        // 11 equals LogsState.LOGS, the highest step value this process sets.
        return 11;
    }

    public List<Log> getLogs() {
        // Returns the live list rather than a copy, so callers see, and can change, the records
        // the process holds.
        return logsEO;
    }

    @Override
    public void OnEMPERRReceived(EMP empResponse) {
        // Only an ERR that arrives while the Logs request waits for its ACK is handled here; every
        // other step goes to the base handling.
        if (getProcessState().get() == LogsState.RREQLOGS) {
            if (retry < 5) {
                // Only error code 0x14 is retried: replaying the stored version response sends a
                // new Logs request with a fresh request id. Retries go on while retry is below 5,
                // and after that any ERR ends the process with an error.
                if (empResponse.getEmpData()[0] == 0x14) {
                    retry++;
                    receiveVersion(mEmpACK);
                } else {
                    android.util.Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + empResponse.getEmpData()[0]);
                    sendProcessError(getProcessState(), ErrorType.Autre);
                }
            } else {
                android.util.Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + empResponse.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            super.OnEMPERRReceived(empResponse);
        }
    }


    @Override
    public void OnEMPRESReceived(EMP empReceived) {
        android.util.Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");
        if (getProcessState().get() == LogsState.VERSION_ACK) {
            // The assignment stores the response for later retries before it is parsed.
            receiveVersion(mEmpACK = empReceived);
        } else if (getProcessState().get() == LogsState.RREQLOGS_ACK || getProcessState().get() == LogsState.LOGS) {
            // LOGS is accepted as well as RREQLOGS_ACK, because each record moves the step to LOGS
            // while more records are still to come.
            receiveLogs(empReceived);
        } else {
            android.util.Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    public void OnEMPACKReceived(EMP empCommand) {
        android.util.Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        if (getProcessState().get() == LogsState.VERSION || getProcessState().get() == LogsState.RREQLOGS) {
            ackReceived();
        } else {
            super.OnEMPACKReceived(empCommand);
        }
    }

    private void ackReceived() {
        if (getProcessState().get() == LogsState.VERSION) {
            // Restarting the timer gives the device a fresh timeout to send its RES after it has
            // acknowledged the request.
            StopTimer();
            StartTimer();
            //attente version
            getProcessState().set(LogsState.VERSION_ACK, 100);
        } else if (getProcessState().get() == LogsState.RREQLOGS) {
            StopTimer();
            StartTimer();
            getProcessState().set(LogsState.RREQLOGS_ACK, 100);

        }
    }

    @Override
    public void initProcess() {
        StopTimer();
        android.util.Log.d(TAG, "Demande version en cours...");
        // A new random request id is taken for each request this process sends.
        mRequestId = randomByte();
        EMP empCommande = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);

        PPP pppCmd = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empCommande);
        StartTimer();

        // The step is set before the command goes out, because OnEMPACKReceived decides by the
        // current step.
        getProcessState().set(LogsState.VERSION, 100);
        sendCommand(pppCmd);
    }

    private void receiveVersion(EMP empReceived) {
        if (empReceived.getEmpType() == EMP.Type.Version) {
            StopTimer();
            android.util.Log.d(TAG, "Lecture Version en cours...");
            // A version payload must be 5 bytes: a type byte followed by four version numbers.
            if (empReceived.getEmpData().length != 5) {
                android.util.Log.w(TAG, "Taille version non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                android.util.Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                // The received message itself is reused as the NACK reply by changing only its
                // code.
                empReceived.setEmpCode(EMP.Code.NACK);
                PPP pppCmd = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empReceived);
                sendCommand(pppCmd);
            } else {

                String version = "V" + empReceived.getEmpData()[1] + "." + empReceived.getEmpData()[2] + "." + empReceived.getEmpData()[3] + "." + empReceived.getEmpData()[4];
                android.util.Log.i(TAG, "Version lue : " + version + " type " + empReceived.getEmpData()[0]);

            }


            //TODO savoir si on récupère les logs à partir de n'importe quelle version.
            android.util.Log.d(TAG, "Demande Logs...");
            mRequestId = randomByte();
            EMP empCommande = new EMP(EMP.Type.Logs, EMP.Code.REQ, mRequestId);
            StartTimer();
            // RREQLOGS is set before sending, so the ACK and the ERR handlers both recognise this
            // request.
            getProcessState().set(LogsState.RREQLOGS, 100);
            PPP pppCmd = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empCommande);
            sendCommand(pppCmd);
        } else {
            android.util.Log.e(TAG, "Message non attendue avec cet identifiant : " + empReceived.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    private void receiveLogs(EMP empReceived) {
        if (empReceived.getEmpType() == EMP.Type.Logs) {
            StopTimer();
            byte[] data = empReceived.getEmpData();
            // A 4-byte payload whose last byte is 0x0A ends the stream: pending commands are
            // cleared and the process reports success.
            if (data.length == 4 && data[3] == (byte) 0x0A) {
                resetstackedCommands();
                List<String> logsStr = new ArrayList<String>();
                for (Log log : logsEO) {
                    if (log.isDisplayAllowed()) {
                        logsStr.add(log.getString());
                    }
                }
                success();
            } else if (data.length == LOG_LEN) {
                String log = BondingTools.bytesToHex(data);
                android.util.Log.i(TAG, "Réceptionl" + "Log : " + log);
                // Log.getTimestamp decodes the timestamp from the record, byte 7 holds the code
                // and byte 8 the detail, and the generation comes from the card.
                long timestamp = fr.zenbefen.blueeo.services.process.logs.Log.getTimestamp(data);
                byte code = data[7];
                byte detail = data[8];
                fr.zenbefen.blueeo.services.process.logs.Log fLog = new fr.zenbefen.blueeo.services.process.logs.Log(code, timestamp);
                fLog.setGeneration(mCard.generation);
                fLog.setDetail(detail);
                logsEO.add(fLog);
                // The timer is restarted after each record, so the wait for the next record or the
                // end marker gets its own timeout.
                getProcessState().set(LogsState.LOGS, 100);
                StartTimer();
            } else {
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            android.util.Log.e(TAG, "Message non attendue avec cet identifiant : " + empReceived.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    public void continuer() {

        // Reports success at once, with no further exchange with the card.
        success();
    }

    @Override
    public CharSequence[] getLogsArray() {
        // Works in two passes over the same list: first a count of the displayable records to size
        // the array, then, after an ascending sort by getErrorDelay, a copy of their strings in
        // that order. Example: delays 30, 10 and 20, with the 20 one hidden, give an array of two,
        // the delay-10 string first.
        List<fr.zenbefen.blueeo.services.process.logs.Log> logs = getLogs();
        int i = 0;
        for (fr.zenbefen.blueeo.services.process.logs.Log log :
                logs) {
            if (log.isDisplayAllowed()) {
                i++;
            }
        }
        Collections.sort(logs, new Comparator<fr.zenbefen.blueeo.services.process.logs.Log>() {
            public int compare(fr.zenbefen.blueeo.services.process.logs.Log o1, fr.zenbefen.blueeo.services.process.logs.Log o2) {
                // Long.compareTo orders the delays without the overflow that subtracting two longs
                // could cause.
                return Long.valueOf(o1.getErrorDelay()).compareTo(o2.getErrorDelay());
            }
        });
        CharSequence[] logsArray = new CharSequence[i];
        int k = 0;
        for (fr.zenbefen.blueeo.services.process.logs.Log log :
                logs) {
            if (log.isDisplayAllowed()) {
                logsArray[k] = log.getString();
                k++;
            }
        }
        return logsArray;
    }
}
