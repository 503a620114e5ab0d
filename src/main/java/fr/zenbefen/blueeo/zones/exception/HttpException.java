package fr.zenbefen.blueeo.zones.exception;

/**
 * An HTTP status the caller does not handle; the message is the status code.
 */
public class HttpException extends Exception {

    public HttpException(int code) {
        super(Integer.toString(code));
    }
}
