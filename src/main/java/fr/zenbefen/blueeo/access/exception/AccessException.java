package fr.zenbefen.blueeo.access.exception;

/**
 * Classe de gestion des exceptions d'acces
 */
public abstract class AccessException extends Exception {

    /**
     * Abstract checked base, so callers can catch every functional access error through this one
     * type.
     */
    private static final long serialVersionUID = -6360836823815599173L;
}
