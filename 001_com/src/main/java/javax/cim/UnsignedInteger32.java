/*
 * Wraps a uint32 value held as a long, since 4294967295 does not fit an int. The range check and
 * the Number methods come from UnsignedIntegerBase.
 */
package javax.cim;

/**
 * UnsignedInteger32 holds an unsigned 32-bit integer (0 to 4294967295L), the CIM type uint32.
 */
public class UnsignedInteger32 extends UnsignedIntegerBase implements Comparable<UnsignedInteger32> {

	private static final long serialVersionUID = 4611686018427387931L;

	/** The largest value */
	public static final long MAX_VALUE = 4294967295L;

	/** The smallest value */
	public static final long MIN_VALUE = 0;

	/**
	 * @param pValue
	 *            the value
	 * @exception NumberFormatException
	 *                if pValue is outside MIN_VALUE to MAX_VALUE
	 */
	public UnsignedInteger32(final long pValue) throws NumberFormatException {
		// Width 32 with limit 4294967295, so 4294967296 fails in the base constructor.
		super(pValue, MAX_VALUE, 32);
	}

	/**
	 * @param pValue
	 *            the value as decimal text
	 * @exception NumberFormatException
	 *                if pValue is no decimal number from MIN_VALUE to
	 *                MAX_VALUE
	 */
	public UnsignedInteger32(final String pValue) throws NumberFormatException {
		// Long.parseLong accepts "-5" and "4294967296", and the range check then rejects both;
		// text that is no long fails in parsing.
		this(Long.parseLong(pValue));
	}

	@Override
	public int compareTo(final UnsignedInteger32 pOther) {
		// Numeric order of the stored long.
		return compareValue(pOther);
	}
}
