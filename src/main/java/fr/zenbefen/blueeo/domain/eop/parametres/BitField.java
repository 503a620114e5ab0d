package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * Parameters with several flags of the same theme.
 * 
 *
 */
public class BitField extends MultiParametre {
	private static final long serialVersionUID = 4582454065665103565L;
	/** The value by default. */
	private byte[] mOldValue;
	/** The value set by the user. */
	public byte[] Value;
	/** The number of bytes that compose this parameter. */
	private int mSize = 0;

	public byte[] getOldValue() {
		return mOldValue;
	}
	public void setOldValue(byte[] oldValue) {
		this.mOldValue = oldValue;
	}

	/** Constructor with all attributes.
	 * @param noms the flag keys
	 * @param defaultValues the values by default
	 */
	public BitField(String[] noms, byte[] defaultValues) {
		super("bitfield");
		this.keys = noms;
		this.mOldValue = defaultValues;
		// Value and the default start as the same array. Writing its elements changes both, while
		// assigning a new array to Value leaves the default intact.
		this.Value = defaultValues;
		int nbBitfield = this.keys.length;
		// One bit per key, rounded up to whole bytes: 9 keys give (9+7)/8 = 2 bytes, and 0 keys
		// give 0. noms must be non-null.
		mSize = (nbBitfield+7)/8;
	}
	
	@Override
	public void reset() {
		this.Value = mOldValue;
	}
	@Override
	public int size() {
		return mSize;
	}

	@Override
	public void setSize(int mSize) {
		this.mSize = mSize;
	}
	
	@Override
	public Parametre clone() {
		// The copy shares keys and both byte arrays with this object.
		BitField bf = new BitField(this.keys, getOldValue());
		bf.Value = Value;
		return bf;
	}
	@Override
	public boolean equals(Object o) {
		// Keys are compared with ==, so equal strings held by distinct objects differ. Indexing
		// uses this object's array lengths, so shorter arrays on o throw
		// ArrayIndexOutOfBoundsException.
		if (o != null && o instanceof BitField) {
			BitField b = (BitField) o;
			boolean same = true;
			for (int i = 0; i < keys.length; i++) {
				same = same && keys[i] == b.keys[i];
			}
			for (int i = 0; i < keys.length; i++) {
				same = same && keys[i] == b.keys[i];
			}
			for (int i = 0; i < Value.length; i++) {
				same = same && Value[i] == b.Value[i];
			}
			for (int i = 0; i < getOldValue().length; i++) {
				same = same && getOldValue()[i] == b.getOldValue()[i];
			}
			return same;
		} else {
			return false;
		}
	}
}
