package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Job which deletes a volume. After the transaction the job waits until the
 * volume is no longer found in the cache.
 * 
 * If the action item (a DeviceNumber), is a thin or snapshot volume, an exception will be thrown before the job is
 * started.
 */
public class DeleteVolume extends AbstractJobImpl implements HitachiJobCallbackIF {

	/***
	 * Constructor for this class
	 * 
	 * @param userName the name of the user who requested the operation
	 * @param ipAddress a <code>String</code> of the IP address the original
	 *            request was made from
	 * @param owningElement a <code>CIMObjectPath</code> of the service that
	 *            started this job (not the job itself)
	 * @param dn2Del a <code>DeviceNumber</code> which is being deleted
	 * @throws WBEMException if the volume is a thin or snapshot volume, or the
	 *             affected elements can not be determined
	 */
	public DeleteVolume(String userName, String ipAddress, CIMObjectPath owningElement, DeviceNumber dn2Del) throws WBEMException {
		super(dn2Del.getSerialNumber(), "ReturnToStoragePool", userName, ipAddress, owningElement, "HITACHI_AffectedJobElementStoragePool", "HITACHI_StorageCSOwningJobElement", null);
		// Thin and snapshot volumes are rejected. The check follows the super call, which must
		// come first.
		if (dn2Del.isAOUVol() == true || dn2Del.isQSVvol()) {
			throw new WBEMException("Must pass in a DeviceNumber which is not a Thin or Snapshot volume");
		}
		this.setActionItem(dn2Del);
		this.setCallback(this);
		this.setAffectedElements(dn2Del);
	}

	/**
	 * This will return an object which can be used to coalesce the job.
	 */
	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteVolumeJob();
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
				this.getHitachiJobServiceObject().markServerJobStarted(5);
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
	 * pull the result from the RMI call, then verify that the volume has been deleted
	 *  from our cache of volumes 
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			// The result is fetched but not read. An exception from the call fails the job;
			// otherwise success rests only on the volume leaving the cache.
			this.getRMIResult();
			this.verifyVolumeDeleted();
		} catch (WBEMException e) {
			we = e;
		} catch (Throwable t) {
			// No cast is made here, so every failure other than a WBEMException is wrapped as
			// CIM_ERR_FAILED.
			we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
		}
		// Reached on every path. we is null only when the volume has left the cache.
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	/*
	 * the DeleteVolume job uses the array groups of the action item DeviceNumber as its affected elements.
	  */
	private void setAffectedElements(DeviceNumber dn) throws WBEMException {

		//find the chassis array groups which are associated with this volume
		CommonClassAsList<ChassisArrayGroup> cb = new CommonClassAsList<ChassisArrayGroup>();
		ChassisArrayGroup.getChassisArrayGroup(RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial()).getRMIObject(), cb, false, dn.getFb4(), dn.getPg(), dn.getVdev(), -1);
		LinkedList<ChassisArrayGroup> cags = cb.getReturnValue();
		cb = null;
		ArrayList<CIMObjectPath> paths = new ArrayList<CIMObjectPath>();
		CIMObjectPath path;
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation");
		// poll() empties the list as it goes, and the loop ends when the list is empty.
		for (ChassisArrayGroup cag = cags.poll(); cag != null; cag = cags.poll()) {
			try {
				path = bi.generateObjectPath(this.getOwningElement(), cag);
			} catch (Exception e) {
				// Unlike the thin pool job, a single path that can not be generated fails the
				// whole constructor.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception generating storagepool path", null, e);
			}
			paths.add(path);
		}
		CIMObjectPath[] paths2 = new CIMObjectPath[paths.size()];
		// toArray fills the presized array, so an empty list gives an empty array, never null.
		paths2 = paths.toArray(paths2);

		super.setAffectedElements(paths2);
	}

	/**
	 * default toString() method
	 * 
	 * @return String representation
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteVolume Parameters [");
		builder.append(this.getActionItem());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * method to verify that the array removed the requested volume by checking that the volume (device number) has been removed from our cache of volumes;
	 * the check is repeated until the volume is gone or the retries run out
	 * 
	 * @throws WBEMException if the volume is still in the cache after all retries
	 */
	private void verifyVolumeDeleted() throws WBEMException {
		DeviceNumber dn2Del = (DeviceNumber) this.getActionItem();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial());
		DeviceNumber dn = DeviceNumber.find(dn2Del.getDNAsString(), false, device.getRMIObject());
		int transWaitLimit = 600; //in seconds (10 minutes)
		int sleepTime = 30; //in seconds
		// As in DeleteThinPool, starting at -1 with a limit of 600 / 30 = 20 allows up to 21
		// sleeps of 30 seconds, about 630 seconds, before giving up. The cache is read again after
		// each sleep.
		for (int retryCount = -1; dn != null && retryCount < (transWaitLimit / sleepTime); retryCount++, dn = DeviceNumber.find(dn2Del.getDNAsString(), false, device.getRMIObject())) {
			try {
				this.getHitachiJobServiceObject().updateElapsedTime();
				mLogger.fine("Volume(" + dn2Del.getDNAsString() + ") still in cache, will retry in " + sleepTime + " seconds.");
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException ie) {
				mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
			}
		}

		if (dn != null) {
			throw new WBEMException("Volume (" + dn2Del.getDNAsString() + ") was not removed from cache");
		}
	}

}
