/*
 * Holds a uint64 in a BigInteger because 2^64-1 exceeds long. Unlike the narrower widths, it does
 * its own range check, equality and Number conversions rather than using UnsignedIntegerBase.
 */
package javax.cim;

import java.math.BigInteger;

/**
 * UnsignedInteger64 holds an unsigned 64-bit integer (0 to 2^64-1), the CIM
 * type uint64.
 */
public class UnsignedInteger64 extends Number implements
		Comparable<UnsignedInteger64> {

	private static final long serialVersionUID = 4611686018427387941L;

	/** The largest value, 2^64-1 */
	public static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64)
			.subtract(BigInteger.ONE);

	/** The smallest value, 0 */
	public static final BigInteger MIN_VALUE = BigInteger.ZERO;

	/**
	 * Always within 0 to MAX_VALUE once the constructor returns.
	 */
	private final BigInteger mValue;

	/**
	 * @param pValue
	 *            the value
	 * @exception NumberFormatException
	 *                if pValue is null or outside 0 to 2^64-1
	 */
	public UnsignedInteger64(final BigInteger pValue)
			throws NumberFormatException {
		// Null is rejected here with the same exception as an out-of-range value; a signum below
		// zero catches negatives.
		if (pValue == null || pValue.signum() < 0
				|| pValue.compareTo(MAX_VALUE) > 0) {
			throw new NumberFormatException("Value " + pValue //$NON-NLS-1$
					+ " out of range for uint64"); //$NON-NLS-1$
		}
		mValue = pValue;
	}

	/**
	 * @param pValue
	 *            the value as decimal text
	 * @exception NumberFormatException
	 *                if pValue is no decimal number from 0 to 2^64-1
	 */
	public UnsignedInteger64(final String pValue) throws NumberFormatException {
		// Text that is not a number fails inside BigInteger with NumberFormatException; valid text
		// then goes through the range check.
		this(new BigInteger(pValue));
	}

	/**
	 * @return the value as a BigInteger
	 */
	public BigInteger bigIntegerValue() {
		return mValue;
	}

	@Override
	public int compareTo(final UnsignedInteger64 pOther) {
		return mValue.compareTo(pOther.mValue);
	}

	@Override
	public boolean equals(final Object pObj) {
		// Compares values only, and only between UnsignedInteger64 objects, so a uint32 holding
		// the same number is never equal.
		return pObj instanceof UnsignedInteger64
				&& ((UnsignedInteger64) pObj).mValue.equals(mValue);
	}

	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	@Override
	public int intValue() {
		return mValue.intValue();
	}

	@Override
	public long longValue() {
		// BigInteger keeps the low 64 bits, so MAX_VALUE comes back as -1; intValue likewise keeps
		// the low 32 bits.
		return mValue.longValue();
	}

	@Override
	public float floatValue() {
		return mValue.floatValue();
	}

	@Override
	public double doubleValue() {
		return mValue.doubleValue();
	}

	@Override
	public String toString() {
		return mValue.toString();
	}
}
