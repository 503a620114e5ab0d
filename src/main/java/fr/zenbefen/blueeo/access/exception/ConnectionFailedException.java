package fr.zenbefen.blueeo.access.exception;

import lombok.Data;

/**
 * Classe de gestion d'une perte de connection non désirée avec un périphérique
 */

@Data
public class ConnectionFailedException extends AccessException {

    private static final long serialVersionUID = -913744170886722659L;

    private final int state;

    public ConnectionFailedException() {
        state = -1;
    }

    public ConnectionFailedException(int state) {
        this.state = state;
    }
}
