/*
 * Runs as a started service that keeps one GATT link to a BLE device and, alongside it, ranges
 * beacons through the AltBeacon library. Callers drive it with intent actions in onStartCommand.
 * The connect action opens or reuses the GATT client, and its callback then discovers services and
 * turns on indications for the upload characteristic. The sendcommand action queues writes to the
 * download characteristic on a single worker thread. Each GATT event and each ranging result is
 * reported back as a broadcast limited to this app's package. The lockWrite timestamp is set by
 * writeData and cleared in onCharacteristicWrite, so each write waits for the previous
 * acknowledgement or for MAX_LOCK_TIME to pass.
 */
package fr.zenbefen.blueeo.access.bt.communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * A service that interacts with the BLE device via the Android BLE API.
 */
public class BleService extends Service implements BeaconConsumer {

    /**
     * Action strings of the broadcasts this service sends; the action names callers send in are
     * the separate literals in onStartCommand's switch.
     */
    public final static String ACTION_GATT_CONNECTED = "CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "DISCONNECTED";
    public final static String ACTION_GATT_READ = "READ";
    public final static String ACTION_GATT_WRITE = "WRITE";
    public final static String ACTION_GATT_SERVICE_READY = "SERVICEREADY";
    public final static String ACTION_GATT_DESCRIPTOR_SET = "DESCRIPTORREADY";
    public final static String ACTION_DEVICE_NOT_COM_BLE = "DEVICENOTBLE";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    /**
     * Extra keys used by the characteristic overload of broadcastUpdate: raw bytes are always
     * added, and text plus hex only when there is data.
     */
    public final static String EXTRA_DATA = "EXTRA_DATA";
    public final static String EXTRA_DATA_BYTES = "EXTRA_DATA_BYTES";
    public final static String ACTION_GATT_SEND_Array = "send";
    private static final String TAG = BleService.class.getName();
    /**
     * Milliseconds writeData waits for a previous write's acknowledgement before it writes anyway.
     */
    private static final long MAX_LOCK_TIME = 5000;
    /**
     * Regions that listBeacons starts ranging and that cancelListBeacons and onDestroy stop; when
     * the collection is empty nothing is ranged. It is static, so it is shared by every instance.
     */
    public static Collection<Region> REGIONS = new ArrayList<>();
    /**
     * Descriptor that enableCharacteristicNotification writes to switch on indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The exchange service: commands are written to the download characteristic, and indications
     * come from the upload characteristic.
     */
    private static final UUID UUID_EXCHANGE_SERVICE = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D510");
    private static final UUID UUID_DOWNLOAD_CHARACTERISTIC = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D511");
    private static final UUID UUID_UPLOAD_CHARACTERISTIC = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D512");
    private final GattCallback mGattCallback = new GattCallback();
    /**
     * Beacons seen since ranging was last stopped, deduplicated through PojoCarte's equals and
     * broadcast whole after each beacon.
     */
    private ArrayList<PojoCarte> pojoCarteList = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BeaconManager beaconManager;
    private RangeNotifier rangeNotifier;
    /**
     * Remembers that ranging was requested, so onBeaconServiceConnect can start it when the beacon
     * service binds after the request.
     */
    private boolean isRanging = false;
    /**
     * Start time of the outstanding write, or -1 when there is none; it is written from the write
     * thread and from the GATT callback, hence volatile.
     */
    private volatile long lockWrite = -1;
    /**
     * Runs the "sendcommand" writes one after another, off the main thread that writeData would
     * block while it waits for the previous write.
     */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        Log.v(TAG, "service created");

        beaconManager = BeaconManager.getInstanceForApplication(this);

        // Register the beacon frame layout to detect:
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Binding is asynchronous: ranging can only start once onBeaconServiceConnect has added
        // the range notifier.
        beaconManager.bind(this);

