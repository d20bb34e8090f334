/*
 * Builds the disk-drive view association for each physical-device entry (PDEVInfoEntry) of a
 * managed storage system, as a reference, an object path or a full instance. The storage system
 * name always comes from RMIObjectMapping, looked up by the entry's serial number. enumerate picks
 * the devices, gathers their entries and hands each one to generateObjectPath or generateInstance.
 * generateInstance starts from the four DD-prefixed keys that generateObjectPath builds. It then
 * appends flattened properties of the extent, drive, physical disk and software identity under the
 * SE, DD, PP and SI prefixes. getInstance rebuilds one entry from the DDDeviceID key and reuses
 * generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DiskDriveStatus;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for the HITACHI_DiskDriveView association.
 * 
 */
public class DiskDriveViewInstrumentation extends BaseInstrumentation {

	/**
	 * Adds dependent DiskDrive properties to the passed ArrayList props.
	 * @param entry - PDEVInfoEntry to retrieve dependent properties from.
	 * @param props - List of CIMProperties being generated for this instance.
	 */
	private void addDiskDriveProps(PDEVInfoEntry entry, ArrayList<CIMProperty<?>> props) {
		// DDName reuses the entry's device ID, so it always equals the DDDeviceID key;
		// DDLocationIndicator is always sent as null.
		props.add(new CIMProperty(
				"DDName", CIMDataType.STRING_T, entry.getDeviceID(), false));
		props.add(new CIMProperty(
				"DDLocationIndicator", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty(
				"DDDiskType", CIMDataType.UINT16_T, DiskDriveInstrumentation.getDiskTypeAsUINT16(entry), false));
		props.add(new CIMProperty(
				"DDFormFactor", CIMDataType.UINT16_T, DiskDriveInstrumentation.getFormFactorAsUINT16(entry), false));
		props.add(new CIMProperty(
				"DDEncryption", CIMDataType.UINT16_T, DiskDriveInstrumentation.getEncryptionAsUINT16(entry), false));
		// Only the operational status code of the mapped drive status is used here, wrapped in a
		// one-element array.
		DiskDriveStatus status = DiskDriveStatus.getStatus(entry.getHddStatus());
		props.add(new CIMProperty(
				"DDOperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(status.getOpStatus())}, false));
	}
	/**
	 * Adds dependent PhysicalDisk properties to the passed ArrayList props.
	 * @param entry - PDEVInfoEntry to retrieve dependent properties from.
	 * @param props - List of CIMProperties being generated for this instance.
	 * @throws Exception 
	 */
	private void addPhysicalDiskProps(PDEVInfoEntry entry, ArrayList<CIMProperty<?>> props) throws Exception {
		// The tag joins the storage system name and the device ID with a dot, so system SYS and
		// device D1 give "SYS.D1"; addSoftwareIdentityProps builds the same string, so PPTag and
		// SIInstanceID match for every entry.
		String tag = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName()+"."+entry.getDeviceID();
		String model = entry.getHddKind();
		// Nothing assigns the part number, so PPPartNumber is always null.
		String partNum = null;
		String serialNum = entry.getHddSerial();
		props.add(new CIMProperty(
				"PPCreationClassName", CIMDataType.STRING_T, "HITACHI_PhysicalDisk", false));
		props.add(new CIMProperty(
				"PPTag", CIMDataType.STRING_T, tag, false));
		props.add(new CIMProperty(
				"PPManufacturer", CIMDataType.STRING_T, "HITACHI", false));
		props.add(new CIMProperty(
				"PPModel", CIMDataType.STRING_T, model, false));
		props.add(new CIMProperty(
				"PPSerialNumber", CIMDataType.STRING_T, serialNum, false));
		props.add(new CIMProperty(
				"PPPartNumber", CIMDataType.STRING_T, partNum, false));
	}
	/**
	 * Adds dependent SoftwareIdentity properties to the passed ArrayList props.
	 * @param entry - PDEVInfoEntry to retrieve dependent properties from.
	 * @param props - List of CIMProperties being generated for this instance.
	 * @throws Exception 
	 */
	private void addSoftwareIdentityProps(PDEVInfoEntry entry, ArrayList<CIMProperty<?>> props) throws Exception {
		String instanceID = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName()+"."+entry.getDeviceID();
		props.add(new CIMProperty(
				"SIInstanceID", CIMDataType.STRING_T, instanceID, false));
		// The version string is the constant "0", and the four numeric version parts are all null.
		props.add(new CIMProperty(
				"SIVersionString", CIMDataType.STRING_T, "0", false));
		props.add(new CIMProperty(
				"SIManufacturer", CIMDataType.STRING_T, "HITACHI", false));
		props.add(new CIMProperty(
				"SIBuildNumber", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty(
				"SIMajorVersion", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty(
				"SIRevisionNumber", CIMDataType.UINT16_T, null, false));
		props.add(new CIMProperty(
				"SIMinorVersion", CIMDataType.UINT16_T, null, false));
	}

	/**
	 * Adds dependent StorageExtent properties to the passed ArrayList props.
	 * @param entry - PDEVInfoEntry to retrieve dependent properties from.
	 * @param props - List of CIMProperties being generated for this instance.
	 * @throws Exception 
	 */
	private void addStorageExtentProps(PDEVInfoEntry entry, ArrayList<CIMProperty<?>> props) throws Exception {
		// The capacity in blocks is passed through its decimal string form into UnsignedInteger64;
		// the same value fills both NumberOfBlocks and ConsumableBlocks, alongside the constant
		// block size.
		UnsignedInteger64 cpvDiskCap = new UnsignedInteger64(String.valueOf(entry.getCapacityInBlocks()));
		props.add(new CIMProperty(
				"SESystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", false));
		props.add(new CIMProperty(
				"SESystemName", CIMDataType.STRING_T, RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName(), false));
		props.add(new CIMProperty(
				"SECreationClassName", CIMDataType.STRING_T, "HITACHI_DiskExtent", false));
		props.add(new CIMProperty(
				"SEDeviceID", CIMDataType.STRING_T, entry.getDeviceID(), false));
		props.add(new CIMProperty(
				"SEBlockSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_512, false));
		props.add(new CIMProperty(
				"SENumberOfBlocks", CIMDataType.UINT64_T, cpvDiskCap, false));
		props.add(new CIMProperty(
				"SEConsumableBlocks", CIMDataType.UINT64_T, cpvDiskCap, false));
		props.add(new CIMProperty(
				"SEExtentStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_SIX}, false));
		// SEOperationalStatus is the constant OK whatever the drive reports, unlike
		// DDOperationalStatus, which follows the HDD status.
		props.add(new CIMProperty(
				"SEOperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())}, false));
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Both device numbers stay -1 unless the expected values hold them, and they are
			// passed to the entry lookup as they are.
			int expCDevNum = -1;
			int expRDevNum = -1;
			String chassis = null;
			List<RMIObjectMapping> devices;
			String sysName;
			
			// With expected values, exactly one device is resolved. DDSystemName is tried first
			// and also supplies the chassis filter through getEndString; SystemName is the
			// fallback and leaves chassis null. If neither key is given, the enumeration fails.
			if (null != expectedValues) {
				Integer iCDevNum = (Integer)expectedValues.get("CDevNum");
				if (null != iCDevNum)
					expCDevNum = iCDevNum;

				Integer iRDevNum = (Integer)expectedValues.get("RDevNum");
				if (null != iRDevNum)
					expRDevNum = iRDevNum;

				sysName = (String)expectedValues.get("DDSystemName");
				if (null != sysName)
					chassis = ProviderLibs.getEndString(sysName);
				else {
					sysName = (String)expectedValues.get("SystemName");
					if (null == sysName)
						throw new WBEMException("Could not find device: "+sysName);
				}

				// The serial is cut from the system name and mapped to a device; an unknown serial
				// ends the enumeration with a not-found message.
				String serial = ProviderLibs.getSerialFromString(sysName);
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
				if (null == device)
					throw new WBEMException("Could not find device: "+sysName);
				devices = new ArrayList<RMIObjectMapping>(1);
				devices.add(device);
			} else {
				// Without expected values, the device list comes from the DDSystemName key of the
				// request path.
				devices = ProviderLibs.getManagedDevices(op, "DDSystemName", expectedValues);
			}
			// Per RMIObject
			for (RMIObjectMapping device : devices) {
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				// The lookup fills the callback list with the entries that match the device
				// numbers and chassis; the two trailing -1 arguments are passed unchanged.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum, chassis,-1,-1);
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				// Enumerate all the arrays for its entries
				for (PDEVInfoEntry pdev : pdevs) {
					// Three return types - reference, objectpath, instance
					if (null != refInfo) {
						// refInfo wins over isObjectPath, so a reference request never emits plain
						// paths or instances.
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
					} else if (isObjectPath) {
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						iter.add(retOP);
					} else {
						iter.add(generateInstance(op, propertyList, pdev));
					}
				}
			}
		} catch (WBEMException we) {
			// A failure is stored on the iterator and the iterator is closed. Any non-WBEM
			// throwable is wrapped as CIM_ERR_FAILED, so callers only ever see WBEMException.
			iter.setException(we);
			iter.close();
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: "+th, null, th);
			iter.setException(we);
			iter.close();
		} finally {
			// The iterator is marked done after success or failure, unless it is already done, so
			// consumers always see the end of the results.
			if (iter != null && !iter.isDone())
				iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
		// generateObjectPath checks that o holds a PDEVInfoEntry before the cast on the next line.
		CIMObjectPath retOP = generateObjectPath(op, o);
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		// Generate properties
		try {
			CIMProperty<?>[] keys = retOP.getKeys();
			ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
			// The four keys are copied in the order generateObjectPath creates them.
			props.add(keys[0]);
			props.add(keys[1]);
			props.add(keys[2]);
			props.add(keys[3]);
			// Fill in dependent class properties
			addStorageExtentProps(entry, props);
			addDiskDriveProps(entry, props);
			addPhysicalDiskProps(entry, props);
			addSoftwareIdentityProps(entry, props);
			// Fill in common class properties
			String ddv = "DiskDriveView";
			props.add(new CIMProperty(
					"Caption", CIMDataType.STRING_T, ddv, false));
			props.add(new CIMProperty(
					"Description", CIMDataType.STRING_T, ddv, false));
			props.add(new CIMProperty(
					"ElementName", CIMDataType.STRING_T, ddv, false));
			// filterProperties trims the result to propList.
			return (new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()]))).filterProperties(propList);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[]{PDEVInfoEntry.class}, o, "HITACHI_DiskDriveView");
		PDEVInfoEntry entry = (PDEVInfoEntry) o[0];
		String systemName = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName();
		CIMProperty<?>[] keys = new CIMProperty[] {
				new CIMProperty(								// Key
						"DDCreationClassName", CIMDataType.STRING_T, "HITACHI_DiskDrive", true),
				new CIMProperty(
						"DDDeviceID", CIMDataType.STRING_T, entry.getDeviceID(), true),
				new CIMProperty(								// Key
						"DDSystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty(
						"DDSystemName", CIMDataType.STRING_T, systemName, true)};
		// The returned path keeps the scheme, host, port, namespace and schema of the incoming
		// path, and only the class name and keys are replaced.
		return new CIMObjectPath(
				op.getScheme(), 
				op.getHost(), 
				op.getPort(), 
				op.getNamespace(), 
				"HITACHI_DiskDriveView",
				(CIMProperty[]) keys, 
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// The device is resolved before the try, so an exception from this lookup reaches the
		// caller unwrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "DDSystemName");
		String cvDeviceID, cvCCN, cvSCCN, cvSystemName;
		try {
			CIMProperty<?> cpDeviceID = op.getKey("DDDeviceID"); // Unique
			cvDeviceID = (String) (cpDeviceID != null ? cpDeviceID.getValue() : null);
			CIMProperty<?> cpCCN = op.getKey("DDCreationClassName"); // Constant
			cvCCN = (String) (cpCCN != null ? cpCCN.getValue() : null);
			CIMProperty<?> cpSCCN = op.getKey("DDSystemCreationClassName"); // Constant
			cvSCCN = (String) (cpSCCN != null ? cpSCCN.getValue() : null);
			CIMProperty<?> cpSystemName = op.getKey("DDSystemName");
			cvSystemName = (String) (cpSystemName != null ? cpSystemName.getValue() : null);
			// All keys present and System Name matches
			if (null != cvDeviceID && null != cvCCN && null != cvSCCN && null != cvSystemName) {
				String ssName = device.getStorageSystemName();
				if (cvSystemName.equals(ssName)) {
					// parseDeviceID yields two numbers for the entry search; when it returns null,
					// the method falls through to not-found.
					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(cvDeviceID);
					if (null != deviceIDValues) {
						PDEVInfoEntry entry = PDEVInfoEntry.find(
								device.getRMIObject(), 
								deviceIDValues[0], 
								deviceIDValues[1]);
						if (null != entry) {
							return generateInstance(op, propertyList, entry);
						}
					}
				} 
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Any missing key, system-name mismatch, unparsable ID or absent entry ends here as
		// CIM_ERR_NOT_FOUND.
		throw new WBEMException(
			WBEMException.CIM_ERR_NOT_FOUND, 
			op!=null?op.toString():null);
	}	
}
