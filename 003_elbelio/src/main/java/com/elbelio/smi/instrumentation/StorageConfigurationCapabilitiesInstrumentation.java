/*
 * Serves a CIM storage-configuration-capabilities class with one instance per managed storage
 * system, keyed by an InstanceID that holds that system's storage system name. enumerate resolves
 * the devices from the object path or from association expected values, then pushes a reference,
 * path or full instance for each into a shared iterator. generateInstance builds on
 * generateObjectPath, so the key and the properties always agree. getInstance checks the requested
 * key against the resolved device, and invokeMethod answers GetElementNameCapabilities with fixed
 * naming rules for pool goals.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 *
 * This class will provide the instrument for StorageConfigurationCapabilities
 */
public class StorageConfigurationCapabilitiesInstrumentation extends BaseInstrumentation
{
    /**
     * The same array reference is passed into every generated instance as
     * SupportedAsynchronousActions, so changing its contents would affect all later instances.
     */
    static private final UnsignedInteger16 [] SYNC_ASYNC_ACTIONS = new UnsignedInteger16[]
    {
        // 2-6, 8-9
        ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FOUR,
        ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX,
        ProviderConstants.UINT16_EIGHT, ProviderConstants.UINT16_NINE
    };


    /**
     * Exactly one output form is used for every device. On any failure the iterator, if present,
     * receives the exception and is closed before the rethrow. done() is reached only after every
     * device was added.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
        String[] propertyList, String filterQueryLanguage, String filterQuery,    
        boolean continueOnError, boolean isObjectPath, 
        Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        // Non-null expected values mean association traversal, and the InstanceID entry is taken
        // as the storage system name to match.
        String expSysName = null != expectedValues ? 
            (String) expectedValues.get("InstanceID") : null;

        Collection<RMIObjectMapping> devices = null;
        if( null == expectedValues )
        {
            devices = ProviderLibs.getManagedDevicesFromObjectPath( op, "InstanceID" );
        }
        else
        {
            if( null == expSysName )
            {
                throw new WBEMException( 
                    "StorageConfigurationCapabilities called with association parameters"
                    + ", but SystemName was not provided" );
            }

            // The serial is taken from the expected name and mapped back to a device. The lookup
            // is rejected unless that device's name equals the expected name apart from letter
            // case.
            String serialNum = ProviderLibs.getSerialFromString( expSysName );
            RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping( serialNum );

            String systemName = mapObj.getStorageSystemName();
            if( !expSysName.equalsIgnoreCase( systemName ) )
            {
                throw new WBEMException( 
                    "StorageConfigurationCapabilities called with association parameters"
                    + ", but SystemName was not valid. Expected: " + expSysName + " "
                    + " but got " + systemName );
            }

            // Wrapping the single device lets the loop below handle both the path-driven and
            // association-driven cases.
            devices = new ArrayList<RMIObjectMapping>(1);
            devices.add(mapObj);
        }

        try
        {
            for( RMIObjectMapping device : devices )
            {
                String ssName = device.getStorageSystemName();

                // refInfo takes precedence, so isObjectPath is ignored whenever a reference
                // collector is supplied.
                if( null != refInfo )
                {
                    refInfo.addReference( iter, generateObjectPath(op, ssName) );

                }
                else if( isObjectPath )
                {
                    iter.add( generateObjectPath( op, ssName ) );
                }
                else
                {
                    iter.add( generateInstance( op, propertyList, ssName ) );
                }
            }
        }
        catch( WBEMException we )
        {
            // With a null iterator nothing is recorded, and the exception simply propagates.
            if ( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch( Throwable th )
        {
            // Any non-WBEM throwable becomes CIM_ERR_FAILED with the original kept as cause, so
            // callers only ever see WBEMException.
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
            if ( null != iter )
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        if( null != iter )
        {
            iter.done();
        }
    }

    /**
     * Expects o[0] to be the storage system name String, which generateObjectPath validates. Apart
     * from the key, every property value is a constant, so all devices report identical
     * capabilities.
     */
    @Override
    public CIMInstance generateInstance( CIMObjectPath op, String[] propList, Object... o )
        throws Exception
    {
        CIMObjectPath retOP = generateObjectPath( op, o );
        CIMProperty<?>[] keys = retOP.getKeys();

        // keys[0] is the single InstanceID key built by generateObjectPath.
        // SupportedSynchronousActions is deliberately empty while the asynchronous list carries
        // the shared actions.
        CIMProperty<?> props[] = new CIMProperty<?>[]
        {
          keys[0],
          new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
          new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions", CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
          new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_EIGHT }, false),
          new CIMProperty<UnsignedInteger16[]>("SupportedStoragePoolFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_SIX }, false),
          new CIMProperty<UnsignedInteger16[]>("SupportedStorageElementFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_THREE }, false),
          new CIMProperty<UnsignedInteger16[]>("SupportedCopyTypes", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_FOUR}, false),
          new CIMProperty<UnsignedInteger16>("InitialReplicationState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),

          new CIMProperty<String>("ElementName", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false),
          new CIMProperty<String>("Caption", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false),
          new CIMProperty<String>("Description", CIMDataType.STRING_T, "StorageConfigurationCapabilities", false),
          new CIMProperty<Boolean>("ThinProvisionedClientSettableReserve", CIMDataType.BOOLEAN_T, false, false),
          new CIMProperty<UnsignedInteger64>("ThinProvisionedDefaultReserve", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false)
        };

        // Narrows the full property set to the names the client asked for.
        return new CIMInstance(retOP, (CIMProperty[]) props).filterProperties(propList);
    }

