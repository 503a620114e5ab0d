/*
 * Translates RxAndroidBle exceptions into the app's AccessException types. A GATT failure becomes
 * NotSupportedException with the operation type, and a disconnection becomes
 * ConnectionFailedException with the library's state. Anything else, null included, is returned
 * unchanged.
 */
package fr.zenbefen.blueeo.access.exception;

import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattException;

/**
 * Conversion des exceptions natives bluetooth en exceptions fonctionnelles
 */

public class ExceptionMapper {

    public static Throwable mapToFunctionalException(Throwable nativeThrowable) {
        if (nativeThrowable instanceof BleGattException) {
            BleGattException ble =(BleGattException) nativeThrowable;
            return new NotSupportedException(ble.getBleGattOperationType());
        } else if (nativeThrowable instanceof BleDisconnectedException) {
            BleDisconnectedException ble = (BleDisconnectedException) nativeThrowable;
            return new ConnectionFailedException(ble.state);
        } else {
            return nativeThrowable;
        }
    }

}
