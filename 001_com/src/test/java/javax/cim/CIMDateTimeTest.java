/*
 * Checks CIMDateTimeAbsolute and CIMDateTimeInterval from javax.cim: ordering across UTC offsets,
 * text built from a Calendar, interval fields and ranges, and refusal of malformed text with
 * IllegalArgumentException.
 */
package javax.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CIMDateTimeTest {

	@Test
	public void absoluteTimesCompareAcrossOffsets() {
		// 04:30 at offset +540 minutes is 19:30 on the day before in UTC. That is one microsecond
		// earlier than utc, so tokyo sorts first.
		CIMDateTimeAbsolute tokyo = new CIMDateTimeAbsolute("20231215043000.000000+540");
		CIMDateTimeAbsolute utc = new CIMDateTimeAbsolute("20231214193000.000001+000");
		assertTrue(tokyo.compareTo(utc) < 0);
		assertTrue(utc.compareTo(tokyo) > 0);

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-05:00"));
		cal.clear();
		cal.set(2024, Calendar.FEBRUARY, 29, 23, 5, 9);
		cal.set(Calendar.MILLISECOND, 250);
		// The Calendar's GMT-05:00 zone becomes offset -300 minutes, and 250 milliseconds become
		// 250000 microseconds.
		assertEquals("20240229230509.250000-300", new CIMDateTimeAbsolute(cal).getDateTimeString());
	}

	@Test
	public void intervalsHaveTheirOwnForm() {
		// Interval text is days, hours, minutes, seconds and microseconds, with a fixed :000
		// ending; here that is 12 days, 3 hours, 4 minutes, 5 seconds and 6 microseconds. It sorts
		// before 12 days, 3 hours, 4 minutes and 6 seconds.
		CIMDateTimeInterval i = new CIMDateTimeInterval("00000012030405.000006:000");
		assertEquals(12, i.getDays());
		assertEquals(3, i.getHours());
		assertEquals("99999999000000.000000:000", new CIMDateTimeInterval(99999999, 0, 0, 0, 0).toString());
		assertTrue(i.compareTo(new CIMDateTimeInterval(12, 3, 4, 6, 0)) < 0);
	}

	@Test
	public void refusesMalformedDateTimes() {
		String[] bad = { "20231314000000.000000+000", "20230230000000.000000+000", "2023121400000.000000+000",
				"20231214000000.000000*000", "2023121400000a.000000+000", "00000012030405.000006:000" };
		for (String b : bad) {
			try {
				new CIMDateTimeAbsolute(b);
				fail("absolute took " + b);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
		for (String b : new String[] { "00000012240000.000000:000", "20231214000000.000000+000",
				"00000012030405.000006:001" }) {
			try {
				new CIMDateTimeInterval(b);
				fail("interval took " + b);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}
}
