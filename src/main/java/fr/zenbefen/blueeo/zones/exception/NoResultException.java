/*
 * Checked exception with no fields, constructors or methods of its own beyond what Exception
 * provides.
 */
package fr.zenbefen.blueeo.zones.exception;

public class NoResultException extends Exception {
}
