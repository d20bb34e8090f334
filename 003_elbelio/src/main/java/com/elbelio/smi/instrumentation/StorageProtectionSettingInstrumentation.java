/*
 * Serves the StorageProtectionSetting CIM class, building instances for the device numbers of each
 * managed storage system, keyed by an InstanceID made of the system name and the device number
 * string joined by a dot. enumerate resolves the managed devices and hands each one to
 * DeviceNumber.getDNs along with a CallbackHandler. The handler turns each device number it
 * receives into an object path, an instance or a reference on a shared pass-through iterator.
 * generateObjectPath builds the key that generateInstance and getInstance both depend on, and
 * generateInstance adds protection properties, including guard retention read from the device.
 * getInstance reverses the key and rebuilds the instance only when both halves match.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDgetGuardRetention;

public class StorageProtectionSettingInstrumentation extends BaseInstrumentation
{
	/**
	 * Per-device callback fed by DeviceNumber.getDNs; every instance enumerate creates writes into
	 * the same PassthruIterator, so items from all devices reach one client iterator.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
    {    	
    	protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, String sysName)
    	{
    		super(iter, isObjectPath, refInfo, op, propertyList);
    	}
    	
        /**
         * Output form is chosen in priority order: a reference through mRefInfo when refInfo is
         * non-null, else the bare object path when only paths are wanted, else a full instance.
         * Items arriving after the iterator was closed, for example after an earlier item failed,
         * are dropped, and true is returned in every case.
         */
        public boolean returnItem(E item)
        {
        	boolean ret = true;
        
        	if (!mIter.isClosed())
        	{            
	            try
	            {
	                DeviceNumber dn = item;
	                CIMObjectPath retOP = generateObjectPath(mOP, dn);	                
	                                
	                if (null != mRefInfo)
	                {
	                    mRefInfo.addReference(mIter, retOP);
	                }
	                else if (mIsObjectPath)
	                {
	                    mIter.add(retOP);
	                }
	                else
	                {
	                    mIter.add(generateInstance(mOP, mPropertyList, dn));
	                }
	            }
	            catch (WBEMException we)
	            {
	                // A failing item records its exception on the iterator and closes it, so the
	                // client sees the error and the isClosed check skips all later items.
	                mIter.setException(we);
	                mIter.close();
	            }
	            catch (Throwable thrown)
	            {
	                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
	                
	                mIter.setException(we);
	                mIter.close();
	            }
        	}
            
            return true;
        }
    };
	
	/**
	 * When expectedValues is null, every managed device is enumerated with a null device number.
	 * When expectedValues is present, as in an association call, exactly one device must match.
	 * Its device number is then taken from the expected InstanceID or, failing that, from
	 * DeviceID.
	 */
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, 
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
                           Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
        try
        {
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"InstanceID", "SystemName"});
            
            String deviceNumber = null;
            if (expectedValues != null)
            {
                // Any count other than one, zero included, fails the whole call.
                if (1 != devices.size())
                {
                    throw new WBEMException("Could not determine managed device for assoc call: " + expectedValues);
                }
                // The device number is the end segment that ProviderLibs.getEndString returns for
                // the expected InstanceID; without an InstanceID, DeviceID is used as it stands
                // and may itself be null.
                String instID = (String)expectedValues.get("InstanceID");
                if(instID != null)
                	deviceNumber = ProviderLibs.getEndString(instID);
                else
                {
                	deviceNumber =  (String)expectedValues.get("DeviceID");	
                }
                
            }
            
            PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);
            for(RMIObjectMapping device : devices)
            {
            	 CallbackHandler<DeviceNumber> callback = new CallbackHandler<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, propertyList, device.getStorageSystemName());
            	 // The fourth argument is false only for an empty propertyList; a null list,
            	 // meaning all properties, or a non-empty one gives true.
            	 DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, ((null == propertyList)|| (propertyList.length > 0)),deviceNumber);
            }
        }
        catch (WBEMException we)
        {
            // The error is stored on the iterator and the iterator is closed before rethrowing, so
            // a consumer reading the iterator sees the failure as well as the direct caller.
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
            // Only a still-open iterator is marked done; the error paths above have already closed
            // it.
            if ((null != iter) && !iter.isClosed())
            {
                iter.done();
            }
        }
        
	}

	/**
	 * args[0] must be a DeviceNumber, which generateObjectPath checks before the cast here.
	 * Anything thrown inside the try block, WBEMExceptions included, is rewrapped as
	 * CIM_ERR_FAILED.
	 */
	public CIMInstance generateInstance(CIMObjectPath op, String [] propertyList, Object ... args) throws WBEMException
	{	

		CIMObjectPath retOP = generateObjectPath(op, args);
		
		DeviceNumber devNum = (DeviceNumber) args[0];
		CIMInstance ret = null;
		try
		{
			CIMProperty<?>[] keys = retOP.getKeys(); 
			String instanceID = (String)keys[0].getValue();
			
			 short ldev = devNum.getLdev();

	            // Retention is looked up through the RMI object mapped to the device's serial
	            // number, then read for this device's ldev.
	            Robj_interface_ODGDgetGuardRetention guardRetention = ProviderLibs.getGuardRetention(RMIObjectMapping.getRMIObjectMapping(devNum.getSerialNumber()).getRMIObject(), devNum);
	            int retentionTerm = guardRetention.getIRetentionTerm(ldev);
	            // A retention term of -1 means unlimited protection
	            CIMDateTimeInterval remainingProtectionTime = new CIMDateTimeInterval((retentionTerm==-1)?99999999:retentionTerm, 0, 0, 0, 0);
	            
	            // Example: a term of 0 gives 1 with a zero-day interval; -1 gives 3 with 99999999
	            // days; any other term, such as 30, gives 2 with a 30-day interval.
	            int protectionExpirationSpecified = 2;
	            if(retentionTerm == 0)
	            	protectionExpirationSpecified = 1;
	            else if (retentionTerm == -1)
	            	protectionExpirationSpecified = 3;
        
			// InquiryProtection is fixed at the single value 1, and the InstanceID key is copied
			// into Caption, Description and ElementName.
			CIMProperty<?>[] retProps = new CIMProperty<?>[]{
					keys[0],
					new CIMProperty<Boolean>("ProtectionControlled", CIMDataType.BOOLEAN_T,
							Boolean.valueOf(devNum.isProtected()), false),
					new CIMProperty<UnsignedInteger16>("Access", CIMDataType.UINT16_T, 
							new UnsignedInteger16(devNum.getVolAccess()), false),
					new CIMProperty<UnsignedInteger16[]>("InquiryProtection", CIMDataType.UINT16_ARRAY_T,
							new UnsignedInteger16[]{new UnsignedInteger16(1)}, false),
					new CIMProperty<Boolean>("DenyAsCopyTarget", CIMDataType.BOOLEAN_T,
							Boolean.valueOf(devNum.denyAsCopyTarget()), false),
					new CIMProperty<Boolean>("LUNMappingConfigurable", CIMDataType.BOOLEAN_T,
							Boolean.valueOf(devNum.isLUNMaskingAllowed()), false),
					new CIMProperty<UnsignedInteger16>("ProtectionExpirationSpecified", CIMDataType.UINT16_T, 
							new UnsignedInteger16(protectionExpirationSpecified), false),
					new CIMProperty<CIMDateTimeInterval>("RemainingProtectionTime", CIMDataType.DATETIME_T, 
							remainingProtectionTime, false),	
					new CIMProperty<String>("Caption", CIMDataType.STRING_T, 
							instanceID, false),
					new CIMProperty<String>("Description", CIMDataType.STRING_T, 
							instanceID, false),
					new CIMProperty<String>("ElementName", CIMDataType.STRING_T, 
							instanceID, false)
			};
			
			ret = new CIMInstance(retOP,(CIMProperty[])retProps);
			// All properties are built first and then trimmed to propertyList.
			ret = ret.filterProperties(propertyList);
		}
		catch (Throwable th)
		{
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		return ret;
	}

	/**
	 * Scheme, host, port, namespace and XML schema name are copied from op; only the class name
	 * and the single InstanceID key are set here.
	 */
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object ... args) throws WBEMException
	{
		ProviderLibs.validateVARArgs(new Class[]{DeviceNumber.class}, args, "HITACHI_StorageProtectionSetting");
		
		DeviceNumber dn = (DeviceNumber)args[0];
		
		CIMObjectPath ret = null;
		
		// When op or the DeviceNumber is null, null is returned without an error.
		if (null != op && null != dn)
		{
			String systemName;
			try
			{
				systemName = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName();
			}
			catch(Throwable th)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			}
			
			// Example: system name "S" and device number string "D" give the key "S.D".
			String instanceID = systemName + "." + dn.getDNAsString(); 
			
			CIMProperty<?>[] keys = new CIMProperty<?>[] {
					new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceID, true)
				};
		
		
		ret = new CIMObjectPath(op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_StorageProtectionSetting",
				(CIMProperty[]) keys,
				op.getXmlSchemaName()
				);
		
		}
		
		return ret;
	}
	
	/**
	 * Resolves the device from the InstanceID, then splits the key on
	 * ProviderConstants.ID_SEPERATOR_AS_CHAR into a leading part and an end segment. The leading
	 * part must equal the device's storage system name, and the end segment must name a
	 * DeviceNumber whose string form matches it exactly. A missing key or any mismatch ends in
	 * CIM_ERR_NOT_FOUND.
	 */
	public CIMInstance getInstance(CIMObjectPath op, String [] propertyList) throws WBEMException
	{

		try
		{
			RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
			
			String instanceIDKeyVal = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;
			
			if (null == instanceIDKeyVal)
			{
				throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
			}

			RMIObjectCache rmiObj = device.getRMIObject();

			String systemName = device.getStorageSystemName();

			String sysNameValue = ProviderLibs.getAllButEndString(instanceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

			if ( (null != sysNameValue) && ( sysNameValue.equals(systemName)))
			{
				String deviceIDValue = ProviderLibs.getEndString(instanceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

				DeviceNumber dn = DeviceNumber.find(deviceIDValue, true , rmiObj);

				if (dn != null)
				{
					String deviceID = dn.getDNAsString();
					
					// Exact equality rejects a DeviceNumber that find returned for a value other
					// than its own string form.
					if (null != deviceID && deviceID.equals(deviceIDValue)){
					
					return generateInstance(op, propertyList, dn);
					}

				}
			}			

			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		catch (WBEMException we)
		{
			// WBEMExceptions, including the NOT_FOUND ones above, keep their code; only other
			// throwables become CIM_ERR_FAILED.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

}
