/*
 * Contract for storing a card's beacon data in the local cache.
 */
package fr.zenbefen.blueeo.services.audiobeacon;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

public interface CacheService {

    void cacheBeacon(PojoCarte carte);
}
