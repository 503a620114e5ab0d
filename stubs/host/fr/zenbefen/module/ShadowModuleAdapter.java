/*
 * Discovery here reports every module in range at once and finishes once the posted broadcasts
 * run, waiting at most 2 s for a BLE scan when a beacon is in range, where a phone's real inquiry
 * lasts seconds.
 */
package fr.zenbefen.module;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;

/**
 * Stand-in for the phone's Bluetooth discovery: startDiscovery broadcasts DISCOVERY_STARTED, one
 * ACTION_FOUND per module in range ({@link Modules}) with its name, class and RSSI, then
 * DISCOVERY_FINISHED. Modules of the bondable profiles are already paired.
 */
@Implements(BluetoothAdapter.class)
public class ShadowModuleAdapter extends ShadowBluetoothAdapter {

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (isDiscovering()) {
            return false;
        }
        super.startDiscovery();
        int scans = ShadowModuleLeScanner.scans();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        for (Module module : Modules.inRange()) {
            // Android always adds EXTRA_CLASS to ACTION_FOUND, but this stub sends only the device
            // and the RSSI.
            main.post(() -> broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, module))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, module.rssi)));
        }
        main.post(() -> {
            ShadowModuleLeScanner.awaitScanAfter(scans);
            if (isDiscovering()) {
                cancelDiscovery();
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        });
        return true;
    }

    /** The phone's view of a module: name, class and bond state. */
    static BluetoothDevice device(BluetoothAdapter adapter, Module module) {
        BluetoothDevice device = adapter.getRemoteDevice(module.address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(module.name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, module.bluetoothClass())));
        if (BondingTools.BONDABLE_PROFILES.contains(module.profile)) {
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
        }
        return device;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        Modules.reset();
    }
}
