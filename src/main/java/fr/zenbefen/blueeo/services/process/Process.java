/*
 * Runs one session with a card over an Access link. It connects, sends a security frame, hands
 * control to the subclass's initProcess, then asks the card to end the session before telling its
 * ProcessEventListeners of success or failure. Incoming bytes reach OnDataReceived, which cuts
 * them into frameSize PPP frames and passes them to the EMP or FP handlers; their replies move the
 * shared State step and may stop the timer, retry, prompt or fail. A ProcessTimer thread reports
 * an error unless StopTimer clears it before its countdown ends. A process can start a read or
 * write sub-process on the same Access; while the child runs, the parent stays off the Access and
 * relays the child's progress, then registers again when the child reports its result.
 */
package fr.zenbefen.blueeo.services.process;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.access.AccessListener;
import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.exception.ConnectionFailedException;
import fr.zenbefen.blueeo.access.exception.NotSupportedException;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.access.protocoles.exception.PPPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.WrongFCSException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Licence;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.ecriturefiche.IEcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import lombok.Data;

/**
 * Cette classe gère le processus d'authentification initial ainsi que les échanges avec l'appareil.
 */
@Data
public abstract class Process implements AccessListener, ProcessEventListener, State.OnStepChangedListener{
    private static final String TAG = Process.class.getName();

    /**
     * Kind of failure given to onFailed. None is the starting value and means no error has been
     * recorded; sendProcessError stores the latest kind in errorType.
     */
    public enum ErrorType{
        NotAlowedFrm ,

        Timeout,
        Autre,
        None,
        NoConnexion,
        FileSize,
        FatSize,
        NotAllowedAction, HardSwitchChanged, AudioNoMatch, SecurityFail, MyMovEO, DeviceNotSupported,DeviceWrongMtu, GattError;
    }

    /**
     * Address byte placed in the security and session-end frames this class builds.
     */
    public static final byte ADRESS_BROADCAST = (byte) 0xFF;

    /**
     * Utilisateur
     */
    protected Utilisateur mUtilisateur;
    /**
     * Carte
     */
    protected PojoCarte mCard;

    /**
     * Protocole brut ou brut réduit
     */
    private int frameSize = 2048;


    /**
     * Bytes of each frame not available for payload; getDataUtilLength subtracts them, so the
     * default frameSize of 2048 leaves 2032.
     */
    public static final int HEADER_LEN = 16;
    /**
     * Stays None until sendProcessError sets it. endProcess passes it to onFailed, and the timer
     * thread reports it in place of Timeout when it is set.
     */
    private ErrorType errorType= ErrorType.None;

    /**
     * Absent means the process ends in success. sendProcessError and prepareDisconnect set it, and
     * start clears it.
     */
    protected Optional<State> mFailedState = Optional.absent();

    /**
     * Passed on to every sub-process built by startSubProcessLecture and startSubProcessEcriture.
     */
    private ProcessInjector applicationComponent;


    public enum Type {Hexa, Db}

    /**
     * When true, start goes on even if the card has no security code; write sub-processes get it
     * set to true.
     */
    private  boolean checkSecurity = false;

    /**
     * Told of step changes, prompts and the final result. A parent adds itself here on its child
     * in startSubProcess.
     */
    protected List<ProcessEventListener> processEventListeners = new ArrayList<>();
    /**
     * Commands gathered by stackCommand until resetstackedCommands empties the list.
     */
    protected List<EMP> mStackedEMP = new ArrayList<>();
    /**
     * Present only between startSubProcess and the child's onSucceed or onFailed.
     */
    private Optional<Process> mSubProcess = Optional.absent();
    /**
     * A sub-process skips connection, because start calls connected directly, and it never
     * disposes the Access it shares with its parent.
     */
    private boolean mIsSubProcess = false;
    /**
     * Absent after Dispose; start builds a new one from AccessFactory.
     */
    protected Optional<Access> mAccess = Optional.absent();
    /**
     * Bytes received that do not yet fill a frame, kept between OnDataReceived calls. When it is
     * empty, the next chunk is first trimmed to its begin tag.
     */
    private byte[] mReceivingTrame = new byte[0];
    /**
     * Une instance de Timer qui tourne sur un Thread séparé.
     * Signale une erreur lorsqu'il effectue son tick suite a un discovery qui ne mène pas a une connexion
     */
    private ProcessTimer mTimer = null;
    /**
     * Permet d'interompre la communication
     */
    protected boolean isRunning = true;


