package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with a range of integer
 * 
 * 
 */
public class RangeInt extends AbstractRange {
	private static final long serialVersionUID = -9064469021568036201L;
	/** The size in the EOP in bytes. Used to parse and create EOP. */
	private int mSize = 4;
	/** The value by default. */
	private int mOldValue;
	/** The value set by the user. */
	public int Value;
	/** Minimum range. */
	private int mMin;
	/** Maximum range. */
	private int mMax;

	public int getMin() {
		return mMin;
	}

	public void setMmin(int min) {
		this.mMin = min;
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		this.mMax = max;
	}

	public int getOldValue() {
		return mOldValue;
	}

	public void setOldValue(int oldValue) {
		this.mOldValue = oldValue;
	}

	/**
	 * Bounds are stored as given. Nothing checks that min <= max or that old_val lies between
	 * them.
	 */
	public RangeInt(String nom, int old_val, int min, int max) {
		super(nom);
		this.mOldValue = old_val;
		this.Value = old_val;
		this.mMin = min;
		this.mMax = max;
	}

	@Override
	public void reset() {
		this.Value = mOldValue;
	}

	@Override
	public Parametre clone() {
		// The copy keeps name, default, bounds and Value. signed, Unit and any changed size take
		// their initial values.
		RangeInt ri = new RangeInt(this.getNom(), this.mOldValue, this.mMin,
				this.mMax);
		ri.Value = Value;
		return ri;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof RangeInt) {
			RangeInt ric = (RangeInt) o;
			// Compares name, default and value only. Bounds, signed and Unit are ignored.
			return (this.getNom().equals(ric.getNom())
					&& this.getOldValue() == ric.getOldValue() && this.Value == ric.Value);
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		// 4 bytes by default, the width of an int, unless setSize changed it.
		return mSize;
	}

	@Override
	public void setSize(int mSize) {
		this.mSize = mSize;

	}

}
