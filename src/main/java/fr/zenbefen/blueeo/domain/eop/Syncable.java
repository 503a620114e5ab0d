package fr.zenbefen.blueeo.domain.eop;

import java.util.Date;

/**
 * Syncable gives the date of the last synchronization of an object.
 * 
 *
 */
public interface Syncable {
	
	/** Gets the date of last synchronization.
	 *
	 * @return a Date object
	 */
	Date getSyncDate();
}
