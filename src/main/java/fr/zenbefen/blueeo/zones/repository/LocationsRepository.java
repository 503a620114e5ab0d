/*
 * Declares the repository contract for locations, audio beacons and zones. Every operation returns
 * an RxJava Observable, so callers decide when the work runs and on which thread.
 */
package fr.zenbefen.blueeo.zones.repository;

import android.location.Location;

import fr.zenbefen.blueeo.zones.AudioBeacon;
import fr.zenbefen.blueeo.zones.Zone;

import io.reactivex.Observable;

import java.util.List;

public interface LocationsRepository {

    String TYPE_CASCADE = "CASCADE";
    String TYPE_DELAI = "DELAI";

    /**
     * Takes the platform's android Location as the position to search around and returns the app's
     * own Location objects.
     */
    Observable<List<fr.zenbefen.blueeo.zones.Location>> getLocations(Location location);

    Observable<AudioBeacon> createAudioBeacon(AudioBeacon audioBeacon);
    Observable<AudioBeacon> getAudioBeaconByMac(String mac);

    Observable<AudioBeacon> getAudioBeaconByIdble(Long idble);

    Observable<List<AudioBeacon>> getAudionBeaconByZone(String id);

    Observable<AudioBeacon> updateBeacon(AudioBeacon audioBeacon);

    Observable<Zone> createZoneBeacon(Zone audioBeacon);

    Observable<List<Zone>> getZones();

    Observable<Zone> zoneResponse(String mac);

    Observable<Zone> updateZone(Zone zone);

    Observable<Void> deleteZone(Zone zone);

}