    /**
     * Signale une erreur lorsqu'il effectue son tick p^redant les communication avec l'appareil
     */
    private long TIMER = 3;
    /**
     * Signale une erreur lorsqu'il effectue son tick pendant la negociation de connexion
     */
    private long TIMER_CONNEXION = 5;
    /**
     * Prendre en compte ou pas le timer
     */
    private boolean USE_TIMER = true;
    /**
     * L'identifiant de la requette qui permet d'identifier la trame de réponse
     */
    protected byte mRequestId;
    /**
     * Derniére requête envoyée à la carte
     */
    protected byte mLastRequestId;
    /**
     * L'etat du process
     */
    protected State mState;
    /**
     * Set back to 0 on every FP ACK matching the current request.
     */
    protected int retry=0;

    public void setApplicationComponent(ProcessInjector applicationComponent) {
        this.applicationComponent = applicationComponent;
    }

    /**
     * Makes prepareDisconnect send the session-end request only once; a later call goes straight
     * to endProcess. start resets it.
     */
    public boolean mOncePrepareDisconnect = false;

    /**
     * Builds an Access from the card, licence and regions when none is given. The timer settings
     * then come from the default shared preferences, replacing the field initial values, with
     * true, 180 and 5 given as the fallbacks.
     */
    public Process(ProcessInjector injector, Utilisateur utilisateur, PojoCarte carte, Access access) {
        Context context = AbstractApplication.getInstance();
        mUtilisateur = utilisateur;
        mCard = carte;
        this.applicationComponent = injector;

        if (access == null) {
            mAccess = Optional.of(AccessFactory.getAccess(carte, AbstractApplication.getInstance(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions()));
        } else {
            mAccess = Optional.of(access);
        }

        // The defaults resource is found by name at runtime. With readAgain false, the defaults
        // are applied only once, so values changed later are kept.
        PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        USE_TIMER = prefs.getBoolean("PARAM_USE_TIMER", true);
        TIMER_CONNEXION = PreferencesUtils.getLong(prefs, "PARAM_TIMER_CONNEXION", 180);
        TIMER = PreferencesUtils.getLong(prefs, "PARAM_TIMER", 5);
    }






    /**
     * Payload bytes per frame: frameSize minus the header, for example 2048 - 16 = 2032.
     */
    public int getDataUtilLength() {
        return frameSize - HEADER_LEN;
    }

    public boolean isSubProcess() {
        return mIsSubProcess;
    }

    public void setSubProcess(boolean value) {
        mIsSubProcess = value;
    }

    /**
     * Picks the EOPLUS reader or the reader for the other generation; both classes share a simple
     * name, so the second is written in full. Returns null and starts nothing once the process is
     * stopped or the access is gone.
     */
    protected ILectureFicheProcess startSubProcessLecture() {
        Context context = AbstractApplication.getInstance ();
        Process sub = null;
        ILectureFicheProcess lectureFicheProcess=null;
        if (isRunning && mAccess.isPresent()) {
            if(mCard.generation== PojoCarte.Generation.EOPLUS){
                sub = new LectureFicheProcess(applicationComponent,mUtilisateur, mCard, mAccess.get(),false);
                lectureFicheProcess=(LectureFicheProcess)sub;
                startSubProcess(sub);
            }else{
                sub = new fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess(applicationComponent, mUtilisateur, mCard, mAccess.get(),false);
                lectureFicheProcess=(fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess)sub;
                startSubProcess(sub);
            }

        }
        return lectureFicheProcess;
    }

    /**
     * Order matters: the frame length is set for the card generation first, and the child is
     * marked as a sub-process so its start skips connecting. The parent holds, leaving the access,
     * before the child starts, so incoming frames reach only the child. The parent then listens on
     * the child to get its result and progress.
     */
    protected void startSubProcess(Process sub) {
        ProcessFactory.updateProtocolLenght(sub, mCard.generation);

        sub.setSubProcess(true);
        mSubProcess = Optional.of(sub);
        hold();
        mSubProcess.get().getProcessEventListeners().add(this);
        mSubProcess.get().start();
    }

    /**
     * Same flow as reading, except that the child is built for the given carte while the
     * generation is read from mCard. checkSecurity is set so the child's start does not fail on a
     * card without a security code.
     */
    protected IEcritureFicheProcess startSubProcessEcriture(PojoCarte carte) {
        Process sub = null;
        IEcritureFicheProcess ecritureFicheProcess=null;
        if (isRunning &&  mAccess.isPresent()) {

            if(mCard.generation== PojoCarte.Generation.EOPLUS){
                ecritureFicheProcess=new EcritureFicheProcess(applicationComponent,mUtilisateur, carte, mAccess.get());
                sub = (EcritureFicheProcess)ecritureFicheProcess;
                ((EcritureFicheProcess)sub).setCheckSecurity(true);
                startSubProcess(sub);
            }else {
                ecritureFicheProcess =  new fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess(applicationComponent, mUtilisateur, carte, mAccess.get());
                sub = (fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess)ecritureFicheProcess;
                ((fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess)sub).setCheckSecurity(true);
                startSubProcess(sub);
            }
        }
        return ecritureFicheProcess;
    }

    @Override
    public void onFailed(State step, ErrorType errorType) {

        if (mSubProcess.isPresent()) {
            mSubProcess.get().getProcessEventListeners().remove(this);
            mSubProcess.get().hold();
            mSubProcess = Optional.absent();
        }
        resume();
    }

    @Override
    public void onStepChanged(State step, int retry) {
        if (mSubProcess.isPresent()) {
            long progress = (step.get() * 100) / mSubProcess.get().stateCount();
            for (ProcessEventListener observer : processEventListeners) {
                observer.onStepChanged(getProcessState(), (int) progress);
            }
        }
    }


    @Override
    public void onSucceed() {

        if (mSubProcess.isPresent()) {
            mSubProcess.get().getProcessEventListeners().remove(this);
            mSubProcess.get().hold();
            mSubProcess = Optional.absent();
        }
        resume();
    }

    /**
     * Stops this process receiving access callbacks while keeping the access itself; resume
     * registers it again.
     */
    public void hold() {
        if (mAccess.isPresent()) {
            mAccess.get().removeAccessListener(this);
        }
    }

    public void resume() {
        if (mAccess.isPresent()) {
            mAccess.get().addAccessListener(this);
        }
    }






    @Override
    public void onStepChangedEventHandler(State step, int retry) {
        for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
            processEventListeners.get(i).onStepChanged(step, retry);
        }
    }


