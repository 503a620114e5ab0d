/*
 * Activity-scoped Dagger component for the search screen. It takes ApplicationComponent as a
 * dependency and ConnexionModule as its module, and it injects SearchActivity and SearchFragment.
 */
package fr.zenbefen.blueeo.internal.components;

import dagger.Component;

import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.internal.PerActivity;
import fr.zenbefen.blueeo.internal.modules.ConnexionModule;

/**
 * composant pour le seachactivity
 *
 */
@PerActivity
@Component(dependencies = ApplicationComponent.class, modules = ConnexionModule.class)
public interface ConnexionComponent {
    //déclaration des injections à réaliser ici
    void inject(SearchActivity searchActivity);
    void inject(SearchFragment searchFragment);



}
