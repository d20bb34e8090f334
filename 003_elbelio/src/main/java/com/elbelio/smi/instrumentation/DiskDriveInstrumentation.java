/*
 * Serves disk drive records as CIM instances. It builds object paths and instances from
 * PDEVInfoEntry records fetched from each managed storage system, and answers enumerate and
 * getInstance requests. It also turns cache add, delete and modify notifications into indications
 * that are delivered through mHandle. The listening flags from the base class tie these parts
 * together: processIndicationFilter sets them and registers or unregisters this object with
 * CacheUpdater, and each cache callback sends an event only while isListening() is true.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DiskDriveStatus;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.keyvalueapis.MNTreadDriveBoxInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * CIM Instrumentation for the HITACHI_DiskDrive class.
 */

public class DiskDriveInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{

	/**
	 * These descriptions pair by position with the Capabilities values UINT16_THREE and
	 * UINT16_FOUR in generateInstance, so reordering either array breaks the pairing.
	 */
	private static final String CPV_RANDOM_ACCESS = "Random Access";
	private static final String CPV_SUPPORTS_WRITING = "Supports Writing";

	/**
	 * Convert the disk drive type into a UInt16 object.
	 *
	 * @param info The PDEVInfoEntry object.
	 * @return The UInt16 representation of the disk drive type.
	 */
	protected static UnsignedInteger16 getDiskTypeAsUINT16(final PDEVInfoEntry info)
	{
		// A drive type of 5 maps to 3 and every other type maps to 2; for example, type 5 gives 3
		// and type 1 gives 2.
		int ref = info.getDriveType() == 5 ? 3 : 2;

		return new UnsignedInteger16(ref);
	}

	/**
	 * Get the value of the Encryption enumeration.
	 *
	 * @param info The PDEVInfoEntry object.
	 * @return The value of the Encryption enumeration.
	 */
	protected static UnsignedInteger16 getEncryptionAsUINT16(final PDEVInfoEntry info)
	{
		// Returns the zero constant whatever the entry holds; info is not read.
		return ProviderConstants.UINT16_ZED;
	}

	/**
	 * Gets the value of FormFactor.
	 *
	 * @param info The PDEVInfoEntry object.
	 * @return The value of FormFactor.
	 */
	protected static UnsignedInteger16 getFormFactorAsUINT16(final PDEVInfoEntry info)
	{
		// The form factor of the drive box that holds the drive; 0 when it is not known.
		UnsignedInteger16 ret = null;
		try
		{
			// Resolves the storage system's RMI object from the drive's serial number, then asks
			// the drive box info for the type at the drive's cdev/rdev pair. This is a remote
			// lookup made for every generated instance.
			ret = new MNTreadDriveBoxInfo(RMIObjectMapping.getRMIObjectMapping(info.getSerialNumber()).getRMIObject(),
					JServerProperties.getServerHost()).getType(info.getCdev(), info.getRdev());
		}
		catch (WBEMException e)
		{
			// The failure is only logged, so instance generation carries on with a zero form
			// factor instead of failing.
			mLogger.log(Level.WARNING, "Unable to read the drive boxes", e);
		}
		// A null result, from a failed or empty lookup, becomes the zero constant.
		return null == ret ? ProviderConstants.UINT16_ZED : ret;
	}

	/**
	 * The default constructor.
	 */
	public DiskDriveInstrumentation()
	{
	}

