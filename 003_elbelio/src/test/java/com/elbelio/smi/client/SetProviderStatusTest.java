/*
 * Checks SetProviderStatus end to end by launching it as a separate JVM against a WBEM server that
 * is started once for the whole class in a temporary folder. startServer copies the example
 * settings there and starts the server before any test runs. Every test then calls run, which
 * builds a java command line from the current JVM and class path and returns the exit code and the
 * combined output as one string. getState writes the status file the tool reads before each
 * getstate call, so tests that share the folder overwrite it in turn.
 */
package com.elbelio.smi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ws.wbem.jserver.ExampleSettings;

/**
 * Runs SetProviderStatus as its command does, against a real WBEM server started as its README
 * command starts it, from the example settings with its endpoints on free loopback ports.
 */
public class SetProviderStatusTest {

	@ClassRule
	public static final TemporaryFolder sDir = new TemporaryFolder();

	private static Process sServer;
	private static File sProperties;
	private static int sHttpPort;

	@BeforeClass
	public static void startServer() throws Exception {
		File base = sDir.getRoot();
		sProperties = new File(base, "properties");
		// The first port that copy returns is the HTTP one, which the method-call test builds its
		// URL from.
		sHttpPort = ExampleSettings.copy(base, "")[0];
		sServer = ExampleSettings.start(base, sHttpPort);
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		// startServer may have failed before the process existed. waitFor returns only once the
		// process has exited, so the server is gone when the class ends.
		if (null != sServer) {
			sServer.destroy();
			sServer.waitFor();
		}
	}

	/**
	 * Runs the tool in the server's properties folder with the wmic stand-in on PATH.
	 *
	 * @return the exit code and the output, e.g. "1 javax.wbem.WBEMException ..."
	 */
	private static String run(String... args) throws Exception {
		// Using the same java binary and class path as the test JVM runs the tool in its own
		// process, so its exit code can be asserted.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SetProviderStatus.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// The working folder is the properties folder, which is where jserver.status is written.
		// Merging stderr into stdout lets one read collect the error messages too.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(sProperties).redirectErrorStream(true);
		// Prepends the stubs/src/main/bin folder to PATH so that its commands are found before the
		// system's.
		pb.environment().put("PATH", new File("stubs/src/main/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// An exit code of 208 with no output yields "208 ", as the getstate tests expect.
		return p.waitFor() + " " + out;
	}

	private static String getState(String statusLine) throws Exception {
		Files.writeString(new File(sProperties, "jserver.status").toPath(), statusLine);
		String base = sDir.getRoot().getPath();
		// The temporary root is passed as both -sdir and -ldir.
		return run("-m", "getstate", "-sdir", base, "-ldir", base);
	}

	@Test
	public void getStateOfTheRunningServer() throws Exception {
		// Status ordinal 2 (Stopped) followed by the detail code 08.
		assertEquals("208 ", getState("Stopped(Detail Code 08)"));
	}

	@Test
	public void getStateWithOnlyTheLogDir() throws Exception {
		Files.writeString(new File(sProperties, "jserver.status").toPath(), "Stopped(Detail Code 08)");
		// Without -sdir the tool still finds the status file and exits with the same 208.
		assertEquals("208 ", run("-m", "getstate", "-ldir", sDir.getRoot().getPath()));
	}

	@Test
	public void getStateOfAMalformedStatusFile() throws Exception {
		String out = getState("Stopped");
		// A line with no parenthesis fails one check and a missing closing parenthesis fails
		// another, both with exit 255.
		assertTrue(out, out.startsWith("255 Invalid status line in jserver.status: Stopped"));
		out = getState("Stopped(Detail Code 08");
		assertTrue(out, out.startsWith("255 Invalid detail code in jserver.status: Stopped(Detail Code 08"));
	}

	@Test
	public void methodCallReportsTheServersAnswer() throws Exception {
		String url = "http://127.0.0.1:" + sHttpPort + "/interop";
		String out = run("-m", "stop", "-u", "admin", "-p", "admin", "-url", url);
		// The example settings tree holds no array settings, so the provider's service did not start.
		assertTrue(out, out.startsWith("1 HITACHI_ProviderStatusService.StopService returned 1"));
		// A wrong password is answered with a WBEMException rather than a method return value, yet
		// the tool still exits 1.
		out = run("-m", "suspend", "-u", "admin", "-p", "wrong", "-url", url);
		assertTrue(out, out.startsWith("1 javax.wbem.WBEMException (2): The server refused the user and password"));
	}

	@Test
	public void wrongCommandLinePrintsUsage() throws Exception {
		// An unknown mode is rejected as an invalid command line with exit 254.
		String out = run("-m", "restart");
		assertTrue(out, out.startsWith("254 Invalid command line."));
	}
}
