package fr.zenbefen.blueeo.access;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

/**
 * Interface de base permettant d'accéder à une carte Bluetooth
 */
public interface Access {

    /**
     * Interface fields are implicitly public static final. The constant is 240 for BLE and 2048 by
     * default.
     */
    public int BLE_FRAMESIZE = 240;
    public int DEFAULT_FRAMESIZE = 2048;

    /**
     * Connecte à la carte.
     */
    void connect();

    /**
     * Retourne vrai si l'accés est connecté à une carte.
     * @return vrai si connecté, faux sinon.
     */
    boolean isConnected();

    void Disconnect();

    /**
     * Libère les ressources.
     */
    void Dispose();

    PojoCarte getCard();

    /**
     * Sélectionne ne carte à utilisé.
     * @param carte la carte à sélectionner.
     */
    void selectCart(PojoCarte carte);

    /**
     * Envoi une commande, le résultat est retourné via le {@link AccessListener#OnDataReceived(byte[], int)}.
     * @param command la commande à envoyé.
     */
    void sendCommand(byte[] command);

    /**
     * Renvoi la commande envoyé la dernière fois, utile si une erreur est arrivé.
     */
    void retrySentCommand();

    /**
     * Renvoi la dernière commande envoyé.
     * @return la derniére commande envoyé sous forme Hexa.
     */
    String getLastCommandAsHex();

    /**
     * Ajoute un {@link AccessListener} capable d'intercepter certain message envoyé par la carte tel que des demandes de déconnection.
     * @param listener le listener à utilisé.
     */
    void addAccessListener(AccessListener listener);

    /**
     * Supprimme un {@link AccessListener}.
     * @param listener le listener à supprimmer.
     */
    void removeAccessListener(AccessListener listener);

    /**
     * Ajoute un {@link AccessDiscoveryListener}, ce listener sera appelé lors de la découverte d'un carte.
     * @param listener le listener à utilisé.
     */
    void addDiscoveryListener(AccessDiscoveryListener listener);

    /**
     * Supprimme un {@link AccessDiscoveryListener}.
     * @param listener le listener à supprimmer.
     */
    void removeDiscoveryListener(AccessDiscoveryListener listener);

    /**
     * In AbstractAccess, true keeps only beacon profiles during discovery, and false excludes
     * them.
     */
    void setAudioBeaconMode(boolean audioBeaconMode);

    /**
     * Results arrive through AccessDiscoveryListener, first card by card, then as one list when
     * discovery ends.
     */
    void listCards();
}
