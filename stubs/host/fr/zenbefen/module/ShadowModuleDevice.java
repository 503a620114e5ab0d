package fr.zenbefen.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for the RFCOMM sockets the app opens to a module: the insecure SPP socket (EOPLUS) and
 * the hidden createRfcommSocket(channel) (paired modules) both reach the module at the address.
 */
@Implements(BluetoothDevice.class)
public class ShadowModuleDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return ShadowModuleSocket.to(Modules.at(device.getAddress()));
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        return ShadowModuleSocket.to(Modules.at(device.getAddress()));
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
    }
}
