/*
 * Thrown by PPP.parse when the checksum run misses GOOD_FCS.
 */
package fr.zenbefen.blueeo.access.protocoles.exception;

public class WrongFCSException extends ProtocolException {

	private static final long serialVersionUID = 2665632559497661601L;

}
