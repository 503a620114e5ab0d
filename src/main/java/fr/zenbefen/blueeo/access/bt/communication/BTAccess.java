package fr.zenbefen.blueeo.access.bt.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.access.AccessListener;
import fr.zenbefen.blueeo.access.exception.ConnectionFailedException;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Licence;
import fr.zenbefen.blueeo.domain.licence.registry.RegFiche;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Gère l'accés à la carte via le bluetooth
 */
@SuppressWarnings("unused")
public class BTAccess extends AbstractAccess {

	/**
	 * Tag pour le logcat
	 */
	private final static String TAG = BTAccess.class.getName();

	// uuid des connexions sans appairage
	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// variables membres
	private PojoCarte card;

	private Licence licence;

	private List<AccessListener> mAccessListeners = new ArrayList<>();
	private List<AccessDiscoveryListener> mDiscoveryListeners = new ArrayList<>();
	private List<PojoCarte> mCardsIds = new ArrayList<>();
	// Tâche de connexion
	private ConnectThread mConnectThread;
	// Tâche de communication bluetooth
	private ConnectedThread mConnectedThread;

    // Traitement différents si le scan est lancé par la tâche de recherche de balises carillon
    private boolean audioBeaconMode = false;
	
	private IBluetooth mIBluetooth = null;

	// trame envoyée en cours
	private byte[] mCommande = null;

	// compteur de tentatives de connexion
    private int tryNbre = 0;

    // compteur de tentatives de ré-envoie de trames
	private int mRetry = 0;

