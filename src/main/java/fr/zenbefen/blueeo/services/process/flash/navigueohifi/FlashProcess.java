/*
 * Drives a card through a firmware update as a numbered step machine held in the shared process
 * state. It picks a catalogue entry for the card, requests the card's version and location, and
 * asks the user to confirm. A reading sub-process then captures the card's fiche, the FAT is
 * erased and the firmware image is streamed as a WREQ followed by DATA frames. The process then
 * disconnects, rediscovers and reconnects to the card, and rewrites the fiche with a writing
 * sub-process. Every protocol and connection callback branches on the current step, so each step
 * must be set before its request is sent.
 */
package fr.zenbefen.blueeo.services.process.flash.navigueohifi;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.flash.IFlashProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Steps used here are 5, 7, 8, 10 and 11 for version and location, 12 for reading the fiche, 21
 * for erasing and later writing the fiche, 13 and 15 for upload, 17 for reconnecting, 18 and 20
 * for the fiche version, and -3 for a rejected upload.
 */
public class FlashProcess extends fr.zenbefen.blueeo.services.process.Process implements AccessDiscoveryListener, IFlashProcess {

    private static final String TAG = FlashProcess.class.getName();

    /**
     * Appended to the application's external files directory, and the firmware tree is built under
     * it.
     */
    public static String FIRMWARE_PATH = "/EO Guidage/BlueEO/Firmwares";
    /**
     * The directory fields are filled by initDirectories, first for the card type and again for
     * the firmware type when the two differ.
     */
    public File DIR_FLASH = null;
    public File DIR_FW_PAIR = null;
    public File DIR_FW_IMPAIR = null;
    public File DIR_DL_FAT = null;
    /**
     * Same object handed to the superclass; its Fiche and CodeSecurite are replaced in place
     * during the process.
     */
    private PojoCarte _card;
    /**
     * Four dot-separated numbers from the version response, later compared to the catalogue
     * version both as text and byte by byte.
     */
    private String mVersion;
    /**
     * True when the card reports any location byte other than 1; sendFrm then takes the Impair
     * image, otherwise the Pair one.
     */
    private Boolean mPositionPaire;
    /**
     * Last accepted EMP response, replayed by OnEMPERRReceived when the card asks for a retry.
     */
    private EMP mEmpACK = null;
    private FP mFpACK = null;
    private int NbrReceivedFrame = 0;
    private Firmware mFirmware = null;

    private EOFileFactory mFileFactory;
    /**
     * Emptied before the FAT erase and again before reconnecting.
     */
    private List<EOFile> mDynamiques = null;
    private int mDynamiqueIndex = -1;

    /**
     * Set by continuer and read in onSucceed at step 12 to get the fiche read from the card.
     */
    private ILectureFicheProcess _lectureProcess;

