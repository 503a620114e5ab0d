/*
 * Sets a card's cascade fields in two sub-steps, both driven through onSucceed. initProcess starts
 * a read sub-process under the LECTURE_FICHE state, and its success copies the read record, type,
 * version and generation into mCard. prepareCascade then writes the cascade fields into that
 * record according to the zone type, or writes fixed values when no zone is given. It then
 * switches to ECRITURE_FICHE and starts the write sub-process, whose success completes the
 * process.
 */
package fr.zenbefen.blueeo.services.process.cascade.eoplus;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.cascade.ICascadeProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;

import java.util.Collection;

public class CascadeProcess extends Process implements ICascadeProcess {

	public static final String TAG = CascadeProcess.class.getName();

	/**
	 * Field names passed to FicheManager.setValue; removeCascade and prepareCascadeAvecDelai write
	 * all six, while prepareCascadeSansDelai does not write FIELD_TELECO.
	 */
	public static final String FIELD_ZONE = "zone";
	public static final String FIELD_TEMPORISATION = "dureeInhibitionAudioAvantDeclenchement";
	public static final String FIELD_POSITION = "indexInSequence";
	public static final String FIELD_NEXT_POSITION = "nextIndexInSequence";
	public static final String FIELD_NEXT_TEMPO = "dureeTelecommandeMessageSuivant";
	public static final String FIELD_TELECO = "isAutorisationDeclenchementTelecommande";

	/**
	 * Set in initProcess and read back in onSucceed once the read step reports success.
	 */
	private ILectureFicheProcess lectureProcess;

	/**
	 * When absent, removeCascade writes fixed values instead of values computed from a zone.
	 */
	private final Optional<Zone> zoneOptional;

	private final AudioBeacon audioBeacon;

	@Override
	public AudioBeacon getAudioBeacon() {
		return audioBeacon;
	}

	public CascadeProcess(ProcessInjector inject, Utilisateur user, PojoCarte card, AudioBeacon beacon,
			Optional<Zone> zone) {
		super(inject, user, card, null);
		this.zoneOptional = zone;
		this.audioBeacon = beacon;
		setCheckSecurity(true);
		mState = new CascadeState();
		getProcessState().addStepChangedListener(this);
	}

	@Override
	protected void initProcess() {
		// The state must be LECTURE_FICHE when the read sub-process succeeds, because onSucceed
		// uses it to tell the read result from the write result.
		getProcessState().set(CascadeState.LECTURE_FICHE, 100);
		lectureProcess = this.startSubProcessLecture();
	}

	@Override
	public void onSucceed() {
		super.onSucceed();
		// Any other state, such as the ECRITURE_FICHE set by prepareCascade, ends the process with
		// success().
		if (getProcessState().get() == CascadeState.LECTURE_FICHE) {
			// The read result is copied into mCard before prepareCascade edits mCard.Fiche and the
			// write sub-process sends it.
			mCard.Fiche = lectureProcess.getFiche();
			mCard.setType(lectureProcess.getType());
			mCard.Version = lectureProcess.getVersionFrm();
			mCard.generation = lectureProcess.getGeneration();
			prepareCascade();
		} else {
			success();
		}
	}

	@Override
	public void onFailed(State state, Process.ErrorType err) {
		super.onFailed(state, err);
		Log.e(TAG, "Process en échec");
		// Whatever error was reported, it is forwarded as ErrorType.Autre together with the
		// current state.
		sendProcessError(getProcessState(), Process.ErrorType.Autre);
	}

	private void prepareCascade() {

		this.StopTimer();

		if (zoneOptional.isPresent()) {
			final Zone zone = zoneOptional.get();
			// A switch on a String throws NullPointerException if the zone type is null.
			switch (zone.getType()) {
				case "CASCADE":
					this.prepareCascadeSansDelai();
					break;
				case "DELAI":
					this.prepareCascadeAvecDelai();
					break;
				// An unknown zone type reports an error and returns before the state change, so no
				// write sub-process is started.
				default:
					this.sendProcessError(getProcessState(), Process.ErrorType.Autre);
					return;
			}
		} else {
			removeCascade();
		}

		// Set before the write starts so that the write's success reaches the else branch of
		// onSucceed.
		getProcessState().set(CascadeState.ECRITURE_FICHE, 100);

		this.startSubProcessEcriture(mCard);
	}