        // If either Bluetooth lookup fails the fields stay null, and connect, disconnect and
        // isConnected then return early.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; it is only logged.
        if (intent == null || intent.getAction() == null) {
            Log.v(TAG, "start received with NO action");
        } else {
            Log.v(TAG, "start received with action " + intent.getAction());

            switch (intent.getAction()) {
                // Runs on the main thread; the result is reported later through the
                // ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED broadcast.
                case "connect":
                    connect(intent.getStringExtra("macAdresse"));
                    break;
                case "disc":
                    disconnect();
                    break;
                case "sendcommand":
                    // The array is read before queueing. The single-thread executor runs the
                    // writes in arrival order, and each one waits in writeData for the previous
                    // acknowledgement.
                    final byte[] command = intent.getByteArrayExtra("pCommand");
                    writeExecutor.execute(() -> writeData(command, UUID_EXCHANGE_SERVICE,
                            UUID_DOWNLOAD_CHARACTERISTIC));
                    break;
                case "enableRanging":
                    // The flag is set before listBeacons, so a request made before binding
                    // completes is replayed by onBeaconServiceConnect.
                    isRanging = true;
                    listBeacons();
                    break;
                case "stopRanging":
                    isRanging = false;
                    cancelListBeacons();
                    break;
                default:
                    break;
            }
        }

