/*
 * Writes a card's parameter sheet and its changed audio files to a device as a chain of request
 * and reply steps, where each reply moves a numbered state held in an EcritureFicheState. The
 * order is: read the sheet version (5→7), read the free and total space (9→11), list the stored
 * files (14→16/17), plan placement and delete unreferenced entries (25), upload each audio file in
 * chunks and read back its ID (18/20→22→23), upload the sheet (26/28), save it locally, then read
 * the space and the listing again (30→32→34→36/37) before success. The On*Received callbacks
 * dispatch on the current state. Shared fields such as mAudioFiles, mDynamiqueIndex, mFileFactory
 * and mOldFat carry progress from one step to the next.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.process.FicheProcess;
import fr.zenbefen.blueeo.services.process.Process.ErrorType;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.ecriturefiche.IEcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.flash.eoplus.FlashProcess;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;
import fr.zenbefen.blueeo.services.utils.FileUtils;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class EcritureFicheProcess extends FicheProcess implements IEcritureFicheProcess {

    private static final String TAG = EcritureFicheProcess.class.getName();
    @Inject
    CardRepository cardRepository;
    @Inject
    @Named("GetMyMovEOByIdbleCache")
    UseCase<MyMovEOBeacon, Long> getMyMovEOByIdble;
    @Inject
    @Named("UpdateMyMovEOBeaconCache")
    UseCase<MyMovEOBeacon, MyMovEOBeacon> updateMyMovEOBeacon;
    @Inject
    ParametreDataMapper parametreDataMapper;
    @Inject
    ConfigurationDataRepositoryProxy configurationRepository;
    @Inject
    FicheValidator ficheValidator;
    /**
     * Highest state number the flow uses (37, the end of the final listing); stateCount returns
     * it.
     */
    private final int STATE_COUNT = 37;
    private PojoCarte mCard;
    public String mac = "";

    private EMP mEmpACK = null;
    /**
     * Chunker for the payload being sent: an audio file in states 18/20 or the sheet in 26/28. It
     * is set to null once the last chunk is built, and the next FP ACK tests for null to move on.
     */
    private EOFileFactory mFileFactory;
    /**
     * Audio parameters to upload. receiveFatSize builds it, checkFAT replaces it with the accepted
     * list, and lastFileSent refills it with the skipped files when they are retried.
     */
    private List<Audio> mAudioFiles = null;
    /**
     * Index into mAudioFiles of the file being uploaded. -1 means none yet; sendFAT increments
     * before reading, so the first file sent is index 0.
     */
    private int mDynamiqueIndex = -1;
    /**
     * FAT IDs whose delete request still waits for its ACK in state 25.
     */
    private List<Integer> mToDelete;
    /**
     * Audio files abandoned after an FP ERR or NACK during upload. They may be retried, and any
     * still here at the end are not marked done and are listed to the user.
     */
    private List<Audio> mSkippedAudioFile = new ArrayList<>();
    /**
     * Device file listing keyed by FAT ID, filled by receiveFatName and pruned by deleteFile.
     */
    private HashMap<Integer, EOFile> mOldFat = new HashMap<>();

    /**
     * Injection has to run before any injected repository or mapper is used. The process registers
     * itself as a step listener on the state object it has just created.
     */
    public EcritureFicheProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte card, Access access) {
        super(injector, utilisateur, card, access);
        mToDelete = new ArrayList<>();
        getApplicationComponent().inject(this);
        mState = new EcritureFicheState();
        // mFiche and mac come from the card; receiveVersion may later replace mFiche when the
        // device reports another sheet version.
        mFiche = card.Fiche;
        mac = card.Id;

        mCard = card;

        Log.d(EcritureFicheProcess.class.getName(), "Type : " + mCard.Type.toString());

        getProcessState().addStepChangedListener(this);
    }

    /**
     * Returns the field itself, not a copy. deleteFile assigns a new map, so a reference taken
     * before deletion keeps the old listing.
     */
    @Override
    public HashMap<Integer, EOFile> getFat() {
        return mOldFat;
    }

    @Override
    public void OnFPERRReceived(FP element) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + element.getData()[0]);
        // An FP ERR during an audio upload (18/20) skips only that file and moves to the next one.
        // During the sheet upload (26/28) the whole process fails through errReceived. In any
        // other state it is an unexpected error.
        if (getProcessState().get() != 18 && getProcessState().get() != 20) {
            if (getProcessState().get() != 26 && getProcessState().get() != 28) {
                Log.d(TAG, "ERR non attendu, Etat en cours " + getProcessState());
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                // Une donnée n'a pas été envoyée
                errReceived();
            }
        } else {
            // Fat Data
            // Arret de la transmission du binaire en cours.

            // Next binaire
            StopTimer();
            Log.i(TAG, "File skip due to errors");
            mSkippedAudioFile.add(mAudioFiles.get(mDynamiqueIndex));
            sendFAT();

        }

    }

    @Override
    protected void nackReceived(int num) {
        // NACK numbers 19 and 21 are handled like an FP ERR during an audio upload: the current
        // file joins the skipped list and sendFAT moves on. Other numbers go to the parent
        // handling.
        if (num == 19 || num == 21) {
            // Next binaire
            StopTimer();
            Log.i(TAG, "File skip due to NACK");
            mSkippedAudioFile.add(mAudioFiles.get(mDynamiqueIndex));
            sendFAT();
        } else {
            super.nackReceived(num);
        }

    }

    @Override
    public void OnFPACKReceived(FP element) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        // FP ACKs drive the chunked uploads: in 18/20 the next audio chunk is sent, in 26/28 the
        // next sheet chunk. Elsewhere the ACK is only logged.
        if (getProcessState().get() != 18 && getProcessState().get() != 20) {
            if (getProcessState().get() != 26 && getProcessState().get() != 28) {
                Log.d(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
            } else {
                // Envoi Fiche
                sendFicheData();
            }


        } else {
            // Fat Data
            sendFATData();
        }
    }


    @Override
    public void OnEMPERRReceived(EMP element) {
        // In state 26 an EMP ERR sends the sheet again through lastFileSent while retry is below
        // 5. This method only increments retry, so every earlier increment counts toward the
        // limit.
        if (getProcessState().get() == 26) {
            // Erreur lors de l'envoi d'infos audio OU fiche
            if (retry < 5) {
                // Reenvoi
                retry++;
                lastFileSent();
            } else {
                // Error
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + element.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else if (getProcessState().get() == 25) {
            String val = BondingTools.bytesToHex(element.getEmpData());
            Log.d(TAG, "Err received during DELETE sequence. Err " + val);
            errReceived();


        } else if (getProcessState().get() == 13) {
            // Erreur lors de l'envoi d'infos audio OU fiche
            if (retry < 5) {
                // Reenvoi
                retry++;
                receiveVersion(mEmpACK);
            } else {
                // Error
                Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + element.getEmpData()[0]);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else {
            super.OnEMPERRReceived(element);
        }
    }

    @Override
    public void OnEMPRESReceived(EMP element) {
        Log.d(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");
        // RES replies are routed by state: 7 carries the version, 23 the ID of the file just
        // uploaded, 16/17/36/37 one FAT entry per reply, and 11/32 the FAT sizes. A RES in any
        // other state is an error.
        if (getProcessState().get() == 7) {
            // Réception de la version de la fiche
            receiveVersion(element);
        } else if (getProcessState().get() == 23) {
            // ID File
            idFileReceived(element);
        } else if (getProcessState().get() == 16 || getProcessState().get() == 17 || getProcessState().get() == 36 || getProcessState().get() == 37) {
            // Réception de la liste FAT
            receiveFatName(element);
        } else if (getProcessState().get() == 32 || getProcessState().get() == 11) {
            // Réception de la taille FAT
            receiveFatSize(element);
        } else {
            Log.d(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public void OnEMPACKReceived(EMP element) {
        // The timer is stopped for every EMP ACK, before the state is checked.
        StopTimer();
        Log.d(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");
        // In state 25 each ACK confirms one delete. The head of mToDelete is dropped, and uploads
        // start once the list is empty. An ACK with nothing pending is an error.
        if (getProcessState().get() == 25) {
            // Файл успешно удален
            if (mToDelete.size() > 0) {
                // Passing the Integer object selects List.remove(Object), so the first equal ID is
                // removed, not the element at an index equal to the ID.
                mToDelete.remove(mToDelete.get(0));
                if (mToDelete.size() == 0) {
                    sendFAT();
                }
            } else {
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } else if (getProcessState().get() == 5
                || getProcessState().get() == 22
                || getProcessState().get() == 30
                || getProcessState().get() == 9
                || getProcessState().get() == 14
                || getProcessState().get() == 34) {

            ackReceived();
        } else {
            super.OnEMPACKReceived(element);
        }
    }

    /**
     * Moves each request state to the state that waits for its reply (5→7, 9→11, 14→16, 22→23,
     * 30→32, 34→36) and restarts the timer for the expected RES.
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
            // Envoi version fiche
            StopTimer();
            StartTimer();
            getProcessState().set(7, 100);
        } else if (getProcessState().get() == 22) {
            // Reception ID Fichier
            StopTimer();
            StartTimer();
            getProcessState().set(23, 100);
        }
    }

    private void errReceived() {
        StopTimer();

        // State -3 is set before the error is reported, so the error carries that state.
        getProcessState().set(-3, 100);
        sendProcessError(getProcessState(), ErrorType.Autre);
    }

    /**
     * Validates the card before writing. A null result from the validator counts as failure. A
     * non-empty list is shown after the localized lib_modified header, and the process waits for
     * continuer. Only an empty list lets preparation go on at once.
     */
    @Override
    protected void prepareProcess() {
        // Pre de descente - Valide et prompt

        Context context = AbstractApplication.getInstance();

        // Validation de la fiche
        List<String> errors = ficheValidator.validate(mCard, true, mUtilisateur);

        List<String> messages = new ArrayList<String>();
        // The string resource is looked up by name at runtime, so a missing lib_modified entry
        // only shows up when this runs.
        int resourceId = context.getResources().getIdentifier("lib_modified", "string", context.getPackageName());
        String mod = context.getResources().getString(resourceId);

        messages.add(mod);
        if (errors != null) {
            messages.addAll(errors);
        }


        if (errors == null) {
            sendProcessError(getProcessState(), ErrorType.Autre);
        } else if (errors.size() > 0) {
            promptMessages(messages);
        } else {
            super.prepareProcess();
        }
    }

    /**
     * Called after a prompt. In 26/28 the prompt was the skipped-files notice from sendFicheData,
     * so the flow resumes with the size check that follows the write. Any other state means the
     * validation prompt, and preparation goes on.
     */
    @Override
    public void continuer() {
        // Continuation du process suite à un bouton sur le prompt
        if (getProcessState().get() == 26 || getProcessState().get() == 28) {
            // Suite à une erreur
            getProcessState().set(30, 100);
            sizeFAT();
        } else {
            super.prepareProcess();
        }
    }

    @Override
    public void initProcess() {
        // Demande version fiche
        StopTimer();
        Log.d(TAG, "Demande version Fiche en cours...");
        // Each request gets a fresh random request ID. The ACK for this one moves state 5 to 7,
        // and the RES in 7 reaches receiveVersion.
        mRequestId = randomByte();
        EMP empVersion = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empVersion);
        StartTimer();
        getProcessState().set(5, 100);
        sendCommand(ppp);
    }

    /**
     * Expects exactly four version bytes. If they differ from the sheet's version, a sheet for the
     * device's version is built and every value of the current sheet is copied into it, so the
     * rest of the flow uses the device's layout.
     */
    private void receiveVersion(final EMP empResponse) {
        if (empResponse.getEmpType() == EMP.Type.VersionFiche) {
            StopTimer();
            Log.d(TAG, "Lecture Version fiche en cours...");
            if (empResponse.getEmpData().length != 4) {
                Log.d(TAG, "Taille version fiche non conforme");
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.d(TAG, "Envoi N-ACK Réception réponse version.");
                empResponse.setEmpCode(EMP.Code.NACK);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empResponse);
                sendCommand(ppp);
                sendProcessError(getProcessState(), ErrorType.Autre);
                return;
            }

            String sInfo = "V" + empResponse.getEmpData()[0] + "." + empResponse.getEmpData()[1] + "." + empResponse.getEmpData()[2] + "." + empResponse.getEmpData()[3];
            Log.d(TAG, "Version lue : " + sInfo);
            if (mFiche.getVersion() != BytesTools.toInt32(empResponse.getEmpData())) {
                Log.d(TAG, "Changement de version fiche détectée");
                Fiche f = FicheManager.getFicheForVersion(empResponse.getEmpData());
                Map<String, String> values = FicheManager.getAllValues(mFiche);
                // Set all previous values



                mCard.Fiche = f;
                // The card's Fiche is swapped before the values are applied. mFiche is then read
                // back from the card, so both refer to the new sheet.
                FicheManager.setValues(mCard, values, null);
                mFiche = mCard.Fiche;

            }

            //Charger le id en cours-------------------------------------------------------------------------------------
            if (isSubProcess()) {
                // As a sub-process, audio files staged in the Flash/Fat folder under the firmware
                // path as '<name>.trm' replace the sheet's audio values with a new value of ID 0
                // tied to that path, so they get uploaded. Audio whose file is missing keeps its
                // current value.
                File externalFiles = AbstractApplication.getInstance().getExternalFilesDir(null);
                File root = new File(externalFiles.getPath() + FlashProcess.FIRMWARE_PATH);
                if (!root.exists()) {
                    root.mkdirs();
                }
                File folder = new File(root, "Flash");
                File fat = new File(folder, "Fat");


                for (Parametre p : mFiche.Parameters) {
                    if (p instanceof Audio) {
                        Audio a = (Audio)p;
                        File f = new File(fat, a.Value.getName() + ".trm");
                        Log.v(TAG, "Link file (" + f.getName() + ") to " + f.getPath());
                        if (f.exists()) {
                            Log.d(TAG, "FLASH : Fichier trouvé, Fiche mise à jour");
                            AudioFile af = new AudioFile(0, a.Value.getName());

                            FileUtils.positionAudioFile(af, f.getPath());

                            a.Value = af;

                        } else {
                            Log.d(TAG, "FLASH : Fichier non trouvé");
                        }
                    }
                }
            }


            // State 9 is set before the Size request; its ACK moves to 11 and the reply reaches
            // receiveFatSize.
            getProcessState().set(9, 100);
            sizeFAT();
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empResponse.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Clears stacked commands before the Size request. The ACK moves 9→11 or 30→32, depending on
     * which phase sent it.
     */
    private void sizeFAT() {
        // Taille de la FAT
        Log.d(TAG, "Envoi Demande Taille FAT");
        resetstackedCommands();
        mRequestId = randomByte();
        EMP empSize = new EMP(EMP.Type.Size, EMP.Code.REQ, mRequestId);
        StartTimer();
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empSize));
    }

    private void receiveFatSize(EMP empResponse) {
        if (empResponse.getEmpType() == EMP.Type.Size) {
            StopTimer();
            Log.d(TAG, "Réception taille FAT");
            // The reply holds two 32-bit values: bytes 0–3 give the left space and bytes 4–7 the
            // total space.
            if (empResponse.getEmpData().length != 8) {
                Log.d(TAG, "Taille FAT reçue non conforme : " + empResponse.getEmpData().length);
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.d(TAG, "Envoi NACK");
                empResponse.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empResponse));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                // Tailles lues comme entiers non signés sur 32 bits
                byte[] info = new byte[4];
                BytesTools.copy(empResponse.getEmpData(), 0, info, 0, 4);
                mLeftSize = BytesTools.toInt32(info);
                // A negative int means the top bit was set; adding 2^32 reads it as unsigned, e.g.
                // -1 becomes 4294967295.
                if (mLeftSize < 0) {
                    mLeftSize += 4294967296L;
                }
                info = new byte[4];
                BytesTools.copy(empResponse.getEmpData(), 4, info, 0, 4);
                mFillSize = BytesTools.toInt32(info);
                if (mFillSize < 0) {
                    mFillSize += 4294967296L;
                }
                Log.d(TAG, "Taille FAT " + mLeftSize + "/" + mFillSize);

                // States 32/33 mean the sheet is already written. The card's space figures are
                // updated and broadcast, then the final listing runs. Otherwise (state 11) this is
                // the check before the write, and the upload list is built.
                if (getProcessState().get() == 32 || getProcessState().get() == 33) {
                    // Fiche mise à jour relative lors de l'envoi de la nouvelle fiche, ça incline de mettre à jour les valeurs dans la carte uniquement une fois la maj de fiche terminée
                    mCard.FullSpace = mFillSize;
                    mCard.LeftSpace = mLeftSize;

                    Intent intentSize = new Intent("cardsizechange-event");
                    LocalBroadcastManager.getInstance(AbstractApplication.getInstance()).sendBroadcast(intentSize);

                    // The listing is rebuilt from scratch; entries from an earlier listing must
                    // not survive.
                    mOldFat.clear(); // Fresh list
                    getProcessState().set(34, 100);
                    listFAT();

                } else {
                    // Recuperation Liste
                    mAudioFiles = new ArrayList<Audio>();
                    // Resets the upload cursor so that sendFAT starts at the first file.
                    mDynamiqueIndex = -1;
                    getProcessState().set(13, 100);

                    for (Parametre p : mFiche.Parameters) {
                        if (p instanceof Audio) {
                            Audio a = (Audio)p;
                            // Upload candidates are Audio parameters whose value is not the same
                            // object as the old value and has a non-null path. The comparison is
                            // by reference, not by content.
                            if (a.Value != a.getOldValue() && a.Value.getPath() != null) {
                                mAudioFiles.add(a);
                            }
                        }
                    }

                    mOldFat.clear(); // Fresh list
                    getProcessState().set(14, 100);
                    listFAT();
                }
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empResponse.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * The device answers with one RES per stored file and then an end marker; receiveFatName
     * handles each reply.
     */
    private void listFAT() {
        // Liste de la FAT
        Log.d(TAG, "Envoi Demande liste FAT");
        resetstackedCommands();
        mRequestId = randomByte();

        EMP empList = new EMP(EMP.Type.ListFat, EMP.Code.REQ, mRequestId);
        StartTimer();
        sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empList));
    }

    private void receiveFatName(EMP empResponse) {
        if (empResponse.getEmpType() == EMP.Type.ListFat) {
            StopTimer();
            Log.d(TAG, "Réception liste FAT");
            // Each entry must be 20 bytes: bytes 0–3 hold the FAT ID, 4–7 the size, and 8–19 the
            // name.
            if (empResponse.getEmpData().length != 20) {
                Log.d(TAG, "Taille nomenclature reçue non confirme : " + empResponse.getEmpData().length);
                sendProcessError(getProcessState(), ErrorType.Autre);
                Log.d(TAG, "Envoi NACK");
                empResponse.setEmpCode(EMP.Code.NACK);
                sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empResponse));
                sendProcessError(getProcessState(), ErrorType.Autre);
            } else {
                EOFile aFat = new EOFile();
                // Idf
                byte[] info = new byte[4];
                BytesTools.copy(empResponse.getEmpData(), 0, info, 0, 4);
                int r = BytesTools.toInt32(info);
                // An ID of 10 marks the end of the listing. The phase then either plans the
                // uploads (state 17) or finishes (state 37).
                if (r == 10) {
                    // Fin de réception
                    Log.d(TAG, "Fin de réception");
                    resetstackedCommands();
                    mDynamiqueIndex = -1;

                    if (getProcessState().get() == 16 || getProcessState().get() == 17) {
                        getProcessState().set(17, 100);
                        // Vérification des audios
                        checkFAT();
                    } else {
                        getProcessState().set(37, 100);
                        success();
                    }
                } else {
                    try {
                        int id = BytesTools.toInt32(info);
                        aFat.setIdentifiant(info);
                        // Size
                        info = new byte[4];
                        BytesTools.copy(empResponse.getEmpData(), 4, info, 0, 4);
                        aFat.setSize(BytesTools.toInt32(info));
                        // Nom
                        info = new byte[12];
                        BytesTools.copy(empResponse.getEmpData(), 8, info, 0, 12);
                        aFat.setName(BytesTools.toString(info));
                        Log.d(TAG, "File received : " + id + " - " + aFat.getName() + "(" + aFat.getSize() + ")");
                        // A repeated ID replaces the earlier entry.
                        mOldFat.put(id, aFat);
                        // Each entry keeps the state at 17 or 37 and restarts the timer, so the
                        // listing can go on as long as entries keep arriving.
                        if (getProcessState().get() == 16 || getProcessState().get() == 17) {
                            getProcessState().set(17, 100);
                        } else {
                            getProcessState().set(37, 100);
                        }

                        // Reception de fichiers => relance du timer
                        StartTimer();
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception technique ", ex);
                        sendProcessError(getProcessState(), ErrorType.Autre);
                    }

                }
            }
        } else {
            Log.d(TAG, "Message non attendue avec cet identifiant : " + empResponse.getEmpType() + ", Etat en cours " + getProcessState());
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    /**
     * Decides which changed audio files fit in the device space. Files that are smaller than the
     * FAT entry they replace are placed first. Then new files, and files bigger than their old
     * entry, are placed in order of how much they grow. Each accepted file costs its new length
     * minus the size of the entry it replaces. If any file does not fit, the process fails with
     * FileSize, and nothing is deleted or uploaded.
     */
    private void checkFAT() {
        List<Audio> tooExpensive = new ArrayList<>(); // New file is smaller than the one in FAT
        final ArrayList<Audio> standardPlacement = new ArrayList<>(); // File is smaller than space left
        List<Audio> usedByCurrentFAT = new ArrayList<>(); // File is already in FAT, and will keep same emplacement

        final Map<Audio, Double> audioRatios = new HashMap<>(); // File ratio for better placement

        long consumedSpace;
        // Starts from the free space read in receiveFatSize.
        long spaceLeft = mLeftSize;

        for (int i = 0; mAudioFiles != null && i < mAudioFiles.size(); i++) {
            Audio audio = mAudioFiles.get(i);
            AudioFile oldAudio = audio.getOldValue();
            AudioFile newAudio = audio.Value;
            EOFile existingAudio = mOldFat.get(oldAudio.getAudioID());
            File newFile;

            // No FAT entry for the old ID, so the file counts as wholly new: ratio 1.0. An empty
            // path leaves it out of every list.
            if (existingAudio == null) {
                // there is no indication that old file is here
                if (!StringUtils.isNullOrEmpty(newAudio.getPath())) {
                    standardPlacement.add(audio);
                    audioRatios.put(audio, 1.0d);
                }
            } else if (newAudio.getAudioID() == 0 && StringUtils.isNullOrEmpty(newAudio.getPath())) {
                // there is an indication that old file is still here, but it's not defined in fiche
                usedByCurrentFAT.add(audio);
            } else {
                // there is an indication that old file is still here and is reused in fiche
                newFile = new File(newAudio.getPath());
                // Files smaller than their existing entry are placed in the loop below. Larger or
                // equal ones get a growth ratio.
                if (newFile.length() < existingAudio.getSize()) {
                    // New file is smaller than the existing one
                    tooExpensive.add(audio);
                } else {
                    // Something in here is bigger than the existing one
                    standardPlacement.add(audio);
                    // Formalize
                    double formalizedAudio = (newFile.length() - existingAudio.getSize()) / (double) newFile.length();
                    // The ratio is the share of the new file that is growth. E.g. a new 1000-byte
                    // file over a 400-byte entry gives (1000-400)/1000 = 0.6. Smaller ratios are
                    // placed first.
                    audioRatios.put(audio, formalizedAudio);
                }
            }
        }

        // Space of files already in FAT is given back
        for (Audio audio : usedByCurrentFAT) {
            // Each kept entry's size is added to spaceLeft.
            EOFile fatEntry = mOldFat.get(audio.getOldValue().getAudioID());
            consumedSpace = fatEntry.getSize();
            spaceLeft += consumedSpace;
        }

        boolean replacementRequired = true;
        List<Audio> remaining;

        // Passes repeat while the last pass placed something, since each placement adds back old
        // minus new bytes. E.g. with 300 free, B (new 350, old 500) fails first; A (new 250, old
        // 400) fits and leaves 450; the next pass fits B and leaves 600.
        while (replacementRequired && tooExpensive.size() > 0) {
            remaining = new ArrayList<>();
            replacementRequired = false;
            // Put files that are ok
            for (Audio currentUnplacedAudio : tooExpensive) {
                File newFile = new File(currentUnplacedAudio.Value.getPath());
                EOFile existingAudio = mOldFat.get(currentUnplacedAudio.getOldValue().getAudioID());

                // The comparison is strict: a file exactly the size of the free space is refused.
                if (newFile.length() < spaceLeft) {
                    // There is enough room left
                    spaceLeft -= newFile.length();
                    spaceLeft += existingAudio.getSize();
                    usedByCurrentFAT.add(currentUnplacedAudio);
                    replacementRequired = true;
                } else {
                    remaining.add(currentUnplacedAudio);
                }
            }

            tooExpensive = new ArrayList<>(remaining);
        }

        // Files still left after the last useful pass mean there is not enough room.
        if (tooExpensive.size() > 0) {
            // There is no more room left
            sendProcessError(getProcessState(), ErrorType.FileSize);
            return;
        }

        // Sorts by ratio, ascending. Pairs where both ratios are 1 or more compare equal, and
        // Collections.sort is stable, so new files keep their relative order after files that
        // replace a smaller entry.
        Collections.sort(standardPlacement, new Comparator<Audio>() {
            @Override
            public int compare(Audio lhs, Audio rhs) {
                double val1 = audioRatios.get(lhs);
                double val2 = audioRatios.get(rhs);

                // No sort on huge numbers. Only below 100%
                if (!(val1 < 1 || val2 < 1)) {
                    return 0;
                }

                // Return the valid order
                return Double.compare(val1, val2);
            }
        });

        // Files are placed in sorted order. Each one subtracts its length and adds back its old
        // entry's size (0 if none). The first file that does not fit stops the process with
        // FileSize; later, smaller files are not tried.
        for (Audio a : standardPlacement) {
            File newFile = new File(a.Value.getPath());
            EOFile oldFile = mOldFat.get(a.getOldValue().getAudioID());
            long oldSize = 0;
            if (oldFile != null) {
                oldSize = oldFile.getSize();
            }

            if (newFile.length() < spaceLeft) {
                spaceLeft -= newFile.length();
                spaceLeft += oldSize;
                usedByCurrentFAT.add(a);
            } else {
                // There is no more room left
                sendProcessError(getProcessState(), ErrorType.FileSize);
                return;
            }
        }

        Log.d(TAG, "Comparaison listes : " + usedByCurrentFAT.size() + " - " + mAudioFiles.size());
        // The accepted list, including entries kept from the current FAT, becomes the upload list.
        mAudioFiles = usedByCurrentFAT;
        deleteFile();
    }

    /**
     * A FAT entry survives only if some Audio parameter's current value has a positive ID equal to
     * it. Every other entry is added to mToDelete and stacked as a DeleteFile command; all these
     * commands share one request ID.
     */
    private void deleteFile() {
        // Suppression des fichiers non utilisés par la fiche
        boolean alluse = true;
        resetstackedCommands();
        mRequestId = randomByte();

        HashMap<Integer, EOFile> newFat = new HashMap<>();
        for (int aId : mOldFat.keySet()) {
            EOFile aFat = mOldFat.get(aId);
            boolean found = false;
            for (int i = 0; mFiche.Parameters != null && i < mFiche.Parameters.size() && !found; i++) {
                if (mFiche.Parameters.get(i) instanceof Audio) {
                    Audio a = (Audio)mFiche.Parameters.get(i);
                    AudioFile newAudio = a.Value;
                    AudioFile oldAudio = a.getOldValue();
                    if (newAudio.getAudioID() > 0 && newAudio.getAudioID() == aId) {
                        found = true;
                    }
                }
            }
            if (!found) {
                mToDelete.add(aId);
                Log.d(TAG, aId + " Audio not used, to delete");
                alluse = false;
                EMP empSize = new EMP(EMP.Type.DeleteFile, EMP.Code.REQ, mRequestId);
                empSize.setEmpData(BytesTools.toBytes(aId));
                stackCommand(empSize);
            } else {

                Log.d(TAG, aId + " Audio used, to keep");
                newFat.put(aId, aFat);
            }
        }

        // mOldFat now holds only the kept entries.
        mOldFat = newFat;

        // If nothing needs deleting, uploads start at once. Otherwise the stacked deletes go out
        // in one PPP, and uploads wait for one ACK per delete in state 25.
        if (alluse) {
            sendFAT();
        } else {

            getProcessState().set(25, 100);
            StartTimer();

            Log.d(TAG, "Stack send delete items");
            PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, mStackedEMP);
            sendCommand(ppp);
            // The stack is cleared after sending, so later requests do not carry the delete
            // commands.
            resetstackedCommands(); // reset next stack

        }
    }

    /**
     * Moves to the next file in mAudioFiles and sends its write request, reading the whole file
     * into memory. When the list is exhausted, the sheet upload starts through lastFileSent. Each
     * audio upload ends through lastDataSent and idFileReceived, which calls back here for the
     * next file.
     */
    private void sendFAT() {
        InputStream is = null;
        StopTimer();
        mDynamiqueIndex++;
        if (mAudioFiles.size() > mDynamiqueIndex) {
            EOFile file = new EOFile();
            Audio audio = mAudioFiles.get(mDynamiqueIndex);
            try {
                Context context = AbstractApplication.getInstance();
                // get input stream
                is = new FileInputStream(audio.Value.getPath());
                byte[] data = new byte[is.available()];
                is.read(data);
                file.setData(data);
                file.setSize(data.length);
                file.setName(audio.Value.getName());

                int resourceId = context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName());
                // setDefaultValues with readAgain false only applies defaults that were not
                // applied before, so a user's REVERSE_FAT choice is kept.
                PreferenceManager.setDefaultValues(context, resourceId, false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                boolean reverse = prefs.getBoolean("REVERSE_FAT", false);


                Log.d(TAG, "Envoi du binaire " + file.getName() + " - WREQ");
                // The factory is built with the current request ID, and then a fresh ID tags the
                // WREQ that follows.
                mFileFactory = new EOFileFactory(0, file.getIdentifiant(), file.getName(), reverse, mRequestId, mCard.generation);
                mFileFactory.init(file.getData());
                mRequestId = randomByte();

                // Reference for notification
                FP previousDataFP = new FP(FP.Code.WREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0, (byte) 0x01, (byte) 0x00);
                // The declared length is the whole file size, not one chunk.
                previousDataFP.setLength(file.getData().length);

                StartTimer();
                ((EcritureFicheState) getProcessState()).FileName = file.getName();
                getProcessState().set(18, 100);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, previousDataFP);
                sendCommand(ppp);

            } catch (Exception ex) {
                // Error
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), ErrorType.Autre);
            } finally {
                // The stream is closed on every path; a failure to close is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        // Ignored
                    }
                }
            }
        } else {
            lastFileSent();
        }
    }

    /**
     * Builds and sends the next chunk on each FP ACK. After the last chunk the factory is null, so
     * the next ACK asks for the file's ID instead.
     */
    private void sendFATData() {
        StopTimer();
        if (mFileFactory == null) {
            // Send mRequestId done, Get ID
            lastDataSent();
        } else {
            try {
                Audio audio = mAudioFiles.get(mDynamiqueIndex);
                FP fp = mFileFactory.getDataNext(mRequestId);
                // The current retry count goes into the chunk's repetition field.
                fp.setRepetition((byte) retry);

                Log.d(TAG, "Envoi du binaire " + audio.Value.getName() + " - DATA " + mFileFactory.getOffset());
                StartTimer();

                int offset = 100;
                if (fp.getLast() == 0x01) {
                    mFileFactory = null;
                } else {
                    // Progress in percent of chunks sent, using integer division: offset 3 of 12
                    // chunks gives 25.
                    offset = mFileFactory.getOffset() * 100 / mFileFactory.getTrameNbr();
                }
                getProcessState().set(20, offset);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp);
                // Reference for notification
                sendCommand(ppp);
            } catch (Exception ex) {
                // Error
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }

        }
    }

    private void lastDataSent() {
        // Demande de ID File
        StopTimer();
        Log.d(TAG, "Demande ID File envoyé en cours...");
        // The ACK for this request moves state 22 to 23, and the RES reaches idFileReceived.
        mRequestId = randomByte();
        EMP empIdFile = new EMP(EMP.Type.LastFileID, EMP.Code.REQ, mRequestId);
        PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empIdFile);
        StartTimer();
        getProcessState().set(22, 100);
        sendCommand(ppp);
    }

    /**
     * Stores the 4-byte ID in the current audio value and moves on to the next file. deleteFile
     * compares FAT entries against this ID in later runs.
     */
    private void idFileReceived(EMP empResponse) {
        StopTimer();
        if (empResponse.getEmpData().length != 4) {
            Log.d(TAG, "Taille ID File non conforme");
            sendProcessError(getProcessState(), ErrorType.Autre);
            Log.d(TAG, "Envoi N-ACK Réception réponse version.");
            empResponse.setEmpCode(EMP.Code.NACK);
            PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empResponse);
            sendCommand(ppp);
            sendProcessError(getProcessState(), ErrorType.Autre);
        } else {
            Log.d(TAG, "Lecture ID File en cours...");
            Audio audio = mAudioFiles.get(mDynamiqueIndex);
            audio.Value.setAudioID(BytesTools.toInt32(empResponse.getEmpData()));
            FileUtils.positionAudioFile(audio.Value, null);
            Log.d(TAG, "Id File : " + audio.Value.getAudioID());
            sendFAT();
        }
    }

    /**
     * Once every file has been tried, skipped files are retried on their own while they are only
     * part of the list just sent. When none failed, or when every file in the list failed, the
     * sheet upload starts. E.g. 5 files with 2 skipped: those 2 are retried; if both fail again, 2
     * is not greater than 2, so the sheet is sent and they stay skipped.
     */
    private void lastFileSent() {
        // End
        StopTimer();
        if (mSkippedAudioFile.size() > 0 && mAudioFiles.size() > mSkippedAudioFile.size()) {
            // Il reste des fichiers dans la que l'on a pas essayé d'envoyé, j'engage ici uniquement les fichiers qui ont posé pb

            mAudioFiles.clear();
            mAudioFiles.addAll(mSkippedAudioFile);
            mSkippedAudioFile.clear();

            mDynamiqueIndex = -1;
            sendFAT();
        } else {
            Log.d(TAG, "Demande envoi Fiche...");
            try {
                Context context = AbstractApplication.getInstance();

                int resourceId = context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName());
                PreferenceManager.setDefaultValues(context, resourceId, false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                boolean reverse = prefs.getBoolean("REVERSE_FAT", false);


                mRequestId = randomByte();
                // The sheet is chunked like an audio file, but under the fixed FICHE_ID and
                // FICHE_NAME. Its bytes, signature included, come from the parameter mapper.
                mFileFactory = new EOFileFactory(mFiche.size(), EOFileFactory.FICHE_ID, EOFileFactory.FICHE_NAME, reverse, mRequestId, mCard.generation);
                mFileFactory.init(parametreDataMapper.toByteArray(mFiche.Parameters, mFiche.Signature));

                // The sixth WREQ argument is 0x00 here and 0x01 for audio files.
                FP previousDataFP = new FP(FP.Code.WREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0, (byte) 0x00, (byte) 0x00);
                previousDataFP.setLength(mFiche.size());

                StartTimer();
                getProcessState().set(26, 100);
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, previousDataFP);
                sendCommand(ppp);
            } catch (Exception ex) {
                // Error
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        }
    }

    /**
     * Sends the next sheet chunk on each FP ACK. Once the factory is null, the last chunk has been
     * acknowledged and the result is saved.
     */
    private void sendFicheData() {
        StopTimer();
        if (mFileFactory == null) {
            // DONE
            // Ecriture en base de la fiche
            long id = cardRepository.existCard(mac);
            // A negative value from existCard means no card is stored for this MAC yet, so one is
            // created.
            if (id < 0) {
                id = cardRepository.createCard(mac);
            }

            // Saves the written configuration. Then every audio value is marked done except the
            // skipped ones.
            configurationRepository.addConfiguration(id, mCard, mFiche, -1, -1, mUtilisateur);
            // Marquage des binaires envoyés / binaire en cours, uniquement à la fin du process
            FicheManager.markAllDoneExcept(mFiche, mSkippedAudioFile);

            // Inform if there were somethings
            if (mSkippedAudioFile.size() > 0) {
                // Skipped files are listed to the user by file name. The state is still 28, so
                // continuer resumes with the size check.
                Context context = AbstractApplication.getInstance();
                List<String> messages = new ArrayList<String>();
                int resourceId = context.getResources().getIdentifier("title_process_fileerrors", "string", context.getPackageName());
                messages.add(context.getResources().getString(resourceId));

                for (Audio a : mSkippedAudioFile) {
                    File f = new File(a.Value.getPath());
                    messages.add(f.getName());
                }

                // Prompt & Wait user action
                promptMessages(messages);

            } else {
                // Suite à la maj de la fiche envoi du total de ko qu'il reste sur la carte
                getProcessState().set(30, 100);
                // The size check runs again after the write, so the card's stored space figures
                // match the device.
                sizeFAT();
            }

        } else {
            try {
                FP fiche = mFileFactory.getDataNext(mRequestId);
                fiche.setRepetition((byte) retry);

                Log.d(TAG, "Envoi Fiche - DATA " + mFileFactory.getOffset());
                StartTimer();
                int offset = 100;
                if (fiche.getLast() == 0x01) {
                    mFileFactory = null;
                } else {
                    // Same progress rule as for audio chunks: offset times 100 divided by the
                    // chunk count.
                    offset = mFileFactory.getOffset() * 100 / mFileFactory.getTrameNbr();
                }
                getProcessState().set(28, offset);
                // Reference for notification
                PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fiche);
                sendCommand(ppp);
            } catch (Exception ex) {
                // Error
                Log.e(TAG, "Exception technique ", ex);
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        }
    }

    @Override
    protected void success() {
        // Without a beacon, the parent success runs at once.
        if (!mCard.getMymoveo().isPresent()) {
            super.success();
        } else {
            cleanMyMovEONames(mCard.getMymoveo().get());

            // Blank names are removed, the beacon is updated, and then it is read again by idble;
            // each beacon received replaces the card's. The parent success is called only from the
            // last callback of that second read. An error in either step reports a MyMovEO error
            // instead.
            updateMyMovEOBeacon.execute(
                    createdMyMovEOBeacon -> mCard.setMymoveo(Optional.fromNullable(createdMyMovEOBeacon)),
                    error -> sendProcessError(mState, ErrorType.MyMovEO),
                    () -> getMyMovEOByIdble.execute(
                            myMovEOBeaconUpdated -> mCard.setMymoveo(Optional.fromNullable(myMovEOBeaconUpdated)),
                            error -> sendProcessError(mState, ErrorType.MyMovEO),
                            () -> super.success(),
                            mCard.idble
                    ),
                    this.mCard.getMymoveo().get());
        }
    }

    /**
     * Removes names with no language or no label. It uses the iterator's remove so entries can be
     * dropped during the loop without a ConcurrentModificationException.
     */
    private void cleanMyMovEONames(MyMovEOBeacon myMovEOBeacon) {
        Iterator<MyMovEOName> it = myMovEOBeacon.getNoms().iterator();
        while (it.hasNext()) {
            MyMovEOName mn = it.next();
            if (StringUtils.isNullOrEmpty(mn.getLangue()) || StringUtils.isNullOrEmpty(mn.getLibelle())) {
                it.remove();
            }
        }
    }


    /**
     * Reports 37 states for progress handling, matching the highest state number set in this flow.
     */
    @Override
    public int stateCount() {
        return STATE_COUNT;
    }


}
