/*
 * Checked exception with no state beyond its serial version identifier.
 */
package fr.zenbefen.blueeo.services.exceptions;

public class FileSizeException extends Exception{

	private static final long serialVersionUID = 77757367245211494L;
	
}
