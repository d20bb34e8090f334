/*
 * Starts the server as a separate process for each test, from a temporary copy of the example conf
 * and dat trees and the example jserver settings. SetProviderStatus then runs in its own JVM
 * against the interop URL. Each call yields its exit code, its output and the jserver.status file
 * that the server writes. Every test gets a new folder and server, so the status one test leaves
 * never carries into the next.
 */
package com.elbelio.smi.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elbelio.smi.client.SetProviderStatus;
import com.ws.wbem.jserver.ExampleSettings;

/**
 * Runs SetProviderStatus against a real server started, as the README's command starts it, from
 * the provider's example tree with the example server's settings at wbem/jserver, so that the
 * provider's service runs (its array is not reachable here).
 */
public class ProviderStatusServiceProviderTest {

	@Rule
	public final TemporaryFolder mDir = new TemporaryFolder();

	private Process mServer;
	private File mProperties;
	private String mUrl;

	@Before
	public void startServer() throws Exception {
		File root = mDir.getRoot();
		for (String sub : new String[] { "conf", "dat" }) {
			File dir = new File(root, sub);
			dir.mkdirs();
			// listFiles is relative to the working directory, which must be the one that holds
			// 003_elbelio.
			for (File f : new File("003_elbelio/example/" + sub).listFiles()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
		File base = new File(root, "wbem/jserver");
		// The status tool runs in this directory, and the status file is read from it.
		mProperties = new File(base, "properties");
		int port = ExampleSettings.copy(base, "")[0];
		mUrl = "http://127.0.0.1:" + port + "/interop";
		// Only the HTTP port is used, for both the server start and the tool's URL.
		mServer = ExampleSettings.start(base, port);
	}

	@After
	public void stopServer() throws InterruptedException {
		// waitFor after destroy makes sure the process has ended before the folder is removed and
		// the next test starts.
		mServer.destroy();
		mServer.waitFor();
	}

	/**
	 * @return the exit code, the tool's output and then the status file
	 */
	private String run(String method) throws Exception {
		// Runs the same java and class path as the tests, with the management user and password
		// passed as system properties.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-DMANAGE_USER_NAME=admin", "-DMANAGE_PASSWORD=admin",
				SetProviderStatus.class.getName(), "-m", method, "-url", mUrl));
		// Every method but shutdown also passes the user and password options.
		if (!"shutdown".equals(method)) {
			cmd.addAll(Arrays.asList("-u", "admin", "-p", "admin"));
		}
		// Errors are merged into the output, which is read to the end before waitFor, so the child
		// cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(mProperties).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// The result is the exit code, the trimmed output and the status file separated by spaces,
		// e.g. 0, the tool's line, then Suspended(Detail Code 00).
		return p.waitFor() + " " + out + " "
				+ new String(Files.readAllBytes(new File(mProperties, "jserver.status").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void suspendCancelAndStopTheProvidersService() throws Exception {
		// A cancel before any suspend fails with 1 and leaves the status Initializing; after that,
		// suspend, cancel and stop each succeed in turn.
		assertEquals("1 HITACHI_ProviderStatusService.CancelSuspendService returned 1 Initializing(Detail Code 00)",
				run("cancel"));
		assertEquals("0 HITACHI_ProviderStatusService.SuspendService returned 0 Suspended(Detail Code 00)", run("suspend"));
		assertEquals("0 HITACHI_ProviderStatusService.CancelSuspendService returned 0 Initializing(Detail Code 00)",
				run("cancel"));
		assertEquals("0 HITACHI_ProviderStatusService.StopService returned 0 Stopped(Detail Code 00)", run("stop"));
	}

	@Test
	public void shutdownEndsTheServer() throws Exception {
		String out = run("shutdown");
		assertTrue(out, out.startsWith("0 ") && out.contains("HITACHI_ProviderStatusService.ShutdownService returned 0"));
		// The server process must end by itself within 30 seconds of the shutdown.
		assertTrue(mServer.waitFor(30, TimeUnit.SECONDS));
		assertEquals("Stopped(Detail Code 00)", new String(Files.readAllBytes(new File(mProperties, "jserver.status")
				.toPath()), StandardCharsets.UTF_8));
	}
}
