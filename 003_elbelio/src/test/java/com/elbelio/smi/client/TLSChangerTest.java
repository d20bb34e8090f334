/*
 * Runs TLSChanger in a child JVM whose working folder is a fresh temporary folder for each test,
 * so each test decides whether J_Server_start.bat exists. run passes the versions as arguments and
 * returns only the exit code, and the first test reads the rewritten file back after each run.
 */
package com.elbelio.smi.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs TLSChanger as its command does, in a folder holding J_Server_start.bat or not. */
public class TLSChangerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private int run(String... versions) throws Exception {
		// Four fixed slots hold java, -cp, the class path and the main class, and the versions
		// follow them.
		String[] cmd = new String[versions.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = TLSChanger.class.getName();
		System.arraycopy(versions, 0, cmd, 4, versions.length);
		// inheritIO sends the tool's output to the test console, so only the exit code is checked.
		return new ProcessBuilder(cmd).directory(dir.getRoot()).inheritIO().start().waitFor();
	}

	@Test
	public void rewritesTheProtocolsOption() throws Exception {
		File bat = new File(dir.getRoot(), "J_Server_start.bat");
		Files.writeString(bat.toPath(), "rem start\njava -Dhttps.protocols=TLSv1 -Xmx1g Main\n");

		assertEquals(0, run("1.2"));
		assertEquals("java -Dhttps.protocols=TLSv1.2 -Xmx1g Main", Files.readAllLines(bat.toPath()).get(1));

		// Versions 1.0, 1.1 and 1.2 are written newest first, and 1.0 is written as TLSv1. The
		// option is replaced in place, and the other line is left alone.
		assertEquals(0, run("1.0", "1.1", "1.2"));
		assertEquals("java -Dhttps.protocols=TLSv1.2,TLSv1.1,TLSv1 -Xmx1g Main",
				Files.readAllLines(bat.toPath()).get(1));
		assertEquals("rem start", Files.readAllLines(bat.toPath()).get(0));
	}

	@Test
	public void errorExitCodes() throws Exception {
		// With no J_Server_start.bat the tool exits 12, with no version it exits 1, and with the
		// unknown version 2.0 it exits 2.
		assertEquals(12, run("1.2"));
		assertEquals(1, run());
		assertEquals(2, run("2.0"));
	}
}
