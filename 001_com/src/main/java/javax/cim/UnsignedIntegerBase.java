/*
 * Stores a non-negative value as a long for the 8-, 16- and 32-bit wrappers, which pass their
 * limit and width to the single constructor. Equality is tied to the exact class, and the Number
 * methods convert from the long.
 */
package javax.cim;

/**
 * The common part of UnsignedInteger8, UnsignedInteger16 and
 * UnsignedInteger32: a value from 0 to a maximum, held as a long.
 */
abstract class UnsignedIntegerBase extends Number {

	private static final long serialVersionUID = -3386497283740719457L;

	/**
	 * Always within 0 to the limit passed at construction, never negative.
	 */
	private final long mValue;

	/**
	 * @param pValue
	 *            the value
	 * @param pMax
	 *            the largest value allowed
	 * @param pBits
	 *            the width, for the error message
	 * @exception NumberFormatException
	 *                if pValue is outside 0 to pMax
	 */
	UnsignedIntegerBase(final long pValue, final long pMax, final int pBits)
			throws NumberFormatException {
		// The width is used only in the message, for example "Value 256 out of range for uint8".
		if (pValue < 0 || pValue > pMax) {
			throw new NumberFormatException("Value " + pValue //$NON-NLS-1$
					+ " out of range for uint" + pBits); //$NON-NLS-1$
		}
		mValue = pValue;
	}

	/**
	 * Compares the values of two unsigned integers of the same class.
	 */
	int compareValue(final UnsignedIntegerBase pOther) {
		// Subclasses call this only with their own class, so both longs come from the same range.
		return Long.compare(mValue, pOther.mValue);
	}

	@Override
	public boolean equals(final Object pObj) {
		// The class must match exactly, so a uint8 of 5 and a uint16 of 5 are not equal even
		// though their longs are.
		return pObj != null && pObj.getClass() == getClass()
				&& ((UnsignedIntegerBase) pObj).mValue == mValue;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mValue);
	}

	@Override
	public int intValue() {
		// Narrowing cast: a uint32 of 4294967295 gives -1.
		return (int) mValue;
	}

	@Override
	public long longValue() {
		return mValue;
	}

	@Override
	public float floatValue() {
		// Widening to float rounds values above 2^24; for example, 16777217 becomes 16777216.
		return mValue;
	}

	@Override
	public double doubleValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return Long.toString(mValue);
	}
}
