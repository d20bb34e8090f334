/*
 * Lists and looks up drive chassis instances, whose locations come from PDEVInfoEntry for each
 * managed array. enumerate adds one instance per location for each array narrowed by any expected
 * Tag. getInstance resolves the array from the Tag, takes the location part and scans the same
 * location list for an exact match. The data arguments run RMIObjectCache first and location
 * second, the reverse of the controller chassis class.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_DKUChassis: the drive chassis (DKU-00, ...) that hold the drives of the
 * managed arrays, keyed by Tag "storage system name.chassis location".
 */
public class DKUChassisInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_DKUChassis";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Tag", expectedValues)) {
				for (Iterator<String> it = PDEVInfoEntry.getDKUChassisLocations(device.getSerialNumber()); it.hasNext();) {
					// Passes the RMIObjectCache first and the location second, the order that
					// generateObjectPath validates.
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, device.getRMIObject(), it.next());
				}
			}
		});
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache and the chassis location
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// ElementName is the bare location, o[1].
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<String>("ElementName",
				CIMDataType.STRING_T, (String) o[1], false));
	}

	/**
	 * @param o
	 *            the array's RMIObjectCache and the chassis location
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class, String.class }, o, CLASS_NAME);
		// Tag joins the storage system name and the location with a dot; SYS and L give SYS.L.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "Tag", ((RMIObjectCache) o[0])
				.getSMISMappingContainer().getStorageSystemName() + "." + o[1]);
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		return Instances.get(op, () -> {
			String location = Instances.keyEnd(device, op, "Tag");
			// A missing location part goes straight to null, with no scan.
			if (null != location) {
				// Scans a fresh iterator linearly; the first location that equals the key exactly,
				// case included, builds the instance.
				for (Iterator<String> it = PDEVInfoEntry.getDKUChassisLocations(device.getSerialNumber()); it.hasNext();) {
					if (it.next().equals(location)) {
						return generateInstance(op, propertyList, device.getRMIObject(), location);
					}
				}
			}
			// With no match the result is null, so the lookup reports no instance.
			return null;
		});
	}
}
