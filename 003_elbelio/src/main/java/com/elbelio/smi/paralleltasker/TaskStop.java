/*
 * A volatile flag, so a stop set by one thread is seen by every worker at its next shouldStop
 * call.
 */
package com.elbelio.smi.paralleltasker;

/**
 * A stop flag that the workers of one batch share.
 */
public class TaskStop {

	private volatile boolean mStop;

	/**
	 * @return true once a stop was asked for
	 */
	public boolean shouldStop() {
		return mStop;
	}

	/**
	 * @param pStop
	 *            true asks the workers to stop
	 */
	public void setStop(final boolean pStop) {
		mStop = pStop;
	}
}
