/*
 * Base for a request that carries several child jobs of one kind to an array at once. A subclass's
 * executeJob stores the children, creates the coalesced CIM job and links each child to it, and
 * marks them started. It then builds the array items and sends them with apply (one transaction),
 * apply2 (items one by one) or invoke (a key-value call). Each send records its outcome in
 * mResult, which the children read through getRMIResult. markServerJobDone then ends each child
 * still open with its own error or with that outcome.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Runs the child jobs of one kind as one request on their array (a coalesced job), with a
 * CIM_ConcreteJob of its own. It sends the queued items to the array (changes in one transaction,
 * input objects one by one, key-value requests) and tells the children of the steps it reaches.
 */
public abstract class Coalescable {

	/** The jobs' logger. */
	protected static final Logger mLogger = AbstractJobImpl.mLogger;

	private String mDeviceSerialNumber;

	/**
	 * Starts empty; setAbstractJobImpls replaces it with the engine's copy of the batch, from
	 * which unfit children are removed.
	 */
	private List<AbstractJobImpl> mJobs = new ArrayList<AbstractJobImpl>();

	private CIM_ConcreteJob mJob;

	private HitachiJobServiceObject mService;

	/**
	 * Read by apply and apply2, so it must be set before either is called.
	 */
	private Queue<?> mItemQueue;

	/**
	 * Holds either the array's answer or the exception that made the request fail; volatile, so
	 * every child's getRMIResult sees the latest value.
	 */
	private volatile Object mResult;

	private CIMObjectPath[] mAffectedElements;

	/**
	 * A coalesced job whose device is set later.
	 */
	protected Coalescable() {
	}

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 */
	protected Coalescable(final String pSerialNumber) {
		mDeviceSerialNumber = pSerialNumber;
	}

	/**
	 * Runs the child jobs.
	 *
	 * @param jobs
	 *            the child jobs
	 * @throws WBEMException
	 *             when the request failed as a whole
	 */
	protected abstract void executeJob(List<AbstractJobImpl> jobs) throws WBEMException;

	/**
	 * @return the array's serial number
	 */
	public String getDeviceSerialNumber() {
		return mDeviceSerialNumber;
	}

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 */
	public void setDeviceSerialNumber(final String pSerialNumber) {
		mDeviceSerialNumber = pSerialNumber;
	}

	/**
	 * @param pJobs
	 *            the child jobs
	 */
	protected void setAbstractJobImpls(final List<AbstractJobImpl> pJobs) {
		mJobs = pJobs;
	}

	/**
	 * @return the child jobs still in the request
	 */
	protected List<AbstractJobImpl> getAbstractJobImpls() {
		return mJobs;
	}

	/**
	 * Makes this job's own CIM_ConcreteJob and joins the children to it.
	 */
	protected void createConcreteJobFromAbstractJobs() {
		// The batch must hold at least one job. The first job's method name and owning element are
		// used for this job, which has no user.
		AbstractJobImpl first = mJobs.get(0);
		mJob = new CIM_ConcreteJob(UUID.randomUUID().toString(), first.getMethodName(), null);
		mService = new HitachiJobServiceObject(mJob, first.getOwningElement());
		for (AbstractJobImpl child : mJobs) {
			// This link is what lets a child's getRMIResult see mResult; a child that is not
			// linked gets a null result.
			child.setCoalesced(this);
		}
	}

	/**
	 * @return this job's own CIM_ConcreteJob, or null before it is made
	 */
	protected CIM_ConcreteJob getJob() {
		return mJob;
	}

	/**
	 * @return the service side of this job
	 */
	protected HitachiJobServiceObject getHitachiJobServiceObject() {
		return mService;
	}

	/**
	 * @return the service that owns the first child
	 */
	protected CIMObjectPath getOwningElement() {
		return mJobs.get(0).getOwningElement();
	}

	/**
	 * @param pAffectedElements
	 *            the elements that this job affects: its children
	 */
	protected void setAffectedElements(final List<CIMObjectPath> pAffectedElements) {
		mAffectedElements = pAffectedElements.toArray(new CIMObjectPath[pAffectedElements.size()]);
	}

	/**
	 * @return the array's answer to the last request, or why it failed
	 */
	protected Object getResult() {
		return mResult;
	}

