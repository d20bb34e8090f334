/*
 * Shared base for coalesced jobs that make volumes. It hands out free LDEV numbers without giving
 * out any number twice within one request, and it builds the array's naming object for a new
 * volume. Subclasses fill elementNames with the names of the volumes they made.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

/**
 * What the coalesced jobs that create volumes share: the free LDEV numbers they take and the names
 * of the volumes they made.
 */
public abstract class CoalescedCreateModifyVolumeBase extends Coalescable {

	/** The names of the volumes made, in the order of their results. */
	protected final List<Robj_interface_RJiResourceName> elementNames = new ArrayList<Robj_interface_RJiResourceName>();

	/** The LDEV numbers taken by this job. */
	private final Set<Long> mTaken = new HashSet<Long>();

	/**
	 * Takes the lowest LDEV number of LDKC 0 that no volume has and this job has not taken.
	 *
	 * @param rmiObj
	 *            the array's connection
	 * @param emulationType
	 *            the emulation type of the new volume
	 * @return the CU and LDEV, or -1 and -1 when every number is taken
	 * @throws WBEMException
	 *             when the array's volumes can not be read
	 */
	protected short[] getCULdev(final RMIObjectCache rmiObj, final int emulationType) throws WBEMException {
		// Scans LDKC 0 in CU-then-LDEV order. For example, if CU 0 LDEV 0 and LDEV 1 are in use,
		// the first call returns {0, 2} and the next returns {0, 3}, because mTaken excludes the
		// number already handed out even though the array has no volume on it yet.
		for (int cu = 0; cu < 256; cu++) {
			for (int ldev = 0; ldev < 256; ldev++) {
				long dn = BaseDeviceNumber.makeUniqueDN(0, cu, ldev);
				if (!mTaken.contains(dn) && null == DeviceNumber.find(Long.toString(dn), rmiObj)) {
					mTaken.add(dn);
					return new short[] { (short) cu, (short) ldev };
				}
			}
		}
		// Reached only after all 65,536 numbers of the two loops were tried.
		return new short[] { -1, -1 };
	}

	/**
	 * @param helper
	 *            the helper of the array
	 * @param cu
	 *            the new volume's CU
	 * @param ldev
	 *            its LDEV number
	 * @param elementName
	 *            its name
	 * @return the array's object naming it
	 * @throws WBEMException
	 *             when the object can not be made
	 */
	protected Robj_interface_RJiResourceName getResourceNameRMIObject(final SetResourceNameHelper helper, final short cu, final short ldev,
			final String elementName) throws WBEMException {
		// The same unique device number as in getCULdev, turned into a string, names the LDEV to
		// the helper.
		return helper.getResourceNameRMIobject(new ElementNameData(Long.toString(BaseDeviceNumber.makeUniqueDN(0, cu, ldev)),
				getDeviceSerialNumber(), SetResourceNameHelper.ResourceType.LDEV, elementName));
	}
}
