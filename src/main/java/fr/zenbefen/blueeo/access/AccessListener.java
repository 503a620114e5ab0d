package fr.zenbefen.blueeo.access;

/**
 * Un interface à implémenter qui permet d'intercepter certain message envoyé par la carte.
 */
public interface AccessListener {

    /**
     * Appelé lorsque des d'un fragment de données est reçu.
     * @param buffer le buffer de données.
     */
    void OnDataReceived(byte[] buffer, int buffSize);

    /**
     * This is called once the link to the card is established.
     */
    void onConnected();

    /**
     * This is called with the cause when exchanges with the card fail.
     */
    void onCommunicationError(Throwable throwable);
}
