/*
 * Publishes the disk firmware of every physical-device entry on the managed storage systems as
 * HITACHI_DiskFirmware objects. `enumerate` picks devices through `ProviderLibs.getManagedDevices`
 * and gathers each device's `PDEVInfoEntry` records through a list callback. It then turns each
 * record into a reference, an object path or a full instance. `generateObjectPath` builds the
 * single InstanceID key, and `generateInstance` reuses that key and adds fixed descriptive values.
 * `getInstance` works backwards from an InstanceID to the device and the entry, then calls
 * `generateInstance`.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class DiskFirmwareInstrumentation extends BaseInstrumentation{

	/**
	 * Reported as VersionString for every instance; the value is fixed here and not read from the
	 * device.
	 */
	static final String 	VER_STRING = "0";

	@Override
	public void enumerate	(
								CustomCloseableIterator<?>  iter,
								CIMObjectPath				op,
								String[]                    propertyList,
								String						filterQueryLanguage,
								String						filterQuery,
								boolean						continueOnError,
								boolean						isObjectPath,
								Hashtable<String,Object>	expectedValues,
								ReferenceInfo				refInfo
							)
	throws WBEMException
	{
		try
		{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,"InstanceID",expectedValues);
			
			// The value -1 is what gets passed to `getPDEVInfoEntry` when `expectedValues` has no
			// CDevNum or RDevNum.
			int expCDevNum = -1;
			int expRDevNum = -1;
			// `expectedValues` may be null, so each lookup is guarded. A value that is not an
			// Integer makes the cast throw, and the Throwable handler reports that as
			// CIM_ERR_FAILED.
			Integer iCDevNum = (null != expectedValues) ? (Integer) expectedValues.get("CDevNum") : null;
			if (null != iCDevNum)
			{
				expCDevNum = iCDevNum;
			}
			Integer iRDevNum = (null != expectedValues) ? (Integer) expectedValues.get("RDevNum") : null;
			if (null != iRDevNum)
			{
				expRDevNum = iRDevNum;
			}
			
			for (RMIObjectMapping device : devices)
			{
				// Each device gets a fresh callback, so its list holds only that device's entries.
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(),callback,expCDevNum,expRDevNum);
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback = null;
				PDEVInfoEntry pdev;
				// `poll` removes each entry as it is consumed; the loop ends when the list is
				// empty.
				while (null != (pdev = pdevs.poll()))
				{
					// A reference request takes precedence over `isObjectPath`. Only the object
					// path is built, and it is handed to `refInfo` together with the iterator.
					if (null != refInfo)
					{
						CIMObjectPath retOP = generateObjectPath(op,pdev);
						refInfo.addReference(iter,retOP);
					}
					else if (isObjectPath)
					{
						CIMObjectPath retOP = generateObjectPath(op,pdev);
						iter.add(retOP);
					}
					else
					{
						iter.add(generateInstance(op,propertyList,pdev));
					}
				}
			}	
		}
		catch (WBEMException we)
		{
			// Errors are reported through the iterator rather than thrown. The `finally` block
			// still runs, but it sees the iterator closed and skips `done()`.
			iter.setException(we);
			iter.close();
			return;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,("Exception during enum operation: "+ th),null,th);
			iter.setException(we);
			iter.close();
			return;
		}
		finally
		{
			// On normal completion this marks the iterator done. It is skipped if the iterator was
			// already finished or closed.
			if (iter != null)
			{
				if (!iter.isDone() && !iter.isClosed())
				{
					iter.done();
				}
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object ... o) throws Exception
	{
		// `generateObjectPath` also checks that `o` holds a `PDEVInfoEntry`, so the cast below
		// follows that check.
		CIMObjectPath retOP	= generateObjectPath(op, o);
		PDEVInfoEntry infoEntry	= (PDEVInfoEntry) o[0];
		// InstanceID is the storage system name, a dot, then the device ID; for example, system
		// "SYS1" with device ID 3 gives "SYS1.3".
		String instanceID =	RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getStorageSystemName() + "." + infoEntry.getDeviceID();
		
		CIMProperty<?>[] keys	= retOP.getKeys();
		// `keys[0]` is the InstanceID key. Name, Caption, Description and ElementName all repeat
		// the same string. The status values are fixed and not read from the device.
		CIMProperty<?>[] retProps	= new CIMProperty<?>[]	{
																keys[0],
																new CIMProperty<String>("VersionString"		,CIMDataType.STRING_T,VER_STRING	,false),				
																new CIMProperty<String>("Manufacturer"		,CIMDataType.STRING_T,"HITACHI"	,false),
																new CIMProperty<String>("Name"				,CIMDataType.STRING_T,instanceID	,false),
																new CIMProperty<UnsignedInteger16[]>("OperationalStatus",CIMDataType.UINT16_ARRAY_T,new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
																new CIMProperty<String[]>("StatusDescriptions",CIMDataType.STRING_ARRAY_T, new String[] {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
																new CIMProperty<UnsignedInteger16>("HealthState"		,CIMDataType.UINT16_T,new UnsignedInteger16(5)	,false),
																new CIMProperty<String>("Caption"			,CIMDataType.STRING_T,instanceID	,false),
																new CIMProperty<String>("Description"		,CIMDataType.STRING_T,instanceID	,false),
																new CIMProperty<String>("ElementName"		,CIMDataType.STRING_T,instanceID	,false)
		};
		return new CIMInstance(retOP,retProps).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... o) throws Exception
	{
        ProviderLibs.validateVARArgs(new Class[]{PDEVInfoEntry.class},o,"HITACHI_DiskFirmware");
		PDEVInfoEntry infoEntry	= (PDEVInfoEntry) o[0];
		
		String instanceID =	RMIObjectMapping.getRMIObjectMapping(infoEntry.getSerialNumber()).getStorageSystemName() + "." + infoEntry.getDeviceID();
 
		CIMProperty<?>[] keys 		= new CIMProperty<?>[] {
                														new CIMProperty<String>("InstanceID",CIMDataType.STRING_T,instanceID,true)
														};
 		
		// Scheme, host, port, namespace and schema name are carried over from `op`, while the
		// class name and keys are replaced.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_DiskFirmware", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		try
		{
			// A missing InstanceID key leaves `instID` null and falls through to
			// CIM_ERR_NOT_FOUND.
			String instID = (String) ((null != op.getKey("InstanceID")) ? op.getKey("InstanceID").getValue() : null);
			if (null != instID)
			{
				// The serial chosen from InstanceID selects the device. `parseTag` then reads the
				// same string again, returning two device numbers and writing the system name into
				// `retSysName[0]`.
				String serial = ProviderLibs.getSerialFromString(instID);
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
				if (null != device)
				{
					String[] retSysName = new String[1];
					int[] deviceIDVals = PDEVInfoEntry.parseTag(instID,retSysName);
					String ssName = device.getStorageSystemName();
					// The entry is used only if the parsed system name equals the device's storage
					// system name and both numbers were parsed.
					if ((null != ssName) && ssName.equals(retSysName[0]) && (null != deviceIDVals))
					{
						PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(),deviceIDVals[0],deviceIDVals[1]);
						if (null != infoEntry)
							return generateInstance(op,propertyList,infoEntry);
					}
				}
			}
			
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,(null != op) ? op.toString() : null);
		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
	}
}
