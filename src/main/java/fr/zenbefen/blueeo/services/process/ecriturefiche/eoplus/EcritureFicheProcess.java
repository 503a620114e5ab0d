/*
 * Writes a card's configuration (the fiche) and its changed audio files to the card, reacting to
 * each incoming EMP or FP ACK, NACK, ERR or RES frame according to the current numbered state. The
 * run reads the fiche version (5, 7), the storage sizes (9, 11) and the card's file table into
 * mOldFat (14, 16, 17). It then works out which changed audio files fit, deletes unreferenced card
 * files (25), sends each file as a WREQ and DATA frames (18, 20) and reads back its new id (22,
 * 23). After the last file the fiche itself is written (26, 28) and saved locally, and the sizes
 * and file list are read again (30 to 37) before success. mAudioFiles with mDynamiqueIndex is the
 * cursor shared by the sending methods, and mFileFactory holds the transfer in progress and
 * becomes null after its last frame.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.process.FicheProcess;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.ecriturefiche.IEcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.flash.eoplus.FlashProcess;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * retry, mRequestId, mLeftSize, mFillSize and mStackedEMP are not declared here and come from
 * FicheProcess, which also calls the On...Received handlers overridden below.
 */
public class EcritureFicheProcess extends FicheProcess implements IEcritureFicheProcess {

    private static final String TAG = EcritureFicheProcess.class.getName();

    @Inject CardRepository cardRepository;
    @Inject ConfigurationDataRepositoryProxy configurationRepository;
    @Inject FicheValidator ficheValidator;
    @Inject ParametreDataMapper parametreDataMapper;

    /**
     * Highest state number this process reaches; stateCount returns the same value, 37, as a
     * literal.
     */
    private final int STATE_COUNT = 37;

    private PojoCarte mCard;

    private EOFileFactory mFileFactory;
    /**
     * Last EMP reply acknowledged, set by receiveVersion and idFileReceived; an EMP ERR in state
     * 13 replays receiveVersion with it.
     */
    private EMP mEmpACK = null;

    /**
     * Audio parameters to send, first collected in receiveFatSize and then replaced by checkFAT
     * with the accepted list.
     */
    private List<Audio> mAudioFiles = null;
    /**
     * Index into mAudioFiles; it starts at -1 so the first sendFAT increment lands on 0.
     */
    private int mDynamiqueIndex = -1;
    /**
     * Files the card refused by ERR or NACK during their transfer; lastFileSent retries them and
     * sendFicheData reports them to the user.
     */
    private List<Audio> mSkippedAudioFile = new ArrayList<>();
    /**
     * Card id, used to find or create the card record once the fiche is written.
     */
    public String mac = "";

    /**
     * Card file table keyed by file id; cleared before each listing, cut down to the kept files by
     * deleteFile, and returned by getFat.
     */
    private HashMap<Integer, EOFile> mOldFat = new HashMap<>();
    /**
     * Ids whose delete requests went out together; each EMP ACK in state 25 removes one, and
     * emptying the list starts the file transfer.
     */
    private List<Integer> mToDelete = new ArrayList<>();



    /**
     * Injection runs first so the repositories, validator and mapper are set before any step uses
     * them; the process then listens to changes of its own state.
     */
    public EcritureFicheProcess(ProcessInjector processInjector, Utilisateur licence, PojoCarte card, Access access) {
        super(processInjector, licence, card, access);
        this.getApplicationComponent().inject(this);

        // EcritureFicheState also carries the name of the file being sent, which sendFAT fills in.
        this.mState = new EcritureFicheState();
        this.mFiche = card.Fiche;
        this.mac = card.Id;
        this.mCard = card;
        Log.d(EcritureFicheProcess.class.getName(), "Type : " + mCard.Type.toString());
        this.getProcessState().addStepChangedListener(this);

    }

    @Override
    public HashMap<Integer, EOFile> getFat() {
        return this.mOldFat;
    }

    @Override
    public void OnFPERRReceived(FP fp) {

        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + fp.getData()[0]);

