package fr.zenbefen.blueeo.zones;

import java.io.Serializable;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
public class AudioBeacon implements Serializable {


    @Getter
    private Long id = 0L;
    @Getter
    private Long idble;
    @Getter
    @NonNull
    private Long serial;
    @Getter
    private String idcascade;
    @Getter
    @NonNull
    private String mac;
    @Getter
    @NonNull
    private String name;
    @Getter
    @NonNull
    private Long length;
    @Getter
    private int position = 0;
    @Getter
    @NonNull
    private boolean validated;

    public AudioBeacon(@NonNull Long serial, @NonNull String mac, @NonNull String name, @NonNull Long length, @NonNull boolean validated) {
        this.serial = serial;
        this.mac = mac;
        this.name = name;
        this.length = length;
        this.validated = validated;
    }

    /**
     * Two beacons are equal when their MACs match ignoring case, or else when both share a
     * non-null idble. Any exception, such as a null mac, yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if(!(obj instanceof AudioBeacon)) return false;

        AudioBeacon b = (AudioBeacon) obj;
        boolean r = false;
        try {
            // Same beacon if the MAC matches, otherwise if the BLE id matches
            if (b.mac.equalsIgnoreCase(this.mac)) {
                r = true;
            } else if (b.idble != null && b.idble.equals(this.idble)) {
                r = true;
            }
        } catch(Throwable e){}
        return r;
    }

    /**
     * Equality may rest on either the MAC or the idble, so no single field can be hashed
     * without breaking the equals contract; all beacons share one hash code.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
