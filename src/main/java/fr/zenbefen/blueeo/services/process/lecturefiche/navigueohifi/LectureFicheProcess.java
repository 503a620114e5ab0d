/*
 * Reads a card's data step by step over a request/response protocol, driven by numbered process
 * states. initProcess sends a firmware version request, then each ACK moves a request state to its
 * waiting state and each RES is parsed before the next request goes out: firmware version, fiche
 * version, serial number, the fiche itself in FP DATA frames, FAT size, FAT entries one per
 * response, and optionally statistics. Every step restarts the timer and broadcasts a PPP frame
 * with the card's security code; a malformed or unexpected reply ends the process with an error.
 * success then looks up beacon information, and doOnPostProcess copies the results into the card
 * and compares its firmware version with a firmware list.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.eop.MyMovEOName;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Statistic;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.fiche.FicheXMLParser;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.process.FicheProcess;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcessEop;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Process de lecture d'une fiche et de ses données (Nommenclature, infos EOP, taille fat).
 */
public class LectureFicheProcess extends FicheProcess implements ILectureFicheProcessEop {

	private static final String TAG = LectureFicheProcess.class.getName();

	private final int STATE_COUNT = 25;

	/** Fabrique des fichiers de fiche */
	private EOFileFactory mFileFactory;

	/** dernier EMP envoyé  */
	private EMP mEmpACK = null;

	/** firmware */
	private Firmware mFirmware = null;
	/** detected amr serial number */
	public String numSerie ="";
	/** Balise informations */
	private Optional<MyMovEOBeacon> myMovEOBeacon = Optional.absent();
	/** Statistics */
	public Statistic statistics = null;

	/**
	 * Turns the reassembled fiche bytes into the fiche parameters, using the fiche signature.
	 */
	@Inject
	ParametreDataMapper parametreDataMapper;
	/**
	 * Receives the statistics as soon as they are parsed, keyed by the card id, before the process
	 * ends.
	 */
	@Inject
	LicenceRepository licenceRepository;
	/** mapper for statistics */
	@Inject
	StatisticsDataMapper statisticsDataMapper;

	/** use case for getting my mov eo infos */
	@Inject @Named("GetMyMovEOByIdbleCache")
	UseCase<MyMovEOBeacon, Long> getMyMovEOByIdble;

	/** Nombre de trame recu pendant la lecture de la fiche */
	private int NbrReceivedFrame =0;

	/** Lecture en mode readonly */
	private boolean mReadOnly=false;
	/**
	 * Constructeur
	 *
	 * @param processInjector {@link fr.zenbefen.blueeo.services.process.ProcessInjector} objet contenant les données et utilitaires à injecter
	 * @param utilisateur {@link fr.zenbefen.blueeo.domain.licence.Utilisateur}
	 * @param carte {@link fr.zenbefen.blueeo.domain.eop.PojoCarte}
	 * @param monitor {@link fr.zenbefen.blueeo.access.Access}
	 * @param readonly lecture en mode readonly
	 */
	public LectureFicheProcess(ProcessInjector processInjector, Utilisateur utilisateur, PojoCarte carte, Access monitor, boolean readonly) {
		// Enabling the security check lets the base class call securityCheckFailed. The step
		// listener is attached to this process's own LectureFicheState. The injected mappers,
		// repository and use case are only set once inject(this) has run.
		super(processInjector, utilisateur, carte, monitor);
		//Set security check.
		setCheckSecurity(true);
		// Read in requestFiche: when true, a card with no security code is still read instead of
		// failing the security check.
		mReadOnly = readonly;
		//Init state.
		mState = new LectureFicheState();
		//Add listener.
		getProcessState().addStepChangedListener(this);
		//Inject this.
		getApplicationComponent().inject(this);
	}



	@Override
	public PojoCarte.Generation getGeneration() {
		return mCard.generation;
	}

	/**
	 * Stays the empty string until the serial number response has been parsed in requestFiche.
	 */
	@Override
	public String getSerial() {
		return numSerie;
	}

