/*
 * Represents a point in time, kept both as its original DMTF string and as an instant (epoch
 * second plus microseconds). Printing and equality use the exact text, while ordering uses the
 * instant. Both other constructors end in the String constructor, which validates the text and
 * computes the instant; the Calendar constructor only formats the calendar's fields into that
 * text.
 */
package javax.cim;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;

/**
 * CIMDateTimeAbsolute is a point in time in the DMTF form
 * <code>yyyymmddhhmmss.mmmmmmsutc</code>: year, month, day, hours, minutes,
 * seconds, microseconds, and the offset from UTC in minutes with its sign, e.g.
 * <code>20231214194800.000000+540</code>.
 */
public class CIMDateTimeAbsolute extends CIMDateTime {

	private static final long serialVersionUID = 7556792813159617148L;

	private final String mDateTime;

	/** Seconds since the epoch, UTC */
	private final long mEpochSecond;

	private final int mMicroseconds;

	/**
	 * Constructs the current date and time in the local time zone.
	 */
	public CIMDateTimeAbsolute() {
		this(Calendar.getInstance());
	}

	/**
	 * Constructs the date and time of a calendar, with its zone's offset.
	 * 
	 * @param pCalendar
	 *            the date and time
	 */
	public CIMDateTimeAbsolute(final Calendar pCalendar) {
		// Calendar months count from 0, hence the +1, and milliseconds times 1000 give the six
		// microsecond digits. A zone at UTC+9 gives offset 540 and the suffix "+540". A year above
		// 9999 formats wider than LENGTH, and the String constructor then throws.
		this(String.format("%04d%02d%02d%02d%02d%02d.%06d%c%03d", //$NON-NLS-1$
				pCalendar.get(Calendar.YEAR),
				pCalendar.get(Calendar.MONTH) + 1,
				pCalendar.get(Calendar.DAY_OF_MONTH),
				pCalendar.get(Calendar.HOUR_OF_DAY),
				pCalendar.get(Calendar.MINUTE),
				pCalendar.get(Calendar.SECOND),
				pCalendar.get(Calendar.MILLISECOND) * 1000,
				offsetMinutes(pCalendar) < 0 ? '-' : '+',
				Math.abs(offsetMinutes(pCalendar))));
	}

	/**
	 * Constructs a date and time from its DMTF string.
	 * 
	 * @param pDateTime
	 *            e.g. <code>20231214194800.000000+540</code>
	 * @exception IllegalArgumentException
	 *                if pDateTime is no valid absolute datetime
	 */
	public CIMDateTimeAbsolute(final String pDateTime)
			throws IllegalArgumentException {
		checkForm(pDateTime, "+-"); //$NON-NLS-1$
		// The sign applies to the offset minutes: 12:00 with "-300" lies five hours behind UTC and
		// so is 17:00 UTC.
		final int sign = pDateTime.charAt(21) == '-' ? -1 : 1;
		try {
			// LocalDateTime.of rejects impossible dates such as month 13 with DateTimeException,
			// which the catch below rewraps. A non-digit makes field throw
			// IllegalArgumentException directly.
			final LocalDateTime local = LocalDateTime.of(
					field(pDateTime, 0, 4), field(pDateTime, 4, 6),
					field(pDateTime, 6, 8), field(pDateTime, 8, 10),
					field(pDateTime, 10, 12), field(pDateTime, 12, 14));
			mEpochSecond = local.toEpochSecond(ZoneOffset
					.ofTotalSeconds(sign * field(pDateTime, 22, 25) * 60));
		} catch (final DateTimeException e) {
			throw new IllegalArgumentException("Invalid datetime " //$NON-NLS-1$
					+ pDateTime, e);
		}
		mMicroseconds = field(pDateTime, 15, 21);
		mDateTime = pDateTime;
	}

	/**
	 * Adds the daylight saving offset to the raw zone offset, both in milliseconds, then converts
	 * to minutes; 3600000 + 3600000 gives 120.
	 */
	private static int offsetMinutes(final Calendar pCalendar) {
		return (pCalendar.get(Calendar.ZONE_OFFSET) + pCalendar
				.get(Calendar.DST_OFFSET)) / 60000;
	}

	@Override
	public String getDateTimeString() {
		return mDateTime;
	}

	/**
	 * Compares two points in time, whatever their offsets.
	 * 
	 * @exception IllegalArgumentException
	 *                if pOther is an interval
	 */
	public int compareTo(final CIMDateTime pOther) {
		if (!(pOther instanceof CIMDateTimeAbsolute)) {
			throw new IllegalArgumentException(
					"An absolute datetime can not be compared to " + pOther); //$NON-NLS-1$
		}
		final CIMDateTimeAbsolute that = (CIMDateTimeAbsolute) pOther;
		// "20231214194800.000000+540" and "20231214104800.000000+000" name the same instant, so
		// they compare as 0, while equals, which compares strings, is false.
		final int cmp = Long.compare(mEpochSecond, that.mEpochSecond);
		return cmp != 0 ? cmp : Integer.compare(mMicroseconds,
				that.mMicroseconds);
	}
}
