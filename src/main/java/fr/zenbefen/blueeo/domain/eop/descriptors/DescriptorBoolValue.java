package fr.zenbefen.blueeo.domain.eop.descriptors;

import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;

import java.util.List;

/**
 * Object used to describe the number of boolean parameters.
 * <p>
 * Used following parameters : 
 * {@link BoolValue} 
 * 
 *
 */
public class DescriptorBoolValue extends AbstractDescriptor {
	private static final long serialVersionUID = -1281468133518614084L;
	/** Objects type contained in this descriptor */
	public List<BoolValue> ClassOf=null;
	/** Default visibility by default */
	private List<String> mDefaultVisible;
	/** Default modifiable */
	private List<String> mDefaultModifiable;
	/** Default titles */
	private List<String> mDefaultLibelle;
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> getDefaultVisible() {
		return mDefaultVisible;
	}
	public void setDefaultVisible(List<String> defaultVisible) {
		this.mDefaultVisible = defaultVisible;
	}
	public List<String> getDefaultModifiable() {
		return mDefaultModifiable;
	}
	public void setDefaultModifiable(List<String> defaultModifiable) {
		this.mDefaultModifiable = defaultModifiable;
	}
	public List<String> getDefaultLibelle() {
		return mDefaultLibelle;
	}
	public void setDefaultLibelle(List<String> mDefaultLibelle) {
		this.mDefaultLibelle = mDefaultLibelle;
	}
	
	/**
	 * One bit per boolean, rounded up to whole bytes: 10 values give ceil(10/8) = 2 bytes, 0
	 * values give 0. ClassOf must be assigned first, or this throws NullPointerException.
	 */
	@Override
	public int size() {
		// 8 booleans per byte
		return (int) Math.ceil(((double)ClassOf.size())/8D);
	}
}
