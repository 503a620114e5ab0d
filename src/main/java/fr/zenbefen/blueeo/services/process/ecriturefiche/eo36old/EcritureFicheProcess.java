package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old;

import android.util.Log;

import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.exceptions.FileSizeException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.process.EO36FicheProcess;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.ecriturefiche.IEcritureFicheProcess;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.inject.Inject;

/**
 * Handle the process of writing a record on EO36 for version v1
 *
 */
public class EcritureFicheProcess extends EO36FicheProcess implements IEcritureFicheProcess {

    private final static String TAG = EcritureFicheProcess.class.getName();
    private PojoCarte mCard;
    public String mac = "";

    @Inject
    CardRepository cardRepository;

    @Inject
    ConfigurationDataRepositoryProxy configurationRepository;

    private String mDataReceived = "";
    private String mDataSent = "";

    public static final String CHAINE_DEMANDE_CONFIGURATION = "<\u0006>";

    public EcritureFicheProcess(ProcessInjector processInjector, Utilisateur utilisateur, PojoCarte v1Card) {
        super(processInjector, utilisateur, v1Card);
        getApplicationComponent().inject(this);
        this.mac = v1Card.Id;
        this.mCard = v1Card;
        mState = new EcritureFicheState();
        getProcessState().addStepChangedListener(this);

        String profil = v1Card.Profil;
        mFiche = v1Card.Fiche;

        // Profil "20" : eo20, profil "10" : p10
        if ("20".equals(profil)) {
            mType = 4;
        } else if ("10".equals(profil)) {
            mType = 1;
        }

    }

