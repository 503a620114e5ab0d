/*
 * Downloads an audio file from the card through FP frames and writes one chunk to a local file for
 * each DATA frame. The constructor prepares the file in the same way as the EO36 variant.
 * initProcess sends an FP read request built from the file name and audio ID inside a PPP
 * broadcast frame, and moves to DEMANDE_FAT. The card's FP ACK moves the state to DEMANDE_FAT_ACK.
 * From then on each FP DATA frame is written and acknowledged, until the frame marked last closes
 * the file and reports success. An EMP error ends the download as an error, or as a success for
 * one error code outside the request steps.
 */
package fr.zenbefen.blueeo.services.process.download.eoplus;

import android.util.Log;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.download.IDownload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Téléchargement d'un fichier depuis la carte, trames FP
 */
public class DownloadProcess extends fr.zenbefen.blueeo.services.process.Process implements IDownload {

    private static final String TAG = DownloadProcess.class
            .getName();

    private FileOutputStream out = null;

    // Génération de la carte EOP
    private PojoCarte.Generation mGeneration;

    // Chemin de téléchargement du fichier
    private File mDirectory;
    // Fichier à télécharger
    private AudioFile mAudioFile;

    public DownloadProcess(ProcessInjector listener, AudioFile audioFile, File dir, Utilisateur user,
                           PojoCarte card) {
        // No Access object is passed to the base class here.
        super(listener, user, card, null);

        mGeneration = card.generation;
        mAudioFile = audioFile;
        mDirectory = dir;

        mState = new DownloadState();
        getProcessState().addStepChangedListener(this);

        // EOPLUS cards get .trm and every other generation gets .mp3.
        String extension = ".mp3";
        if (mGeneration == PojoCarte.Generation.EOPLUS)
            extension = ".trm";

        if (!mDirectory.exists())
            mDirectory.mkdirs();

        // Any earlier file with this name is deleted and recreated empty. If opening fails, the
        // error is reported and out stays null.
        File file = new File(mDirectory, mAudioFile.getName() + extension);
        if (file.exists())
            file.delete();
        try {
            boolean created = file.createNewFile();
            Log.v(TAG, "createNewFile " + created);
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IO Exception", e);
            sendProcessError(getProcessState(), ErrorType.Autre);
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }

    }

    @Override
    public void OnFPACKReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        // An ACK is acted on only while the answer to the read request is awaited; any later ACK
        // is logged and ignored.
        if (getProcessState().get() == DownloadState.DEMANDE_FAT)
            ackReceived();
        else
            Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
    }

    @Override
    public void OnEMPERRReceived(EMP emp) {

        switch ((int) getProcessState().get()) {

            // During the request and transfer steps, any EMP error aborts the download with
            // ErrorType.Autre.
            case DownloadState.DEMANDE_FAT:
            case DownloadState.DEMANDE_FAT_ACK:
            case DownloadState.DEMANDE_FAT_DATA:
                sendProcessError(getProcessState(), ErrorType.Autre);
                break;

            default:
                // Outside those steps the first EMP data byte decides the outcome: 0x22 ends the
                // process as a success, and any other code goes to the base class.
                byte errorCode = emp.getEmpData()[0];
                if (errorCode == 0x22)
                    success();
                else
                    super.OnEMPERRReceived(emp);
                break;

        }

    }

    @Override
    public void OnFPDATAReceived(FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");
        // DATA frames are written only after the request has been acknowledged; earlier frames are
        // logged with their identifier and dropped.
        if (getProcessState().get() == DownloadState.DEMANDE_FAT_ACK)
            receiveFile(fp);
        else {
            byte[] id = new byte[]{fp.getIdentifier()};
            Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(id)
                    + "), Etat en cours " + getProcessState());

        }
    }

    /**
     * Acts only in DEMANDE_FAT. Restarting the timer gives the wait for the first DATA frame a
     * full timeout, then the acknowledgement is recorded in the state.
     */
    private void ackReceived() {
        if (getProcessState().get() == DownloadState.DEMANDE_FAT) {
            StopTimer();
            StartTimer();
            getProcessState().set(DownloadState.DEMANDE_FAT_ACK, 100);
        }
    }

    @Override
    protected void initProcess() {

        StopTimer();

        Log.d(TAG, "Envoi Demande binaire " + mAudioFile.getName() + "...");

        // Génération d'un ID de message pseudo-aléatoire
        mRequestId = randomByte();

        try {

            // The request uses code RREQ, the random request ID, the EOFileFactory nomenclature
            // for this name and audio ID, and zero for the three remaining numeric fields.
            FP fp = new FP(FP.Code.RREQ, mRequestId, EOFileFactory.getNomenclature(
                    mAudioFile.getName(), BytesTools.toBytes(mAudioFile.getAudioID())), (short) 0,
                    (byte) 0, (byte) 0);

            // The timer and DEMANDE_FAT are set before sending, so OnFPACKReceived finds the
            // expected state however fast the card replies.
            StartTimer();
            getProcessState().set(DownloadState.DEMANDE_FAT, 100);
            sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception technique", e);
            // An encoding failure while building the name aborts the download before anything is
            // sent.
            sendProcessError(getProcessState(), ErrorType.Autre);
        }

    }

    private void receiveFile(FP fp) {

        // Stops the timer covering this frame; it is restarted below only if more frames follow.
        StopTimer();

        Log.d(TAG, "***********************************************");
        Log.d(TAG, "***********************************************");
        Log.d(TAG, "Réception DATA offset " + (int) fp.getOffset());

        try {

            // Chunks are appended in arrival order; the offset is only logged and is not used to
            // place the data.
            out.write(fp.getData());
            // The received frame itself is sent back with its code changed to ACK, so its other
            // fields go back to the card unchanged.
            fp.setCode(FP.Code.ACK);
            Log.d(TAG, "Send ACK offset " + (int) fp.getOffset());
            sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));

            // Any value of getLast other than 1 means more chunks follow. The ACK is sent before
            // this check, so the final chunk is acknowledged too.
            if (fp.getLast() != 1) {
                StartTimer();
            } else {
                out.flush();
                out.close();
                success();
            }

        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            try {
                // A close failure is ignored so that the original write error is still reported.
                out.close();
            } catch (IOException ignored) {
            }
            sendProcessError(getProcessState(), ErrorType.Autre);
        }
    }

    @Override
    public int stateCount() {
        // Eight is DEMANDE_FAT_DATA, the highest constant of DownloadState.
        return 8;
    }

}
