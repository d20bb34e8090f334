/*
 * Produces disk-extent CIM data for every physical-device entry of each managed storage system.
 * Each extent is keyed by creation class, device ID, system creation class and storage system
 * name. enumerate streams entries through a callback iterator and emits a reference, an object
 * path or an instance for each. generateInstance combines the keys, constants, capacity, the
 * mapped drive status and the logical device list from getSVDeviceIDs. getInstance finds one entry
 * from the DeviceID key and reuses generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.DiskDriveStatus;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Instrumentation class for the HITACHI_DiskExtent class.
 * 
 */
public class DiskExtentInstrumentation extends BaseInstrumentation {

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		// The device list is resolved before the try, so a failure here is thrown to the caller
		// instead of being stored on iter.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, 
				"SystemName", 
				expectedValues);
		try {
			int expCDevNum = -1;
			int expRDevNum = -1;

			// Expected values are optional here; each device number stays -1 when absent.
			Integer iCDevNum = null != expectedValues ? (Integer)expectedValues.get("CDevNum") : null;
			if (null != iCDevNum)
				expCDevNum = iCDevNum;

			Integer iRDevNum = null != expectedValues ? (Integer)expectedValues.get("RDevNum") : null;
			if (null != iRDevNum)
				expRDevNum = iRDevNum;

			// Per RMIObject
			for (RMIObjectMapping device : devices) {
				ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
				// Unlike the view association, this lookup takes no chassis filter, and its
				// results are read through the wrapped iterator with hasNext and next.
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);
				CloseableAddableIterator<PDEVInfoEntry> pdevs = callback.getWrappedCloseableAddableIter();
				while (pdevs.hasNext()) {
					PDEVInfoEntry pdev = pdevs.next();
					if (null != refInfo) {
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
			// Errors follow the same pattern as the view enumeration: store the error on the
			// iterator, close it, and let finally mark it done.
			iter.setException(we);
			iter.close();
		} catch (Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception during enum operation: "+th, null, th);
			iter.setException(we);
			iter.close();
		} finally {
			if (iter != null && !iter.isDone())
				iter.done();
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception {
		CIMObjectPath retOP = generateObjectPath(op, o);
		PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];
		// Generate properties
		try {
			String deviceID = infoEntry.getDeviceID();
			String elementName = "DiskExtent:"+deviceID;
			// The byte capacity is divided by 512 with BigInteger division, which rounds down:
			// 1,000,000 bytes gives 1953 blocks. This differs from the view, which uses the
			// entry's block count.
			UnsignedInteger64 cpvNumOfBlocks = new UnsignedInteger64(infoEntry.getHDDCapaInBytes().divide(BigInteger.valueOf(512)));
			CIMProperty<?>[] keys = retOP.getKeys();
			// One status lookup feeds OperationalStatus, StatusDescriptions and HealthState.
			DiskDriveStatus status = DiskDriveStatus.getStatus(infoEntry.getHddStatus());
			// The first four elements are the keys in generateObjectPath order. The last is
			// SVDeviceIDs, which is always present but has a null value when the lookup fails.
			CIMProperty<?>[] retProps = new CIMProperty[]{
				keys[0], 
				keys[1], 
				keys[2], 
				keys[3],
				new CIMProperty(		// CIM
						"ConsistsOf", CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false),  // Must be 1 - simple extent
				new CIMProperty(
						"DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty(
						"BlockSize", CIMDataType.UINT64_T, ProviderConstants.UINT64_512, false),
				new CIMProperty(
						"NumberOfBlocks", CIMDataType.UINT64_T, cpvNumOfBlocks, false),
				new CIMProperty(
						"ConsumableBlocks", CIMDataType.UINT64_T, cpvNumOfBlocks, false),
				new CIMProperty(
						"SequentialAccess", CIMDataType.BOOLEAN_T, new Boolean(false), false),
				new CIMProperty(
						"ExtentStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_SIX}, false), 
				new CIMProperty(
						"DeltaReservation", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false), 
				new CIMProperty( 	// CIM_ManagedSystemElement
						"Primordial", CIMDataType.BOOLEAN_T, new Boolean(true), false),
				new CIMProperty(
						"Name", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty(	// ManagedElement
						"EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty(
						"RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty(
						"EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty(	// LogicalDevice
						"OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(status.getOpStatus())}, false), 
				new CIMProperty(
						"StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{status.getStatusDescr()}, false), 
				new CIMProperty(
						"HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(status.getHealth()), false), 
				new CIMProperty(
						"Caption", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty(
						"Description", CIMDataType.STRING_T, deviceID, false),
				new CIMProperty(
						"ElementName", CIMDataType.STRING_T, elementName, false),
				new CIMProperty(
						"ExtentStripeLength", CIMDataType.UINT64_T, ProviderConstants.UINT64_ONE, false),
				new CIMProperty(
						"ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, new String[]{"SNIA:DiskDrive", "SNIA:Pool Component"}, false),
				getSVDeviceIDs(infoEntry) };
			return (new CIMInstance(retOP, retProps)).filterProperties(propList);
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[]{PDEVInfoEntry.class}, o, "HITACHI_DiskExtent");
		PDEVInfoEntry infoEntry = (PDEVInfoEntry) o[0];
		String deviceID = infoEntry.getDeviceID();
		String systemName;
		try {
			// A failed mapping lookup becomes CIM_ERR_FAILED, while the device ID is read outside
			// this guard.
			systemName = RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getStorageSystemName();
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		CIMProperty<?>[] keys = new CIMProperty[] {
				new CIMProperty(			// Key
						"CreationClassName", CIMDataType.STRING_T, "HITACHI_DiskExtent", true),
				new CIMProperty(			
						"DeviceID", CIMDataType.STRING_T, deviceID, true),
				new CIMProperty(			// Key
						"SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
				new CIMProperty(			
						"SystemName", CIMDataType.STRING_T, systemName, true)};
		return new CIMObjectPath(
				op.getScheme(), 
				op.getHost(), 
				op.getPort(), 
				op.getNamespace(), 
				"HITACHI_DiskExtent",
				(CIMProperty[]) keys, 
				op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try {
			// Each key value becomes null when either the key or its value is missing; getKey is
			// called again for each check.
			String deviceID = (null!=op.getKey("DeviceID") && null != op.getKey("DeviceID").getValue() ? (String)op.getKey("DeviceID").getValue() : null);
			String ccName = (null!=op.getKey("CreationClassName") && null != op.getKey("CreationClassName").getValue() ? (String)op.getKey("CreationClassName").getValue() : null);
			String sccName = (null!=op.getKey("SystemCreationClassName") && null != op.getKey("SystemCreationClassName").getValue() ? (String)op.getKey("SystemCreationClassName").getValue() : null);
			String sysName = (null!=op.getKey("SystemName") && null != op.getKey("SystemName").getValue() ? (String)op.getKey("SystemName").getValue() : null);
			// All keys present and System Name matches
			if (null != deviceID && null != ccName && null != sccName && null != sysName) {
				String ssName = device.getStorageSystemName();
				
				if (sysName.equals(ssName)) { 
					// The device ID must parse into two numbers, which select the entry on this
					// device.
					int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(deviceID);
					if (null != deviceIDValues) {
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(
								device.getRMIObject(), 
								deviceIDValues[0], 
								deviceIDValues[1]);
						if (null != infoEntry) {
							return generateInstance(op, propertyList, infoEntry);
						}
					}
				} 
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		// Any miss on the checks above ends as CIM_ERR_NOT_FOUND carrying the requested path.
		throw new WBEMException(
			WBEMException.CIM_ERR_NOT_FOUND, 
			op.toString());
	}
	/**
	 * @param infoEntry - PDEVInfoEntry object from which to pull the Fb4 and Pg values used to find dependent LDEVs 
	 * @return - Property holding the LDEVs contained within the PDEVInfoEntry, or a null value on failure
	 */
	private CIMProperty<String[]> getSVDeviceIDs(PDEVInfoEntry infoEntry) {
		// Any throwable leaves vals null but still produces the property, so the method never
		// returns null itself.
		CIMProperty<String[]> ret = null;
		String[] vals = null;
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getRMIObject();
			CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
			// The lookup selects the device numbers that belong to the entry's Fb4 and Pg values;
			// the other arguments are passed as fixed values.
			DeviceNumber.getDNs(
					rmiObj, 
					callback, 
					false,
					true,
					null, 
					infoEntry.getFb4(), 
					infoEntry.getPg(), 
					-1);
			LinkedList<DeviceNumber> dns = callback.getReturnValue();
			callback = null;
			// This INFO line is logged once for every disk each time an instance is generated.
			mLogger.log(Level.INFO, "Disk({0}) has {1} LDEVs on {2}.", new Object[]{infoEntry.getDeviceID(), dns.size(), infoEntry.getSerialNumber()});
			ArrayList<String> devIDs = new ArrayList<String>(dns.size());
			DeviceNumber dn;
			// poll drains the list head first, so the IDs keep the lookup's order.
			while ((dn = dns.poll()) != null) {
				devIDs.add(dn.getDNAsString()); 
			}
			vals = devIDs.toArray(new String[devIDs.size()]);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "An exception occurred while determining DiskExtent SVDeviceIDs - setting to null", t);
		}
		ret = new CIMProperty<String[]>(
				"SVDeviceIDs", CIMDataType.STRING_ARRAY_T, vals, false);
		return ret;
	}
}
