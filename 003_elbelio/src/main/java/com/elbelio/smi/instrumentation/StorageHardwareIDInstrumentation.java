/*
 * Lists and looks up the host WWNs and iSCSI names that each managed array knows. enumerate reads
 * optional Included and Excluded lists from the expected values. It asks the StorageHardwareIDs
 * singleton for each device's IDs and passes the device's RMI object and the ID to Instances.add
 * as a pair. generateObjectPath turns the pair into the InstanceID "system name.ID". getInstance
 * strips that prefix with keyEnd and confirms the ID through isIDCreated before building the
 * instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_StorageHardwareID: the host WWNs and iSCSI names that the managed
 * arrays know (in host groups, or created and not yet assigned), keyed by InstanceID "storage
 * system name.ID".
 */
public class StorageHardwareIDInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_StorageHardwareID";

	/**
	 * Adds the IDs; with expected values, those of the array of SystemName, among Included and
	 * not among Excluded when they are given.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Unchecked casts: a value of another type throws ClassCastException, which
			// Instances.enumerate reports as CIM_ERR_FAILED. A missing key simply gives null.
			ArrayList<String> included = null == expectedValues ? null : (ArrayList<String>) expectedValues.get("Included");
			ArrayList<String> excluded = null == expectedValues ? null : (ArrayList<String>) expectedValues.get("Excluded");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {
					"SystemName", "InstanceID" })) {
				for (String id : StorageHardwareIDs.getStorageHardwareIDs().getAllStorageHardwareIDs(device, null, null, null,
						null, null, included, excluded)) {
					// Two arguments, in the order that generateObjectPath validates: the
					// RMIObjectCache, then the ID string.
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, device.getRMIObject(), id);
				}
			}
		});
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache and the ID
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		String id = (String) o[1];
		// An ID that isStorageHardwareIDs.isIDiSCSIName accepts gets CPV_iSCSIIDTYPE; any other ID
		// gets CPV_IDTYPE.
		UnsignedInteger16 type = StorageHardwareIDs.isIDiSCSIName(id) ? StorageHardwareIDs.CPV_iSCSIIDTYPE
				: StorageHardwareIDs.CPV_IDTYPE;
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("StorageID", CIMDataType.STRING_T, id, false),
				new CIMProperty<UnsignedInteger16>("IDType", CIMDataType.UINT16_T, type, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, StorageHardwareIDs.getStorageHardwareIDs()
						.getWWNNickName(id), false));
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache and the ID
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class, String.class }, o, CLASS_NAME);
		// Storage system "S1" and ID "A" give "S1.A".
		return Instances.path(op, CLASS_NAME, "InstanceID", ((RMIObjectCache) o[0]).getSMISMappingContainer()
				.getStorageSystemName() + "." + o[1]);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		return Instances.get(op, () -> {
			// Only the array prefix is removed, so an ID containing dots stays whole: "S1.a.b"
			// gives "a.b".
			String id = Instances.keyEnd(device, op, "InstanceID");
			// The ID must be one the array knows; otherwise, or when the prefix names another
			// array, the lookup ends in not found.
			if (null != id && StorageHardwareIDs.getStorageHardwareIDs().isIDCreated(device, id)) {
				return generateInstance(op, propertyList, device.getRMIObject(), id);
			}
			return null;
		});
	}
}
