/*
 * Contract for starting an incremental sync with the remote side.
 */
package fr.zenbefen.blueeo.services.audiobeacon;

public interface RemoteService {

    void incrementalSync();
}
