/*
 * Tracks a batch of tasks with an atomic counter set to the batch size. addTask only forwards to
 * the shared ProcessTask pool; each task's own taskDone call lowers the counter. Even when tasks
 * end at once on several threads, exactly one caller sees 0. It also carries the TaskStop flag.
 */
package com.elbelio.smi.paralleltasker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named batch of a known number of tasks. Each task calls {@link #taskDone()} when it ends; the
 * one that brings the count below one knows that the batch is over.
 */
public class TaskProcessor extends TaskStop {

	private final String mName;

	private final AtomicInteger mRemaining;

	/**
	 * @param pName
	 *            the batch's name, for logs
	 * @param pCount
	 *            the number of tasks that will be added
	 */
	public TaskProcessor(final String pName, final int pCount) {
		mName = pName;
		mRemaining = new AtomicInteger(pCount);
	}

	/**
	 * Queues one task of the batch on the shared pool.
	 * 
	 * @param pTask
	 *            the task
	 */
	public void addTask(final Task pTask) {
		ProcessTask.addTask(pTask);
	}

	/**
	 * Counts one task as ended.
	 * 
	 * @return the number of tasks still running
	 */
	public int taskDone() {
		// With a count of 3, the calls return 2, 1 and 0; any further call goes negative.
		return mRemaining.decrementAndGet();
	}

	@Override
	public String toString() {
		return "TaskProcessor [" + mName + ", remaining=" + mRemaining + "]";
	}
}
