package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with a range of byte and an infinite value.
 * 
 * 
 */
public class InfinitRangeByte extends RangeByte {
	private static final long serialVersionUID = 5346631293388917211L;
	/** The unique Value that represent infinity */
	public byte infinitValue=0;

	/**
	 * infinitValue starts at 0, and this constructor does not set it.
	 */
	public InfinitRangeByte(String nom, byte old_val, byte min, byte max){
		super(nom, old_val,min,max);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof InfinitRangeByte) {
			InfinitRangeByte irb = (InfinitRangeByte)o;
			// Includes infinitValue. min, max, signed and Unit are not compared.
			return (this.getNom().equals(irb.getNom()) && 
					this.infinitValue ==irb.infinitValue && 
					this.Value ==irb.Value &&
					this.getOldValue() == irb.getOldValue()); 
		} else {
			return false;
		}
	}
}
