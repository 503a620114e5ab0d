package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with a range of byte
 * 
 *
 */
public class RangeByte extends AbstractRange {
	private static final long serialVersionUID = -4836456079368499335L;
	/** The size in the EOP in bytes. Used to parse and create EOP. */
	private int mSize = 1;
	/** The value by default. */
	private byte mOldValue;
	/** The value set by the user. */
	public byte Value;
	/** Minimum range. */
	private byte mMin;
	/** Maximum range. */
	private byte mMax;
	public byte getMin() {
		return mMin;
	}
	public void setMmin(byte min) {
		this.mMin = min;
	}
	public byte getMax() {
		return mMax;
	}
	public void setMax(byte max) {
		this.mMax = max;
	}
	
	public byte getOldValue() {
		return mOldValue;
	}
	public void setOldValue(byte oldValue) {
		this.mOldValue = oldValue;
	}
	
	/**
	 * Bounds are stored as given. Nothing here checks that min <= max or that old_val lies between
	 * them. Size starts at 1 byte.
	 */
	public RangeByte(String nom, byte old_val, byte min, byte max){
		super(nom);
		this.mOldValue=old_val;
		this.Value = old_val;
		this.mMin=min;
		this.mMax=max;
	}
	
	@Override
	public void reset() {
		this.Value = mOldValue;
	}
	
	@Override
	public Parametre clone() {
		// The copy keeps name, default, bounds and Value. signed, Unit and any changed size take
		// their initial values.
		RangeByte rbc = new RangeByte(this.getNom(), this.mOldValue, this.mMin, this.mMax);
		rbc.Value = Value;
		return rbc;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof RangeByte) {
			RangeByte rbc = (RangeByte)o;
			// Compares name, default and value only. min, max, signed and Unit are ignored.
			return (this.getNom().equals(rbc.getNom()) && 
							this.getOldValue()==rbc.getOldValue() && 
							this.Value==rbc.Value			
					);
		} else{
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
