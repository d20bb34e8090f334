/*
 * Builds CIM composite extent instances for thin provisioning volumes. enumerate lists each
 * selected device's AOU volumes, keeps those that pass isComposite and, when a DeviceID is
 * expected, only the matching one. getInstance looks up the DeviceID and also requires SystemName
 * to equal the device's storage system name. Both paths go through generateObjectPath, which ties
 * each extent to its storage system by four keys.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_ThinProvisioningVolumeCompositeExtent: the composite extent of each thin
 * provisioning (AOU) volume of the managed arrays that is built of LUSE elements, keyed by the
 * volume's DeviceID.
 */
public class ThinProvisioningVolumeCompositeExtentInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_ThinProvisioningVolumeCompositeExtent";

	/**
	 * Adds the extents; with expected values, the one of DeviceID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Kept as Object and compared with equals against the volume's string form, so a
			// non-string value never matches.
			Object deviceID = null == expectedValues ? null : expectedValues.get("DeviceID");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
				// Asks the device for its AOU volumes, collected into callback.
				DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.AOUVOL);
				for (DeviceNumber dn : callback.getReturnValue()) {
					// With no DeviceID expected, every composite volume is added.
					if (isComposite(dn) && (null == deviceID || deviceID.equals(dn.getDNAsString()))) {
						Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, dn);
					}
				}
			}
		});
	}

	/**
	 * Shared by enumerate and getInstance so both accept the same volumes. It returns false for
	 * null, for non-AOU volumes and for a LUSE element count of 0.
	 */
	private static boolean isComposite(DeviceNumber dn) {
		return null != dn && dn.isAOUVol() && 0 != dn.getSLUSEElmCount();
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		DeviceNumber dn = (DeviceNumber) o[0];
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, dn.getDNAsString(), false));
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { DeviceNumber.class }, o, CLASS_NAME);
		DeviceNumber dn = (DeviceNumber) o[0];
		// DeviceID is the volume's string form, and SystemName is the storage system name found
		// through the volume's serial number.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "DeviceID", dn.getDNAsString(),
				"SystemCreationClassName", "HITACHI_StorageSystem", "SystemName", RMIObjectMapping.getRMIObjectMapping(
						dn.getSerialNumber()).getStorageSystemName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		return Instances.get(op, () -> {
			String deviceID = (String) op.getKeyValue("DeviceID");
			// A missing DeviceID key skips the lookup, and isComposite then rejects the null.
			DeviceNumber dn = null == deviceID ? null : DeviceNumber.find(deviceID, true, device.getRMIObject());
			// SystemName is compared case-sensitively here, unlike the storage system lookup.
			if (isComposite(dn) && device.getStorageSystemName().equals(op.getKeyValue("SystemName"))) {
				return generateInstance(op, propertyList, dn);
			}
			return null;
		});
	}
}
