/*
 * Serves the StorageSettingForThinProvisioning CIM class, one setting per chassis and array group
 * of a managed storage system. enumerate finds the managed devices and may narrow the search to
 * one chassis and array group parsed from an expected InstanceID. It passes each device to
 * ChassisArrayGroup.getChassisArrayGroup with a CallbackHandler, which filters by array group and
 * writes paths, instances or references to a shared pass-through iterator. generateObjectPath
 * builds the dotted InstanceID. generateInstance fills mostly fixed setting values plus
 * redundancy, stripe length and parity figures derived from the group's RAID level. getInstance
 * checks the InstanceID prefix against the device, parses chassis and array group back out and
 * rebuilds the instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

public class StorageSettingForThinProvisioningInstrumentation extends BaseInstrumentation
{
	/**
	 * Per-device callback for getChassisArrayGroup that optionally lets through only one array
	 * group number.
	 */
	private class CallbackHandler<E extends ChassisArrayGroup> extends IteratorCallbackIMPL<E>
	{
		
		/**
		 * -1 disables the filter; enumerate sets it from the array group parsed out of the
		 * expected InstanceID.
		 */
		private int mArrayGroup=-1;
		
		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, int arrayGroup)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
			mArrayGroup = arrayGroup;
		}
		
		 /**
		  * Returns false when the iterator is closed, or when an active filter matched and the
		  * item was emitted; otherwise it returns true.
		  */
		 public boolean returnItem(E item)
	        {	 
	        	boolean ret = true;
	            if (!mIter.isClosed())
	            {
	                try
	                {
	                    ChassisArrayGroup cag = item;
	                    
	                    // Example with mArrayGroup 3: a group numbered 5 sets ret to true and is
	                    // skipped, while a group numbered 3 sets ret to false and is emitted. With
	                    // mArrayGroup -1, ret stays true and every item is emitted.
	                    if (mArrayGroup != -1){ 
	                    	if(cag.getArrayGroup() != mArrayGroup){
	                    		ret = true;
	                    	}
	                    	else{
	                    		ret = false;
	                    	}
	                    }
	                    
	                    if(	-1 ==mArrayGroup  || (mArrayGroup != -1 && false == ret) )
	                    {
	                    		                    
		                    // A reference through mRefInfo takes precedence over the bare object
		                    // path, which takes precedence over a full instance.
		                    if (null != mRefInfo)
			                {
			                    mRefInfo.addReference(mIter, generateObjectPath(mOP, cag));
	
			                }
	                    	else if (mIsObjectPath)
		                    {
		                        mIter.add(generateObjectPath(mOP, cag));
		                    }
		                    else
		                    {
		                        mIter.add(generateInstance(mOP, mPropertyList, cag));
		                    }
		                
	                    }
	                }
	                catch (Throwable thrown)
	                {
	                    // Any failure, WBEMException included, is wrapped as CIM_ERR_FAILED,
	                    // stored on the iterator and closes it; ret keeps the value set by the
	                    // filter comparison.
	                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
	                    
	                    mIter.setException(we);
	                    mIter.close();
	                }
	            }
	            else 
	            {
	            	// A closed iterator yields false without the item being examined.
	            	ret = false;
	            }
	            
	            return ret;
	        }
		
	
	}
	
	/**
	 * Without expectedValues, every managed device is searched with chassis and arrayGroup both at
	 * -1. With expectedValues, exactly one device must match, and an expected InstanceID narrows
	 * the search to its chassis and array group.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
                           Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
		 try
	        {
	            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", 
	            		expectedValues, "InstanceID");
	            
	            int chassis = -1;
	            int arrayGroup = -1;
	            if (null != expectedValues)
	            {
	                // Any count other than one, zero included, fails the call, and the message
	                // carries the count.
	                if (1 != devices.size())
	                {
	                    throw new WBEMException("Found "+devices.size()+" managed devices, expected 1: " + op);
	                }           
	                
	                String expInstID = (String)expectedValues.get("InstanceID");
	                if(expInstID != null)
	                {
	                	// StorageSettingForThinProvisioning.<system name>.<chassis>.<array group>
	                	Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
	                	// Both parsed entries must be non-null, since they are unboxed into int.
	                	// Example: an InstanceID for chassis 1 and array group 3 gives chassis 1
	                	// and arrayGroup 3.
	                	chassis = rets[0];
	                	arrayGroup = rets[1];
	                }
	            }
	                        
	            PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);
	            for(RMIObjectMapping device : devices)
	            {
	            	// The same arrayGroup value drives both the callback's filter and the
	            	// getChassisArrayGroup search below.
	            	CallbackHandler<ChassisArrayGroup> callback = new CallbackHandler<ChassisArrayGroup>(deviceIter, isObjectPath, refInfo, op, propertyList, arrayGroup);
	                  	
	            	ChassisArrayGroup.getChassisArrayGroup(device.getRMIObject(), callback, isObjectPath, chassis, -1, -1, arrayGroup);
	            }
	            
	        }
	        catch (WBEMException we)
	        {
	            // The error is recorded on the caller's iterator and the iterator is closed before
	            // rethrowing; non-WBEM throwables become CIM_ERR_FAILED first.
	            if (null != iter)
	            {
	                iter.setException(we);
	                iter.close();
	            }           

	            throw we;
	        }
	        catch (Throwable th)
	        {
	            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
	            
	            if (null != iter)
	            {
	                iter.setException(we);
	                iter.close();
	            }
	            
	            throw we;
	        }
	        finally
	        {
	            // done() is called only on an iterator that no error path has closed.
	            if ((null != iter) && !iter.isClosed())
	            {
	                iter.done();
	            }
	        }
        
	}

	/**
	 * args[0] must be a ChassisArrayGroup, which generateObjectPath validates. Exceptions here are
	 * not wrapped; returnItem and getInstance wrap them.
	 */
	public CIMInstance generateInstance(CIMObjectPath op, String [] propList, Object ... args) throws Exception  
	{
		CIMObjectPath retOP = generateObjectPath(op, args);
		
		
		ChassisArrayGroup cag = (ChassisArrayGroup) args[0];
		
		
		// raidLevel must be non-null, because compareTo is called on it.
		String raidLevel = cag.getRaidLevel();
		boolean raid1Plus = true;
			
		// NoSinglePointOfFailure is false only for exactly "UNKNOWN" (case-sensitive) or for RAID0
		// in any case, such as "raid0"; any other level, such as "RAID5", gives true.
		if(raidLevel.compareTo("UNKNOWN")==0 || raidLevel.equalsIgnoreCase("RAID0"))
			raid1Plus = false;
		
		
		// Each derived value feeds the Max, Min and Goal variants alike, so those three always
		// agree.
		int valDataRedundancy = ProviderLibs.getDataRedudancy(raidLevel) ;
		UnsignedInteger16 cvDataRedundancy = new UnsignedInteger16(valDataRedundancy);
		
		int valPackageRedundancy =  ProviderLibs.getPackageRedudancy(raidLevel);
		UnsignedInteger16  cvPackageRedundancy = new UnsignedInteger16(valPackageRedundancy); 
					
		int valExtentStripeLength =ProviderLibs.getExtentStripeLen(raidLevel);
		UnsignedInteger16 cvExtentStripeLength = new UnsignedInteger16(valExtentStripeLength);
					
		UnsignedInteger16 parityLayout = ProviderLibs.getParityLayout(raidLevel);
		
		// The single InstanceID key becomes the first property and is copied into ElementName,
		// Caption and Description.
		CIMProperty<?>[] keys = retOP.getKeys();
		String keyValue = (String)keys[0].getValue();
		
		// Apart from the key and the RAID-derived values, every property is a fixed constant or
		// null, the same for every array group.
		CIMProperty<?>[] props = new CIMProperty<?>[]{
				keys[0],
				new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_TWO, false),
				new CIMProperty<String>("CUImage", CIMDataType.STRING_T, 
						null, false),
				new CIMProperty<String>("SubsystemID", CIMDataType.STRING_T, 
						null, false),
				new CIMProperty<String>("EmulatedDevice", CIMDataType.STRING_T, 
						null, false),
				new CIMProperty<UnsignedInteger16>("ThinProvisionedPoolType", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_EIGHT, false),								
				new CIMProperty<UnsignedInteger64>("ThinProvisionedInitialReserve", CIMDataType.UINT64_T, 
						ProviderConstants.UINT64_ZED, false),			
				new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, 
						Boolean.valueOf(raid1Plus), false),				
				new CIMProperty<UnsignedInteger16>("DataRedundancyMax", CIMDataType.UINT16_T, 
						cvDataRedundancy, false),			
				new CIMProperty<UnsignedInteger16>("DataRedundancyMin", CIMDataType.UINT16_T, 
						cvDataRedundancy, false),			
				new CIMProperty<UnsignedInteger16>("DataRedundancyGoal", CIMDataType.UINT16_T, 
						cvDataRedundancy, false),				
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMax", CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),				
				new CIMProperty<UnsignedInteger16>("PackageRedundancyMin", CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),		
				new CIMProperty<UnsignedInteger16>("PackageRedundancyGoal", CIMDataType.UINT16_T, 
						cvPackageRedundancy, false),									
				new CIMProperty<UnsignedInteger8>("DeltaReservationMax", CIMDataType.UINT8_T, 
						ProviderConstants.UINT8_100, false),					
				new CIMProperty<UnsignedInteger8>("DeltaReservationMin", CIMDataType.UINT8_T, 
						ProviderConstants.UINT8_100, false),			
				new CIMProperty<UnsignedInteger8>("DeltaReservationGoal", CIMDataType.UINT8_T, 
						ProviderConstants.UINT8_100, false),				
				new CIMProperty<UnsignedInteger16>("ChangeableType", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),			
				new CIMProperty<UnsignedInteger16>("ExtentStripeLength", CIMDataType.UINT16_T, 
						cvExtentStripeLength, false),				
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMax", CIMDataType.UINT16_T, 
						cvExtentStripeLength, false),					
				new CIMProperty<UnsignedInteger16>("ExtentStripeLengthMin", CIMDataType.UINT16_T, 
						cvExtentStripeLength, false),	
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepth", CIMDataType.UINT64_T, 
						null, false),											
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMax", CIMDataType.UINT64_T, 
						null, false),			
				new CIMProperty<UnsignedInteger64>("UserDataStripeDepthMin", CIMDataType.UINT64_T, 
						null, false),				
				new CIMProperty<UnsignedInteger16>("UseReplicationBuffer", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger16>("InitialSynchronization", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_ZED, false),
				new CIMProperty<UnsignedInteger64>("SpaceLimit", CIMDataType.UINT64_T, 
						ProviderConstants.UINT64_ZED, false),														
				new CIMProperty<UnsignedInteger16>("ParityLayout", CIMDataType.UINT16_T, 
						parityLayout, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, 
						keyValue, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, 
						keyValue, false),										
				new CIMProperty<String>("Description", CIMDataType.STRING_T, 
						keyValue, false),
				new CIMProperty<UnsignedInteger16>("ExtentType", CIMDataType.UINT16_T, 
						ProviderConstants.UINT16_TWO, false)
		};
		
		CIMInstance ret =  new CIMInstance(retOP,(CIMProperty[])props);
		// All properties are built first and then trimmed to propList.
		return ret.filterProperties(propList);		
	}

	/**
	 * op must be non-null, because its fields are copied without a check.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... args) throws Exception
	{
		ProviderLibs.validateVARArgs(new Class[]{ChassisArrayGroup.class}, args, "HITACHI_StorageSettingForThinProvisioning");
		
		ChassisArrayGroup cag = (ChassisArrayGroup)args[0];
		
		// Key: class name without the "HITACHI_" prefix, then system name, chassis and array group
		StringBuilder keyValue = new StringBuilder("HITACHI_StorageSettingForThinProvisioning");
		// Example: system "S", chassis 1 and array group 3 give
		// "StorageSettingForThinProvisioning.S.1.3".
		keyValue.delete(0, "HITACHI_".length());
		keyValue.append(".");
		// The system name comes from the mapping for the group's serial number, not from op.
		keyValue.append(RMIObjectMapping.getRMIObjectMapping(cag.getSerialNumber()).getStorageSystemName());
		keyValue.append(".");
		keyValue.append( cag.getChassis());
		keyValue.append( ".");
		keyValue.append( cag.getArrayGroup());
				
		CIMProperty<?>[] keys = new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue.toString(), true)
			};
	
		return new CIMObjectPath(op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_StorageSettingForThinProvisioning",
				(CIMProperty[]) keys,
				op.getXmlSchemaName()
				);
	}

	public CIMInstance getInstance(CIMObjectPath op, String [] propertyList) throws WBEMException
	{
		// The device is resolved before the try block, so its exceptions reach the caller
		// unwrapped. A missing InstanceID, or one without this device's prefix, falls through to
		// CIM_ERR_NOT_FOUND.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);
		
		try
		{
			String instID = 	(null != op.getKey("InstanceID")) ? 
					(String) op.getKey("InstanceID").getValue() : null;
					
			if(null != instID)
			{
				// Rebuilds the prefix that generateObjectPath writes, such as
				// "StorageSettingForThinProvisioning.S" for system S.
				StringBuilder instIDValue = new StringBuilder("HITACHI_StorageSettingForThinProvisioning".substring("HITACHI_".length()));
				instIDValue.append(".");
				instIDValue.append(device.getStorageSystemName());
				if(instID.startsWith(instIDValue.toString()))
				{
					// Chassis and array group are parsed from the full InstanceID as in enumerate;
					// the group found on the device goes straight to generateInstance.
					Integer[] rets = ProviderLibs.getStoragePoolChassisAndArrayGroup(instID);
                	int chassis = rets[0];
                	int arrayGroup = rets[1];
                	ChassisArrayGroup cag = ChassisArrayGroup.find(device.getRMIObject(), null, chassis, arrayGroup, false);
                	return generateInstance(op, propertyList, cag);                					
				}
			}
			
		}
		catch (WBEMException we)
		{
			// WBEMExceptions keep their code; other throwables become CIM_ERR_FAILED.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}		
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		
	}
}