	/* (non-Javadoc)
	 * @see fr.zenbefen.blueeo.services.process.SingleProcess#OnFPDATAReceived(fr.zenbefen.blueeo.access.protocoles.FP)
	 */
	@Override
	public void OnFPDATAReceived(FP fp) {
		// DATA frames are only used in states 16 (reached after the FP ACK to the read request)
		// and 17. In any other state the frame's identifier is logged and the frame is dropped.
		Log.i(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception DATA");
		//Check state.
		if (getProcessState().get() == 16 || getProcessState().get() == 17) {
			// Format and encoding failures both end the process with a generic error.
			try {
				//Receive fiche.
				receiveFiche(fp);
			} catch (FicheFormatException e) {
				Log.e(TAG, "Encodin exception ", e);
				sendProcessError(getProcessState(), ErrorType.Autre);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Encodin exception ", e);
				sendProcessError(getProcessState(), ErrorType.Autre);
			}

		} else {
			//Bad FP Data
			final byte[] ids = new byte[1];
			// The identifier goes into a one-byte array so it can be hex-formatted.
			ids[0] = fp.getIdentifier();
			Log.w(TAG, "DATA non attendu (Identifiant trame : "+ BondingTools.bytesToHex(ids) +"), Etat en cours " + getProcessState());
		}
	}

	/* (non-Javadoc)
	 * @see
	 * fr.zenbefen.blueeo.services.process.SingleProcess#OnFPACKReceived(
	 * fr.zenbefen.blueeo.access.protocoles.FP)
	 */
	@Override
	public void OnFPACKReceived(FP fp) {
		// Only the read request sent in state 14 is acknowledged by an FP ACK, which moves the
		// process to state 16.
		Log.i(TAG, "Etape FP " + getProcessState().getLabel() + " : Réception ACK");
		//Check state.
		if (getProcessState().get() == 14) {
			ackReceived();
		} else {
			Log.w(TAG, "ACK non attendu, Etat en cours " + getProcessState().getLabel());
		}

	}

	/* (non-Javadoc)
	 * @see
	 * fr.zenbefen.blueeo.services.process.SingleProcess#OnEMPERRReceived(fr.zenbefen
	 * .blueeo.access.protocoles.EMP)
	 */
	@Override
	public void OnEMPERRReceived(EMP packet) {
		// Errors during the serial request (11) or the fiche read request (14) replay the stored
		// RES packet through the same step, which sends a fresh request. After 5 retries the next
		// error ends the process. These two states are checked before the 0x22 code, so they retry
		// whatever the code is.
		if (getProcessState().get() == 11) {
			if (retry < 5) {
				retry++;
				requestSerie(mEmpACK);
			} else {
				Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + packet.getEmpData()[0]);
				sendProcessError(getProcessState(), ErrorType.Autre);
			}
		} else if (getProcessState().get() == 14) {
			if (retry < 5) {
				retry++;
				try {
					requestFiche(mEmpACK);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Encodin exception ", e);
					sendProcessError(getProcessState(), ErrorType.Autre);
				}
			} else {
				Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + packet.getEmpData()[0]);
				sendProcessError(getProcessState(), ErrorType.Autre);
			}
		} else if (packet.getEmpData()[0] == 0x22) {
			rejected(packet);
		} else {
			Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception ERR " + packet.getEmpData()[0]);
			super.OnEMPERRReceived(packet);
		}
	}

	/**
	 * In state 18, a refused size request skips straight to the FAT listing and leaves the sizes
	 * unchanged. In state 22, a refused listing goes to statistics when the firmware type byte is
	 * 6, and otherwise ends the process. In any other state the packet is ignored and nothing is
	 * sent.
	 */
	private void rejected(EMP packet) {
		if (getProcessState().get() == 18) {
			listFAT();
		} else if (getProcessState().get() == 22) {
			if(mType==6){
				requestStats();
			}else
				success();
		}
	}

	/* (non-Javadoc)
	 * @see
	 * fr.zenbefen.blueeo.services.process.SingleProcess#OnEMPRESReceived(fr.zenbefen
	 * .blueeo.access.protocoles.EMP)
	 */
	@Override
	public void OnEMPRESReceived(EMP packet) {
		// Each waiting state (7, 10, 13, 20, 24/25, 27/29) is reached from its request state
		// through an ACK. A RES in any other state ends the process.
		Log.i(TAG, "Etape " + getProcessState().getLabel() + " : Réception RES");
		//Receive Version Firmware
		if (getProcessState().get() == 7) {
			prepareVersionFiche(packet);
		} else if (getProcessState().get() == 10) {
			// The RES is stored in mEmpACK before use so that an ERR in the following request
			// state can replay it.
			requestSerie(mEmpACK = packet);
		} else if (getProcessState().get() == 13) {
			try {
				requestFiche(mEmpACK = packet);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Encodin exception ", e);
				sendProcessError(getProcessState(), ErrorType.Autre);
			}
		} else if (getProcessState().get() == 20) {
			receiveFatSize(packet);
		} else if (getProcessState().get() == 24 || getProcessState().get() == 25) {
			receiveFatName(packet);
		} else if (getProcessState().get() == 27 || getProcessState().get() == 29) {
			receiveStats(packet);
		} else {
			Log.e(TAG, "RES non attendu, Etat en cours " + getProcessState().getLabel());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/* (non-Javadoc)
	 * @see
	 * fr.zenbefen.blueeo.services.process.SingleProcess#OnEMPACKReceived(fr.zenbefen
	 * .blueeo.access.protocoles.EMP)
	 */
	@Override
	public void OnEMPACKReceived(EMP packet) {
		// States 5, 8, 11, 18, 22 and 26 are the EMP request states. State 14 is absent because
		// the fiche read request is acknowledged by an FP ACK instead.
		Log.i(TAG, "Etape EMP " + getProcessState().getLabel() + " : Réception ACK");

		//Check state.
		if (getProcessState().get() == 8 || getProcessState().get() == 5 || getProcessState().get() == 11 || getProcessState().get() == 18 || getProcessState().get() == 22|| getProcessState().get() == 26 ) {
			ackReceived();
		} else {
			super.OnEMPACKReceived(packet);
		}

	}

	/**
	 * Maps each request state to its waiting state: 5→7, 8→10, 11→13, 14→16, 18→20, 22→24, 26→27.
	 * The timer is restarted so the timeout counts from the ACK. Any other state changes nothing.
	 */
	private void ackReceived() {
		if (getProcessState().get() == 22) {
			//Receive fat name
			StopTimer();
			StartTimer();
			getProcessState().set(24, 100);
		} else if (getProcessState().get() == 5) {
			//Update process state
			StopTimer();
			StartTimer();
			getProcessState().set(7, 100);
		} else if (getProcessState().get() == 18) {
			//Receive fat size
			StopTimer();
			StartTimer();
			getProcessState().set(20, 100);
		} else if (getProcessState().get() == 8) {
			//Update process state
			StopTimer();
			StartTimer();
			getProcessState().set(10, 100);
		} else if (getProcessState().get() == 11) {
			StopTimer();
			StartTimer();
			getProcessState().set(13, 100);
		} else if (getProcessState().get() == 14) {
			StopTimer();
			StartTimer();
			getProcessState().set(16, 100);
		} else if (getProcessState().get() == 26) {
			StopTimer();
			StartTimer();
			getProcessState().set(27, 100);
		}


	}

	/* (non-Javadoc)
	 * @see
	 * fr.zenbefen.blueeo.services.process.SingleProcess#securityCheckFailed()
	 */
	@Override
	protected void securityCheckFailed() {
		// Ignore Echec Securite car mode balise
		if (PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance()).getBoolean("BALISES", false) && getProcessState().get() == 3) {
			// Only with the BALISES preference on and in state 3 is the failure ignored. The
			// security code is cleared and the chain restarts from the firmware version request,
			// so later frames are sent with a null code.
			Log.i(TAG, "Echec sécurité ignoré en lecture sur Balises...");
			mCard.CodeSecurite = null;
			initProcess();
		} else {
			super.securityCheckFailed();
		}
	}

	/* (non-Javadoc)
	 * @see fr.zenbefen.blueeo.services.process.SingleProcess#initProcess()
	 */
	@Override
	public void initProcess() {
		// The state is set to 5 before the frame is sent, so the ACK that follows finds the state
		// that ackReceived expects. Each request uses a new random request id.
		StopTimer();
		Log.i(TAG, "Demande version Firmware en cours...");
		//Get Firmware version
		mRequestId = randomByte();
		EMP typeEmp = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);
		StartTimer();
		getProcessState().set(5, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));
	}

	/**
	 * Lecture des données de Statistiques
	 *
	 * @param statsEmp
	 */
	private void receiveStats(EMP statsEmp) {
		//On otient une reponse à la requete statistique.
		if (statsEmp.getEmpType() == EMP.Type.Statistiques) {
			// The statistics are stored in the repository first, and success only runs afterwards.
			StopTimer();
			byte[] datas = statsEmp.getEmpData();
			statistics = statisticsDataMapper.transformByteArray(datas);
			//On met en base juste après reception pour ne pas passer par output
			licenceRepository.updateStats(statistics, mCard.Id);
			success();
		} else {
			//Bad RES EMP
			Log.e(TAG, "Message non attendue avec cet identifiant : " + statsEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			//Fin
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Réception de la version firmware et demande de la version fiche
	 *
	 * @param versionEmp
	 */
	private void prepareVersionFiche(EMP versionEmp) {
		//On obtient une reponse à la requete de version firmware.
		if (versionEmp.getEmpType() == EMP.Type.Version) {
			StopTimer();
			Log.i(TAG, "Lecture Version Firmware en cours...");
			if (versionEmp.getEmpData().length != 5) {
				//Bad data
				Log.w(TAG, "Taille version Firmware non conforme");
				sendProcessError(getProcessState(), ErrorType.Autre);
				Log.i(TAG, "Envoi N-ACK Réception réponse version.");
				versionEmp.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, versionEmp));
				sendProcessError(getProcessState(), ErrorType.Autre);
			} else {
				//Set version
				String version = "V" + versionEmp.getEmpData()[1] + "." + versionEmp.getEmpData()[2] +
						"." + versionEmp.getEmpData()[3] + "." + versionEmp.getEmpData()[4];
				Log.i(TAG, "Version lue : " + version + " Type Frm " + versionEmp.getEmpData()[0]);

				// mType later decides, in rejected(), and together with the version in
				// VersionUtils.isStatistiquesEnabled, whether statistics are requested.
				mType =  versionEmp.getEmpData()[0];
				// The four version bytes are packed into one int with BytesTools.toInt32, and
				// getVersionFrm() reads it back.
				mVersionFrm = BytesTools.toInt32(new byte[]{versionEmp.getEmpData()[1], versionEmp.getEmpData()[2],
						versionEmp.getEmpData()[3], versionEmp.getEmpData()[4]});
				//Get Fiche Version
				Log.i(TAG, "Demande version Fiche en cours...");
				mRequestId = randomByte();
				EMP typeEmp = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, mRequestId);
				StartTimer();
				getProcessState().set(8, 100);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));
			}
		} else {
			//Bad RES EMP
			Log.e(TAG, "Message non attendue avec cet identifiant : " + versionEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			//Fin
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Récupération du numéro de série
	 *
	 * @param versionEmp
	 */
	private void requestSerie(EMP versionEmp) {
		//On obtient une reponse à la requete de version de fiche.
		if (versionEmp.getEmpType() == EMP.Type.VersionFiche) {
			// The four payload bytes pick the fiche template through FicheManager. Its size later
			// sets up the file factory in requestFiche. This method is also re-entered with the
			// stored packet when the serial request gets an ERR.
			StopTimer();
			Log.i(TAG, "Lecture Version fiche en cours...");
			if (versionEmp.getEmpData().length != 4) {
				//Bad data
				Log.w(TAG, "Taille version fiche non conforme");

				sendProcessError(getProcessState(), ErrorType.Autre);
				Log.i(TAG, "Envoi N-ACK Réception réponse version.");
				versionEmp.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, versionEmp));
				sendProcessError(getProcessState(), ErrorType.Autre);

			} else {
				//Set version
				String version = versionEmp.getEmpData()[0] + "." + versionEmp.getEmpData()[1]
						+ "." + versionEmp.getEmpData()[2] + "." + versionEmp.getEmpData()[3];
				Log.i(TAG, "Version lue : " + version);
				// Whether Templates is null only changes the log line.
				if (FicheXMLParser.Templates == null) {
					Log.i(TAG, "Utilisation du manager : par défaut");
				} else {
					Log.i(TAG, "Utilisation du manager : " + FicheXMLParser.Templates.toString());
				}

				mFiche = FicheManager.getFicheForVersion(versionEmp.getEmpData());

					//Get Serial Number
					Log.i(TAG, "Demande numéro de série en cours...");
					mRequestId = randomByte();
					EMP typeEmp = new EMP(EMP.Type.NumSerie, EMP.Code.REQ, mRequestId);
					StartTimer();
					getProcessState().set(11, 100);
					sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));

			}
		} else {
			//Bad RES EMP
			Log.e(TAG, "Message non attendue avec cet identifiant : " + versionEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Demande de lecture de la fiche
	 *
	 * @param numSerieEmp
	 */
	private void requestFiche(EMP numSerieEmp) throws UnsupportedEncodingException {
		//On obtient une reponse à la requete de numéro de série.
		if (numSerieEmp.getEmpType() == EMP.Type.NumSerie) {
			// The serial payload must be 14 or 15 bytes. The serial is always its last 8 bytes:
			// bytes 6–13 for 14 bytes, bytes 7–14 for 15.
			StopTimer();
			Log.i(TAG, "Lecture Numéro de série en cours...");
			if (numSerieEmp.getEmpData().length != 14
					&& numSerieEmp.getEmpData().length != 15) {
				Log.w(TAG, "Taille numéro de série non conforme");

				sendProcessError(getProcessState(), ErrorType.Autre);
				Log.i(TAG, "Envoi N-ACK Réception réponse version.");
				numSerieEmp.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, numSerieEmp));
				sendProcessError(getProcessState(), ErrorType.Autre);

			} else {
				Context context = AbstractApplication.getInstance();
				byte[] idBytes = new byte[8];
				BytesTools.copy(numSerieEmp.getEmpData(), numSerieEmp.getEmpData().length - 8, idBytes, 0, 8);
				numSerie = BytesTools.toString(idBytes);
				Log.i(TAG, "Numéro de série lue : " + numSerie);
				// Only the last 8 characters of the decoded string are kept.
				if (numSerie.length() > 8) {
					numSerie = numSerie.substring(numSerie.length() - 8, numSerie.length());
				}

				// This calls the base handler directly, so the beacon-mode exception in this
				// class's securityCheckFailed does not apply at this step.
				if (mCard.CodeSecurite == null && !mReadOnly) {
					super.securityCheckFailed();
				} else {
					Log.i(TAG,"\r\n\t\t-----> CodeSecurite" + (mCard.CodeSecurite == null ? "null" : "****") + "("+mReadOnly+")");

					//Get Nommenclature
					Log.i(TAG, "Demande Fiche...");
					mRequestId = randomByte();
					//Init Preferences
					PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
					final boolean reverseFat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("REVERSE_FAT", false);
					// This second random id replaces the first. The file factory and the RREQ
					// frame both receive this value.
					mRequestId = randomByte();
					mFileFactory = new EOFileFactory(mFiche.size(), EOFileFactory.FICHE_ID, EOFileFactory.FICHE_NAME, reverseFat, mRequestId, mCard.generation);
					// The read request carries the factory's nomenclature, with offset 0 and both
					// trailing bytes set to zero.
					FP paquetEnvoi = new FP(FP.Code.RREQ, mRequestId, mFileFactory.getNomenclature(), (short) 0,(byte) 0,(byte) 0);
					StartTimer();
					getProcessState().set(14, 100);
					sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, paquetEnvoi));
				}

			}
		} else {
			//Bad RES EMP
			Log.e(TAG, "Message non attendue avec cet identifiant : " + numSerieEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Réception des données de la fiche (paramètres et balise)
	 *
	 * @param dataFp
	 */
	private void receiveFiche(FP dataFp) throws UnsupportedEncodingException, FicheFormatException {
		// Each DATA frame adds its chunk at its offset. While get() returns null for the
		// identifier, the timer is restarted and the process waits for more frames. Once it
		// returns a file, the parameters are parsed and the FAT size is requested.
		StopTimer();
		Log.i(TAG, "***********************************************");
		Log.i(TAG, "***********************************************");
		Log.i(TAG, "Réception DATA offset " + dataFp.getOffset());

		boolean added = mFileFactory.add(dataFp.getData(), dataFp.getOffset(),
				dataFp.getIdentifier());
		EOFile file = mFileFactory.get(dataFp.getIdentifier()) ;

		if (added) {
			// Only frames that add() reports as added are counted.
			NbrReceivedFrame++;
		}
		int percent = ((NbrReceivedFrame * 100) / mFileFactory.getTrameNbr());


		if (file!=null) {
			getFiche().Parameters = parametreDataMapper.transformByteArray(file.getData(),getFiche().Signature);
			sizeFAT();
		} else {
			StartTimer();
		}
	}

	/**
	 * Récupération de la taille de la FAT
	 */
	private void sizeFAT() {
		Log.i(TAG, "Envoi Demande Taille FAT");
		// Stacked commands are cleared before the new request is sent.
		resetstackedCommands();
		mRequestId = randomByte();
		EMP typeEmp = new EMP(EMP.Type.Size, EMP.Code.REQ, mRequestId);
		StartTimer();
		getProcessState().set(18, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));
	}

	/**
	 * Lecture de la taille de la FAT
	 *
	 * @param sizeEmp
	 */
	private void receiveFatSize(EMP sizeEmp) {
		if (sizeEmp.getEmpType() == EMP.Type.Size) {
			//Update process state
			StopTimer();
			Log.i(TAG, "Réception taille FAT");
			if (sizeEmp.getEmpData().length != 8) {
				Log.i(TAG, "Taille FAT reçue non conforme : " + sizeEmp.getEmpData().length);

				sendProcessError(getProcessState(), ErrorType.Autre);
				Log.i(TAG, "Envoi NACK");
				sizeEmp.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, sizeEmp));
				sendProcessError(getProcessState(), ErrorType.Autre);

			} else {
				byte[] leftSizeBytes = new byte[4];
				BytesTools.copy(sizeEmp.getEmpData(), 0, leftSizeBytes, 0, 4);
				// The first four bytes are the left size and the next four are the fill size.
				mLeftSize = BytesTools.toInt32(leftSizeBytes);
				// A negative 32-bit reading is treated as unsigned by adding 2^32; for example, -2
				// becomes 4294967294 when held in a long.
				if (mLeftSize < 0) {
					mLeftSize += 0x100000000L;
				}
				byte[] fillSizeBytes = new byte[4];
				BytesTools.copy(sizeEmp.getEmpData(), 4, fillSizeBytes, 0, 4);
				mFillSize = BytesTools.toInt32(fillSizeBytes);
				if (mFillSize < 0) {
					mFillSize += 0x100000000L;
				}
				Log.i(TAG, "Taille FAT " + mLeftSize + "/" + mFillSize);

				//Process.
				listFAT();
			}
		} else {
			//Bad update EMP
			Log.i(TAG, "Message non attendue avec cet identifiant : " + sizeEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Demande de la liste des entrées de la FAT
	 */
	private void listFAT() {
		// Entered after the size is received, or directly when the size request was refused with
		// 0x22.
		Log.i(TAG, "Envoi Demande liste FAT");
		resetstackedCommands();
		mRequestId = randomByte();
		EMP typeEmp = new EMP(EMP.Type.ListFat, EMP.Code.REQ, mRequestId);
		StartTimer();
		getProcessState().set(22, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));
	}

	/**
	 * Lecture de la réponse de la demande de la liste des entrées de la FAT
	 *
	 * @param fatEmp
	 */
	private void receiveFatName(EMP fatEmp) {
		if (fatEmp.getEmpType() == EMP.Type.ListFat) {
			//Update process state
			StopTimer();
			Log.i(TAG, "Réception liste FAT");
			// Each RES carries exactly one 20-byte entry: a 4-byte identifier, a 4-byte size and a
			// 12-byte name. An identifier of 10 marks the end of the list.
			if (fatEmp.getEmpData().length != 20) {
				Log.i(TAG, "Taille nomenclature reçue non confirme : " + fatEmp.getEmpData().length);

				sendProcessError(getProcessState(), ErrorType.Autre);
				Log.i(TAG, "Envoi NACK");
				fatEmp.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fatEmp));
				sendProcessError(getProcessState(), ErrorType.Autre);

			} else {

				EOFile file = new EOFile();
				byte[] idArray = new byte[4];
				BytesTools.copy(fatEmp.getEmpData(), 0, idArray, 0, 4);
				// At the end of the list, statistics are requested if VersionUtils allows them for
				// this firmware type and version; otherwise the process ends with success.
				if (BytesTools.toInt32(idArray) == 10) {
					resetstackedCommands();
					if(VersionUtils.isStatistiquesEnabled(mType, getVersionFrm())){
						requestStats();
					}else
						success();
				} else {
					{//En cas d'exception on ne traite pas cette entrée
						try {
							int length = BytesTools.toInt32(idArray);
							file.setIdentifiant(idArray);
							byte[] fileSize = new byte[4];
							BytesTools.copy(fatEmp.getEmpData(), 4, fileSize, 0, 4);
							file.setSize(BytesTools.toInt32(fileSize));

							byte[] nameArray = new byte[12];
							BytesTools.copy(fatEmp.getEmpData(), 8, nameArray, 0, 12);
							file.setName(BytesTools.toString(nameArray));

							Log.i(TAG, "File received : " + length + " - " + file.getName() + "(" + file.getSize() + ")");

							// Entries are keyed by identifier, so a repeated identifier overwrites
							// the earlier entry. The process then stays in state 25, with the
							// timer restarted, waiting for the next entry.
							mFat.put(length, file);
							getProcessState().set(25, 100);
							StartTimer();

						}catch (Exception e){
							Log.e(TAG, "Exception technique ", e);
							sendProcessError(getProcessState(), ErrorType.Autre);
						}
					}
				}
			}

		} else {
			//Bad RES EMP
			Log.i(TAG, "Message non attendue avec cet identifiant : " + fatEmp.getEmpType()
					+ ", Etat en cours " + getProcessState());
			sendProcessError(getProcessState(), ErrorType.Autre);
		}
	}


	/**
	 * Demande de Statistiques
	 */
	private void requestStats() {
		//Get Stats
		Log.i(TAG, "Demande Statistiques...");
		// State 26 waits for the ACK, which moves to 27, where the Statistiques RES is parsed.
		mRequestId = randomByte();
		EMP typeEmp = new EMP(EMP.Type.Statistiques, EMP.Code.REQ, mRequestId);
		StartTimer();
		getProcessState().set(26, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, typeEmp));
	}

	/**
	 * Fin du process
	 */
	@Override
	protected void success() {
		// The card's beacon is looked up by its idble. onNext stores it, which may be absent if
		// null. An error reports a MyMovEO error instead of finishing. Completion runs the base
		// class success.
		LectureFicheProcess localthis = this;
		getMyMovEOByIdble.execute(
				beacon -> localthis.myMovEOBeacon = Optional.fromNullable(beacon),
				//Balise inconnue
				e -> localthis.sendProcessError(localthis.mState, ErrorType.MyMovEO),
				//On continue le process
				() -> super.success(),
				Long.valueOf(mCard.idble));
	}

	/**
	 * Copies the read results into the card and broadcasts "cardsizechange-event". It then returns
	 * the remote firmware version string when the card's version is older, and null otherwise,
	 * including when no remote version is found.
	 */
	@Override
	public String doOnPostProcess(PojoCarte card, fr.zenbefen.blueeo.services.process.Process process, Activity activity) {
		//Renseigne les infos MyMovEO non trouvees
		if (!myMovEOBeacon.isPresent()) {
			// When the lookup gave no beacon, a default French entry is built from the card's
			// idble and the serial.
			MyMovEOBeacon eoBeacon = new MyMovEOBeacon(card.idble,  numSerie, "FR", new Date());
			eoBeacon.setNoms(new ArrayList<MyMovEOName>() {
				{
					add(new MyMovEOName("FR", "Balise sonore"));
				}
			});
			myMovEOBeacon = Optional.of(eoBeacon);
		}
		// The process argument must be a LectureFicheProcess, or the cast throws. The results are
		// read from it, while the beacon comes from this instance.
		LectureFicheProcess lectureFicheProcess = (LectureFicheProcess) process;
		card.Serial = lectureFicheProcess.numSerie;
		card.FullSpace = lectureFicheProcess.getFillSize();
		card.LeftSpace = lectureFicheProcess.getLeftSize();
		card.Fat = lectureFicheProcess.getFat();
		card.Statistiques = lectureFicheProcess.statistics;
		card.setMymoveo(myMovEOBeacon);
		// Broadcast card size update
		Intent intent = new Intent("cardsizechange-event");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		// The card's Version is split into four bytes (major, minor, release, build) and joined
		// with dots, for example 1.2.3.4.
		byte[] versionBytes = BytesTools.toBytes(card.Version);
		byte majeurByte = versionBytes[0];
		byte mineurByte = versionBytes[1];
		byte releaseByte = versionBytes[2];
		byte buildByte = versionBytes[3];
		String currentVersion = majeurByte + "." + mineurByte + "." + releaseByte + "." + buildByte;

		//Retrieve  remote version
		String remoteVersion = null;
		remoteVersion = getRemoteVersion(card.Type, activity, majeurByte);

		boolean goodVersion = true;
		if (remoteVersion != null) {
			byte[] majeurByteRemote;
			majeurByteRemote = BytesTools.parseByteArray(remoteVersion);

			// Equal strings mean the card is up to date. Otherwise the bytes are compared as
			// signed Java bytes from the major byte on, and the first difference decides: for
			// example, card 1.2 against remote 1.3 stops at index 1 with goodVersion false. If
			// every compared byte is equal, goodVersion stays false.
			goodVersion = currentVersion.equals(remoteVersion);

			int i = 0;
			boolean errorByteFound = false;

			// Comparaison octet par octet avec la version distante
			while (goodVersion != true && i < majeurByteRemote.length && errorByteFound == false) {
				if (versionBytes[i] > majeurByteRemote[i]) {
					goodVersion = true;
					errorByteFound = true;
				} else {
					if (versionBytes[i] < majeurByteRemote[i]) {
						errorByteFound = true;
					}
				}
				i++;
			}
		}
		// The remote version is returned only when a remote version exists and the card is older.
		if(goodVersion == false && remoteVersion!=null ){
			return remoteVersion;
		}
		return null;
	}

	/**
	 * Reads the firmware list from VersionUtils' target file if set, and otherwise from the app's
	 * local firmwares.xml. The first firmware wins that either lists the card's type byte among
	 * its types, or has the same card type and lists the major byte among its majors. A missing
	 * file logs a warning and gives null.
	 */
	public static String getRemoteVersion(PojoCarte.TYPE carteType, Context context, byte majeurByte){
		String remoteVersion = null;
		try {
			FirmwareXMLParser parser = new FirmwareXMLParser();


			String fileName = VersionUtils.getTargetFile();
			if (fileName == null) {
			// Get the XML local file
				parser.parse(context.openFileInput("firmwares.xml"));
			}else {
				File firmwaresFile = new File(fileName);
				parser.parse(new FileInputStream(firmwaresFile));
			}
			List<Firmware> firmwareList = parser.getFirmwares();
			int i = 0;
			boolean afound = false;
			// The type byte is turned into its decimal string so it can be matched against the
			// types entries.
			byte carteByte = PojoCarte.evalType(carteType);
			String carteTypeString = Byte.toString(carteByte);
			while (afound != true && firmwareList != null && i < firmwareList.size()) {
				if (firmwareList.get(i).types.contains(carteTypeString)
						|| (firmwareList.get(i).getType() == carteType
						&& firmwareList.get(i).majors.contains(Byte.toString(majeurByte)))) {
					afound = true;
					remoteVersion = firmwareList.get(i).version;
				}
				i++;
			}

		} catch (FileNotFoundException ex) {
			Log.w(TAG, "Fichier firmwares non trouvé", ex);
		}
		return remoteVersion;
	}

	/* (non-Javadoc)
	 * @see fr.zenbefen.blueeo.services.process.Process#stateCount()
	 */
	@Override
	public int stateCount() {
		return STATE_COUNT;
	}

}
