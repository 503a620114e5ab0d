/*
 * Checked exception with no message or fields of its own.
 */
package fr.zenbefen.blueeo.services.exceptions;

public class FlashProcessException extends Exception {

	private static final long serialVersionUID = 3739655647032927226L;

}