    public Optional<Access> getMAccess() {
        return mAccess;
    }

    /**
     * Step 1 marks connecting; onConnected and onConnectionFailed act only while the step is still
     * 1.
     */
    protected void prepareProcess() {
        getProcessState().set(1, 100);
        requestConnect();
    }

    /**
     * The timer is armed before connect, so a connection that never calls back ends as an error
     * after TIMER_CONNEXION seconds.
     */
    protected void requestConnect() {
        StartConnectionTimer();
        if (!mAccess.isPresent()) {
            sendProcessError(mState, ErrorType.NoConnexion);
            return;
        }
        mAccess.get().connect();
    }

    protected void addDiscoveryListener(AccessDiscoveryListener discoveryListener) {
        if (mAccess.isPresent()) {
            mAccess.get().addDiscoveryListener(discoveryListener);
        }
    }

    /**
     * Returns the encoded byte length of all stacked commands so far, not just the one added.
     */
    public int stackCommand(EMP command) {
        mStackedEMP.add(command);
        return EMP.get(mStackedEMP).length;
    }

    public void resetstackedCommands() {
        mStackedEMP.clear();
    }

    public byte[] getMReceivingTrame() {
        return mReceivingTrame;
    }

    /**
     * Reached for protocol -1 from PPP.parse. Asks the access to resend its last command without
     * changing the step or the timer.
     */
    private void OnWRONGFCSReceived(PPP ppp) {
        if (mAccess.isPresent()) {
            Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception FCS ERROR, dernière commande : " + mAccess.get().getLastCommandAsHex());
            mAccess.get().retrySentCommand();
        }
    }

    // Drops leading bytes until the PPP frame delimiter (0x7E)
    private byte[] searchBeginTag(byte[] buffer) {
        // Moves forward one byte per pass. If no tag is found, the result is empty, and
        // OnDataReceived will trim its next chunk as well.
        while (buffer.length > 0) {
            if (buffer[0] == 126)
                break;
            else {
                byte[] other = new byte[buffer.length - 1];
                BytesTools.copy(buffer, 1, other, 0, other.length);
                buffer = other;
            }
        }
        return buffer;
    }

    /**
     * Stops listening for access and, if implemented, discovery events, then disposes the access
     * and marks it absent. After that, sends and disconnects are skipped, and a second call does
     * nothing.
     */
    public void Dispose() {
        if (mAccess.isPresent()) {
            mAccess.get().removeAccessListener(this);
            if (this instanceof AccessDiscoveryListener) {
                mAccess.get().removeDiscoveryListener((AccessDiscoveryListener) this);
            }
            mAccess.get().Dispose();
            mAccess = Optional.absent();
        }
    }

