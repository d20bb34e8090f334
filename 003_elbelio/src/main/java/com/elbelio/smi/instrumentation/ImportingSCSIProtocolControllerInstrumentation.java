/*
 * Publishes one importing protocol-controller instance per managed array. Instances differ only by
 * SystemName, because DeviceID is always the constant "Importing". enumerate and getInstance both
 * pass the array's RMI object to generateInstance. generateInstance builds the path through
 * generateObjectPath and adds a fixed ElementName. generateObjectPath rejects any argument that is
 * not a single RMIObjectCache.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_ImportingSCSIProtocolController: one for each managed array, the
 * controller through which it imports external volumes over its external ports.
 */
public class ImportingSCSIProtocolControllerInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_ImportingSCSIProtocolController";

	/**
	 * Every array's instance shares this DeviceID, and getInstance rejects any path that carries a
	 * different one.
	 */
	private static final String DEVICE_ID = "Importing";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, device.getRMIObject());
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// ElementName is the class name itself, so it is the same on every array.
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, CLASS_NAME, false));
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, o, CLASS_NAME);
		// SystemName is the bare storage system name with no ".controller" suffix, so it names the
		// whole array.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "DeviceID", DEVICE_ID, "SystemCreationClassName",
				"HITACHI_StorageSystem", "SystemName", ((RMIObjectCache) o[0]).getSMISMappingContainer().getStorageSystemName());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		return Instances.get(op, () -> {
			// Both keys must match. equals is called on the known values, so a missing key gives
			// false and ends in not found, never a NullPointerException.
			if (DEVICE_ID.equals(op.getKeyValue("DeviceID")) && device.getStorageSystemName().equals(op.getKeyValue("SystemName"))) {
				return generateInstance(op, propertyList, device.getRMIObject());
			}
			return null;
		});
	}
}
