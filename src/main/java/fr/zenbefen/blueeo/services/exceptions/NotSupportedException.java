/*
 * Unchecked exception, so methods throwing it need not declare it.
 */
package fr.zenbefen.blueeo.services.exceptions;

public class NotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 3644841794078626597L;
	
}
