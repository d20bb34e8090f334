/*
 * The search calls returnItem once for each volume; matches filters it and addResult turns it into
 * the enumeration's result. The filters run in order: DeviceID and Usage, then membership in the
 * array group, then the volume type. A null expected value or group skips that filter.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

/**
 * Takes the volumes (LDEVs) of a search that match the expected values into a HITACHI_StorageVolume
 * enumeration: as instances, paths or references, made by the volume's instrumentation.
 *
 * @param <E>
 *            the class of the volumes
 */
public class StorageVolumeCallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

	private final String mExpDeviceID;
	private final UnsignedInteger16 mExpUsage;
	private final ChassisArrayGroup mArrayGroup;
	private final VolumeTypeEnum mVolumeType;
	private final BaseInstrumentation mInstrumentation;

	/**
	 * @param iter
	 *            the enumeration's results
	 * @param isObjectPath
	 *            true for paths, false for instances
	 * @param refInfo
	 *            the reference enumeration the volumes answer, or null
	 * @param op
	 *            the path that gives the results' namespace and host
	 * @param propertyList
	 *            the properties of the instances, null for all
	 * @param expDeviceID
	 *            the DeviceID a volume must have, or null
	 * @param expInstID
	 *            the InstanceID of the array group that cag is, or null
	 * @param expUsage
	 *            the Usage a volume must have, or null
	 * @param cag
	 *            the array group that must hold a volume, or null
	 * @param volumeType
	 *            the kinds of volumes taken
	 * @param instrumentation
	 *            the instrumentation that makes the results
	 */
	public StorageVolumeCallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
			CIMObjectPath op, String[] propertyList, String expDeviceID, String expInstID, UnsignedInteger16 expUsage,
			ChassisArrayGroup cag, VolumeTypeEnum volumeType, BaseInstrumentation instrumentation) {
		super(iter, isObjectPath, refInfo, op, propertyList);
		mExpDeviceID = expDeviceID;
		mExpUsage = expUsage;
		mArrayGroup = cag;
		mVolumeType = volumeType;
		mInstrumentation = instrumentation;
	}

	@Override
	public boolean returnItem(E item) {
		// Once the results are closed, nothing is added and false is returned.
		if (mIter.isClosed()) {
			return false;
		}
		try {
			if (matches(item)) {
				addResult(mInstrumentation, item);
			}
		} catch (Throwable thrown) {
			// Any throwable, thrown by matches or by addResult, goes to fail, and false is
			// returned.
			fail(thrown);
			return false;
		}
		return true;
	}

	private boolean matches(DeviceNumber dn) {
		// DeviceID matches without regard to case; Usage must be equal as an unsigned 16-bit
		// value.
		if ((null != mExpDeviceID && !mExpDeviceID.equalsIgnoreCase(dn.getDNAsString()))
				|| (null != mExpUsage && !mExpUsage.equals(dn.getUsageValue()))) {
			return false;
		}
		if (null != mArrayGroup) {
			boolean held = false;
			// Every DN of the group is compared, without stopping at the first match; a volume is
			// held when any of them equals its DN without regard to case.
			for (BaseDeviceNumber bdn : mArrayGroup.getContainedDNs()) {
				held |= dn.getDNAsString().equalsIgnoreCase(bdn.getDNAsString());
			}
			if (!held) {
				return false;
			}
		}
		// The type filter comes last. A type without a case here takes every volume.
		switch (mVolumeType) {
		case AOUVOL:
			return dn.isAOUVol();
		case QSVVOL:
			return dn.isQSVvol();
		case NON_AOUVOL:
			return !dn.isAOUVol();
		case NON_QSVVOL:
			return !dn.isQSVvol();
		case AOUVOL_OR_QSVVOL:
			return dn.isAOUVol() || dn.isQSVvol();
		default:
			return true;
		}
	}
}
