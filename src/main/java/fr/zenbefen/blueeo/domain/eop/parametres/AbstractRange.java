package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * Abstract parameter to implement range.
 * <p>
 * Used following parameters : 
 * {@link RangeInt}, {@link RangeByte}, {@link InfinitRangeInt},
 * {@link InfinitRangeByte} 
 * 
 * 
 *
 */
public abstract class AbstractRange extends SingleParametre {
	private static final long serialVersionUID = -1568496857927173769L;
	/** Unit to display with the value */
	public String Unit=" ";
	/** Is the range of signed value (or only positives) */
	private boolean signed=false;
	
	public AbstractRange(String nom) {
		super(nom);
	}
	/**
	 * Only the flag is kept, false by default. Nothing in this class checks a value against it.
	 * Unit defaults to a single space, not null.
	 */
	public boolean isSigned() {
		return signed;
	}
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	
}
