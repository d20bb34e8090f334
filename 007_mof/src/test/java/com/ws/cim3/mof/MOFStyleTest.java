/*
 * Pins the exact MOF text the v3 MOFStyle writes for classes, qualifier lists, escaped strings,
 * qualifier types, arrays, references, enumeration values and instances. Every expected string is
 * compared whole, so any change to spacing, indentation, blank lines or line breaks in the
 * generators fails these tests. Each test builds its objects inline and calls the single
 * generateMOF entry point.
 */
package com.ws.cim3.mof;

import static org.junit.Assert.assertEquals;

import javax.cim.UnsignedInteger32;
import javax.cim3.CIMClass;
import javax.cim3.CIMClassProperty;
import javax.cim3.CIMDataType;
import javax.cim3.CIMEnumeration;
import javax.cim3.CIMEnumerationEntry;
import javax.cim3.CIMInstance;
import javax.cim3.CIMMethod;
import javax.cim3.CIMObjectPath;
import javax.cim3.CIMParameter;
import javax.cim3.CIMPolicyKind;
import javax.cim3.CIMProperty;
import javax.cim3.CIMQualifier;
import javax.cim3.CIMQualifierType;
import javax.cim3.CIMScope;

import org.junit.Test;

public class MOFStyleTest {

	private static final CIMDataType STRING = new CIMDataType(CIMDataType.STRING, false);
	private static final CIMDataType BOOLEAN = new CIMDataType(CIMDataType.BOOLEAN, false);
	private static final CIMDataType UINT32 = new CIMDataType(CIMDataType.UINT32, false);
	private static final CIMDataType SYSTEM_REF = new CIMDataType(CIMDataType.REFERENCE, "CIM_System", false);

	private final MOFStyle mof = new MOFStyle();

	@Test
	public void writesAClassWithItsMembers() {
		// The expected text lists the entries one per line with a comma after each but the last.
		CIMEnumeration<?> state = new CIMEnumeration<UnsignedInteger32>("State", UINT32, null,
				new CIMEnumerationEntry<?>[] { new CIMEnumerationEntry<>("Online", new UnsignedInteger32(2), null),
						new CIMEnumerationEntry<>("Offline", new UnsignedInteger32(3), null) });
		CIMClass volume = new CIMClass("SAN_Volume", "CIM_StorageVolume", false,
				new CIMQualifier<?>[] { new CIMQualifier<>("Description", STRING, "A volume.") }, null,
				new CIMEnumeration<?>[] { state },
				new CIMClassProperty<?>[] { new CIMClassProperty<>("DeviceID", STRING, null,
						new CIMQualifier<?>[] { new CIMQualifier<>("Key", BOOLEAN, true) }) },
				new CIMMethod<?>[] { new CIMMethod<UnsignedInteger32>("Resize", UINT32, null,
						new CIMParameter<?>[] { new CIMParameter<>("Size", UINT32, null) }) });
		// The class qualifier comes first, indented three spaces. Members follow in the order
		// enumerations, properties, methods, each followed by a blank line. Method parameters
		// start on new lines indented six spaces.
		assertEquals("   [Description ( \"A volume.\" )]\n"
				+ "class SAN_Volume : CIM_StorageVolume {\n\n"
				+ "enumeration State : uint32 {\n   Online = 2,\n   Offline = 3\n};\n\n"
				+ "      [Key]\n   string DeviceID;\n\n"
				+ "   uint32 Resize(\n      uint32 Size);\n\n};", mof.generateMOF(volume));
	}