	/**
	 * Called when a cached PDEVInfoEntry has been added.
	 *
	 * @param item The added object.
	 */
	public <T extends Serializable> void cacheItemAdded(T item)
	{
		// Nothing is built unless an indication filter has switched listening on through
		// processIndicationFilter.
		if (isListening())
		{
			try
			{
				// The path carries no keys; generateInstance rebuilds the keys from the item
				// through generateObjectPath and copies this path's host, namespace and XML schema
				// name.
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_DiskDrive", null,
						"http://schemas.storage.example/wbem/wsman/1/vsp");
				// The item must be a PDEVInfoEntry; anything else fails the var-arg validation in
				// generateObjectPath and ends in the catch below.
				CIMInstance inst = this.generateInstance(op, null, item);

				IndicationHelper helper = new IndicationHelper(mHandle);

				CIMInstance indication = helper.createInstCreationInstance(inst);

				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_DiskDrive added indication instance", t);
			}
		}
	}

	/**
	 * Called when a cached PDEVInfoEntry has been deleted.
	 *
	 * @param item The deleted object.
	 */
	public <T extends Serializable> void cacheItemDeleted(T item)
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_DiskDrive", null,
						"http://schemas.storage.example/wbem/wsman/1/vsp");
				// The deleted entry itself is rendered, but generateObjectPath still needs the
				// serial number mapping to find the system name.
				CIMInstance inst = this.generateInstance(op, null, item);

				IndicationHelper helper = new IndicationHelper(mHandle);

				CIMInstance indication = helper.createInstDeletionInstance(inst);

				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_DiskDrive deleted indication instance", t);
			}
		}
	}

	/**
	 * Called when a cached PDEVInfoEntry object has been modified.
	 *
	 * @param item The updated object.
	 */
	public <T extends Serializable> void cacheItemModified(T item)
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
						ProviderLibs.getImplementationNamespace(), "HITACHI_DiskDrive", null,
						"http://schemas.storage.example/wbem/wsman/1/vsp");
				// The cached item supplies the previous state of the drive.
				CIMInstance prevInst = this.generateInstance(op, null, item);
				PDEVInfoEntry pdev = (PDEVInfoEntry) item;
				RMIObjectMapping payload = RMIObjectMapping.getRMIObjectMapping(pdev.getSerialNumber());

				// The current state is re-read from the storage system using the same cdev/rdev
				// pair as the cached item.
				PDEVInfoEntry currPDEV = PDEVInfoEntry.find(payload.getRMIObject(), pdev.getCdev(), pdev.getRdev());
				// When the drive can no longer be found, no modification indication is sent.
				if (currPDEV != null)
				{
					CIMInstance currInst = this.generateInstance(op, null, currPDEV);

					IndicationHelper helper = new IndicationHelper(mHandle);

					CIMInstance indication = helper.createInstModificationInstance(currInst, prevInst);

					mHandle.deliverEvent(indication, null);
				}
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_DiskDrive modified indication instance", t);
			}
		}
	}

	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException
	{
		// Managed devices are chosen by matching the SystemName key against expectedValues.
		List<RMIObjectMapping> devices =
			ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

		try
		{
			// -1 is passed to getPDEVInfoEntry when no CDevNum or RDevNum value is expected.
			int expCDevNum = -1;
			int expRDevNum = -1;

			if (null != expectedValues)
			{
				// With expected values present, exactly one device must match; zero or several
				// matches throw, and the catch below stores that exception on the iterator.
				if (1 != devices.size())
				{
					throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: "
							+ op);
				}

				// Expected values must be Integer objects; any other type fails the cast and is
				// reported as CIM_ERR_FAILED.
				Integer iCDevNum = (null != expectedValues ? (Integer) expectedValues.get("CDevNum") : null);
				if (null != iCDevNum)
				{
					expCDevNum = iCDevNum.intValue();
				}

				Integer iRDevNum = (null != expectedValues ? (Integer) expectedValues.get("RDevNum") : null);
				if (null != iRDevNum)
				{
					expRDevNum = iRDevNum.intValue();
				}		
			}
				
			for (RMIObjectMapping device : devices)
			{
				// A fresh collector per device gathers that device's entries through the callback
				// passed to getPDEVInfoEntry.
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);

				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;
				PDEVInfoEntry pdev;
				// poll empties the list as it goes, removing each entry once it has been turned
				// into a path or an instance.
				while (null != (pdev = pdevs.poll()))
				{
					/*
					 * If a reference information was passed in, just generate the ObjectPath and add the
					 * reference to that object.
					 */
					if (null != refInfo)
					{
						// In reference mode only the path is built, and both isObjectPath and
						// propertyList are ignored.
						CIMObjectPath retOP = this.generateObjectPath(op, pdev);
						refInfo.addReference(iter, retOP);
						/*
						 * if isObjectPath, then add the object path to the Iterator. Otherwise just
						 * generate the full instance.
						 */
					}
					else
					{
						if (isObjectPath)
						{
							CIMObjectPath retOP = this.generateObjectPath(op, pdev);
							// Object-path mode adds paths without building full instances, so the
							// form factor lookup is skipped.
							iter.add(retOP);
						}
						else
						{
							iter.add(this.generateInstance(op, propertyList, pdev));
						}					
					}
				}
			}
		}
		catch (WBEMException we)
		{
			// Errors go to the consumer through the iterator rather than being thrown, and the
			// method returns normally.
			iter.setException(we);
			iter.close();
			return;
		}
		catch (Throwable th)
		{
			// Non-WBEM failures are wrapped as CIM_ERR_FAILED, with the original throwable kept as
			// the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Exception during enum operation: " + th, null, th);
			iter.setException(we);
			iter.close();
			return;
		}
		finally
		{
			// The finally block runs on every path, success included; checking isDone first avoids
			// marking the iterator done twice.
			if (iter != null && !iter.isDone())
			{
				iter.done();
			}
		}
	}

	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... varArgs) throws Exception
	{
		/*
		 * Generate the CIMObjectPath so we can easily copy the keys over.
		 */
		CIMObjectPath retOP = this.generateObjectPath(op, varArgs);

		// varArgs[0] has already been checked as a PDEVInfoEntry by the generateObjectPath call
		// above.
		PDEVInfoEntry info = (PDEVInfoEntry) varArgs[0];

		try
		{
			String deviceID = info.getDeviceID();
			// For example, location "L", cdev 3 and rdev 7 give "L:3:7", which fills both Caption
			// and Description; ElementName is built separately as fb4 + "." + pg.
			String elementName = info.getHddLocation() + ":" + info.getCdev() + ":" + info.getRdev();
			// keys[0] to keys[3] rely on the key order in generateObjectPath (CreationClassName,
			// DeviceID, SystemCreationClassName, SystemName), so reordering that array mislabels
			// the properties here.
			CIMProperty<?>[] keys = retOP.getKeys();
			// A single status lookup supplies OperationalStatus, StatusDescriptions and
			// HealthState, which keeps the three consistent.
			DiskDriveStatus tmp = DiskDriveStatus.getStatus(info.getHddStatus());

			// Capabilities, the mount counters and the enabled-state properties are the same
			// constants for every drive; only the other properties come from the entry.
			CIMProperty<?>[] retProps =
				{
					keys[0], // CreationClassName
					keys[1], // DeviceID
					keys[2], // SystemCreationClassName
					keys[3], // SystemName
					new CIMProperty<String>("CDevNumber",
							CIMDataType.STRING_T, String.valueOf(info.getCdev()), false),
					new CIMProperty<String>("RDevNumber",
							CIMDataType.STRING_T, String.valueOf(info.getRdev()), false),

					new CIMProperty<String>("Location", CIMDataType.STRING_T, info.getHddLocation(), false),
					new CIMProperty<UnsignedInteger16>("DiskType", CIMDataType.UINT16_T,
							getDiskTypeAsUINT16(info), false),
					new CIMProperty<UnsignedInteger16>("FormFactor", CIMDataType.UINT16_T,
							getFormFactorAsUINT16(info), false),
					new CIMProperty<UnsignedInteger16>("Encryption", CIMDataType.UINT16_T,
							getEncryptionAsUINT16(info), false),

					new CIMProperty<UnsignedInteger16[]>("Capabilities", CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[]
							{ ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FOUR }, false),
					new CIMProperty<String[]>("CapabilityDescriptions", CIMDataType.STRING_ARRAY_T,
							new String[]
							{ CPV_RANDOM_ACCESS, CPV_SUPPORTS_WRITING }, false),

					new CIMProperty<UnsignedInteger64>("MaxMediaSize", CIMDataType.UINT64_T,
							new UnsignedInteger64(info.getHDDCapaInKBytes()), false),
					new CIMProperty<UnsignedInteger64>("MountCount", CIMDataType.UINT64_T,
							ProviderConstants.UINT64_ZED, false),
					new CIMProperty<UnsignedInteger64>("TotalMountTime", CIMDataType.UINT64_T,
							ProviderConstants.UINT64_ZED, false),

					new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_FIVE, false),
					new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWELVE, false),
					new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T,
							ProviderConstants.UINT16_TWO, false),
					new CIMProperty<String>("Name", CIMDataType.STRING_T, deviceID, false),
					new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(tmp.getOpStatus())}, false),
					new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{tmp.getStatusDescr()}, false),
					new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, new UnsignedInteger16(tmp.getHealth()), false),

					new CIMProperty<String>("Caption", CIMDataType.STRING_T, elementName, false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, elementName, false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, info.getFb4() + "."
							+ info.getPg(), false),

					new CIMProperty<UnsignedInteger32>("RPM", CIMDataType.UINT32_T,
							new UnsignedInteger32(info.getHddRPM()), false),

			};
			// The full property set is built every time and then trimmed to the requested list.
			return new CIMInstance(retOP, retProps).filterProperties(propList);
		}
		catch (Throwable th)
		{
			// Any failure while building the instance, such as a ClassCastException or a failed
			// mapping lookup, surfaces as CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... objects) throws Exception
	{
		// The var-args are checked against a single PDEVInfoEntry before the cast below.
		ProviderLibs.validateVARArgs(new Class[]
				{ PDEVInfoEntry.class }, objects, "HITACHI_DiskDrive");

		PDEVInfoEntry instance = (PDEVInfoEntry) objects[0];
		
		// SystemName comes from the serial number mapping, not from op, so a generated path
		// matches the system name that getInstance compares against.
		RMIObjectMapping payload = RMIObjectMapping.getRMIObjectMapping(instance.getSerialNumber());
		String systemName = payload.getStorageSystemName();
		String deviceID = instance.getDeviceID();

		CIMProperty<?>[] keys =
		{
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_DiskDrive", true),
				new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true),
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T,
						"HITACHI_StorageSystem", true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true) };
		// Scheme, host, port, namespace and XML schema name are copied from op, so paths point
		// back at the server and namespace of the request.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_DiskDrive", keys, op.getXmlSchemaName());
	}

	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// The get instance operation is always a single object against which a filter
		// cannot be applied (the ObjectPath is a simple object identifier). The returned
		// object is a complete (and non-zero) match against the object path or is an error.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		try
		{
			// Each of the four keys is read defensively; if any is absent, the request fails with
			// CIM_ERR_NOT_FOUND instead of a null dereference.
			CIMProperty<?> cpDeviceID = op.getKey("DeviceID");
			String cvDeviceID = (String)(cpDeviceID != null ? cpDeviceID.getValue(): null);

			CIMProperty<?> cpCCN = op.getKey("CreationClassName");
			String cvCCN = (String)(cpCCN != null ? cpCCN.getValue(): null);

			CIMProperty<?> cpSCCN = op.getKey("SystemCreationClassName");
			String cvSCCN = (String)(cpSCCN != null ? cpSCCN.getValue(): null);

			CIMProperty<?> cpSystemName = op.getKey("SystemName");
			String cvSystemName = (String)(cpSystemName != null ? cpSystemName.getValue(): null);

			if (null == cvDeviceID || null == cvCCN || null == cvSCCN || null == cvSystemName)
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op != null ? op.toString() : null);
			}
			String ssName = device.getStorageSystemName();

			// The comparison is case-sensitive; a path naming another storage system is reported
			// as not found.
			if (!(cvSystemName.equals(ssName)))
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op != null ? op.toString() : null);
			}
			
			// A null result means the DeviceID could not be parsed; otherwise the first two values
			// are used as the cdev and rdev numbers for the lookup.
			int[] deviceIDValues = PDEVInfoEntry.parseDeviceID(cvDeviceID);
			if (null == deviceIDValues)
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op != null ? op.toString() : null);
			}
			
			PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]);			

			if (null == infoEntry)
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
						op != null ? op.toString() : null);
			}

			// The caller's path is passed on, but generateObjectPath rebuilds its keys from the
			// entry that was found.
			return this.generateInstance(op, propertyList, infoEntry);
		}
		catch (WBEMException we)
		{
			// WBEMExceptions are rethrown unchanged so that NOT_FOUND codes are not rewrapped as
			// CIM_ERR_FAILED.
			throw  we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * Process the indication filter.
	 *
	 * @param query The filter query
	 * @param startListening Whether to start or stop listening for the query
	 */
	public void processIndicationFilter(String query, boolean startListening)
	{
		// The earlier state is kept so that only transitions, not repeated requests, change the
		// CacheUpdater registration.
		boolean oldListenState = this.isListening();

		// Queries must match these exact strings, ignoring case; any other query changes no flag,
		// so the registration is left unchanged.
		if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_DiskDrive".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstAdd(true);
			}
			else
			{
				setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_DiskDrive".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_DiskDrive"
				.equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_DiskDrive"
				.equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstAdd(true);
			}
			else
			{
				setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_DiskDrive".equalsIgnoreCase(query))
		{
			// Modification queries set the same deletion flag as the deletion queries, so stopping
			// either kind of query clears listening for both.
			if (startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_DiskDrive"
				.equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}

		// Registering only on an off-to-on change and unregistering only on an on-to-off change
		// keeps this object from being registered twice.
		if (!oldListenState && this.isListening())
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PDEVINFOENTRY, this, null);
		}
		else if (oldListenState && !this.isListening())
		{
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PDEVINFOENTRY, this, null);
		}
	}
}
