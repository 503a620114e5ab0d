/*
 * Checked exception that adds no fields or messages beyond those of Exception.
 */
package fr.zenbefen.blueeo.data.exception;

public class FicheFormatException extends Exception {
	private static final long serialVersionUID = -9046355928959771335L;
}
