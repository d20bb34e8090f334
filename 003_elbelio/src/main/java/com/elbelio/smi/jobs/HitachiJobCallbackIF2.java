/*
 * Adds to the step callback a check after a step of a job of several steps; a false answer means
 * the job stops there.
 */
package com.elbelio.smi.jobs;

/**
 * A job callback that is also told when one step of a job of several steps is done.
 */
public interface HitachiJobCallbackIF2 extends HitachiJobCallbackIF {

	/**
	 * The steps of a job of several steps.
	 */
	enum StepCompleted {
		AFTER_STEP_1
	}

	/**
	 * @param step
	 *            the step done
	 * @return true when the job may go on, false when it failed and is done
	 */
	boolean jobStepCompleted(StepCompleted step);
}