    /**
     * Début de la demande d'écriture de fiche
     */
    @Override
    protected void connected() {

        StopTimer(); // L'ouverture suppose que tout va se passer bien

        // Générer la chaine de config
        try {

            try {

                mDataSent =  StringUtils.getFicheConfiguration(mFiche, PojoCarte.Generation.EO36V1, mUtilisateur);

            } catch (FileSizeException e) {
                sendProcessError(getProcessState(), ErrorType.FileSize, true);
                return;
            }

            Log.d(TAG, "Configuration envoyée : " + mDataSent);

            // envoyer la chaine de config
            byte[] toSend = mDataSent.replaceAll("%", "").getBytes("ISO-8859-1");
            getProcessState().set(EcritureFicheState.ENVOI_CONFIG, 100);
            sendRawData(toSend);

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {}

            // L'ajoute dans la persistance et l'associer à la carte
            long cardId = cardRepository.existCard(mac);
            if (cardId < 0) {
                cardId = cardRepository.createCard(mac);
            }
            configurationRepository.addConfiguration(cardId, mCard, mFiche, -1, -1, mUtilisateur);

            getProcessState().set(EcritureFicheState.ENVOI_MP3, 0);

            for (int i = 0 ; i < mFiche.Signature.size(); i++) {

                Descriptor descriptor = (Descriptor) mFiche.Signature.get(i);

                if (descriptor.getClassOf() instanceof Audio) {

                    Audio audioDescriptor = (Audio) descriptor.getClassOf();

                    Audio audioParam = ((Audio) (mFiche.Parameters.get(i)));

                    // Verifier que le parametre a un fichier associé puis l'envoyer sur la croix
                    if (!StringUtils.isNullOrEmpty(audioParam.Value.getPath())) {

                        File ficMp3 = new File(audioParam.Value.getPath());

                        Log.v(TAG, "Envoi de l'emplacement mémoire");

                        int audioId = audioDescriptor.Value.getAudioID();
                        String memoryEntry = getMemoryEntry(audioId);
                        toSend = ("$" + memoryEntry + ">").getBytes();
                        sendRawData(toSend);

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {}

                        // envoi du fichier
                        Log.d(TAG, "Envoi du fichier " + ficMp3.getName());

                        InputStream in = null;

                        try {

                            Thread.sleep(2000); // cela permet de laisser un délai pour la définition de l'emplacement mémoire avant d'envoyer le fichier...

                            byte[] buff = new byte[1024];
                            int data_send = 0; // pour contrôler le flux et le datas d'un fichier de plus de 1024 octets

                            in = new FileInputStream(ficMp3);

                            while (true) {

                                int bytesRead = in.read(buff);

                                if (bytesRead == -1)
                                    break; // no more data in stream

                                data_send += bytesRead;

                                byte[] tosend = null;

                                if (bytesRead != buff.length) {
                                    tosend = new byte[bytesRead];
                                    BytesTools.copy(buff, 0, tosend, 0, bytesRead);
                                } else {
                                    tosend = buff;
                                }
                                Log.d(TAG, "data envoyé " + data_send);

                                double sentRatio = (double) (data_send * 100 / ficMp3.length());
                                sendRawData(tosend);
                                getProcessState().set(EcritureFicheState.ENVOI_MP3, (int) sentRatio);
                            }

                            Thread.sleep(2000);

                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {}

                        } catch (InterruptedException e) {
                            Log.w(TAG, "Echec Tempo après fichier");
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Echec Envoi du fichier", e);
                            sendProcessError(getProcessState(), ErrorType.Autre, true);
                            return;
                        } catch (IOException e) {
                            Log.e(TAG, "Echec Envoi du fichier", e);
                            sendProcessError(getProcessState(), ErrorType.Autre, true);
                            return;
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.w(TAG, "Echec Tempo après commander");
            }

            // une chaine de demande pour avoir X données
            Log.v(TAG, "Demande configuration");
            toSend = CHAINE_DEMANDE_CONFIGURATION.getBytes();
            StartTimer();
            getProcessState().set(EcritureFicheState.DEMANDE_CONFIG, 100);
            sendRawData(toSend);

        } catch (FicheFormatException e) {
            Log.e(TAG, "Erreur d'envoi de la Fiche", e);
            sendProcessError(getProcessState(), ErrorType.Autre, true);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Erreur d'envoi de la Fiche", e);
            sendProcessError(getProcessState(), ErrorType.Autre, true);
        }
    }



    @Override
    public void OnDataReceived(byte[] raw, int length) {

        byte[] newByte = new byte[length];
        BytesTools.copy(raw, 0, newByte, 0, length);

        switch ((int) getProcessState().get()) {

            case EcritureFicheState.DEMANDE_CONFIG:
            case EcritureFicheState.RECEPTION_CONFIG:

                // C'est un retour possible => Arrêter le time out.
                String str;

                // Attendre jusqu'a une fin de donnée signifiant une fin de retour.
                try {
                    StopTimer();

                    str = new String(newByte, "ISO-8859-1");
                    Log.d(TAG, "receiving : " + str);

                    if (str.startsWith("^")) {
                        getProcessState().set(EcritureFicheState.RECEPTION_CONFIG, 100);
                        mDataReceived = str;
                    } else {
                        if (mDataReceived.startsWith("^"))
                            mDataReceived += str;
                    }

                    Log.d(TAG, "total received : " + mDataReceived);

                    if (mDataReceived.startsWith("^") && mDataReceived.endsWith(">"))  // La chaine commence par ^ et termine par >
                        terminer();
                    else
                        StartTimer();

                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "err : ", e);
                }

                break;

            case EcritureFicheState.ENVOI_CONFIG:

                break;
        }
    }

    /**
     * Finalisation - Comparer les chaines envoyés et reçu
     *
     */
    private void terminer() {

        if (mDataSent.equals(mDataReceived)) {
            FicheManager.markAllDone(mFiche);

            // Notifier les listener.
            for (int i = 0; processEventListeners != null &&
                    i < processEventListeners.size(); i++) {
                processEventListeners.get(i).onSucceed();
            }
            Dispose();
        } else {
            sendProcessError(getProcessState(), ErrorType.Autre, true);
        }
    }

    /**
     * Obtenir l'emplacement mémoire à partir de l'id de l'audio dans la fiche
     * @param audioID le numéro de la parole dans la fiche
     * @return l'emplacement mémoire sur la croix
     */
    public static String getMemoryEntry(int audioID) {

        String entry = "";

        Log.d(TAG, "Emplacement demandé : " + audioID);

        if (audioID == 0)
            entry = String.valueOf((char) 0);
        else if (audioID == 1)
            entry = String.valueOf((char) 1);
        else if (audioID == 2)
            entry = String.valueOf((char) 2);
        else if (audioID == 3)
            entry = String.valueOf((char) 3);
        else if (audioID == 4)
            entry = String.valueOf((char) 4);
        else if (audioID == 5)
            entry = String.valueOf((char) 5);
        else if (audioID == 6)
            entry = String.valueOf((char) 6);
        else if (audioID == 7)
            entry = String.valueOf((char) 7);
        else if (audioID == 8)
            entry = String.valueOf((char) 8);
        else if (audioID == 9)
            entry = String.valueOf((char) 9);
        else if (audioID == 10)
            entry = String.valueOf((char) 10);
        else if (audioID == 11)
            entry = String.valueOf((char) 11);
        else if (audioID == 12)
            entry = String.valueOf((char) 12);
        else if (audioID == 13)
            entry = String.valueOf((char) 13);
        else if (audioID == 14)
            entry = String.valueOf((char) 14);
        else if (audioID == 15)
            entry = String.valueOf((char) 15);
        else if (audioID == 16)
            entry = String.valueOf((char) 16);
        else if (audioID == 17)
            entry = String.valueOf((char) 17);
        else if (audioID == 18)
            entry = String.valueOf((char) 18);
        else if (audioID == 19)
            entry = String.valueOf((char) 19);
        else if (audioID == 20)
            entry = String.valueOf((char) 20);
        else if (audioID == 21)
            entry = String.valueOf((char) 21);
        else if (audioID == 22)
            entry = String.valueOf((char) 22);
        else if (audioID == 23)
            entry = String.valueOf((char) 23);
        else if (audioID == 24)
            entry = String.valueOf((char) 24);
        else if (audioID == 25)
            entry = String.valueOf((char) 25);
        else if (audioID == 26)
            entry = String.valueOf((char) 26);
        else if (audioID == 27)
            entry = String.valueOf((char) 27);
        else if (audioID == 28)
            entry = String.valueOf((char) 28);
        else if (audioID == 29)
            entry = String.valueOf((char) 29);
        else if (audioID == 30)
            entry = String.valueOf((char) 30);
        else if (audioID == 31)
            entry = String.valueOf((char) 31);
        else if (audioID == 32)
            entry = String.valueOf((char) 32);
        else if (audioID == 33)
            entry = String.valueOf((char) 33);
        else if (audioID == 34)
            entry = String.valueOf((char) 34);
        else if (audioID == 35)
            entry = String.valueOf((char) 35);

        Log.d(TAG, "Emplacement de sortie : " + entry);
        return entry;
    }

    @Override
    public int stateCount() {
        return 6;
    }
}
