/*
 * The search calls returnItem once for each iSCSI port. The port must be on the expected
 * controller. Each of its targets is then checked against the target ID and client type, and each
 * of the target's remote names against the expected name. Every surviving target and name pair
 * becomes one result through addResult. A null expected value lets everything through.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMObjectPath;

/**
 * Takes the remote iSCSI names (initiators) of the targets of the iSCSI ports of a search into an
 * enumeration: each target and name that match the expected values becomes an instance, a path
 * or a reference, made by the instrumentation from the target and the name.
 *
 * @param <E>
 *            the class of the ports
 */
public class RemoteiSCSINamesCallback<E extends ISCSITargetPort> extends IteratorCallbackIMPL<E> {

	private final String mExpClientType;
	private final String mExpHostID;
	private final String mExpCtrID;
	private final String mExpDomainID;
	private final BaseInstrumentation mInstrumentation;

	/**
	 * @param iter
	 *            the enumeration's results
	 * @param isObjectPath
	 *            true for paths, false for instances
	 * @param refInfo
	 *            the reference enumeration the results answer, or null
	 * @param op
	 *            the path that gives the results' namespace and host
	 * @param propertyList
	 *            the properties of the instances, null for all
	 * @param expClientType
	 *            the client type (of the target's host mode) a target must have, or null
	 * @param expHostID
	 *            the remote iSCSI name taken, or null for all
	 * @param expCtrID
	 *            the controller a target's port must be on, or null
	 * @param expDomainID
	 *            the target ID, or null for all
	 * @param instrumentation
	 *            the instrumentation that makes the results
	 */
	public RemoteiSCSINamesCallback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, String[] propertyList, String expClientType, String expHostID, String expCtrID,
			String expDomainID, BaseInstrumentation instrumentation) {
		super(iter, isObjectPath, refInfo, op, propertyList);
		mExpClientType = expClientType;
		mExpHostID = expHostID;
		mExpCtrID = expCtrID;
		mExpDomainID = expDomainID;
		mInstrumentation = instrumentation;
	}

	@Override
	public boolean returnItem(E item) {
		// Once the results are closed, nothing is added and false is returned.
		if (mIter.isClosed()) {
			return false;
		}
		try {
			// The controller is looked up from the port ID narrowed to short and compared as a
			// decimal string with the expected controller.
			if (null == mExpCtrID || mExpCtrID.equals(String.valueOf(PortandHostGroupInfo.getCtrIDUsingPortID((short) item
					.getPortId(), item.getSerialNumber())))) {
				for (ISCSITargetPort.ISCSITarget target : item.getTargets()) {
					// The target ID is compared as a string, so an expected "3" matches target 3.
					// The client type comes from the host mode ID narrowed to a byte.
					if ((null == mExpDomainID || mExpDomainID.equals(String.valueOf(target.getId())))
							&& (null == mExpClientType || mExpClientType.equals(PortandHostGroupInfo
									.setClientType((byte) target.getHostModeID())))) {
						for (ISCSITargetPort.RemoteiSCSIName name : target.getRemoteNames()) {
							// Names match without regard to case. The same name under two matching
							// targets gives two results.
							if (null == mExpHostID || mExpHostID.equalsIgnoreCase(name.getName())) {
								addResult(mInstrumentation, target, name.getName());
							}
						}
					}
				}
			}
		} catch (Throwable thrown) {
			fail(thrown);
			return false;
		}
		return true;
	}
}