    @Override
    public CIMObjectPath generateObjectPath( CIMObjectPath op, Object... o )
        throws Exception
    {
        // Checks that exactly one String argument was passed before the unchecked cast below.
        ProviderLibs.validateVARArgs( new Class[] { String.class }, o,
            "HITACHI_StorageConfigurationCapabilitiesOfUnpairedSnapshotVolumePool" );

        String storageSystemName = (String) o[0];
        CIMProperty<?> keys[] = new CIMProperty<?>[]
        {
            new CIMProperty<String>( "InstanceID", CIMDataType.STRING_T, storageSystemName, true )
        };

        // Scheme, host, port, namespace and schema come from the incoming path, and only the class
        // name and key are replaced.
        return new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
            "HITACHI_StorageConfigurationCapabilities", (CIMProperty[]) keys, 
            op.getXmlSchemaName());
    }

    @Override
    public CIMInstance getInstance( CIMObjectPath op, String [] propertyList )
        throws WBEMException
    {
        // Resolved outside the try, so failures from the device lookup propagate unwrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "InstanceID" );

        try
        {
            String instID = null != op.getKey("InstanceID") ? 
                (String) op.getKey("InstanceID").getValue() : null;

            if ( null == instID )
                throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
            
            String storageSystemName = device.getStorageSystemName();
            // The comparison is case-sensitive, unlike enumerate's check. A key "abc" against a
            // system named "ABC" ends in NOT_FOUND here even though enumerate would accept it.
            if ( instID.equals( storageSystemName ) )
            {
                return generateInstance( op, propertyList, storageSystemName );
            }
        }
        catch( WBEMException we )
        {
            // Rethrown as is, so the NOT_FOUND raised for a missing key is not turned into
            // CIM_ERR_FAILED by the next catch.
            throw we;
        }
        catch( Throwable th )
        {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
        }

        // Reached when the key is present but names a different system than the resolved device.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Only GetElementNameCapabilities is handled, matched without regard to case. It returns
     * status 0 on success or 5 for a bad element type, and fills the first three output slots.
     */
    public Object invokeMethod(CIMObjectPath pOp, String pMethodName, 
        CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs) throws WBEMException
    {
        if ("GetElementNameCapabilities".equalsIgnoreCase(pMethodName))
        {
            // VALIDATE INPUT
            int elType = -1;
            String goalClz = null;
            // Argument names are matched without regard to case, and a repeated argument
            // overwrites the earlier one. A missing ElementType leaves -1, which fails the type
            // check below.
            for (CIMArgument<?> arg : pInArgs)
            {
                if (arg.getName().equalsIgnoreCase("ElementType"))
                {
                    UnsignedInteger16 val = (UnsignedInteger16) arg.getValue();
                    elType = val.intValue();
                }
                else if (arg.getName().equalsIgnoreCase("Goal"))
                {
                    CIMObjectPath goal = (CIMObjectPath) arg.getValue();
                    goalClz = goal.getObjectName();
                }
            }

            // VALIDATE TYPE
            if (2 != elType && 7 != elType)
            {
                mLogger.log(Level.SEVERE, 
                    "Invalid element type supplied {0} must be '2' or '7'", elType);
                // Returns before touching pOutArgs, so the output arguments stay as the caller
                // supplied them.
                return ProviderConstants.UINT32_FIVE;
            }

            // IF GOAL PROVIDED, VALIDATE IT
            if (null == goalClz || goalClz.equalsIgnoreCase("HITACHI_StoragePool") || 
                goalClz.equalsIgnoreCase("HITACHI_ThinProvisioningPool"))
            {
                // Expected value
                // ElementNameMask String - '[0-9 a-z A-Z \b ! # \$ % & ' \( \) + \- \. 
                // = @ \[ \] \^ _ ` \{ \} ~]*'
                // SupportedFeatures UINT16[] - [2, 4]
                // MaxElementNameLen UINT16 - 32
                pOutArgs[0] = new CIMArgument("ElementNameMask", CIMDataType.STRING_T, 
                    "[0-9 a-z A-Z \\b ! # \\$ % & ' \\( \\) + \\- \\. = @ \\[ \\] \\^ _ ` \\{ \\} ~]*");
                // Writes indexes 0 to 2, so the caller must pass an output array of at least three
                // slots.
                pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, 
                    new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FOUR });
                pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, 
                    new UnsignedInteger16(32));
            }
            else
            {
                // An unrecognised goal still ends in status 0, but with an empty mask, no features
                // and a null maximum length.
                mLogger.log(Level.WARNING, 
                    "Goal supplied is {0} it must be null, {1} or {2}", 
                    new Object[] { goalClz, "HITACHI_StoragePool", "HITACHI_ThinProvisioningPool" });
                pOutArgs[0] = new CIMArgument("ElementNameMask", CIMDataType.STRING_T, "");
                pOutArgs[1] = new CIMArgument("SupportedFeatures", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0]);
                pOutArgs[2] = new CIMArgument("MaxElementNameLen", CIMDataType.UINT16_T, null);
            }

            // Returned both for supported goals and for the unrecognised-goal fallback.
            return ProviderConstants.UINT32_ZED;
        }

        // Any other method name is reported as not found rather than returning a status code.
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, 
            "HITACHI_StorageConfigurationCapabilities doesn't know the method: " + pMethodName);
    }
}
