/*
 * Reactive contract for zone storage: all zones or those since a scan timestamp, a lookup by
 * beacon MAC wrapped in a Guava Optional, and create, update, save and delete calls. UpdateZone
 * delegates to updateZone.
 */
package fr.zenbefen.blueeo.domain.repository;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.Zone;

import io.reactivex.Observable;

import java.util.List;

/**
 * Interface that represents a Repository for getting {@link Zone} related data.
 */
public interface ZonesRepository {
  Observable<List<Zone>> getZones();
  Observable<List<Zone>> getZonesByTime(Long lastScanTimestamp);
  Observable<Optional<Zone>> zoneResponse(String beaconMac);
  Observable<Zone> updateZone(Zone zone);
  Observable<Void> deleteZone(Zone oldzone);
  Observable<Zone> createZoneBeacon(Zone newzone);
  Observable<Zone> save(Zone zoneToSave);

  /**
   * String constants declared on the interface, so implementations and callers can compare against
   * them without an instance.
   */
  public static final String TYPE_CASCADE = "CASCADE";
  public static final String TYPE_DELAI = "DELAI";
  public static final String TYPE_DELETED = "DELETED";

}
