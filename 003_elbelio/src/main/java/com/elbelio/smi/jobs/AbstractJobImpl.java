/*
 * Queues child jobs and runs them on one daemon engine thread, gathering the jobs that wait under
 * one key into a single batch for a Coalescable. submitJob registers the job and adds it to the
 * PENDING list for its key; the job that opens that list also schedules run for the key. run takes
 * the whole list out under the same lock, hands a copy to a new Coalescable, and ends every job
 * with the error if that throws. The Coalescable reports back through each job's error, result
 * index and link to itself, which getRMIResult reads. waitForCache lets a job poll the cache
 * between steps.
 */
package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * One job that a CIM method starts on an array (a child job): what to do (its action item), the
 * CIM_ConcreteJob that the client sees, the elements it affects and the service that owns it.
 * Submitted jobs run one after another on the engine's thread; the jobs of one kind that wait
 * together for a device run as one request, through the {@link Coalescable} their kind names.
 */
public abstract class AbstractJobImpl {

	/** The jobs' logger. */
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.jobs");

	/** The engine's thread. */
	private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "JobEngine");
		// A daemon thread does not keep the JVM running when only queued jobs are left.
		t.setDaemon(true);
		return t;
	});

	/** The jobs waiting to run, by kind and device. */
	private static final Map<String, List<AbstractJobImpl>> PENDING = new HashMap<String, List<AbstractJobImpl>>();

	private final String mDeviceSerial;

	private final String mMethodName;

	private final String mClientIP;

	private final CIMObjectPath mOwningElement;

	private final String mAffectedJobElement;

	private final String mOwningJobElement;

	private final CIM_ConcreteJob mJob;

	private final HitachiJobServiceObject mService;

	private Object mActionItem;

	private HitachiJobCallbackIF mCallback;

	private CIMObjectPath[] mAffectedElements;

	/**
	 * Set by the Coalescable to the position of this job's item in the request it sends, so that
	 * per-item answers can be matched to this job.
	 */
	private int mResultIndex;

	/**
	 * Volatile, so a value written on the engine thread is seen by any thread that reads it.
	 */
	private volatile Throwable mError;

	/**
	 * Set by createConcreteJobFromAbstractJobs; while it is null, getRMIResult has no request
	 * result to return.
	 */
	private volatile Coalescable mCoalesced;

	/**
	 * @param pDeviceSerial
	 *            the array's serial number
	 * @param pMethodName
	 *            the CIM method that the job runs
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningElement
	 *            the service that owns the job
	 * @param pAffectedJobElement
	 *            the class of the job's AffectedJobElement association
	 * @param pOwningJobElement
	 *            the class of the job's OwningJobElement association
	 * @param pActionItem
	 *            what the job does, or null to set it later
	 */
	protected AbstractJobImpl(final String pDeviceSerial, final String pMethodName, final String pUserName, final String pIPAddress,
			final CIMObjectPath pOwningElement, final String pAffectedJobElement, final String pOwningJobElement, final Object pActionItem) {
		mDeviceSerial = pDeviceSerial;
		mMethodName = pMethodName;
		mClientIP = pIPAddress;
		mOwningElement = pOwningElement;
		mAffectedJobElement = pAffectedJobElement;
		mOwningJobElement = pOwningJobElement;
		mActionItem = pActionItem;
		// Each job gets a random InstanceID, so its ID can also serve as a key of its own in
		// submitJob.
		mJob = new CIM_ConcreteJob(UUID.randomUUID().toString(), pMethodName, pUserName);
		mService = new HitachiJobServiceObject(mJob, pOwningElement);
	}

	/**
	 * @return a new object that runs the jobs of this kind as one request
	 */
	protected abstract Coalescable getCoalescableObject();

	/**
	 * Submits the job, to run with the other jobs of its kind that wait for the same device.
	 *
	 * @return the job
	 */
	public CIM_ConcreteJob submitJob() {
		return submitJob(true);
	}

	/**
	 * Submits the job.
	 *
	 * @param pCoalesce
	 *            true to run it with the other jobs of its kind that wait for the same device,
	 *            false to run it alone
	 * @return the job
	 */
	public CIM_ConcreteJob submitJob(final boolean pCoalesce) {
		// Registration comes before queuing, so the job is registered before the engine can pick
		// it up.
		HitachiJobServiceObject.register(this);
		// Coalescing jobs share the key of their full class name joined by '/' to the serial
		// number; a job run alone uses its own random ID, so no other job can join it.
		final String key = pCoalesce ? getClass().getName() + '/' + mDeviceSerial : getJobID();
		synchronized (PENDING) {
			List<AbstractJobImpl> jobs = PENDING.get(key);
			// Only the first job under a key schedules run. Jobs added before run removes the key
			// join the same batch; a job added after that opens a new batch with a run of its own.
			if (jobs == null) {
				jobs = new ArrayList<AbstractJobImpl>();
				PENDING.put(key, jobs);
				// Because the engine has one thread, this run waits behind the earlier ones, which
				// gives later jobs time to join the batch.
				ENGINE.execute(() -> run(key));
			}
			jobs.add(this);
		}
		mLogger.log(Level.INFO, "Job {0} submitted: {1}", new Object[] { getJobID(), this });
		return mJob;
	}

	/**
	 * Runs the jobs waiting under a key as one request; the jobs that it leaves unfinished end
	 * with its outcome.
	 */
	private static void run(final String key) {
		List<AbstractJobImpl> jobs;
		synchronized (PENDING) {
			// Removing the key under the lock closes the batch; any later submit with this key
			// starts a new list.
			jobs = PENDING.remove(key);
		}
		// The first job picks the kind of Coalescable and the device; when coalescing, the key
		// makes every job in the list share both.
		Coalescable coalesced = jobs.get(0).getCoalescableObject();
		coalesced.setDeviceSerialNumber(jobs.get(0).getDeviceSerial());
		try {
			// The Coalescable gets a copy, so children it takes out of its own list stay in this
			// list for the failure loop below.
			coalesced.executeJob(new ArrayList<AbstractJobImpl>(jobs));
			// getJob is non-null only after the Coalescable made its own job. Its
			// markServerJobDone skips children that are already complete, so children the subclass
			// already ended are not ended again.
			if (coalesced.getJob() != null) {
				coalesced.markServerJobDone();
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Job " + jobs.get(0).getJobID() + " failed", t);
			// Any Throwable, errors included, becomes a WBEMException; an existing one is kept as
			// it is, so its CIM error code reaches the clients.
			WBEMException we = t instanceof WBEMException ? (WBEMException) t
					: new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			// Every job of the batch is ended with this one error.
			for (AbstractJobImpl job : jobs) {
				job.mService.markServerJobDone(we);
				job.mService.markServerjobComplete();
			}
		}
	}

	/**
	 * @return the job that the client sees
	 */
	public CIM_ConcreteJob getJob() {
		return mJob;
	}

	/**
	 * @return the job's InstanceID
	 */
	public String getJobID() {
		return mJob.getInstanceID();
	}

	/**
	 * @return the service side of the job
	 */
	public HitachiJobServiceObject getHitachiJobServiceObject() {
		return mService;
	}

	/**
	 * @return the array's serial number
	 */
	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	/**
	 * @return the CIM method that the job runs
	 */
	public String getMethodName() {
		return mMethodName;
	}

	/**
	 * @return the host of the user who asked
	 */
	public String getClientIP() {
		return mClientIP;
	}

	/**
	 * @return the service that owns the job
	 */
	public CIMObjectPath getOwningElement() {
		return mOwningElement;
	}

	/**
	 * @return the class of the job's AffectedJobElement association
	 */
	public String getAffectedJobElement() {
		return mAffectedJobElement;
	}

	/**
	 * @return the class of the job's OwningJobElement association
	 */
	public String getOwningJobElement() {
		return mOwningJobElement;
	}

	/**
	 * @return the elements that the job affects, or null when none are known
	 */
	public CIMObjectPath[] getAffectedElements() {
		return mAffectedElements;
	}

	/**
	 * @param pAffectedElements
	 *            the elements that the job affects
	 */
	public void setAffectedElements(final CIMObjectPath[] pAffectedElements) {
		mAffectedElements = pAffectedElements;
	}

	/**
	 * @return what the job does
	 */
	protected Object getActionItem() {
		return mActionItem;
	}

	/**
	 * @param pActionItem
	 *            what the job does
	 */
	protected void setActionItem(final Object pActionItem) {
		mActionItem = pActionItem;
	}

	/**
	 * @param pCallback
	 *            told of the steps of the job's life
	 */
	protected void setCallback(final HitachiJobCallbackIF pCallback) {
		mCallback = pCallback;
	}

	HitachiJobCallbackIF getCallback() {
		return mCallback;
	}

	/**
	 * @return the place of this job's result in the request's results
	 */
	public int getResultIndex() {
		return mResultIndex;
	}

	/**
	 * @param pResultIndex
	 *            the place of this job's result in the request's results
	 */
	public void setResultIndex(final int pResultIndex) {
		mResultIndex = pResultIndex;
	}

	/**
	 * @param pError
	 *            why the array refused this job's part of the request
	 */
	public void setError(final Throwable pError) {
		mError = pError;
	}

	/**
	 * @return why the job failed, or null
	 */
	Throwable getError() {
		return mError;
	}

	void setCoalesced(final Coalescable pCoalesced) {
		mCoalesced = pCoalesced;
	}

	/**
	 * @return the array's answer to the request that ran the job
	 * @throws WBEMException
	 *             when the request or this job's part of it failed
	 */
	public Object getRMIResult() throws WBEMException {
		// The job's own error wins over the request's outcome. For example, with mError null and a
		// request result of Integer 0, the method returns 0; if the stored result is an exception,
		// that exception is thrown.
		Throwable error = mError;
		Object result = mCoalesced == null ? null : mCoalesced.getResult();
		if (error == null && result instanceof Throwable) {
			error = (Throwable) result;
		}
		if (error instanceof WBEMException) {
			throw (WBEMException) error;
		} else if (error != null) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, error.getMessage(), null, error);
		}
		return result;
	}

	/**
	 * A look-up in the provider's cache.
	 *
	 * @param <T>
	 *            what is looked up
	 */
	protected interface CacheLookup<T> {
		/**
		 * @return what was found, or null
		 * @throws WBEMException
		 *             when the cache can not be read
		 */
		T find() throws WBEMException;
	}

	/**
	 * Waits, up to ten minutes, until the cache holds what a look-up finds, or no longer holds it.
	 *
	 * @param pLookup
	 *            the look-up
	 * @param pPresent
	 *            true to wait until it is found, false until it is gone
	 * @return what was found last, or null
	 * @throws WBEMException
	 *             when the cache did not change in time
	 */
	protected <T> T waitForCache(final CacheLookup<T> pLookup, final boolean pPresent) throws WBEMException {
		T found = pLookup.find();
		// The loop runs while "found" differs from pPresent; each pass refreshes the job's elapsed
		// time and then sleeps five seconds.
		for (int retry = 0; (found != null) != pPresent; retry++, found = pLookup.find()) {
			// 120 waits of five seconds make the ten minutes: the 121st look-up that still differs
			// throws.
			if (retry == 120) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Job " + getJobID() + ": the cache did not change in time");
			}
			mService.updateElapsedTime();
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException ie) {
				// An interrupt cuts this wait short and is only logged; the look-up then runs
				// again, and the pass still counts as a retry.
				mLogger.log(Level.FINEST, "cache wait interrupted - this is OK", ie);
			}
		}
		return found;
	}
}
