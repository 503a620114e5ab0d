/*
 * Declares the read-only view of a sheet-reading process: the sheet it read, its type, form
 * version, serial string and card generation.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche;

import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;

public interface ILectureFicheProcess {

    public Fiche getFiche();

    public byte getType();

    public int getVersionFrm();

    public String getSerial();

    public PojoCarte.Generation getGeneration();
}
