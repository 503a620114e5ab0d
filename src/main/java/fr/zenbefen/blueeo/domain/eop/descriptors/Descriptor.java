package fr.zenbefen.blueeo.domain.eop.descriptors;

import fr.zenbefen.blueeo.domain.eop.parametres.SingleParametre;

/**
 * Object used to describe the number of parameters of each type. 
 * <p>
 * Used following parameters : 
 * {@link SingleParametre}, {@link Chaine}, {@link Choix},
 * {@link Audio}, {@link BitField} 
 * 
 * 
 */
public class Descriptor extends AbstractDescriptor {
	private static final long serialVersionUID = 2229737559549593067L;

	/** Object type contained in this descriptor */
	private SingleParametre mClassOf;
	
	/** Visible by default */
	private String mDefaultVisible;
	/** Modifiable by default */
	private String mDefaultModifiable;
	/** Default title */
	private String mDefaultLibelle;
	/** Bulkable parameters */
	private String defaultBulk;
	
	/** Gets the type of parameter contained in this descriptor. 
	 * @return the parameter type
	 */
	public SingleParametre getClassOf() {
		// Returns the stored instance itself, so changes made through it are seen by size().
		return mClassOf;
	}
	/** Sets the type of parameter contained in this descriptor. */
	public void setClassOf(SingleParametre classOf) {
		this.mClassOf = classOf;
	}
	
	/**
	 * Defaults are kept as the strings given. Nothing here parses or checks them.
	 */
	public String getDefaultVisible() {
		return mDefaultVisible;
	}
	public void setDefaultVisible(String defaultVisible) {
		this.mDefaultVisible = defaultVisible;
	}
	public String getDefaultModifiable() {
		return mDefaultModifiable;
	}
	public void setDefaultModifiable(String defaultModifiable) {
		this.mDefaultModifiable = defaultModifiable;
	}
	public String getDefaultLibelle() {
		return mDefaultLibelle;
	}
	public void setDefaultLibelle(String defaultLibelle) {
		this.mDefaultLibelle = defaultLibelle;
	}
	public String getDefaultBulk() {
		return defaultBulk;
	}
	public void setDefaultBulk(String defaultBulk) {
		this.defaultBulk = defaultBulk;
	}
	@Override
	public int size() {
		// setClassOf must be called first. While mClassOf is null, this call throws
		// NullPointerException.
		return mClassOf.size();
	}
	
	
}
