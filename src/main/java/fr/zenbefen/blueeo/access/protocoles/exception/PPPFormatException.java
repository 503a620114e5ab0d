package fr.zenbefen.blueeo.access.protocoles.exception;

/**
 * Thrown by PPP.parse for a null frame, one under 16 bytes, or one without 0x7E at both ends.
 */
public class PPPFormatException extends ProtocolException {

	private static final long serialVersionUID = 4614402786969211037L;

}
