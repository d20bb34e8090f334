package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_OUT;
import lanvivan.common.Robj_interface_PoolData;

/**
 * Job which deletes a thin (AOU) pool. Snapshot pools are rejected before the
 * job is started. After the array reports success, the job waits until the
 * pool is no longer found in the cache.
 */
public class DeleteThinPool extends AbstractJobImpl implements HitachiJobCallbackIF {

	/***
	 * Constructor for this class
	 * 
	 * @param userName the name of the user who requested the operation
	 * @param ipAddress a <code>String</code> of the IP address the original
	 *            request was made from
	 * @param owningElement a <code>CIMObjectPath</code> of the service that
	 *            started this job (not the job itself)
	 * @param tp a <code>ThinPool</code> which is being deleted
	 * @throws WBEMException if the pool is a snapshot pool or the affected
	 *             elements can not be determined
	 */
	public DeleteThinPool(String userName, String ipAddress, CIMObjectPath owningElement, ThinPool tp) throws WBEMException {
		super(tp.getSerialNumber(), "DeleteStoragePool", userName, ipAddress, owningElement, "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement", null);
		// The check can only follow the super call, so a snapshot pool is rejected after the base
		// job is built but before the callback, action item or affected elements are set.
		if (tp.isSnapShotPool() == true) {
			throw new WBEMException("The passed in ThinPool (" + tp.getPoolID() + ") is a SnapShot pool and can not be deleted");
		}
		this.setCallback(this);
		this.setActionItem(tp);
		this.setAffectedElements(tp);
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteThinPool();
	}

	/**
	 * Marks the server job as started before the transaction, processes the
	 * result after it and updates the job instance for every state except
	 * AFTER_JOB_COMPLETE.
	 */
	@Override
	public void jobStateCallback(CallBackType type) throws WBEMException {
		switch (type) {
			case BEFORE_TRANSACTION:
				this.getHitachiJobServiceObject().markServerJobStarted();
				break;

			case AFTER_TRANSACTION:
				processResult();
				break;
		}
		// The job instance is refreshed after the switch for every state except
		// AFTER_JOB_COMPLETE, including states the switch does not handle.
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			this.getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
		}
	}

	/***
	 * processes the result of the RMI transaction, verifies that the result is one is expecting for a successful operation if it is, will
	 * make a call to {@link #verifyPoolDeleted()} to finish the execute method.
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			Object t = this.getRMIResult();
			Robj_interface_POOLsetDeletePool_OUT jobRet = (Robj_interface_POOLsetDeletePool_OUT) t;
			Robj_interface_PoolData[] data = jobRet.getObjPoolData();

			//get the error code
			long result = data[this.getResultIndex()].getLErrorCode();
			if (result != 0) {
				String msg = "Job, " + this.getJobID() + ", received error: ";
				msg += "3005 - " + result;
				mLogger.log(Level.SEVERE, msg);
				we = new WBEMException(msg);
			} else {
				this.verifyPoolDeleted();
			}
		} catch (WBEMException e) {
			we = e;
		} catch (ClassCastException cce) {
			// Raised by the cast above when the RMI result is not a pool delete result.
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
		} catch (Throwable t) {
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		// Reached on every path because every Throwable is caught above. we stays null only when
		// the error code is 0 and the pool has left the cache.
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	/**
	 * Sets the storage volumes contained in the pool as the affected elements.
	 * Volumes whose object path can not be generated are logged and skipped.
	 * 
	 * @param tp a <code>ThinPool</code> to be deleted
	 * @throws WBEMException if the instrumentation can not be obtained
	 */
	private void setAffectedElements(ThinPool tp) throws WBEMException {
		Set<String> containedDNs = tp.getContainingLDEVs();
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
		// The array is sized for every contained volume, but idx only advances on success.
		// Generated paths therefore fill the front of the array, and the slots of skipped volumes
		// are left unset at the end.
		CIMObjectPath[] affectedOPs = new CIMObjectPath[containedDNs.size()];
		int idx = 0;
		for (String dn: containedDNs) {
			try {
				// Looked up inside the try so that a failure here is logged for this volume and
				// the loop carries on, instead of failing the constructor.
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial());
				RMIObjectCache rmiObj = device.getRMIObject();
				DeviceNumber devNum = DeviceNumber.find(dn, rmiObj);
				affectedOPs[idx] = bi.generateObjectPath(this.getOwningElement(), devNum);
				idx++;
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Job, " + this.getJobID() + ", received exception trying to " + "get ObjectPath for dn: " + dn, e);
			}
		}
		super.setAffectedElements(affectedOPs);
	}

	/**
	 * default toString() method
	 * 
	 * @return String representation
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteThinPool Parameters [");
		builder.append(this.getActionItem());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * method to verify that the array removed the requested ThinPool; the
	 * cache is checked repeatedly until the pool is gone or the retries run out
	 * 
	 * @throws WBEMException if the pool is still in the cache after all retries
	 */
	private void verifyPoolDeleted() throws WBEMException {
		ThinPool tp2Del = (ThinPool) this.getActionItem();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial());
		ThinPool tp = ThinPool.find(device.getRMIObject(), tp2Del.getPoolID(), ThinPool.ThinPoolType.AOU);
		int transWaitLimit = 600; //in seconds (10 minutes)
		int sleepTime = 30; //in seconds
		// retryCount starts at -1 and the limit is 600 / 30 = 20. The pool is therefore checked up
		// to 22 times with up to 21 sleeps of 30 seconds, about 630 seconds in all. The cache is
		// read again after every sleep, and the loop ends as soon as the pool is not found.
		for (int retryCount = -1; tp != null && retryCount < (transWaitLimit / sleepTime); retryCount++, tp = ThinPool.find(device.getRMIObject(), tp2Del.getPoolID(), ThinPool.ThinPoolType.AOU)) {
			try {
				//the pool is still present, wait before looking again
				this.getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine("Thin Pool(" + tp.getPoolID() + ") still in cache, will retry in " + sleepTime + " seconds.");
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException ie) {
				// An interrupt only cuts this wait short. It still counts as a retry, and the loop
				// carries on.
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
		}
		if (tp != null) {
			throw new WBEMException("ThinPool (" + tp.getPoolID() + ") was not removed from cache");
		}
	}

}
