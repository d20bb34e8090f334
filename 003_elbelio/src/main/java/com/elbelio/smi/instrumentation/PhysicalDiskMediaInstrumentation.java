/*
 * Serves HITACHI_PhysicalDiskMedia objects, one for each disk entry (PDEVInfoEntry) of a managed
 * storage device. enumerate collects each device's entries into a list and emits a reference, a
 * path or an instance for each one. generateObjectPath keys a media by CreationClassName and a Tag
 * made of the storage system name, a dot and the entry's device ID. generateInstance wraps that
 * path with mostly fixed hard-disk properties. getInstance parses the Tag back into a system name
 * and two device ID values, then finds the entry again.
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
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Physical disk media instrumentation
 * 
 *
 */
public class PhysicalDiskMediaInstrumentation extends BaseInstrumentation
	{	
	
	/**
	 * When expectedValues is given, exactly one managed device must match, and CDevNum or RDevNum
	 * can narrow the entries. -1 is passed for a number that is absent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo) throws WBEMException
		{
		try 
			{
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "Tag", expectedValues);
			
			int expCDevNum = -1;
			int expRDevNum = -1;
			
			if(null != expectedValues)
				{
				//ensure only a single value should be returned 
				if(1 != devices.size())
					throw new WBEMException("Found "+devices.size()+" managed devices, expected 1: " + op);
				
				Integer iCDevNum = (Integer)expectedValues.get("CDevNum");
				if(null != iCDevNum )
					expCDevNum = iCDevNum.intValue();
	
				Integer iRDevNum = (Integer)expectedValues.get("RDevNum");
				if(null != iRDevNum )
					expRDevNum = iRDevNum.intValue();
				}
			
			for(RMIObjectMapping device : devices)
				{
				
				// The callback gathers every entry for this device into a list, which is then
				// drained with poll.
				CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<>();
				
				PDEVInfoEntry.getPDEVInfoEntry(device.getRMIObject(), callback, expCDevNum, expRDevNum);
				
				LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
				callback= null;
								
				PDEVInfoEntry pdev;
				
				while(null != (pdev = pdevs.poll()))
					{
					// refInfo takes precedence over isObjectPath. When it is present, only the
					// generated path is handed to refInfo.addReference.
					if(null != refInfo)
						{
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						//add the ref, checks that OP is valid
						refInfo.addReference(iter, retOP);
						}
					else if(isObjectPath)
						{
						CIMObjectPath retOP = generateObjectPath(op, pdev);
						iter.add(retOP);
						}
					else
						iter.add(generateInstance(op, propertyList, pdev));
					}
				}
			}
		catch (WBEMException we) 
			{
			//throw it
			iter.setException(we);
			iter.close();
			return;
			} 
		catch (Throwable th) 
			{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,"Exception during enum operation: "+ th, null, th);
			iter.setException(we);
			iter.close();
			return;
			} 
		finally
			{
			if(null != iter && !iter.isClosed())
				iter.done();
			}
		}
	
	
	/**
	 * o[0] must be a PDEVInfoEntry; generateObjectPath validates this before the cast. Only
	 * capacity, model and device ID come from the entry. The media, status, health and mount
	 * values are constants. The result is filtered to propList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception 
		{
		CIMObjectPath retOP = generateObjectPath(op, o);

		PDEVInfoEntry entry = (PDEVInfoEntry)o[0];
		
		String deviceID = entry.getDeviceID();
		String model = entry.getHddKind();
		
        @SuppressWarnings("unchecked")
		CIMProperty<?>[] keys = retOP.getKeys();
        int mediaType = 29;
        
        // keys[0] and keys[1] are the CreationClassName and Tag keys, in the order
        // generateObjectPath creates them.
        CIMProperty<?>[] retProps = { 
        		keys[0],
        		keys[1],
                new CIMProperty<>("Capacity", CIMDataType.UINT64_T, new UnsignedInteger64(entry.getHDDCapaInBytes()), false),
                //media type and description are fixed for hard disks
                new CIMProperty<>("MediaType", CIMDataType.UINT16_T, new UnsignedInteger16(mediaType), false),
                new CIMProperty<>("MediaDescription", CIMDataType.STRING_T, "Hard Disk", false),

                new CIMProperty<>("MaxMounts", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty<>("MountCount", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty<>("TotalMountTime", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false),
                new CIMProperty<>("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
                new CIMProperty<>("Model", CIMDataType.STRING_T, model, false),
                new CIMProperty<>("PoweredOn", CIMDataType.BOOLEAN_T, Boolean.TRUE, false),
                new CIMProperty<>("VendorEquipmentType", CIMDataType.STRING_T, model, false),
                new CIMProperty<>("Name", CIMDataType.STRING_T, deviceID, false),
                new CIMProperty<>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO} , false),
                new CIMProperty<>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)}, false),
                new CIMProperty<>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
        		new CIMProperty<>("RemovalConditions", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty<>("Caption", CIMDataType.STRING_T, deviceID, false),
                new CIMProperty<>("Description", CIMDataType.STRING_T, deviceID, false),
                new CIMProperty<>("ElementName", CIMDataType.STRING_T, deviceID, false)
        		};


        // create the instance, and returned a filtered version
        return (new CIMInstance(retOP, (CIMProperty<?>[])retProps)).filterProperties(propList);
		}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception
		{
		ProviderLibs.validateVARArgs(new Class<?>[]{PDEVInfoEntry.class}, o, "HITACHI_PhysicalDiskMedia");

		PDEVInfoEntry entry = (PDEVInfoEntry)o[0];
		// For a storage system name S and a device ID D, the tag is "S.D". The mapping is looked
		// up by the entry's serial number.
		String tag = RMIObjectMapping.getRMIObjectMapping(entry.getSerialNumber()).getStorageSystemName() + "." + entry.getDeviceID();

        CIMProperty<?>[] keys = new CIMProperty<?>[] {
        		new CIMProperty<>("CreationClassName", CIMDataType.STRING_T, "HITACHI_PhysicalDiskMedia", true),
                new CIMProperty<>("Tag", CIMDataType.STRING_T, tag, true)
            }; 
        // The new path keeps the caller's scheme, host, port, namespace and XML schema name.
        CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_PhysicalDiskMedia", keys, op.getXmlSchemaName());
        return retOP;
		}
	
	/**
	 * Resolves the managed device from the Tag first. The exact-case CreationClassName must match,
	 * and the tag's system name must equal that device's storage system name, before the entry is
	 * searched.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
		{
		try
			{
			//attempt to find the managed device
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Tag");
			//check the ccn
			CIMProperty<?> cpCCN = op.getKey("CreationClassName"); 
			String cvCCN = cpCCN != null?(String) cpCCN.getValue():null;
			if ("HITACHI_PhysicalDiskMedia".equals(cvCCN))
				{
				//check the tag

				@SuppressWarnings("rawtypes")
				CIMProperty cpTag = op.getKey("Tag");
				String cpvTag = cpTag != null?(String) cpTag.getValue():null;
				
				if(null != cpvTag)
					{
					String[] sysName = new String[1];
					// The one-element array lets parseTag return the tag's system name alongside
					// the device ID values, for the comparison below.
					int[] deviceIDValues = PDEVInfoEntry.parseTag(cpvTag, sysName);
					if(null != deviceIDValues)
						{
						//if the name is valid, and the storagesystemnames are equal
						String ssName = device.getStorageSystemName();
						if(null != ssName && ssName.equals(sysName[0]))
							{
							PDEVInfoEntry infoEntry = PDEVInfoEntry.find(device.getRMIObject(), deviceIDValues[0], deviceIDValues[1]); 
							if(null != infoEntry)
								return generateInstance(op, propertyList, infoEntry);
							}
						}
					}
				}
			// Reached when the class name, tag, system name or entry check fails.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op != null?op.toString():null);
			}
		catch(WBEMException we)
			{
			throw we;
			}
		catch(Throwable th)
			{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}
		}	
	}
