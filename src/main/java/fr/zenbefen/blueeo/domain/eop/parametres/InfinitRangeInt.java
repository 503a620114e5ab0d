/*
 * Integer range parameter with one extra sentinel value, 0 by default, that stands for infinity;
 * the copy carries the name, default, bounds, sentinel and current value, and equality checks the
 * name, sentinel, current and default values only.
 */
package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with a range of integer and an infinite value.
 * 
 * 
 */
public class InfinitRangeInt extends RangeInt {
	private static final long serialVersionUID = -6276544747280167046L;
	/** The unique Value that represent infinity */
	public int infinitValue=0;
	
	public InfinitRangeInt(String nom, int old_val, int min, int max){
		super(nom, old_val,min,max);

	}
	@Override
	public Parametre clone() {
		// The constructor starts Value at the default, so the current Value is copied over
		// afterwards.
		InfinitRangeInt iri = new InfinitRangeInt(this.getNom(), this.getOldValue(), this.getMin(), this.getMax());
		iri.infinitValue = this.infinitValue;
		iri.Value = this.Value;
		return iri;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof InfinitRangeInt) {
			InfinitRangeInt iri = (InfinitRangeInt)o;
			return (this.getNom().equals(iri.getNom()) && 
					this.infinitValue ==iri.infinitValue && 
					this.Value ==iri.Value && 
					this.getOldValue() == iri.getOldValue()); 
		} else {
			return false;
		}
	}
	
}
