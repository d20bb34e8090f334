/*
 * Starts the launcher class in its own JVM, with properties for the ticket, global ID, live URL,
 * app path, arguments and sync-end mode. It then checks which messages the web endpoint received
 * for each global ID and what the launcher wrote to its log. A small shell script serves as the
 * app: it sleeps a second and then touches the file named by its argument, so that file exists
 * only if the app ran to its end. Each test gets a fresh folder and a fresh endpoint, and the
 * endpoint is stopped afterwards.
 */
package lanvivan.sn2.sn2com.execapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanvivan.sn2.sn2com.execapp.stub.SJappLiveUrlStub;

/**
 * Runs the launcher as its command does, with the cmd stand-in on PATH, against the live URL
 * stand-in.
 */
public class SJappStartApp_SVPTest {

	/**
	 * Holds the app scripts, marker files and logs; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private SJappLiveUrlStub web;

	/** A script that sleeps a second, then touches its argument. */
	private File app;

	@Before
	public void setUp() throws Exception {
		// A new endpoint per test, so messages for one test's IDs never mix with another's.
		web = new SJappLiveUrlStub(0);
		app = new File(dir.getRoot(), "app.sh");
		Files.writeString(app.toPath(), "#!/bin/sh\nsleep 1\ntouch \"$1\"\n");
		// Without the execute bit the launcher could not run the script as a program.
		app.setExecutable(true);
	}

	@After
	public void tearDown() {
		web.stop();
	}

