/*
 * Checks ThreadedFileHandler, which writes from a thread whose name starts with "Threaded Logger -
 * ". Records must come out in publish order, and the thread must live until close and stop after
 * it. All records logged by a short program must be in the file once that program exits.
 */
package com.ws.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadedFileHandlerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesRecordsInOrderAndStopsOnClose() throws Exception {
		File log = new File(dir.getRoot(), "trace.log");
		ThreadedFileHandler handler = new ThreadedFileHandler(log.getPath());
		handler.setFormatter(new SimpleFormatter());
		for (int i = 0; i < 50; i++) {
			handler.publish(new LogRecord(Level.INFO, "record " + i));
		}
		// A record with a null message must come out as NO MESSAGE SET, the 51st line checked
		// below.
		handler.publish(new LogRecord(Level.INFO, null));

		List<String> messages = null;
		// Records are written on another thread, so the file is polled up to 100 times at 50 ms,
		// about five seconds, until all 51 INFO lines are there. SimpleFormatter puts each message
		// on its own line starting with the level.
		for (int wait = 0; wait < 100; wait++) {
			messages = Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("INFO: "))
					.collect(Collectors.toList());
			if (messages.size() == 51) {
				break;
			}
			Thread.sleep(50);
		}
		for (int i = 0; i < 50; i++) {
			assertEquals("INFO: record " + i, messages.get(i));
		}
		assertEquals("INFO: NO MESSAGE SET", messages.get(50));
		assertTrue(loggerThreadAlive());

		handler.close();
		// close may return before the thread ends, so the test waits up to five seconds for it to
		// die.
		for (int wait = 0; wait < 100 && loggerThreadAlive(); wait++) {
			Thread.sleep(50);
		}
		assertFalse(loggerThreadAlive());
	}

	/** A program that logs through the handler and ends: the JDK's LogManager closes it at exit. */
	public static class LoggingProgram {
		public static void main(String[] args) throws Exception {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger("program");
			logger.setUseParentHandlers(false);
			ThreadedFileHandler handler = new ThreadedFileHandler(args[0]);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			for (int i = 0; i < 6; i++) {
				logger.info("record " + i);
			}
		}
	}

	@Test
	public void writesAllRecordsOfAProgramThatEnds() throws Exception {
		File log = new File(dir.getRoot(), "program.log");
		// Runs LoggingProgram in a new JVM with the same class path, so that only the LogManager's
		// close at exit can flush the handler. All six records must then be in the file.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LoggingProgram.class.getName(), log.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertEquals(6, Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("INFO: record ")).count());
	}

	private static boolean loggerThreadAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("Threaded Logger - ") && t.isAlive());
	}
}
