package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with 2 values : On or Off
 * 
 * 
 */
public class BoolValue extends SingleParametre {
	private static final long serialVersionUID = -3175754138057515539L;
	/** The value by default. */
	private Boolean mOldValue;
	/** The size in the EOP in bytes. Used to parse and create EOP. */
	private int mSize = 1;
	/** Title of On state */
	public String LibelleOn = null;
	/** Title of Off state */
	public String LibelleOff = null;
	/** The value set by the user. */
	public Boolean Value;

	/**
	 * Boxed Boolean, so the default may be null.
	 */
	public Boolean getOldValue() {
		return mOldValue;
	}

	public void setOldValue(Boolean oldValue) {
		this.mOldValue = oldValue;
	}

	/**
	 * Constructor with all attributes.
	 * 
	 * @param nom
	 * @param old_bval
	 *            is the value by default.
	 */
	public BoolValue(String nom, Boolean old_bval) {
		super(nom);
		this.mOldValue = old_bval;
		// Value starts at the default, which reset() restores.
		Value = old_bval;
	}

	@Override
	public void reset() {
		this.Value = mOldValue;
	}

	@Override
	public Parametre clone() {
		BoolValue b = new BoolValue(getNom(), this.mOldValue);
		b.Value = Value;
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof BoolValue) {
			BoolValue b = (BoolValue) o;
			// Compares name, default and current value. All three must be non-null on this object.
			// Labels and size are ignored.
			return (this.getNom().equals(b.getNom())
					&& this.getOldValue().equals(b.getOldValue()) && this.Value
						.equals(b.Value));
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		// One byte unless setSize changed it.
		return mSize;
	}

	@Override
	public void setSize(int mSize) {
		this.mSize = mSize;
	}

}