        // Cas Erreurs sur les fichiers
        if (getProcessState().get() == 18 || getProcessState().get() == 20) {
            // An ERR while an audio file is requested (18) or streamed (20) records the current
            // file as skipped and moves on to the next one, so the process does not fail.
            StopTimer();
            Log.i(TAG, "File skip due to errors");
            mSkippedAudioFile.add(mAudioFiles.get(mDynamiqueIndex));
            sendFAT();
        } else if (getProcessState().get() == 26 || getProcessState().get() == 28) {
            // An ERR during the fiche write request (26) or its data (28) ends the process through
            // state -3.
            errReceived();
        } else {
            // Cas par défaut
            Log.d(TAG, "ERR non attendu, Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    @Override
    protected void nackReceived(int command) {
        // A NACK for command 19 or 21 skips the current audio file like the ERR case above; any
        // other command falls back to the base handling.
        if (command == 19 || command == 21) {
            StopTimer();
            Log.i(TAG, "File skip due to NACK");
            mSkippedAudioFile.add(mAudioFiles.get(mDynamiqueIndex));
            sendFAT();
        } else {
            super.nackReceived(command);
        }
    }

    @Override
    public void OnFPACKReceived(FP fp) {

        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");

        // Frames go out one at a time: each FP ACK sends the next audio frame (18, 20) or the next
        // fiche frame (26, 28).
        if (getProcessState().get() == 18 || getProcessState().get() == 20) {
            sendFATData();
        } else if (getProcessState().get() == 26 || getProcessState().get() == 28) {
            sendFicheData();
        } else {
            Log.d(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
        }
    }

    @Override
    public void OnEMPERRReceived(EMP empFrame) {
        if (getProcessState().get() == 26) {
            // In state 26, an EMP ERR resends the fiche write request through lastFileSent. The
            // shared retry counter allows 5 replays before failing.
            if (retry < 5) {
                retry++;
                lastFileSent();
            } else {
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + empFrame.getEmpData()[0]);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }
        } else if (getProcessState().get() == 25) {
            // State 25 is the delete sequence; an error there stops the process through
            // errReceived.
            String data = BondingTools.bytesToHex(empFrame.getEmpData());
            Log.d(TAG, "Err received during DELETE sequence. Err " + data);
            errReceived();

        } else if (getProcessState().get() == 13) {
            // In state 13 an ERR replays receiveVersion with the version reply already
            // acknowledged, which sends the ACK again and restarts from the size request, at most
            // 5 times.
            if (retry < 5) {
                retry++;
                receiveVersion(mEmpACK);
            } else {
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + empFrame.getEmpData()[0]);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }
        } else {
            super.OnEMPERRReceived(empFrame);
        }
    }

    @Override
    public void OnEMPRESReceived(EMP empFrame) {

        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");

        // RES replies are routed by state: 7 version, 23 new file id, 16/17/36/37 file table
        // entries, 11/32 storage sizes; any other state is an error.
        if (getProcessState().get() == 7) {
            receiveVersion(empFrame);
        } else if (getProcessState().get() == 23) {
            idFileReceived(empFrame);
        } else if (getProcessState().get() == 16
                || getProcessState().get() == 17
                || getProcessState().get() == 36
                || getProcessState().get() == 37) {
            receiveFatName(empFrame);
        } else if (getProcessState().get() == 32 || getProcessState().get() == 11) {
            receiveFatSize(empFrame);
        } else {
            Log.d(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    @Override
    public void OnEMPACKReceived(EMP empFrame) {
        // The timer is stopped on every EMP ACK, before the state is checked.
        StopTimer();
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");

        if (getProcessState().get() == 25) {
            // The first pending id is removed (by value, as an Integer); the transfer starts when
            // the last delete ACK arrives, and an ACK with no delete pending is an error.
            if (mToDelete.size() > 0) {
                mToDelete.remove(mToDelete.get(0));
                if ( mToDelete.size() == 0 ) {
                    sendFAT();
                }
            } else {
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }

        } else if (getProcessState().get() == 5
                || getProcessState().get() == 22
                || getProcessState().get() == 30
                || getProcessState().get() == 9
                || getProcessState().get() == 14
                || getProcessState().get() == 34) {
            // In these states the ACK only confirms the request; the answer itself arrives later
            // as a RES.
            ackReceived();
        } else {
            super.OnEMPACKReceived(empFrame);
        }
    }

    /**
     * Moves each request state to the state that waits for its RES (5 to 7 version, 9 to 11 and 30
     * to 32 sizes, 14 to 16 and 34 to 36 file list, 22 to 23 file id) and restarts the timer for
     * that reply.
     */
    private void ackReceived() {
        if (getProcessState().get() == 14) {
            StopTimer();
            StartTimer();
            getProcessState().set(16, 100);

        } else if (getProcessState().get() == 34) {
            StopTimer();
            StartTimer();
            getProcessState().set(36, 100);

        } else if (getProcessState().get() == 30) {
            StopTimer();
            StartTimer();
            getProcessState().set(32, 100);

        } else if (getProcessState().get() == 9) {
            StopTimer();
            StartTimer();
            getProcessState().set(11, 100);
        } else if (getProcessState().get() == 5) {
            StopTimer();
            StartTimer();
            getProcessState().set(7, 100);
        } else if (getProcessState().get() == 22) {
            StopTimer();
            StartTimer();
            getProcessState().set(23, 100);
        }
    }

    /**
     * State -3 is set before reporting, so the error carries that state.
     */
    private void errReceived() {
        StopTimer();
        getProcessState().set(-3, 100);
        sendProcessError(getProcessState(), Process.ErrorType.Autre);
    }

    /**
     * Validates the card before starting: a null result fails the process, any error is shown to
     * the user after the lib_modified text, and no error lets the base preparation run.
     */
    @Override
    protected void prepareProcess() {

        Context context = AbstractApplication.getInstance();

        List<String> lErrors = this.ficheValidator.validate(mCard, true, mUtilisateur);

        List<String> messages = new ArrayList<>();
        int id = context.getResources().getIdentifier("lib_modified", "string", context.getPackageName());
        String message = context.getResources().getString(id);
        messages.add(message);
        if (lErrors != null) messages.addAll(lErrors);

        if (lErrors == null) {
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        } else {

            if (lErrors.size() > 0) {
                promptMessages(messages);
            } else {
                super.prepareProcess();
            }
        }

    }

    /**
     * Continuer le processus
     */
    @Override
    public void continuer() {

        // In states 26 or 28, where sendFicheData prompts about skipped files, resuming goes on to
        // the final size request; in any other state it runs the base preparation that
        // prepareProcess held back after showing validation messages.
        if (getProcessState().get() == 26 || getProcessState().get() == 28) {
            getProcessState().set(30, 100);
            sizeFAT();
        } else {
            super.prepareProcess();
        }
    }

    /**
     * Lancer le processus
     */
    @Override
    public void initProcess() {

        // Demande version en cours
        StopTimer();
        Log.d(TAG, "Demande version Fiche en cours...");
        // A fresh random request id tags the version request, which is sent with the card's
        // security code; state 5 then waits for its ACK.
        mRequestId = randomByte();
        EMP empFrame = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
        StartTimer();
        getProcessState().set(5, 100);
        sendCommand(ppp);
    }

    /**
     * Reception de la version
     * @param empFrame
     */
    private void receiveVersion(EMP empFrame) {
        // Only a VersionFiche reply is accepted; its four data bytes are the version, logged as V
        // and the four bytes joined by dots, e.g. 1,2,0,3 gives V1.2.0.3.
        if (empFrame.getEmpType() == EMP.Type.VersionFiche) {
            StopTimer();
            Log.d(TAG, "Lecture Version fiche en cours...");

            String version = "";

            if (!(empFrame.getEmpData().length == 4)) {
                Log.d(TAG, "Taille version fiche non conforme");
                sendProcessError(getProcessState(), Process.ErrorType.Autre);

                // Envoyer Nack
                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                empFrame.setEmpCode(EMP.Code.NACK);
                PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                sendCommand(ppp3);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            } else {
                version = "V" + empFrame.getEmpData()[0] + "." + empFrame.getEmpData()[1] + "." + empFrame.getEmpData()[2] + "." + empFrame.getEmpData()[3];
                Log.d(TAG, "Version lue : " + version);

                // Envoyer Ack
                Log.d(TAG, "Envoi ACK Réception réponse version.");
                empFrame.setEmpCode(EMP.Code.ACK);
                // Kept so that an ERR in state 13 can replay this reply.
                mEmpACK = empFrame;
                PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                sendCommand(ppp3);

                // Vérifications des paramètres
                if (mFiche.getVersion() != BytesTools.toInt32(empFrame.getEmpData())) {
                    Log.d(TAG, "Changement de version fiche détectée");
                    Fiche nFiche = FicheManager.getFicheForVersion(empFrame.getEmpData());

                    Map<String, String> params = FicheManager.getAllValues(mFiche);
                    // mCard.Fiche is replaced before setValues so the values land in the new
                    // fiche, and mFiche then follows it.
                    mCard.Fiche = nFiche;

                    FicheManager.setValues(mCard, params, null);
                    mFiche = mCard.Fiche;
                }

                // Mapper le chemin des fichiers si le binaire à été flashé
                if (isSubProcess()) {
                    File extRoot = AbstractApplication.getInstance().getExternalFilesDir(null);

                    File fwdir = new File(extRoot.getPath() + FlashProcess.FIRMWARE_PATH);
                    if (!fwdir.exists()) {
                        fwdir.mkdirs();
                    }

                    File flash = new File(fwdir, "Flash");
                    File pair = new File(flash, "Pair");
                    File odd = new File(pair, this.mCard.Type.toString());

                    flash = new File(fwdir, "Flash");
                    pair = new File(flash, "Impair");
                    odd = new File(pair, this.mCard.Type.toString());

                    flash = new File(fwdir, "Flash");
                    File fat = new File(flash, "Fat");

                    for (Parametre param : mFiche.Parameters) {
                        if (param instanceof Audio) {

                            Audio audio = (Audio) param;
                            File file = new File(fat, audio.Value.getName() + ".trm");

                            Log.v(TAG, "Link file (" + file.getName() + ") to " + file.getPath());

                            if (file.exists()) {
                                Log.d(TAG, "FLASH : Fichier trouvé, Fiche mise à jour");
                                AudioFile audioFile = new AudioFile(0, audio.Value.getName());
                                audioFile.setPath(file.getPath());
                                audio.Value = audioFile;
                            } else {
                                Log.d(TAG, "FLASH : Fichier non trouvé");
                            }
                        }
                    }
                }

                // State 9 then waits for the ACK of the size request.
                getProcessState().set(9, 100);
                sizeFAT();
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empFrame.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    /**
     * Envoyer la requete des tailles de la FAT
     */
    private void sizeFAT() {
        Log.d(TAG, "Envoi Demande Taille FAT");

        // Clears any stacked frames and takes a new request id; this runs at start (state 9) and
        // again after the fiche write (state 30), and receiveFatSize tells the two apart by state.
        resetstackedCommands();
        mRequestId = randomByte();
        EMP empFrame = new EMP(EMP.Type.Size, EMP.Code.REQ, mRequestId);
        StartTimer();
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
        sendCommand(ppp);
    }

    /**
     * Recevoir la taille de la FAT
     * @param empFrame
     */
    private void receiveFatSize(EMP empFrame) {

        // The reply must hold 8 bytes: the first four go to mLeftSize and the last four to
        // mFillSize.
        if (empFrame.getEmpType() == EMP.Type.Size) {
            StopTimer();
            Log.d(TAG, "Réception taille FAT");

            if (empFrame.getEmpData().length != 8) {
                Log.d(TAG, "Taille FAT reçue non conforme : " + empFrame.getEmpData().length);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);

                // Envoyer Nack
                Log.d(TAG, "Envoi NACK");
                empFrame.setEmpCode(EMP.Code.NACK);
                PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                sendCommand(ppp3);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            } else {
                byte[] bdata = new byte[4];
                BytesTools.copy(empFrame.getEmpData(), 0, bdata, 0, 4);
                mLeftSize = BytesTools.toInt32(bdata);
                // toInt32 gives a signed value; adding 2^32 restores the unsigned count, e.g.
                // bytes read as -1 become 4294967295.
                if (mLeftSize < 0) {
                    mLeftSize += 4294967296L;
                }
                bdata = new byte[4];
                BytesTools.copy(empFrame.getEmpData(), 4, bdata, 0, 4);
                mFillSize = BytesTools.toInt32(bdata);
                if (mFillSize < 0) {
                    mFillSize += 4294967296L;
                }

                Log.d(TAG, "Taille FAT " + mLeftSize + "/" + mFillSize);

                // States 32/33 are the final pass after the fiche write: the card's space fields
                // are updated, a cardsizechange-event is broadcast locally, and the file list is
                // read again (34) to finish.
                if (getProcessState().get() == 32 || getProcessState().get() == 33) {
                    empFrame.setEmpCode(EMP.Code.ACK);
                    Log.d(TAG, "Send ACK ");
                    getProcessState().set(33, 100);
                    PPP ppp2 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                    sendCommand(ppp2);

                    mCard.FullSpace = mFillSize;
                    mCard.LeftSpace = mLeftSize;

                    Intent voyantchange = new Intent("cardsizechange-event");
                    LocalBroadcastManager.getInstance(AbstractApplication.getInstance()).sendBroadcast(voyantchange);

                    mOldFat.clear();
                    getProcessState().set(34, 100);
                    listFAT();
                } else {
                    // First pass: acknowledge, collect the audio to send, then list the card's
                    // files (14).
                    empFrame.setEmpCode(EMP.Code.ACK);
                    Log.d(TAG, "Send ACK ");
                    getProcessState().set(12, 100);
                    PPP ppp2 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                    sendCommand(ppp2);
                    mAudioFiles = new ArrayList<>();
                    mDynamiqueIndex = -1;

                    getProcessState().set(13, 100);
                    for (Parametre param : mFiche.Parameters) {
                        if (param instanceof Audio) {
                            Audio audio = (Audio) param;
                            // An audio parameter is sent only when its value is a different object
                            // from its old value and has a local path.
                            if (audio.Value != audio.getOldValue() && audio.Value.getPath() != null) {
                                mAudioFiles.add(audio);
                            }
                        }
                    }

                    // Cleared because each listed entry is added to the table.
                    mOldFat.clear();
                    getProcessState().set(14, 100);
                    listFAT();
                }
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empFrame.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    /**
     * Envoyer la requete d'envoi de la liste des fichiers
     */
    private void listFAT() {
        Log.d(TAG, "Envoi Demande liste FAT");

        // The card answers with one RES per file; receiveFatName stacks the ACKs and sends them
        // together at the end.
        resetstackedCommands();
        mRequestId = randomByte();
        EMP empFrame = new EMP(EMP.Type.ListFat, EMP.Code.REQ, mRequestId);
        StartTimer();
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
        sendCommand(ppp);
    }

    /**
     * Reception d'information de la carte
     * @param empFrame
     */
    private void receiveFatName(EMP empFrame) {

        // Each entry holds 20 bytes: file id in bytes 0-3, size in 4-7 and name in 8-19.
        if (empFrame.getEmpType() == EMP.Type.ListFat) {
            StopTimer();
            Log.d(TAG, "Réception liste FAT");

            if (empFrame.getEmpData().length != 20) {
                Log.d(TAG, "Taille nomenclature reçue non confirme : " + empFrame.getEmpData().length);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);

                // Envoyer Nack
                Log.d(TAG, "Envoi NACK");
                empFrame.setEmpCode(EMP.Code.NACK);
                PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
                sendCommand(ppp3);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            } else {
                EOFile eofile = new EOFile();

                byte[] bdata = new byte[4];
                BytesTools.copy(empFrame.getEmpData(), 0, bdata, 0, 4);

                if (BytesTools.toInt32(bdata) == 10) { // Fin de réception.
                    // The end marker's ACK joins the ACKs of the earlier entries and all go out in
                    // one PPP frame, then the stack is emptied.
                    empFrame.setEmpCode(EMP.Code.ACK);
                    stackCommand(empFrame);

                    Log.d(TAG, "Fin de réception");
                    // Envoyer Ack
                    PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP);
                    sendCommand(ppp3);
                    resetstackedCommands();
                    mDynamiqueIndex = -1;
                    // After the first listing (16/17) the transfer plan is worked out; after the
                    // final one (36/37) the process succeeds.
                    if (getProcessState().get() == 16 || getProcessState().get() == 17) {
                        getProcessState().set(17, 100);
                        checkFAT();
                    } else {
                        getProcessState().set(37, 100);
                        success();
                    }
                } else {
                    try {
                        int id = BytesTools.toInt32(bdata);
                        eofile.setIdentifiant(bdata);

                        bdata = new byte[4];
                        BytesTools.copy(empFrame.getEmpData(), 4, bdata, 0, 4);
                        eofile.setSize(BytesTools.toInt32(bdata));

                        bdata = new byte[12];
                        BytesTools.copy(empFrame.getEmpData(), 8, bdata, 0, 12);
                        eofile.setName(BytesTools.toString(bdata));

                        Log.d(TAG, "File received : " + id + " - " + eofile.getName() + "(" + eofile.getSize() + ")");

                        // An entry with an id already in the table replaces the earlier one.
                        mOldFat.put(id, eofile);
                        if (getProcessState().get() == 16 || getProcessState().get() == 17) {
                            getProcessState().set(17, 100);
                        } else {
                            getProcessState().set(37, 100);
                        }

                        // Envoyer Ack
                        empFrame.setEmpCode(EMP.Code.ACK);
                        stackCommand(empFrame);
                        StartTimer();
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception technique ", ex);
                        sendProcessError(getProcessState(), Process.ErrorType.Autre);
                    }
                }
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empFrame.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    /**
     * Comparer la FAT de la carte avec la nouvelle configuration
     */
    private void checkFAT() {
        // The space budget starts from the first value of the size reply (mLeftSize) and is
        // adjusted as each file is planned.
        long leftsize = mLeftSize;
        // des holds files smaller than the card file they replace; asc holds new or larger files
        // with ratio = growth over new size (1.0 when there is no card file); iguals collects the
        // accepted files.
        List<Audio> des = new ArrayList<>();
        List<Audio> asc = new ArrayList<>();
        Map<Audio, Double> ratio = new HashMap<>();
        List<Audio> iguals = new ArrayList<>();

        boolean state = true;

        // Comparaison des fichiers avec la FAT
        for (int i = 0; mAudioFiles != null && i < mAudioFiles.size(); i++) {
            Audio fat = mAudioFiles.get(i);
            AudioFile old = fat.getOldValue();
            AudioFile nwf = fat.Value;

            final EOFile f = mOldFat.get(old.getAudioID());

            // With no card file for the old id, the whole new file needs space.
            if (f == null) {
                if (!StringUtils.isNullOrEmpty(nwf.getPath())) {
                    asc.add(fat);
                    ratio.put(fat, 1.0);
                }
            } else if (nwf.getAudioID() == 0 && StringUtils.isNullOrEmpty(nwf.getPath())) {
                iguals.add(fat);
            } else {
                File file = new File(nwf.getPath());
                if (file.length() < f.getSize()) {
                    des.add(fat);
                } else {
                    asc.add(fat);
                    // Example: 1000 bytes replacing 600 gives (1000 - 600) / 1000 = 0.4.
                    double val = ((double) file.length() - f.getSize()) / file.length();
                    ratio.put(fat, val);
                }
            }
        }

        // Ajout des fichiers en double pour ne pas le compter
        for (Audio fat : iguals) {
            // Example: a budget of 5000 with one kept 800-byte file becomes 5800.
            leftsize += mOldFat.get(fat.getOldValue().getAudioID()).getSize();
        }

        // On traite les fichiers plus légers que ceux de la carte
        while (state && des.size() > 0) {
            // Passes repeat while some file fitted in the previous one, since each fitting file
            // frees old minus new bytes: with a budget of 100, a 150-byte file replacing 400 fails
            // at first, an 80-byte file replacing 300 raises the budget to 320, and the next pass
            // fits the 150-byte file.
            state = false;
            List<Audio> tmp = new ArrayList<>();
            for (Audio fat : des) {
                File file = new File(fat.Value.getPath());
                EOFile old = mOldFat.get(fat.getOldValue().getAudioID());
                if (file.length() < leftsize) {
                    leftsize = leftsize - file.length() + old.getSize();
                    state = true;
                    iguals.add(fat);
                } else {
                    tmp.add(fat);
                }
            }
            des = tmp;
        }

        // A smaller file that still does not fit fails the plan with FileSize.
        if (des.size() > 0) {
            sendProcessError(getProcessState(), Process.ErrorType.FileSize);
            return;
        }

        // On fait un ordre croissant par la difference de poids relative entre les fichiers à changer et les fichiers de la carte
        Collections.sort(asc, new Comparator<Audio>() {
            @Override
            public int compare(Audio o1, Audio o2) {
                double val1 = ratio.get(o1);
                double val2 = ratio.get(o2);

                if (val1 < 1 || val2 < 1) {
                    return Double.compare(val1, val2);
                } else {
                    return 0;
                }
            }
        });

        // On Tente d'ajouter les différents fichiers dans l'espace restant
        for (Audio fat : asc) {
            File file = new File(fat.Value.getPath());
            EOFile old = mOldFat.get(fat.getOldValue().getAudioID());
            // Each accepted file costs its length minus the size of the file it replaces (0 when
            // new); the length must be strictly below the budget, and the first file that does not
            // fit fails the whole plan.
            long used = 0;

            if (old != null) {
                used = old.getSize();
            }

            if (file.length() < leftsize) {
                leftsize = leftsize - file.length() + used;
                iguals.add(fat);
            } else {
                sendProcessError(getProcessState(), Process.ErrorType.FileSize);
                return;
            }
        }

        Log.d(TAG, "Comparaison listes : " + iguals.size() + " - " + mAudioFiles.size());
        // The accepted list, kept files included, becomes the list that sendFAT walks.
        mAudioFiles = iguals;
        deleteFile();
    }

    /**
     * Every card file whose id is not the current value id of an audio parameter is queued for
     * deletion; all DeleteFile requests share one request id and go out in one stacked frame, and
     * state 25 counts their ACKs. Kept files stay in mOldFat, and with nothing to delete the
     * transfer starts at once.
     */
    private void deleteFile() {
        Boolean done = true;

        resetstackedCommands();
        mRequestId = randomByte();
        Iterator<Integer> it = mOldFat.keySet().iterator();
        HashMap<Integer, EOFile> newFat = new HashMap<>();

        while (it.hasNext()) {

            int fid = it.next();
            EOFile file = mOldFat.get(fid);

            boolean state = false;
            for (int i = 0; mFiche.Parameters != null && i < mFiche.Parameters.size(); i++) {
                Parametre param = mFiche.Parameters.get(i);
                if (param instanceof Audio) {
                    Audio fat = (Audio) param;
                    AudioFile af = fat.Value;
                    AudioFile oaf = fat.getOldValue();
                    // A card file is kept only if some audio's current value has that id; ids of 0
                    // or below never match.
                    if (af.getAudioID() > 0 && af.getAudioID() == fid) {
                        state = true;
                        break;
                    }
                }
            }

            if (!state) {
                mToDelete.add(fid);
                Log.d(TAG, fid + " Audio not used, to delete");
                done = false;
                EMP smp = new EMP(EMP.Type.DeleteFile, EMP.Code.REQ, mRequestId);
                smp.setEmpData(BytesTools.toBytes(fid));
                stackCommand(smp);
            } else {
                Log.d(TAG, fid + " Audio used, to keep");
                newFat.put(fid, file);
            }
        }

        mOldFat = newFat;

        if (done) {
            sendFAT();
        } else {
            getProcessState().set(25, 100);
            StartTimer();
            Log.d(TAG, "Stack send delete items");
            PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP);
            sendCommand(ppp);
            resetstackedCommands();
        }
    }

    /**
     * Envoyer les fichiers de la FAT
     */
    private void sendFAT() {

        // Advances the shared cursor and sends the next file's write request, or once past the end
        // hands over to lastFileSent; each id reply or skip calls this again.
        StopTimer();
        mDynamiqueIndex++;

        // Envoi tant qu'il reste des fichiers
        if (mAudioFiles.size() > mDynamiqueIndex) {
            EOFile eofile = new EOFile();
            Audio audio = mAudioFiles.get(mDynamiqueIndex);
            FileInputStream fis = null;
            try {
                Context context = AbstractApplication.getInstance();
                fis = new FileInputStream(audio.Value.getPath());
                // The whole file is read into memory, with available() as its length.
                byte[] stream = new byte[fis.available()];
                fis.read(stream);
                eofile.setData(stream);
                eofile.setSize(stream.length);
                eofile.setName(audio.Value.getName());
                PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The REVERSE_FAT preference, false by default, is passed to the frame builder
                // once the defaults from appsettings_preferences are applied.
                Boolean macfat = prefs.getBoolean("REVERSE_FAT", false);

                Log.d(TAG, "Envoi du binaire " + eofile.getName() + " - WREQ");

                // Construction du binaire
                mFileFactory = new EOFileFactory(
                        0,
                        eofile.getIdentifiant(),
                        eofile.getName(),
                        macfat,
                        mRequestId,
                        mCard.generation);
                // init prepares from the file data the frames that sendFATData later takes with
                // getDataNext.
                mFileFactory.init(eofile.getData());

                // Envoi Commande Fichier
                mRequestId = randomByte();
                // The WREQ carries the builder's nomenclature and the file length; state 18 waits
                // for its FP ACK.
                FP frame = new FP(FP.Code.WREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0, (byte) 1, (byte) 0);
                frame.setLength(eofile.getData().length);
                StartTimer();
                ((EcritureFicheState) getProcessState()).FileName = eofile.getName();
                getProcessState().set(18, 100);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, frame);
                sendCommand(ppp);
            } catch (Exception ex) {
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            } finally {
                // The stream is closed whether or not sending succeeded; an error while closing is
                // ignored.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // Past the last file: retry skipped files or write the fiche.
            lastFileSent();
        }
    }

    /**
     * Sends the next DATA frame of the current audio file on each FP ACK; after the last frame
     * mFileFactory is null, so the next ACK asks for the stored file's id instead.
     */
    private void sendFATData() {
        StopTimer();
        if (mFileFactory == null) {
            lastDataSent();
        } else {
            try {

                Audio audio = mAudioFiles.get(mDynamiqueIndex);

                FP data = this.mFileFactory.getDataNext(mRequestId);
                // The frame's repetition field carries the inherited retry count.
                data.setRepetition((byte) retry);

                Log.d(TAG, "Envoi du binaire " + audio.Value.getName() + " - DATA " + this.mFileFactory.getOffset());
                // Envoi Fichier
                StartTimer();
                int percent = 100;
                if (data.getLast() == (byte) 0x01) {
                    mFileFactory = null;
                } else {
                    // Progress is the frame offset over the frame count, e.g. offset 3 of 12
                    // frames gives 25; the last frame reports 100.
                    percent = this.mFileFactory.getOffset() * 100 / this.mFileFactory.getTrameNbr();
                }
                getProcessState().set(20, percent);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, data);
                sendCommand(ppp);

            } catch (Exception ex) {
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }
        }
    }

    /**
     * Asks for the id the card gave the file just written; state 22 waits for the ACK, then 23 for
     * the RES handled by idFileReceived.
     */
    private void lastDataSent() {
        StopTimer();
        Log.d(TAG, "Demande ID File envoyé en cours...");
        mRequestId = randomByte();
        EMP empFrame = new EMP(EMP.Type.LastFileID, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
        StartTimer();
        getProcessState().set(22, 100);
        sendCommand(ppp);
    }

    /**
     * Reception de l'id des fichiers
     * @param empFrame
     */
    private void idFileReceived(EMP empFrame) {
        StopTimer();

        if (!(empFrame.getEmpData().length == 4)) {
            Log.d(TAG, "Taille ID File non conforme");
            sendProcessError(getProcessState(), Process.ErrorType.Autre);

            // Envoyer Nack
            Log.d(TAG, "Envoi N-ACK Réception réponse version.");
            empFrame.setEmpCode(EMP.Code.NACK);
            PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
            sendCommand(ppp3);
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        } else {
            // Envoyer Ack
            Log.d(TAG, "Envoi ACK Réception réponse version.");
            empFrame.setEmpCode(EMP.Code.ACK);
            mEmpACK = empFrame;
            PPP ppp3 = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empFrame);
            sendCommand(ppp3);

            // Lecture ID Fichier
            Log.d(TAG, "Lecture ID File en cours...");
            // The new id is stored on the current audio value and its path cleared, so the
            // parameter now points at the card's file; the next file is then sent.
            Audio aud = mAudioFiles.get(mDynamiqueIndex);
            aud.Value.setAudioID(BytesTools.toInt32(empFrame.getEmpData()));
            aud.Value.setPath(null);
            Log.d(TAG, "Id File : " + aud.Value.getAudioID());

            sendFAT();
        }
    }

    /**
     * If some files were skipped but not all of them, only the skipped ones are tried again: with
     * 3 files and 1 skipped that one is replayed, and if it fails again both lists have size 1, so
     * the fiche is written. Otherwise the fiche is built from its parameters and signature and its
     * write request sent (26); an EMP ERR in 26 calls this again.
     */
    private void lastFileSent() {

        StopTimer();

        if (mSkippedAudioFile.size() > 0 && mAudioFiles.size() > mSkippedAudioFile.size()) {
            mAudioFiles.clear();
            mAudioFiles.addAll(mSkippedAudioFile);
            mSkippedAudioFile.clear();
            mDynamiqueIndex = -1;
            sendFAT();
        } else {
            Log.d(TAG, "Demande envoi Fiche...");

            try {

                Context context = AbstractApplication.getInstance();
                byte[] stream;
                FP frame = null;

                PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Boolean macfat = prefs.getBoolean("REVERSE_FAT", false);
                // Construction du binaire
                // Envoi Commande Fichier
                mRequestId = randomByte();
                // The fiche uses the fixed FICHE_ID and FICHE_NAME and its own size, unlike audio
                // files, which pass 0 as size.
                mFileFactory = new EOFileFactory(
                        mFiche.size(),
                        EOFileFactory.FICHE_ID,
                        EOFileFactory.FICHE_NAME,
                        macfat,
                        mRequestId,
                        mCard.generation);

                // Creater Fiche
                stream = parametreDataMapper.toByteArray(mFiche.Parameters, mFiche.Signature);
                mFileFactory.init(stream);
                frame = new FP(FP.Code.WREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0, (byte) 0, (byte) 0);
                frame.setLength(mFiche.size());

                StartTimer();
                getProcessState().set(26, 100);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, frame);
                sendCommand(ppp);
            } catch (Exception ex) {
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }
        }
    }

    /**
     * Sends fiche DATA frames on each FP ACK in 26/28; once the last frame is sent the factory is
     * null, so the next ACK saves the configuration locally and goes on.
     */
    private void sendFicheData() {
        int percent;
        StopTimer();
        if (mFileFactory == null) {

            // The card record is looked up by id and created when existCard returns a negative
            // value.
            long cid = cardRepository.existCard(mac);
            if (cid<0) cid = cardRepository.createCard(mac);

            configurationRepository.addConfiguration(cid,mCard,mFiche,-1.0,-1.0,mUtilisateur);

            FicheManager.markAllDoneExcept(mFiche, mSkippedAudioFile);

            // Skipped files are listed to the user under the title_process_fileerrors text, and
            // continuer resumes afterwards; with none skipped the final size check (30) starts at
            // once.
            if (mSkippedAudioFile.size() > 0) {
                Context context = AbstractApplication.getInstance();

                List<String> messages = new ArrayList<>();
                int id = context.getResources().getIdentifier("title_process_fileerrors", "string", context.getPackageName());
                String message = context.getResources().getString(id);
                messages.add(message);

                for (Audio audio : mSkippedAudioFile) {
                    File file = new File(audio.Value.getPath());
                    messages.add(file.getName());
                }
                promptMessages(messages);
            } else {
                getProcessState().set(30, 100);
                sizeFAT();
            }
        } else {
            try {
                FP data = this.mFileFactory.getDataNext(mRequestId);
                data.setRepetition((byte) retry);
                Log.d(TAG, "Envoi Fiche - DATA " + this.mFileFactory.getOffset());
                StartTimer();
                if (data.getLast() == (byte) 0x01) {
                    mFileFactory = null;
                    percent = 100;
                } else {
                    percent = this.mFileFactory.getOffset() * 100 / this.mFileFactory.getTrameNbr();
                }
                getProcessState().set(28, percent);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, data);
                sendCommand(ppp);
            } catch (Exception ex) {
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), Process.ErrorType.Autre);
            }
        }
    }

    @Override
    public int stateCount() {
        // Same value as STATE_COUNT.
        return 37;
    }
}
