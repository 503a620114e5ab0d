package fr.zenbefen.blueeo.services.process.ecriturefiche.eo36;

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
import java.math.BigInteger;

import javax.inject.Inject;

public class EcritureFicheProcess extends EO36FicheProcess implements IEcritureFicheProcess {

    private static final String TAG = EcritureFicheProcess.class.getName();

    public static final String CHAINE_ANNONCE_CONFIGURATION = "IC0";
    public static final String CHAINE_EMPLACEMENT_MEMOIRE = "IF";

    @Inject
    CardRepository cardRepository;
    @Inject
    ConfigurationDataRepositoryProxy configurationRepository;

    private String mDataSent = "";
    private String mParametres = "";

    private int multipleTempo = 1;
    private int paramInx = 0;

    private PojoCarte mCard;

    public EcritureFicheProcess(final ProcessInjector injector, final Utilisateur user, final PojoCarte card) {
        super(injector, user, card);
        getApplicationComponent().inject(this);

        mCard = card;

        mState = new EcritureFicheState();
        getProcessState().addStepChangedListener(this);

        String profile = card.Profil;

        mFiche = card.Fiche;

        if ("2C".equals(profile)) {
            mType = 2;
        } else if ("14".equals(profile) || "24".equals(profile)) {
            mType = 1;
        } else if ("18".equals(profile) || "28".equals(profile)) {
            mType = 5;
        } else if ("30".equals(profile)) {
            mType = 9;
            multipleTempo = 2;
        }

    }

