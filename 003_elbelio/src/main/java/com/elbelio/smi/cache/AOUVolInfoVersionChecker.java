/*
 * Re-reads one array's AOU volume information whenever CacheUpdater reports a change in the
 * THIN_PROVISION branch, and passes the volumes whose information changed to the LDEV callbacks as
 * MODIFY. It lists the AOU volumes and records the text form of each volume's information. It then
 * re-caches through DeviceNumberAOUProcessor.cache and compares the text form again, volume by
 * volume. Only volumes in the list taken before the re-read are compared, and any failure is
 * logged, not thrown.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.DeviceNumberAOUProcessor;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Keeps the AOU volumes' information (their pool, used space, compression) up to date: when the
 * THIN_PROVISION version changes it reads it again, and the AOU volumes whose information changed
 * reach the LDEV callbacks as modified.
 */
public class AOUVolInfoVersionChecker extends AbstractVersionChecker {

	protected AOUVolInfoVersionChecker(final String serialNum) {
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.THIN_PROVISION, this);
	}

	@Override
	public void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, final Robj_interface_VerLeaf[] prevChildren) {
		try {
			final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(getSerialNumber());
			final CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
			DeviceNumber.getDNs(mapping.getRMIObject(), callback, (short) -1, false, VolumeTypeEnum.AOUVOL);
			final LinkedList<DeviceNumber> aouVols = callback.getReturnValue();
			// String.valueOf turns missing information into "null", so a volume that gains or
			// loses its information counts as changed; equality rests on the information's
			// toString.
			final List<String> before = new ArrayList<String>(aouVols.size());
			for (final DeviceNumber dn : aouVols) {
				before.add(String.valueOf(DeviceNumberAOUProcessor.findAOUInfo(dn)));
			}
			DeviceNumberAOUProcessor.cache(mapping);
			final List<DeviceNumber> modified = new ArrayList<DeviceNumber>();
			// Index i in before matches aouVols because both were filled by walking the same list
			// in order.
			for (int i = 0; i < aouVols.size(); i++) {
				if (!before.get(i).equals(String.valueOf(DeviceNumberAOUProcessor.findAOUInfo(aouVols.get(i))))) {
					modified.add(aouVols.get(i));
				}
			}
			mLogger.log(Level.INFO, "AOU information of {0} volumes changed on {1}", new Object[] { modified.size(), getSerialNumber() });
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV,
					modified.toArray(new DeviceNumber[modified.size()]));
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Error updating the AOU volume information of " + getSerialNumber() + ": " + t, t);
		}
	}
}
