/*
 * Sets guard bits and retention terms on volumes as jobs that can be sent together. Each job keeps
 * its volume, guard byte and term, and sets its extent's path as the affected element when it is
 * built. The anonymous Coalescable puts one guard object per job into an array and wraps the whole
 * array in a single input object. It then queues that object as a request of one item before
 * apply2 sends it.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDsetGuardRetention;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_IN;

/**
 * The Protect job: sets a volume's guard (data retention) and its retention term on the array.
 */
public class Protect extends AbstractJobImpl {

	private final DeviceNumber mVolume;

	private final byte mGuard;

	private final int mRetention;

	/**
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pVolume
	 *            the volume
	 * @param pGuard
	 *            its new guard bits
	 * @param pRetention
	 *            its retention term in days
	 * @param pExtent
	 *            the path of its extent
	 */
	public Protect(final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService, final DeviceNumber pVolume, final byte pGuard,
			final int pRetention, final CIMObjectPath pExtent) {
		super(pVolume.getSerialNumber(), "Protect", pUserName, pIPAddress, pOwningService, "HITACHI_AffectedJobElementLDEVExtent",
				"HITACHI_ProtectionSOwningJobElement", pVolume);
		mVolume = pVolume;
		mGuard = pGuard;
		mRetention = pRetention;
		setAffectedElements(new CIMObjectPath[] { pExtent });
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new Coalescable() {
			@Override
			protected void executeJob(final List<AbstractJobImpl> jobs) throws WBEMException {
				setAbstractJobImpls(jobs);
				createConcreteJobFromAbstractJobs();
				markServerJobStarted(0);
				RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
				// The array is sized to the job count and filled in job order. With three jobs,
				// guards[0] to guards[2] hold their volumes, while the request list still has one
				// element.
				Robj_interface_ODGDsetGuardRetention[] guards = new Robj_interface_ODGDsetGuardRetention[jobs.size()];
				LinkedList<Robj_interface_ODGDsetGuardRetention_IN> request = new LinkedList<Robj_interface_ODGDsetGuardRetention_IN>();
				try {
					for (int i = 0; i < guards.length; i++) {
						Protect protect = (Protect) jobs.get(i);
						guards[i] = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION);
						// Each volume is addressed by its LDKC, CU and LDEV numbers taken from the
						// DeviceNumber.
						guards[i].setLDEVIndex(protect.mVolume.getLdkc(), protect.mVolume.getCu(), protect.mVolume.getLdev());
						guards[i].setByGuard(protect.mGuard);
						guards[i].setIRetentionTerm(protect.mRetention);
					}
					// The input object is made after the loop, so the whole array goes into it at
					// once.
					Robj_interface_ODGDsetGuardRetention_IN in = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ODGDSETGUARDRETENTION_IN);
					in.setObjGuardRetention(guards);
					request.add(in);
				} catch (Exception e) {
					// A failure, including a ClassCastException on a job of another kind, is
					// wrapped as CIM_ERR_FAILED, and nothing is queued.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error making the guard request: " + e, null, e);
				}
				setItemQueue(request);
				apply2(true);
			}
		};
	}

	@Override
	public String toString() {
		return "Protect [volume=" + mVolume.getDNAsString() + ", guard=" + mGuard + ", retention=" + mRetention + "]";
	}
}
