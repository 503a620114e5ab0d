/*
 * Gathers nearby cards from two sources at once: classic Bluetooth discovery, whose broadcasts
 * reach mReceiver, and a BLE scan whose records pass a region filter on their beacon UUID before
 * becoming PojoCarte objects. listCards empties mCardsIds and starts both; each new card that
 * passes the profile rules goes into mCardsIds and to onCardFound. When the classic discovery
 * finishes and no other discovery is running, the BLE scan is disposed and the full list goes to
 * onCardsFound. Beacon mode, first read from the BALISES preference, keeps only beacon profiles or
 * only non-beacon ones.
 */
package fr.zenbefen.blueeo.access.bt.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Optional;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.AccessDiscoveryListener;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Classe de base permettant d'accéder à une carte Bluetooth
 * Les funcitons communes aux interfaces BT anciennes et BLE sont implémentées ici.
 */
public abstract class AbstractAccess implements  Access {

    /**
     * Cards found since the last listCards call; contains() relies on PojoCarte equality to skip
     * duplicates, and this same list instance is handed to onCardsFound.
     */
    protected List<PojoCarte> mCardsIds = new ArrayList<>();

    protected final Context mContext;
    protected final BluetoothAdapter mBluetoothAdapter;
    protected final RxBleClient rxBleClient;
    private final List<String> allowedRegions;
    protected List<AccessDiscoveryListener> mDiscoveryListeners = new ArrayList<>();
    /**
     * Seeded from the BALISES preference in the constructor; setAudioBeaconMode replaces it for
     * later results.
     */
    private boolean mAudioBeaconMode = false;


    private static final String TAG = AbstractAccess.class.getName();

    public AbstractAccess(Context context, final List<String> allowedRegions) {
        mContext = context;
        this.allowedRegions = allowedRegions;
        mAudioBeaconMode = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("BALISES", false);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        rxBleClient = RxBleClient.create(context);

        // The same receiver is registered once per action, and one unregisterReceiver call in
        // disposeBtScan removes all three registrations.
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Register for broadcasts when discovery starts and when it has finished
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

    }

    @Override
    public void addDiscoveryListener(AccessDiscoveryListener listener) {
        Log.v(TAG, "Add Access Listener " + listener);
        mDiscoveryListeners.add(listener);
    }

    @Override
    public void removeDiscoveryListener(AccessDiscoveryListener listener) {
        Log.v(TAG, "Remove Access Listener " + listener);
        mDiscoveryListeners.remove(listener);
    }

    @Override
    public void setAudioBeaconMode(final boolean audioBeaconMode) {
        this.mAudioBeaconMode = audioBeaconMode;
    }

    @Override
    public void listCards() {

        // Cleared before both searches start, so results from an earlier listing are dropped.
        mCardsIds.clear();

        listCardsFromBluetooth();
        listCardsFromLowEnergy();
    }

    private void listCardsFromBluetooth() {

        if (mBluetoothAdapter != null) {
            // Lance la découverte si elle n'est pas déjà en cours
            if (!mBluetoothAdapter.isDiscovering()){

                Log.i(TAG, "Require Bluetooth Discovery");
                // Skipped when there is no adapter or a discovery is already running; in the
                // latter case the running discovery's finish broadcast still ends the BLE scan.
                mBluetoothAdapter.startDiscovery();
            }
        }
    }

    private Optional<Disposable> scanSubscription = Optional.absent();

    private void listCardsFromLowEnergy(){

        Log.i(TAG, "Start Ble Scan");

        // Disposes any earlier scan first, so at most one subscription is held in
        // scanSubscription.
        disposeBleScan();

        // Each accepted scan result is added as a one-card list; an error is only logged, which
        // ends this scan while scanSubscription stays present until the next dispose.
        scanSubscription = Optional.of(
                rxBleClient.scanBleDevices(new ScanSettings.Builder().build())
                        .filter(this::filterRegions)
                    .map(this::convertScanResultToCarte)
                    .subscribe(carte -> addDivicesToDisplayed(Arrays.asList(carte)),
                            throwable -> {
                                Log.e(TAG, "erreur...", throwable);
                            }));
    }

    private PojoCarte convertScanResultToCarte(final ScanResult scanResult) {

        byte[] bytes = scanResult.getScanRecord().getBytes();

        // Bytes 25–26 and 27–28 of the raw scan record are read as major and minor, just after the
        // 16 UUID bytes that filterRegions reads from offset 9.
        int major = BondingTools.byteArrayToInteger(Arrays.copyOfRange(bytes, 25, 27));
        int minor = BondingTools.byteArrayToInteger(Arrays.copyOfRange(bytes, 27, 29));

        final RxBleDevice bleDevice = scanResult.getBleDevice();

        // BLE cards carry the RSSI as text, an empty pin, the NAVIGUEOX generation and profile F1,
        // and still go through the profile rules in addDivicesToDisplayed.
        PojoCarte carte = new PojoCarte(
                bleDevice.getMacAddress(),
                scanResult.getRssi()+"",
                "",
               PojoCarte.Generation.NAVIGUEOX,
                "F1"
        );
        // A device with no name is labelled SansNom.
        carte.Label = Objects.toString(bleDevice.getName(), "SansNom");
        // Major fills the high 16 bits: major 2 and minor 5 give 2*65536+5 = 131077.
        carte.idble = major*65536+ minor;

        return carte;
    }

