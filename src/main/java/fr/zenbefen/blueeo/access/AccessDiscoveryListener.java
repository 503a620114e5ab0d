package fr.zenbefen.blueeo.access;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.util.List;

/**
 * Un interface à implémenter qui permet d'intercepter la découverte d'une nouvelle carte.
 */
public interface AccessDiscoveryListener {

    /**
     * Appelé lorsqu'une nouvelle carte est trouvée.
     * @param carte la carte trouvé.
     */
    void onCardFound(PojoCarte carte);

    /**
     * This is called once discovery ends. AbstractAccess passes its own card list, which the next
     * listCards clears.
     */
    void onCardsFound(List<PojoCarte> carteList);
}
