/*
 * Each GUI test starts the console in a separate JVM through RJStartupDriver, writes its merged
 * output to a log in a temporary folder, and checks the printed window content or the saved
 * settings file. The GUI tests are skipped when there is no display. The password test calls the
 * controller's conversion directly in this JVM.
 */
package lanvivan.client.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import lanvivan.serverux.standin.ManagementServer;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web console started as a program (needs a display): its main window and the licence
 * refusal, and its end by Action > Exit or by closing the window.
 */
public class RJStartupControllerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mainWindowShowsTheLicenceRefusal() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Takes a free port from the system, closes the socket, and then starts a ManagementServer
		// on that port for the console to use.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ManagementServer server = new ManagementServer(port);
		try {
			// The first argument tells the driver how to end the console, and the rest are the
			// console's own key=value arguments.
			String out = run("exit", "WebConsole.title=Console Test", "RMIPort=" + port);
			assertTrue(out, out.contains("title: Console Test\n"));
			assertTrue(out, out.contains("menus: [Action, Function, Help]\n"));
			assertTrue(out, out.contains("tabs: [Device Health]\n"));
			assertTrue(out, out.contains("message: Could not connect to the management server. (1-2)\n"
					+ "The program product is not licensed.\n"));
		} finally {
			// Stopped in finally, so the server ends even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void exitAndCloseSaveTheSettingsAndEnd() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		for (String how : new String[] {"exit", "close"}) {
			run(how, "WebConsole.location=10,20", "RMIPort=1");
			// Each run saves to the settings file named after how it ended, and that file is read
			// as ISO-8859-1.
			String saved = new String(Files.readAllBytes(new File(dir.getRoot(), how).toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(saved, saved.startsWith("#WebConsole version : 09-00-00(00)"));
			// The location passed in must be saved back, together with the window size.
			assertTrue(saved, saved.contains("WebConsole.location=10,20") && saved.contains("WebConsole.size=820,718"));
		}
	}

	@Test
	public void passwordParameterTurnsFromAsciiCodesToText() {
		// Traced: the codes 112, 119 and 33 become the characters 'p', 'w' and '!', so PRD must
		// read "pw!".
		RJStartupController.convertSystemPropertyFrom(new String[] {"jnlp.PRD=112,119,33"});
		RJStartupController.convertSYSPRM_ASCII2String(RJStartupController.CNV_A2SList);
		assertEquals("pw!", System.getProperty("PRD"));
		// Both properties are cleared, so later tests in this JVM do not see them.
		System.clearProperty("PRD");
		System.clearProperty("jnlp.PRD");
	}

	private String run(String how, String... args) throws Exception {
		// The layout is: the java executable, the settings file property, -cp and the class path,
		// the driver class, how, then the args.
		String[] cmd = new String[6 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-DWebConsole.properties=" + new File(dir.getRoot(), how);
		cmd[2] = "-cp";
		// Prefers surefire's test class path when it is set, and otherwise uses this JVM's class
		// path.
		cmd[3] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		cmd[4] = RJStartupDriver.class.getName();
		cmd[5] = how;
		System.arraycopy(args, 0, cmd, 6, args.length);
		File log = new File(dir.getRoot(), how + ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Waits at most 60 s; this also bounds the driver's polling loop, which has no limit of
		// its own.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The driver exits with 3 when the console does not end the JVM itself, so a nonzero exit
		// fails here with the log as the message.
		assertEquals(out, 0, p.exitValue());
		return out;
	}
}
