package fr.zenbefen.blueeo.internal;

/**
 * Interface de classe de base pour les Activities,
 * Fragments, @link Application
 *
 */
public interface HasComponent<C> {
    /**
     * Returns the component held by the implementer. Each implementer chooses the type C.
     */
    C getComponent();
}
