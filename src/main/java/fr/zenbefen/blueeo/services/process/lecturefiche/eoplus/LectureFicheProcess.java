/*
 * Reads a card's parameter sheet, serial number, file table and, when enabled, its statistics
 * through a chain of request and acknowledge exchanges, recording each step as a numbered state in
 * the process state. Incoming frames arrive through the On...Received callbacks, which dispatch on
 * the current state number to a private handler. A handler checks the payload, echoes it back with
 * code ACK (NACK on a bad size), sends the next request, rearms the timer and advances the state.
 * The order is firmware version, sheet version, serial number, sheet data in FP segments, FAT
 * size, FAT listing, then statistics, ending in success(). Afterwards doOnPostProcess copies the
 * gathered values onto the card and compares its firmware version with a locally stored firmware
 * list.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eoplus;

import android.app.Activity;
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
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Statistic;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.fiche.FicheXMLParser;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.process.FicheProcess;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcessEop;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.inject.Inject;

/**
 * States come in pairs: a request state (5, 8, 11, 14, 18, 22, 26) waits for the device ACK, and
 * ackReceived turns it into the matching response state (7, 10, 13, 16, 20, 24, 27) that the RES
 * or DATA handlers test for.
 */
public class LectureFicheProcess extends FicheProcess implements ILectureFicheProcessEop {
    private static final String TAG = LectureFicheProcess.class.getCanonicalName();

    @Inject
    LicenceRepository licenceRepository;

    @Override
    public int stateCount() {
        return STATE_COUNT;
    }

    private final int STATE_COUNT = 25;

    /**
     * Last response this process acknowledged (firmware version, sheet version or serial).
     * OnEMPERRReceived passes it back to requestSerie or requestFiche to replay a step.
     */
    private EMP mEmpACK = null;

    /**
     * Assembles the sheet from FP segments. It is created in requestFiche, so receiveFiche only
     * runs after it exists; the state 16/17 check on DATA frames ensures this.
     */
    private EOFileFactory mFileFactory;
    /**
     * Count of segments reported complete so far. It is the numerator of the progress percentage
     * in receiveFiche.
     */
    private int NbrReceivedFrame = 0;
    /**
     * Eight-character serial set in requestFiche. It stays empty until then and is copied to the
     * card in doOnPostProcess.
     */
    public String numSerie = "";

    /**
     * Filled by receiveStats. It stays null when the statistics step is skipped, and
     * doOnPostProcess copies it as it is.
     */
    public Statistic statistics = null;
    /**
     * When true, requestFiche goes on without a security code instead of running the parent's
     * security failure.
     */
    private boolean mReadOnly = false;

    private Firmware mFirmware = null;

    @Inject
    ParametreDataMapper parametreDataMapper;

    @Inject
    StatisticsDataMapper statisticsDataMapper;

    /**
     * Registers this object as listener of its own state before injection. The injected repository
     * and mappers are only used by later handlers, so injecting last is enough.
     */
    public LectureFicheProcess(ProcessInjector aInjector, Utilisateur aUser,
                               PojoCarte aCard, Access aAccess, boolean aReadOnly) {
        super(aInjector, aUser, aCard, aAccess);
        setCheckSecurity(true);
        mReadOnly = aReadOnly;
        mState = new LectureFicheState();
        getProcessState().addStepChangedListener(this);

        getApplicationComponent().inject(this);
    }

    @Override
    public PojoCarte.Generation getGeneration() {
        return mCard.generation;
    }

    @Override
    public String getSerial() {
        return numSerie;
    }

