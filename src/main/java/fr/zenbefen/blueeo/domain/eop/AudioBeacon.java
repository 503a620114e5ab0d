package fr.zenbefen.blueeo.domain.eop;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NonNull;

@Data
public class AudioBeacon implements Serializable,Syncable {

    /**
     * id starts at 0 rather than null.
     */
    private Long id = 0L;

    private Long idble;

    //id de corellation entre beacon et portable
    @NonNull
    private Long serial;

    private String idcascade;// identifiant cascade (null si aucun)

    @NonNull
    private String mac;

    @NonNull
    private String name;

    @NonNull
    private Long length;

    private int position = 0;// position dans liste par id cascade

    @NonNull
    private boolean validated;

    private Date dtmaj;
    
    /**
     * Each object argument is null-checked and throws NullPointerException naming it; the
     * primitive validated cannot be null.
     */
    @ConstructorProperties({ "serial", "mac", "name",
        "length", "validated" })
    public AudioBeacon(@NonNull Long serial, @NonNull String mac, @NonNull String name,
            @NonNull Long length, @NonNull boolean validated) {
        super();
        if (serial == null) {
            throw new NullPointerException("serial");
        }
        if (mac == null) {
            throw new NullPointerException("mac");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (length == null) {
            throw new NullPointerException("length");
        }
        this.serial = serial;
        this.mac = mac;
        this.name = name;
        this.length = length;
        this.validated = validated;
    }

    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof AudioBeacon)) {
            return false;
        }

        // Two beacons match when their MACs agree ignoring case. Only otherwise does a non-null
        // idble equal to this one's decide.
        AudioBeacon eo = (AudioBeacon) o;
        boolean ret = false;
        try {
            if (eo.mac != null && eo.mac.equalsIgnoreCase(mac)) {
                ret = true;
            } else if (eo.idble != null && eo.idble.equals(idble)) {
                ret = true;
            }
        } catch (Throwable e) {
            // NullPointException incoming
        }
        
        return ret;
    }

    /**
     * Beacons can be equal through either their MAC or their idble, so a single
     * shared value is the only hash that always agrees with equals.
     */
    @Override
    public int hashCode() {
        return AudioBeacon.class.hashCode();
    }


    /**
     * The sync date is the last-update time dtmaj, which is null until set.
     */
    @Override
    public Date getSyncDate() {
        return getDtmaj();
    }
}
