/*
 * Serves CIM requests for thin provisioning pools on managed storage devices: enumeration,
 * single-instance lookup, size-range queries and ElementName changes, and it turns pool cache
 * events into CIM indications. Each path turns a ThinPool record into an object path with
 * generateObjectPath, whose only key is InstanceID "<storage system name>.<pool ID>", and into a
 * full instance with generateInstance, which also reads nickname, device-number and dedup data
 * from the device. Enumeration sends pools from ThinPool.getThinPools through the inner callback
 * into the caller's iterator. Indications are delivered only while processIndicationFilter has
 * turned listening on, which also registers this object and a lazily created nickname listener
 * with the cache updater.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DedupInfo;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PoolNickChanged;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

import lanvivan.serverux.data.SANRmiException;

/**
 * Instrumentation method to supply HITACHI_ThinProvisioningPool object path and instances
 */
public class ThinProvisioningPoolInstrumentation extends StoragePoolInstrumentation implements CacheUpdateNotifier
{
    /**
     * Listener to update when an Nickname in the cache changes
     */
    private PoolNickChanged nickNameListener;

	/**
	 * Callback to iterate over the objects returned from ThinPool.getThinPools
	 *
	 * @param <E> the ThinPool type returned
	 */
	private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E>
	{

		/**
		 * Hands the target iterator, output mode, reference info, request path and property filter
		 * to the base class; returnItem reads them back as mIter, mIsObjectPath, mRefInfo, mOP and
		 * mPropertyList.
		 */
		private CallbackHandler(CustomCloseableIterator<?> iter,
									boolean isObjectPath, ReferenceInfo refInfo, 
									CIMObjectPath op, String[] propertyList)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);				
		}

		@Override
		public boolean returnItem(E item)
		{
		    boolean ret = true;
		    
		    /* Make sure that the iterator is not closed */
		    if(!mIter.isClosed())
		    {
		        try
		        {
		            ThinPool tp = item;
		            
		            // Reference info takes priority: for association requests the pool path is
		            // added as a reference. Otherwise isObjectPath chooses between emitting the
		            // bare path and the full, property-filtered instance.
		            if (null != mRefInfo)
		            {
		                mRefInfo.addReference(mIter, generateObjectPath(mOP, tp));
		            }
		            else if (mIsObjectPath)
		            {
		                mIter.add(generateObjectPath(mOP, tp));
		            }
		            else
		            {
		                mIter.add(generateInstance(mOP, mPropertyList, tp));
		            }		            
		        }
                catch (Throwable thrown)
                {
                    // Something bad occurred
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,thrown.toString(), null, thrown);
                    // The exception is set before close so the consumer finds the cause already in
                    // place when it sees the iterator end.
                    mIter.setException(we);  // tell the iterator
                    mIter.close();          // let iterator know no more data is coming
                }//end catch(Throwable)		        		    
		    }//end if
		    else
		        ret = false;
		    
		    return ret;
		}
	}

    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj)
    {
        //generate indication
        if (isListening())
        {
            try
            {
                ThinPool tp = (ThinPool)pObj;
                if (tp.isAOUPool())
                {
    
                    // The path has no scheme, port or keys; generateInstance builds the keyed path
                    // from it, keeping this server host and the implementation namespace.
                    CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
                            .getImplementationNamespace(), "HITACHI_ThinProvisioningPool", null,
                            "http://schemas.elbelio.com/wbem/wsman/1/vsp");
    
                    CIMInstance sourceInstance = generateInstance(op, null, pObj);
    
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                    mHandle.deliverEvent(indication, null);
                }
            }//end try
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool" +
                        " added indication instance", t);
            }
        }//end  if
    }
    
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj)
    {
        //generate indication
        if (isListening())
        {
            try
            {
                ThinPool tp = (ThinPool)pObj;
                if (tp.isAOUPool())
                {
                    CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
                            .getImplementationNamespace(), "HITACHI_ThinProvisioningPool", null,
                            "http://schemas.elbelio.com/wbem/wsman/1/vsp");
    
                    CIMInstance sourceInstance = generateInstance(op, null, pObj);
    
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
    
                    mHandle.deliverEvent(indication, null);
                }
                
            }//end try
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool" +
                        " deleted indication instance", t);
            }
        }//end  if
    }

    @Override
    public <T extends Serializable> void cacheItemModified(T pObj)
    {
        //generate indication
        if (isListening())
        {
            try
            {
                ThinPool tp = (ThinPool)pObj;
                if (tp.isAOUPool())
                {
                    // The device mapping is resolved from the old record's serial number so that
                    // the re-find queries the same device's cache.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
    
                    CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
                            .getImplementationNamespace(), "HITACHI_ThinProvisioningPool", null,
                            "http://schemas.elbelio.com/wbem/wsman/1/vsp");
    
                    CIMInstance prevInstance = generateInstance(op, null, pObj);
                    //Find it again in the cache.
                    ThinPool newInst =  ThinPool.find(device.getRMIObject(), tp.getPoolID(), ThinPool.ThinPoolType.AOU);
                    if (newInst != null)
                    {
    
                        CIMInstance sourceInstance = generateInstance(op, null, newInst);
    
                        IndicationHelper helper = new IndicationHelper(mHandle);
                        CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
    
                        mHandle.deliverEvent(indication, null);
                    }
                    else
                    {
                        mLogger.severe("Unable to find a ThinPool that with ID: " + tp.getPoolID());
                    }
                }//end if
            }//end try
            catch(Throwable t)
            {
                mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_ThinProvisioningPool" +
                        " modified indication instance", t);
            }
        }//end  if
        
    }
    
    

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError,
			boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo) throws WBEMException
    {
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
				"InstanceID", expectedValues, new String[]{
						"SystemName",
						"InstanceID"});
		
		try
		{
		    //See if the pool ID can be determined, only needed for associations
		    short poolID = -1;
		    if(null != expectedValues)
		    {
		        // An association needs exactly one device; zero or several devices fail the whole
		        // request before anything is streamed.
		        if(1 != devices.size())
		        {
		            throw new WBEMException("HITACHI_SCSIProtocolController.enumerate " +
		                    "called for association but found insf. managed devices. Found devices: " + 
		                    devices.size() +", expectedValues: " + expectedValues);
		        }//end if
		        		        
		        // An explicit PoolID value wins over the InstanceID. Either source must parse as a
		        // short: "12" gives 12, while "abc" or "40000" (above Short.MAX_VALUE) raises
		        // CIM_ERR_FAILED.
		        String expPoolID = (String)expectedValues.get("PoolID");
		        if(expPoolID != null) {
		            try
		            {
		                poolID = Short.parseShort(expPoolID);
		            }
		            catch (NumberFormatException nfe)
		            {
		                throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Unable to convert "+expPoolID+" to short", null, nfe);
		            }//end try...catch
		        }//end if
		        /* Derive the expected pool id from the InstanceID, if necessary */
		        else if ( expectedValues.containsKey("InstanceID") )
		        {
		            // When the tail of the InstanceID is null or the bare "ThinProvisioningPool"
		            // prefix, poolID stays -1.
		            String instID = (String)expectedValues.get("InstanceID");
		            /* Get the actual Pool Name from the Instance ID */
		            expPoolID = ProviderLibs.getEndString(instID);

		            // Just ignore poolID if the retrieved poolId is not set/defined
		            if( expPoolID != null && !expPoolID.equals("ThinProvisioningPool") )
		            {
		                try
		                {
		                    poolID = Short.parseShort(expPoolID);
		                }
		                catch (NumberFormatException nfe)
		                {
		                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,"Unable to convert "+expPoolID+" to short", null, nfe);
		                }//end try...catch
		            }//end if	            
		        }//end else...if    		        
		    }//end if
		    		    
		    // One wrapper around iter is shared by every device's callback, so pools from all
		    // devices end up in the same caller iterator.
		    PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
		    
		    for (RMIObjectMapping device : devices)
		    {
		        CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, 
		                refInfo, op, propertyList);

		        // poolID is -1 unless one was derived above for an association.
		        ThinPool.getThinPools(device.getRMIObject(), callback, poolID, true);		       
		    }//end for
		}//end try
		catch (WBEMException we)
		{
			// A WBEMException is passed on unchanged after the iterator learns of it; any other
			// Throwable is first wrapped as CIM_ERR_FAILED.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
					th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}finally
		{
			// On success the iterator is still open and gets done(); on failure it was already
			// closed above, so done() is skipped.
			if (null != iter && !iter.isClosed())
			{
				iter.done();
			}
		}
	}

    /**
     * Retrieve Supported Size Range
     * 
     * @param pOp
     * @param pInArgs
     * @param pOutArgs
     * @return UnsignedInteger32
     * @throws WBEMException
     */
    @Override
    protected UnsignedInteger32 extrinsic_GetSupportedSizeRange(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        // The result code stays 0 unless the element type is outside the accepted values, which
        // returns 3. Invalid requests still return normally, with zero minimum and maximum sizes.
        UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;

        ThinPool tp = ProviderLibs.getThinPool(pOp);

        if (tp != null)
        {
        		// The three outputs are written into fixed slots 0, 1 and 2 of pOutArgs, so the
        		// caller must supply an array of at least three entries.
        		UnsignedInteger64 volumeSizeDivisor;
        		UnsignedInteger64 minVolSize;
        		UnsignedInteger64 maxVolSize;
        		// OPEN pools start from the thin volume size limits in bytes; each later check can
        		// zero both limits. Example: element type 5, usage not 3 and a goal that fails
        		// checkSettingGoal give min = max = 0 with return code 0.
        		if(tp.isOPENPool())
        		{
        			//Provide all in Bytes
	        		volumeSizeDivisor = new UnsignedInteger64("44040192");
	        		minVolSize = ProviderConstants.THIN_VOLUME_MIN_ALLOWED_SIZE;
	        		maxVolSize = ProviderConstants.THIN_VOLUME_MAX_ALLOWED_SIZE;
	        		
	        		//Extract the goal and element type arguments
	        		CIMObjectPath goal = null;
	        		UnsignedInteger16 elementType = null;
	        		// pInArgs must be non-null. Names are matched case-insensitively, and a later
	        		// argument with the same name overwrites an earlier one. A value of the wrong
	        		// type throws ClassCastException, which is not caught here.
	        		for(final CIMArgument<?> arg : pInArgs)
	        		{
	        			if(arg.getName().equalsIgnoreCase("Goal"))
	        				goal = (CIMObjectPath)arg.getValue();
	        			else if(arg.getName().equalsIgnoreCase("ElementType"))
	        				elementType= (UnsignedInteger16)arg.getValue();
	        		}
	        		
	        		if(elementType == null)
	        		{
	        			String msg = "ElementType can not be null";
	        			mLogger.severe("ElementType can not be null");
	        			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
	        		}
	        		else if(5 != elementType.intValue() && 
	        				3 != elementType.intValue())
	        		{
	        			String msg = "ElementType must have a value of 5, passed in value is " + elementType;
	        			mLogger.severe(msg);
	        			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
	        			ret = ProviderConstants.UINT32_THREE;
	        		}
	        		else if(3 == tp.getUsage().intValue() )
	        		{
	        			mLogger.log(Level.FINE,"ThinPool {0} is restricted", tp.getPoolID());
	        			minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
	        		}

	        		// The goal is checked only when an earlier case has not already zeroed the
	        		// limits.
	        		if( (maxVolSize.longValue() !=0) && (null != goal) )
	        		{
	        		    if (!ProviderLibs.checkSettingGoal(goal, tp, mHandle))
	        	        {
	        		        minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
	        	        }
	        		    goal = null;
	        		} //end if

        		}
        		else
        		{
        			//Divisor is 1 MB
        			volumeSizeDivisor = new UnsignedInteger64("1048576");
                    // Pools that are not OPEN always report a zero range with a one-megabyte
                    // divisor.
                    minVolSize = maxVolSize = ProviderConstants.UINT64_ZED;
        		}

        		// Return what has been calculated thus far
        		pOutArgs[0] = new CIMArgument("MinimumVolumeSize", CIMDataType.UINT64_T, minVolSize);
        		pOutArgs[1] = new CIMArgument("MaximumVolumeSize", CIMDataType.UINT64_T, maxVolSize);
        		pOutArgs[2] = new CIMArgument("VolumeSizeDivisor", CIMDataType.UINT64_T, volumeSizeDivisor);
        }
        else
        {
            // A path that resolves to no pool fails with CIM_ERR_NOT_FOUND instead of returning a
            // code.
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Could not find ThinProvisoningPool matches: " +
                    pOp);
        }
        return ret;
    }

    @Override
    public CIMInstance generateInstance(CIMObjectPath p, String[] propList, Object... o) throws Exception
    {
        final CIMObjectPath retOP = generateObjectPath(p, o);
        
        ThinPool tp = (ThinPool)o[0];
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
        
        try
        {
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
            
            final CIMProperty<?> keys[] = retOP.getKeys();
            // The keyed path has exactly one key, InstanceID, and it is copied in as the first
            // property.
            props.add(keys[0]);
            
            StringBuilder poolID = new StringBuilder("ThinProvisioningPool");
            final char seperator = ':';
            poolID = poolID.append(seperator);
            poolID = poolID.append(device.getStorageSystemName());
            poolID = poolID.append(".");
            poolID = poolID.append(tp.getPoolID());
            String tpStrID = poolID.toString();

            UnsignedInteger16 consistsOfVal = tp.getConsistsOfAsU16();
            props.add(new CIMProperty("ConsistsOf", CIMDataType.UINT16_T, consistsOfVal, false));
            UnsignedInteger16 usage = tp.getUsage();
            
            /* Get the label (PoolNickname) */
            String label = null;
            // A failed nickname lookup is only logged; the Label property is then null and
            // ElementName falls back to the pool ID string.
            try
            {
                final PoolNickname poolLabel = PoolNickname.find(device.getRMIObject(),tp.getPoolID());
                if (poolLabel != null)
                {
                    label = poolLabel.getNickname();
                }
            }//end try
            catch (WBEMException e)
            {
                mLogger.log(Level.SEVERE, "Error trying to get Pool Label: " + e, e);
                
            }//end catch                                                                             
            
            // Set the label 
            props.add(new CIMProperty("Label", CIMDataType.STRING_T, label, false));
            
            // Set the usage
            props.add(new CIMProperty("Usage", CIMDataType.UINT16_T, usage, false));
            
            props.add(new CIMProperty("PoolID", CIMDataType.STRING_T, tpStrID, false));
            
            /* Primordial will always be false for ThinProv pools */
            {
                Boolean primordial = false;
                props.add(new CIMProperty("Primordial", CIMDataType.BOOLEAN_T, primordial, false));                    
            }

            /* Set the capacity info */
            {
                long capacity = tp.getPoolCapaAsBytes();
                // Used space is counted in megabytes and converted to bytes. The long cast makes
                // the product long, so large values do not overflow int. Example: capacity
                // 10737418240 and used 2048 give free = 10737418240 - 2147483648 = 8589934592.
                long freeCapacity = capacity - (1024 * 1024 * (long)(tp.getPoolUsed()));
                
                BigInteger calc = BigInteger.valueOf(capacity);
                UnsignedInteger64 cvTotalManagedSpace = new UnsignedInteger64(calc);
                props.add(new CIMProperty("TotalManagedSpace", CIMDataType.UINT64_T, cvTotalManagedSpace, false));
                calc = null;

                calc = BigInteger.valueOf(freeCapacity);
                // If used space exceeds capacity, freeCapacity is negative, UnsignedInteger64
                // rejects it, and the whole instance fails with CIM_ERR_FAILED.
                UnsignedInteger64 cvRemaningManagedSpace = new UnsignedInteger64(calc);
                props.add(new CIMProperty("RemainingManagedSpace", CIMDataType.UINT64_T, cvRemaningManagedSpace, false));
                calc = null;   
                
                props.add(new CIMProperty("Name", CIMDataType.STRING_T, tpStrID, false));
                         
                // The status is always reported as 2 with the OK description, whatever the pool's
                // health state.
                UnsignedInteger16[] oStat = new UnsignedInteger16[]{ProviderConstants.UINT16_TWO};
                props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, oStat, false));
                //Make sure the status code matches the stats code in the operational status, assume they are 
                //indexes that match.  
                String[] stDesc = new String[]{ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) };
                props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, stDesc, false));
                
                props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, tp.getHealthState(), false));            
                props.add(new CIMProperty("Caption", CIMDataType.STRING_T, tpStrID, false));
                props.add(new CIMProperty("Description", CIMDataType.STRING_T, tpStrID, false));

                // A null or empty nickname both fall back to the pool ID string.
                final String elementName = (null == label || 0 == label.length()) ? tpStrID :label;
                props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, elementName, false));
                
                /* Set the SpaceLimitDetermination */
                props.add(new CIMProperty("SpaceLimitDetermination", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false));
                
                // SpaceLimit reuses the total managed space value.
                props.add(new CIMProperty("SpaceLimit", CIMDataType.UINT64_T, cvTotalManagedSpace, false));
                
                props.add(new CIMProperty("ThinProvisionMetaDataSpace", CIMDataType.UINT64_T, new UnsignedInteger64("4404019200"), false));
                
                props.add(new CIMProperty("ElementsShareSpace", CIMDataType.BOOLEAN_T, true, false));
                
                props.add(new CIMProperty("ReservedSpace", CIMDataType.UINT64_T, new UnsignedInteger64("4404019200"), false));
                
                // isCompressed walks the pool's AOU volumes on the device, so each generated
                // instance costs an extra device query.
                props.add(new CIMProperty("CompressionActive", CIMDataType.BOOLEAN_T, isCompressed(device.getRMIObject(), tp), false));
                // CompressionState and CompressionRate are always sent as null.
                props.add(new CIMProperty("CompressionState", CIMDataType.UINT16_T, null, false));                
                props.add(new CIMProperty("CompressionRate", CIMDataType.UINT16_T, null, false));

                DedupInfo di;
                
                // When dedup data cannot be read, the deepest cause in the exception chain is
                // logged. CompressionPercent and DedupPercent are then null, while DedupActive
                // still comes from the pool itself.
                try
                {
                    di = new DedupInfo(device.getRMIObject(),tp);
                }
                catch (WBEMException e)
                {
                    Throwable t;
                    t=e;
                    while (null != t.getCause())
                    {
                        t = t.getCause();
                    }
                    mLogger.log(Level.SEVERE,"Exception obtaining DeDup info",t);
                    di=null;
                    //fall through, we don't set info
                }
                props.add(new CIMProperty("CompressionPercent", CIMDataType.UINT16_T, 
                        null != di?new UnsignedInteger16(di.getCompressionPercent()):null, false));
                
                
                props.add(new CIMProperty("DedupActive", CIMDataType.BOOLEAN_T, 
                        tp.isDeduplication(), false));
                
                
                props.add(new CIMProperty("DedupPercent", CIMDataType.UINT16_T, 
                        di!=null?new UnsignedInteger16(di.getDedupPercent()):null, false));
            }
            
            // The full property set is built first and then cut down to the requested list.
            final CIMInstance inst = new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()]));
            return inst.filterProperties(propList);
        }//end try
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }//end catch(Throwable)       
    }

    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception
    {
        ProviderLibs.validateVARArgs(
                new Class<?>[]{ThinPool.class},
                o,
                "HITACHI_ThinProvisioningPool");
        
        ThinPool tp = (ThinPool)o[0];
        // The device lookup sits outside the try, so its exceptions propagate without being
        // wrapped.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());
        
        try
        {
            String systemName = device.getStorageSystemName();
            String keyValue = systemName + "." + tp.getPoolID();
            
            CIMProperty<?> keys[] = new CIMProperty<?>[]{
                    new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, keyValue, true)};
            
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    "HITACHI_ThinProvisioningPool", keys,
                    "http://schemas.elbelio.com/wbem/wsman/1/vsp");
        }//end try
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }//end catch(Throwable)       
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
        try
        {
            CIMProperty<?> key = op.getKey("InstanceID");
            String value = (String)key.getValue();
            if(null != value)
            {
                String strPoolID = ProviderLibs.getEndString(value,ProviderConstants.ID_SEPERATOR_AS_CHAR);
                try
                {
                    short poolID = Short.parseShort(strPoolID);
                    ThinPool data =  ThinPool.find(
                            device.getRMIObject(), poolID, ThinPool.ThinPoolType.AOU);
                    if(data != null)
                    {
                        return generateInstance(op, propertyList, data);                        
                    } 
                }//end try
                catch (NumberFormatException nfe)
                {                        
                    // do nothing, drop to WBEMException
                }//end try...catch                                            
            }//end if
        }//end try
        catch(WBEMException we)
        {
            // NOT_FOUND and FAILED errors keep their code; any other WBEMException code is
            // rewrapped as CIM_ERR_FAILED.
            if(WBEMException.CIM_ERR_NOT_FOUND == we.getID() || WBEMException.CIM_ERR_FAILED == we.getID())
                throw we;
            
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, we.toString(), null, we);
        }//end catch(WBEMException)
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }//end catch(Throwable)
        
        //If it got to here, it did not find a pool
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
   
    

    
    /**
     * Synchronized lazy creation gives one shared listener, so unregistering receives the same
     * object that was registered.
     */
    private synchronized PoolNickChanged getNicknameListener()
    {
        if(nickNameListener == null)
            nickNameListener = new PoolNickChanged(this);
        return nickNameListener;
    }

    /**
     * The pool-level total is reported per instance by generateInstance; this override always
     * returns zero.
     */
    @Override
    public UnsignedInteger64 getTotalManagedSpace(RMIObjectMapping device) throws RemoteException, SANRmiException,
            WBEMException
    {
        return ProviderConstants.UINT64_ZED;
    }
    
    @Override
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException 
    {
        Object oRet = null;
        if ("GetSupportedSizes".equalsIgnoreCase(pMethodName))
        {
            UnsignedInteger64[] emptyArray = new UnsignedInteger64[0];
            pOutArgs[0] = new CIMArgument<UnsignedInteger64[]>("Sizes",
                    CIMDataType.UINT64_ARRAY_T, emptyArray);
            oRet = ProviderConstants.UINT32_TWO;
        }//end if
        else if ("GetSupportedSizeRange".equalsIgnoreCase(pMethodName))
        {
            //if the name contains primordial, provide the alternate message
            if(pOp.getObjectName().contains("Primordial") )
                oRet = ProviderConstants.UINT32_TWO;
            else
                oRet = extrinsic_GetSupportedSizeRange(pOp, pInArgs, pOutArgs);        
        }//end else...if
        else
        {  // Throw an exception for unknown methods
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "StoragePool does not know about the method: "
                    + pMethodName);
        }//end else
        return oRet;
    }
    
    /**
     * Is ThinPool compressed
     * 
     * @param rmiObj the RMI connection to use
     * @param tp the ThinPool to check
     * @return true if the Thin Pool is compressed
     */
    private Boolean isCompressed(RMIObjectCache rmiObj, ThinPool tp)
    {
        // Returns true as soon as one AOU volume in the pool reports compression, and false when
        // there are no volumes, none are compressed, or the enumeration throws. An error is logged
        // and yields false, because the loop only ever keeps false before it breaks.
        Boolean ret = false;
        
        //Create a callback
        ClosableAddableIteratorCB<DeviceNumber> callback = new ClosableAddableIteratorCB<DeviceNumber>();
        try
        {
            //Enumerate the DN's
            DeviceNumber.getDNs(rmiObj, callback, tp.getPoolID(), false, VolumeTypeEnum.AOUVOL);
            
            CloseableAddableIterator<DeviceNumber> iter = callback.getWrappedCloseableAddableIter();            
            while(iter.hasNext())
            {
                DeviceNumber dn = iter.next();
                ret = dn.isCompressed(rmiObj);
                //If it is compressed just break, if there is a false, check the next one
                if(ret == true)
                {
                    // The iterator is marked done before leaving early because the remaining
                    // volumes are not read.
                    iter.done();
                    break;
                }
            }
        }
        catch (WBEMException e)
        {
            mLogger.log(Level.SEVERE, "Error finding DN created by pool " + tp.getPoolID(), e);
        }
        return ret;
    }
    
    @Override
    public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException
    {
    	if(null != propertyList && 1 != propertyList.length)
    	{
    		throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(),
    				"Can only modify ElementName",
    				WBEMOperation.MODIFYINSTANCE,
    				"ModifyInstance");
    	}
    	
    	String propName = (null == propertyList)?null:propertyList[0];
    	if(!"ElementName".equalsIgnoreCase(propName))
    	{
    		throw WBEMOperationErrors.getOtherFailureException(modifiedInst.getObjectPath(),
    				"can not modify " + propName,
    				WBEMOperation.MODIFYINSTANCE,
    				"ModifyInstance");
    	}
    	
    	//Get the thin pool
    	ThinPool tp = ProviderLibs.getThinPool(modifiedInst.getObjectPath());
    	if(tp != null)
    	{
			CIMInstance currentInst;
			try
			{
				currentInst = generateInstance(modifiedInst.getObjectPath(), propertyList, tp);
			}
			catch (Throwable t)
			{
				// A WBEMException is passed on unchanged; any other failure becomes
				// CIM_ERR_FAILED.
				if(t instanceof WBEMException)
				{
					throw (WBEMException)t;
				}
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error generating instance for modification", null, t);
			}
    		ProviderLibs.modifyElementName(currentInst, modifiedInst, tp, 
    				mHandle.getProperty("javax.wbem.provider.Principal"),
    					modifiedInst.getObjectPath().getHost(),
    					"HITACHI_AffectedJobElementThinProvisioningPool",
    					"HITACHI_StorageCSOwningJobElement");
    	}
    	else
    	{
    		// An unknown pool fails with CIM_ERR_NOT_FOUND.
    		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, modifiedInst.getObjectPath().toString());
    	}
    	
    }
    
    
    @Override
    public void processIndicationFilter(String query, boolean startListening)
    {
    	//If it was listening
    	boolean oldListenState = isListening();
    	if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query))
    	{
    		if(startListening)
    			setListen4InstAdd(true);
    		else
    			setListen4InstAdd(false);
    	}
    	else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query))
    	{
    		if(startListening)
    			setListen4InstDel(true);
    		else
    			setListen4InstDel(false);
    	}
    	else if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool".equalsIgnoreCase(query))
    	{
    		if(startListening)
    			setListen4InstMod(true);
    		else
    			setListen4InstMod(false);
    	}
    	else  if("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace".equalsIgnoreCase(query))
    	{
    		if(startListening)
    			setListen4InstMod(true);
    		else
    			setListen4InstMod(false);
    	}
    	
    	//If it was not listening before and now it is,
    	//register with the cache updater on modifications
    	//if it was listening, and now it is not...unregister
    	if(!oldListenState && isListening())
    	{
    		// Registration happens only when listening switches from off to on, so repeated
    		// filters do not register the same callbacks twice.
    		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
    		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
    	}
    	//else if it was listening earlier and no longer, unregister
    	else if(oldListenState && !isListening())
    	{
    		// Unregistration happens only when the last flag turns off, and it uses the same
    		// nickname listener object that was registered.
    		CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.THINPOOL, this, null);
    		CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.NICKNAME, getNicknameListener(), null);
    	}
    }
}
