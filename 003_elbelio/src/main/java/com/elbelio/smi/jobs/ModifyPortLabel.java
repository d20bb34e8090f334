/*
 * Renames host groups on the array as jobs that can be sent together. Each job keeps its port
 * number, host group number and new name. The anonymous Coalescable builds one change object per
 * job from those fields, queues them all and applies them in one pass. The host group exists
 * already, so the affected element is set in the constructor from the path given.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ChangeHostgroup;

/**
 * The job that gives a host group (a SCSI protocol controller) a new name on the array.
 */
public class ModifyPortLabel extends AbstractJobImpl {

	private final short mPort;

	private final short mHostGroup;

	private final String mName;

	/**
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pNewName
	 *            the new name
	 * @param pElement
	 *            the protocol controller's path
	 * @param pPort
	 *            its port
	 * @param pCtrID
	 *            its controller's number
	 * @param pDomainID
	 *            its host group's number
	 */
	public ModifyPortLabel(final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService, final String pNewName,
			final CIMObjectPath pElement, final FCPort pPort, final String pCtrID, final String pDomainID) {
		super(pPort.getSerialNumber(), "ModifyInstance", pUserName, pIPAddress, pOwningService, "HITACHI_AffectedJobElementSCSIProtocolController",
				"HITACHI_ControllerCSOwningJobElement", pNewName);
		mPort = pPort.getPort();
		// The host group number is parsed from the domain ID string. A value that is not a decimal
		// short, such as "abc" or "40000", throws NumberFormatException here.
		mHostGroup = Short.parseShort(pDomainID);
		mName = pNewName;
		setAffectedElements(new CIMObjectPath[] { pElement });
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
				LinkedList<Object> changes = new LinkedList<Object>();
				try {
					for (AbstractJobImpl job : jobs) {
						// Every coalesced job must be a ModifyPortLabel. A ClassCastException here
						// is caught below like any other failure.
						ModifyPortLabel label = (ModifyPortLabel) job;
						Robj_interface_ChangeHostgroup change = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.CHANGEHOSTGROUP);
						change.setSPort(label.mPort);
						change.setSHostgroupID(label.mHostGroup);
						change.setStrHostgroupNickName(label.mName);
						changes.add(change);
					}
				} catch (Exception e) {
					// Any failure while building the changes is wrapped as CIM_ERR_FAILED, and
					// nothing is queued or applied.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error making the host group change: " + e, null, e);
				}
				// The changes are queued in job order, one per job.
				setItemQueue(changes);
				apply(true);
			}
		};
	}

	@Override
	public String toString() {
		return "ModifyPortLabel [port=" + mPort + ", hostGroup=" + mHostGroup + ", name=" + mName + "]";
	}
}