    /**
     * Throws FlashProcessException from initDirectories when no firmware images are present for
     * the card's type.
     */
    public FlashProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte carte)
            throws FlashProcessException {
        super(injector,utilisateur,carte, null);
        Context context = AbstractApplication.getInstance();
        _card = carte;

        addDiscoveryListener(this);
        // Charger les préférences par défaut
        int resId = context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName());
        // With readAgain false the defaults from the appsettings_preferences resource are only
        // written if they were never applied before.
        PreferenceManager.setDefaultValues(context, resId, false);

        initDirectories(carte.Type);
        // The flash state is created before this object subscribes to its step changes.
        mState = new FlashState();
        getProcessState().addStepChangedListener(this);
    }

    /**
     * Builds Flash/Pair/<type>, Flash/Impair/<type> and Flash/Fat under the firmware path,
     * creating any that are missing.
     */
    private void initDirectories(PojoCarte.TYPE type) throws FlashProcessException {
        Context context = AbstractApplication.getInstance();
        File root = context.getExternalFilesDir(null);
        File dirBase = new File(root.getPath()+FIRMWARE_PATH);

        if (!dirBase.exists()) { dirBase.mkdirs(); }
        DIR_FLASH = new File(dirBase, "Flash");
        DIR_FW_PAIR = new File(DIR_FLASH, "Pair");
        DIR_FW_PAIR= new File(DIR_FW_PAIR, type.toString());
        DIR_FW_IMPAIR = new File(DIR_FLASH, "Impair");
        DIR_FW_IMPAIR= new File(DIR_FW_IMPAIR, type.toString());
        DIR_DL_FAT = new File(DIR_FLASH, "Fat");

        if (!DIR_FW_PAIR.exists()) { DIR_FW_PAIR.mkdirs(); }
        if (!DIR_FW_IMPAIR.exists()) { DIR_FW_IMPAIR.mkdirs(); }
        if (!DIR_DL_FAT.exists()) { DIR_DL_FAT.mkdirs(); }
        String [] fw_pair = DIR_FW_PAIR.list();
        String [] fw_impair = DIR_FW_IMPAIR.list();
        // Both the even and the odd image folders must hold at least one entry, otherwise flashing
        // cannot start.
        if(fw_pair.length == 0 || fw_impair.length == 0) {
            throw new FlashProcessException();
        }
    }

    @Override
    public void OnEMPERRReceived(EMP emp) {
        // At step 8 the location request is pending; the replayed response is the stored version
        // answer, which re-sends that request.
        if (getProcessState().get() == 8L) {
            // Error code 20 is retried up to five times using the shared retry counter; any other
            // code, or a sixth failure, ends the process.
            if (retry < 5 && emp.getEmpData()[0] == 20) {
                retry++;
                receiveVersion(mEmpACK);
            } else {
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + emp.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else if (getProcessState().get() == 11L) {
            if (retry < 5 && emp.getEmpData()[0] == 20) {
                retry++;
                receivePartition(mEmpACK);
            } else {
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + emp.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            super.OnEMPERRReceived(emp);
        }
    }

    @Override
    public void OnEMPRESReceived(EMP emp) {
        Log.d(TAG, getProcessState().getLabel() + " : Réponse EMP reçue");
        // Responses are matched to the pending request by step: 7 for version, 10 for location, 20
        // for fiche version.
        if (getProcessState().get() == 7L) {
            receiveVersion(emp);

        } else if (getProcessState().get() == 10L) {
            receivePartition(emp);

        }else if (getProcessState().get() == 20L) {
            receiveVersionFiche(emp);
        } else {
            Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public void OnEMPACKReceived(EMP emp) {
        Log.d(TAG, getProcessState().getLabel() + " : ACK EMP");
        // At step 21 an EMP ACK can only be the confirmation of the FAT erase sent by delFAT, so
        // the firmware upload starts.
        if (getProcessState().get() == 21L) {
            try {
                sendFrm();
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Exception technique " + getProcessState());
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else if (   getProcessState().get() == 5L
                      || getProcessState().get() == 8L
                      || getProcessState().get() == 18L) {
            // ACKs of the version (5), location (8) and fiche-version (18) requests only move to
            // the matching wait-for-response step.
            ackReceived();
        } else {
            super.OnEMPACKReceived(emp);
        }
    }

    @Override
    public void OnFPACKReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        // Each FP ACK during upload (13 after WREQ, 15 after a DATA frame) triggers the next
        // frame.
        if (getProcessState().get() == 13L || getProcessState().get() == 15L) {
            try {
                sendFrmData();
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Exception technique " + getProcessState());
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
        }
    }

    @Override
    public void OnFPDATAReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");
        // DATA frames are never expected here; they are logged and the step is left unchanged.
        Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(new byte[]{fp.getIdentifier()}) + "), Etat en cours " + getProcessState());
    }

    @Override
    public void OnFPERRReceived(FP fp) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + fp.getData()[0]);
        // An FP error during upload goes through errReceived and sets step -3; outside upload it
        // is a generic failure.
        if (getProcessState().get() == 13L || getProcessState().get() == 15L) {
            errReceived();
        } else {
            Log.e(TAG, "ERR non attendu, Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }


    @Override
    public void onConnectionFailed() {
        StopTimer();
        // During the post-flash reconnection a failed connection is retried after half a second
        // instead of failing the process.
        if (getProcessState().get() == 17L) {
            try {
                // Blocks the calling thread for the pause.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            requestConnect();
        } else {
            super.onConnectionFailed();
        }
    }

    @Override
    public void onCardFound(PojoCarte carte) {

    }

    /**
     * Keeps rediscovering until a card whose Id equals this process's ID appears, then connects;
     * there is no attempt limit here.
     */
    @Override
    public void onCardsFound(List<PojoCarte> carte) {
        StopTimer();
        boolean cardFound = false;
        for (PojoCarte pojocarte : carte) {
            if (pojocarte.Id.equals(getID())) {
                cardFound = true;
                break;
            }
        }

        if (cardFound) {
            Log.i(TAG, "Card Found, attempt connexion");
            requestConnect();
        } else {
            Log.i(TAG, "Card not Found, search again");
            listCards();
        }
    }

    @Override
    public void onConnected() {
        StopTimer();
        // Reconnection at step 17 leads straight to writing the fiche back.
        if (getProcessState().get() == 17L) {
            sendFiche();
        } else {
            super.onConnected();
        }
    }


    /**
     * Each branch restarts the timeout for the response that follows, e.g. step 5 becomes 7 and
     * step 8 becomes 10. At step 8 the retry count and stored response are cleared because the
     * next exchange is new.
     */
    private void ackReceived() {

        if (getProcessState().get() == 5L) {
            StopTimer();
            StartTimer();
            getProcessState().set(7, 100);
        } else if (getProcessState().get() == 8L) {
            retry = 0;
            mEmpACK = null;
            StopTimer();
            StartTimer();
            getProcessState().set(10, 100);
        } else if (getProcessState().get() == 18L) {
            StopTimer();
            StartTimer();
            getProcessState().set(20, 100);
        }
    }

    /**
     * Marks the process as rejected at step -3 before reporting the error.
     */
    private void errReceived(){
        StopTimer();
        getProcessState().set(-3, 100);
        sendProcessError(getProcessState(), ErrorType.Autre);
    }

    /**
     * Selects a firmware entry from the catalogue, switches directories if its type differs, then
     * sends the version request.
     */
    @Override
    public void initProcess() {

        StopTimer();
        Context context = AbstractApplication.getInstance();
        boolean found = false;
        try {

            FirmwareXMLParser parser = new FirmwareXMLParser();
            // When no target file is set, the catalogue comes from firmwares.xml in the app's
            // private storage; otherwise from the given path.
            String targetFile = VersionUtils.getTargetFile();
            if (targetFile == null) {
                parser.parse(context.openFileInput("firmwares.xml"));
            }
            else
            {
                File f = new File(targetFile);
                parser.parse(new FileInputStream(f));
            }

            // lister les firmwares
            List<Firmware> lst = parser.getFirmwares();

            // comparer avec la version courante et types
            byte[] version = BytesTools.toBytes(_card.Version);
            byte[] type = new byte[1];
            type[0] = _card.getTypeAsByte();

            int cpt = 0;
            // Takes the first matching entry in catalogue order; a null list leaves found false
            // and leads to NotAlowedFrm.
            while (!found && lst != null && cpt < lst.size()) {
                Firmware frm = lst.get(cpt);
                String major = Byte.toString(version[0]);
                String typeCard = Byte.toString(type[0]);

                // Both values are decimal strings of bytes, e.g. card type byte 2 and first
                // version byte 3 give "2" and "3". An entry matches if its types contain "2", or
                // if its type equals the card's and its majors contain "3".
                if (frm.types.contains(typeCard) || (frm.getType() == _card.Type && frm.majors.contains(major))) {
                    mFirmware = frm;
                    found = true;
                }

                cpt++;
            }

        } catch (FileNotFoundException e) {
                Log.e(TAG, "Erreur inattendue " + getProcessState(), e);
                sendProcessError(getProcessState(), ErrorType.Autre);
                return;
        }

        if (!found) {
            //On ne peut envoyer le Firmware
            sendProcessError(getProcessState(), ErrorType.NotAlowedFrm);
        } else {

            // The firmware may target another card type, so the image folders are rebuilt for that
            // type and must also be non-empty.
            if(_card.Type != mFirmware.getType()){
                try {
                    initDirectories(mFirmware.getType());
                } catch (FlashProcessException e) {
                    Log.e(TAG, "Erreur inattendue " + getProcessState(), e);
                    sendProcessError(getProcessState(), ErrorType.Autre);
                    return;
                }
            }

            // Demander la version
            Log.d(TAG, "Demande version en cours...");
            mRequestId = randomByte();
            EMP empVersion = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);
            PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empVersion);

            // The timer and step 5 are set before sending so the ACK handler finds the right step.
            StartTimer();
            getProcessState().set(5, 100);

            sendCommand(commande);
        }
    }



    /**
     * Handles the version answer at step 7, or its replay at step 8, and then requests the
     * location.
     */
    private void receiveVersion(EMP emp) {

        if (emp.getEmpType() == EMP.Type.Version) {
            StopTimer();
            Log.d(TAG, "Lecture Version en cours...");
            // Exactly five data bytes are required; the first is skipped and the other four form
            // the version.
            if (emp.getEmpData().length != 5) {
                Log.w(TAG, "Taille version non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                // The received message is reused as the NACK reply.
                emp.setEmpCode(EMP.Code.NACK);
                PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);
                sendCommand(commande);
                return;
            } else {
                mVersion = emp.getEmpData()[1] + "." + emp.getEmpData()[2] + "." + emp.getEmpData()[3] + "." + emp.getEmpData()[4];
                Log.i(TAG, "Version lue : V" + mVersion + " type " + emp.getEmpData()[1]);
                mEmpACK = emp;
            }

            // Demander l'emplacement
            Log.d(TAG, "Demande emplacement...");
            mRequestId = randomByte();
            EMP empPartition = new EMP(EMP.Type.Emplacement, EMP.Code.REQ, mRequestId);

            StartTimer();
            // Step 8 is set before sending so the ACK and any error retry are handled as the
            // location exchange.
            getProcessState().set(8, 100);

            PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empPartition);
            sendCommand(commande);
        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + emp.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Handles the location answer at step 10, or its replay at step 11, then decides whether the
     * flash is allowed and prompts.
     */
    private void receivePartition(EMP emp) {
        if (emp.getEmpType() == EMP.Type.Emplacement) {
            StopTimer();
            Log.d(TAG, "Lecture Emplacement en cours...");
            if (emp.getEmpData().length <= 0) {
                Log.w(TAG, "Emplacement non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.d(TAG, "Envoi N-ACK Réception réponse emplacement.");
                emp.setEmpCode(EMP.Code.NACK);
                PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);
                sendCommand(commande);
                return;
            } else {
                // E.g. a first byte of 1 gives false (Pair image used); 0 or 2 give true (Impair
                // image used).
                mPositionPaire = emp.getEmpData()[0] != 1;
                Log.i(TAG, "Emplacement lue : paire - " + mPositionPaire);
                mEmpACK = emp;
            }



            // Check firmware version

            byte[] version_card = BytesTools.parseByteArray(mVersion);
            byte[] version_firmware = BytesTools.parseByteArray(mFirmware.version);
            // An identical version string is never allowed, whatever the type.
            boolean isUpdate = !mVersion.equals(mFirmware.version);
            boolean isUpdateMajor = isUpdate;
            String type_card = Byte.toString(_card.getTypeAsByte());
            // Subtracting 48 turns the first character of the firmware type, an ASCII digit, into
            // its value. The ordering check only runs when that value equals the card's type byte.
            if((mFirmware.type.getBytes()[0]-48) == _card.getTypeAsByte()) {
                for (int i = 0; isUpdateMajor && i < version_firmware.length; i++) {
                    if (version_card[i] < version_firmware[i]) {
                        isUpdateMajor = true;
                        break;
                    } else if (version_card[i] == version_firmware[i]) {
                        isUpdateMajor = true;
                    } else {
                        isUpdateMajor = false;
                    }
                }
            }

            if (!isUpdateMajor) {
                //On ne peut envoyer le Firmware
                sendProcessError(getProcessState(), ErrorType.NotAlowedFrm);
            } else {
                // Send prompt
                Context context = AbstractApplication.getInstance();
                Log.d(TAG, "Prompt version");

                // Step 11 marks that the process now waits for the user to accept the prompt.
                getProcessState().set(11, 100);
                int resId = context.getResources().getIdentifier("lb_version", "string", context.getPackageName());

                // Both sides are shown as type.version, e.g. "2.1.2.3.4" for card type 2 at
                // version 1.2.3.4.
                String msg = String.format(context.getResources().getString(resId), type_card+"."+mVersion, mFirmware.type+"."+mFirmware.version);

                List<String> messages = new ArrayList<String>();
                messages.add(msg);
                promptMessages(messages);

            }

        } else {
            Log.e(TAG, "Message non attendue avec cet identifiant : " + emp.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Moves to step 12 and reads the card's fiche first, so it can be written back after the
     * flash.
     */
    @Override
    public void continuer() {
        getProcessState().set(12, 100);
        _lectureProcess = startSubProcessLecture();
    }

    /**
     * Loads the image for the chosen slot, checks it against the catalogue MD5 and sends the WREQ
     * that opens the upload.
     */
    private void sendFrm() throws UnsupportedEncodingException {
        StopTimer();
        retry = 0;
        mFpACK = null;
        File firmware;
        String md5digest;
        // Envoi du Firmware
        Log.d(TAG, "Envoi du Firmware - WREQ...");

        byte[] streamFirmware = null;
        InputStream is = null;

        // An even location flashes the Impair image and any other location the Pair one.
        if (mPositionPaire) {
            firmware = new File(DIR_FW_IMPAIR, mFirmware.impair);
            try {
                md5digest = BytesTools.getMD5EncryptedString(BytesTools.readFile(firmware));
                // A digest that differs from the catalogue value is reported as FileSize and
                // nothing is sent.
                if (mFirmware.impairmd5.equalsIgnoreCase(md5digest)) {
                    Log.d(TAG, "Firmware : " + firmware.getPath());

                    try {
                        is = new FileInputStream(firmware);
                        streamFirmware = new byte[is.available()];
                        is.read(streamFirmware);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception technique", e);
                        // Raised inside the outer try, so a read failure ends up reported as
                        // Autre.
                        throw new FlashProcessException();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // Nothing to do
                            }
                        }
                    }
                } else {
                    //On ne peut envoyer le Firmware
                    sendProcessError(getProcessState(), ErrorType.FileSize);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "erreur innattendue ", e);
                sendProcessError(getProcessState(), ErrorType.Autre);
                return;
            }
        } else {
            firmware = new File(DIR_FW_PAIR, mFirmware.pair);

            try {
                md5digest = BytesTools.getMD5EncryptedString(BytesTools.readFile(firmware));
                if (mFirmware.pairmd5.equalsIgnoreCase(md5digest)) {
                    Log.d(TAG, "Firmware : " + firmware.getPath());

                    try {
                        is = new FileInputStream(firmware);
                        streamFirmware = new byte[is.available()];
                        is.read(streamFirmware);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception technique", e);
                        throw new FlashProcessException();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // Nothing to do
                            }
                        }
                    }


                } else {
                    //On ne peut envoyer le Firmware
                    sendProcessError(getProcessState(), ErrorType.FileSize);
                    return;
                }


            } catch (Exception e) {
                Log.e(TAG, "erreur innattendue ", e);
                sendProcessError(getProcessState(), ErrorType.Autre);
                return;
            }
        }

        // The factory receives the request id still held from the erase request, before a new one
        // is drawn for the WREQ and its DATA frames.
        mFileFactory = new EOFileFactory(streamFirmware.length,
                EOFileFactory.FIRMWARE_ID,
                EOFileFactory.FIRMWARE_NAME,
                true,
                mRequestId,
                mCard.generation);

        mFileFactory.init(streamFirmware);
        mRequestId = randomByte();
        FP wreq = new FP(FP.Code.WREQ,
                mRequestId,
                mFileFactory.getNomenclature(),
                (short) 0,
                (byte) 1,
                (byte) 0);
        // The WREQ announces the whole image size in bytes.
        wreq.setLength(streamFirmware.length);

        StartTimer();
        getProcessState().set(13, 100);
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, wreq));
    }

    /**
     * Sends the next DATA frame while the factory offset is non-zero. Once the offset reaches zero
     * the upload is over and the reconnection starts.
     */
    private void sendFrmData() throws UnsupportedEncodingException {
        StopTimer();
        int percent;
        if (mFileFactory.getOffset() != 0) {

            FP data = mFileFactory.getDataNext(mRequestId);
            // The repetition field carries the shared retry counter, which is zero from sendFrm.
            data.setRepetition((byte) retry);
            // E.g. 200 frames with offset 150 gives 100*(200-150)/200 = 25 percent.
            percent = (100 * (mFileFactory.getTrameNbr() - mFileFactory.getOffset()) / mFileFactory.getTrameNbr());

            Log.d(TAG, "Envoi du Firmware - DATA " + mFileFactory.getOffset());

            StartTimer();
            getProcessState().set(15, percent);
            sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, data));
        } else {
            reconnect();

        }
    }

    /**
     * Drops the upload state and disconnects, waits, then searches for the card again.
     * onCardsFound and onConnected continue the sequence.
     */
    private void reconnect() {
        // Déconnexion BLE, puis reconnexion après le reboot
        mDynamiques = new ArrayList<EOFile>();
        mDynamiqueIndex = -1;
        mFileFactory = null;
        Log.d(TAG, "étape 8-9 : Déconnexion pour reboot");
        Disconnect();
        getProcessState().set(17, 100);
        try {
            // Waits 20 seconds on the calling thread before the first search.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
        }
        Log.d(TAG, "Connexion attemplt");
        listCards();
    }

    /**
     * Asks the card for its fiche version at step 18; the ACK moves to 20 and the response goes to
     * receiveVersionFiche.
     */
    private void prepareFiche(){
        Log.d(TAG, "Demande version Fiche en cours...");
        mRequestId = randomByte();
        EMP empVersion = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, mRequestId);
        PPP versionFiche = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empVersion);

        StartTimer();
        getProcessState().set(18, 100);

        sendCommand(versionFiche);
    }

    private void receiveVersionFiche(EMP emp){
        if (emp.getEmpType() == EMP.Type.VersionFiche) {
            StopTimer();
            Log.d(TAG, "Lecture Version fiche en cours...");
            // Exactly four bytes are required, all used as the version numbers.
            if (emp.getEmpData().length != 4) {
                Log.d(TAG, "Taille version fiche non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);

                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                emp.setEmpCode(EMP.Code.NACK);
                PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);
                sendCommand(commande);
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                String version = "V" + emp.getEmpData()[0] + "." + emp.getEmpData()[1] + "." + emp.getEmpData()[2] + "." + emp.getEmpData()[3];
                Log.d(TAG, "Version lue : " + version);
                // The fiche is adapted to the reported version and written at once.
                doPrepareFiche(emp.getEmpData());
                sendFiche();
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + emp.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Keeps the values of the current fiche, swaps in the layout matching the version bytes, then
     * reapplies those values to it.
     */
    private void doPrepareFiche(byte[] data){
        Fiche src = FicheManager.getFicheForVersion(data);
        Map<String, String> valeurs = FicheManager.getAllValues(_card.Fiche);
        _card.Fiche = src;
        FicheManager.setValues(_card, valeurs, null);
    }
    private void sendFiche(){

        getProcessState().set(21, 100);
        // The security code is cleared on the card object before it is handed to the writing
        // sub-process.
        _card.CodeSecurite = null;
        startSubProcessEcriture(_card);

    }

    private void receiveSendFiche() {
        Log.d(TAG, "Receive something");
        finalizeProcess();
        success();
    }

    /**
     * Empties the Fat download folder; a null listing is treated as empty.
     */
    private void finalizeProcess() {
        File[] listFiles = DIR_DL_FAT.listFiles();
        for (int i = 0; listFiles != null && i < listFiles.length; i++) {
            listFiles[i].delete();
        }
    }

    @Override
    public void onFailed(State state, ErrorType error) {
        // The superclass always receives Autre, whatever error the sub-process reported.
        super.onFailed(state, ErrorType.Autre);
        Log.e(TAG, "Process en échec");
        sendProcessError(getProcessState(), ErrorType.Autre);
    }

    @Override
    public int stateCount(){
        // Step count reported for this process.
        return 21;
    }

    /**
     * Step 21 here means the fiche write succeeded; step 12 means the fiche read succeeded and the
     * erase must follow.
     */
    @Override
    public void onSucceed(){
        super.onSucceed();
        if (getProcessState().get() == 21L) {
            receiveSendFiche();
        } else if (getProcessState().get() == 12L) {
            // The fiche just read replaces the card's one, so it is the one written back after the
            // flash.
            _card.Fiche = _lectureProcess.getFiche();
            delFAT();
        }
    }

    /**
     * Clears pending commands and sends the FAT erase request.
     */
    private void delFAT() {
        Log.d(TAG, "Envoi Effacement de la FAT ...");
        mDynamiques = new ArrayList<EOFile>();
        resetstackedCommands();
        mRequestId = randomByte();
        EMP effacement = new EMP(EMP.Type.Effacement, EMP.Code.REQ, mRequestId);

        StartTimer();
        // Step 21 is set before sending, so the erase ACK reaches OnEMPACKReceived and starts
        // sendFrm.
        getProcessState().set(21, 100);

        PPP commande = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, effacement);
        sendCommand(commande);
    }

}