	/** Starts the launcher; its output goes to ticket.log. Null values are left out. */
	private Process launch(String ticket, String path, String args, String syncEnd) throws Exception {
		// Uses the same Java and class path as the test. Ticket and global ID go in as
		// jnlp.-prefixed properties, and the global ID is G- plus the ticket, which is what the
		// endpoint records (START G-T1).
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Djnlp." + SJappDefConst.SVP_APP_TICKETID + "=" + ticket,
				"-Djnlp." + SJappDefConst.SVP_APP_GLOBALID + "=G-" + ticket,
				"-D" + SJappDefConst.SVP_APP_LIVE_URL + "=" + web.getUrl()));
		// Only the app path is dropped when null; arguments and sync-end mode are always set as
		// given.
		if (path != null) {
			cmd.add("-D" + SJappDefConst.SVP_APP_PATH + "=" + path);
		}
		cmd.add("-D" + SJappDefConst.SVP_APP_ARG + "=" + args);
		cmd.add("-D" + SJappDefConst.SVP_APP_SYNCEND + "=" + syncEnd);
		cmd.add(SJappStartApp_SVP.class.getName());
		// Standard error joins standard output in the log, so output() sees both.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(log(ticket));
		// stubs/src/main/bin, resolved against the working directory, goes first on PATH, so the
		// launcher finds commands there before the system's.
		pb.environment().put("PATH",
				new File("stubs/src/main/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.start();
	}

	private File log(String ticket) {
		return new File(dir.getRoot(), ticket + ".log");
	}

	private String output(String ticket) throws Exception {
		return Files.readString(log(ticket).toPath());
	}

	private void waitFor(Process p) throws Exception {
		// Allows 30 s per launcher; the slowest app here, sleep 9, ends well within it.
		assertTrue("launcher did not end", p.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void startsTheAppAndTellsStartLiveEnd() throws Exception {
		File ran = new File(dir.getRoot(), "ran");
		waitFor(launch("T1", app.getPath(), ran.getPath(), SJappDefConst.SVP_SYNCEND_END));

		assertTrue(ran.exists());
		List<String> told = web.getReceived("T1");
		// START comes first and LIVE second; further LIVE messages may come before the final END.
		assertEquals("START G-T1", told.get(0));
		assertEquals("LIVE G-T1", told.get(1));
		assertEquals("END G-T1", told.get(told.size() - 1));
	}

	@Test
	public void anAppWithMuchOutputRunsToItsEnd() throws Exception {
		File loud = new File(dir.getRoot(), "loud.sh");
		// Writes one million bytes to each of standard output and standard error before the
		// marker, so the marker shows the app got past all its output.
		Files.writeString(loud.toPath(), "#!/bin/sh\nhead -c 1000000 /dev/zero\nhead -c 1000000 /dev/zero >&2\ntouch \"$1\"\n");
		loud.setExecutable(true);
		File ran = new File(dir.getRoot(), "ran");
		waitFor(launch("TO", loud.getPath(), ran.getPath(), SJappDefConst.SVP_SYNCEND_END));

		assertTrue(ran.exists());
		assertEquals("END G-TO", web.getReceived("TO").get(web.getReceived("TO").size() - 1));
	}

	@Test
	public void answersOtherThanLiveAtStartStopTheLaunch() throws Exception {
		// Each pair is an answer the endpoint gives and the bracketed message the launcher must
		// log for it; the empty answer gives Not Connection.
		String[][] answers = { { "LOGOUT", "SN2 Logout." }, { "EXCEPTION", "Servlet Error." },
				{ "", "Not Connection." }, { "BUSY", "Unknown Status." } };
		for (String[] answer : answers) {
			// The empty answer makes this ticket just T.
			String ticket = "T" + answer[0];
			File ran = new File(dir.getRoot(), ticket);
			web.setAnswer(answer[0]);
			waitFor(launch(ticket, app.getPath(), ran.getPath(), SJappDefConst.SVP_SYNCEND_END));

			// Only START and END, with no LIVE, and the app never runs, so its marker file is
			// absent.
			assertEquals(List.of("START G-" + ticket, "END G-" + ticket), web.getReceived(ticket));
			assertTrue(output(ticket), output(ticket).contains("[" + answer[1] + "]"));
			assertFalse(ran.exists());
		}
	}

	@Test
	public void logoutWhileRunningEndsTheAppAsSyncEndSays() throws Exception {
		// Uses the sleep command as the app: TE sleeps 60 s in END mode, TK sleeps 9 s in KEEP
		// mode.
		Process ended = launch("TE", "sleep", "60", SJappDefConst.SVP_SYNCEND_END);
		Process left = launch("TK", "sleep", "9", "KEEP");
		long start = System.currentTimeMillis();
		// Waits up to 10 s until each launcher has sent at least START and LIVE, so both apps are
		// running before the logout.
		while (web.getReceived("TE").size() < 2 || web.getReceived("TK").size() < 2) {
			assertTrue(System.currentTimeMillis() - start < 10000);
			Thread.sleep(50);
		}
		// From here on the endpoint answers logout to both launchers.
		web.setAnswer(SJappDefConst.SVP_STS_LOGOUT);

		// TE must end long before its 60 s sleep would, logging force finish and telling END last.
		waitFor(ended);
		assertTrue(output("TE").contains("force finish."));
		assertEquals("END G-TE", web.getReceived("TE").get(web.getReceived("TE").size() - 1));
		// TK must still be running and must not have told END yet.
		assertTrue(left.isAlive());
		assertFalse(web.getReceived("TK").contains("END G-TK"));

		// TK ends only when its 9 s sleep does; it then logs that it did not force the finish and
		// tells END.
		waitFor(left);
		assertTrue(output("TK").contains("Dont Force Finish."));
		assertEquals("END G-TK", web.getReceived("TK").get(web.getReceived("TK").size() - 1));
	}

	@Test
	public void missingAppPathIsReported() throws Exception {
		// With no app path and empty arguments, the launcher must log an init error and send no
		// message at all.
		waitFor(launch("TP", null, "", SJappDefConst.SVP_SYNCEND_END));

		assertTrue(output("TP").contains("[ERROR][SJappStartApp_SVP][SJappStartApp_SVP][init]"));
		assertEquals(List.of(), web.getReceived("TP"));
	}
}
