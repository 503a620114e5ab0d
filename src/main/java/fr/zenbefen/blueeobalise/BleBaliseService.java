/*
 * When created, adds two AltBeacon regions to the inherited REGIONS collection, each matching
 * beacons by one fixed proximity UUID.
 */
package fr.zenbefen.blueeobalise;

import fr.zenbefen.blueeo.access.bt.communication.BleService;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * service d'utilisation des balises bluetooth
 */
public class BleBaliseService extends BleService {

    public static final String UUID_BALISES = "AF050A95-AC11-40B3-A588-781f89EA0DB1";
    public static final String UUID_RATP = "D39D4C59-EE47-4EAC-9410-2EAC12CE8AEC";

    private static Identifier ID_BALISES = Identifier.parse(UUID_BALISES);
    private static Identifier ID_RATP = Identifier.parse(UUID_RATP);

    /**
     * The UUID string doubles as the region's unique id, and the null second and third identifiers
     * let any major and minor value match.
     */
    public static Region REGION_BALISES = new Region(UUID_BALISES,
            ID_BALISES, null, null);

    public static Region REGION_RATP = new Region(UUID_RATP,
            ID_RATP, null, null);

    @Override
    public void onCreate() {
        super.onCreate();
        REGIONS.add(REGION_BALISES);
        REGIONS.add(REGION_RATP);
    }
}
