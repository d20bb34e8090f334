/*
 * Makes FileHandler output asynchronous. publish only queues each record and, on first use, starts
 * one daemon thread per handler that drains the queue into the inherited FileHandler publish. The
 * thread field is the handshake between the two sides: it is set when the thread starts and
 * cleared when run ends, and close waits for it to clear before closing the file.
 */
package com.ws.logging;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ThreadedFileHandler extends FileHandler implements Runnable {

	// Note: the message should be set BEFORE publish is called.

	// Shared by all instances: the counter numbers the logger threads, and
	// closing any handler stops every logger thread.
	private final static AtomicInteger count = new AtomicInteger();
	private static boolean shutDown = false;

	/**
	 * Unbounded, so the offer in publish does not block the logging caller.
	 */
	private final BlockingQueue<LogRecord> logQ;
	private volatile Thread theThread = null;

	public ThreadedFileHandler() throws IOException, SecurityException {
		super();
		logQ = new LinkedBlockingQueue<>();
	}

	public ThreadedFileHandler(String pattern) throws IOException,
			SecurityException {
		super(pattern);
		logQ = new LinkedBlockingQueue<>();
	}

	public ThreadedFileHandler(String pattern, boolean append)
			throws IOException, SecurityException {
		super(pattern, append);
		logQ = new LinkedBlockingQueue<>();
	}

	public ThreadedFileHandler(String pattern, int limit, int count)
			throws IOException, SecurityException {
		super(pattern, limit, count);
		logQ = new LinkedBlockingQueue<>();
	}

	public ThreadedFileHandler(String pattern, int limit, int count,
			boolean append) throws IOException, SecurityException {
		super(pattern, limit, count, append);
		logQ = new LinkedBlockingQueue<>();
	}

	@Override
	public synchronized void close() throws SecurityException {
		shutDown = true;
		if (null != theThread) {
			theThread.interrupt();
		}
		// The thread writes what is still queued before it ends; wait releases this monitor so
		// that it can.
		while (null != theThread) {
			try {
				// run clears theThread without notifying, so this timed wait re-checks every 100
				// ms.
				wait(100);
			} catch (InterruptedException ie) {
				break;
			}
		}
		super.close();
	}

	@Override
	public synchronized void publish(LogRecord record) {

		if (null == theThread) {
			startThreadedLogger();
		}
		// A record with no message gets a placeholder. If the record has parameters, the
		// placeholder shows the first one through {0}.
		if (null != record && null == record.getMessage()) {
			if (null != record.getParameters()
					&& record.getParameters().length > 0) {
				record.setMessage("NO MESSAGE SET: param 1: {0}");
			} else {
				record.setMessage("NO MESSAGE SET");
			}
		} else if (null == record) {
			// A null record is still logged, at this handler's own level, so the gap shows in the
			// file.
			record = new LogRecord(getLevel(), "NO RECORD SENT");
		}
		logQ.offer(record);
	}

	@Override
	public void run() {
		LogRecord record = null;
		try {
			// The loop keeps going after shutdown until the queue is empty, so records published
			// before close still reach the file.
			while (!isShuttingDown() || !logQ.isEmpty()) {
				try {
					// The timeout lets the loop re-check the shutdown flag even when no interrupt
					// arrives.
					if ((record = logQ.poll(5, TimeUnit.MINUTES)) != null) {
						try {
							super.publish(record);
						} catch (Throwable t) {
							FailSafeLog.failSafe(t);
						}
					}
				} catch (InterruptedException ie) {
					// This might just mean the server is shutting down, but it
					// really just means someone interrupted our thread.
				}
			}
		} finally {
			synchronized (this) {
				theThread = null;
			}
			// Without a shutdown, this is reached only when a throwable escaped the loop. The
			// notice is written directly because no thread is left to drain the queue.
			if (!isShuttingDown()) {
				LogRecord tRecord = new LogRecord(Level.SEVERE,
						"Logging thread terminating");
				super.publish(tRecord);
			}
		}
	}

	private synchronized boolean isShuttingDown() {
		return shutDown;
	}

	private void startThreadedLogger() {
		Thread t = theThread;
		if (null == t) {
			synchronized (this) {
				t = theThread;
				if (null == t) {
					t = new Thread(this);
					// The shared counter gives each thread a distinct name. Daemon status means
					// the thread does not keep the JVM alive.
					t.setName("Threaded Logger - " + count.getAndIncrement());
					t.setDaemon(true);
					t.start();
					theThread = t;
				}
			}
		}
	}
}