	@Test
	public void wrapsQualifiersAtTheLineWidth() {
		// These sixteen short values make the ValueMap long enough that it has to wrap across
		// lines.
		String[] values = new String[16];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(i);
		}
		CIMQualifier<?>[] qualifiers = { new CIMQualifier<>("Version", STRING, "2.0"),
				new CIMQualifier<>("Description", STRING,
						"The volume holds the blocks that a host reads and writes through its paths; it belongs to one pool."),
				new CIMQualifier<>("Abstract", BOOLEAN, true), new CIMQualifier<>("Terminal", BOOLEAN, true),
				new CIMQualifier<>("Experimental", BOOLEAN, false),
				new CIMQualifier<>("ValueMap", new CIMDataType(CIMDataType.STRING, true), values) };
		// Version is given first but written last, because the qualifiers are sorted. The long
		// Description is split into several quoted pieces. Later qualifier lines are indented
		// seven spaces and continuation lines ten. True booleans such as Abstract and Terminal are
		// written as bare names, while Experimental keeps "( false )".
		assertEquals("      [Abstract, Description ( \n"
				+ "          \"The volume holds the blocks that a host reads and writes \"\n"
				+ "          \"through its paths; it belongs to one pool.\" ), \n"
				+ "       Experimental ( false ), Terminal, ValueMap { \"0\", \"1\", \"2\", \n"
				+ "          \"3\", \"4\", \"5\", \"6\", \"7\", \"8\", \"9\", \"10\", \"11\", \"12\", \"13\", \n"
				+ "          \"14\", \"15\" }, \n"
				+ "       Version ( \"2.0\" )]\n"
				+ "   string Pool;\n", mof.generateMOF(new CIMClassProperty<>("Pool", STRING, null, qualifiers)));
	}

	@Test
	public void escapesStringValues() {
		// The expected text shows a quote as \", a tab as \t, a backslash as \\ and é as \x00e9.
		assertEquals("   string Greeting = \"say \\\"hi\\\"\\tnow \\\\ caf\\x00e9\";\n",
				mof.generateMOF(new CIMClassProperty<>("Greeting", STRING, "say \"hi\"\tnow \\ caf\u00e9\0", null)));
	}

	@Test
	public void writesAFalseQualifierWithItsValue() {
		// A false boolean qualifier keeps its value, unlike a true one, which is written as its
		// bare name.
		assertEquals("Key ( false )", mof.generateMOF(new CIMQualifier<>("Key", BOOLEAN, false)));
	}

	@Test
	public void writesScopesAndPolicy() {
		// The scopes are written lowercase as parameter, property, whatever order the flags were
		// combined in. A null default is written as "= null", and the policy gets its own line.
		assertEquals("qualifierType MaxLen : uint32 = null\n    Scope(parameter, property) \n    policy(DisableOverride);\n",
				mof.generateMOF(new CIMQualifierType<>("MaxLen", UINT32, null, CIMScope.PROPERTY | CIMScope.PARAMETER,
						CIMPolicyKind.DisableOverride, null)));
		assertEquals("qualifierType Key : boolean = false\n    Scope(any);\n",
				mof.generateMOF(new CIMQualifierType<>("Key", BOOLEAN, false, CIMScope.ANY, null, null)));
		// With scope 0 and no policy there is no Scope line, only ";" on a new line, and the array
		// type shows its brackets.
		assertEquals("qualifierType Values : string[]\n;\n", mof.generateMOF(
				new CIMQualifierType<>("Values", new CIMDataType(CIMDataType.STRING, true), null, 0, null, null)));
	}

	@Test
	public void writesArraysAndReferences() {
		CIMDataType uint32Array = new CIMDataType(CIMDataType.UINT32, true);
		CIMObjectPath system = new CIMObjectPath("CIM_System.Name=\"s\"");
		// Array values are written in braces; with an empty array the value is left out entirely.
		assertEquals("   uint32 Sizes[] = {1, 2};\n", mof.generateMOF(new CIMClassProperty<>("Sizes", uint32Array,
				new UnsignedInteger32[] { new UnsignedInteger32(1), new UnsignedInteger32(2) }, null)));
		assertEquals("   uint32 Sizes[];\n",
				mof.generateMOF(new CIMClassProperty<>("Sizes", uint32Array, new UnsignedInteger32[0], null)));
		// A reference property shows its type as "CIM_System REF" and omits the path value.
		assertEquals("   CIM_System REF Owner;\n", mof.generateMOF(new CIMClassProperty<>("Owner", SYSTEM_REF, system, null)));
		// An enumeration-typed value is written bare, not quoted.
		assertEquals("   State Status = Online;\n", mof.generateMOF(new CIMClassProperty<>("Status",
				new CIMDataType(CIMDataType.ENUMERATION, "State", false), "Online", null)));
		assertEquals("      CIM_System REF Systems[]", mof.generateMOF(
				new CIMParameter<>("Systems", new CIMDataType(CIMDataType.REFERENCE, "CIM_System", true), null)));
		// In an instance the object path becomes a quoted, escaped string, string array elements
		// are quoted, and an empty array is written as null.
		assertEquals("instance of SAN_Volume {\n\n   Owner = \"CIM_System.Name=\\\"s\\\"\";\n"
				+ "   Names = {\"a\", \"b\\\"c\"};\n   Sizes = null;\n};",
				mof.generateMOF(new CIMInstance("SAN_Volume", new CIMProperty<?>[] {
						new CIMProperty<>("Owner", SYSTEM_REF, system),
						new CIMProperty<>("Names", new CIMDataType(CIMDataType.STRING, true), new String[] { "a", "b\"c" }),
						new CIMProperty<>("Sizes", uint32Array, new UnsignedInteger32[0]) })));
	}
}
