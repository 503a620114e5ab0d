package fr.zenbefen.blueeo.domain.eop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality is by id only, so the local and remote copies of one zone pair up during the sync.
 */
@Data
@EqualsAndHashCode(of = "id")
public class Zone implements Serializable, Syncable {

    private Long id = 0L;

    private String name;

    private Long length;

    private String type;

    private Location location;

    private List<AudioBeacon> audioBeacons = new ArrayList<>();

    private Date dtmaj;

    /**
     * The sync date is the last-update time dtmaj, which is null until set.
     */
    @Override
    public Date getSyncDate() {
        return getDtmaj();
    }
}
