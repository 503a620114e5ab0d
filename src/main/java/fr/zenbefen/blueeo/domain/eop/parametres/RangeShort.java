/*
 * Holds a short parameter with its bounds and its starting value; the public Value field is the
 * current value, and mOldValue keeps the starting value that reset and equals use.
 */
package fr.zenbefen.blueeo.domain.eop.parametres;

public class RangeShort extends AbstractRange {

    private static final long serialVersionUID = -6243906749787388523L;

    /**
     * Reported by size(); stays 2 until setSize changes it.
     */
    private int mSize = 2;

	public short getMin() {
        return mMin;
    }

    public void setMmin(short mMin) {
        this.mMin = mMin;
    }

    public short getMax() {
        return mMax;
    }

    public void setMax(short mMax) {
        this.mMax = mMax;
    }

    public short getOldValue() {
        return mOldValue;
    }

    public void setOldValue(short mOldValue) {
        this.mOldValue = mOldValue;
    }

    private short mMin;
    private short mMax;
    private short mOldValue;
    public short Value;

    public RangeShort(String id, short value, short min, short max) {
        super(id);

        // Both start equal, so calling reset on a fresh instance changes nothing.
        mOldValue = value;
        Value = value;

        mMin = min;
        mMax = max;
    }

    @Override
    public void reset() {
        Value = mOldValue;
    }

    @Override
    public Parametre clone() {
        RangeShort obj
                = new RangeShort(getNom(), mOldValue, mMin, mMax);
        // The constructor sets Value from the old value, so the current Value has to be copied
        // after it.
        obj.Value = this.Value;

        return obj;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof RangeShort) {
            RangeShort param = (RangeShort)obj;

            // Bounds are not compared: the same name, old value and Value make two instances
            // equal.
            return (getNom().equals(param.getNom())
                    && getOldValue() == param.getOldValue()
                    && Value == param.Value);
        }

        return false;
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void setSize(int size) {
        mSize = size;
    }
}
