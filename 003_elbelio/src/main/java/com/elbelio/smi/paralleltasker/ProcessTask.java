/*
 * Runs Task objects on one static cached thread pool, which makes a new thread whenever none is
 * idle. A queued task therefore never waits behind a task that blocks on other tasks. A failure of
 * a task is logged and does not reach the caller of addTask.
 */
package com.elbelio.smi.paralleltasker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ws.wbem.jserver.DaemonThreadFactory;

/**
 * The provider's shared pool of worker threads. It grows as needed, since a task may itself wait
 * for tasks that it queued.
 */
public final class ProcessTask {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new DaemonThreadFactory());

	private ProcessTask() {
	}

	/**
	 * Queues a task to run on a pool thread.
	 * 
	 * @param pTask
	 *            the task
	 */
	public static void addTask(final Task pTask) {
		POOL.execute(new Runnable() {
			public void run() {
				try {
					pTask.doTask();
				} catch (Throwable t) {
					// Catching Throwable logs every failure, including Errors; addTask's caller is
					// never told, so a task must report its own outcome.
					mLogger.log(Level.SEVERE, "Task failed: " + t, t);
				}
			}
		});
	}
}