    @Override
    public void onConnected() {
        try {
            if (getProcessState().get() == 1) {
                connected();
            }
        }catch (Exception ex){
            Log.e (TAG, "Une exception a survenue : ", ex);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public void onCommunicationError(Throwable error) {
        if(error instanceof ConnectionFailedException){
            ConnectionFailedException connectionFailed = (ConnectionFailedException) error;
            if (connectionFailed.getState()<0) {
                onConnectionFailed();
            }
            else{
                sendProcessError(getProcessState(), buildTypeForConnectionFailed(connectionFailed.getState()));
            }
        }
        else {
            sendProcessError(getProcessState(), buildTypeForException(error));
        }
    }

    /**
     * Only state 133 maps to GattError; every other state reaching here gives NoConnexion.
     */
    private ErrorType buildTypeForConnectionFailed(int connectionState) {
        switch (connectionState) {
            case 133 : return ErrorType.GattError;
        }
        return ErrorType.NoConnexion;
    }

    /**
     * NotSupportedException is matched on its error text. "compatibility error" gives
     * DeviceNotSupported, and every other text, including the MTU one, gives DeviceWrongMtu.
     * TimeoutException gives Timeout, and anything else gives Autre. Subclasses may override this.
     */
    protected ErrorType buildTypeForException(Throwable error) {
        if(error instanceof NotSupportedException){
            NotSupportedException notSupport = (NotSupportedException) error;
            switch (notSupport.getErrorType()) {
                case "compatibility error": return ErrorType.DeviceNotSupported;
                case "BleGattOperation{description='ON_MTU_CHANGED'}": return ErrorType.DeviceWrongMtu;

            }
            return ErrorType.DeviceWrongMtu;
       }
        else if(error instanceof TimeoutException){
            return ErrorType.Timeout;
        }
        return ErrorType.Autre;
    }

    /**
     * Public entry for negative connection states. In step 1 it reports NoConnexion and disposes
     * the access through failConnexion; in other steps it does nothing.
     */
    public void onConnectionFailed() {
        try {
            if (getProcessState().get() == 1) {
                failConnexion();
            }
        }catch (Exception ex){
            Log.e (TAG, "Une exception a survenue : ", ex);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }


    @Override
    public synchronized void OnDataReceived(byte[] datas, int len) {
        try {
            byte[] newData = new byte[len];
            BytesTools.copy(datas, 0, newData, 0, len);
            if (mReceivingTrame.length == 0) {
                newData = searchBeginTag(newData);
            }
            byte[] final_trame = new byte[mReceivingTrame.length + newData.length];
            BytesTools.copy(mReceivingTrame, 0, final_trame, 0, mReceivingTrame.length);
            BytesTools.copy(newData, 0, final_trame, mReceivingTrame.length, newData.length);
            mReceivingTrame = final_trame;
            // Each full frameSize slice is cut off and parsed. For example, with frameSize 2048
            // and 2100 pending bytes, one frame is parsed and the 52 remaining bytes are trimmed
            // to their next tag.
            while (mReceivingTrame.length >= getFrameSize()) {
                byte[] toProcess = new byte[getFrameSize()];
                BytesTools.copy(mReceivingTrame, 0, toProcess, 0, getFrameSize());
                byte[] rest = new byte[mReceivingTrame.length - getFrameSize()];
                BytesTools.copy(mReceivingTrame, getFrameSize(), rest, 0, mReceivingTrame.length - getFrameSize());
                mReceivingTrame = searchBeginTag(rest);
                String msg = BondingTools.bytesToHex(toProcess);
                Log.v(TAG, "complète reçue : " + msg);
                try {
                    PPP ppp = PPP.parse(toProcess);
                    Log.v(TAG, "protocole :  " + ppp.getProtocole());
                    // 2 is an FP frame, 1 is a list of EMP commands and -1 is a bad checksum; any
                    // other protocol value is dropped silently.
                    switch (ppp.getProtocole()) {
                        case 2:
                            FP fp = FP.parse(ppp.getSousTrame());
                            OnFPReceived(fp);
                            break;
                        case 1:
                            List<EMP> commands = EMP.parse(ppp.getSousTrame());
                            OnEMPReceived(commands);
                            break;
                        case -1:
                            OnWRONGFCSReceived(ppp);
                            break;
                    }
                } catch (PPPFormatException e) {
                    Log.w(TAG, "PPP.Parse failed in  PPP Format (" + msg + ")");
                    // Clearing also drops any bytes already queued after this frame, so reception
                    // starts again at the next begin tag.
                    mReceivingTrame = new byte[0];
                } catch (WrongFCSException e) {
                    Log.w(TAG, "PPP.Parse failed in FCS Check (" + msg + ")");
                    mReceivingTrame = new byte[0];
                }
            }
        }catch (Exception ex){
            Log.e (TAG, "Une exception a survenue : ", ex);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }



    public boolean isRunning() {
        return isRunning;
    }

    /**
     * If a timer is still running, this second start counts as an error: that timer is stopped,
     * the step becomes -2 and Timeout is reported, and no new timer starts. Otherwise a new thread
     * counts TIMER_CONNEXION seconds. With USE_TIMER false, no timer is armed and no timeout can
     * occur.
     */
    public synchronized void StartConnectionTimer() {
        if (USE_TIMER) {
            if ((mTimer != null) && (mTimer.run)) {
                Log.w(TAG, "---- Yet started, error ----");
                mTimer.run = false;
                getProcessState().set(-2, 100);
                sendProcessError(getProcessState(), ErrorType.Timeout);
            } else {
                Log.v(TAG, "---- START CO (" + TIMER_CONNEXION + ")----");
                mTimer = new ProcessTimer();
                mTimer.dieAfter = TIMER_CONNEXION;
                mTimer.start();
            }
        } else {
            Log.v(TAG, "---- Timer ignoré ----");
        }
    }

    /**
     * Same rule using TIMER. Callers that re-arm must call StopTimer first, as prepareDisconnect
     * does.
     */
    public synchronized void StartTimer() {
        if (USE_TIMER) {
            if ((mTimer != null) && (mTimer.run)) {
                Log.w(TAG, "---- Yet started, error ----");
                mTimer.run = false;
                getProcessState().set(-2, 100);
                sendProcessError(getProcessState(), ErrorType.Timeout);
            } else {
                Log.v(TAG, "---- START (" + TIMER + ") ----");
                mTimer = new ProcessTimer();
                mTimer.dieAfter = TIMER;
                mTimer.start();
            }
        } else {
            Log.v(TAG, "---- Timer ignoré ----");
        }
    }



    /**
     * Only clears the run flag. The thread notices within a second and, because it checks the flag
     * under the Process lock, exits without reporting.
     */
    public synchronized void StopTimer() {
        Log.v(TAG, "---- STOP ----");
        if ((mTimer != null) && (mTimer.run)) {
            mTimer.run = false;
        }
    }

    /**
     * Number of steps in a subclass; a parent divides by it to turn the child's step into a
     * percentage.
     */
    public abstract int stateCount();

    /**
     * Continue le processus après réception d'un message affiché
     */
    public void continuer() {

    }


    public State getProcessState() {
        return mState;
    }

    /**
     * Skipped once sendProcessError has cleared isRunning or Dispose has removed the access.
     */
    protected void Disconnect() {
        if (isRunning && mAccess.isPresent()) {
            mAccess.get().Disconnect();
        } else {
            Log.i(TAG, "Disconnect skiped due to Process stoping");
        }
    }


    /**
     * Each overload encodes into a new buffer of frameSize bytes, so the result is always
     * frameSize long whatever it holds.
     */
    public byte[] get(byte address, String sousType, List<EMP> emps) {
        byte[] res = new byte[frameSize];
        PPP.get(address, sousType, emps, res);
        return res;
    }

    public byte[] get(byte address, String sousType, EMP emp) {
        byte[] res = new byte[frameSize];
        PPP.get(address, sousType, emp, res);
        return res;
    }

    public byte[] get(byte address, String sousType, FP fp) {
        byte[] res = new byte[frameSize];
        PPP.get(address, sousType, fp, res);
        return res;
    }

    /**
     * Encodes into a full frameSize buffer. Nothing is sent after sendProcessError or Dispose.
     */
    protected void sendCommand(PPP ppp) {
        if (isRunning && mAccess.isPresent()) {
            byte[] encoded = new byte[frameSize];
            ppp.getBytes(encoded);
            mAccess.get().sendCommand(encoded);
        } else {
            Log.i(TAG, "Frame skiped due to Process stoping");
        }
    }

    /**
     * Sends the bytes as given, without encoding them into a frameSize buffer.
     */
    protected void sendRawData(byte[] encoded) {
        if (isRunning && mAccess.isPresent()) {
            mAccess.get().sendCommand(encoded);
        } else {
            Log.i(TAG, "Frame skiped due to Process stoping");
        }

    }

    /**
     * Returns the Id of the access's card, or null when the access is absent.
     */
    protected Object getID() {
        if (mAccess.isPresent()) {
            return mAccess.get().getCard().Id;
        } else {
            Log.i(TAG, "No ID cause Access is null");
        }
        return null;
    }


    protected void listCards() {
        if (mAccess.isPresent()) {
            mAccess.get().listCards();
        } else {
            Log.i(TAG, "No Cards cause Access is null");
        }
    }


    /**
     * Handles the commands in order. A NACK takes the nack step from the State and starts
     * disconnecting. An unknown code reports an Autre error, but the loop still handles the
     * remaining commands.
     */
    void OnEMPReceived(List<EMP> emps) {
        for (int i = 0; i < emps.size(); i++) {
            EMP emp = emps.get(i);
            switch (emp.getEmpCode()) {
                case ACK:
                    OnEMPACKReceived(emp);
                    break;
                case NACK:
                    nackReceived(getProcessState().nack());
                    break;
                case RES:
                    OnEMPRESReceived(emp);
                    break;
                case ERR:
                    OnEMPERRReceived(emp);
                    break;
                default:
                    Log.w(TAG, "Message non compris au code : " + emp.getEmpCode() + ", Etat en cours " + getProcessState().getLabel());
                    sendProcessError(getProcessState(),ErrorType.Autre);
            }
        }
    }

    /**
     * In step 3, set by prepareSecurity, an ACK means the security code was accepted: the timer
     * stops and initProcess takes over. In any other step only a SessionEnd ACK, the reply to
     * prepareDisconnect's request, is expected, and it ends the process.
     */
    public void OnEMPACKReceived(EMP emp) {
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        if (getProcessState().get() == 3) {
            StopTimer();
            initProcess();
        } else {
            switch (emp.getEmpType()) {
                case SessionEnd:
                    endProcess();
                    break;
                default:
                    Log.e(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
                    sendProcessError(getProcessState(),ErrorType.Autre);
            }
        }
    }

    /**
     * Subclass entry point once security has passed; it drives the subclass's own steps.
     */
    protected abstract void initProcess();

    /**
     * The timer is stopped and, outside a sub-process, the access disposed of before listeners are told. The outcome
     * depends only on mFailedState: absent means success.
     */
    private void endProcess() {
        StopTimer();
        Log.d(TAG, "Dispose Access");
        // A sub-process shares its parent's access, so disposing here would cut the parent's link.
        if (!mIsSubProcess) {
            Dispose();
        }
        Log.d(TAG, "send Process Result");
        if (!mFailedState.isPresent()) {
            for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                processEventListeners.get(i).onSucceed();
            }
        } else {
            if (mFailedState.isPresent()) {
                for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                    processEventListeners.get(i).onFailed(mFailedState.get(), errorType);
                }
            }
        }
    }

    /**
     * The base class expects no RES, so one stops the timer and fails; subclasses that use RES
     * override this.
     */
    public void OnEMPRESReceived(EMP emp) {
        StopTimer();
        Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
        sendProcessError(getProcessState(),ErrorType.Autre);
    }

    /**
     * An ERR whose first data byte is 0x21 in step 3 tries the next licence code if the current
     * one is in the list and is not the last. For example, with codes [A, B, C], current B
     * (position 1) leads to trying C, while current C (position 2) fails security. The same byte
     * outside step 3 fails security. In step 0 any other ERR ends the process. Otherwise listeners
     * get a prompt and nothing fails.
     */
    public void OnEMPERRReceived(EMP emp) {
        if ((emp.getEmpData()[0] == 0x21)) {
            if (getProcessState().get() == 3) {

                String code = mCard.CodeSecurite;
                Licence licence = LicenceManager.getInstance().getLicence();
                int pos = licence.Securites().indexOf(code);
                if(pos >= 0 && pos != licence.Securites().size() - 1){
                    prepareSecurity();
                }
                else{
                    securityCheckFailed();
                }
            } else {
                securityCheckFailed();
            }
        } else if (getProcessState().get()==0){
            endProcess();
        }else {
            Log.w(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + emp.getEmpData()[0]);
            for (ProcessEventListener observer : processEventListeners) {
                // A new message list is built for each listener.
                ArrayList<String> messages = new ArrayList<>();
                messages.add("Etape " + getProcessState().getLabel() + " : Réception ERR " + emp.getEmpData()[0]);
                observer.onPrompt(messages);
            }
        }
    }

    /**
     * The timer stops for every FP, even one that matches neither id. A frame with the current
     * mRequestId gets full dispatch; one with the previous id, saved by randomByte, is handled
     * only if it is an ERR; all others are ignored.
     */
    void OnFPReceived(FP fp) {
        StopTimer();
        if (fp.getIdentifier() == mRequestId) {
            switch (fp.getCode()) {
                case ACK:
                    retry=0;
                    OnFPACKReceived(fp);
                    break;
                case NACK:
                    nackReceived(getProcessState().nack());
                    break;
                case DATA:
                    OnFPDATAReceived(fp);
                    break;
                case ERR:
                    OnFPERRReceived(fp);
                    break;
            }
        } else if (fp.getIdentifier() == mLastRequestId) {
            switch (fp.getCode()) {
                case ERR:
                    OnFPERRReceived(fp);
                    break;
            }
        }
    }

    /**
     * Base handler only logs; subclasses expecting an ACK override it.
     */
    public void OnFPACKReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
    }

    /**
     * Base handler only logs the unexpected frame id in hex.
     */
    public void OnFPDATAReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");
        byte[] printable = new byte[1];
        printable[0] = fp.getIdentifier();
        Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(printable) + "), Etat en cours " + getProcessState().getLabel());
    }

