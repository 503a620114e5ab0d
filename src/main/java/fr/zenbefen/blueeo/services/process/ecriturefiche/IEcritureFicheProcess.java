/*
 * Reports the fill size, the remaining size, and the file table keyed by integer.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche;

import fr.zenbefen.blueeo.domain.eop.fat.EOFile;

import java.util.HashMap;

public interface IEcritureFicheProcess {

    long getFillSize();

    long getLeftSize();

    HashMap<Integer, EOFile> getFat();

}