    @Override
    public void OnFPDATAReceived(FP aFP) {
        Log.i(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");
        // DATA is accepted only while waiting for the first segment (16) or while receiving (17,
        // which receiveFiche sets). In any other state the frame identifier is only logged.
        if (getProcessState().get() == 16 || getProcessState().get() == 17) {
            try {

                receiveFiche(aFP);

            } catch (FicheFormatException e) {
                Log.e(TAG, "Encodin exception ", e);
                sendProcessError(getProcessState(), ErrorType.Autre);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encodin exception ", e);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }

        } else {
            byte[] identifier = {aFP.getIdentifier()};
            Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(identifier) + "), Etat en cours " + getProcessState().toString());
        }
    }

    @Override
    public void OnFPACKReceived(FP aFP) {
        Log.i(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        // An FP ACK only matters after the RREQ sheet request, which is sent in state 14.
        if (getProcessState().get() == 14) {

            ackReceived();

        } else {
            Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
        }
    }

    @Override
    public void OnEMPERRReceived(EMP aEMP){
        // In state 11 an ERR answers the serial-number request. Up to 5 times, requestSerie
        // replays the stored sheet-version response, which re-sends its ACK and a fresh NumSerie
        // request; after that the process fails. The first data byte is logged as the error code.
        if (getProcessState().get() == 11){
            if (retry < 5) {
                retry++;
                requestSerie(mEmpACK);
            } else {
                Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + aEMP.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }

        }else if (getProcessState().get() == 14) {
            if (retry < 5) {
                retry++;
                try {
                    requestFiche(mEmpACK);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Encodin exception ", e);
                    sendProcessError(getProcessState(), ErrorType.Autre);
                }
            } else {
                Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + aEMP.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        }else {
            // Code d'erreur 34 : commande rejetée
            if (aEMP.getEmpData()[0] == 34){
                // rejected() turns a refusal into skipping a step rather than an error. Other
                // codes go to the base handling.
                rejected(aEMP);
            } else {
                Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + aEMP.getEmpData()[0]);
                super.OnEMPERRReceived(aEMP);
            }
        }
    }

    /**
     * Only states 18 and 22 react. A rejected FAT size request moves on to the listing; a rejected
     * listing goes to statistics when mType is 0x06 and otherwise finishes. In any other state the
     * rejection leaves the state unchanged and raises no error.
     */
    private void rejected(EMP emp) {
        if (getProcessState().get() == 18) {
            listFAT();
        }else if (getProcessState().get() == 22) {
            if (mType == 0x06)
                requestStats();
            else
                success();
        }
    }

    @Override
    public void OnEMPRESReceived(EMP aEMP) {
        Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");
        // Each response is routed by the waiting state that ackReceived set. receiveFatName sets
        // 25 after each file entry, so further entries keep arriving at receiveFatName.
        if (getProcessState().get() == 7) {
            prepareVersionFiche(aEMP);

        } else if (getProcessState().get() == 10) {
            requestSerie(aEMP);

        } else if (getProcessState().get() == 13) {
            try {
                requestFiche(aEMP);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encodin exception ", e);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else if (getProcessState().get() == 20) {
            receiveFatSize(aEMP);
        } else if (getProcessState().get() == 24
            ||  getProcessState().get() == 25) {
            receiveFatName(aEMP);
        } else if (getProcessState().get() == 27
                || getProcessState().get() == 29){
            receiveStats(aEMP);
        } else {
            Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public void OnEMPACKReceived(EMP aEMP) {
        Log.i(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // States whose request was an EMP command wait for the device ACK here. State 14 is absent
        // because the sheet request is an FP frame, acknowledged through OnFPACKReceived.
        if (getProcessState().get() == 8
                || getProcessState().get() == 5
                || getProcessState().get() == 11
                || getProcessState().get() == 18
                || getProcessState().get() == 22
                || getProcessState().get() == 26){

            ackReceived();

        } else {
            super.OnEMPACKReceived(aEMP);
        }
    }

    /**
     * Each branch restarts the timeout and moves from the request state to its response state. For
     * example, 11 becomes 13, so the serial-number RES is routed to requestFiche. Progress is
     * always 100 for these steps.
     */
    private void ackReceived() {
        if (getProcessState().get() == 22) {
            StopTimer();
            StartTimer();
            getProcessState().set(24, 100);
        } else if (getProcessState().get() == 5) {
            StopTimer();
            StartTimer();
            getProcessState().set(7, 100);
        } else if (getProcessState().get() == 18) {
            StopTimer();
            StartTimer();
            getProcessState().set(20, 100);
        } else if (getProcessState().get() == 8) {
            StopTimer();
            StartTimer();
            getProcessState().set(10, 100);
        } else if (getProcessState().get() == 11) {
            StopTimer();
            StartTimer();
            getProcessState().set(13, 100);
        } else if (getProcessState().get() == 14) {
            StopTimer();
            StartTimer();
            getProcessState().set(16, 100);
        } else if (getProcessState().get() == 26) {
            StopTimer();
            StartTimer();
            getProcessState().set(27, 100);
        }
    }

    @Override
    protected void securityCheckFailed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
        // With the BALISES preference on and the failure in state 3, the read restarts without a
        // security code instead of failing. With the code cleared, requestFiche only goes on later
        // if the process is read-only.
        if (preferences.getBoolean("BALISES", false) && getProcessState().get() == 3) {
            Log.i(TAG, "Echec sécurité ignoré en lecture sur Balises...");
            mCard.CodeSecurite = null;
            initProcess();
        } else {
            super.securityCheckFailed();
        }
    }

    @Override
    public void initProcess() {
        // Stops any running timer before arming a new one for the firmware version request. The
        // state is set to 5 before the send, so the device ACK is matched against 5.
        StopTimer();
        Log.i(TAG, "Demande version Firmware en cours...");
        mRequestId = randomByte();
        EMP request = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);
        PPP aRequest = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request);
        StartTimer();
        getProcessState().set(5, 100);
        sendCommand(aRequest);
    }

    private void prepareVersionFiche(EMP aEMP) {
        if (aEMP.getEmpType() == EMP.Type.Version) {
            StopTimer();
            Log.i(TAG, "Lecture Version Firmware en cours...");
            // The expected payload is 5 bytes: the firmware type, then four version bytes. Any
            // other size is returned as a NACK and the process ends in error.
            if (aEMP.getEmpData().length != 5) {
                Log.w(TAG, "Taille version Firmware non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.i(TAG, "Envoi N-ACK Réception réponse version.");
                aEMP.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));

                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                String aFileVersion = "V" + aEMP.getEmpData()[1] + "." + aEMP.getEmpData()[2] + "."
                        + aEMP.getEmpData()[3] + "." + aEMP.getEmpData()[4];
                Log.i(TAG, "Version lue : " + aFileVersion + " Type Frm " + aEMP.getEmpData()[0]);
                // mType keeps the type byte for rejected() and the statistics check. mVersionFrm
                // packs bytes 1 to 4 into one int through BytesTools.toInt32, and getVersionFrm()
                // later passes it to VersionUtils.
                mType = aEMP.getEmpData()[0];
                mVersionFrm = BytesTools.toInt32(new byte[]{aEMP.getEmpData()[1], aEMP.getEmpData()[2], aEMP.getEmpData()[3], aEMP.getEmpData()[4]});
                Log.i(TAG, "Envoi ACK Réception réponse version.");
                // The received frame is reused as the ACK by changing only its code, so the ACK
                // carries the response's own request id and data. It is also kept in mEmpACK for
                // retries.
                aEMP.setEmpCode(EMP.Code.ACK);
                mEmpACK = aEMP;
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                Log.i(TAG, "Demande version Fiche en cours...");
                mRequestId = randomByte();
                EMP request = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, mRequestId);
                PPP aRequest = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request);
                StartTimer();
                getProcessState().set(8, 100);
                sendCommand(aRequest);
            }
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    private void requestSerie(EMP aEMP) {
        if (aEMP.getEmpType() == EMP.Type.VersionFiche) {
            StopTimer();
            Log.i(TAG, "Lecture Version fiche en cours...");
            // The sheet version is four bytes. The same bytes select the sheet template through
            // FicheManager.getFicheForVersion, which sets mFiche; mFiche gives the segment count
            // and the signature used later.
            if (aEMP.getEmpData().length != 4) {
                Log.w(TAG, "Taille version fiche non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.i(TAG, "Envoi N-ACK Réception réponse version.");
                aEMP.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                String aFileVersion = aEMP.getEmpData()[0] + "." + aEMP.getEmpData()[1] + "."
                        + aEMP.getEmpData()[2] + "." + aEMP.getEmpData()[3];
                Log.i(TAG, "Version lue : " + aFileVersion);
                Log.i(TAG, "Envoi ACK Réception réponse version.");
                aEMP.setEmpCode(EMP.Code.ACK);
                mEmpACK = aEMP;
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                // Only logs which template set is loaded; null means the default.
                if (FicheXMLParser.Templates == null) {
                    Log.i(TAG, "Utilisation du manager : par défaut");
                } else {
                    String frm_managers = FicheXMLParser.Templates.toString();
                    Log.i(TAG, "Utilisation du manager : " + frm_managers);
                }
                mFiche = FicheManager.getFicheForVersion(aEMP.getEmpData());
                Log.i(TAG, "Demande numéro de série en cours...");
                mRequestId = randomByte();
                EMP request = new EMP(EMP.Type.NumSerie, EMP.Code.REQ, mRequestId);
                PPP aRequest = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request);
                StartTimer();
                getProcessState().set(11, 100);
                sendCommand(aRequest);
            }
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    private void requestFiche(EMP aEMP) throws UnsupportedEncodingException {
        if (aEMP.getEmpType() == EMP.Type.NumSerie) {
            StopTimer();
            Log.i(TAG, "Lecture Numéro de série en cours...");
            // The serial payload is 14 or 15 bytes, and only its last 8 bytes are kept. For
            // example, with 15 bytes the copy starts at offset 7 and takes bytes 7 to 14.
            if (aEMP.getEmpData().length != 14 && aEMP.getEmpData().length != 15) {
                Log.w(TAG, "Taille numéro de série non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.i(TAG, "Envoi N-ACK Réception réponse version.");
                aEMP.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                Context context = AbstractApplication.getInstance();
                byte[] serialBytes = new byte[8];
                BytesTools.copy(aEMP.getEmpData(), aEMP.getEmpData().length - 8, serialBytes, 0, 8);
                numSerie = BytesTools.toString(serialBytes);
                Log.i(TAG, "Numéro de série lue : " + numSerie);
                // Keeps only the final 8 characters if the decoded string came out longer.
                if (numSerie.length() > 8) {
                    numSerie = numSerie.substring(numSerie.length()-8, numSerie.length());
                }
                Log.i(TAG, "Envoi ACK Réception réponse version.");
                aEMP.setEmpCode(EMP.Code.ACK);
                mEmpACK = aEMP;
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                // With no security code, a read that is not read-only goes to the parent's
                // securityCheckFailed directly, bypassing this class's BALISES override. Read-only
                // reads continue.
                if ((mCard.CodeSecurite == null) && mReadOnly == false) {
                    super.securityCheckFailed();
                } else {
                    Log.i(TAG, "\r\n\t\t-----> CodeSecurite" + mCard.CodeSecurite + "(" + mReadOnly + ")");
                    Log.i(TAG, "Demande Fiche...");
                    mRequestId = randomByte();
                    // Définition des préférences par défaut.
                    PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
                    // The defaults are loaded from the app's appsettings_preferences XML without
                    // overwriting values already set. REVERSE_FAT falls back to false when absent.
                    boolean aReverse = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("REVERSE_FAT", false);
                    // Replaces the id drawn just above. This one is shared by the file factory and
                    // the RREQ frame.
                    mRequestId = randomByte();

                    // The factory is sized from the chosen sheet and tied to this request id and
                    // the card generation. Its nomenclature names the file asked for in the RREQ,
                    // starting at offset 0.
                    mFileFactory = new EOFileFactory(mFiche.size(), EOFileFactory.FICHE_ID, EOFileFactory.FICHE_NAME, aReverse, mRequestId, mCard.generation);
                    FP request = new FP(FP.Code.RREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0, (byte) 0, (byte) 0);
                    StartTimer();
                    getProcessState().set(14, 100);

                    sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request));
                }
            }
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * *****************************************************************************************
     * FICHE PROCESS
     * <p>
     * Réception du segment de fiche (via protocole FP)
     * <p>
     * aFP : Trame de segment de fiche
     * ******************************************************************************************
     */
    private void receiveFiche(FP aFP) throws UnsupportedEncodingException, FicheFormatException {
        StopTimer();
        Log.i(TAG, "***********************************************");
        Log.i(TAG, "***********************************************");
        Log.i(TAG, "Réception DATA offset " + aFP.getOffset());
        // Progress counts frames for which add returns true. A non-null result from get marks the
        // last segment, as the branch below relies on.
        boolean aCompleted = mFileFactory.add(aFP.getData(), aFP.getOffset(), aFP.getIdentifier());
        EOFile aFile = mFileFactory.get(aFP.getIdentifier());
        // Gestion progression
        if (aCompleted) {
            NbrReceivedFrame++;
        }
        // For example, 3 completed frames out of getTrameNbr() = 12 gives 25 percent; integer
        // division rounds down.
        int aProgress = (NbrReceivedFrame * 100) / mFileFactory.getTrameNbr();

        // The segment is acknowledged by echoing it with code ACK. State 17 is set before the
        // send, so further DATA frames are still accepted.
        aFP.setCode(FP.Code.ACK);
        Log.i(TAG, "Send ACK offset " + aFP.getOffset());
        getProcessState().set(17, aProgress);
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aFP));

        // The parameter bytes are decoded with the selected sheet's signature. sizeFAT follows at
        // once, while the timer stays stopped until sizeFAT rearms it.
        if (aFile != null) {
            // On vient de recevoir la derniere trame.
            getFiche().Parameters = parametreDataMapper.transformByteArray(aFile.getData(), getFiche().Signature);

            // Lecture de la taille .
            sizeFAT();
        } else {
            // On active le minuteur en attente de la prochaine trame.
            StartTimer();
        }
    }

    /**
     * *****************************************************************************************
     * FICHE PROCESS
     * <p>
     * Demande de la taille de la FAT en cours
     * <p>
     * ******************************************************************************************
     */
    private void sizeFAT() {
        Log.i(TAG, "Envoi Demande Taille FAT");
        // Clears the stacked ACKs before the FAT requests, so receiveFatName starts with an empty
        // batch.
        resetstackedCommands();
        mRequestId = randomByte();
        EMP request = new EMP(EMP.Type.Size, EMP.Code.REQ, mRequestId);
        StartTimer();
        // The size request goes out in state 18. The device ACK moves to 20 and the RES reaches
        // receiveFatSize; a rejection (error 34) skips straight to listFAT.
        getProcessState().set(18, 100);
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request));
    }

    /**
     * *****************************************************************************************
     * FICHE PROCESS
     * <p>
     * Réception de la taille du disque
     * <p>
     * aEMP : Trame de réponse d'espace du disque disque
     * ******************************************************************************************
     */
    private void receiveFatSize(EMP aEMP) {
        if (aEMP.getEmpType() == EMP.Type.Size) {
            StopTimer();
            Log.i(TAG, "Réception taille FAT");
            // Eight bytes: the remaining space in bytes 0 to 3 and the used space in bytes 4 to 7,
            // each read as a signed 32-bit value.
            if (aEMP.getEmpData().length != 8) {
                Log.i(TAG, "Taille FAT reçue non conforme : " + aEMP.getEmpData().length);
                sendProcessError(getProcessState(), ErrorType.Autre);

                Log.i(TAG, "Envoi NACK");
                aEMP.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                byte[] leftBytes = new byte[4];
                BytesTools.copy(aEMP.getEmpData(), 0, leftBytes, 0, 4);
                mLeftSize = BytesTools.toInt32(leftBytes);
                // Adding 2^32 gives the unsigned reading of a negative value. For example, -1
                // becomes 4294967295 when the field is a long.
                if (mLeftSize < 0)
                    mLeftSize += 4294967296L;
                byte[] fillBytes = new byte[4];
                BytesTools.copy(aEMP.getEmpData(), 4, fillBytes, 0, 4);
                mFillSize = BytesTools.toInt32(fillBytes);
                if (mFillSize < 0)
                    mFillSize += 4294967296L;

                Log.i(TAG, "Taille FAT " + mLeftSize + "/" + mFillSize);

                aEMP.setEmpCode(EMP.Code.ACK);
                Log.i(TAG, "Send ACK ");
                // State 21 marks the size as received; listFAT, called right after, moves to 22.
                getProcessState().set(21, 100);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));

                listFAT();
            }
        } else {
            Log.i(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * *****************************************************************************************
     * FICHE PROCESS
     * <p>
     * Demande de la liste des fichier en FAT
     * <p>
     * ******************************************************************************************
     */
    private void listFAT() {
        Log.i(TAG, "Envoi Demande liste FAT");
        resetstackedCommands();
        mRequestId = randomByte();
        EMP request = new EMP(EMP.Type.ListFat, EMP.Code.REQ, mRequestId);
        StartTimer();
        getProcessState().set(22, 100);
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request));
    }

