/*
 * Runs RmiSurveillance as a separate JVM against a ManagementServer on a free port, passing the
 * port through an env.properties file in the child's working directory. The test polls the child's
 * output for the lookup message and checks that the child stays alive across several polls. It
 * then stops the server and expects the child to exit with code 2 and log the die message.
 * Whatever happens, the finally block kills the child, stops the server if it is still running,
 * and removes the temporary files.
 */
package lanvivan.serverux.surveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lanvivan.serverux.standin.ManagementServer;

import org.junit.Test;

/**
 * RmiSurveillance, started as the README starts it (java.rmi patched with the stand-in of the
 * ActivateFailedException that JDK 17 removed), looks up the control object of the array's
 * management server, calls it each period and ends with code 2 when the server goes away.
 */
public class RmiSurveillanceTest {

	@Test
	public void watcherLooksUpTheControlObjectAndDiesWithIt() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ManagementServer server = new ManagementServer(port);
		boolean stopped = false;
		Path dir = Files.createTempDirectory("surveil");
		// The settings file's Windows path, relative to the working directory, is one file name here.
		Path env = dir.resolve("..\\..\\..\\..\\supervisor\\dkcman\\cnf\\env.properties");
		Files.write(env, ("com.elbelio.lanvivan.registry.privateport=" + port + "\n").getBytes());
		Path out = dir.resolve("out.txt");
		// The child runs on the current JVM's java binary with the test class path, and timer 1
		// makes it poll once every second.
		Process watcher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--patch-module", "java.rmi=" + new File("target/patch/java.rmi").getAbsolutePath(),
				"-Dlanvivan.serverux.surveil.timer=1", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"lanvivan.serverux.surveil.RmiSurveillance").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		try {
			// The watcher waits 10 seconds before its first lookup.
			for (int i = 0; i < 300 && watcher.isAlive() && !new String(Files.readAllBytes(out)).contains("Success lookup"); i++) {
				Thread.sleep(100);
			}
			String log = new String(Files.readAllBytes(out));
			assertTrue(log, log.contains("lookup() strRmiObjURL:rmi://localhost:" + port + "/RmiControlObj"));
			assertTrue(log, log.contains("Success lookup"));
			// At a one-second timer, 2.5 seconds covers at least two polls while the server is
			// still up.
			Thread.sleep(2500);
			assertTrue(watcher.isAlive());

			server.stop();
			// The flag is set before waiting, so the finally block does not stop the server a
			// second time.
			stopped = true;
			// waitFor returns false if the child is still running after 20 seconds, and that fails
			// the test.
			assertTrue(watcher.waitFor(20, TimeUnit.SECONDS));
			assertEquals(2, watcher.exitValue());
			assertTrue(new String(Files.readAllBytes(out)).contains("RemoteCall Error. RmiSurveillance die."));
		} finally {
			watcher.destroy();
			watcher.waitFor();
			if (!stopped) {
				server.stop();
			}
			// The directory is deleted last, because Files.delete refuses to remove a directory
			// that is not empty.
			Files.delete(env);
			Files.delete(out);
			Files.delete(dir);
		}
	}
}
