/*
 * Publishes the tiers of thin pools as CIM instances, object paths or association references.
 * enumerate takes the managed devices, can narrow the search to one pool through an expected
 * PoolID, loads thin pools with tier allocation on, and emits one entry per TierInfo. The
 * InstanceID key is the TierInfo's own storage-tier ID. getInstance decodes that ID into a pool ID
 * and a tier order, finds the pool, and uses the order as an index into the pool's tier array.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.TierInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMConstants;
import javax.wbem.WBEMException;

/**
 * Overrides enumerate, instance building, path building and lookup from
 * StoragePoolInstrumentation, so tiers are served here rather than pools.
 */
public class StorageTierInstrumentation extends StoragePoolInstrumentation {

    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
                         final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
                         final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, 
                         ReferenceInfo refInfo) throws WBEMException {

        // The device lookup runs before the try, so a failure here propagates without setting an
        // exception on iter or closing it.
        Collection<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[]{"InstanceID", "SystemName"});

        try {
            // check for expected values
            short poolID = -1;
            // poolID stays -1 unless the expected values carry a PoolID, and is passed on to the
            // thin pool query as it is.
            if (null != expectedValues) {

                // Associations need exactly one managed device.
                if (1 != devices.size()) {
                    // When expected values are given, exactly one device is required.
                    throw new WBEMException("CIM_SystemSpecificCollection.enumerate called for association but found insf. managed devices. Found devices: " + devices.size() + ", expectedValues: " + expectedValues);
                }

                // look at poolID, if found there
                String expPoolID = (String) expectedValues.get("PoolID");
                if (null != expPoolID) {
                    try {
                        // "5" parses to 5; text that is not a number, or a number outside the
                        // short range such as "70000", becomes CIM_ERR_FAILED.
                        poolID = Short.parseShort(expPoolID);
                    } catch (NumberFormatException nfe) {
                        throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, "Unable to convert " + expPoolID + " to short", null, nfe);
                    }
                }
            }

            for (RMIObjectMapping device : devices) {

                // get tiers for pool
                CommonClassAsList<ThinPool> callback = new CommonClassAsList<>();
                // The thin pools come back through the callback list rather than as a return
                // value, and are read back out of it on the next line.
                ThinPool.getThinPoolsTierAllocationOn(device.getRMIObject(), callback, poolID);
                LinkedList<ThinPool> thinPools = callback.getReturnValue();

                for (ThinPool thinPool : thinPools) {
                    for (TierInfo tierInfo : thinPool.getTierInfo()) {
                        // refInfo takes precedence over isObjectPath; full instances are built
                        // only when neither applies.
                        if (null != refInfo) 
                            refInfo.addReference(iter, generateObjectPath(op, tierInfo));
                        else if (isObjectPath) {
                            iter.add(generateObjectPath(op, tierInfo));
                        } else {
                            iter.add(generateInstance(op, propertyList, tierInfo));
                        }
                    }
                }
            }
            
        } catch (WBEMException we) {
            // The iterator gets the exception and is closed before the rethrow; other throwables
            // are first wrapped as CIM_ERR_FAILED.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            
            // Make a bad exception.
            WBEMException we = new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);

            // Set the exception and close it.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // Reached only on success, since both catch blocks rethrow, so done is never called after
        // close.
        if (null != iter) {
            iter.done();
        }
    }

    // generateInstance
    @Override
    public CIMInstance generateInstance(final CIMObjectPath p, final String[] propList, Object... o) throws Exception {
        // Exactly one argument, a TierInfo, is accepted; anything else raises
        // IllegalArgumentException, which enumerate wraps as CIM_ERR_FAILED.
        if (null == o || o.length != 1) {
            throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " + "CIM_SystemSpecificCollection");
        }

        TierInfo tierInfo = (TierInfo) o[0];
        String caption = tierInfo.getStorageTierInstanceID();
        // The tier order becomes RelativePerformanceOrder; this conversion is outside the try, so
        // a value that UnsignedInteger16 cannot hold throws unwrapped.
        UnsignedInteger16 cpvRelativePerformanceOrder = new UnsignedInteger16(tierInfo.getTierOrder());

        // Now insert the right values into the CIMInstance.
        try {

            // Get the object path.
            CIMObjectPath retOP = generateObjectPath(p, tierInfo);

            // Get the Keys
            CIMProperty<?>[] keys = retOP.getKeys();

            // Build the props.
            CIMProperty<?>[] retProps = {
                    keys[0],
                    new CIMProperty("RelativePerformanceOrder", CIMDataType.UINT16_T, cpvRelativePerformanceOrder, false),
                    new CIMProperty("StorageObjectType", CIMDataType.UINT16_T, null, false),
                    new CIMProperty("Technology", CIMDataType.UINT16_T, null, false),
                    new CIMProperty("State", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                    new CIMProperty("Dynamic", CIMDataType.BOOLEAN_T, null, false),
                    new CIMProperty("DeleteOnEmptyStorageTier", CIMDataType.BOOLEAN_T, null, false),
                    new CIMProperty("Percentage", CIMDataType.UINT16_T, null, false),
                    new CIMProperty("TotalCapacity", CIMDataType.UINT64_T, null, false),
                    new CIMProperty("Caption", CIMDataType.STRING_T, caption, false),
                    new CIMProperty("Description", CIMDataType.STRING_T, caption, false),
                    new CIMProperty("ElementName", CIMDataType.STRING_T, caption, false)
            };

            // Return a CIMInstance with just the object path and the properties wanted.
            return new CIMInstance(retOP, retProps).filterProperties(propList);

        } catch (Throwable th) {

            // Throw an exception.
            throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    // generateObjectPath
    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, Object... o) throws Exception {

        // Same one-argument rule as generateInstance, checked before any cast.
        if (null == o || o.length != 1) {
            throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " + "CIM_SystemSpecificCollection");
        }

        // Convert the parameters into needed values.
        TierInfo tierInfo = (TierInfo) o[0];

        // The instance ID is used as it is for the key, and the XML schema name is fixed here
        // rather than taken from op.
        try {
            // make instanceID
            String instanceID = tierInfo.getStorageTierInstanceID();

            // Make keys.
            CIMProperty<?>[] keys = {
                    new CIMProperty("InstanceID", CIMDataType.STRING_T, instanceID, true)
            };

            // Return an Object Path.
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    "HITACHI_StorageTier", keys, "http://schemas.vendor.example/wbem/wsman/1/vsp");

        } catch (Throwable th) {

            // Throw an exception.
            throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    // getInstance
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

        // Get the managed device.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");

        // The device lookup above is outside this try, so its exceptions propagate as they are.
        try {

            // Get instance ID
            String cpvInstanceID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;

            if (null != cpvInstanceID) {
                
                // The decoded array holds the pool ID at index 0 and the tier order at index 1; a
                // null result means the ID could not be decoded and leads to not found.
                short[] instanceIDVals = TierInfo.getStorageTierInstanceIDValues(cpvInstanceID, null);             
                  
                if (null !=  instanceIDVals) {
                    short poolID = instanceIDVals[0];
                    short tierOrder = instanceIDVals[1];
                    
                    ThinPool thinPool = ThinPool.find(device.getRMIObject(), poolID, true);                
                    
                    if (null != thinPool) {                    
                        TierInfo[] tierInfos = thinPool.getTierInfo();
                        // The tier order is a zero-based index into the pool's tiers, so order 2
                        // needs at least three entries; a negative order passes this test, fails
                        // on the array access, and comes back as CIM_ERR_FAILED.
                        if (null != tierInfos && tierInfos.length > tierOrder) {
                            return generateInstance(op, propertyList, tierInfos[tierOrder]);
                        }
                    }
                }
            }
        } catch (WBEMException we) {

            // Wrap anything other than not-found or failed as a failure.
            if (WBEMConstants.CIM_ERR_NOT_FOUND != we.getID() && WBEMConstants.CIM_ERR_FAILED != we.getID()) {
                // Only not-found and failed codes pass through unchanged; any other WBEM code is
                // rewrapped as CIM_ERR_FAILED.
                throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, we.toString(), null, we);
            }
            throw we;
        } catch (Throwable th) {

            // Throw an exception.
            throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached when the InstanceID is missing or cannot be decoded, the pool is not found, or
        // the tier order is beyond the pool's tiers.
        throw new WBEMException(WBEMConstants.CIM_ERR_NOT_FOUND, op.toString());
    }
}
