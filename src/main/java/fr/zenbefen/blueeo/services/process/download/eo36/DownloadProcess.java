/*
 * Downloads an audio file from an EO36 card as a raw byte stream into a local file. The
 * constructor creates the directory, replaces any file with the same name and opens an output
 * stream on it. Once connected, the process sends the text request EF, then the memory entry, then
 * '>', as raw bytes. Each received chunk is appended until the byte count reaches the expected
 * size, which closes the file and reports success. Errors while opening, sending or writing report
 * ErrorType.Autre, closing the stream where one is open.
 */
package fr.zenbefen.blueeo.services.process.download.eo36;

import android.util.Log;

import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.process.EO36Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.download.eoplus.DownloadState;
import fr.zenbefen.blueeo.services.process.ecriturefiche.eo36.EcritureFicheProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Téléchargement d'un fichier depuis la carte
 */
public class DownloadProcess extends EO36Process {

    private static final String TAG = DownloadProcess.class.getName();

    /**
     * Prefix of the text request; the memory entry of the audio ID and a closing '>' follow it.
     */
    public final String CHAINE_DEMANDE_FICHIER = "EF";

    /**
     * Expected total length in bytes; the file is closed once mProgress reaches it.
     */
    private int mSize;
    /**
     * Stays null if the file could not be opened in the constructor, which is why closeOut checks
     * for null.
     */
    private FileOutputStream out = null;
    private int mProgress = 0;

    // Chemin de téléchargement du fichier
    private File mDirectory;
    // Fichier à télécharger
    private AudioFile mAudioFile;
    // Génération de la carte EOP
    private PojoCarte.Generation mGeneration;

    public DownloadProcess(ProcessInjector listener, AudioFile audioFile, int size, File dir,
                           Utilisateur user, PojoCarte card) {
        super(listener, user, card);
        mSize = size;
        mGeneration = card.generation;
        mAudioFile = audioFile;
        mDirectory = dir;
        if (!mDirectory.exists())
            mDirectory.mkdirs();

        mState = new DownloadState();
        getProcessState().addStepChangedListener(this);

        // EOPLUS cards get the .trm extension and every other generation gets .mp3.
        String extension = ".mp3";
        if (mGeneration == PojoCarte.Generation.EOPLUS)
            extension = ".trm";

        File file = new File(mDirectory, mAudioFile.getName() + extension);
        // An existing file with this name is deleted and recreated empty before the stream is
        // opened on it.
        if (file.exists())
            file.delete();
        try {
            boolean created = file.createNewFile();
            Log.v(TAG, "createNewFile " + created);
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IO Exception", e);
            // The error is reported, but construction still completes, with out left null.
            sendProcessError(getProcessState(), ErrorType.Autre);
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            sendProcessError(getProcessState(), ErrorType.Autre);
        }

    }

    @Override
    protected void connected() {

        // No timer is restarted here; OnDataReceived stops it again on each chunk.
        StopTimer();

        try {
            // Temporisation avant la demande
            try {
                // Waits one second before the request; an interruption only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            Log.d(TAG, "Envoi Demande binaire " + mAudioFile.getName() + "...");

            // Demande binaire : EF+num entrée mémoire+>

            try {

                // Example: if getMemoryEntry returned "12", the request would be "EF12>".
                String dec = CHAINE_DEMANDE_FICHIER + EcritureFicheProcess.getMemoryEntry(mAudioFile.getAudioID()) + '>';
                // The string's own length is passed as the byte count, so the request holds
                // exactly these characters.
                final byte[] data = BytesTools.toBytes(dec, dec.length());

                sendRawData(data);
            } catch (Exception e) {
                Log.e(TAG, "Exception technique", e);
                // The stream is closed here because nothing more will be received for this
                // request.
                closeOut();
                sendProcessError(getProcessState(), ErrorType.Autre);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erreur d'envoi de la Fiche", e);
            // Unlike the inner handler, this one passes an extra true flag to sendProcessError.
            sendProcessError(getProcessState(), ErrorType.Autre, true);
        }

    }

    @Override
    public void OnDataReceived(byte[] data, int len) {

        StopTimer();
        try {
            out.write(data, 0, len);
            // Example: with mSize 1000, chunks of 512 and 488 bytes bring mProgress to 512 and
            // then 1000, and the second chunk closes the file. A chunk that goes past the size
            // also ends the download, because the test is >=.
            mProgress += len;
            Log.d(TAG, "Réception DATA " + mProgress + " / " + mSize + " L = " + len);
            if (mProgress >= mSize) {
                out.close();
                success(false);
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
            closeOut();
            sendProcessError(getProcessState(), ErrorType.Autre);
        }

    }

    /**
     * Closes the stream only if it was opened and logs any close failure instead of throwing, so
     * error paths can call it at any time.
     */
    private void closeOut() {
        if (out == null)
            return;
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "IO Exception", e);
        }
    }

    @Override
    public int stateCount() {
        // Eight is DownloadState.DEMANDE_FAT_DATA, the highest step of the state class this
        // process uses.
        return 8;
    }
}
