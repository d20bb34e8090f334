/*
 * Round-trips method arguments through CIMXMLCodec. call builds a METHODCALL with appendParameter,
 * wraps it with message and parses it back. parse is expected to return the METHODCALL element, so
 * its children are the parameters in the order they were written, and each test reads them with
 * readArgument or readObjectPath. The second test feeds hand-written XML to check how untyped
 * values and numeric keys are read.
 */
package com.ws.wbem.client.adapter.cimxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The rules of the CIM-XML encoding that the providers rely on.
 */
public class CIMXMLCodecTest {

	/** Encodes the arguments as a method call and reads them back as the server does. */
	private static Element call(CIMArgument<?>... args) throws WBEMException {
		StringBuilder sb = new StringBuilder("<METHODCALL NAME=\"M\">");
		for (CIMArgument<?> arg : args)
			CIMXMLCodec.appendParameter(sb, "PARAMVALUE", arg.getName(), arg.getDataType(), arg.getValue());
		// message wraps the call into a whole CIM document with message ID "1". The bytes are
		// parsed as UTF-8 because that is how they were encoded.
		String message = CIMXMLCodec.message("1", sb.append("</METHODCALL>"), true);
		return CIMXMLCodec.parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void argumentsComeBackWithTheSharedTypesAndTheirValues() throws Exception {
		// The key value holds a quote and angle brackets, and the array below holds an ampersand
		// and a null element, so escaping and null array entries must both survive the trip.
		CIMObjectPath pool = new CIMObjectPath("root/hitachi/smis:HITACHI_StoragePool.InstanceID=\"a\\\"<b>\"");
		Element call = call(new CIMArgument<String[]>("InPools", CIMDataType.STRING_ARRAY_T, new String[] { "x&y", null }),
				new CIMArgument<UnsignedInteger16>("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)),
				new CIMArgument<CIMDateTimeInterval>("Wait", CIMDataType.DATETIME_T, new CIMDateTimeInterval(1, 2, 3, 4, 5)),
				new CIMArgument<CIMObjectPath[]>("Pools", CIMDataType.REFERENCE_ARRAY_T, new CIMObjectPath[] { pool }),
				new CIMArgument<CIMObjectPath>("Goal", new CIMDataType("CIM_StorageSetting"), pool));
		// "interop" is only the fallback namespace. assertSame demands the shared CIMDataType
		// constants, not equal copies.
		CIMArgument<?> inPools = CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(0), "interop");
		assertSame(CIMDataType.STRING_ARRAY_T, inPools.getDataType());
		assertArrayEquals(new String[] { "x&y", null }, (String[]) inPools.getValue());
		CIMArgument<?> type = CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(1), "interop");
		assertSame(CIMDataType.UINT16_T, type.getDataType());
		assertEquals(new UnsignedInteger16(2), type.getValue());
		assertEquals(new CIMDateTimeInterval(1, 2, 3, 4, 5), CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(2), "interop").getValue());
		CIMArgument<?> pools = CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(3), "interop");
		assertSame(CIMDataType.REFERENCE_ARRAY_T, pools.getDataType());
		assertArrayEquals(new CIMObjectPath[] { pool }, (CIMObjectPath[]) pools.getValue());
		// Goal is typed by a class name, yet it must come back as the same path with its own
		// namespace, not the fallback.
		CIMObjectPath goal = (CIMObjectPath) CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(4), "interop").getValue();
		assertEquals(pool, goal);
		assertEquals("root/hitachi/smis", goal.getNamespace());
	}

	@Test
	public void anUntypedValueIsAStringAndANumericKeyMatchesAnyIntegerType() throws Exception {
		String xml = "<?xml version=\"1.0\"?><CIM><MESSAGE><SIMPLEREQ><METHODCALL NAME=\"M\"><LOCALINSTANCEPATH>"
				+ "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"cimv2\"/></LOCALNAMESPACEPATH>"
				+ "<INSTANCENAME CLASSNAME=\"X_Port\"><KEYBINDING NAME=\"Port\"><KEYVALUE VALUETYPE=\"numeric\">5989</KEYVALUE>"
				+ "</KEYBINDING></INSTANCENAME></LOCALINSTANCEPATH><PARAMVALUE NAME=\"Text\"><VALUE> 12 </VALUE></PARAMVALUE>"
				+ "</METHODCALL></SIMPLEREQ></MESSAGE></CIM>";
		Element call = CIMXMLCodec.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// With a null fallback the namespace comes from LOCALNAMESPACEPATH, with the two NAMESPACE
		// names joined as root/cimv2. The numeric KEYVALUE must equal the key parsed from
		// Port=5989.
		CIMObjectPath op = CIMXMLCodec.readObjectPath(CIMXMLCodec.children(call).get(0), null);
		assertEquals(new CIMObjectPath("root/cimv2:X_Port.Port=5989"), op);
		CIMArgument<?> text = CIMXMLCodec.readArgument(CIMXMLCodec.children(call).get(1), "root/cimv2");
		// A VALUE without a TYPE is read as a string, and its surrounding spaces are kept.
		assertSame(CIMDataType.STRING_T, text.getDataType());
		assertEquals(" 12 ", text.getValue());
	}
}
