/*
 * Counts down under the object's monitor: taskProcessed lowers the count and wakes waiters, and
 * processingDone blocks while it is above zero. A count of zero returns at once.
 */
package com.elbelio.smi.paralleltasker;

/**
 * Lets the thread that queued a known number of tasks wait until each of them has called
 * {@link #taskProcessed()}.
 */
public class Wait4ProcessTasks extends TaskStop {

	private int mRemaining;

	/**
	 * @param pCount
	 *            the number of tasks that will report
	 */
	public Wait4ProcessTasks(final int pCount) {
		mRemaining = pCount;
	}

	/**
	 * Counts one task as processed.
	 */
	public synchronized void taskProcessed() {
		mRemaining--;
		notifyAll();
	}

	/**
	 * Waits until every task has been processed.
	 */
	public synchronized void processingDone() {
		while (mRemaining > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait ends early, even if tasks remain.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
