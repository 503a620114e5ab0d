package fr.zenbefen.blueeo.domain.eop.parametres;

import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;

/**
 * An abstract to implement parent parameter or specific
 * parameter that contains other parameters
 * 
 *
 */
public abstract class MultiParametre extends Parametre {
	private static final long serialVersionUID = 2329859685725241732L;
	/** The Keys of all parameters */
	protected String[] keys;
	/** Regparameters of the sub-parameters, by key index */
	protected RegParameter[] mRegParametres;
	
	public MultiParametre(String nom){
	}
	
	public String[] getNoms() {
		return keys;
	}

	@Override
	public void setRegParameter(RegParameter regParameter, String nomBitfield) {
		// The array is allocated on first use, with one slot per key. keys must be set before this
		// call, or it throws NullPointerException.
		if (mRegParametres == null) {
			mRegParametres = new RegParameter[keys.length];
		}
		// Every key equal to nomBitfield is assigned. An unknown name changes nothing.
		for (int i=0; i<keys.length; i++) {
			if (keys[i].equals(nomBitfield)) {
				mRegParametres[i] = regParameter;
			}
		}
	}
	
	@Override
	public RegParameter getRegParameter(String nomBitfield) {
		RegParameter reg = null;
		// Allocated here too, so a lookup before any set returns null instead of failing.
		if (mRegParametres == null) {
			mRegParametres = new RegParameter[keys.length];
		}
		
		// If keys repeat, the last match wins. An unknown name returns null.
		for (int i=0; i<keys.length; i++) {
			if (keys[i].equals(nomBitfield)) {
				reg = mRegParametres[i];
			}
		}
		return reg;
		
	}
}
