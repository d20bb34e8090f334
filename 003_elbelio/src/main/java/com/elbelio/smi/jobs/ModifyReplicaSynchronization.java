package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.SnapshotInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;

/**
 * This class captures the logic required for the CIM Client to synchronize
 * a clone
 */
public class ModifyReplicaSynchronization extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {
	/**
	 * Set by cacheItemDeleted on a cache thread and polled by processResult.
	 */
	private volatile boolean jobDone;
	private boolean registeredCallback;
	private static final String METHOD_NAME = "ModifyReplicaSynchronization";
	
	public ModifyReplicaSynchronization(final String pUserName, final String pIPAddress, 
										final CIMObjectPath owningService,
										final DeviceNumber[] synchronizationDNs,
										final CIMInstance instSnapshotSynchronized)
								throws WBEMException {
		// The array must hold exactly two entries: index 0 is the PVol and index 1 the SVol. The
		// device serial number is taken from the PVol.
		super(synchronizationDNs[0].getSerialNumber(), METHOD_NAME, 
			  pUserName, pIPAddress, 
			  owningService, 
			  "HITACHI_AffectedJobElementStorageVolume",
			  "HITACHI_ReplicationCSOwningJobElement", 
			  null);
		this.registeredCallback = false;
		if (2 != synchronizationDNs.length) {
			throw new WBEMException("Must pass in a non-null DeviceNumber array");
		}

		this.jobDone = false;
		// Registered at construction so the SNAPSHOT deletion can be caught during the
		// transaction. processResult always unregisters it.
		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.SNAPSHOT, this, null);
		this.registeredCallback = true;
		this.setCallback(this);
		// set the action item
		this.setActionItem(synchronizationDNs);
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// do nothing
	}


	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// A snapshot deletion marks the job done only when both PVol and SVol match this job's
		// pair, compared as DeviceNumber strings.
		SnapshotInfo si = (SnapshotInfo) pObj;
		DeviceNumber[] actionDNs = (DeviceNumber[]) this.getActionItem();
		DeviceNumber jobPVol = actionDNs[0];
		DeviceNumber jobSVol = actionDNs[1];
		mLogger.log(Level.FINE, "ModifyElementReplica Check if pVol, {0}, matches the pVol, {1}, this job ({2}) wants",
				new Object[] {si.getPVolDNString() , jobPVol.getDNAsString(), this.getJobID()});
		if (si.getPVolDNString().equals(jobPVol.getDNAsString())) {
			// if this is the same clone then we will have a PVol match
			mLogger.log(Level.FINE, 
					"Check if updated cached sVol, {0}, matches the sVol, {1} this job ({2}) wants",
					new Object[] {si.getSVolDNString() , jobSVol.getDNAsString(), this.getJobID()});
			if (si.getSVolDNString().equals(jobSVol.getDNAsString())) {
				// if this is the same svol then this is the pair we are interested in
				mLogger.log(Level.FINE, "Job {0}: cache has been updated.", 
						this.getJobID());
				this.jobDone = true;
			} else {
				mLogger.log(Level.FINE, "Job {0}: Cache change did not not match - this is OK", 
						this.getJobID());
			}
		} else {
			mLogger.log(Level.FINE, "Job {0}: pVol change did not match - this is OK", 
					this.getJobID());
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedModifyReplicaSynchronization();
	}
	
	@Override
	public void jobStateCallback(HitachiJobCallbackIF.CallBackType type) throws WBEMException {
		switch(type) {
			case BEFORE_TRANSACTION:
				this.getHitachiJobServiceObject().markServerJobStarted();
				break;
			case AFTER_TRANSACTION:
				// Verify cache has been updated
				this.processResult();
				break;
			default:
				// do nothing
				break;
		}
		// Update the client - this may trigger a bunch of CIM Indications
		if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE) {
			this.getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
		}
	}


	/**
	 * Verify that the cache reflects the synchronization change
	 */
	private void processResult() {
		WBEMException we = null;
		try {
			// Get the results out of this object to throw any exception
			Object t = this.getRMIResult();
			Robj_interface_MRCFsetQSPairInfo_OUT jobRet = 
				(Robj_interface_MRCFsetQSPairInfo_OUT)t;

			// check results to verify we got the correct type
			Robj_interface_MRCFsetQSPairMain data = 
				jobRet.getQSPairMain();
			// Any non-zero result fails the job without waiting on the cache.
			long result = data.getIResult();
			if ( result != 0) {
				String msg = "Job ," + this.getJobID() + " received error: 7005 - " + 
				result;
				mLogger.log(Level.SEVERE, msg);
				we = new WBEMException(msg);
			} else {
				// Wait up to five minutes for a cache update
				long current = System.currentTimeMillis();
				// 5 * 60 * 1000 = 300000 ms. With a check every 5 seconds, that is at most about
				// 60 polls.
				long end = current + (5 * 60 * 1000);
				while ( (false == this.jobDone) && (end > current) ) {
					try {
						Thread.sleep( 5000 );
					} catch (InterruptedException ie) {
						// we got interrupted, just keep looping - this is OK 
						mLogger.log(Level.WARNING, "While waiting for cache update an InterruptedException occurred (non-fatal)", ie);
					}
					current = System.currentTimeMillis();
				} // end while jobDone is still false and we have not timed out
				// No matching deletion in time fails the job even though the array reported
				// success.
				if ( false == jobDone ) {
					// we timed out without recieving an update 
					we = new WBEMException("Job " + this.getJobID() + " completed successfully, however; we could not detect any changes to the back end");
				}
			}
		} catch (WBEMException e) {
			we = e;
		} catch (ClassCastException cce) {
			we = new WBEMException(1, cce.toString(), null, cce);
		} catch (Throwable t) {
			we = new WBEMException(1, t.toString(), null, t);
		} finally {
			// Runs on every path, including errors, so the callback is always released when the
			// job finishes.
			if (this.registeredCallback) {
				CacheUpdater.unregisterUpdateCallback(
						CacheUpdater.CallBackType.SNAPSHOT, this, null );
			}
		}
		this.getHitachiJobServiceObject().markServerJobDone(we);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ModifyReplicaSynchronization [");
		builder.append(this.getMethodName());
		builder.append("] Parameters:\nDeviceNumbers: ");
		final DeviceNumber[] dns = (DeviceNumber[]) this.getActionItem();
		builder.append(Arrays.toString(dns));
		return builder.toString();
	}
}
