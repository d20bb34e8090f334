/*
 * Lists and looks up controller chassis instances. enumerate walks the managed arrays narrowed by
 * any expected Tag, takes each array's DKC IDs from ChassisInfo and adds one instance per ID.
 * getInstance resolves the array from the Tag, checks the ID with ChassisInfo and builds the
 * instance. Both paths build through generateInstance, which takes the chassis ID first and the
 * array's RMIObjectCache second.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_DKCChassis: the controller chassis (DKC-0, ...) of the managed arrays
 * that hold processor blades, keyed by Tag "storage system name.chassis ID".
 */
public class DKCChassisInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_DKCChassis";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Tag", expectedValues)) {
				for (String chassisID : ChassisInfo.getChassisInfo(device.getSerialNumber()).getDKCIDs()) {
					// Passes the chassis ID first and the RMIObjectCache second, the order that
					// generateObjectPath validates.
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, chassisID, device.getRMIObject());
				}
			}
		});
	}

	/**
	 * @param o
	 *            the chassis ID and the array's RMIObjectCache
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// ElementName holds the bare chassis ID, without the system-name prefix that the Tag key
		// carries.
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, (String) o[0], false));
	}

	/**
	 * @param o
	 *            the chassis ID and the array's RMIObjectCache
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { String.class, RMIObjectCache.class }, o, CLASS_NAME);
		// Tag is the storage system name, a dot and the chassis ID; system name SYS and chassis C
		// give SYS.C.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "Tag", ((RMIObjectCache) o[1])
				.getSMISMappingContainer().getStorageSystemName() + "." + o[0]);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		return Instances.get(op, () -> {
			String chassisID = Instances.keyEnd(device, op, "Tag");
			// Only an ID that ChassisInfo accepts as a DKC location yields an instance; otherwise
			// null goes back to Instances.get as no such instance.
			if (ChassisInfo.getChassisInfo(device.getSerialNumber()).isValidDKCLocation(chassisID)) {
				return generateInstance(op, propertyList, chassisID, device.getRMIObject());
			}
			return null;
		});
	}
}
