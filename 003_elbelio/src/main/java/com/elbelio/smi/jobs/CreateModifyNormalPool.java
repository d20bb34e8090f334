/*
 * Runs the creation of one parity group on the array as a tracked job. The constructor records the
 * group's numbers and RAID level and registers the object as its own callback. The job engine then
 * calls jobStateCallback at each step of the job's life. Before the transaction the job is marked
 * running at 5 percent. After it, processResult reads the array's answer, waits until the group
 * shows in the cache, points the affected element at the new pool and ends the job. Every step but
 * the last publishes the job's instance, so the outcome set in processResult goes out in the same
 * call.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The job that makes a parity group (a normal pool) of free drives, then waits for it in the cache;
 * the new pool is its affected element.
 */
public class CreateModifyNormalPool extends AbstractJobImpl implements HitachiJobCallbackIF {

	private final int mFb4;

	private final int mPg;

	private final int mRaidLvl;

	/**
	 * @param pSerialNumber
	 *            the array's serial number
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pPdevs
	 *            the drives
	 * @param pRaidLvl
	 *            the RAID level
	 * @param pFb4
	 *            the new group's chassis number
	 * @param pPg
	 *            its parity group number
	 */
	public CreateModifyNormalPool(final String pSerialNumber, final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService,
			final Set<PDEVInfoEntry> pPdevs, final int pRaidLvl, final int pFb4, final int pPg) {
		// The drive set is passed as the action item, which is why getActionItem can cast it back
		// to a set.
		super(pSerialNumber, "CreateOrModifyStoragePool", pUserName, pIPAddress, pOwningService, "HITACHI_AffectedJobElementStoragePool",
				"HITACHI_StorageCSOwningJobElement", pPdevs);
		mFb4 = pFb4;
		mPg = pPg;
		mRaidLvl = pRaidLvl;
		// Registering this object as the callback is how jobStateCallback gets called at the job's
		// steps.
		setCallback(this);
	}

	/**
	 * @return the new group's chassis number
	 */
	public int getFb4() {
		return mFb4;
	}

	/**
	 * @return its parity group number
	 */
	public int getPg() {
		return mPg;
	}

	/**
	 * @return its RAID level
	 */
	public int getRaidLvl() {
		return mRaidLvl;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Set<PDEVInfoEntry> getActionItem() {
		// The cast holds because the constructor passed a Set of PDEVInfoEntry as the action item,
		// so the unchecked warning is suppressed.
		return (Set<PDEVInfoEntry>) super.getActionItem();
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedCreateModifyNormalPool();
	}

	/**
	 * Marks the job running before the transaction; after it, waits for the new group in the cache.
	 * The job's instance is updated at each step but the last.
	 */
	@Override
	public void jobStateCallback(final CallBackType type) throws WBEMException {
		if (type == CallBackType.BEFORE_TRANSACTION) {
			getHitachiJobServiceObject().markServerJobStarted(5);
		} else if (type == CallBackType.AFTER_TRANSACTION) {
			processResult();
		}
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			getHitachiJobServiceObject().updateJob(getJob().getCIMInstance(getOwningElement()));
		}
	}

	/**
	 * If getRMIResult throws, the cache wait is skipped and the job ends with that error. If only
	 * the path can not be generated, a warning is logged and the job still ends without error, but
	 * with no affected element.
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			getRMIResult();
			// The lookup is passed as a lambda rather than as its result, so waitForCache decides
			// when to run it against the current cache. It matches on the chassis and parity group
			// numbers given to the constructor.
			ChassisArrayGroup cag = waitForCache(() -> ChassisArrayGroup.find(RMIObjectMapping.getRMIObjectMapping(getDeviceSerial()).getRMIObject(),
					Integer.valueOf(mFb4), Integer.valueOf(mPg), false), true);
			try {
				setAffectedElements(new CIMObjectPath[] { BaseInstrumentation.getInstrumentationInstance(
						"com.elbelio.smi.instrumentation.StoragePoolInstrumentation").generateObjectPath(getOwningElement(), cag) });
			} catch (Exception e) {
				mLogger.log(Level.WARNING, "Unable to generate the path of pool " + mFb4 + "-" + mPg, e);
			}
		} catch (WBEMException e) {
			we = e;
		}
		// This is reached whether or not an error was caught: null ends the job as Completed, and
		// an error ends it as Exception.
		getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString() {
		return "CreateModifyNormalPool [" + mFb4 + "-" + mPg + ", RAID " + mRaidLvl + ", " + getActionItem() + "]";
	}
}
