/*
 * Checks how three command generators render a WBEMArguments built from an operation and named
 * arguments. WBEMOpCommandGenerator is expected to produce an ncli command line, and
 * WBEMMethodCommandGenerator the same kind of line but only for INVOKE_METHOD.
 * TextCommandGenerator is expected to produce an indented multi-line description. Each test fills
 * a fresh WBEMArguments and compares the generator's string with the expected text, in whole or in
 * part.
 */
package com.ws.utilities.commandgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

import org.junit.Test;

/** Each generator turns the arguments of an operation into its text or command line. */
public class CommandGeneratorTest {

	private static final CIMObjectPath PATH = new CIMObjectPath(
			"https://array1/root/hitachi/smis:HITACHI_StorageVolume.DeviceID=\"00:10\"");

	/**
	 * One string and one uint16 argument; the command form expects them as
	 * "ElementName=vol1,Goal=2", the text form with ", " between them.
	 */
	private static CIMArgument<?>[] parameters() {
		return new CIMArgument<?>[] { new CIMArgument<String>("ElementName", CIMDataType.STRING_T, "vol1"),
				new CIMArgument<UnsignedInteger16>("Goal", CIMDataType.UINT16_T, new UnsignedInteger16(2)) };
	}

	@Test
	public void operationCommand() {
		WBEMArguments args = new WBEMArguments(WBEMOperation.GET_INSTANCE);
		args.addArgument("CIM_OBJECTPATH", PATH);
		args.addArgument("PRINCIPAL", "admin");
		args.addArgument("INCLUDE_CLASS_ORIGIN", Boolean.FALSE);
		args.addArgument("PROPERTY_LIST", new String[] { "DeviceID", "ElementName" });
		String command = new WBEMOpCommandGenerator().getCommand(args);
		// the other options come in the arguments' key order
		assertTrue(command, command.startsWith("ncli -u admin -s https://array1/root/hitachi/smis -"));
		// INCLUDE_CLASS_ORIGIN false is expected as the bare -nco flag, and the property list as
		// its names joined by commas without spaces.
		assertTrue(command, command.contains(" -nco ") && command.contains(" -pl DeviceID,ElementName "));
		// The command ends with the path's class and keys, then the operation's short name, "gi"
		// for GET_INSTANCE.
		assertTrue(command, command.endsWith(" HITACHI_StorageVolume.DeviceID=00:10 gi"));

		args = new WBEMArguments(WBEMOperation.EXECUTE_QUERY);
		args.addArgument("CIM_OBJECTPATH", new CIMObjectPath("http://h/root/cimv2:CIM_System"));
		args.addArgument("QUERY", "select * from CIM_System");
		args.addArgument("QUERY_LANGUAGE", "WQL");
		// With no PRINCIPAL there is no -u option; the query language appears as -ql and again,
		// with the query, as the quoted and comma-joined operands after "xq".
		assertEquals("ncli -s http://h/root/cimv2 -ql WQL CIM_System xq \"select * from CIM_System\",\"WQL\"",
				new WBEMOpCommandGenerator().getCommand(args));
	}

	@Test
	public void methodCommandOnlyForInvokeMethod() {
		WBEMArguments args = new WBEMArguments(WBEMOperation.INVOKE_METHOD);
		args.addArgument("CIM_OBJECTPATH", PATH);
		args.addArgument("METHOD_NAME", "CreateOrModifyElementFromStoragePool");
		args.addArgument("SERVER", "https://array1/root/hitachi/smis");
		args.addArgument("INPUT_ARGUMENT", parameters());
		args.addArgument("PRINT_VERSION", Boolean.TRUE);
		// An explicit SERVER argument gives -s, PRINT_VERSION true gives -v, and the input
		// arguments follow -ia as name=value pairs.
		assertEquals("ncli -s https://array1/root/hitachi/smis -ia ElementName=vol1,Goal=2 -v "
				+ "HITACHI_StorageVolume.DeviceID=00:10 im CreateOrModifyElementFromStoragePool",
				new WBEMMethodCommandGenerator().getCommand(args));
		// Any operation other than INVOKE_METHOD must be refused; the message names the enum
		// constant.
		try {
			new WBEMMethodCommandGenerator().getCommand(new WBEMArguments(WBEMOperation.GET_INSTANCE));
			fail("rendered GetInstance as a method call");
		} catch (IllegalArgumentException e) {
			assertEquals("Operation GET_INSTANCE is not a method invocation.", e.getMessage());
		}
	}

	@Test
	public void text() {
		WBEMArguments args = new WBEMArguments(WBEMOperation.INVOKE_METHOD);
		args.addArgument("CIM_OBJECTPATH", PATH);
		args.addArgument("METHOD_NAME", "RequestStateChange");
		args.addArgument("INPUT_ARGUMENT", parameters());
		// The null entry in the output arguments is expected to be skipped, and output parameters
		// are listed by name only, without their values.
		args.addArgument("OUTPUT_ARGUMENT", new CIMArgument<?>[] { null, parameters()[0] });
		// Each field is on its own line after "\n" with four spaces of indent; the object path is
		// rendered as its toString.
		assertEquals("InvokeMethod\n    ObjectPath: " + PATH + "\n    MethodName: RequestStateChange"
				+ "\n    InParameters: ElementName=vol1, Goal=2\n    OutParameters: ElementName",
				new TextCommandGenerator().getCommand(args));
	}
}
