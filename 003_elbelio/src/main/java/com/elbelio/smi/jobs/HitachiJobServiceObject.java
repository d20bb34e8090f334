/*
 * Wraps one CIM_ConcreteJob and its owning service to move the job through its states, and keeps a
 * static table of the jobs handed to clients. markServerJobStarted sets the job running, and
 * markServerJobDone sets its outcome only the first time. markServerjobComplete ends the job for
 * good. updateJob and updateElapsedTime publish its instance, which here means logging it. The
 * table drops expired jobs each time it is read or added to, so no separate cleaner is needed.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ProviderProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The job service's side of one job: marks its CIM_ConcreteJob started, done and complete, and
 * keeps the jobs handed to clients until MinutesBeforeJobDeleted after they finished.
 */
public class HitachiJobServiceObject {

	/** The jobs handed to clients, by InstanceID. */
	private static final Map<String, AbstractJobImpl> JOBS = new ConcurrentHashMap<String, AbstractJobImpl>();

	private final CIM_ConcreteJob mJob;

	private final CIMObjectPath mOwningElement;

	/**
	 * This is set only by markServerjobComplete. It is volatile so that threads calling isComplete
	 * see the change.
	 */
	private volatile boolean mComplete;

	/**
	 * @param pJob
	 *            the job
	 * @param pOwningElement
	 *            the service that owns it
	 */
	public HitachiJobServiceObject(final CIM_ConcreteJob pJob, final CIMObjectPath pOwningElement) {
		mJob = pJob;
		mOwningElement = pOwningElement;
	}

	/**
	 * Keeps a job handed to a client, and drops the finished jobs whose time is up.
	 *
	 * @param pJob
	 *            the job
	 */
	static void register(final AbstractJobImpl pJob) {
		// Pruning first keeps the table from filling with finished jobs even when getJobs is never
		// called elsewhere. A job whose ID is already present replaces the older entry.
		getJobs();
		JOBS.put(pJob.getJobID(), pJob);
	}

	/**
	 * @return the jobs handed to clients that are kept, those finished less than
	 *         MinutesBeforeJobDeleted ago
	 */
	public static List<AbstractJobImpl> getJobs() {
		// The limit is the oldest completion time still kept. With MinutesBeforeJobDeleted at 30,
		// the limit is now minus 1,800,000 ms, so a job finished 31 minutes ago is dropped. A job
		// that is not finished is never dropped.
		long limit = System.currentTimeMillis() - ProviderProperties.getJobWaitB4Delete() * 60000L;
		JOBS.values().removeIf(job -> job.getJob().isFinished() && job.getJob().getCompletedMillis() < limit);
		// A copy is returned, so a caller can walk it while other threads register or prune jobs.
		return new ArrayList<AbstractJobImpl>(JOBS.values());
	}

	/**
	 * Marks the job running.
	 */
	public void markServerJobStarted() {
		markServerJobStarted(0);
	}

	/**
	 * Marks the job running.
	 *
	 * @param pPercentComplete
	 *            how much of it is done
	 */
	public void markServerJobStarted(final int pPercentComplete) {
		mJob.setRunning(pPercentComplete);
	}

	/**
	 * Ends the job with its outcome, once: Completed, or Exception with the error.
	 *
	 * @param pError
	 *            why it failed, or null
	 */
	public synchronized void markServerJobDone(final WBEMException pError) {
		// The check and the set run under the object's lock, so of two racing calls only the first
		// sets the outcome. Any later call, with or without an error, is ignored.
		if (!mJob.isFinished()) {
			mJob.setDone(pError);
			AbstractJobImpl.mLogger.log(pError == null ? Level.INFO : Level.WARNING, "Job {0} done: {1}",
					new Object[] { mJob.getInstanceID(), pError == null ? "OK" : pError.getMessage() });
		}
	}

	/**
	 * Marks the job complete: nothing more is done for it. A job not yet done is done without error.
	 */
	public void markServerjobComplete() {
		// Because of the guard in markServerJobDone, a job that already failed stays failed here.
		markServerJobDone(null);
		mComplete = true;
	}

	/**
	 * @return whether the job is complete
	 */
	public boolean isComplete() {
		return mComplete;
	}

	/**
	 * Publishes the job's instance with its time so far.
	 */
	public void updateElapsedTime() {
		updateJob(mJob.getCIMInstance(mOwningElement));
	}

	/**
	 * Publishes the job's instance.
	 *
	 * @param pInstance
	 *            the job's instance as it is now
	 */
	public void updateJob(final CIMInstance pInstance) {
		// This only logs at FINE.
		AbstractJobImpl.mLogger.log(Level.FINE, "Job updated: {0}", pInstance);
	}

	/**
	 * @param pPercentComplete
	 *            how much of the job is done
	 * @param pPublish
	 *            true to publish the job's instance too
	 */
	public void updateServerJobPercentComplete(final int pPercentComplete, final boolean pPublish) {
		mJob.setPercentComplete(pPercentComplete);
		if (pPublish) {
			// Only when pPublish is true does the new percentage reach the published instance.
			updateElapsedTime();
		}
	}
}
