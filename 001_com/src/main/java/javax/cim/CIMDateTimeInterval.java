/*
 * Represents a duration as five range-checked integer fields. getDateTimeString rebuilds the DMTF
 * string from them on every call, and equality, hashing and ordering all go through that string.
 * The String constructor parses the text and passes the fields to the other constructor, so both
 * share one range check.
 */
package javax.cim;

/**
 * CIMDateTimeInterval is a time interval in the DMTF form
 * <code>ddddddddhhmmss.mmmmmm:000</code>: days, hours, minutes, seconds and
 * microseconds.
 */
public class CIMDateTimeInterval extends CIMDateTime {

	private static final long serialVersionUID = -7362881414010400316L;

	private final int mDays;

	private final int mHours;

	private final int mMinutes;

	private final int mSeconds;

	private final int mMicroseconds;

	/**
	 * Constructs an interval from its parts.
	 * 
	 * @param pDays
	 *            days, 0 to 99999999
	 * @param pHours
	 *            hours, 0 to 23
	 * @param pMinutes
	 *            minutes, 0 to 59
	 * @param pSeconds
	 *            seconds, 0 to 59
	 * @param pMicroseconds
	 *            microseconds, 0 to 999999
	 * @exception IllegalArgumentException
	 *                if a part is out of its range
	 */
	public CIMDateTimeInterval(final int pDays, final int pHours,
			final int pMinutes, final int pSeconds, final int pMicroseconds)
			throws IllegalArgumentException {
		// Each bound is the largest value its zero-padded field can hold in the string form, or
		// the unit's natural limit; 24 hours is rejected, not carried into days.
		if (pDays < 0 || pDays > 99999999 || pHours < 0 || pHours > 23
				|| pMinutes < 0 || pMinutes > 59 || pSeconds < 0
				|| pSeconds > 59 || pMicroseconds < 0
				|| pMicroseconds > 999999) {
			throw new IllegalArgumentException("Invalid interval " + pDays //$NON-NLS-1$
					+ ' ' + pHours + ':' + pMinutes + ':' + pSeconds + '.'
					+ pMicroseconds);
		}
		mDays = pDays;
		mHours = pHours;
		mMinutes = pMinutes;
		mSeconds = pSeconds;
		mMicroseconds = pMicroseconds;
	}

	/**
	 * Constructs an interval from its DMTF string.
	 * 
	 * @param pInterval
	 *            e.g. <code>00000001020304.000005:000</code>
	 * @exception IllegalArgumentException
	 *                if pInterval is no valid interval
	 */
	public CIMDateTimeInterval(final String pInterval)
			throws IllegalArgumentException {
		// Arguments are evaluated left to right, so checkedField validates the string before the
		// other field calls index into it. A null or short string therefore fails with
		// IllegalArgumentException. "00000001020304.000005:000" gives 1 day, 2 h, 3 min, 4 s and 5
		// microseconds.
		this(checkedField(pInterval, 0, 8), field(pInterval, 8, 10), field(
				pInterval, 10, 12), field(pInterval, 12, 14), field(
				pInterval, 15, 21));
	}

	/**
	 * Checks the form of an interval string, then reads one of its fields.
	 */
	private static int checkedField(final String pInterval, final int pStart,
			final int pEnd) {
		checkForm(pInterval, ":"); //$NON-NLS-1$
		// checkForm checks only the ':' at index 21; this also requires the three characters after
		// it to be zeros.
		if (!pInterval.endsWith(":000")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Invalid interval " //$NON-NLS-1$
					+ pInterval);
		}
		return field(pInterval, pStart, pEnd);
	}

	/**
	 * @return the days
	 */
	public int getDays() {
		return mDays;
	}

	/**
	 * @return the hours
	 */
	public int getHours() {
		return mHours;
	}

	@Override
	public String getDateTimeString() {
		return String.format("%08d%02d%02d%02d.%06d:000", mDays, mHours, //$NON-NLS-1$
				mMinutes, mSeconds, mMicroseconds);
	}

	/**
	 * Compares the lengths of two intervals.
	 * 
	 * @exception IllegalArgumentException
	 *                if pOther is a point in time
	 */
	public int compareTo(final CIMDateTime pOther) {
		if (!(pOther instanceof CIMDateTimeInterval)) {
			throw new IllegalArgumentException(
					"An interval can not be compared to " + pOther); //$NON-NLS-1$
		}
		// Every field is zero-padded to a fixed width, and the fields run from largest unit to
		// smallest, so string order equals length order: one day sorts after 23 hours.
		return getDateTimeString().compareTo(pOther.getDateTimeString());
	}
}
