/*
 * Signals an unsupported operation. errorType starts as NOT_COMPATIBLE, or holds the toString text
 * of the GATT operation type it was built from, which must then be non-null. Lombok @Data
 * generates the accessors.
 */
package fr.zenbefen.blueeo.access.exception;

import com.polidea.rxandroidble2.exceptions.BleGattOperationType;

import lombok.Data;

/**
 * Classe de gestion d'une exception liée à une fonction non compatible
 */

@Data
public class NotSupportedException extends AccessException {

    public static final String NOT_COMPATIBLE = "compatibility error";
    private static final long serialVersionUID = -1542617325096882551L;
    private String errorType = NOT_COMPATIBLE;

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(BleGattOperationType errorType) {
        super();
        this.errorType = errorType.toString();
    }
}
