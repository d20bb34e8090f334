/*
 * Holds what both datetime kinds share: the fixed string length, the parsing helpers field and
 * checkForm that subclass constructors call, and equality, hashing and printing defined only
 * through the subclass's getDateTimeString. checkForm must run before field, because field indexes
 * the string with no bounds check of its own.
 */
package javax.cim;

import java.io.Serializable;

/**
 * The CIMDateTime abstract class is the CIM type datetime: a point in time
 * (CIMDateTimeAbsolute) or a time interval (CIMDateTimeInterval), each with a
 * fixed 25-character DMTF string form.
 */
public abstract class CIMDateTime implements Serializable,
		Comparable<CIMDateTime> {

	private static final long serialVersionUID = -2930838394587592617L;

	/** Length of every DMTF datetime string */
	static final int LENGTH = 25;

	/**
	 * @return the DMTF string form of the date and time
	 */
	public abstract String getDateTimeString();

	/**
	 * Reads a field of digits from a DMTF datetime string.
	 * 
	 * @param pValue
	 *            the whole string
	 * @param pStart
	 *            index of the field's first digit
	 * @param pEnd
	 *            index after the field's last digit
	 * @return the field's value
	 * @exception IllegalArgumentException
	 *                if the field holds anything but digits
	 */
	static int field(final String pValue, final int pStart, final int pEnd) {
		// Checking each character first keeps out a leading '+' or '-', which parseInt would
		// accept, and turns any bad character into IllegalArgumentException. The widest field read
		// here, eight digits, always fits in an int.
		for (int i = pStart; i < pEnd; i++) {
			if (pValue.charAt(i) < '0' || pValue.charAt(i) > '9') {
				throw new IllegalArgumentException(
						"Invalid datetime " + pValue); //$NON-NLS-1$
			}
		}
		return Integer.parseInt(pValue.substring(pStart, pEnd));
	}

	/**
	 * Checks the length and the fixed characters of a DMTF datetime string:
	 * the '.' at index 14 and the separator at index 21.
	 * 
	 * @param pValue
	 *            the string
	 * @param pSeparators
	 *            the characters allowed at index 21, e.g. "+-"
	 * @exception IllegalArgumentException
	 *                if the string has another length or form
	 */
	static void checkForm(final String pValue, final String pSeparators) {
		// The null and length tests run first, so the charAt calls after them stay in range.
		if (pValue == null || pValue.length() != LENGTH
				|| pValue.charAt(14) != '.'
				|| pSeparators.indexOf(pValue.charAt(21)) < 0) {
			throw new IllegalArgumentException("Invalid datetime " + pValue); //$NON-NLS-1$
		}
	}

	/**
	 * @return <code>true</code> if pObj is a datetime of the same kind with
	 *         the same string form
	 */
	@Override
	public boolean equals(final Object pObj) {
		// Because classes are compared rather than instanceof, a point in time never equals an
		// interval.
		return pObj != null && pObj.getClass() == getClass()
				&& ((CIMDateTime) pObj).getDateTimeString().equals(
						getDateTimeString());
	}

	@Override
	public int hashCode() {
		return getDateTimeString().hashCode();
	}

	/**
	 * @return the DMTF string form
	 */
	@Override
	public String toString() {
		return getDateTimeString();
	}
}
