/*
 * Checks javax.cim.CIMObjectPath: parsing a full path with location, namespace and typed keys, and
 * printing it back unchanged. It also checks comparison that ignores case, key order and host, and
 * refusal of malformed text.
 */
package javax.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CIMObjectPathTest {

	@Test
	public void parsesAndPrintsKeysAndReferences() {
		// Key values carry their types in the text: quoted strings with backslash escapes,
		// unsigned and signed numbers, a boolean, and a quoted path. That path becomes a reference
		// key whose own value is escaped one level deeper.
		String text = "https://host:5989/root/hitachi/smis:HITACHI_Volume.DeviceID=\"00:01\\\\x\","
				+ "Count=42,Offset=-1,Enabled=true,"
				+ "System=\"root/hitachi/smis:HITACHI_System.Name=\\\"S\\\\\\\"1\\\"\"";
		CIMObjectPath op = new CIMObjectPath(text);
		assertEquals("https", op.getScheme());
		assertEquals("host", op.getHost());
		assertEquals("5989", op.getPort());
		assertEquals("root/hitachi/smis", op.getNamespace());
		assertEquals("HITACHI_Volume", op.getObjectName());
		assertEquals(5, op.getKeys().length);
		// Key names match case-insensitively, and the doubled backslash in the text is read as
		// one.
		assertEquals("00:01\\x", op.getKeyValue("deviceid"));
		// A positive whole number is read as UnsignedInteger64 and a negative one as Long.
		assertEquals(new UnsignedInteger64("42"), op.getKeyValue("Count"));
		assertEquals(Long.valueOf(-1), op.getKeyValue("Offset"));
		assertEquals(Boolean.TRUE, op.getKeyValue("Enabled"));
		CIMObjectPath ref = (CIMObjectPath) op.getKeyValue("System");
		assertEquals("HITACHI_System", op.getKey("System").getDataType().getRefClassName());
		assertEquals("S\"1", ref.getKeyValue("Name"));
		assertEquals(text, op.toString());
		assertEquals(op, new CIMObjectPath(op.toString()));

		// A leading slash with no host is dropped when printed, and a bare class name has no
		// namespace.
		assertEquals("interop:CIM_RegisteredProfile", new CIMObjectPath("/interop:CIM_RegisteredProfile").toString());
		assertNull(new CIMObjectPath("CIM_System").getNamespace());
	}

	@Test
	public void equalsIgnoresCaseKeyOrderAndLocation() {
		CIMProperty<?>[] keys = { new CIMProperty<String>("Name", CIMDataType.STRING_T, "s", true),
				new CIMProperty<UnsignedInteger16>("Port", CIMDataType.UINT16_T, new UnsignedInteger16(7), true) };
		CIMObjectPath built = new CIMObjectPath("http", "h1", "5988", "root/cimv2", "CIM_Port", keys);
		// A different host, mixed case and swapped keys still equal the built path. String values
		// are compared exactly, as the next check with "S" shows.
		CIMObjectPath parsed = new CIMObjectPath("//h2/ROOT/cimv2:cim_port.port=7,NAME=\"s\"");
		assertEquals(built, parsed);
		assertEquals(built.hashCode(), parsed.hashCode());
		assertFalse(built.equals(new CIMObjectPath("root/cimv2:CIM_Port.Name=\"S\",Port=7")));
		assertFalse(built.equals(new CIMObjectPath("interop:CIM_Port.Name=\"s\",Port=7")));
		assertEquals(true, built.equalsModelPath(new CIMObjectPath("interop:CIM_Port.Name=\"s\",Port=7")));
	}

	@Test
	public void refusesMalformedPaths() {
		String[] bad = { "", "ns:", "CIM_X.Name", "CIM_X.Name=\"open", "CIM_X.Name=abc", "CIM_X.A=1,", "//host",
				"1Class.A=1" };
		for (String b : bad) {
			try {
				new CIMObjectPath(b);
				fail("accepted " + b);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}
}
