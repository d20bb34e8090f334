/*
 * Declares the single hook through which a job runs its own work at steps of its life. The job
 * classes implement it and register themselves as their callback in their constructors.
 */
package com.elbelio.smi.jobs;

import javax.wbem.WBEMException;

/**
 * Told by the job engine of the steps of a job's life: before and after the transaction on the
 * array, and before and after the job completes.
 */
public interface HitachiJobCallbackIF {

	/**
	 * The steps of a job's life that a callback hears of.
	 */
	enum CallBackType {
		BEFORE_TRANSACTION, AFTER_TRANSACTION, BEFORE_JOB_COMPLETE, AFTER_JOB_COMPLETE
	}

	/**
	 * @param type
	 *            the step reached
	 * @throws WBEMException
	 *             when the job can not go on
	 */
	void jobStateCallback(CallBackType type) throws WBEMException;
}