	/**
	 * @param pResult
	 *            the request's outcome
	 */
	protected void setResult(final Object pResult) {
		mResult = pResult;
	}

	/**
	 * @param pItems
	 *            what the next apply or apply2 sends
	 */
	protected void setItemQueue(final Queue<?> pItems) {
		mItemQueue = pItems;
	}

	/**
	 * Marks this job and its children started; a child with a callback is told instead.
	 *
	 * @param pPercentComplete
	 *            how much is done
	 */
	protected void markServerJobStarted(final int pPercentComplete) throws WBEMException {
		// mService exists only after createConcreteJobFromAbstractJobs, so this call must come
		// after it.
		mService.markServerJobStarted(pPercentComplete);
		for (AbstractJobImpl child : mJobs) {
			// A child with a callback gets the BEFORE_TRANSACTION step instead, and its own job is
			// not marked started here.
			if (child.getCallback() != null) {
				child.getCallback().jobStateCallback(HitachiJobCallbackIF.CallBackType.BEFORE_TRANSACTION);
			} else {
				child.getHitachiJobServiceObject().markServerJobStarted(pPercentComplete);
			}
		}
	}

	/**
	 * @param pPercentComplete
	 *            how much of each child is done
	 */
	protected void updateChildrenJobPercentComplete(final int pPercentComplete) {
		for (AbstractJobImpl child : mJobs) {
			child.getHitachiJobServiceObject().updateServerJobPercentComplete(pPercentComplete, true);
		}
	}

	/**
	 * Takes a child out of the request and ends it with an error.
	 *
	 * @param pIter
	 *            the iterator over the children, at the child
	 * @param pChild
	 *            the child
	 * @param pMessage
	 *            why
	 */
	protected void markAndRemoveChildJobWithError(final Iterator<AbstractJobImpl> pIter, final AbstractJobImpl pChild, final String pMessage) {
		mLogger.log(Level.SEVERE, "Job {0}: {1}", new Object[] { pChild.getJobID(), pMessage });
		// Removing through the iterator keeps the caller's loop valid and takes the child out of
		// mJobs, so markServerJobDone and later loops no longer touch it.
		pIter.remove();
		pChild.getHitachiJobServiceObject().markServerJobDone(new WBEMException(WBEMException.CIM_ERR_FAILED, pMessage));
		pChild.getHitachiJobServiceObject().markServerjobComplete();
	}

	/**
	 * Tells the children that are still in hand that the request is done (after the transaction,
	 * before and after completion); a child with no callback ends with its own error or the
	 * request's. Then this job is done.
	 */
	protected void markServerJobDone() throws WBEMException {
		for (AbstractJobImpl child : mJobs) {
			HitachiJobServiceObject service = child.getHitachiJobServiceObject();
			// Children that are already ended are skipped, so a second call does not end them
			// again.
			if (service.isComplete()) {
				continue;
			}
			HitachiJobCallbackIF callback = child.getCallback();
			if (callback != null) {
				callback.jobStateCallback(HitachiJobCallbackIF.CallBackType.AFTER_TRANSACTION);
				callback.jobStateCallback(HitachiJobCallbackIF.CallBackType.BEFORE_JOB_COMPLETE);
			}
			try {
				// getRMIResult throws the child's own error or a Throwable held in mResult;
				// otherwise the child ends without an error.
				child.getRMIResult();
				service.markServerJobDone(null);
			} catch (WBEMException we) {
				service.markServerJobDone(we);
			}
			service.markServerjobComplete();
			if (callback != null) {
				callback.jobStateCallback(HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE);
			}
		}
		mService.markServerjobComplete();
	}

	/**
	 * Ends this job and the children still in hand as they stand.
	 */
	protected void markServerJobComplete() {
		// Unlike markServerJobDone, this tells no callbacks, sets no outcome and does not skip
		// children that are already complete.
		for (AbstractJobImpl child : mJobs) {
			child.getHitachiJobServiceObject().markServerjobComplete();
		}
		mService.markServerjobComplete();
	}