        // Asks the system to recreate the service after it is killed, without redelivering the
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they work only through started intents and
        // broadcasts.
        return null;
    }

    private void cancelListBeacons() {
        try {
            // The collected list is emptied even when ranging cannot be stopped, so the next
            // ranging session starts with no beacons.
            pojoCarteList.clear();
            // Stopping needs both a registered notifier and a live binding, the same condition
            // listBeacons uses to start.
            if (beaconManager.getRangingNotifiers().size() > 0 && beaconManager.isBound(this)) {

                for (Region b : REGIONS) {
                    beaconManager.stopRangingBeaconsInRegion(b);
                }

                Log.i(TAG, "RANGING STOPED");
            } else {
                Log.i(TAG, "Not Bound on STOP");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "emstartrangihng error", e);
        }
    }

    private void listBeacons() {
        Log.i(TAG, "listBeacons called");

        // Before onBeaconServiceConnect has added the notifier this only logs a warning; the
        // isRanging flag lets that callback retry.
        if (beaconManager.getRangingNotifiers().size() > 0 && beaconManager.isBound(this)) {
            try {
                for (Region b : REGIONS) {
                    beaconManager.startRangingBeaconsInRegion(b);
                }

                Log.i(TAG, "All region ranging started ok");
            } catch (RemoteException e) {
                Log.e(TAG, "emstartrangihng error", e);
            }
        } else {
            Log.w(TAG, "empty range notifier!");
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service détruit");
        // shutdown lets already queued writes run; any that reach writeData after bluetoothGatt is
        // set to null below return false.
        writeExecutor.shutdown();
        try {

            if (beaconManager.getRangingNotifiers().size() > 0 && beaconManager.isBound(this)) {
                for (Region r : REGIONS) {
                    beaconManager.stopRangingBeaconsInRegion(r);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "emstartrangihng error", e);
        }
        // Detaches the notifier registered in onBeaconServiceConnect before the binding is
        // released and beaconManager is cleared.
        beaconManager.removeRangeNotifier(rangeNotifier);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        beaconManager.unbind(this);
        beaconManager = null;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "onBeaconServiceConnect called");
        // Without this, a repeat service connection would leave the earlier notifier attached
        // alongside the new one.
        beaconManager.removeRangeNotifier(rangeNotifier);
        rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region
                    region) {
                Log.i(TAG, "IN Range notifier working (" + beacons.size() + ")");
                for (Beacon b : beacons) {
                    // Each beacon becomes a PojoCarte built from its Bluetooth address and its
                    // RSSI as text, and a null name is replaced by SansNom.
                    PojoCarte pojoCarte = new PojoCarte(b.getBluetoothAddress(), "" + b.getRssi(), ""
                            , PojoCarte.Generation.NAVIGUEOX, "F1");
                    pojoCarte.Label = Objects.toString(b.getBluetoothName(), "SansNom");
                    if (b.getId2() != null && b.getId3() != null) {
                        Log.i(TAG, "major (" + b.getId2().toHexString() + ")");
                        Log.i(TAG, "minor (" + b.getId3().toHexString() + ")");
                        // Combines the two identifiers as major times 0x10000 plus minor; for
                        // example, major 1 and minor 2 give 65536 + 2 = 65538.
                        pojoCarte.idble = b.getId2().toInt() * 0x10000 + b.getId3().toInt();
                    }

                    // Whether a beacon is already listed depends on PojoCarte's equals; a match is
                    // not added a second time.
                    if (!pojoCarteList.contains(pojoCarte)) {
                        pojoCarteList.add(pojoCarte);
                    }

                    // The whole list is broadcast under the liste extra once per beacon in the
                    // batch.
                    broadcastUpdate(ACTION_GATT_SEND_Array, pojoCarteList);
                }

            }

        };
        beaconManager.addRangeNotifier(rangeNotifier);

        // Replays an enableRanging request that arrived before binding finished.
        if (isRanging) {
            listBeacons();
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Log.w(TAG, "Disconnect called");

        // Without a GATT client there is nothing to disconnect, and no broadcast is sent.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The client is kept so connect can reuse it; only onDestroy, or connecting to another
        // address, closes it.
        bluetoothGatt.disconnect();
    }

    /**
     * Writes a one-byte zero array to the given characteristic through writeData, so it waits on
     * the same write lock.
     */
    public boolean disconnect(UUID serviceUUID, UUID characteristicUUID) {

        byte[] myCharacteristic = new byte[1];

        return writeData(myCharacteristic,
                serviceUUID,
                characteristicUUID);
    }

    public boolean isConnected() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // CONNECTING counts as connected, so this returns true while a connection attempt is still
        // pending.
        BluetoothDevice btd = bluetoothGatt.getDevice();
        int connexion = bluetoothManager.getConnectionState(btd, BluetoothGatt.GATT);
        if (connexion == BluetoothGatt.STATE_CONNECTED || connexion == BluetoothGatt.STATE_CONNECTING) {
            Log.d(TAG, "Device connexion state " + connexion);
            return true;
        }
        return false;
    }

    /**
     * Sends the beacon list under liste; setPackage restricts delivery to receivers in this app.
     */
    public void broadcastUpdate(final String action, Serializable pArray) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("liste", pArray);
        sendBroadcast(intent);
    }

    /**
     * Write information to the device on a given characteristic.
     * Waits until the previous write has been acknowledged or has timed out.
     *
     * @param parametre           Information to send to the device as a byte array.
     * @param UUID_SERVICE        UUID of the service holding the characteristic.
     * @param UUID_CHARACTERISTIC UUID of the characteristic to write.
     * @return true if the write operation was initiated.
     */
    public boolean writeData(byte[] parametre, UUID UUID_SERVICE,
                             UUID UUID_CHARACTERISTIC) {
        boolean status = false;

        // Example: a write starts at t=1000, so a second call at t=1200 sleeps in 50 ms steps
        // until onCharacteristicWrite resets the lock to -1 or until t reaches 6000. An interrupt
        // is logged and the wait goes on.
        while (lockWrite > 0 && lockWrite + MAX_LOCK_TIME > System.currentTimeMillis()) {
            try {
                Log.v("TIMER", "LOCKED");
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.e(TAG, "interruption", e);
            }
        }

        // Checked after the wait, since onDestroy may have cleared the client in the meantime.
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return status;
        }

        for (BluetoothGattService service : bluetoothGatt.getServices()) {

            // UUIDs are compared as case-insensitive strings. If the service or characteristic is
            // not found, the lock is left untouched and false is returned.
            if (UUID_SERVICE.toString().equalsIgnoreCase(service.getUuid().toString())) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_CHARACTERISTIC.toString())) {
                        characteristic.setValue(parametre);
                        // The lock is taken before writeCharacteristic so its acknowledgement
                        // cannot arrive and reset the lock before the timestamp is set.
                        lockWrite = System.currentTimeMillis();
                        status = bluetoothGatt.writeCharacteristic(characteristic);

                        Log.i("TIMER", "LOCKING");

                        // Leaves only the characteristic loop; the remaining services are still
                        // scanned.
                        break;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Enables local notification delivery, then writes ENABLE_INDICATION_VALUE to the
     * configuration descriptor; the device's answer comes back in onDescriptorWrite.
     */
    public boolean enableCharacteristicNotification(UUID UUID_SERVICE, UUID UUID_CHARACT, boolean enabled) {
        boolean status = false;

        if (bluetoothGatt != null) {
            BluetoothGattService myGattService = bluetoothGatt.getService(UUID_SERVICE);

            if (myGattService != null) {
                Log.v(TAG, "GATT Set Descriptors.");
                BluetoothGattCharacteristic characteristic = myGattService.getCharacteristic(UUID_CHARACT);
                bluetoothGatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                // The result says whether the descriptor write was started, not whether the device
                // accepted it.
                status = bluetoothGatt.writeDescriptor(descriptor);
            } else {
                Log.v(TAG, "GATT Service inconnu.");
            }
        } else {
            Log.v(TAG, "GATT bluetoothGatt est null.");
        }

        return status;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is
     * reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connect(final String address) {
        Log.d("Connect to", String.valueOf(address));

        // A null address or a missing adapter fails at once, without touching the current client.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (bluetoothGatt != null) {
            // For the same device the existing client is reconnected instead of opening a second
            // one, and the result is that of bluetoothGatt.connect().
            if (bluetoothGatt.getDevice() != null && address.equals(bluetoothGatt.getDevice().getAddress())) {
                Log.d(TAG, "Trying to use an existing bluetoothGatt for connection.");
                if (bluetoothGatt.connect()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // For a different device the old client is closed before a new one replaces it, so
                // only one GATT client is held at a time.
                if (bluetoothGatt.getDevice() != null) {
                    Log.d(TAG, "Disconnect and close GATT Client to " + bluetoothGatt.getDevice().getAddress());
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                } else {
                    Log.d(TAG, "Close GATT");
                    bluetoothGatt.close();
                }
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false.
        bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True only means the attempt began. bluetoothGatt is assigned at once, before the link is
        // up, so writeData may find no services yet and return false.
        Log.v(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Receives GATT events for the client opened by connect and turns each into a package-local
     * broadcast; its callbacks also move the connect, discover and enable-indications sequence
     * forward.
     */
    public class GattCallback extends BluetoothGattCallback {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.v(TAG, "GATT Services discovered.");

            // Discovery has finished here, so the exchange service is known and indications can be
            // requested.
            enableCharacteristicNotification(UUID_EXCHANGE_SERVICE, UUID_UPLOAD_CHARACTERISTIC, true);

            // Sent right after the descriptor write is started; ACTION_GATT_DESCRIPTOR_SET follows
            // once the device acknowledges it.
            broadcastUpdate(ACTION_GATT_SERVICE_READY);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // A failed descriptor write is only logged, and no broadcast reports it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_DESCRIPTOR_SET);
            } else {
                Log.v(TAG, "onDescriptorWrite received: " + status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.v(TAG, "Connected to GATT server.");
                // Discovery is started on the stored client, and its result arrives in
                // onServicesDiscovered.
                Log.v(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");

                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }

            Log.d(TAG, "New State : " + newState);
            // The rest only logs which GATT devices the system reports as connected.
            if (bluetoothGatt != null) {
                Log.d(TAG, "Connected devices 1 : " + bluetoothManager.getConnectedDevices(BluetoothGatt.GATT));
                Log.d(TAG, "Connected devices 2 : " + bluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size());

                for (BluetoothDevice d : bluetoothManager.getConnectedDevices(BluetoothGatt.GATT)) {
                    Log.d(TAG, "Connected devices : " + d.getAddress());
                }
            } else {
                Log.d(TAG, "Gatt Null");
            }

        }

        /**
         * The private and public overloads here send no extra, bytes under read, or the
         * characteristic value, and all restrict delivery to this package.
         */
        private void broadcastUpdate(final String action) {
            final Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        public void broadcastUpdate(final String action, byte array[]) {
            final Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.putExtra("read", array);
            sendBroadcast(intent);
        }

        /**
         * Broadcasts the characteristic value as raw bytes and, when not empty, as text plus hex dump.
         */
        private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(action);
            intent.setPackage(getPackageName());

            final byte[] data = characteristic.getValue();
            intent.putExtra(EXTRA_DATA_BYTES, data);

            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    // %02X prints each byte as two unsigned hex digits, so -1 gives FF; for
                    // example, bytes 0x4F 0x4B give the text OK, a newline, then 4F 4B with a
                    // trailing space.
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                // new String uses the platform default charset, so bytes that are not valid text
                // may show as replacement characters in the first part.
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
            }

            sendBroadcast(intent);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results go out under the read extra rather than EXTRA_DATA_BYTES, whatever the
            // status.
            broadcastUpdate(ACTION_GATT_READ, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Indications from the upload characteristic arrive here and are broadcast with
            // EXTRA_DATA_BYTES and, when the value is not empty, EXTRA_DATA.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Cleared whatever the status so the next queued writeData stops waiting; a failed
            // write is only logged.
            lockWrite = -1;
            Log.i("TIMER", "UNLOCK");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_WRITE, characteristic);
            } else {
                Log.w(TAG, "ECHEC ECRITURE BLE NON REMONTEE");
            }
        }
    }
}
