package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with a free entry text
 * 
 * 
 */
public class Chaine extends SingleParametre {
	private static final long serialVersionUID = 1508183087250950754L;
	private static final String TAG = Chaine.class.getName();
	/** Maximum length of the text .*/
	private int mMaxLen;
	/** The value by default. */
	private String mOldValue;
	/** The value set by the user. */
	public String Value;
	/** The number of bytes that compose this parameter. */
	private int mSize = 0;

	/** Used to get the type of text that can be entered */
	public Object extra;

	public String getOldValue() {
		return mOldValue;
	}

	public void setOldValue(String oldValue) {
		this.mOldValue = oldValue;
	}

	public Chaine(String nom, String old_value, int max_len) {
		super(nom);

		this.mOldValue = old_value;
		this.Value = old_value;
		this.mMaxLen = max_len;
		// The EOP size starts equal to the maximum length: max_len 20 gives 20 bytes. setSize can
		// change it later without touching mMaxLen.
		this.mSize = max_len;
	}

	public int getMaxLen() {
		return mMaxLen;
	}

	@Override
	public void reset() {
		this.Value = mOldValue;

	}

	@Override
	public Parametre clone() {
		// The copy keeps name, default, max length and Value. extra is not copied, and the size
		// goes back to max_len.
		Chaine c = new Chaine(this.getNom(), mOldValue, mMaxLen);
		c.Value = Value;
		return c;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Chaine) {
			Chaine c = (Chaine) o;
			// Name, default and Value must be non-null on this object. extra and size are ignored.
			return (this.getNom().equals(c.getNom())
					&& this.getOldValue().equals(c.getOldValue())
					&& this.getMaxLen() == c.getMaxLen() && this.Value
						.equals(c.Value));
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		return mSize;
	}

	@Override
	public void setSize(int mSize) {
		this.mSize = mSize;
	}

}
