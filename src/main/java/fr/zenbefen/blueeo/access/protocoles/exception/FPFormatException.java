/*
 * ProtocolException subtype for FP format errors, adding no state.
 */
package fr.zenbefen.blueeo.access.protocoles.exception;

public class FPFormatException extends ProtocolException {

	private static final long serialVersionUID = 2576256110529325439L;

}
