/*
 * ProtocolException subtype for EMP format errors, adding no state.
 */
package fr.zenbefen.blueeo.access.protocoles.exception;

public class EMPFormatException extends ProtocolException {

	private static final long serialVersionUID = -7642064284221674769L;

}
