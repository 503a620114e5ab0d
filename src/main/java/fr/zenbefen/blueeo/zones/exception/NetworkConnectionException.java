package fr.zenbefen.blueeo.zones.exception;

/**
 * Raised instead of a request when no network is connected.
 */
public class NetworkConnectionException extends Exception {
}