	// écoute des retours de recherche de Bluetooth
	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Short.MIN_VALUE stands in when the intent has no RSSI, so the card then carries
				// "-32768".
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
						Short.MIN_VALUE);
				
				onFoundDevice(device, rssi);
				
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// fin de la recherche

				// la recherche est encore en cours
				if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
					Log.d(TAG, "still discovering");

				} else {
					Log.v(TAG, "Bluetooth detection end");
					
					try {
					    // The receiver unregisters itself once discovery has ended. Failures are
					    // ignored because it may already be unregistered.
					    mContext.unregisterReceiver(mReceiver);
					} catch (Exception e) {
						// nada !
					}

					for (AccessDiscoveryListener discoveryListener : mDiscoveryListeners) {
						// Listeners receive the live mCardsIds list, not a copy.
						discoveryListener.onCardsFound(mCardsIds);
					}
		
				}
				
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				// le scan des matériels Bluetooth démaré
				Log.v(TAG, "start Bluetooth detection");
			}
		}
				
		/**
		 * Traite la réponse au scan Bluetooth
		 */
		private void onFoundDevice(BluetoothDevice device, short rssi) {
			String pin = BondingTools.getPin(device);
			PojoCarte.Generation generqtion = BondingTools.getGenerqtion(device);
			
			String profile = BondingTools.getProfile(device);
			PojoCarte carte = new PojoCarte(device.getAddress(), Short.toString(rssi), pin, generqtion, profile);

			// filtre les profils acceptés
			if (BondingTools.ALLOWED_PROFILES.contains(profile)) {

			    // tri dans le cadre de la recherche de balise carillon
				if (audioBeaconMode && BondingTools.BALISES_PROFILES.contains(profile)) {
					// A device reported more than once is added and announced again each time;
					// nothing removes duplicates.
					mCardsIds.add(carte);

					// déclare une nouvelle carte aux écouteurs
					for (AccessDiscoveryListener discoveryListener : mDiscoveryListeners) {
						discoveryListener.onCardFound(carte);
					}

				// tri dans le cadre d'une recherche de carte plus standard (filtre les balises)
				} else if (!audioBeaconMode && !BondingTools.BALISES_PROFILES.contains(profile)) {
					mCardsIds.add(carte);

					// déclare une nouvelle carte aux écouteurs
					for (AccessDiscoveryListener discoveryListener : mDiscoveryListeners) {
						discoveryListener.onCardFound(carte);
					}
				}

				Log.v(TAG, "Réception "+device.getName()+" "+device.getAddress());
			} else {
				// on a rejeté un profil qui ne nous interesse pas
				Log.i(TAG, "rejeté "+device.getName()+" "+device.getAddress()+" - "+profile);
			}
		}
	};

	// constantes d'états de la connection
	private int mState;
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	@Override
	public PojoCarte getCard() {
		return this.card;
	}
	
	public BTAccess(Context context, Licence licence, List<String> preferedMacAddresses) {
		super(context, preferedMacAddresses);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		sharedPrefs.getBoolean("BALISES", false);
		this.licence = licence;
	}

	public List<AccessListener> getMAccessListeners() {
		return this.mAccessListeners;
	}

	public void setMAccessListeners(List<AccessListener> mAccessListeners) {
		this.mAccessListeners = mAccessListeners;
	}

	public List<AccessDiscoveryListener> getMDiscoveryListeners() {
		return this.mDiscoveryListeners;
	}

	public void setMDiscoveryListeners(List<AccessDiscoveryListener> mDiscoveryListeners) {
		this.mDiscoveryListeners = mDiscoveryListeners;
	}

    @Override
    public void setAudioBeaconMode(boolean audioBeaconMode) {
        this.audioBeaconMode = audioBeaconMode;
    }

    @Override
	public void addAccessListener(AccessListener accessListener) {
        mAccessListeners.add(accessListener);
    }

	@Override
	public void removeAccessListener(AccessListener accessListener) {
        mAccessListeners.remove(accessListener);
    }

    @Override
	public void selectCart(PojoCarte nCard) {
		this.card = nCard;
	}

	@Override
	public synchronized void connect() {
		if (card == null || card.Id == null) {
			return;
		}
		
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(card.Id);
		Log.d(TAG, "connect to: " + device);
		boolean autorized = false;

		// vérifie que la licence autorise le profil
		String profile = BondingTools.getProfile(device);
		if(licence != null) {
			for (RegFiche fiche : licence.getFiches()) {
				// Access is granted by the first fiche that matches. A beacon profile needs a
				// fiche of type BALISE or KB. Any other profile needs a fiche whose type is not
				// BALISE. Each fiche type must be a decimal byte (-128..127), otherwise
				// Byte.parseByte throws out of connect().
				if (((PojoCarte.parseType(Byte.parseByte(fiche.getType())) == PojoCarte.TYPE.BALISE
						||
						PojoCarte.parseType(Byte.parseByte(fiche.getType())) == PojoCarte.TYPE.KB)
						&& BondingTools.BALISES_PROFILES.contains(profile)) ||
						(PojoCarte.parseType(Byte.parseByte(fiche.getType())) != PojoCarte.TYPE.BALISE
                        && !BondingTools.BALISES_PROFILES.contains(profile))) {
					autorized = true;
					break;
				}
			}
		}
		// A null licence, or one with no matching fiche, ends here. The listeners get a
		// ConnectionFailedException and no thread is started.
		if (!autorized) {
			for (AccessListener accessListener : new ArrayList<>(mAccessListeners)) {
				accessListener.onCommunicationError( new ConnectionFailedException());
			}
			return;
		}		

		// Annule les tentatives en cours
		if ((mState == STATE_CONNECTING) && (mConnectThread != null)) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Annule les connections en cours
		if (mConnectedThread != null) {
			mConnectedThread.cancel();		
			mConnectedThread = null;
		}

		// lance le thread de connection
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		mState = STATE_CONNECTING;
    }
	
	/**
	 * Connecté à la balise avec succès
	 */
	synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
		Log.d(TAG, "connected, Socket Type:" + socketType);

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// lance la tâche de communication et son thread
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();
		mState = STATE_CONNECTED;
		this.tryNbre = 0;

		for (AccessListener accessListener : mAccessListeners) {
			accessListener.onConnected();
		}
	}
	
	/**
	 * Indique l'échec de connexion
	 */
	private void connectionFailed() {

		// The thread is cancelled but the field is kept. connect() replaces it when a retry
		// starts.
		if (mConnectThread != null){ 
			mConnectThread.cancel();
		}

		// cas connexion eoplus qui peut aboutir éventuellement
		if(card != null && card.generation == PojoCarte.Generation.EOPLUS) {
			// tryNbre is incremented here and reset once connected or once the error is reported.
			// Failures 1 to 4 each sleep, then call connect() again; the fifth reports the error.
			// For example, with profile "2C" the four retries
			// add 4 × 3 s = 12 s of sleep on the ConnectThread.
			this.tryNbre++;
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(card.Id);
			String profile = BondingTools.getProfile(device);
			Log.w(TAG, "Connexion failed " + this.tryNbre);

			// lance des tentatives si moins de 5 échecs
			if (this.tryNbre < 5 ) {
				try {
					// délai plus long pour le profil 2C
					if (!profile.equalsIgnoreCase("2C")) {
						Thread.sleep(1000);
					} else {
						Thread.sleep(3000);
					}
				} catch (InterruptedException ignorer) {}

				// provoque la connexion à nouveau
				connect();

			// trop de tentatives -> émet l'erreur
			} else {
				this.tryNbre = 0;
				for (AccessListener accessListener : mAccessListeners) {
					accessListener.onCommunicationError(new ConnectionFailedException());
				}
			}

		// cas autre
		} else {
			for (AccessListener accessListener : mAccessListeners){
				accessListener.onCommunicationError(new ConnectionFailedException());
			}
		}
	}
	
	/**
	 * Gère la déconnexion 
	 */
	private void connectionLost() {
		Log.w(TAG, "Connexion Lost");
		synchronized (this) {
			mState = STATE_NONE;
		}
		if (mConnectThread != null){
			mConnectThread.cancel();
		}
		for(AccessListener accessListener : mAccessListeners){
			accessListener.onCommunicationError(new ConnectionFailedException());
		}
	}
	
	/**
	 * Écrit une commande à envoyer via le Bluetooth vers la carte
	 */
	@Override
	public void sendCommand(byte[] command) {		
		
		// Mémorise la commande envoyée
		mCommande = command;
		mRetry = 0;

		String mLastCommand = BondingTools.bytesToHex(mCommande);
		Log.v(TAG, "commande émise " + mLastCommand);
		
		// Émet la commande dans le socket
		// Synchronize une copie temporaire de l'objet
		ConnectedThread r;
	    synchronized (this) {
	        if (mState != STATE_CONNECTED){
	        	return;
	        }
	        // The reference is copied under the lock and written outside it, so a blocking write
	        // does not hold the BTAccess lock.
	        r = mConnectedThread;
        }
		// pas encore de tâche de communication (connexion en cours)
		if (r == null) {
			return;
		}
		// Émet la commande avec la tâche de communication asynchrone
	    r.write(command);
	}

	/**
	 * Force la réémission de la trame
	 */
	@Override
	public void retrySentCommand() {
		// mRetry is reset by each new command, so at most 5 resends happen per command.
		// mCommande must be non-null here, because its length is read for the log.
		if(mRetry < 5) {
			String mLastCommand = getLastCommandAsHex();
			Log.v(TAG, "retry trame envoyée ("+mCommande.length+") : " + mLastCommand);
			int retry = mRetry;
			this.sendCommand(mCommande);
			mRetry = retry + 1;
		}
	}

	/**
	 * Renvoie la dernière commande envoyée sous la forme de chaine hexadécimale
	 */
	@Override
	public String getLastCommandAsHex() {
		if(mCommande != null && mCommande.length > 0) {
			return BondingTools.bytesToHex(mCommande);
		} else {
			return "";
		}
	}

	/**
	 * Sort proprement 
	 */
	@Override
	public void Dispose() {
		super.Dispose();
		Disconnect();
		Log.v(TAG, "Dispose");
		
		try {
		    // Wrapped because the receiver may never have been registered, or may already have
		    // been removed after discovery finished.
		    mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// nada
		}
		
		try {
			unBondDevice();
		} catch (RemoteException e) {
			Log.e(TAG,"unBond impossible",e);
		}
		// Annule la recherche si elle est en cours
		if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		if(mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if(mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		mState = STATE_NONE;
	}

	/**
	 * Logique de déconnection 
	 */
	@Override
	public void Disconnect() {
		Log.v(TAG, "Disconnect");
		if(mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if(mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		mState = STATE_NONE;

	}

	/**
	 * Commande de statut de la connexion 
	 * @return boolean
	 */
	@Override
	public boolean isConnected() {
		// This reports whether the communication thread is running, not the value of mState.
		return (mConnectedThread != null && mConnectedThread.isAlive());
	}

	/**
	 * Commande pour retirer le lien entre les deux appareils
	 * @throws android.os.RemoteException
	 */
	private void unBondDevice() throws RemoteException {
		
		if(card == null || card.Id == null) {
			return;

		}
			
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean isForceUnpair = sharedPrefs.getBoolean("forceSecuredAndUnpair", false);
		BluetoothDevice device;

		if(card.generation != PojoCarte.Generation.EOPLUS) {
			device = mBluetoothAdapter.getRemoteDevice(card.Id);

			// si le pin n'est pas celui par défaut ET si l'appareil est apparié
			if (!"19989999".equals(BondingTools.getPin(device)) && device.getBondState() == BluetoothDevice.BOND_BONDED) {				
				// mIBluetooth is set only by bond(), so removeBond is skipped unless a pairing ran
				// in this instance.
				if (mIBluetooth != null) {						
					mIBluetooth.removeBond(device, mContext.getAttributionSource());
				}
			}
		} else if(isForceUnpair){
			device = mBluetoothAdapter.getRemoteDevice(card.Id);
			if (mIBluetooth != null) {						
				mIBluetooth.removeBond(device, mContext.getAttributionSource());
			}
		}
	}
			
	/**
	 * Gère la connexion via BlueTooth 
	 *
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private String mSocketType;
		private boolean ignoreDeco = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket pTmp = null;

			// Obtenir le socket BluetoothSocket associé au BluetoothDevice 
			// Obtenir un socket approprié à la sécurité de l'appareil
			String profile = BondingTools.getProfile(device);
			String tempPin = BondingTools.getPin(device);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// EOPLUS cards take the insecure path unless the "forceSecuredAndUnpair" preference is
			// set. Other cards take the secure path only when the profile is in BONDABLE_PROFILES
			// and the pin differs from "19989999". Both reads need card to be non-null, which
			// connect() checks.
			boolean isInsecuredAllowed = card.generation != PojoCarte.Generation.EOPLUS || sharedPrefs.getBoolean("forceSecuredAndUnpair", false);
			if (!isInsecuredAllowed) {
				// Choix de traitement Insecured
				mSocketType = "Insecure";
				pTmp = connectInsecuredDevice(device);

			// cas traitement Secured ou balise
			} else if (BondingTools.BONDABLE_PROFILES.contains(profile) &&
					!"19989999".equals(tempPin)) {
				// Choix de traitement Secured
				mSocketType = "Secure";

				boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED ;

				// tentative d'appairage si besoin
				if(!bonded) {
					Log.v(TAG, "Device not bonded yet");

					bonded = bond(mmDevice) ;

				} else {					
					Log.v(TAG, "Device yet bonded ");
				}

				// traitement si appairé
				if (bonded) {
					Log.v(TAG, "Device bonded : connetcting Secured");
					pTmp = connectBondedDevice(device);

				// cas d'échec de l'appairage
				} else {
					Log.v(TAG, "Device not bonded : abort");
					pTmp = null;
				}
			// cas où la connexion secured n'est pas possible, connexion insecure
			} else {
				// Choix de traitement Insecured
				mSocketType = "Insecure";
				pTmp = connectInsecuredDevice(device);
			}
			mmSocket = pTmp;
		}

		/**
		 * Gère l'appairage des cartes Bluetooth
		 */
		private boolean bond(BluetoothDevice device) {

			BondingThread bondingThread = new BondingThread(device, ConnectThread.this, mContext, card.generation);
			boolean test =false ;
			
			try {
			    Log.v(TAG, "BlueTooth registerReceiver ");
			    final IntentFilter intent = new IntentFilter(
			      "android.bluetooth.device.action.PAIRING_REQUEST");
			    mContext.registerReceiver(bondingThread.mReceiver, intent);

			    final IntentFilter intent2 = new IntentFilter(
			    	BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			    mContext.registerReceiver(bondingThread.mReceiver, intent2);
			    
			    synchronized (this) {
				    bondingThread.start();
				    Log.v(TAG, "BlueToothAbstractTask going to sleep");
			    	// Waits at most 90 s (60000 + 30000 ms) for the pairing. The wait ends early
			    	// only if this ConnectThread is notified, and it is the object handed to the
			    	// BondingThread. The receiver is unregistered in every exit path.
			    	this.wait(60000 + 30000);
				    Log.v(TAG, "BlueToothAbstractTask wakes up");
			
				    try {
					    mContext.unregisterReceiver(bondingThread.mReceiver);
					} catch (Exception ee) {
						// nada !
					}
			    }

			    test = bondingThread.isPaired() ;
			    mIBluetooth = bondingThread.getIBluetooth();
			    return test;
			} catch (InterruptedException ee) {
				Log.d(TAG, "Wait pairing interrupted");
			} catch (Throwable ee) {
			    // Unregisters the pairing receiver before rethrowing, so no failure path leaves it
			    // registered. An InterruptedException instead falls through to the unregister
			    // below and returns false.
			    mContext.unregisterReceiver(bondingThread.mReceiver);
			    throw ee;
			}

			mContext.unregisterReceiver(bondingThread.mReceiver);
			return test;
		}

		/**
		 * Récupère un socket Bluetooth pour un appareil appairé
		 */
		private BluetoothSocket connectBondedDevice(BluetoothDevice device) {
			BluetoothSocket socket = null;

			try {
				Log.v(TAG, "Hidden API Try");
				@SuppressWarnings("JavaReflectionMemberAccess") 
				Method m = device.getClass().getMethod("createRfcommSocket", int.class);
				// Opens RFCOMM channel 1 directly through reflection instead of a service-record
				// lookup. Any failure returns null, which run() turns into connectionFailed().
				socket = (BluetoothSocket) m.invoke(device, 1);
		    } catch (Exception e) {
		        Log.e(this.getClass().getName(), "Echec de récupération socket BlueTooth", e);
	        }

			return socket;
		}

		/**
		 * Récupère un socket Bluetooth pour une connexion sans appairage
         */
		private BluetoothSocket connectInsecuredDevice(BluetoothDevice device) {
			BluetoothSocket socket = null;
			mBluetoothAdapter.cancelDiscovery();

			try {
				socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Echec de connection BlueTooth", e);
			}

			return socket;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
			setName("ConnectThread" + mSocketType);

			// A null socket means socket creation or pairing failed, so this goes straight to the
			// failure path.
			if(mmSocket == null) {
				connectionFailed();
				return;
			}

			// arrête la recherche avant la connexion
			mBluetoothAdapter.cancelDiscovery();

			// Ce fait au travers de la classe bloquante BluetoothSocket 
			try {
				// Une tentative de connection est bloquée jusqu'à ce qu'une connexion
				// sera établie ou lève une exception
				mmSocket.connect();

			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
				}
				if (!ignoreDeco){
					connectionFailed();
				}
				return;
			}

			// Réinitialise le ConnectThread(tentative de connec) parce que l'on a fini
			synchronized (BTAccess.this) {
				mConnectThread = null;
			}

			// Démarre le ConnectedThread (communication)
			connected(mmSocket, mmDevice, mSocketType);
		}

		/**
		 * Annule la connexion
		 */
		void cancel() {
			try {
				// Set before closing. Closing makes the blocked connect() throw, and this flag
				// keeps that throw from being reported as a connection failure and retried.
				ignoreDeco = true;
				if (mmSocket != null){
					mmSocket.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
			}
		}
	}
	
	/**
	 * Gère la communication Bluetooth avec la carte une fois la connection établie
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private boolean ignoreDeco = false;

		ConnectedThread(BluetoothSocket socket, String socketType) {
			Log.d(TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;


			// prend des InputStream/OutputStream du BluetoothSocket
			try {
				// If fetching either stream fails, both fields may stay null and the first read or
				// write throws.
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			byte[] buffer = new byte[1024];
			int bytes;

			// Écoute l'InputStream
			// On bloque tout autre traitement, on attend les IO
			while (true) {
				try {
					// Lis du buffer InputStream
					bytes = mmInStream.read(buffer);

					// Envoi les octes reçus aux écouteurs
				    for (AccessListener accessListener : new ArrayList<>(mAccessListeners)) {
				    	// Every listener receives the same buffer, and it is overwritten on the
				    	// next read. Listeners must copy the first bytes bytes if they keep them.
				    	accessListener.OnDataReceived(buffer, bytes);
				    }

				} catch (IOException e) {
					// La connection perdue
					if (!ignoreDeco) {
						Log.e(TAG, "disconnected", e);
						connectionLost();
					}
					break;	// retourne pour run
				}
			}
		}

		/**
		 * Envoi la requête
		 */
		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		/**
		 * Annule la demande
		 */
		void cancel() {
			try {
				// Set before closing, so the IOException from the blocked read ends the loop
				// without calling connectionLost().
				ignoreDeco = true;
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
