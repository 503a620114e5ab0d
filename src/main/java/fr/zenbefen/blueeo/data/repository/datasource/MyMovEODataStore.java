package fr.zenbefen.blueeo.data.repository.datasource;

import android.database.SQLException;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;

import java.util.Collection;
import java.util.List;

/**
 * DataStore for MyMovEo beacon.
 */
public interface MyMovEODataStore {

	/**
	 * Creates a new MyMovEO beacon in the datastore.
	 *
	 * @param beacon The MyMovEO beacon to create
	 */
	MyMovEOBeacon createMyMovEOBeacon(MyMovEOBeacon beacon);

	/**
	 * Updates a MyMovEO beacon in the datastore.
	 *
	 * @param beacon The MyMovEO beacon to update and create
	 */
	MyMovEOBeacon updateMyMovEOBeacon(MyMovEOBeacon beacon);

	/**
	 * Updates a group of MyMovEO beacons in the datastore.
	 *
	 * @param beacons The MyMovEO beacons to update
	 */
	Integer updateMyMovEOBeacons(Collection<MyMovEOBeacon> beacons);

	/**
	 * Retrieves a beacon from the datastore.
	 *
	 * @param idble The MyMovEO beacon id.
	 * @return The beacon entity bound to the id.
	 */
	Optional<MyMovEOBeacon> getMyMovEOByIdble(Long idble);

	/**
	 * Retrieves beacons from the datastore.
	 *
	 * @param timeStamp The MyMovEO message timestamp.
	 * @return Beacon entities updated since the timestamp.
	 */
	List<MyMovEOBeacon> getMyMovEOBeaconByTime(Long timeStamp);

	/**
	 * If Open
	 *
	 * @return true if open, otherwise false.
	 */
	boolean isOpened();

	/**
	 * Opens the datastore.
	 *
	 * @throws android.database.SQLException If the database was not able to be
	 *                                       opened.
	 */
	void open() throws SQLException;

	/**
	 * Closes the datastore.
	 */
	void close();

}
