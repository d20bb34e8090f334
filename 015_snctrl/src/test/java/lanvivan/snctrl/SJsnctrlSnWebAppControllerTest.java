/*
 * Runs the controller as a child JVM in a temporary copy of the install tree and checks it through
 * its logs, the port manager file and HTTP probes of Jetty. The tests run in name order and share
 * the controller that startController leaves with Jetty answering. b kills that Jetty, c starts a
 * rival controller in the same folder, and d stops Jetty and with it the controller, so no test
 * after d has a running controller. e and f build trees of their own. Waits poll every 200 ms
 * against a 30 s deadline.
 */
package lanvivan.snctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import lanvivan.snctrl.com.utility.SJcExecCmdUty;

/**
 * Runs the web app controller as its README does, in a copy of the install tree the build makes
 * (target/snctrl), with real Jetty on free loopback ports and a surveillance period of 1 s.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SJsnctrlSnWebAppControllerTest
{
	/**
	 * The rule wraps the class's before and after methods, so the copied trees are deleted only
	 * after stopAll has killed the processes.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static File runDir;
	private static Process controller;
	private static int startPort;
	private static int stopPort;

	@BeforeClass
	public static void startController() throws Exception
	{
		// Both ports are taken while held at once, so they differ. They are free again before the
		// controller binds them.
		int[] ports = freePorts(2);
		startPort = ports[0];
		stopPort = ports[1];
		// Each range holds a single port, so the port manager can hand out only these two.
		runDir = installTree("main", ranges(startPort, stopPort));
		controller = controller(runDir);
		// Setup ends only when Jetty answers, so every test starts with a server up.
		waitFor(() -> answersJetty(startPort));
	}

	@AfterClass
	public static void stopAll()
	{
		kill(controller);
	}

	@Test
	public void a_startsJettyOnPortOfPortManager() throws Exception
	{
		assertTrue(read(runDir, "../portmanager/portmanager.properties").contains("DeviceJettyStart.dkc01=" + startPort));
		assertTrue(logLine(runDir, "[START SERVICE COMMAND]").contains(" -Djetty.port=" + startPort + " -DSTOP.PORT=" + stopPort));
		assertTrue(read(runDir, "SN_Jetty-stdout.log").contains("Started Jetty"));
	}

	@Test
	public void b_surveillanceRestartsJettyThatDied() throws Exception
	{
		// Finds Jetty among the controller's direct children by its command line, leaving out a
		// start.jar run with --stop. get() fails the test when there is none.
		ProcessHandle jetty = controller.children()
				.filter(p -> p.info().commandLine().map(c -> c.contains("start.jar") && !c.contains("--stop")).orElse(false))
				.findFirst().get();
		jetty.destroyForcibly();
		// Waits for the exit, so the surveillance sees the old process dead. After 10 s it throws
		// and fails the test.
		jetty.onExit().get(10, TimeUnit.SECONDS);
		// 137 is 128 + 9, the status of a process killed by SIGKILL, which destroyForcibly sends
		// on Unix. The restart must show a child with a new pid and Jetty answering again.
		waitFor(() -> logContains("[run][not alive. exit code (137)]")
				&& logContains("[run][alive. pid (") && controller.children().anyMatch(p -> p.pid() != jetty.pid())
				&& answersJetty(startPort));
	}

	@Test
	public void c_secondControllerIsRefusedByLock() throws Exception
	{
		// The same folder means the same lock file. The second controller must give up and exit
		// within 30 s while the first keeps serving.
		Process second = controller(runDir);
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertTrue(read(runDir, "SN_webappctrl.log").contains("SJsnctrlSnLockUtility.lock() error"));
		assertTrue(controller.isAlive());
		assertTrue(answersJetty(startPort));
	}

	@Test
	public void d_stopCommandStopsJettyThroughStopPort() throws Exception
	{
		String stopCommand = logLine(runDir, "[STOP SERVICE COMMAND(STD)]");
		// Keeps the text between the last "][" and the closing bracket. For example "...][STOP
		// SERVICE COMMAND(STD)][java -jar start.jar --stop]" gives "java -jar start.jar --stop".
		stopCommand = stopCommand.substring(stopCommand.lastIndexOf("][") + 2, stopCommand.length() - 1);
		Process stop = new ProcessBuilder(SJcExecCmdUty.parseCmdLine(stopCommand)).inheritIO().start();
		assertEquals(0, stop.waitFor());
		// The controller ends once its Jetty has stopped, so no test after this one has it
		// running.
		assertTrue(controller.waitFor(30, TimeUnit.SECONDS));
		assertFalse(answersJetty(startPort));
		assertTrue(read(runDir, "SN_TRlog.log").contains("[TRSTNA000004][Stopped]"));
	}

	@Test
	public void e_startPortInUseIsReported() throws Exception
	{
		// Holds a loopback port busy for the whole block. Port 0 lets the system pick a free one.
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The only start port allowed is the busy one. The stop port is the one the class
			// used.
			File dir = installTree("busy", ranges(busy.getLocalPort(), stopPort));
			Process other = controller(dir);
			assertTrue(other.waitFor(30, TimeUnit.SECONDS));
			assertTrue(read(dir, "SN_TRlog.log").contains(
					"[TRSTNA000008][Failed : Failed to start a Storage Navigator. Because the starting port is alerady in use.]"));
			// No start command in the log shows the controller refused before trying to start
			// Jetty.
			assertFalse(read(dir, "SN_webappctrl.log").contains("[START SERVICE COMMAND]"));
		}
	}

	@Test
	public void f_serverLeftOnPreviousStopPortIsStopped() throws Exception
	{
		int[] ports = freePorts(4);
		// Besides the ranges on ports 2 and 3, the file records ports 0 and 1 for dkc01, as a run
		// that left its Jetty behind would.
		File dir = installTree("left", ranges(ports[2], ports[3]) + "DeviceJettyStart.dkc01=" + ports[0] + "\nDeviceJettyStop.dkc01=" + ports[1] + "\n");
		// Five levels up from the webappctrl folder (SN2Files, dkc200, dkc01, SN) is the root of
		// the copy, where this start.jar is run on the recorded ports.
		Process left = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				new File(dir, "../../../../../OSS/jetty/start.jar").getPath(), "-Djetty.port=" + ports[0], "-DSTOP.PORT=" + ports[1],
				"-DSTOP.KEY=STOP_KEY_PLACEHOLDER").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Process next = null;
		try
		{
			waitFor(() -> answersJetty(ports[0]));
			next = controller(dir);
			// Exit value 0 means the leftover stopped through its stop port and was not killed.
			// The new controller then brings up its own Jetty on port 2.
			assertTrue(left.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, left.exitValue());
			waitFor(() -> answersJetty(ports[2]));
		}
		finally
		{
			// Runs whatever the outcome, so neither the leftover Jetty nor the new controller
			// outlives the test.
			left.destroyForcibly();
			kill(next);
		}
	}

	private static void kill(Process process)
	{
		// null when a test failed before its controller started.
		if ( process != null )
		{
			// Descendants go first, because killing the controller by force does not end the Jetty
			// it started.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
	}

	private static int[] freePorts(int count) throws IOException
	{
		// All sockets stay open until every port is read, so the count ports are distinct.
		ServerSocket[] sockets = new ServerSocket[count];
		int[] ports = new int[count];
		for ( int i = 0; i < count; i++ )
		{
			sockets[i] = new ServerSocket(0);
			ports[i] = sockets[i].getLocalPort();
		}
		for ( ServerSocket socket : sockets )
		{
			socket.close();
		}
		return ports;
	}

	private static String ranges(int startPort, int stopPort)
	{
		// For example ranges(8080, 8081) gives
		// "DeviceJettyStart=8080-8080\nDeviceJettyStop=8081-8081\n".
		return "DeviceJettyStart=" + startPort + "-" + startPort + "\nDeviceJettyStop=" + stopPort + "-" + stopPort + "\n";
	}

	/**
	 * Copies target/snctrl, without the logs of controllers run there before, with the given port
	 * manager settings; returns the controller's folder.
	 */
	private static File installTree(String name, String portSettings) throws IOException
	{
		// A relative path, so the tests must run from the module folder after the build has made
		// target/snctrl.
		Path from = Paths.get("target", "snctrl");
		Path to = temp.newFolder(name).toPath();
		try (Stream<Path> files = Files.walk(from))
		{
			// Logs are left out so that lines from earlier runs cannot satisfy the assertions.
			// Files.walk lists a folder before its contents, so each folder is made before its
			// files are copied. REPLACE_EXISTING lets the root itself copy onto the empty folder
			// newFolder made.
			for ( Path file : files.filter(f -> !f.toString().endsWith(".log")).collect(Collectors.toList()) )
			{
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path data = to.resolve("SN/dkc01/dkc200/SN2Files");
		// Replaces the copied port manager file with the given settings.
		Files.write(data.resolve("portmanager/portmanager.properties"), portSettings.getBytes(StandardCharsets.ISO_8859_1));
		// A period of 1 s lets the surveillance notice a dead Jetty within the 30 s waits.
		Files.write(data.resolve("webappctrl/webappctrl.properties"), "SJ_SURVEILLANCE_PERIOD_TIME=1\n".getBytes(StandardCharsets.ISO_8859_1));
		return data.resolve("webappctrl").toFile();
	}

	private static Process controller(File dir) throws IOException
	{
		// The controller runs on the same Java as the tests, with only the built classes on its
		// class path.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File("target/classes").getAbsolutePath(), SJsnctrlSnWebAppController.class.getName());
		// The stubs' bin folder goes ahead of the inherited PATH, so commands the controller runs
		// by name are found there first.
		builder.environment().put("PATH", new File("stubs/src/main/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// The working folder is the controller's folder, where the tests read its logs. Output is
		// discarded so that an unread pipe cannot block the child.
		return builder.directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static boolean answersJetty(int port)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(2000);
			int code = connection.getResponseCode();
			connection.disconnect();
			// The server answers 404 for the root, and the Server header must name Jetty. A
			// missing header becomes "null", which fails the check instead of throwing.
			return (code == 404) && String.valueOf(connection.getHeaderField("Server")).startsWith("Jetty");
		}
		catch (IOException e)
		{
			// A refused or timed-out connection counts as no Jetty.
			return false;
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before the first sleep, so one that already holds returns at
		// once.
		long end = System.currentTimeMillis() + 30000;
		while ( !condition.getAsBoolean() )
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private static boolean logContains(String text)
	{
		try
		{
			// A log not yet written counts as not containing the text, so waitFor keeps polling.
			return read(runDir, "SN_webappctrl.log").contains(text);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static String read(File dir, String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static String logLine(File dir, String tag) throws IOException
	{
		List<String> lines = Files.readAllLines(new File(dir, "SN_webappctrl.log").toPath());
		// Takes the first line with the tag. get() fails the test when no line has it.
		return lines.stream().filter(l -> l.contains(tag)).findFirst().get();
	}
}
