/*
 * Downloads one audio file from a card and writes it to a local file. The constructor creates an
 * empty output file and opens `out`. `initProcess` then sends an FP RREQ and sets the state to
 * `DEMANDE_FAT`. An FP ACK in that state moves the process to `DEMANDE_FAT_ACK`. Each FP DATA in
 * `DEMANDE_FAT_ACK` is appended to `out` until the frame marked last closes the file and reports
 * success. The response timer is restarted at each step, and any error during the request phases
 * aborts the process.
 */
package fr.zenbefen.blueeo.services.process.download.navigueohifi;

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
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.download.IDownload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DownloadProcess extends Process implements IDownload {

    private static final String TAG = DownloadProcess.class.getName();

    /**
     * Stays null if the constructor could not open the file; otherwise stays open across chunks
     * until the last chunk or a write failure closes it.
     */
    private FileOutputStream out = null;
    private AudioFile mAudioFile;
    private File mDirectory;
    private PojoCarte.Generation mGeneration;

    public DownloadProcess(ProcessInjector injector, final AudioFile audioFile, final File directory, final Utilisateur user, final PojoCarte card) {
        super(injector, user, card, null);

        mGeneration = card.generation;

        mAudioFile = audioFile;
        mDirectory = directory;

        // Installs the download step ids, then registers this process for their step changes.
        mState = new DownloadState();
        getProcessState().addStepChangedListener(this);

        // EOPLUS cards get ".trm" and every other generation ".mp3"; e.g. audio "A" on EOPLUS is
        // written to "A.trm".
        String extension = ".mp3";
        if (mGeneration == PojoCarte.Generation.EOPLUS) {
            extension = ".trm";
        }

        if (!mDirectory.exists()) {
            mDirectory.mkdirs();
        }

        File file = new File(mDirectory, audioFile.getName() + extension);

        // Removes any earlier download so the new file starts empty.
        if (file.exists()) {
            file.delete();
        }
        try {
            boolean createNewFile = file.createNewFile();
            Log.v(TAG, "createNewFile " + createNewFile);
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IO Exception", e);
            // On failure the error is reported and `out` keeps its null value.
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    @Override
    public void OnFPACKReceived(final FP fp) {
        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
        // An ACK counts only right after the RREQ; in any other state it is logged and ignored.
        if (getProcessState().get() == DownloadState.DEMANDE_FAT) {
            this.ackReceived();
        } else {
            Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
        }

    }

    @Override
    public void OnEMPERRReceived(final EMP emp) {
        // During the three request steps any EMP error aborts with Autre. In other states, a first
        // data byte of 0x22 is handled as success, and any other value goes to the base handler.
        switch ((int)getProcessState().get()) {
            case DownloadState.DEMANDE_FAT:
            case DownloadState.DEMANDE_FAT_ACK:
            case DownloadState.DEMANDE_FAT_DATA:
                this.sendProcessError(getProcessState(), ErrorType.Autre);
                break;

            default:
                if (emp.getEmpData()[0] == (byte)0x22) {
                    success();
                }
                else {
                    super.OnEMPERRReceived(emp);
                }
                break;
        }

    }

    @Override
    public void OnFPDATAReceived(final FP fp) {

        Log.d(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");

        // All chunks arrive while the state stays `DEMANDE_FAT_ACK`; DATA in any other state is
        // only logged.
        if (getProcessState().get() == DownloadState.DEMANDE_FAT_ACK) {
            this.receiveFile(fp);
        } else {
            byte[] identifier = new byte[1];
            identifier[0] = fp.getIdentifier();
            Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(identifier) + "), Etat en cours " + getProcessState());
        }

    }

    private void ackReceived() {
        if (getProcessState().get() == DownloadState.DEMANDE_FAT) {
            // Restarts the timeout so it counts from the ACK while the first chunk is awaited.
            StopTimer();
            StartTimer();
            getProcessState().set(DownloadState.DEMANDE_FAT_ACK, 100);
        }
    }


    @Override
    protected void initProcess() {
        StopTimer();
        Log.d(TAG, "Envoi Demande binaire " + mAudioFile.getName() + "...");
        // A fresh random request id is carried in the RREQ frame.
        this.mRequestId = this.randomByte();

        try {
            FP fp;

                // The file is named by a nomenclature built from the audio name and the audio ID
                // bytes, with a zero offset and two zero byte fields.
                fp = new FP(
                        FP.Code.RREQ, this.mRequestId,
                        EOFileFactory.getNomenclature(mAudioFile.getName(), BytesTools.toBytes(mAudioFile.getAudioID())),
                        (short) 0, (byte) 0, (byte) 0
                );


            // Timer and state are set before sending, so a reply that arrives quickly is matched
            // against `DEMANDE_FAT`.
            StartTimer();
            getProcessState().set(DownloadState.DEMANDE_FAT, 100);
            // Sent to the broadcast address with the card's security code.
            this.sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception technique", e);
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    private void receiveFile(final FP fp) {
        // Each chunk stops the timer, which restarts only if more chunks follow; `getLast() == 1`
        // ends the transfer.
        this.StopTimer();
        Log.d(TAG, "***********************************************");
        Log.d(TAG, "***********************************************");
        Log.d(TAG, "Réception DATA offset " + (int) fp.getOffset());
        try {
            // Chunks are appended in arrival order; the frame offset is only logged.
            out.write(fp.getData());
            if (fp.getLast() != 1) {
                this.StartTimer();
            } else {
                out.flush();
                out.close();
                success();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            // Releases the file handle before the error is reported.
            try {
                out.close();
            } catch (IOException closeException) {
                Log.e(TAG, "IO Exception", closeException);
            }
            sendProcessError(getProcessState(), Process.ErrorType.Autre);
        }
    }

    @Override
    public int stateCount() {
        // Matches the highest step id, `DEMANDE_FAT_DATA` (8).
        return 8;
    }
}
