/*
 * Reads a card's configuration sheet over a raw byte link in two request and reply rounds. Once
 * connected it sends the parameter request and buffers reply chunks until PARAMETERS_LEN
 * characters have arrived. It then sends the configuration request and buffers until the sheet's
 * size is reached. Incoming data is routed by the current LectureFicheState value, so each state
 * is set before its request is sent. The full reply is cut into fields by the sheet's descriptors
 * to rebuild its parameters, the raw parameter string is kept as the sheet's extra, and listeners
 * are told of success; in read-only mode a failed security check does not stop the reading.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eo36;

import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.access.bt.communication.AccessFactory;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.Generation;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Choix;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.SingleParametre;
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
	 * Count of parameter characters kept; a longer accumulated reply is cut to this length before
	 * the configuration is requested.
	 */
	public final static int PARAMETERS_LEN = 26;
	public final static String CHAINE_DEMANDE_CONFIGURATION_NEW = "EC0>";
	public final static String CHAINE_DEMANDE_PARAMETRES = "EP0>";
	/**
	 * Accumulates parameter reply chunks across calls; later read by securiteNiveau3 and stored as
	 * the sheet's extra.
	 */
	private String mParametres = "";
	/**
	 * Accumulates configuration reply chunks until they reach the sheet's size.
	 */
	private String mDataReceived = "";
	private boolean mReadOnly = false;
	private Generation mGeneration;

	/**
	 * 
	 * @param readOnly
	 *            : en lecture seule, un échec du contrôle de sécurité
	 *            n'interrompt pas le processus
	 */
	public LectureFicheProcess(ProcessInjector contourUpdate,
			Utilisateur utilisateur, PojoCarte carte, boolean readOnly) {
		super(contourUpdate, utilisateur, carte);
		mReadOnly = readOnly;
		mState = new LectureFicheState();
		getProcessState().addStepChangedListener(this);

		String profil = carte.Profil;

		// The sheet chosen here fixes both the expected configuration length and the descriptors
		// used to split it.
		mFiche = FicheManager.getFicheForEO36(profil);

		// type et génération selon le profil de la carte
		if ("2C".equals(profil)) {
			// For a profile matching none of these branches, mType keeps its inherited value and
			// mGeneration stays null.
			mType = 2;
			mGeneration = Generation.EO36V2;
		} else if ("30".equals(profil)) {
			mType = 9;
			mGeneration = Generation.EO36V2;
		} else if ("14".equals(profil)) {
			mType = 1;
			mGeneration = Generation.EO36V2;
		} else if ("24".equals(profil)) {
			mType = 1;
			mGeneration = Generation.EO36V3;
		} else if ("18".equals(profil)) {
			mType = 5;
			mGeneration = Generation.EO36V2;
		} else if ("28".equals(profil)) {
			mType = 5;
			mGeneration = Generation.EO36V3;
		}
	}

	public Generation getGeneration() {
		return mGeneration;
	}

	@Override
	public String getSerial() {
		// Only type 9, set for profile "30", gets the second serial string.
		if (mType != 9)
			return "EO36C";
		else
			return "Kartelbraille";
	}

	@Override
	protected void securityCheckFailed() {
		// Outside read-only mode the inherited failure handling runs; otherwise the process sets
		// up its access and carries on.
		if (!mReadOnly) {
			super.securityCheckFailed();
		} else {
			// An access is built only when none exists yet, so an existing one is reused.
			if (!mAccess.isPresent())
				mAccess = Optional.of(AccessFactory.getAccess(mCard,
						AbstractApplication.getInstance(), LicenceManager
								.getInstance().getLicence(),
						AbstractApplication.getInstance().getRegions()));
			mAccess.get().addAccessListener(this);

			Log.d(TAG, "\r\n\t\t-----> Init Access EO36 lecture");
			Log.d(TAG, "\r\n\t\t-----> isRunning put to False");
			isRunning = true;
			// Clearing the failed state before prepareProcess lets the process restart as if the
			// check had passed.
			mFailedState = null;
			prepareProcess();
		}
	}

	@Override
	protected void connected() {
		super.StopTimer();
		Log.d(TAG, "Demande Paramètres EO36(C)");
		byte[] params = CHAINE_DEMANDE_PARAMETRES.getBytes();

		super.StartTimer();

		// Waits one second after re-arming the timer and before the request is sent.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

        // The state is set before sending so the reply is dispatched to the parameter handler by
        // OnDataReceived.
        getProcessState().set(LectureFicheState.PARAMS, 100);
		sendRawData(params);
	}

	@Override
	public void OnDataReceived(byte[] data, int size) {
		StopTimer();

		// Data received in any state other than these four is ignored, with the timer already
		// stopped.
		int currentState = (int) getProcessState().get();
		switch (currentState) {
		case LectureFicheState.PARAMS:
		case LectureFicheState.PARAMS_RECUE:
			OnParamsDataReceived(data, size);
			break;
		case LectureFicheState.CONFIGURATION:
		case LectureFicheState.CONFIGURATION_RECUE:
			OnConfigurationDataReceived(data, size);
			break;
		}
	}

	private void OnParamsDataReceived(byte[] data, int size) {
		// Only the first size bytes of the buffer are meaningful, so they are copied out before
		// decoding as ISO-8859-1.
		byte[] ascii = new byte[size];
		BytesTools.copy(data, 0, ascii, 0, size);
		try {
			String echo = new String(ascii, "ISO-8859-1");
			if (echo.length() > 0) {
				StopTimer();
				mParametres += echo;

                getProcessState().set(LectureFicheState.PARAMS_RECUE, 100);
			}
			// With a short total the timer is re-armed to wait for more; for example, chunks of 20
			// and 10 characters give 30, and only the first 26 are kept.
			if (mParametres.length() < PARAMETERS_LEN) {
				super.StartTimer();
			} else {
				// ///////////////// Demande Configuration //////////////////
				mParametres = mParametres.substring(0, PARAMETERS_LEN);
				Log.d(TAG, "Paramètres reçus : " + mParametres + "("
						+ mParametres.length() + ")");

				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
				}

				Log.d(TAG, "Demande configuration ancienne EO36");
				byte[] params = CHAINE_DEMANDE_CONFIGURATION_NEW.getBytes();

				super.StartTimer();
				// Switching to CONFIGURATION before sending routes the next replies to
				// OnConfigurationDataReceived.
				getProcessState().set(LectureFicheState.CONFIGURATION, 100);
				sendRawData(params);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "err : ", e);
		}

	}

	/**
	 * Returns true only when the fourth parameter character is not "1" and the generation is not
	 * EO36V3; a wrong length is only logged.
	 */
	public boolean securiteNiveau3() {
		boolean raw = false;
		if (mParametres == null || mParametres.length() != PARAMETERS_LEN) {
			Log.w(TAG, "paramètres vides ou mal formatés (!="
					+ PARAMETERS_LEN + "): >>" + mParametres + "<<");
		}
		if (mParametres != null
				&& (!"1".equals(mParametres.substring(3, 4)) && mGeneration != Generation.EO36V3)) {
			raw = true;
		}
		Log.d(TAG, "Securité pour profil " + mGeneration + " : " + raw);
		return raw;
	}

	private void OnConfigurationDataReceived(byte[] data, int size) {
		byte[] ascii = new byte[size];
		BytesTools.copy(data, 0, ascii, 0, size);
		try {
			String echo = new String(ascii, "ISO-8859-1");
            getProcessState().set(LectureFicheState.CONFIGURATION_RECUE, 100);
			StopTimer();
			mDataReceived += echo;
			// Same accumulation rule as the parameters, using the sheet's size as the target
			// length.
			if (mDataReceived.length() < mFiche.size()) {
				super.StartTimer();
			} else {
				// ///////////////// Lecture fiche //////////////////////
				mDataReceived = mDataReceived.substring(0, mFiche.size());
				Log.d(TAG, "Configuration reçus : " + mDataReceived + "("
						+ mDataReceived.length() + ")");
				// Builds the sheet's parameters from the trimmed reply before listeners are
				// notified, so they see a filled sheet.
				getFiche(mDataReceived, mParametres);

				for (int i = 0; processEventListeners != null
						&& i < processEventListeners.size(); i++)
					processEventListeners.get(i).onSucceed();
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "err : ", e);
		}
		// This pause runs on every call, including calls that only added a partial chunk.
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
	}

	private void getFiche(String data, String parametres) {
		List<Parametre> parameters = new ArrayList<Parametre>();
		// A leading "^" and a trailing ">" are framing characters and are stripped before the
		// fields are sliced.
		if (data.startsWith("^"))
			data = data.substring(1, data.length());
		if (data.endsWith(">"))
			data = data.substring(0, data.length() - 1);
		int index = 0;
		for (int i = 0; i < mFiche.Signature.size(); i++) {
			Descriptor descriptor = (Descriptor) mFiche.Signature.get(i);
			// Each descriptor consumes its size in characters in signature order; with sizes 2
			// then 3, "0512 " gives "05" then "12".
			String indexChoix = data.substring(index,
					index + descriptor.size()).trim();
			index += descriptor.size();
			SingleParametre param = null;
			if (descriptor.getClassOf() instanceof Choix) {
				Choix choix = (Choix) descriptor.getClassOf();
				param = new Choix(choix.getNom(), indexChoix, choix.getMaxLen());
				((Choix) param).Choix = choix.Choix;
			} else if (descriptor.getClassOf() instanceof Chaine) {
				Chaine chaine = (Chaine) descriptor.getClassOf();
				param = new Chaine(chaine.getNom(), indexChoix,
						chaine.getMaxLen());

			} else if (descriptor.getClassOf() instanceof InfinitRangeInt) {
				InfinitRangeInt range = (InfinitRangeInt) descriptor
						.getClassOf();
				// se retrouve potentiellement avec Integer.parseInt vide
				int val = 0;
				// A value starting with "+" gives 0, and an unparsable or empty value also leaves
				// 0, since the exception is swallowed.
				if (indexChoix.startsWith("+")) {
					val = 0;
				} else {
					try {
						val = Integer.parseInt(indexChoix);
					} catch (Exception e) {
					}
				}
				param = new InfinitRangeInt(range.getNom(), val, range.getMin(),
						range.getMax());
				((InfinitRangeInt) param).infinitValue = range.infinitValue;
			} else if (descriptor.getClassOf() instanceof RangeInt) {
				RangeInt range = (RangeInt) descriptor.getClassOf();
				int val = 0;
				try {
					val = Integer.parseInt(indexChoix);
				} catch (Exception e) {
				}
				param = new RangeInt(range.getNom(), val, range.getMin(),
						range.getMax());
			}
			else if (descriptor.getClassOf() instanceof Audio) {
				Audio audio = (Audio) descriptor.getClassOf();
				// The audio ID comes from the descriptor's template, while the read text becomes
				// the file's second argument.
				AudioFile file = new AudioFile(audio.Value.getAudioID(),
						indexChoix);
				param = new Audio(audio.getNom(), file);
			}
			parameters.add(param);
		}
		// The rebuilt list replaces the sheet's parameters in one assignment, and the process is
		// disposed once reading ends.
		mFiche.Parameters = parameters;
		mFiche.extra = parametres;
		this.Dispose();
	}

	/**
	 * Six states, matching the highest state constant, CONFIGURATION_RECUE.
	 */
	public int stateCount() {
		return 6;
	}
}
