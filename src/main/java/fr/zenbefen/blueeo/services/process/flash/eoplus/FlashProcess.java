/*
 * Runs a firmware update of a card as a chain of numbered steps over a request and acknowledge
 * protocol. Each transport callback checks the current step and hands the frame to the handler for
 * that step. That handler answers, restarts the timer, sets the next step and sends the next
 * request. The run reads the card's version and slot, asks the user to confirm, reads the fiche
 * through a sub-process and downloads each listed FAT file. It then erases the FAT, streams the
 * MD5-checked firmware, waits for the reboot, reconnects, writes the fiche back and deletes the
 * downloaded files.
 */
package fr.zenbefen.blueeo.services.process.flash.eoplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.access.protocoles.exception.FPFormatException;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.exceptions.FlashProcessException;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.process.flash.IFlashProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.utils.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Also listens to discovery events so that, after the reboot wait, it can find the card again by
 * its ID and reconnect. Steps that are not handled here go to the superclass handlers.
 */
public class FlashProcess extends Process implements
			AccessDiscoveryListener,
			IFlashProcess{


	private static final String TAG = FlashProcess.class.getName();
	
	/**
	 * Relative to the app's external files directory; initDirectories builds the Flash, Pair,
	 * Impair and Fat folders under it.
	 */
	public static String FIRMWARE_PATH = "/EO Guidage/BlueEO/Firmwares";

	/**
	 * Step numbers stored in the process state; every callback branches on them, and stateCount
	 * reports 31, the last one.
	 */
	private static final int ETAPE_5  = 5;
	private static final int ETAPE_7  = 7;
	private static final int ETAPE_8  = 8;
	private static final int ETAPE_10 = 10;
	private static final int ETAPE_11 = 11;
	private static final int ETAPE_12 = 12;
	private static final int ETAPE_13 = 13;
	private static final int ETAPE_15 = 15;
	private static final int ETAPE_16 = 16;
	private static final int ETAPE_17 = 17;
	private static final int ETAPE_19 = 19;
	private static final int ETAPE_20 = 20;
	private static final int ETAPE_21 = 21;
	private static final int ETAPE_23 = 23;
	private static final int ETAPE_25 = 25;
	private static final int ETAPE_27 = 27;
	private static final int ETAPE_28 = 28;
	private static final int ETAPE_30 = 30;
	private static final int ETAPE_31 = 31;

	
	/**
	 * Set by initDirectories. Each firmware folder ends with the card-type name, for example
	 * Flash/Pair/<type>. DIR_DL_FAT holds the downloaded FAT files until finalizeProcess deletes
	 * them.
	 */
	public File DIR_FLASH = null;
	public File DIR_FW_PAIR = null;
	public File DIR_FW_IMPAIR = null;
	public File DIR_DL_FAT = null;


	// Version de la carte 
	private String        mVersion;
	
	// Trame en attente d ACK retour : enable retry
	private EMP mEmpACK = null;
	/**
	 * Last acknowledged FP DATA frame, replayed through receiveFile on an FP ERR at step 20;
	 * sendFrm clears it before the firmware write.
	 */
	private FP  mFpACK  = null;

	// Compteur de nbre de trame recu lors d un data
	private int mNbrReceivedFrame = 0;

	// Position de la fiche évolutive
	private Boolean mPositionPaire;
	
	// firmware
	private Firmware mFirmware = null;
	
	// liste des FAT dynamiques
	private List<EOFile> mDynamiques = null;
	
	// Index des fat dynamiques a telechager
	private int mDynamiqueIndex = -1;
	
	// Objet utilitaire d encapsulation des octets d un fichier
	private EOFileFactory mFileFactory;
	
	// La carte
	private PojoCarte _card;
	
	// SubProcess Pour la Lecture de fiche
	private ILectureFicheProcess _lectureProcess;
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public void OnEMPERRReceived(EMP empdata) {
		// Error code 20 at step 8 or 11 is retried while the inherited retry counter is below 5.
		// The retry replays mEmpACK, the last acknowledged response, through its handler, which
		// re-sends the ACK and repeats what followed. Example: at step 8 with retry 2, an ERR
		// carrying 20 sets retry to 3 and calls receiveVersion again. Any other code, or an ERR
		// once retry reaches 5, reports an error.
		if(this.getProcessState().get()==ETAPE_8){
			if(retry<5 && empdata.getEmpData()[0]==20
					){
				retry++;
				receiveVersion(mEmpACK);
			} else {
				Log.d(TAG, "Etape " + this.getProcessState().getLabel() + " : Réception ERR " + empdata.getEmpData()[0]);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			}
		} else if(this.getProcessState().get()==ETAPE_11){
			if(retry<5 && empdata.getEmpData()[0]==20)
			{
				retry++;
				receivePartition(mEmpACK);
			} else {
				Log.d(TAG, "Etape " + this.getProcessState().getLabel() + " : Réception ERR " + empdata.getEmpData()[0]);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			}
		} else {
			super.OnEMPERRReceived(empdata);
		}
		
	}
	
	/**
	 * Steps 15 and 16 both take FAT names because the first name arrives at 15 and each later one
	 * at 16. A RES at any step not listed here fails the process.
	 */
	@Override
	public void OnEMPRESReceived(EMP empdata) {
		Log.d(TAG, this.getProcessState().getLabel() + " : Réponse EMP reçue");
		if(this.getProcessState().get()==ETAPE_7){
			// version recu
			receiveVersion(empdata);
		} else if(this.getProcessState().get()==ETAPE_10){
			// position recu
			receivePartition(empdata);
		} else if(this.getProcessState().get()==ETAPE_15 || this.getProcessState().get()==ETAPE_16){
			// nomenclatures de dynamiques
			receiveFatNames(empdata);
		} else if(this.getProcessState().get()==ETAPE_30){
			// version de la fiche
			receiveVersionFiche(empdata);
		} else {
			Log.e(TAG, "RES non attendu, Etat en cours " + this.getProcessState().getLabel());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
		
	}
	
	/**
	 * At step 21 the ACK confirms the FAT erase, so the firmware write begins. At steps 5, 8, 13
	 * and 28 it confirms a request, and ackReceived moves to the step that waits for the answer.
	 */
	@Override
	public void OnEMPACKReceived(EMP empdata) {
		Log.d(TAG, this.getProcessState().getLabel() + " : ACK EMP");
		if(this.getProcessState().get()==ETAPE_21){
			// fin de la suppression de la fat, on lance l'envoi du firmware
			try {
				sendFrm();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Exception technique " + this.getProcessState());
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			} catch (FlashProcessException e) {
				Log.e(TAG, "Exception technique " + this.getProcessState());
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			}
		} else if(this.getProcessState().get()==ETAPE_5 
				|| this.getProcessState().get()==ETAPE_8
				|| this.getProcessState().get()==ETAPE_13 
				|| this.getProcessState().get()==ETAPE_28){
			ackReceived();
		} else {
			super.OnEMPACKReceived(empdata);
		}
	}
	
	
	/**
	 * At step 17 the ACK confirms the file read request; at steps 23 and 25 each ACK releases the
	 * next firmware DATA frame. An ACK at any other step is only logged and does not fail the
	 * process.
	 */
	@Override
	public void OnFPACKReceived(FP fpdata) {
		Log.d(TAG, "Etape FP " + this.getProcessState().getLabel() + " : Réception ACK");
		if(this.getProcessState().get()==ETAPE_17){
			ackReceived();
		} else if(this.getProcessState().get()==ETAPE_23 || this.getProcessState().get()==ETAPE_25){
			try {
				sendFrmData();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Exception technique " + this.getProcessState());
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			}
		}
		else {
			Log.w(TAG, "ACK non attendu, Etat en cours " + this.getProcessState().getLabel());
		}
	}

	/**
	 * DATA is expected only while a FAT file is being read, at steps 19 and 20. Elsewhere the
	 * frame identifier is logged in hex and the frame is dropped.
	 */
	@Override
	public void OnFPDATAReceived(FP fpdata) {
		Log.d(TAG, "Etape FP " + this.getProcessState().getLabel() + " : Réception DATA");
		if(this.getProcessState().get()==ETAPE_19 || this.getProcessState().get()==ETAPE_20){
			receiveFile(fpdata);
		} else {
			byte[] id = new byte[1];
			id[0] = fpdata.getIdentifier();
			Log.w(TAG, "DATA non attendu (Identifiant trame : " + BondingTools.bytesToHex(id) + "), Etat en cours " + this.getProcessState());
		}
	}


	@Override
	public void OnFPERRReceived(FP er) {
		Log.d(TAG, "Etape " + this.getProcessState().getLabel() + " : Réception ERR " + er.getData()[0]);
		// An ERR during the firmware write goes to errReceived; during a FAT data transfer the last
		// acknowledged DATA is processed again.
		if (this.getProcessState().get() == ETAPE_23 || this.getProcessState().get() == ETAPE_25)
			errReceived();
		else if (this.getProcessState().get() == ETAPE_20)
			receiveFile(mFpACK);
		else {
			Log.e(TAG, "ERR non attendu, Etat en cours " + this.getProcessState());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
	}
	
	
	/**
	 * At step 27 the card is rebooting, so a failed connection is retried after half a second
	 * instead of failing the process. The timer is stopped in every case.
	 */
	@Override
	public void onConnectionFailed() {
		this.StopTimer();
		if(this.getProcessState().get()==ETAPE_27 ){
			try {
				Thread.sleep(500);
			}catch (InterruptedException e) {}
			this.requestConnect();
		} else {
			super.onConnectionFailed();
		}
	}
	
	/**
	 * After the reboot, cards are listed again and again until one whose Id equals this process's
	 * ID appears, and then a connection is requested. An empty list simply triggers another
	 * search.
	 */
	@Override
	public void onCardsFound(List<PojoCarte> cards) {
		this.StopTimer();
		boolean contains = false;
		for(PojoCarte card : cards){
			if(card.Id.equals(this.getID())){
				contains = true;
				break;
			}
		}
		if(contains){
			Log.i(TAG, "Card Found, attempt connexion");
			this.requestConnect();
		} else {
			Log.i(TAG, "Card not Found, search again");
			this.listCards();
		}
	}
	
	/**
	 * At step 27 a new connection means the card is back after the reboot, so the fiche write
	 * starts at once.
	 */
	@Override
	public void onConnected() {
		this.StopTimer();
		if(this.getProcessState().get()==ETAPE_27 ){
			sendFiche();
		} else {
			super.onConnected();
		}
	}

	// Each request ACK moves to the step that waits for its answer: version RES (7), emplacement
	// RES (10), FAT names (15), version fiche RES (30), and, for the FP read request, the file
	// DATA (19).
	private void ackReceived() {
		// Each branch restarts the timer before changing step. Step 19 starts at progress 0
		// because it begins a file download, whose progress receiveFile then reports. A call at
		// any other step does nothing.
		if(this.getProcessState().get()==ETAPE_5){
			this.StopTimer();
			this.StartTimer();
			this.getProcessState().set(ETAPE_7, 100);
		} else if(this.getProcessState().get()==ETAPE_8){
			this.StopTimer();
			this.StartTimer();
			this.getProcessState().set(ETAPE_10, 100);
		} else if(this.getProcessState().get()==ETAPE_13){
			this.StopTimer();
			this.StartTimer();
			this.getProcessState().set(ETAPE_15, 100);
		} else if(this.getProcessState().get()==ETAPE_28){
			this.StopTimer();
			this.StartTimer();
			this.getProcessState().set(ETAPE_30, 100);
		} else if(this.getProcessState().get()==ETAPE_17){
			this.StopTimer();
			this.StartTimer();
			this.getProcessState().set(ETAPE_19, 0);
		}
	}

	/**
	 * Reached on an FP ERR during the firmware write. The step is forced to State.ERROR before the
	 * error is reported, so the write is not retried.
	 */
	private void errReceived(){
		this.StopTimer();
		this.getProcessState().set(State.ERROR, 100);
		this.sendProcessError(this.getProcessState(), ErrorType.Autre);
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	
	public FlashProcess(ProcessInjector injector, Utilisateur utilisateur, PojoCarte autoDiscoverCard) throws FlashProcessException {
		// autoDiscoverCard must not be null, because its Type selects the firmware folders.
		// setDefaultValues with false applies the appsettings_preferences defaults only if they
		// were not applied before. initDirectories throws when either firmware folder is empty, so
		// no process is built without both images.
		super(injector, utilisateur, autoDiscoverCard, null);
		final Context context = AbstractApplication.getInstance();
		_card = autoDiscoverCard;
		addDiscoveryListener(this);
		PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
		this.initDirectories(autoDiscoverCard.Type);
		
		// init process state
		mState = new FlashState();
		this.getProcessState().addStepChangedListener(this);
	}
	
	/**
	 * Example: type X gives .../Firmwares/Flash/Pair/X and .../Flash/Impair/X, plus a shared
	 * .../Flash/Fat, and each is created if absent. initProcess calls this again when the chosen
	 * firmware has another type, and DIR_FW_PAIR and DIR_FW_IMPAIR then point at that type.
	 */
	private void initDirectories(PojoCarte.TYPE type) throws FlashProcessException {
		Context context = AbstractApplication.getInstance();
		final File root = context.getExternalFilesDir(null);
		final File root_firmware = new File(root.getPath() + FIRMWARE_PATH);

		// Folder Blue EO
		if (!root_firmware.exists())
			root_firmware.mkdirs();
		this.DIR_FLASH = new File(root_firmware, "Flash");
		this.DIR_FW_PAIR = new File(DIR_FLASH, "Pair");
		// on rajoute le type de carte au path du dossier
		DIR_FW_PAIR = new File(DIR_FW_PAIR, type.toString());
		this.DIR_FW_IMPAIR = new File(DIR_FLASH, "Impair");
		// on rajoute le type de carte au path du dossier
		DIR_FW_IMPAIR = new File(DIR_FW_IMPAIR, type.toString());
		this.DIR_DL_FAT = new File(DIR_FLASH, "Fat");
		if (!DIR_FW_PAIR.exists())
			DIR_FW_PAIR.mkdirs();
		if (!DIR_FW_IMPAIR.exists())
			DIR_FW_IMPAIR.mkdirs();
		if (!DIR_DL_FAT.exists())
			DIR_DL_FAT.mkdirs();
		
		// 2 evolutions requises, verifier que l on a bien les 2
		String[] pairs = DIR_FW_PAIR.list();
		String[] impairs = DIR_FW_IMPAIR.list();
		final int l = pairs.length;
		if(l==0 || impairs.length == 0) {
			// cancel mise a jour si une des evolutions manque
			throw new FlashProcessException();
		}
	}

	// recherche le firmware autorise pour la carte puis demande la version
	@Override
	public void initProcess() {
		// firmwares.xml is read from the app's private files unless VersionUtils gives a target
		// file path. The first entry is chosen whose types list holds the card type byte as a
		// decimal string. An entry also qualifies if its type equals the card's and its majors
		// hold the first version byte. Example: a type-3 card with version starting at 1 matches
		// "3" in types or "1" in majors. A missing file or no match reports an error; otherwise
		// the version request goes out at step 5.
		this.StopTimer();
		final Context context = AbstractApplication.getInstance();
		boolean contains = false;
		try {
			FirmwareXMLParser fwparser = new FirmwareXMLParser();
			
			final String path = VersionUtils.getTargetFile();
			if (path == null)
				fwparser.parse(context.openFileInput("firmwares.xml"));
			else {
				File source = new File(path);
				fwparser.parse(new FileInputStream(source));
			}
			List<Firmware> firmwaresRaw = fwparser.getFirmwares();
			
			byte[] byteToVersionCheck = BytesTools.toBytes(_card.Version);
			byte[] byteToCompareTo = new byte[1];
			byteToCompareTo[0] = _card.getTypeAsByte();
			// check the version and the type that are allowed to flash for the current card
			for(int i=0; !contains && firmwaresRaw!=null && i<firmwaresRaw.size();i++){
				Firmware t = firmwaresRaw.get(i);

				String version = Byte.toString(byteToVersionCheck[0]);
				String typeAsString = Byte.toString(byteToCompareTo[0]);
				if(
					// if type is listed as allowed to flash
					(t.types.contains(typeAsString))
					// OR if types is the same as current card and the firmware version is listed as allowed to flash
					|| (t.getType() == _card.Type && t.majors.contains(version))
					){
					mFirmware = t;
					contains = true;
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Erreur inattendue " + this.getProcessState(), e);
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			return;
		}
		if(!contains){
			this.sendProcessError(this.getProcessState(), ErrorType.NotAlowedFrm);
		} else {
			if(_card.Type != mFirmware.getType()) {
				
				//refresh directories for the type of card
				try {
					initDirectories(mFirmware.getType());
				} catch (FlashProcessException e) {
					Log.e(TAG, "Erreur inattendue " + this.getProcessState(), e);
					this.sendProcessError(this.getProcessState(), ErrorType.Autre);
					return;
				}
			}
			Log.d(TAG, "Demande version en cours...");
			mRequestId = randomByte();
			EMP emp = new EMP(EMP.Type.Version, EMP.Code.REQ, mRequestId);
			PPP ppp = new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp);
			this.StartTimer();
			this.getProcessState().set(ETAPE_5, 100);
			sendCommand(ppp);
		}
	}
	
	private void receiveVersion(EMP empdata) {
		if(
			// Verifier que le message est pour cette requête
			empdata.getEmpType()==EMP.Type.Version
		){
			this.StopTimer();
			Log.d(TAG, "Lecture Version en cours...");
			// on recupere la nomenclature
			if(empdata.getEmpData().length!=5){
				Log.w(TAG, "Taille version non conforme");
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				Log.d(TAG, "Envoi N-ACK Réception réponse version.");
				empdata.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empdata));
				return;
			} else {
				// on recupere la version lue
				mVersion = "" + empdata.getEmpData()[1] + ".";
				mVersion += empdata.getEmpData()[2] + ".";
				mVersion += empdata.getEmpData()[3] + ".";
				mVersion += empdata.getEmpData()[4];
				Log.i(TAG, "Version lue : V" + mVersion + " type " + empdata.getEmpData()[1]);
				// on envoi un ACK
				Log.d(TAG, "Envoi ACK Réception réponse version.");
				empdata.setEmpCode(EMP.Code.ACK);
				mEmpACK  = empdata;
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empdata));
			}
			// Demande de l emplacement
			Log.d(TAG, "Demande emplacement...");
			mRequestId = randomByte();
			EMP emp = new EMP(EMP.Type.Emplacement, EMP.Code.REQ, mRequestId);
			this.StartTimer();
			this.getProcessState().set(ETAPE_8, 100);
			sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp));
		} else {
			Log.e(TAG, "Message non attendue avec cet identifiant : " + empdata.getEmpType() + ", Etat en cours " + this.getProcessState());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
	}
	
	/**
	 * Payload byte 0 equal to 1 sets mPositionPaire to false, and any other value sets it to true;
	 * sendFrm uses this to pick the firmware file. After the ACK the card version is checked
	 * against the chosen firmware, and the user is asked to confirm at step 11.
	 */
	private void receivePartition(EMP empdata) {
		if(
			// Verifier que le message est pour cette requête
			empdata.getEmpType()==EMP.Type.Emplacement
		){
			this.StopTimer();
			Log.d(TAG, "Lecture Emplacement en cours...");
			// on recupere la nomenclature
			if(empdata.getEmpData().length<=0){
				Log.w(TAG, "Emplacement non conforme");
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				Log.d(TAG, "Envoi N-ACK Réception réponse emplacement.");
				empdata.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empdata));
				return;
			} else {
				// on recupere la position lue
				this.mPositionPaire = !(empdata.getEmpData()[0] == 1);
				Log.i(TAG, "Emplacement lue : paire - " + this.mPositionPaire);
				// on envoi un ACK
				Log.d(TAG, "Envoi ACK Réception réponse emplacement.");
				empdata.setEmpCode(EMP.Code.ACK);
				mEmpACK  = empdata;
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empdata));				
			}

			byte[] byteToVersionCheck = BytesTools.parseByteArray(mVersion);
			byte[] byteToCompareTo = BytesTools.parseByteArray(mFirmware.version);
			// l ugrade est possible si la version à mettre à jour est supérieure à la version courante
			boolean ok = !mVersion.equals(mFirmware.version); 
			byte firmwareType = mFirmware.type.getBytes()[0];
			byte oldFirmwareType = mFirmware.type.getBytes()[0];
			String currentType = Byte.toString(_card.getTypeAsByte());
			// do not proceed into verification while comparing firmware of different types
			boolean checkGreater = ((((mFirmware.type.getBytes()[0])-48)) == _card.getTypeAsByte());
			if (checkGreater) {
				for(int i=0; ok && i<byteToCompareTo.length;i++){
					// update when allowed types have always greater version than current
					// updating from 1.4.4.2 to 1.5.9.2
					if (byteToVersionCheck[i]<byteToCompareTo[i]) {
						// continue to update as this is an update
						ok = true;
						break;
					} else if(byteToVersionCheck[i]==byteToCompareTo[i]){
						// need to continue to next byte because the
						// current byte may not be fully different
						// updating from 1.5.8.* to 1.5.9.*
						ok = true;
					} else {
						// not allowed to update as firmware version is different and below current one
						// updating from 1.3.* to 1.2.*
						ok = false;
					}
				}
			}
			if(!ok){
				this.sendProcessError(this.getProcessState(), ErrorType.NotAlowedFrm);
			} else {
				final Context context = AbstractApplication.getInstance();
	
				// on demande validation utilisateur
				Log.d(TAG, "Prompt version");
				this.getProcessState().set(ETAPE_11, 100);
				int id = context.getResources().getIdentifier("lb_version", "string", context.getPackageName());
				String msg = String.format(context.getResources().getString(id), currentType + "." + mVersion, mFirmware.type + "." + mFirmware.version);
				List<String> msgs = new ArrayList<String>();
				msgs.add(msg);
				this.promptMessages(msgs);
			}
		} else {
			Log.e(TAG, "Message non attendue avec cet identifiant : " + empdata.getEmpType() + ", Etat en cours " + this.getProcessState());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Moves to step 12 and starts the fiche read sub-process; its result is collected in onSucceed
	 * while the step is still 12.
	 */
	@Override
	public void continuer() {
		this.getProcessState().set(ETAPE_12, 100);
		_lectureProcess = this.startSubProcessLecture();
	}
	
	/**
	 * Starts the FAT listing with an empty file list and a cleared ACK stack, since
	 * receiveFatNames stacks one ACK per name.
	 */
	private void receiveFiche(){
		this.StopTimer();
		Log.d(TAG, "Envoi Demande liste FAT");
		mDynamiques = new ArrayList<EOFile>();
		this.resetstackedCommands();
		mRequestId = randomByte();
		EMP emp = new EMP(EMP.Type.ListFat, EMP.Code.REQ, mRequestId);
		this.StartTimer();
		this.getProcessState().set(ETAPE_13, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp));
	}
	
	/**
	 * Each 20-byte payload splits into identifier bytes 0-3, size bytes 4-7 and name bytes 8-19.
	 * An identifier that decodes to 10 marks the end: every stacked ACK, this one included, goes
	 * out in one frame and downloads start from index 0. Before that, each name is stored and its
	 * ACK is stacked rather than sent. The timer then waits for the next name at step 16.
	 */
	private void receiveFatNames(EMP empdata) {
		if(
			// Verifier que le message est pour cette requête
			empdata.getEmpType()==EMP.Type.ListFat
		){
			this.StopTimer();
			Log.d(TAG, "Réception liste FAT");
			// on recupere la nomenclature
			if(empdata.getEmpData().length!=20){
				// A wrong size reports the error and answers with a NACK of the same frame.
				Log.e(TAG, "Taille nomenclature reçue non confirme : " + empdata.getEmpData().length);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				Log.d(TAG, "Envoi NACK");
				empdata.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, empdata));
			} else {
				EOFile fat = new EOFile();
				byte[] id = new byte[4];
				BytesTools.copy(empdata.getEmpData(), 0, id, 0, 4);
				int value = BytesTools.toInt32(id);
				if(value==10){
					// fin de reception on ACK
					empdata.setEmpCode(EMP.Code.ACK);
					this.stackCommand(empdata);
					
					// envoi des ACK empiles
					Log.e(TAG, "Fin de réception");
					this.sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, this.mStackedEMP));
					this.mDynamiqueIndex = -1;
					this.demandeFile();
					
				} else {
					fat.setIdentifiant(id);
					// lecture de la taille
					byte[] size = new byte[4];
					BytesTools.copy(empdata.getEmpData(), 4, size, 0, 4);
					fat.setSize(BytesTools.toInt32(size));
					// lecture du nom
					byte[] name = new byte[12];
					BytesTools.copy(empdata.getEmpData(), 8, name, 0, 12);
					try {
						fat.setName(BytesTools.toString(name));
						Log.d(TAG, "File received : " + fat.getName() + "(" + fat.getSize() + ")");
						this.mDynamiques.add(fat);
						// EMP RES_NAME
						this.getProcessState().set(ETAPE_16, 100);
						empdata.setEmpCode(EMP.Code.ACK);
						this.stackCommand(empdata);
						this.StartTimer();
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "Exception technique", e);
						this.sendProcessError(this.getProcessState(), ErrorType.Autre);
					}
				}
			}
		} else {
			Log.e(TAG, "Message non attendue avec cet identifiant : " + empdata.getEmpType() + ", Etat en cours " + this.getProcessState());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
	}
	
	/**
	 * Each call advances to the next listed FAT file, resets the frame counter and sends a read
	 * request for it at step 17. mDynamiqueIndex starts at -1, so the first call asks for file 0.
	 * Once the index passes the end, at once for an empty list, the FAT erase is sent instead.
	 */
	private void demandeFile(){
		mDynamiqueIndex++;
		if(mDynamiqueIndex<mDynamiques.size()){
			final Context context = AbstractApplication.getInstance();
			EOFile fat = mDynamiques.get(mDynamiqueIndex);

			PreferenceManager.setDefaultValues(context, context.getResources().getIdentifier("appsettings_preferences", "xml", context.getPackageName()), false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// REVERSE_FAT, false when unset, goes to EOFileFactory together with the file's size,
			// identifier and name.
			boolean reverse = prefs.getBoolean("REVERSE_FAT", false);
			Log.d(TAG, "Envoi Demande binaire " + fat.getName() + "...");
			mRequestId = randomByte();
			mNbrReceivedFrame = 0;
			mFileFactory = new EOFileFactory(fat.getSize(), fat.getIdentifiant(), fat.getName(), reverse, mRequestId, mCard.generation);
			try {
				FP fp = new FP(FP.Code.RREQ, mRequestId, EOFileFactory.getNomenclature(fat), (short) 0, (byte) 0, (byte) 0);
				this.StartTimer();
				this.getProcessState().set(ETAPE_17, 0);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));
			} catch (FPFormatException e) {
				Log.e(TAG, "Exception technique", e);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Exception technique", e);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
			}
		} else {
			this.delFAT();
		}
	}
	
	/**
	 * Every DATA frame is handed to the factory and acknowledged with the same frame switched to
	 * ACK. A true result from add counts the frame. A non-null file from get is treated as
	 * complete: it is written under DIR_DL_FAT and the next file is requested. Otherwise the timer
	 * waits for more DATA.
	 */
	private void receiveFile(FP fpdata) {
		this.StopTimer();
		
			// read bytes from fp data and check is ok
			Log.v(TAG, "***********************************************");
			Log.v(TAG, "***********************************************");
			Log.d(TAG, "Réception DATA offset " + fpdata.getOffset());
			boolean result = mFileFactory.add(fpdata.getData(), fpdata.getOffset(), fpdata.getIdentifier());
			EOFile eoFile =  mFileFactory.get(fpdata.getIdentifier());
			// if success then incrmeent counter
			if(result){
				mNbrReceivedFrame++;
			}
			// Progress is counted frames over the factory's frame count, for example 3 of 12 gives
			// 25 percent.
			int percent = mNbrReceivedFrame*100/mFileFactory.getTrameNbr();
			fpdata.setCode(FP.Code.ACK);
			// Kept so that an FP ERR in ETAPE_20 replays receiveFile with the last
			// acknowledged DATA.
			mFpACK = fpdata;
			Log.v(TAG, "Send ACK offset " + fpdata.getOffset());
			this.getProcessState().set(ETAPE_20, percent);
			sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fpdata));
			
			if(eoFile!=null){
				// on ecrit sur le disque
				Log.v(TAG, "Write to " + DIR_DL_FAT.getPath() + "/" + eoFile.getName() + ".trm");
				// NUL characters are dropped from the name; all other characters are kept. Names that
				// resolve outside DIR_DL_FAT, such as ones containing "../", are refused before
				// anything is written.
				String fatPath = DIR_DL_FAT.getPath() + "/" + eoFile.getName().replace("\0", "") + ".trm";
				if (!isInsideDirectory(DIR_DL_FAT, new File(fatPath))) {
					Log.e(TAG, "Nom de fichier non conforme : " + eoFile.getName());
					this.sendProcessError(this.getProcessState(), ErrorType.Autre);
					return;
				}
				mFileFactory.writeToFile(fatPath);
				demandeFile();
			} else {
				this.StartTimer();
			}
	}
	
	/**
	 * Canonical paths resolve ".", ".." and links before the comparison. Appending the separator
	 * keeps a sibling such as Fat2 from counting as inside Fat and excludes the folder itself. A
	 * path that cannot be resolved counts as outside.
	 */
	private boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Clears the file list and the ACK stack, then asks the card to erase its FAT at step 21. The
	 * ACK to this request starts sendFrm.
	 */
	private void delFAT(){
		Log.d(TAG, "Envoi Effacement de la FAT ...");
		mDynamiques = new ArrayList<EOFile>();
		this.resetstackedCommands();
		mRequestId = randomByte();
		EMP emp = new EMP(EMP.Type.Effacement, EMP.Code.REQ, mRequestId);
		this.StartTimer();
		this.getProcessState().set(ETAPE_21, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, emp));
	}
	
	/**
	 * Resets retry and mFpACK, then picks the firmware file by slot, reads it whole and compares
	 * its MD5 with the expected value, ignoring case. A mismatch is reported as FileSize and
	 * nothing is sent. Otherwise the content is loaded into an EOFileFactory and announced by a
	 * WREQ carrying its length at step 23. The WREQ uses a new request ID that later DATA frames
	 * reuse.
	 */
	private void sendFrm() throws FlashProcessException, UnsupportedEncodingException{
		this.StopTimer();
		retry = 0;
		mFpACK = null;
		Log.d(TAG, "Envoi du Firmware - WREQ...");
		byte[] content;
		
		// check the MD5
		if(!this.mPositionPaire){
			
			// Impaire
			File fichier = new File(DIR_FW_PAIR, mFirmware.pair);
			// When the slot byte was 1, the file under DIR_FW_PAIR with pairmd5 is used; the other
			// branch uses DIR_FW_IMPAIR with impairmd5.
			try {
				String md5 = BytesTools.getMD5EncryptedString(BytesTools.readFile(fichier));
				if(!mFirmware.pairmd5.equalsIgnoreCase(md5)){
					this.sendProcessError(this.getProcessState(), ErrorType.FileSize);
					return;
				} else {
					// envoi de l evolution
					Log.d(TAG, "Firmware : " + fichier.getPath());
					InputStream fis = null;
					try {
						fis = new FileInputStream(fichier);
						content = new byte[fis.available()];
						fis.read(content);
					} catch (Exception e) {
						Log.e(TAG, "Exception technique", e);
						throw new FlashProcessException();
					} finally {
						if(fis!=null) {
							try {
								fis.close();
							} catch (IOException e) {}
						}
					}
				}
			} catch (Exception e1) {
				Log.e(TAG, "erreur innattendue ", e1);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				return;
			}
		} else {
			
			// Paire
			File fichier = new File(DIR_FW_IMPAIR, mFirmware.impair);
			
			try {
				String md5 = BytesTools.getMD5EncryptedString(BytesTools.readFile(fichier));
				if(!mFirmware.impairmd5.equalsIgnoreCase(md5)){
					this.sendProcessError(this.getProcessState(), ErrorType.FileSize);
					return;
				} else {
					// envoi de l evolution
					Log.d(TAG, "Firmware : " + fichier.getPath());
					InputStream fis = null;
					try {
						fis = new FileInputStream(fichier);
						content = new byte[fis.available()];
						fis.read(content);
					} catch (Exception e) {
						Log.e(TAG, "Exception technique", e);
						throw new FlashProcessException();
					} finally {
						if(fis!=null) {
							try {
								fis.close();
							} catch (IOException e) {}
						}
					}
				}
			} catch (Exception e1) {
				Log.e(TAG, "erreur innattendue ", e1);
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				return;
			}
		}	
		mFileFactory  = new EOFileFactory(content.length, EOFileFactory.FIRMWARE_ID, EOFileFactory.FIRMWARE_NAME, true, mRequestId, mCard.generation);
		mFileFactory.init(content);
		mRequestId = randomByte();
		FP fp = new FP(FP.Code.WREQ, mRequestId, mFileFactory.getNomenclature(), (short)0, (byte) 1, (byte) 0);
		fp.setLength(content.length);
		this.StartTimer();
		this.getProcessState().set(ETAPE_23, 100);
		sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));
	}
	
	/**
	 * While the factory offset is non-zero, the next DATA frame is sent with the current retry
	 * count as its repetition byte. Progress is (frames - offset) * 100 / frames, for example 40
	 * frames at offset 10 gives 75 percent. An offset of zero ends the write and starts the reboot
	 * wait.
	 */
	private void sendFrmData() throws UnsupportedEncodingException{
		this.StopTimer();
		if(mFileFactory.getOffset()!=0){
			FP fp = this.mFileFactory.getDataNext(mRequestId);
			fp.setRepetition((byte) retry);
			int percent = (this.mFileFactory.getTrameNbr()-this.mFileFactory.getOffset())*100/this.mFileFactory.getTrameNbr();
			Log.d(TAG, "Envoi du Firmware - DATA " + mFileFactory.getOffset());
			this.StartTimer();
			// flash process state is updated
			this.getProcessState().set(ETAPE_25, percent);
			sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, fp));
		} else {
			this.reconnect();
		}
	}
	
	/**
	 * Clears the download state, disconnects and sets step 27, then blocks the calling thread for
	 * 20 seconds before listing cards. onCardsFound, onConnected and onConnectionFailed carry the
	 * process on from there.
	 */
	private void reconnect(){
		this.mDynamiques = new ArrayList<EOFile>();
		this.mDynamiqueIndex = -1;
		this.mFileFactory = null;
		Log.d(TAG, "étape 8-9 : Déconnexion pour reboot");
		this.Disconnect();
		this.getProcessState().set(ETAPE_27, 100);
		try {
			Thread.sleep(20000);
		}catch (InterruptedException e) {
		}
		Log.d(TAG, "Connexion attemplt");
		listCards();
	}

	/**
	 * Asks for the fiche version at step 28; its ACK moves to step 30, where receiveVersionFiche
	 * takes the answer.
	 */
	private void prepareFiche() {
		Log.d(TAG, "Demande version Fiche en cours...");
		this.mRequestId = randomByte();
		EMP emp = new EMP(EMP.Type.VersionFiche, EMP.Code.REQ, this.mRequestId);
		PPP ppp = new PPP(ADRESS_BROADCAST, this.mCard.CodeSecurite, emp);
		this.StartTimer();
		this.getProcessState().set(ETAPE_28, 100);
		sendCommand(ppp);
	}
	
	/**
	 * Expects a 4-byte version, for example 2,0,1,3 is logged as V2.0.1.3. After the ACK, the
	 * card's fiche is rebuilt for that version and written at once.
	 */
	private void receiveVersionFiche(EMP data) {
		if(data.getEmpType()==EMP.Type.VersionFiche){
			this.StopTimer();
			Log.d(TAG, "Lecture Version fiche en cours...");
			// on recupere la nomenclature
			if(data.getEmpData().length!=4){
				Log.d(TAG, "Taille version fiche non conforme");
				this.sendProcessError(this.getProcessState(), ErrorType.Autre);
				Log.d(TAG, "Envoi N-ACK Réception réponse version.");
				data.setEmpCode(EMP.Code.NACK);
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, data));
			} else {
				// on recupere la version lue
				String version = "V";
				version += data.getEmpData()[0] + ".";
				version += data.getEmpData()[1] + ".";
				version += data.getEmpData()[2] + ".";
				version += data.getEmpData()[3];
				Log.d(TAG, "Version lue : " + version);
				// on envoi un ACK
				Log.d(TAG, "Envoi ACK Réception réponse version.");
				data.setEmpCode(EMP.Code.ACK);
				mEmpACK  = data;
				sendCommand(new PPP(ADRESS_BROADCAST, mCard.CodeSecurite, data));
				this.doPrepareFiche(data.getEmpData());
				
				// On passe directement à l'envoi de la fiche à mettre à jour
				this.sendFiche();
				
			}
		} else {
			Log.d(TAG, "Message non attendue avec cet identifiant : " + data.getEmpType() + ", Etat en cours " + this.getProcessState());
			this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		}
	}

	/**
	 * Values are read from the current fiche by key before it is replaced, then set on the card
	 * with the fiche that matches the version bytes.
	 */
	private void doPrepareFiche(byte[] version) {
		Fiche fiche = FicheManager.getFicheForVersion(version);
		Map<String, String> allValues = FicheManager.getAllValues(this._card.Fiche);
		this._card.Fiche = fiche;
		FicheManager.setValues(this._card, allValues, null);
	}
	
	/**
	 * Step 31 is set before the write sub-process starts so that its success reaches
	 * receiveSendFiche. The card's CodeSecurite is cleared first.
	 */
	private void sendFiche(){
		this.getProcessState().set(ETAPE_31, 100);
		this._card.CodeSecurite = null;
		this.startSubProcessEcriture(this._card);
	}
	
	/**
	 * Deletes the downloaded FAT files, then marks the process successful.
	 */
	private void receiveSendFiche() {
		Log.d(TAG, "Receive something");
		
		// suppression des fichiers dans la FAT
		this.finalizeProcess();
		
		// define process as successful
		this.success();
	}
	
	/**
	 * Only direct children of DIR_DL_FAT are deleted. A null listing, as for a missing folder,
	 * deletes nothing.
	 */
	private void finalizeProcess(){
		File[] children = this.DIR_DL_FAT.listFiles();
		for(int i=0; children!=null && i<children.length ; i++){
			children[i].delete();
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onFailed(State step, ErrorType type) {
		// Any sub-process failure goes up as ErrorType.Autre, whatever type was given, and is then
		// reported as a process error.
		super.onFailed(step, ErrorType.Autre);
		Log.e(TAG, "Process en échec");
		this.sendProcessError(this.getProcessState(), ErrorType.Autre);
		
	}
	
	/**
	 * Sub-process success is routed by step. At 31 the fiche write is done and the process
	 * completes. At 12 the read fiche is stored on the card and the FAT listing starts.
	 */
	@Override
	public void onSucceed() {
		super.onSucceed();
		if(this.getProcessState().get()==ETAPE_31){
			this.receiveSendFiche();
		} else if(this.getProcessState().get()==ETAPE_12){
			this._card.Fiche = this._lectureProcess.getFiche();
			// prepare fiche essai
			this.receiveFiche();
		}
	}

	/**
	 * Matches the highest step number, ETAPE_31.
	 */
	@Override
	public int stateCount() {
		return 31;
	}

	/**
	 * Single-card results are ignored; finding the card again relies on onCardsFound.
	 */
	@Override
	public void onCardFound(PojoCarte card) {		
	}

}
