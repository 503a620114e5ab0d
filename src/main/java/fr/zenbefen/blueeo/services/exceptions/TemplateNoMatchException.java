/*
 * Checked exception that ModeleXMLParser throws on a template type mismatch.
 */
package fr.zenbefen.blueeo.services.exceptions;

public class TemplateNoMatchException extends Exception{
	
}
