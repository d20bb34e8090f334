/*
 * Checks that ValueHelper.typeConvert turns text, or an array of texts, into the typed CIM value
 * for a given CIMDataType, and that it refuses bad input with IllegalArgumentException.
 */
package com.ws.utilities.wbem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

import org.junit.Test;

public class ValueHelperTest {

	@Test
	public void convertsStringsToTypedValues() {
		// A "0x" prefix is read as hexadecimal: 0xff is 255, the largest uint8.
		assertEquals(new UnsignedInteger8((short) 255), ValueHelper.typeConvert(CIMDataType.UINT8_T, "0xff"));
		// 0xFFFFFFFFFFFFFFFF is 2^64-1, which a signed long cannot hold, so the uint64 parse must
		// accept the full unsigned range.
		assertEquals(new UnsignedInteger64("18446744073709551615"),
				ValueHelper.typeConvert(CIMDataType.UINT64_T, "0xFFFFFFFFFFFFFFFF"));
		// Each array element is converted on its own, so decimal and hex can be mixed: "0xa"
		// becomes 10.
		assertArrayEquals(new UnsignedInteger16[] { new UnsignedInteger16(2), new UnsignedInteger16(10) },
				(Object[]) ValueHelper.typeConvert(CIMDataType.UINT16_ARRAY_T, new String[] { "2", "0xa" }));
		// A datetime with a '+' offset sign is read as an absolute time.
		assertEquals(new CIMDateTimeAbsolute("20231214194800.000000+000"),
				ValueHelper.typeConvert(CIMDataType.DATETIME_T, "20231214194800.000000+000"));
		// A ':' where the offset sign would be marks an interval; this text is one day.
		assertEquals(new CIMDateTimeInterval(1, 0, 0, 0, 0),
				ValueHelper.typeConvert(CIMDataType.DATETIME_T, "00000001000000.000000:000"));
		// Both a type that names a class and REFERENCE_T parse the text as an object path.
		assertEquals(new CIMObjectPath("CIM_System.Name=\"s\""),
				ValueHelper.typeConvert(new CIMDataType("CIM_System"), "CIM_System.Name=\"s\""));
		assertEquals(new CIMObjectPath("CIM_System.Name=\"s\""),
				ValueHelper.typeConvert(CIMDataType.REFERENCE_T, "CIM_System.Name=\"s\""));
	}

	@Test
	public void refusesBadInput() {
		// Each pair is refused for a different reason: out of range (256 for uint8, -1 for
		// uint16), trailing garbage, an unparsable datetime, an array for a scalar type, text that
		// is no path, and an empty char16.
		Object[][] bad = { { CIMDataType.UINT8_T, "256" }, { CIMDataType.UINT16_T, "-1" },
				{ CIMDataType.SINT32_T, "12x" }, { CIMDataType.DATETIME_T, "yesterday" },
				{ CIMDataType.UINT16_T, new String[] { "1" } }, { new CIMDataType("CIM_System"), "no path" },
				{ CIMDataType.CHAR16_T, "" } };
		// fail throws an AssertionError, which the catch below does not take, so any accepted case
		// fails the test.
		for (Object[] b : bad) {
			try {
				ValueHelper.typeConvert((CIMDataType) b[0], b[1]);
				fail("converted " + b[1] + " to " + b[0]);
			} catch (IllegalArgumentException e) {
				// refused; NumberFormatException is one too
			}
		}
	}
}
