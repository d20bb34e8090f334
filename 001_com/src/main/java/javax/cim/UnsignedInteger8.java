/*
 * Wraps a uint8 value; the checks and conversions come from UnsignedIntegerBase, given limit 255
 * and width 8.
 */
package javax.cim;

/**
 * UnsignedInteger8 holds an unsigned 8-bit integer (0 to 255), the CIM type uint8.
 */
public class UnsignedInteger8 extends UnsignedIntegerBase implements Comparable<UnsignedInteger8> {

	private static final long serialVersionUID = 4611686018427387911L;

	/** The largest value */
	public static final short MAX_VALUE = 255;

	/** The smallest value */
	public static final short MIN_VALUE = 0;

	/**
	 * @param pValue
	 *            the value
	 * @exception NumberFormatException
	 *                if pValue is outside MIN_VALUE to MAX_VALUE
	 */
	public UnsignedInteger8(final short pValue) throws NumberFormatException {
		// A short ranges from -32768 to 32767, so the base must reject anything outside 0 to 255,
		// for example 256.
		super(pValue, MAX_VALUE, 8);
	}

	/**
	 * @param pValue
	 *            the value as decimal text
	 * @exception NumberFormatException
	 *                if pValue is no decimal number from MIN_VALUE to
	 *                MAX_VALUE
	 */
	public UnsignedInteger8(final String pValue) throws NumberFormatException {
		// Short.parseShort accepts "300", which then fails the range check; "40000" already fails
		// in parsing.
		this(Short.parseShort(pValue));
	}

	@Override
	public int compareTo(final UnsignedInteger8 pOther) {
		// Numeric order of the stored value.
		return compareValue(pOther);
	}
}
