/*
 * Reactive contract for MyMovEOBeacon storage. Single beacons are fetched by idble, created or
 * updated, and beacons are listed by last scan timestamp. A whole collection is updated in one
 * call whose Observable emits an Integer, and UpdateMyMovEOBeacons passes that Observable on as
 * its result.
 */
package fr.zenbefen.blueeo.domain.repository;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.List;

/**
 * Interface that represents a Repository for getting {@link MyMovEOBeacon} related data.
 */
public interface MyMovEOBeaconRepository {
    Observable<MyMovEOBeacon> getMyMovEOByIdble(Long idble);

    Observable<List<MyMovEOBeacon>> getMyMovEOBeaconByTime(Long lastScanTimestamp);

    Observable<MyMovEOBeacon> createMyMovEOBeacon(MyMovEOBeacon newBeacon);
    
    Observable<MyMovEOBeacon> updateMyMovEOBeacon(MyMovEOBeacon scannedBeacon);

    Observable<Integer> updateMyMovEOBeacons(Collection<MyMovEOBeacon> myMovEOBeacons);
}
