/*
 * Exposes the audio beacon that a cascade process is configuring.
 */
package fr.zenbefen.blueeo.services.process.cascade;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;

public interface ICascadeProcess {
	
	AudioBeacon getAudioBeacon();
	
}
