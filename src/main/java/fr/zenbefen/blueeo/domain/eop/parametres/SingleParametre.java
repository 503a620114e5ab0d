/*
 * Base for parameters that have one name; a registry parameter is stored and returned only when
 * the name given matches that name, ignoring case.
 */
package fr.zenbefen.blueeo.domain.eop.parametres;

import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;

public abstract class SingleParametre extends Parametre {

    private static final long serialVersionUID = 3209905708759289759L;

	public String getNom() {
        return mNom;
    }
    protected String mNom;
    protected RegParameter mRegParametre;

    public SingleParametre(String nom) {
        super();

        mNom = nom;
    }

    @Override
    public void setRegParameter(RegParameter regParameter, String nom) {
        // A name that does not match leaves the stored value unchanged; a null mNom throws here.
        if (mNom.equalsIgnoreCase(nom)) {
            mRegParametre = regParameter;
        }
    }

    @Override
    public RegParameter getRegParameter(String nom) {
        return (mNom.equalsIgnoreCase(nom) ? mRegParametre : null);
    }
}
