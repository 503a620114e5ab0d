/*
 * Reactive contract for storing and finding audio beacons. Beacons are created, updated or saved
 * one at a time, and single lookups by MAC address or idble come wrapped in a Guava Optional, so a
 * missing beacon is an empty value. Lists can be fetched by last scan time or by zone.
 */
package fr.zenbefen.blueeo.domain.repository;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;

import io.reactivex.Observable;

import java.util.List;

/**
 * Interface that represents a Repository for getting {@link AudioBeacon} related data.
 */
public interface AudioBeaconsRepository {
    Observable<AudioBeacon> createAudioBeacon(AudioBeacon audioBeacon);

    Observable<Optional<AudioBeacon>> getAudioBeaconByMac(String mac);

    Observable<Optional<AudioBeacon>> getAudioBeaconByIdble(Long idble);

    Observable<List<AudioBeacon>> getAudioBeaconByTime(Long lastScanTimestamp);

    Observable<List<AudioBeacon>> getAudionBeaconByZone(String zone);

    Observable<AudioBeacon> updateBeacon(AudioBeacon scannedAudioBeacon);

    Observable<AudioBeacon> saveAudioBeacon(AudioBeacon audioBeacon);
}