	/**
	 * Tells each child that a step is done.
	 *
	 * @param pStep
	 *            the step
	 * @return the result indexes of the children that failed in it, ascending
	 */
	protected List<Integer> doStepCompleteNotification(final HitachiJobCallbackIF2.StepCompleted pStep) {
		List<Integer> failed = new ArrayList<Integer>();
		for (AbstractJobImpl child : mJobs) {
			// Only children whose callback is a HitachiJobCallbackIF2 are asked. Each one that
			// answers false adds its result index; for example, children at indexes 0 and 2
			// failing give [0, 2].
			if (child.getCallback() instanceof HitachiJobCallbackIF2
					&& !((HitachiJobCallbackIF2) child.getCallback()).jobStepCompleted(pStep)) {
				failed.add(child.getResultIndex());
			}
		}
		return failed;
	}

	/**
	 * Sends the queued changes to the array in one transaction, under the array's lock.
	 *
	 * @param pDone
	 *            true to mark the job done after it
	 * @throws WBEMException
	 *             when the array refused them
	 */
	protected void apply(final boolean pDone) throws WBEMException {
		RMIObjectCache rmiObj = getRMIObject();
		try {
			// lock throws before the inner try when the array is held, so unlock is only called
			// after a lock that succeeded.
			lock(rmiObj);
			try {
				rmiObj.setTransactionStart();
				// The queue is copied into a list and sent between transaction start and commit;
				// mResult becomes 0 only when the commit went through.
				rmiObj.setMethods(new ArrayList<Object>(mItemQueue));
				rmiObj.setCommit();
				mResult = Integer.valueOf(0);
			} finally {
				rmiObj.unlock();
			}
		} catch (WBEMException we) {
			// A WBEMException, such as a refused lock, is passed on and leaves mResult as it was;
			// other exceptions are stored there so the children fail with them.
			throw we;
		} catch (Exception e) {
			mResult = e;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Changes refused: " + e, null, e);
		}
		// Reached only on success; when an exception skips it, run ends every job with that
		// exception.
		if (pDone) {
			markServerJobDone();
		}
	}

	/**
	 * Sends each queued input object to the array under its lock; the answer to the last one is
	 * the result.
	 */
	protected void apply2() throws WBEMException {
		apply2(true);
	}

	/**
	 * Sends each queued input object to the array under its lock; the answer to the last one is
	 * the result.
	 *
	 * @param pDone
	 *            true to mark the job done after it
	 * @throws WBEMException
	 *             when the array refused one
	 */
	protected void apply2(final boolean pDone) throws WBEMException {
		RMIObjectCache rmiObj = getRMIObject();
		try {
			lock(rmiObj);
			try {
				// Each answer replaces the last, so with items A and B the result is B's answer;
				// an empty queue leaves mResult unchanged.
				for (Object item : mItemQueue) {
					mResult = rmiObj.getCmnData(item);
				}
			} finally {
				rmiObj.unlock();
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			mResult = e;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Request refused: " + e, null, e);
		}
		if (pDone) {
			markServerJobDone();
		}
	}

	/**
	 * Sends a key-value request to the array, with the account of the provider's connection.
	 *
	 * @return the array's answer, also the result
	 * @throws WBEMException
	 *             when the request could not be sent
	 */
	protected SanResponse invoke(final RMIObjectCache rmiObj, final SanData generalParameter, final SanRequest request, final SanRemote sanRemote)
			throws WBEMException {
		try {
			// Account info is added only when the parameters carry none, so an account the caller
			// already set is kept.
			if (generalParameter.getObj("AccountInfo") == null) {
				rmiObj.addAccountInfo(generalParameter);
			}
			SanResponse response = rmiObj.keyValueAPI_Invoke(request.id(), sanRemote, generalParameter, request, false);
			if (response == null) {
				// A missing answer counts as an error; it is caught just below and stored in
				// mResult like any other error.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, request.id() + " gave no answer");
			}
			mResult = response;
			return response;
		} catch (WBEMException we) {
			mResult = we;
			throw we;
		} catch (Exception e) {
			mResult = e;
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, request.id() + " failed: " + e, null, e);
		}
	}

	private RMIObjectCache getRMIObject() throws WBEMException {
		// Needs the serial number, which run sets before it calls executeJob.
		return RMIObjectMapping.getRMIObjectMapping(mDeviceSerialNumber).getRMIObject();
	}

	private static void lock(final RMIObjectCache rmiObj) throws Exception {
		// Any non-zero answer from lock counts as a refusal.
		if (rmiObj.lock() != 0) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The array is locked by another user");
		}
	}
}
