package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A date parameter
 * 
 *
 */
public class Date extends SingleParametre {
	private static final long serialVersionUID = -7430707758105499534L;
	/** The value set by the user. */
	public long Value;
	/** The value by default. */
	private long mOldValue;
	/** The size in the EOP in bytes. Used to parse and create EOP. */
	private int mSize;

	public long getOldValue() {
		return mOldValue;
	}

	public void setOldValue(long oldValue) {
		this.mOldValue = oldValue;
	}
	
	/**
	 * This class shares its simple name with java.util.Date, so a file importing both must qualify
	 * one of them.
	 */
	public Date(String nom, long old_val) {
		super(nom);
		// 8 bytes at construction, the width of a long.
		this.mSize = 8;
		this.mOldValue = old_val;
		this.Value = old_val;		
	}
	
	@Override
	public void reset() {
		this.Value = mOldValue;
		
	}
	
	@Override
	public Parametre clone() {
		Date d = new Date(this.getNom(), this.mOldValue);
		d.Value = Value;
		return d;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Date) {
			Date d = (Date)o;
			// Compares name, default and value only. Size is ignored.
			return (this.getNom().equals(d.getNom()) && 
					this.getOldValue() == d.getOldValue() &&
					this.Value == d.Value);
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
