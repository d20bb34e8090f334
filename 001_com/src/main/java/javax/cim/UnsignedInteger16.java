/*
 * Wraps a uint16 value. The range check, storage, equality and conversions all live in
 * UnsignedIntegerBase, which this class feeds with its limit and width.
 */
package javax.cim;

/**
 * UnsignedInteger16 holds an unsigned 16-bit integer (0 to 65535), the CIM type uint16.
 */
public class UnsignedInteger16 extends UnsignedIntegerBase implements Comparable<UnsignedInteger16> {

	private static final long serialVersionUID = 4611686018427387921L;

	/** The largest value */
	public static final int MAX_VALUE = 65535;

	/** The smallest value */
	public static final int MIN_VALUE = 0;

	/**
	 * @param pValue
	 *            the value
	 * @exception NumberFormatException
	 *                if pValue is outside MIN_VALUE to MAX_VALUE
	 */
	public UnsignedInteger16(final int pValue) throws NumberFormatException {
		// Passes MAX_VALUE and width 16, so 65536 or -1 fails with an out-of-range uint16 message.
		super(pValue, MAX_VALUE, 16);
	}

	/**
	 * @param pValue
	 *            the value as decimal text
	 * @exception NumberFormatException
	 *                if pValue is no decimal number from MIN_VALUE to
	 *                MAX_VALUE
	 */
	public UnsignedInteger16(final String pValue) throws NumberFormatException {
		// Integer.parseInt admits any int, so "70000" parses and then fails the range check in the
		// other constructor.
		this(Integer.parseInt(pValue));
	}

	@Override
	public int compareTo(final UnsignedInteger16 pOther) {
		// Orders by the stored long, which gives numeric order.
		return compareValue(pOther);
	}
}