    /**
     * Base handler treats every FP ERR as an Autre failure.
     */
    public void OnFPERRReceived(FP fp) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + fp.getData()[0]);
        Log.e(TAG, "ERR non attendu, Etat en cours " + getProcessState().getLabel());
        sendProcessError(getProcessState(),ErrorType.Autre);
    }

    /**
     * Saves the current mRequestId as mLastRequestId before drawing. Callers assign the result to
     * mRequestId, so the pair tracks the last two requests for OnFPReceived.
     */
    protected byte randomByte() {
        mLastRequestId = mRequestId;
        byte[] id = new byte[1];
        Random random = new Random();
        random.nextBytes(id);
        return id[0];
    }

    /**
     * Resets isRunning, the failed state and the once-only disconnect flag, so a Process can be
     * started again, and rebuilds the access if it was disposed. Security gate: no card, or no
     * code while checkSecurity is false, gives a security failure. A sub-process goes straight to
     * connected, since its parent already holds the link.
     */
    public void start() {
        Log.d(TAG, "\r\n\t\t-----> Init Access");
        Log.d(TAG, "\r\n\t\t-----> isRunning put to False");
        isRunning = true;
        mFailedState = Optional.absent();
        if (!mAccess.isPresent()) {
            mAccess = Optional.of(AccessFactory.getAccess(mCard, AbstractApplication.getInstance(), LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions()));
        }
        mAccess.get().addAccessListener(this);
        mOncePrepareDisconnect = false;
        Log.d(TAG, "====================================================");
        Log.d(TAG, "= Start New Process " + getClass().getName());
        Log.d(TAG, "====================================================");
        try {
            if ((mCard == null) || ((mCard.CodeSecurite == null) && !checkSecurity)) {
                securityCheckFailed();
            } else {
                if (mIsSubProcess) {
                    Log.d(TAG, " security " + mCard.CodeSecurite);
                    connected();
                } else {
                    Log.d(TAG, " security " + mCard.CodeSecurite);
                    prepareProcess();
                }
            }
        }catch (Exception ex){
           Log.e (TAG, "Une exception a survenue : ", ex);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Clearing the code makes the next prepareSecurity start again from the first licence code.
     */
    protected void securityCheckFailed() {
        Log.d(TAG, "Code sécurité non reconnu...");
        mCard.CodeSecurite = null;
        sendProcessError(getProcessState(), ErrorType.SecurityFail);

    }

    /**
     * Sets step -1, runs the disconnect handling, then tells every listener onFailed with Autre
     * whatever that handling did.
     */
    public void stop() {
        Log.v(TAG, "Stop!!");
        getProcessState().set(-1, 100);
        prepareDisconnect(getProcessState());
        for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
            processEventListeners.get(i).onFailed(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * A card without a code goes through the security exchange; a card that already has one goes
     * straight to initProcess.
     */
    protected void connected() {
        StopTimer();
        if (mCard.CodeSecurite == null) {
            prepareSecurity();
        } else {
            initProcess();
        }
    }

    /**
     * Sets step 3 and picks the code: with none yet it takes the first licence code, otherwise the
     * one after the current code, so [A, B] with current A gives B. If no code results, security
     * fails. Otherwise a new request id is drawn and a Securite CFG EMP is broadcast with that
     * code; the timer is armed before sending, so a card that stays silent ends in a timeout.
     */
    private void prepareSecurity() {
        StopTimer();
        getProcessState().set(3, 100);
        Licence licence = LicenceManager.getInstance().getLicence();
        if (mCard.CodeSecurite == null && licence.Securites().size() > 0) {
            mCard.CodeSecurite = licence.Securites().get(0);
        } else if (mCard.CodeSecurite != null) {
            mCard.CodeSecurite = licence.Securites().get(licence.Securites().indexOf(mCard.CodeSecurite) + 1);
        }
        if (mCard.CodeSecurite == null) {
            securityCheckFailed();
        } else {
            Log.d(TAG, "Etape 0 : Trame de sécurité : " + mCard.CodeSecurite);
            // En attente de l'EMP d'initialisation de la carte
            mRequestId = randomByte();
            EMP demandeInit = new EMP(EMP.Type.Securite, EMP.Code.CFG, mRequestId);
            PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, demandeInit);
            StartTimer();
            sendCommand(ppp);
        }
    }

    /**
     * A sub-process records the failure and ends at once, leaving the shared link alone. A
     * top-level process with no access or card, no code while the BALISES preference is off, or
     * still in step 3, is only disposed and no listener is told. On the first remaining call it
     * records the failure (null means success), sets step 0 and sends a SessionEnd request; the
     * card's ACK, or an ERR in step 0, then calls endProcess. Later calls end directly.
     */
    private void prepareDisconnect(State failedState) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
        if (mIsSubProcess) {
            mFailedState = Optional.fromNullable(failedState);
            endProcess();
        } else if (!mAccess.isPresent() || mCard == null
                || ((mCard.CodeSecurite == null) && !mPrefs.getBoolean("BALISES", false)) || getProcessState().get() == 3) {
            Dispose();
        } else if (!mOncePrepareDisconnect) {
            mFailedState = Optional.fromNullable(failedState);
            Log.d(TAG, "Demande de déconnexion en cours...");
            mOncePrepareDisconnect = true;
            // En attente de la fin de fiche
            mRequestId = randomByte();
            EMP demandeInit = new EMP(EMP.Type.SessionEnd, EMP.Code.REQ, mRequestId);
            PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, demandeInit);
            // Stopped first because StartTimer treats a timer that is still running as an error.
            StopTimer();
            StartTimer();
            getProcessState().set(0,100);
            sendCommand(ppp);
        } else {
            endProcess();
        }
    }

    /**
     * Sets step 2 and tells listeners NoConnexion before the access is disposed.
     */
    private void failConnexion() {
        StopTimer();
        getProcessState().set(2, 100);
        for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
            processEventListeners.get(i).onFailed(getProcessState(), ErrorType.NoConnexion);
        }
        Dispose();
    }

    /**
     * The step returned by State.nack is set, then used as the failed state when disconnecting.
     */
    protected void nackReceived(int nack) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception N-ACK");
        getProcessState().set(nack, 100);
        prepareDisconnect(getProcessState());
    }

    protected void promptMessages(List<String> messages) {
        for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
            processEventListeners.get(i).onPrompt(messages);
        }
    }


    /**
     * Ends through the session-end exchange.
     */
    protected void success() {
        success(true);
    }

    /**
     * A sub-process reports at once, as Autre if a failure was recorded, and keeps the shared
     * access. At top level, endProcess true goes through prepareDisconnect(null), which clears any
     * recorded failure; false reports now and then disposes the access.
     */
    protected void success(boolean endProcess) {
        StopTimer();
        if (mIsSubProcess) {
            if (!mFailedState.isPresent()) {
                for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                    processEventListeners.get(i).onSucceed();
                }
            } else {
                for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                    processEventListeners.get(i).onFailed(mFailedState.get(), ErrorType.Autre);
                }

            }
        } else if (endProcess) {
            prepareDisconnect(null);
        } else {
            if (!mFailedState.isPresent()) {
                for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                    processEventListeners.get(i).onSucceed();
                }
            } else {
                if (mFailedState.isPresent()) {
                    for (int i = 0; (processEventListeners != null) && (i < processEventListeners.size()); i++) {
                        processEventListeners.get(i).onFailed(mFailedState.get(), errorType);
                    }
                }
            }
            Dispose();
        }
    }

    /**
     * Takes the orderly disconnect path unless one of the conditions in the three-argument form
     * ends the process at once.
     */
    protected void sendProcessError(State failedState, ErrorType errorType) {
        sendProcessError(failedState, errorType, false);
    }

    /**
     * Marks the process stopped so later sends and disconnects are skipped, and records the error
     * kind and failed state; the old request id is dropped. It ends at once with step 0 when asked
     * to skip, when the link is absent or down, when there is no code and BALISES is off, or when
     * the card is not EOPLUS. Otherwise it hands over to prepareDisconnect.
     */
    protected void sendProcessError(State failedState, ErrorType errorType, boolean skipDisconnect) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
        isRunning = false;
        this.errorType=errorType;
        StopTimer();
        mRequestId = 0;
        mFailedState = Optional.fromNullable(failedState);
        if (skipDisconnect || !mAccess.isPresent() || !mAccess.get().isConnected() ||
                (mCard.CodeSecurite == null) && !mPrefs.getBoolean("BALISES", false) ||
                mCard.generation != PojoCarte.Generation.EOPLUS) {
            getProcessState().set(0,100);
            endProcess();
        } else {
            prepareDisconnect(failedState);
        }
    }

    @Override
    public void onPrompt(List<String> messages) {
        // do Nothing
    }

    /**
     * Counts down in one-second sleeps for dieAfter passes. For example, with dieAfter 5 and
     * StopTimer after 2.5 s, the loop leaves at its next check and nothing is reported. If run is
     * still set at the end, it sets step -2 and reports the recorded error kind, or Timeout.
     */
    private class ProcessTimer extends Thread {
        /**
         * Volatile because it is written by caller threads and read by the timer thread.
         */
        public volatile boolean run = true;
        public long dieAfter = 3;

        @Override
        public void run() {
            // An interrupt is ignored, so the count is in loop passes, not measured time.
            for (int i = 0; run && i < dieAfter; i++) {
                try {
                    Thread.sleep(1000);



                } catch (InterruptedException ignored) {
                }
            }
            // Checked under the same Process lock as StopTimer, so a stop made before this block
            // prevents the report.
            synchronized (Process.this) {
            if (run) {
                if (getProcessState() != null) {
                    getProcessState().set(-2, 100);
                    ErrorType errorType = Process.this.errorType != null && Process.this.errorType!=ErrorType.None
                            ? Process.this.errorType:ErrorType.Timeout;
                    Log.d(TAG,"Timout ("+Process.this.errorType+")");
                    sendProcessError(getProcessState(),errorType);

                }

            }
            }
        }



    }



}
