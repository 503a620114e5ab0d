/*
 * Base fragment holding a connected card, a user and a cached list of displayable parameters, all
 * set from outside through setters and read by subclasses as protected fields. Card and user stay
 * null and the cache stays empty until the setters run.
 */
package fr.zenbefen.blueeo.fragments;

import android.support.v4.app.Fragment;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;

import java.util.ArrayList;

/**
 * Fragment qui possede une carte connectee.
 */

public class AbstractConnectedFragment extends Fragment {

    protected PojoCarte carte = null;
    protected Utilisateur utilisateur;
    // cache for displayables
    protected ArrayList<DisplayableParametre> displayables = new ArrayList<>();

    public void setCarte(PojoCarte carte) {
        this.carte = carte;
    }
    public void setDisplayables(ArrayList<DisplayableParametre> displayables) {
        this.displayables = displayables;
    }
    public void setUtilisateur(Utilisateur utilisateur) {
        this.utilisateur = utilisateur;
    }
}
