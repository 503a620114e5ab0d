/*
 * Checked common base of the format and checksum exceptions; carries no data.
 */
package fr.zenbefen.blueeo.access.protocoles.exception;

public class ProtocolException extends Exception {

}