    private boolean filterRegions(ScanResult result) {

        // The UUID spans bytes 9 to 24, so a record needs at least 9+16 = 25 bytes; shorter ones
        // are rejected before the copy.
        if (result.getScanRecord().getBytes().length < 25)
            return false;

        byte[] bytes = new byte[16];
        System.arraycopy(result.getScanRecord().getBytes(), 9, bytes, 0, 16);
        UUID uuid = BondingTools.bytesToUuid(bytes);

        // The UUID text is upper-cased with the default locale, so allowedRegions entries only
        // match if written in upper case.
        return allowedRegions.contains(uuid.toString().toUpperCase(Locale.getDefault()));

    }


    /**
     * Le receiver du bluetoot, append hormis l'ajout d'équipement trouvé, lorsque la découverte est termminé.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Lorsqu'une carte est trouvé, on ajoute la carte à la liste d'accés et on appelle les listeners
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // A missing RSSI extra becomes Short.MIN_VALUE.
                onFoundDevice(
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                );
                // La découverte à fini, on arrête le scan BLE et on appelle les listeners
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

                Log.i(TAG, "Stop Bluetooth Discovery");

                // The end of classic discovery is the only signal that reports the full list to
                // onCardsFound.
                stopBleScanAndNotifyListeners();

            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){

                Log.i(TAG, "Start Bluetooth Discovery");
            }else{
                Log.i(TAG, "unknown action : " + action);
            }
        }

        private void onFoundDevice(BluetoothDevice bluetoothDevice, short rssi){
            String pin = BondingTools.getPin(bluetoothDevice);
            PojoCarte.Generation generation = BondingTools.getGenerqtion(bluetoothDevice);
            String profil = BondingTools.getProfile(bluetoothDevice);

            PojoCarte carte = new PojoCarte(
                    bluetoothDevice.getAddress(),
                    Short.toString(rssi),
                    pin,
                    generation,
                    profil
            );

            carte.Label = bluetoothDevice.getName();
            // Profiles outside ALLOWED_PROFILES are rejected; an allowed profile is kept only if
            // its beacon status matches the mode, e.g. a beacon profile with beacon mode off is
            // dropped, though the Réception line is still logged.
            if(BondingTools.ALLOWED_PROFILES.contains(profil)){
                if(mAudioBeaconMode && BondingTools.BALISES_PROFILES.contains(profil)){
                    if(!mCardsIds.contains(carte)) {
                        mCardsIds.add(carte);
                        for (AccessDiscoveryListener listener : mDiscoveryListeners) {
                            listener.onCardFound(carte);
                            Log.v(TAG, profil);
                        }
                    }
                }else if(!mAudioBeaconMode && !BondingTools.BALISES_PROFILES.contains(profil)){
                    if(!mCardsIds.contains(carte)) {
                        mCardsIds.add(carte);
                        for (AccessDiscoveryListener listener : mDiscoveryListeners) {
                            listener.onCardFound(carte);
                        }
                    }
                }

                Log.v(TAG, "Réception "+bluetoothDevice.getName()+" "+bluetoothDevice.getAddress());
            }else{
                Log.i(TAG, "rejeté "+bluetoothDevice.getName()+" "+bluetoothDevice.getAddress()+" - "+profil);
            }
        }


    };

    private void stopBleScanAndNotifyListeners() {

        // Another discovery may be running by now; the scan and notification then wait for its own
        // finish broadcast.
        if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Log.d(TAG, "still discovering");
            return;
        }

        Log.i(TAG, "Bluetooth detection end");

        disposeBleScan();
        notifyListenersWithCardsIds();
    }

    private void notifyListenersWithCardsIds() {

        for (AccessDiscoveryListener listener : mDiscoveryListeners) {

            listener.onCardsFound(mCardsIds);
        }
    }


    /**
     * Applies the same profile and beacon-mode rules as onFoundDevice, for cards coming from the
     * BLE scan or a subclass.
     */
    protected void addDivicesToDisplayed(List<PojoCarte> cards){

        for(PojoCarte carte: cards){

            if(BondingTools.ALLOWED_PROFILES.contains(carte.Profil)){
                if(mAudioBeaconMode && BondingTools.BALISES_PROFILES.contains(carte.Profil)){
                    if(!mCardsIds.contains(carte)) {
                        mCardsIds.add(carte);
                        for (AccessDiscoveryListener listener : mDiscoveryListeners) {
                            listener.onCardFound(carte);
                        }
                    }
                }else if(!mAudioBeaconMode && !BondingTools.BALISES_PROFILES.contains(carte.Profil)){
                    if(!mCardsIds.contains(carte)) {
                        mCardsIds.add(carte);
                        for (AccessDiscoveryListener listener : mDiscoveryListeners) {
                            listener.onCardFound(carte);
                        }
                    }
                }

            }
        }
    }

    /**
     * Libère les ressources allouées par cet accés.
     */
    public void Dispose(){
        // The BLE scan is disposed first, then the classic discovery is cancelled and the receiver
        // unregistered.
        disposeBleScan();
        disposeBtScan();
    }

    private void disposeBleScan() {
        if(scanSubscription.isPresent()){
            Log.i(TAG, "Dispose BLE Scan");
            scanSubscription.get().dispose();
            scanSubscription = Optional.absent();
            try {
                // Each disposal of a live scan blocks the calling thread for 500 ms, including the
                // one at the start of listCards.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.i(TAG, "Sleep interrupted");
            }
        }
    }

    /**
     * Libère les ressources allouées par cet accés.
     */
    protected void disposeBtScan(){

        Log.i(TAG, "Dispose BT");

        if(mBluetoothAdapter != null &&
                mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();
        try {
            // Throws IllegalArgumentException if not registered, e.g. on a second Dispose; it is
            // caught and logged.
            mContext.unregisterReceiver(mReceiver);
        }
        catch (Exception e){
            Log.i(TAG, "Impossible d'appeler unregister sur un receiver non enregistré");
        }
    }



}
