package com.elbelio.smi.paralleltasker;

/**
 * One piece of work that the shared pool of {@link ProcessTask} runs.
 */
public interface Task {

	/**
	 * Does the work; runs on a pool thread.
	 */
	void doTask();
}
