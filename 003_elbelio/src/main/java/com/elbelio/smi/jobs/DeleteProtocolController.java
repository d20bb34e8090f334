/*
 * Holds what a DeleteProtocolController job needs: the host group or iSCSI target to delete,
 * whether to delete volumes too, and the return value for the caller. Unlike the creation jobs, it
 * registers no callback and overrides no action item. The work is left to the object from
 * getCoalescableObject. The return value starts at zero until setRetVal changes it.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;

/**
 * The DeleteProtocolController job: deletes a host group (or an iSCSI target) with its LU paths
 * and, when asked, the volumes that only those paths reached. Its return value is the method's:
 * 0, 4096 when a volume was kept, or the error.
 */
public class DeleteProtocolController extends AbstractJobImpl {

	private final PortandHostGroupInfo mHostGroup;

	private final ISCSITargetPort.ISCSITarget mTarget;

	private final boolean mDeleteVols;

	/**
	 * The field is volatile, so a value set through setRetVal on one thread is seen by a thread
	 * reading getRetVal. It starts at UINT32_ZED.
	 */
	private volatile UnsignedInteger32 mRetVal = ProviderConstants.UINT32_ZED;

	/**
	 * @param pUserName
	 *            the user asking
	 * @param pIPAddress
	 *            the user's host
	 * @param pOwningService
	 *            the service that owns the job
	 * @param pHostGroup
	 *            the host group, or null for an iSCSI target
	 * @param pTarget
	 *            the iSCSI target when there is no host group
	 * @param pDeleteVols
	 *            true to delete the volumes too
	 */
	public DeleteProtocolController(final String pUserName, final String pIPAddress, final CIMObjectPath pOwningService,
			final PortandHostGroupInfo pHostGroup, final ISCSITargetPort.ISCSITarget pTarget, final boolean pDeleteVols) {
		// Whichever of the two arguments is non-null supplies the serial number and becomes the
		// action item. With both null, the constructor throws a NullPointerException before any
		// field is set. When both are given, the host group is used here, though both fields are
		// kept.
		super((pHostGroup != null ? pHostGroup : pTarget).getSerialNumber(), "DeleteProtocolController", pUserName,
				pIPAddress, pOwningService, "HITACHI_AffectedJobElementSCSIProtocolController", "HITACHI_ControllerCSOwningJobElement",
				pHostGroup != null ? pHostGroup : pTarget);
		mHostGroup = pHostGroup;
		mTarget = pTarget;
		mDeleteVols = pDeleteVols;
	}

	@Override
	protected Coalescable getCoalescableObject() {
		return new CoalescedDeleteProtocolController();
	}

	/**
	 * @return the host group, or null
	 */
	public PortandHostGroupInfo getHostGroup() {
		return mHostGroup;
	}

	/**
	 * @return the iSCSI target, or null
	 */
	public ISCSITargetPort.ISCSITarget getiSCSITarget() {
		return mTarget;
	}

	/**
	 * @return true to delete the volumes too
	 */
	public boolean isDeleteVols() {
		return mDeleteVols;
	}

	/**
	 * @return the method's return value
	 */
	public UnsignedInteger32 getRetVal() {
		return mRetVal;
	}

	/**
	 * @param pRetVal
	 *            the method's return value
	 */
	public void setRetVal(final UnsignedInteger32 pRetVal) {
		mRetVal = pRetVal;
	}

	@Override
	public String toString() {
		return "DeleteProtocolController [" + getActionItem() + ", deleteVols=" + mDeleteVols + "]";
	}
}
