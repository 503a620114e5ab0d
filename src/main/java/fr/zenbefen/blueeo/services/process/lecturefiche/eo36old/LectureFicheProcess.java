/*
 * Reads the configuration of an older EO36 card: once connected it sends a fixed request, gathers
 * the text reply, then rebuilds the fiche's parameter list from it. The constructor picks the
 * fiche from the card profile and registers for step changes; connected() moves to CONFIGURATION
 * and sends the request; OnDataReceived appends chunks to mDataReceived until the text begins with
 * "^" and ends with ">"; getFiche then maps the "%"-separated fields onto the fiche's descriptors,
 * notifies listeners and disposes. In read-only mode a failed security check still opens access
 * and prepares the process instead of deferring to the parent.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eo36old;

import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Choix;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.EO36FicheProcess;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LectureFicheProcess extends EO36FicheProcess implements ILectureFicheProcess {

    private static final String TAG = LectureFicheProcess.class.getName();

    /**
     * Three characters, '<', the control character U+0006 (octal escape \006) and '>', all ASCII,
     * so getBytes() yields exactly three bytes under an ASCII-compatible default charset.
     */
    public static final String CHAINE_DEMANDE_CONFIGURATION = "<\006>";
    /**
     * Reply text built up across chunks; it stays empty until a chunk beginning with "^" arrives,
     * so any data received before that is dropped.
     */
    private String mDataReceived = "";
    /**
     * Decides whether a failed security check ends the process through the parent or lets the read
     * go on.
     */
    private boolean mReadOnly = false;

    public LectureFicheProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte mCard, boolean pReadOnly) {
        super(injector, utilisateur, mCard);
        mReadOnly = pReadOnly;
        mState = new LectureFicheState();
        // The state object is created just above, so the listener is attached to the state this
        // process actually uses.
        getProcessState().addStepChangedListener(this);
        String vProfil = mCard.Profil;
        mFiche = FicheManager.getFicheForEO36(vProfil);
        // Profile "10" gives mType 1 and "20" gives 2; any other profile leaves mType as the
        // parent set it.
        if ("10".equals(vProfil))
            mType = 1;
        else if ("20".equals(vProfil))
            mType = 2;
    }

    @Override
    public PojoCarte.Generation getGeneration() {
        return PojoCarte.Generation.EO36V1;
    }

    @Override
    protected void securityCheckFailed() {
        if (mReadOnly) {
            // Access is created only when none exists yet, so repeated failures reuse the same
            // instance.
            if (!mAccess.isPresent())
                mAccess = Optional.of(AccessFactory.getAccess(mCard, AbstractApplication.getInstance(),
                        LicenceManager.getInstance().getLicence(), AbstractApplication.getInstance().getRegions()));
            mAccess.get().addAccessListener(this);
            Log.d(TAG, "\r\n\t\t-----> Init Access EO36 lecture");
            Log.d(TAG, "\r\n\t\t-----> isRunning put to False");
            isRunning = Boolean.TRUE;
            // Clearing the failed state and calling prepareProcess lets the read continue as
            // though the check had passed.
            mFailedState = null;
            prepareProcess();
        } else
            super.securityCheckFailed();
    }

    @Override
    protected void connected() {
        StopTimer();
        Log.d(TAG, "Etape 0 : Demande configuration ancienne EO36");

        byte[] myRequest = CHAINE_DEMANDE_CONFIGURATION.getBytes();
        // on initialise le timer
        StartTimer();
        // The state must be CONFIGURATION before the request goes out, because OnDataReceived
        // drops data received in any other state.
        getProcessState().set(LectureFicheState.CONFIGURATION, 100);
        sendRawData(myRequest);
    }

    @Override
    public void OnDataReceived(byte[] dataRecu, int len) {
        // The timer is stopped for each chunk and restarted only while the frame is incomplete, so
        // a finished frame leaves it stopped.
        StopTimer();
        byte[] receivedData = new byte[len];
        // Only the first len bytes are valid, so they are copied out of the possibly larger
        // buffer.
        BytesTools.copy(dataRecu, 0, receivedData, 0, len);
        switch ((int) getProcessState().get()) {
            case LectureFicheState.CONFIGURATION:
            case LectureFicheState.CONFIGURATION_RECUE:
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so a chunk boundary never
                    // splits a character and joined chunks match the raw bytes.
                    String value = new String(receivedData, "ISO-8859-1");
                    // A chunk starting with "^" begins a new frame and replaces any partial one.
                    // Example: chunks "^12%ab" then "%3>" build "^12%ab%3>", which completes on
                    // the second chunk.
                    if (value.startsWith("^")) {
                        getProcessState().set(LectureFicheState.CONFIGURATION_RECUE, 100);
                        mDataReceived = value;
                    } else if (mDataReceived.startsWith("^")) {
                        // A chunk without "^" is appended only if a frame is already open;
                        // otherwise it is dropped.
                        mDataReceived = mDataReceived + value;
                    }
                    // A single-chunk reply such as "^5%x>" is complete at once and goes straight
                    // to getFiche.
                    if (mDataReceived.startsWith("^") && mDataReceived.endsWith(">")) {

                        getFiche(mDataReceived);
                    } else {
                        StartTimer();
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "err : ", e);
                }
                break;
        }
    }

    /**
     * Strips the frame markers, splits the body on "%" and creates one parameter per descriptor in
     * signature order, taking name and limits from the descriptor's template and the value from
     * the field at the same position.
     */
    private void getFiche(String configuration) {
        Log.i(TAG, "configuration : " + configuration);
        List<Parametre> lsParams = new ArrayList<>();
        if (configuration.startsWith("^"))
            configuration = configuration.substring(1, configuration.length());
        if (configuration.endsWith(">"))
            configuration = configuration.substring(0, configuration.length() - 1);
        // Trailing empty fields are kept, so "a%b%%" gives four fields. A descriptor without a
        // matching field gets an empty value.
        String[] values = configuration.split("%", -1);
        // Fields are matched by position: field i feeds descriptor i, and fields beyond the
        // signature's size are ignored.
        for (int i = 0; i < mFiche.Signature.size(); i++) {
            Descriptor vDescriptor = (Descriptor) mFiche.Signature.get(i);
            String value = i < values.length ? values[i] : "";
            // Trimming first means " 12 " parses as 12 in the integer branches below.
            value = value.trim();
            // A descriptor whose template is none of the five tested types adds no parameter, so
            // the list can be shorter than the signature.
            if (vDescriptor.getClassOf() instanceof Choix) {
                Choix choix = (Choix) vDescriptor.getClassOf();
                Choix nchoix = new Choix(choix.getNom(), value, choix.getMaxLen());
                // The choice list is shared with the template object rather than rebuilt.
                nchoix.Choix = choix.Choix;
                lsParams.add(nchoix);
            } else if (vDescriptor.getClassOf() instanceof Chaine) {
                Chaine chaine = (Chaine) vDescriptor.getClassOf();
                Chaine nchaine = new Chaine(chaine.getNom(), value, chaine.getMaxLen());
                lsParams.add(nchaine);
            } else if (vDescriptor.getClassOf() instanceof InfinitRangeInt) {
                InfinitRangeInt iri = (InfinitRangeInt) vDescriptor.getClassOf();
                int val = 0;
                // A value starting with "+" is not parsed and keeps 0, as do empty or non-numeric
                // values; "25" gives 25, "+" and "" give 0. infinitValue is then copied from the
                // template.
                if (!value.startsWith("+")) {
                    try {
                        val = Integer.parseInt(value);
                    } catch (Exception ignored) {
                    }
                }
                InfinitRangeInt nRangeInt = new InfinitRangeInt(iri.getNom(), val, iri.getMin(), iri.getMax());
                nRangeInt.infinitValue = iri.infinitValue;
                lsParams.add(nRangeInt);
            } else if (vDescriptor.getClassOf() instanceof RangeInt) {
                RangeInt iri = (RangeInt) vDescriptor.getClassOf();
                int val = 0;
                // An empty or non-numeric value leaves 0; the parsed value is passed on without
                // being checked against min or max here.
                try {
                    val = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
                RangeInt nRangeInt = new RangeInt(iri.getNom(), val, iri.getMin(), iri.getMax());
                lsParams.add(nRangeInt);
            } else if (vDescriptor.getClassOf() instanceof Audio) {
                Audio audio = (Audio) vDescriptor.getClassOf();
                // The field text becomes the name of an AudioFile whose first argument is 0.
                AudioFile vAudioFile = new AudioFile(0, value);
                Audio nparam = new Audio(audio.getNom(), vAudioFile);
                lsParams.add(nparam);
            }
        }
        // The whole parameter list is replaced, not merged with earlier values.
        mFiche.Parameters = lsParams;
        if (processEventListeners != null && processEventListeners.size() > 0)
            for (int i = 0; i < processEventListeners.size(); i++) {
                processEventListeners.get(i).onSucceed();
            }
        // Dispose runs only after every listener has been told of success.
        Dispose();
    }

    @Override
    public String getSerial() {
        // Fixed text, whatever card is being read.
        return "EO36";
    }

    @Override
    public int stateCount() {
        // Matches CONFIGURATION_RECUE (4), the highest step this process sets.
        return 4;
    }
}
