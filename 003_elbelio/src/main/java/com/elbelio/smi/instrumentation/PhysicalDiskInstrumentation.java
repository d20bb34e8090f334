/*
 * Lists and looks up the physical drives of the managed arrays. enumerate asks
 * PDEVInfoEntry.getPDEVInfoEntry to fill a CommonClassAsList for each device, optionally narrowed
 * by ChassisLocation, and hands each entry to Instances.add. The entry's serial number selects the
 * storage system name for the Tag, and its device ID ends the Tag. getInstance uses
 * PDEVInfoEntry.parseTag to split the Tag into a system name and two numeric IDs. It then checks
 * the name against the resolved array and passes the IDs to PDEVInfoEntry.find.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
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
 * The instances of HITACHI_PhysicalDisk: the physical drives (PDEVs) of the managed arrays, keyed
 * by Tag "storage system name.device ID".
 */
public class PhysicalDiskInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_PhysicalDisk";

	/**
	 * Adds the drives; with expected values, those of the drive box given by ChassisLocation.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// Read once before the loop. It is null when there are no expected values or no
			// ChassisLocation, and it is passed on unchanged either way.
			String location = null == expectedValues ? null : (String) expectedValues.get("ChassisLocation");
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Tag", expectedValues)) {
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				// location is the only value taken from expectedValues here; the other arguments
				// are fixed.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, -1, -1, location, -1, -1);
				for (PDEVInfoEntry entry : callback.getReturnValue()) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, entry);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		// ElementName repeats the device ID from the Tag, Model is the drive kind, SerialNumber is
		// the drive's serial, and Manufacturer is a constant.
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, entry.getDeviceID(), false),
				new CIMProperty<String>("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
				new CIMProperty<String>("Model", CIMDataType.STRING_T, entry.getHddKind(), false),
				new CIMProperty<String>("SerialNumber", CIMDataType.STRING_T, entry.getHddSerial(), false));
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { PDEVInfoEntry.class }, o, CLASS_NAME);
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		// Tag is the storage system name for the entry's serial number, a dot and its device ID,
		// so drives of different arrays never share a Tag.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "Tag", RMIObjectMapping.getRMIObjectMapping(
				entry.getSerialNumber()).getStorageSystemName() + "." + entry.getDeviceID());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
		return Instances.get(op, () -> {
			String[] sysName = new String[1];
			// sysName is a one-element array that parseTag fills as an extra result. A null return
			// means the Tag could not be split.
			int[] ids = PDEVInfoEntry.parseTag((String) op.getKeyValue("Tag"), sysName);
			// The system name taken from the Tag must equal the resolved array's name, so a Tag
			// naming another array gives not found.
			if (null != ids && device.getStorageSystemName().equals(sysName[0])) {
				PDEVInfoEntry entry = PDEVInfoEntry.find(device.getRMIObject(), ids[0], ids[1]);
				if (null != entry) {
					return generateInstance(op, propertyList, entry);
				}
			}
			// Unparseable Tag, another array or an unknown drive all end here as
			// CIM_ERR_NOT_FOUND.
			return null;
		});
	}
}