    @Override
    protected void connected() {
        StopTimer();
        try {
            mDataSent = StringUtils.getFicheConfiguration(mFiche,PojoCarte.Generation.EO36V2,mUtilisateur);

            try {
                Log.d(TAG, "EO36 TEMPO_APRES_CONNEXION Sleep...");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            Log.d(TAG, "Demande Paramètres EO36(C)");
            byte [] msg = "EP0>".getBytes();

            StartTimer();
            getProcessState().set(3, 100);

            sendRawData(msg);
        } catch (FicheFormatException e) {
            Log.e(TAG,"Erreur d'envoi de la Fiche",e);
            sendProcessError(getProcessState(), ErrorType.Autre,true);
        } catch (FileSizeException e) {
            sendProcessError(getProcessState(), ErrorType.FileSize,true);
        }
    }


    @Override
    public void OnDataReceived(final byte[] data, final int size) {


        switch ((int)getProcessState().get()) {
            case 3:
            case 4:
                OnParamsDataReceived(data, size);
                break;
            case 6:
            case 7:
                OnARReceived(data, size);
                break;
            default:
                Log.w(TAG,"DATA non attendu reçu");
                break;
        }
    }

    private void OnARReceived(final byte[] data, final int size) {
        byte [] stringData = new byte[size];
        BytesTools.copy(data,0,stringData,0,size);

        String ar;
        try {
            ar = new String(stringData, "ISO-8859-1");

            Log.d(TAG, "AR reçu : " + ar);
            if ("O".equals(ar)) {
                StopTimer();
                sendFiles();
            } else {
                sendProcessError(getProcessState(), ErrorType.Autre,true);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "err : ", e);
        }
    }

    private void OnParamsDataReceived(final byte[] data, final int size) {
        byte [] stringData = new byte[size];
        BytesTools.copy(data,0,stringData,0,size);
        String params;
        try {
            params = new String(stringData, "ISO-8859-1");

            if (params.length() > 0) {
                StopTimer();
                mParametres += params;
                getProcessState().set(4, 100);

            }

            if (mParametres.length() < 26) // Reception paramètres en plusieurs DATA
            {
                StartTimer();
            } else {
                mParametres = mParametres.substring(0, 26);
                Log.d(TAG, "Paramètres reçus : " + mParametres + "(" + mParametres.length() + ")");


                try {
                    Log.d(TAG, "EO36 TEMPO_APRES_COMMANDE Sleep...");
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }

                if (mFiche.extra != null &&
                        mParametres.substring(0, 8).equalsIgnoreCase(mFiche.extra.toString().substring(0, 8))) {
                    // Calcul CRC
                    Log.v(TAG, "Calcul CRC");
                    String res = StringUtils.crc(mDataSent);

                    BigInteger bi = new BigInteger(res, 16);
                    Log.d(TAG, "CRC result : " + bi);
                    Log.d(TAG, "Annonce Config EO36(C)");
                    byte[] msg = (CHAINE_ANNONCE_CONFIGURATION + bi.toString() + ">").getBytes();
                    getProcessState().set(5, 100);
                    sendRawData(msg);

                    try {
                        Log.d(TAG, "EO36 TEMPO_APRES_COMMANDE Sleep...");
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }

                    long id = cardRepository.existCard(mCard.Id);
                    if (id < 0) {
                        id = cardRepository.createCard(mCard.Id);
                    }

                    configurationRepository.addConfiguration(id, mCard, mFiche, -1.0, -1.0, mUtilisateur);
                    Log.d(TAG, "Envoi Config EO36(C)");
                    Log.d(TAG, mDataSent);
                    byte[] configData = mDataSent.getBytes("ISO-8859-1");
                    StartTimer();
                    getProcessState().set(6, 100);
                    sendRawData(configData);
                } else {
                    sendProcessError(getProcessState(), ErrorType.HardSwitchChanged,true);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "err : ", e);
        }
    }

    private void sendFiles() {
        getProcessState().set(7, 0);
        for (int inx = paramInx; inx < mFiche.Signature.size(); inx++) {
            Descriptor descriptor = (Descriptor) mFiche.Signature.get(inx);
            if (descriptor.getClassOf() instanceof Audio) {
                Audio audio = (Audio) descriptor.getClassOf();
                Audio paramaudio = (Audio) mFiche.Parameters.get(inx);
                if (!StringUtils.isNullOrEmpty(paramaudio.Value.getPath())) {
                    File f = new File(paramaudio.Value.getPath());

                    paramInx = inx+1;

                    try {
                        Log.d(TAG, "EO36 TEMPO_APRES_COMMANDE * " + multipleTempo + " Sleep...");
                        Thread.sleep(1500 * multipleTempo);
                    } catch (InterruptedException e) {
                    }

                    Log.d(TAG, "Envoi de l'emplacement mémoire");
                    String msg = CHAINE_EMPLACEMENT_MEMOIRE + getMemoryEntry( audio.Value.getAudioID()) + ">";
                    byte[] data = msg.getBytes();
                    sendRawData(data);

                    try {
                        Log.d(TAG, "EO36 TEMPO_APRES_COMMANDE * " + multipleTempo + " Sleep...");
                        Thread.sleep(1500 * multipleTempo);
                    } catch (InterruptedException e) {
                    }

                    InputStream in = null;
                    try {
                        try {
                            Log.d(TAG, "EO36 TEMPO_AVANT_FICHIER  * " + multipleTempo + " Sleep...");
                            Thread.sleep(2000 * multipleTempo);
                            Log.d(TAG, "Envoi du fichier");
                            int total = 0;
                            byte[] buffer = new byte[1024];
                            in = new FileInputStream(f);
                            int size;
                            while ((size = in.read(buffer)) != -1) {
                                total += size;
                                byte[] b;
                                if (size != 1024) {
                                    b = new byte[size];
                                    BytesTools.copy(buffer, 0, b, 0, size);
                                } else {
                                    b = buffer;
                                }
                                Log.d(TAG, "data envoyé " + total);
                                sendRawData(b);
                                double p = (total * 100) / f.length();
                                getProcessState().set(7, (int) p);
                                Thread.sleep(130 * multipleTempo);
                            }

                            Log.d(TAG, "EO36 TEMPO_APRES_FICHIER * " + multipleTempo + " Sleep...");
                            Thread.sleep(2000 * multipleTempo);
                            Log.d(TAG, "fichier envoyé");
                            StartTimer();

                        } catch (InterruptedException e) {
                            Log.e(TAG, "Echec Envoi du fichier", e);
                            sendProcessError(getProcessState(), ErrorType.Autre,true);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Echec Envoi du fichier", e);
                            sendProcessError(getProcessState(), ErrorType.Autre,true);
                        } catch (IOException e) {
                            Log.e(TAG, "Echec Envoi du fichier", e);
                            sendProcessError(getProcessState(), ErrorType.Autre,true);
                        }
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    return;
                }

            }
        }
        FicheManager.markAllDone(mFiche);

        if (processEventListeners != null) {
            for (int i = 0; i < processEventListeners.size(); i++) {
                processEventListeners.get(i).onSucceed();
            }
        }

        Dispose();
    }

    public static String getMemoryEntry(int param) {
        Log.d(TAG, "Emplacement demandé : " + param);

        String outChar = "";
        if (param == 0) {
            outChar = String.valueOf('\0');
        } else if (param == 1) {
            outChar = String.valueOf('\u0001');
        } else if (param == 2) {
            outChar = String.valueOf('\u0002');
        } else if (param == 3) {
            outChar = String.valueOf('\u0003');
        } else if (param == 4) {
            outChar = String.valueOf('\u0004');
        } else if (param == 5) {
            outChar = String.valueOf('\u0005');
        } else if (param == 6) {
            outChar = String.valueOf('\u0006');
        } else if (param == 7) {
            outChar = String.valueOf('\u0007');
        } else if (param == 8) {
            outChar = String.valueOf('\b');
        } else if (param == 9) {
            outChar = String.valueOf('\t');
        } else if (param == 10) {
            outChar = String.valueOf('\n');
        } else if (param == 11) {
            outChar = String.valueOf('\u000b');
        } else if (param == 12) {
            outChar = String.valueOf('\f');
        } else if (param == 13) {
            outChar = String.valueOf('\r');
        } else if (param == 14) {
            outChar = String.valueOf('\u000e');
        } else if (param == 15) {
            outChar = String.valueOf('\u000f');
        } else if (param == 16) {
            outChar = String.valueOf('\u0010');
        } else if (param == 17) {
            outChar = String.valueOf('\u0011');
        } else if (param == 18) {
            outChar = String.valueOf('\u0012');
        } else if (param == 19) {
            outChar = String.valueOf('\u0013');
        } else if (param == 20) {
            outChar = String.valueOf('\u0014');
        } else if (param == 21) {
            outChar = String.valueOf('\u0015');
        } else if (param == 22) {
            outChar = String.valueOf('\u0016');
        } else if (param == 23) {
            outChar = String.valueOf('\u0017');
        } else if (param == 24) {
            outChar = String.valueOf('\u0018');
        } else if (param == 25) {
            outChar = String.valueOf('\u0019');
        } else if (param == 26) {
            outChar = String.valueOf('\u001a');
        } else if (param == 27) {
            outChar = String.valueOf('\u001b');
        } else if (param == 28) {
            outChar = String.valueOf('\u001c');
        } else if (param == 29) {
            outChar = String.valueOf('\u001d');
        } else if (param == 30) {
            outChar = String.valueOf('\u001e');
        } else if (param == 31) {
            outChar = String.valueOf('\u001f');
        } else if (param == 32) {
            outChar = String.valueOf(' ');
        } else if (param == 33) {
            outChar = String.valueOf('!');
        } else if (param == 34) {
            outChar = String.valueOf('"');
        } else if (param == 35) {
            outChar = String.valueOf('#');
        }
        Log.d(TAG, "Emplacement de sortie : " + outChar);

        return outChar;
    }

    @Override
    public int stateCount() {
        return 7;
    }
}
