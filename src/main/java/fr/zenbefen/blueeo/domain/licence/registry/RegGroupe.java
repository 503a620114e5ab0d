/*
 * Named group of registry parameters with a key, a label and a registry path. The parameter list
 * starts empty, its getter returns it live, and the setter replaces it outright.
 */
package fr.zenbefen.blueeo.domain.licence.registry;

import java.util.ArrayList;
import java.util.List;

public class RegGroupe {

    public String cle;
    private String mLibelle;
    public String regPath;

    public String getLibelle() {
        return mLibelle;
    }

    public void setLibelle(String libelle) {
        this.mLibelle = libelle;
    }

    private List<RegParameter> mParameters = new ArrayList<>();

    public List<RegParameter> getParameters() {
        return mParameters;
    }

    public void setParameters(List<RegParameter> parameters) {
        this.mParameters = parameters;
    }

}