	/**
	 * Writes the same fixed values as prepareCascadeAvecDelai, except that FIELD_TEMPORISATION is
	 * 0 instead of a computed sum.
	 */
	private void removeCascade() {
		FicheManager.setValue(CascadeProcess.FIELD_ZONE, mCard.Fiche, 255);
		FicheManager.setValue(CascadeProcess.FIELD_TEMPORISATION, mCard.Fiche, 0);
		FicheManager.setValue(CascadeProcess.FIELD_POSITION, mCard.Fiche, 1);
		FicheManager.setValue(CascadeProcess.FIELD_NEXT_POSITION, mCard.Fiche, 255);
		FicheManager.setValue(CascadeProcess.FIELD_NEXT_TEMPO, mCard.Fiche, 1000);
		FicheManager.setValue(CascadeProcess.FIELD_TELECO, mCard.Fiche, Boolean.TRUE);
	}

	private void prepareCascadeAvecDelai() {
		final Zone zone = zoneOptional.get();
		// Only beacons whose position is strictly lower than this beacon's count, so a beacon with
		// no lower positions gets 0.
		final Collection<AudioBeacon> baliseAvant = Collections2.filter(zone.getAudioBeacons(),
				input -> input.getPosition() < audioBeacon.getPosition());

		int tempo = 0;
		for (AudioBeacon audio : baliseAvant) {
			// Each earlier beacon adds its own length plus the zone length: earlier beacons of
			// lengths 3 and 4 with zone length 5 give (3+5)+(4+5)=17.
			tempo += audio.getLength() + zone.getLength();
		}

		FicheManager.setValue(CascadeProcess.FIELD_ZONE, mCard.Fiche, 255);
		FicheManager.setValue(CascadeProcess.FIELD_TEMPORISATION, mCard.Fiche, tempo);
		FicheManager.setValue(CascadeProcess.FIELD_NEXT_TEMPO, mCard.Fiche, 1000);
		FicheManager.setValue(CascadeProcess.FIELD_POSITION, mCard.Fiche, 1);
		FicheManager.setValue(CascadeProcess.FIELD_NEXT_POSITION, mCard.Fiche, 255);
		FicheManager.setValue(CascadeProcess.FIELD_TELECO, mCard.Fiche, Boolean.TRUE);

	}

	private void prepareCascadeSansDelai() {
		final Zone zone = zoneOptional.get();
		// For a non-negative id this gives a value from 0 to 254, for example id 300 gives 45.
		long numZone = zone.getId() % 255;

		if (numZone == 255) {
			numZone = 124;
		}

		// An id that is a multiple of 255, such as 510, gives 0 and is replaced by 125.
		if (numZone == 0) {
			numZone = 125;
		}

		FicheManager.setValue(CascadeProcess.FIELD_ZONE, mCard.Fiche, numZone);
		// In this mode the zone length goes into FIELD_NEXT_TEMPO and FIELD_TEMPORISATION is 0.
		FicheManager.setValue(CascadeProcess.FIELD_NEXT_TEMPO, mCard.Fiche, zone.getLength());
		FicheManager.setValue(CascadeProcess.FIELD_TEMPORISATION, mCard.Fiche, 0);

		// The stored position is one more than the beacon's position: a beacon at position 2 is
		// written as 3.
		int position = audioBeacon.getPosition() + 1;
		FicheManager.setValue(CascadeProcess.FIELD_POSITION, mCard.Fiche, position);

		// With 5 beacons in the zone, stored position 3 gets next position 4, while stored
		// positions of 5 or more, or of 0 or less, get 255, the value removeCascade also writes.
		if (position > 0 && position < zone.getAudioBeacons().size()) {
			position++;
			FicheManager.setValue(CascadeProcess.FIELD_NEXT_POSITION, mCard.Fiche, position);
		} else {
			FicheManager.setValue(CascadeProcess.FIELD_NEXT_POSITION, mCard.Fiche, 255);
		}
	}

	@Override
	public int stateCount() {
		// Matches ECRITURE_FICHE, the highest step value in CascadeState.
		return 6;
	}
}
