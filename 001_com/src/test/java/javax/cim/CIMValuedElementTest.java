/*
 * Checks javax.cim's valued elements. CIMProperty and CIMArgument must refuse a value whose class
 * or array length does not match the data type. Equality uses the name, ignoring case, plus type,
 * value and key flag. The test also covers unsigned integer range checks and the MOF text of
 * instances, properties and arguments.
 */
package javax.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CIMValuedElementTest {

	@Test
	public void refusesValueOfWrongType() {
		try {
			// uint16 needs an UnsignedInteger16, so a plain Integer is refused, and the message
			// names the value, the type and the element.
			new CIMProperty<Object>("Size", CIMDataType.UINT16_T, Integer.valueOf(3));
			fail("an Integer is no uint16");
		} catch (IllegalArgumentException e) {
			assertEquals("Value '3' does not match type uint16 of element Size", e.getMessage());
		}
		try {
			new CIMArgument<Object>("Ids", new CIMDataType(CIMDataType.STRING, 2),
					new String[] { "a", "b", "c" });
			fail("three elements exceed the bound of 2");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("string[2]"));
		}
		// A null data type accepts any value, and a reference type accepts a CIMObjectPath.
		new CIMProperty<Object>("Any", null, Long.valueOf(1));
		new CIMProperty<Object>("Ref", new CIMDataType("CIM_System"), new CIMObjectPath("CIM_System.Name=\"a\""));
	}

	@Test
	public void comparesValuesByType() {
		CIMProperty<UnsignedInteger16> a = new CIMProperty<UnsignedInteger16>("Size", CIMDataType.UINT16_T,
				new UnsignedInteger16(3), true);
		assertEquals(a, new CIMProperty<UnsignedInteger16>("SIZE", CIMDataType.UINT16_T, new UnsignedInteger16(3), true));
		assertFalse(a.equals(new CIMProperty<UnsignedInteger16>("Size", CIMDataType.UINT16_T, new UnsignedInteger16(4), true)));
		// The same name, type and value without the key flag makes the properties differ, so the
		// key flag is part of equality. Arrays compare by content.
		assertFalse(a.equals(new CIMProperty<UnsignedInteger16>("Size", CIMDataType.UINT16_T, new UnsignedInteger16(3))));
		assertEquals(new CIMProperty<String[]>("S", CIMDataType.STRING_ARRAY_T, new String[] { "x" }),
				new CIMProperty<String[]>("S", CIMDataType.STRING_ARRAY_T, new String[] { "x" }));
	}

	@Test
	public void unsignedIntegersKeepTheirRange() {
		assertEquals(255, new UnsignedInteger8((short) 255).intValue());
		assertEquals(4294967295L, new UnsignedInteger32("4294967295").longValue());
		assertEquals("18446744073709551615", new UnsignedInteger64("18446744073709551615").toString());
		// Each pair is a width and a value just past its range, either above the top or -1 below
		// zero; every one must throw NumberFormatException.
		String[][] bad = { { "8", "256" }, { "16", "-1" }, { "32", "4294967296" }, { "64", "18446744073709551616" } };
		for (String[] b : bad) {
			try {
				switch (b[0]) {
				case "8": new UnsignedInteger8(b[1]); break;
				case "16": new UnsignedInteger16(b[1]); break;
				case "32": new UnsignedInteger32(b[1]); break;
				default: new UnsignedInteger64(b[1]);
				}
				fail("uint" + b[0] + " took " + b[1]);
			} catch (NumberFormatException e) {
				// refused
			}
		}
		// Equal numbers of different widths are not equal.
		assertFalse(new UnsignedInteger16(1).equals(new UnsignedInteger32(1)));
	}

	@Test
	public void printsInstancesAndPropertiesAsMOF() {
		CIMProperty<?>[] props = {
				new CIMProperty<String>("Name", CIMDataType.STRING_T, "a \"b\"", true),
				new CIMProperty<UnsignedInteger16[]>("Status", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { new UnsignedInteger16(2), new UnsignedInteger16(6) }),
				new CIMProperty<CIMDateTime>("Installed", CIMDataType.DATETIME_T,
						new CIMDateTimeAbsolute("20231214194800.000000+540")),
				new CIMProperty<Object>("Note", CIMDataType.STRING_T, null) };
		CIMInstance ci = new CIMInstance(new CIMObjectPath("root/cimv2:CIM_System.Name=\"a \\\"b\\\"\""), props);
		// An instance prints as MOF. Each property is indented three spaces, quotes are escaped
		// again, arrays sit in braces, datetimes are quoted and a null value prints as null. An
		// argument prints its type before its name and value.
		assertEquals("instance of CIM_System {\n   Name = \"a \\\"b\\\"\";\n   Status = {2, 6};\n"
				+ "   Installed = \"20231214194800.000000+540\";\n   Note = null;\n};", ci.toString());
		assertEquals("   Name = \"a \\\"b\\\"\";\n", props[0].toString());
		assertEquals("uint64 Size = 5",
				new CIMArgument<UnsignedInteger64>("Size", CIMDataType.UINT64_T, new UnsignedInteger64("5")).toString());
	}
}
