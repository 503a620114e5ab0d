/*
 * Stores and reads Zone records through AudioBeaconDataSource and returns results as RxJava
 * Observables. Every method opens a fresh data source from the injected Context, does its work,
 * and closes it in a finally block, skipping the close only when construction threw. The work is
 * done when the method is called, so subscribers receive an already computed value, and failures
 * are thrown from the method itself. save combines the lookup, update and create paths into one
 * upsert keyed on the zone id.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.data.repository.datasource.AudioBeaconDataSource;
import fr.zenbefen.blueeo.domain.eop.Zone;
import fr.zenbefen.blueeo.domain.repository.ZonesRepository;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class ZonesDataRepository implements ZonesRepository {

    private final String TAG = ZonesDataRepository.class.getName();

    private final Context context;

    /**
     * Constructs a {@link ZonesDataRepository}.
     *
     * @param context A {@link Context} needed to open the database
     */
    @Inject
    public ZonesDataRepository(Context context) {
        this.context = context;
    }

    /**
     * Emits the zone returned by the data source, or completes empty when it returns null, so
     * callers must handle a completion with no item.
     */
    @Override
    public Observable<Zone> createZoneBeacon(Zone zone) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            Zone zoneTemp = dataSource.createZoneBeacon(zone);
            if (zoneTemp != null) {
                return Observable.just(zoneTemp);
            }
            return Observable.empty();
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Always emits exactly one list; an empty query result is replaced with
     * Collections.emptyList().
     */
    @Override
    public Observable<List<Zone>> getZones() {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            List<Zone> zones = dataSource.getZones();
            if (!zones.isEmpty()) {
                return Observable.just(zones);
            }
            return Observable.just(Collections.emptyList());
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    @Override
    public Observable<List<Zone>> getZonesByTime(Long time) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            // Runs removeDuplicatedMac on the same open source before the time query, so the query
            // only runs after that step has completed.
            dataSource.removeDuplicatedMac();
            List<Zone> zones = dataSource.getZonesByTime(time);
            if (!zones.isEmpty()) {
                return Observable.just(zones);
            }
            return Observable.just(Collections.emptyList());
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Never completes empty: a missing MAC yields Optional.absent(), so subscribers always get one
     * item to branch on.
     */
    @Override
    public Observable<Optional<Zone>> zoneResponse(String mac) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            Zone zone = dataSource.getZoneByMac(mac);
            if (zone != null) {
                return Observable.just(Optional.of(zone));
            }
            return Observable.just(Optional.absent());
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Same null-to-empty rule as createZoneBeacon.
     */
    @Override
    public Observable<Zone> updateZone(Zone zone) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            Zone zoneTemp = dataSource.updateZone(zone);
            if (zoneTemp != null) {
                return Observable.just(zoneTemp);
            }
            return Observable.empty();
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Emits no item, only completion; an Observable<Void> cannot carry a value in RxJava 2, which
     * rejects nulls.
     */
    @Override
    public Observable<Void> deleteZone(Zone zone) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            dataSource.deleteZone(zone);
            return Observable.empty();
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    @Override
    public Observable<Zone> save(Zone zone) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            // Looks up by id on the same open source; for example a zone whose id is already
            // stored takes the update branch, and any other zone goes to createZoneBeacon.
            Optional<Zone> targetZone = dataSource.getZone(zone.getId());
            if (targetZone.isPresent()) {
                // Calls the two-argument updateZone overload with false, unlike the
                // updateZone(Zone) call used by the updateZone method.
                Zone zoneTemp = dataSource.updateZone(zone, false);
                if (zoneTemp != null) {
                    return Observable.just(zoneTemp);
                }
                return Observable.empty();
            } else {
                Zone zoneTemp = dataSource.createZoneBeacon(zone);
                if (zoneTemp != null) {
                    return Observable.just(zoneTemp);
                }
                return Observable.empty();
            }
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }
}
