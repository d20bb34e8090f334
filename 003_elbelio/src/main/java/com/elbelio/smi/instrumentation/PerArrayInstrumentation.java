/*
 * Base for the CIM classes with exactly one instance per managed array. A subclass passes its
 * class name and instance name to the constructor. enumerate hands each managed device's RMI
 * object to Instances.add. generateObjectPath turns that RMIObjectCache into the InstanceID
 * "system name.name", and generateInstance adds ElementName. getInstance resolves the array from
 * InstanceID and accepts the path only when keyEnd yields exactly the instance name.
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
import javax.wbem.WBEMException;

/**
 * A class of which each managed array has one instance, made of the array's RMIObjectCache and
 * keyed by InstanceID "storage system name.name of the instance".
 */
abstract class PerArrayInstrumentation extends BaseInstrumentation {

	private final String mClassName;

	/**
	 * Used both as the InstanceID suffix and as ElementName; getInstance matches the suffix
	 * against it exactly.
	 */
	private final String mName;

	/**
	 * @param className
	 *            the CIM class
	 * @param name
	 *            the name of each array's instance, the end of its InstanceID and its ElementName
	 */
	PerArrayInstrumentation(String className, String name) {
		mClassName = className;
		mName = name;
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] {
					"InstanceID", "SystemName" })) {
				// The RMI object is the single argument that generateObjectPath checks against
				// RMIObjectCache.
				Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, device.getRMIObject());
			}
		});
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, mName, false));
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, o, mClassName);
		// For storage system "S1" and name "X", InstanceID is "S1.X".
		return Instances.path(op, mClassName, "InstanceID", ((RMIObjectCache) o[0]).getSMISMappingContainer()
				.getStorageSystemName() + "." + mName);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		return Instances.get(op, () -> {
			// On array S1 with name X, "S1.X" matches. "S2.X" and "S1.Y" do not, because keyEnd
			// returns null or "Y", and the lookup then ends in not found.
			if (mName.equals(Instances.keyEnd(device, op, "InstanceID"))) {
				return generateInstance(op, propertyList, device.getRMIObject());
			}
			return null;
		});
	}
}
