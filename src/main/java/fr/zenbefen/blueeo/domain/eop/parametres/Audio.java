package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * Object to contain audio message parameter for the EOP
 * 
 *
 */
public class Audio extends SingleParametre {
	private static final long serialVersionUID = 8711191679200868319L;
	/** Save the audio by default */
	private AudioFile mOldValue;
	/** Audio value */
	public AudioFile Value;
	/** Size of the object in the EOP */
	private int mSize = 16;
	/**
	 * -1 until setSpecialSize is called. size() never reads it.
	 */
	private int specialSize = -1;
	/** Condition to know when the audio is set. */
	private String notEmptyCondition;

	/** Constructor with for all parameters
	 * @param nom the title of the parameter
	 * @param oldValue the audio by default
	 */
	public Audio(String nom, AudioFile oldValue) {
		super(nom);
		this.mOldValue = oldValue;
		// Value starts as the same AudioFile instance as the default, and reset() puts that
		// instance back.
		this.Value = oldValue;
	}
	
	public int getSpecialSize() {
		return specialSize;
	}
	public void setSpecialSize(int mSpecialSize) {
		this.specialSize = mSpecialSize;
	}
	
	public AudioFile getOldValue() {
		return mOldValue;
	}

	public void setOldValue(AudioFile mOldValue) {
		this.mOldValue = mOldValue;
	}

	public String getNotEmptyCondition() {
		return notEmptyCondition;
	}

	public void setNotEmptyCondition(String mNotEmptyCondition) {
		this.notEmptyCondition = mNotEmptyCondition;
	}

	@Override
	public void reset() {
		this.Value = mOldValue;
	}

	@Override
	public Parametre clone() {
		// The copy shares both AudioFile instances. Its size, special size and notEmptyCondition
		// are copied from this object.
		Audio a = new Audio(this.getNom(), getOldValue());
		a.Value = Value;
		a.mSize = mSize;
		a.specialSize = specialSize;
		a.notEmptyCondition = notEmptyCondition;
		return a;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Audio) {
			Audio a = (Audio) o;
			// Name, default and Value must be non-null on this object. AudioFile equality compares
			// id and name only.
			return (this.getNom().equals(a.getNom())
					&& this.getOldValue().equals(a.getOldValue())
					&& this.Value.equals(a.Value));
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
