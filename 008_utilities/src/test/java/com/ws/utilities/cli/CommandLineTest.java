/*
 * Drives CommandLine the way a program does: it defines options and positional commands, parses
 * arguments, reads the results and prints the help. Parsing that should end the program is run in
 * a child JVM through main, which uses the same definitions, and its exit status and output are
 * checked there. Everything else runs in this JVM, with help output captured through
 * FileEncryptDecryptTest.printed.
 */
package com.ws.utilities.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ws.utilities.FileEncryptDecryptTest;

/** Builds a command line as a program would, parses arguments and prints its help. */
public class CommandLineTest {

	/**
	 * A new CommandLine is built on every call because parsing changes the values and flags of its
	 * options.
	 */
	private static CommandLine commandLine() {
		CommandLine cl = new CommandLine("provider");
		cl.addOption(new CLIOption("u", true, "user name"));
		cl.addOption(new CLIOption("v", false, "verbose"));
		cl.addCommand(new CLICommand("method", true, "stop or suspend"));
		cl.addCommand(new CLICommand("port", false, "server port"));
		cl.addExample("provider -u admin stop 5989");
		return cl;
	}

	/** Parses its arguments with the command line above, as a program's main would. */
	public static void main(String[] args) {
		commandLine().parse(args);
	}

	@Test
	public void parsesOptionsValuesAndCommandsAndPrintsHelp() {
		CommandLine cl = commandLine();
		// "-admin" is taken as the value of -u even though it starts with a dash, because -u takes
		// a value. The unknown -x does not end the run, and "stop" fills the first command.
		cl.parse(new String[] { "-u", "-admin", "-x", "stop" });
		assertEquals("-admin", cl.getOptionValue("u"));
		assertTrue(cl.isOptionSelected("u"));
		assertFalse(cl.isOptionSelected("v"));
		assertEquals("stop", cl.getCommandValue("method"));
		// Commands are checked by position: index 0 is method and index 1 is port.
		assertTrue(cl.isCommandSet(0));
		assertFalse(cl.isCommandSet(1));
		assertNull(cl.getCommandValue("port"));

		String help = FileEncryptDecryptTest.printed(cl::displayHelp);
		assertTrue(help, help.startsWith("provider [options] method [port] "));
		assertTrue(help, help.contains("  -u\tuser name"));
		// Positional commands get two tabs and options one, so the help text's columns are fixed
		// by these assertions.
		assertTrue(help, help.contains("  port\t\tserver port"));
		assertTrue(help, help.contains("  provider -u admin stop 5989"));
	}

	@Test
	public void refusesAnOptionMissingItsValueOrAnExtraCommand() throws Exception {
		// The first case ends on -u with no value left; the second gives a third positional
		// argument where only two commands are defined.
		for (String[] args : new String[][] { { "stop", "-u" }, { "stop", "1", "2" } }) {
			List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), CommandLineTest.class.getName()));
			cmd.addAll(List.of(args));
			// A child JVM is used because these cases are expected to exit with status 1, which
			// would also end the test JVM if run in-process.
			Process p = new ProcessBuilder(cmd).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, p.waitFor());
			assertTrue(out, out.startsWith("provider [options] "));
		}
	}
}
