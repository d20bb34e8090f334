package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_OUT;

/**
 * Job which returns a thin volume to its thin pool. After the array reports
 * success, the job waits until the volume is no longer found in the cache.
 * 
 * if the action item (a DeviceNumber), is not a thin volume, an exception will
 * be thrown before the job is started
 */
public class DeleteThinVolume extends AbstractJobImpl implements HitachiJobCallbackIF {

	/***
	 * Constructor for this class
	 * 
	 * @param userName the name of the user who requested the operation
	 * @param ipAddress a <code>String</code> of the IP address the original
	 *            request was made from
	 * @param owningElement a <code>CIMObjectPath</code> of the service that
	 *            started this job (not the job itself)
	 * @param dn2Del a <code>DeviceNumber</code> which is being deleted
	 * @throws WBEMException If the action item is not a thin volume
	 */
	public DeleteThinVolume(String userName, String ipAddress, CIMObjectPath owningElement, DeviceNumber dn2Del) throws WBEMException {
		super(dn2Del.getSerialNumber(), "ReturnToStoragePool", userName, ipAddress, owningElement, "HITACHI_AffectedJobElementThinProvisioningPool", "HITACHI_StorageCSOwningJobElement", null);
		// Only thin (AOU) volumes are accepted. The check follows the super call, so it runs
		// before the callback, action item and affected elements are set.
		if (dn2Del.isAOUVol() == false) {
			throw new WBEMException("Must pass in a DeviceNumber which represnts a Thin volume");
		}
		this.setCallback(this);
		this.setActionItem(dn2Del);
		this.setAffectedElements(dn2Del);

	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteThinVolumeJob();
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
		if (type != CallBackType.AFTER_JOB_COMPLETE) {
			this.getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
		}
	}

	/***
	 * processes the result of the RMI transaction, verifies that the result is one is expecting for a successful operation if it is, will
	 * make a call to {@link #verifyVolumeDeleted()} to finish the execute method.
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			Object t = this.getRMIResult();
			Robj_interface_EXDsetAOUReleaseVvol_OUT jobRet = (Robj_interface_EXDsetAOUReleaseVvol_OUT) t;
			Robj_interface_EXDPGOperation[] data = jobRet.getAllRobjPGOperation();

			//get the error code
			long result = data[this.getResultIndex()].getResult();
			if (result != 0) {
				String msg = "Job, " + this.getJobID() + ", received error ";
				msg += "3205 - " + result;
				mLogger.log(Level.SEVERE, msg);
				we = new WBEMException(msg);
			} else {
				this.verifyVolumeDeleted();
			}
		} catch (WBEMException e) {
			we = e;
		} catch (ClassCastException cce) {
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, cce.toString(), null, cce);
		} catch (Throwable t) {
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		// Called on every path because every Throwable is caught above. we is null only when the
		// result is 0 and the volume has left the cache.
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	/**
	 * the DeleteThinVolume job uses the thin pool in which the
	 * volume currently resides as its affected element
	 * 
	 * @param dn a <code>DeviceNumber</code> to be deleted
	 * @throws WBEMException if the pool or the instrumentation can not be obtained
	 */
	private void setAffectedElements(DeviceNumber dn) throws WBEMException {
		short poolID = dn.getThinPoolID();
		ThinPool tp;
		// The pool is looked up by the volume's pool ID as an AOU pool, so the affected element is
		// the pool the volume sits in when the job is built.
		tp = ThinPool.find(RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial()).getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
		// When the pool is not found in the cache, the affected elements are not set at all. When
		// only the path fails, they are set to an empty array.
		if (tp != null) {
			BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation");
			CIMObjectPath path;
			try {
				path = bi.generateObjectPath(this.getOwningElement(), tp);
				super.setAffectedElements(new CIMObjectPath[] { path });
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Job, " + this.getJobID() + ", received " + "error generating object path for affect element with poolID: " + poolID, e);
				super.setAffectedElements(new CIMObjectPath[0]);
			}
		}
	}

	/**
	 * default toString() method
	 * 
	 * @return String representation
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteThinVolume Parameters [");
		builder.append(this.getActionItem());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * method to verify that the array removed the requested volume; the cache
	 * is checked repeatedly until the volume is gone or the retries run out
	 * 
	 * @throws WBEMException if the volume is still in the cache after all retries
	 */
	private void verifyVolumeDeleted() throws WBEMException {
		DeviceNumber dn2Del = (DeviceNumber) this.getActionItem();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial());
		// The volume is looked up by its DN string, so it is found again only while the cache
		// still holds that device number.
		DeviceNumber dn = DeviceNumber.find(dn2Del.getDNAsString(), device.getRMIObject());
		int transWaitLimit = 600; //in seconds (10 minutes)
		int sleepTime = 30; //in seconds
		int retryCount = 0;
		// retryCount starts at 0 here. With the limit 600 / 30 = 20, the volume is checked up to
		// 21 times with at most 20 sleeps of 30 seconds, 600 seconds in all. That is one sleep
		// fewer than the pool and plain volume jobs allow.
		for (; dn != null && retryCount < (transWaitLimit / sleepTime); retryCount++, dn = DeviceNumber.find(dn2Del.getDNAsString(), device.getRMIObject())) {
			try {
				//the volume is still present, wait before looking again
				this.getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine("Volume(" + dn2Del.getDNAsString() + ") still in cache, will retry in " + sleepTime + " seconds.");
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException ie) {
				// An interrupt only shortens this wait and still uses up a retry.
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
		}

		if (dn != null) {
			throw new WBEMException("Volume (" + dn2Del.getDNAsString() + ") was not removed from cache");
		}
	}

}