    /**
     * *****************************************************************************************
     * FICHE PROCESS
     * <p>
     * Réception de la liste des fichiers en FAT
     * <p>
     * aEMP : Trame de liste des fichiers en FAT
     * ******************************************************************************************
     */
    private void receiveFatName(EMP aEMP) {
        if (aEMP.getEmpType() == EMP.Type.ListFat) {
            StopTimer();
            Log.i(TAG, "Réception liste FAT");
            // Each listing frame carries one 20-byte entry: identifier in bytes 0 to 3, size in
            // bytes 4 to 7, and a 12-byte name in bytes 8 to 19.
            if (aEMP.getEmpData().length != 20) {
                Log.i(TAG, "Taille nomenclature reçue non confirme : " + aEMP.getEmpData().length);
                sendProcessError(getProcessState(), ErrorType.Autre);

                Log.i(TAG, "Envoi NACK");
                aEMP.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                EOFile eofile = new EOFile();
                byte[] idBytes = new byte[4];
                BytesTools.copy(aEMP.getEmpData(), 0, idBytes, 0, 4);
                // Identifier 10 ends the listing. The final ACK is stacked and all stacked ACKs go
                // out in one command. Statistics are then requested if VersionUtils allows them
                // for this firmware type and version; otherwise the read succeeds.
                if (BytesTools.toInt32(idBytes) == 10) {
                    aEMP.setEmpCode(EMP.Code.ACK);
                    stackCommand(aEMP);
                    // on réalise l'enchainement des envoie
                    Log.i(TAG, "Fin de réception");
                    sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP));
                    resetstackedCommands();
                    if (VersionUtils.isStatistiquesEnabled(mType, getVersionFrm())) {
                        requestStats();
                    } else {
                        success();
                    }
                } else {
                    try {
                        int intVal = BytesTools.toInt32(idBytes);
                        eofile.setIdentifiant(idBytes);
                        byte[] size = new byte[4];
                        BytesTools.copy(aEMP.getEmpData(), 4, size, 0, 4);
                        eofile.setSize(BytesTools.toInt32(size));
                        byte[] nameBytes = new byte[12];
                        BytesTools.copy(aEMP.getEmpData(), 8, nameBytes, 0, 12);
                        eofile.setName(BytesTools.toString(nameBytes));
                        Log.i(TAG, "File received : " + intVal + " - " + eofile.getName() + "(" + eofile.getSize() + ")");
                        // Entries are keyed by their identifier, so a repeated identifier replaces
                        // the earlier entry.
                        mFat.put(intVal, eofile);
                        // The entry is not acknowledged right away. Its ACK is stacked and the
                        // timer rearmed while the next entry is awaited in state 25.
                        getProcessState().set(25, 100);
                        aEMP.setEmpCode(EMP.Code.ACK);
                        stackCommand(aEMP);

                        StartTimer();
                    } catch (Exception e) {
                        // Any exception while decoding an entry ends the process with a generic
                        // error.
                        Log.e(TAG,"Exception technique ", e);
                        sendProcessError(getProcessState(), ErrorType.Autre);
                    }
                }
            }
        } else {
            Log.i(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * *****************************************************************************************
     * Demade de la liste des statistiques
     * <p>
     * ******************************************************************************************
     */
    private void requestStats() {
        // Reached from the end of the listing or from a rejected listing. State 26 waits for the
        // device ACK, then 27 for the data.
        Log.i(TAG, "Demande Statistiques...");
        mRequestId = randomByte();
        EMP request = new EMP(EMP.Type.Statistiques, EMP.Code.REQ, mRequestId);
        StartTimer();
        getProcessState().set(26, 100);
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, request));
    }

    /**
     * *****************************************************************************************
     * Réception de la liste des statistiques Enregistrement en mémoire.
     * <p>
     * aEMP : Trame de liste des statistiques
     * ******************************************************************************************
     */
    private void receiveStats(EMP aEMP) {
        if (aEMP.getEmpType() == EMP.Type.Statistiques) {
            StopTimer();
                // The ACK is sent before decoding. The mapped statistics are then stored against
                // the card id, and the read completes.
                aEMP.setEmpCode(EMP.Code.ACK);
                Log.i(TAG, "Send ACK ");
                getProcessState().set(21, 100);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, aEMP));

                byte[] arrayIn = aEMP.getEmpData();
                statistics = statisticsDataMapper.transformByteArray(arrayIn);
                licenceRepository.updateStats(statistics, mCard.Id);

                success();
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + aEMP.getEmpType() + ", Etat en cours " + getProcessState().toString());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public String doOnPostProcess(PojoCarte aCard, fr.zenbefen.blueeo.services.process.Process aProcess, Activity aActivity) {
        // aProcess is cast to this class, so it must be a LectureFicheProcess. Its serial, space
        // figures, FAT and statistics are copied onto the card.
        LectureFicheProcess process = (LectureFicheProcess) aProcess;
        aCard.Serial = process.numSerie;
        aCard.FullSpace = process.getFillSize();
        aCard.LeftSpace = process.getLeftSize();
        aCard.Fat = process.getFat();
        aCard.Statistiques = process.statistics;

        // Announces within the app, through a local broadcast, that the card's values changed. The
        // intent carries no extras.
        Intent intent = new Intent("cardsizechange-event");
        LocalBroadcastManager.getInstance(aActivity).sendBroadcast(intent);

        // Vérifier si mise à jour…
        byte[] currentByte = BytesTools.toBytes(aCard.Version);
        // The card version is split into four bytes and formatted a.b.c.d to compare with the
        // string from getRemoteVersion. The first byte is also the major used in that lookup.
        String current = currentByte[0] + "." + currentByte[1] + "." + currentByte[2] + "." + currentByte[3];
        String available = getRemoteVersion(aCard.Type, aActivity, currentByte[0]);
        boolean upToDate = true;
        if (available != null) {
            byte[] availableByte = BytesTools.parseByteArray(available);
            upToDate = current.equals(available);
            int i = 0;
            while (!upToDate && i < availableByte.length && currentByte[i] == availableByte[i])
                ++i;
            // Version courante plus récente que la version disponible
            if (!upToDate && i < availableByte.length && currentByte[i] > availableByte[i])
                upToDate = true;
        }
        // Returns the available version only when it is newer. Returns null when up to date or
        // when no firmware matched.
        if (!upToDate && available != null)
            return available;
        else
            return null;
    }

    /**
     * Reads the firmware list from VersionUtils.getTargetFile() when that is set, else from
     * firmwares.xml in the app's private files. A missing file yields null.
     */
    public static String getRemoteVersion(final PojoCarte.TYPE type, Context aContext, byte major) {
        try {
            // On récupére la liste des firmwares disponible
            FirmwareXMLParser parser = new FirmwareXMLParser();
            String targetFile = VersionUtils.getTargetFile();
            if (targetFile == null)
                parser.parse(aContext.openFileInput("firmwares.xml"));
            else {
                File file = new File(targetFile);
                parser.parse(new FileInputStream(file));
            }

            List<Firmware> firmwares = parser.getFirmwares();
            // On recherche la version du firmware disponible (en fonction du type et du major)
            final String typeId = Byte.toString(PojoCarte.evalType(type));
            boolean found = false;
            String result = null;
            // The first match wins: an entry listing the card's type id, or one of the same type
            // whose majors include the given major. The result is null when nothing matches or the
            // parser returned no list.
            for (int i = 0; !found && firmwares != null && i < firmwares.size(); ++i) {
                Firmware curFirmware = firmwares.get(i);
                if (curFirmware.types.contains(typeId)
                        || (curFirmware.getType() == type && curFirmware.majors.contains(Byte.toString(major)))) {
                    found = true;
                    result = curFirmware.version;
                }
            }
            return result;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Erreur innatendu", e);
            return null;
        }
    }
}
