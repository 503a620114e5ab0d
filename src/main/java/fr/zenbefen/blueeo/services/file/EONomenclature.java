/*
 * Holds the id and name read back by EOFileFactory.parseNomenclature.
 */
package fr.zenbefen.blueeo.services.file;

public class EONomenclature {
	public String	nom;
	public byte[]	id;
}
