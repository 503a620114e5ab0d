/*
 * Reads locations near a coordinate from the audio beacon data source and hands them back as an
 * RxJava Observable. The source is created, opened, queried and closed within one call, so no
 * connection is held between calls.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import fr.zenbefen.blueeo.data.repository.datasource.AudioBeaconDataSource;
import fr.zenbefen.blueeo.domain.eop.Location;
import fr.zenbefen.blueeo.domain.repository.LocationsRepository;

import io.reactivex.Observable;

import java.util.List;

import javax.inject.Inject;

public class LocationsDataRepository implements LocationsRepository {

    private final String TAG = ZonesDataRepository.class.getName();

    private final Context context;
    /**
     * Constructs a {@link LocationsDataRepository}.
     *
     * @param context A {@link Context} needed to open the database
     */
    @Inject
    public LocationsDataRepository(Context context) {
        this.context = context;
    }

    /**
     * The query runs when this method is called, before any subscription, and the list is emitted
     * as one item; an exception from open or the query is thrown to the caller rather than sent as
     * onError.
     */
    @Override
    public Observable<List<Location>> getLocations(double latitude, double longitude) {
        AudioBeaconDataSource dataSource = null;
        try {
            dataSource = new AudioBeaconDataSource(context);
            dataSource.open();
            List<Location> locations = dataSource.getLocations(latitude, longitude);
            return Observable.just(locations);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }
}
