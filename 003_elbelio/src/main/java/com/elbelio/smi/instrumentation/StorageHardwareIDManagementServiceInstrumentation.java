/*
 * Serves the storage hardware ID management service as a CIM provider: one service instance per
 * managed storage device, plus two extrinsic methods that create and delete storage hardware IDs
 * on a device. enumerate and getInstance resolve the device from the path's SystemName key, then
 * build paths and instances through generateObjectPath and generateInstance. invokeMethod sends
 * create and delete calls to the extrinsic handlers. These handlers validate the arguments, update
 * the shared StorageHardwareIDs registry and the client-setting association, and deliver creation
 * or deletion indications when the StorageHardwareID instrumentation reports listeners. Request
 * problems come back as numeric method return values, while unexpected throwables are wrapped as
 * CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;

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
import javax.wbem.WBEMException;

public class StorageHardwareIDManagementServiceInstrumentation extends BaseInstrumentation {

   /**
    * Method return values sent to the CIM client as UnsignedInteger32. 4096 means the StorageID
    * already exists, 4097 flags an unsupported IDType or OtherIDType, 5 flags a bad or missing
    * argument, 4 is a general failure and 0 is success.
    */
   private static final int MRV_ID_ALREADY_CREATED = 4096;
   private static final int MRV_INVALID_IDTYPE = 4097;
   private static final int MRV_INVALID_PARAMETER = 5;
   private static final int MRV_FAILED = 4;
   private static final int MRV_SUCCESS = 0;

   /** Name of the service instance. */
   private static final String SERVICE_NAME = "HITACHI_StorageHardwareIDManagementService".substring("HITACHI_".length());
   /** Getting instance of the StorageHardwareID instrumentation. */
   private final StorageHardwareIDInstrumentation mStorageHardwareIDInstrumentation = (StorageHardwareIDInstrumentation) getInstrumentationInstance(StorageHardwareIDInstrumentation.class.getName());

   /**
    * For singleton pattern.
    */
   protected StorageHardwareIDManagementServiceInstrumentation() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
         String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
         throws WBEMException {
      // Lists one mapping per managed device, narrowed by any expected SystemName value, so each
      // device yields exactly one service entry.
      List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);
      try {
         for (RMIObjectMapping device : devices) {
            // A reference request takes precedence over isObjectPath. Plain paths skip building
            // the property list.
            if (null != refInfo)
               refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
            else if (isObjectPath)
               iter.add(generateObjectPath(op, device.getRMIObject()));
            else
               iter.add(generateInstance(op, propertyList, device.getRMIObject()));
         }
      } catch (WBEMException we) {
         // The iterator is marked failed and closed before rethrowing, so a consumer reading from
         // it sees the error instead of waiting for more entries.
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      } catch (Throwable th) {
         // Any non-WBEM throwable, including a runtime error from a device mapping, is converted
         // to CIM_ERR_FAILED so callers only ever see WBEMException.
         WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
         if (null != iter) {
            iter.setException(we);
            iter.close();
         }
         throw we;
      }

      // done() is reached only when every device was added without error; the catch blocks above
      // always rethrow.
      if (null != iter) {
         iter.done();
      }

   }

   private UnsignedInteger32 extrinsic_CreateStorageHardwareID(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
         CIMArgument<?>[] pOutArgs) throws WBEMException {
      // The device comes from the service path's SystemName key and is resolved outside the try
      // block, so its exceptions pass through unwrapped.
      RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");
      try {
         String storageID = null;
         CIMObjectPath opSetting = null;
         // With no IDType argument the flag stays false, so the StorageID is validated as a host
         // WWN by default.
         boolean isScsi = false;

         // Extracting input arguments from request
         for (CIMArgument<?> arg : pInArgs) {
            // Arguments are handled in array order, and a repeated argument overwrites the earlier
            // value. Null slots are ignored.
            if (null == arg)
               continue;

            String argName = arg.getName();
            // ElementName is accepted but not used.
            if ("ElementName".equalsIgnoreCase(argName))
               continue;
            else if ("StorageID".equalsIgnoreCase(argName))
               storageID = (String) arg.getValue();
            else if ("IDType".equalsIgnoreCase(argName)) {
               UnsignedInteger16 iDType = (UnsignedInteger16) arg.getValue();
               // Only two IDType values are accepted: one selects WWN validation and the other
               // selects iSCSI name validation. Any other value stops processing with 4097.
               if (StorageHardwareIDs.CPV_IDTYPE.equals(iDType)) {
                  isScsi = false;
               } else if (StorageHardwareIDs.CPV_iSCSIIDTYPE.equals(iDType)) {
                  isScsi = true;
               } else {
                  mLogger.log(Level.SEVERE,
                        "{0} value of {1} is not supported. Only supported values are {2} & {3}. Returning {4} (invalid ID Type) ",
                        new Object[] { "IDType", iDType, StorageHardwareIDs.CPV_IDTYPE, StorageHardwareIDs.CPV_iSCSIIDTYPE, MRV_INVALID_IDTYPE });
                  return new UnsignedInteger32(MRV_INVALID_IDTYPE);
               }
            } else if ("OtherIDType".equalsIgnoreCase(argName)) {
               // Only a null OtherIDType is supported
               if (arg.getValue() != null) {
                  mLogger.info("Non-null \"OtherIDType\" Parameter not supported.\nReturning value of " + MRV_INVALID_IDTYPE
                        + " (invalid ID Type) ");
                  return new UnsignedInteger32(MRV_INVALID_IDTYPE);
               }

            } else if ("Setting".equalsIgnoreCase(argName)) {
               // An optional path to a client setting; when present, the new ID is linked to that
               // setting further down.
               opSetting = (CIMObjectPath) arg.getValue();
            } else {
               // An invalid argument was passed to the method.
               // Return a MRV of 5 (invalid parameter)
               mLogger.info("Parameter " + argName + " is npt a valid "
                     + "Parameter for method " + "createStorageHardwareID"
                     + "\nReturning value of " + MRV_INVALID_PARAMETER 
                     + " (invalid parameter) ");
               // Any argument name not listed above rejects the whole call with 5, even if every
               // other argument is valid.
               return new UnsignedInteger32(MRV_INVALID_PARAMETER);
            }
         }

         // Check if mandatory values are present or not
         if (null == storageID) {
            // Return a MRV of 5 (invalid parameter) to the client
            mLogger
                  .info("Parameter StorageID is required for method " + "createStorageHardwareID"
                        + "\nReturning value of " + MRV_INVALID_PARAMETER
                        + " (invalid parameter) ");
            // StorageID is the only mandatory argument. A call with only IDType, for example,
            // returns 5 here.
            return new UnsignedInteger32(MRV_INVALID_PARAMETER);
         }

         // validate storageID (i.e WWN for host or ISCSIName)
         if (!isScsi) {
            // WWNs are for non-iSCSI hosts,
            storageID = storageID.toUpperCase();
            // The WWN is uppercased before validation and before all later use. A lowercase input
            // like "50060e80..." is therefore validated, checked for duplicates and stored in
            // uppercase. iSCSI names keep their original case.
            if (!StorageHardwareIDs.isIDHostWWN(storageID)) {
               // Return a MRV of 5 (invalid parameter) to the client
               mLogger.log(Level.SEVERE, "{0} is not a valid Host WWN. Returning value of {1} (invalid parameter)", new Object[] {
                     storageID, MRV_INVALID_PARAMETER });
               return new UnsignedInteger32(MRV_INVALID_PARAMETER);
            }
         } else {
            // otherwise it should be an iSCSI Name
            if (!StorageHardwareIDs.isIDiSCSIName(storageID)) {
               // Return a MRV of 5 (invalid parameter) to the client
               mLogger.log(Level.SEVERE, "{0} is not a valid iSCSI Name. Returning value of {1} (invalid parameter)", new Object[] {
                     storageID, MRV_INVALID_PARAMETER });
               return new UnsignedInteger32(MRV_INVALID_PARAMETER);
            }
         }

         // Check if storage hardware id is already defined or not
         if (StorageHardwareIDs.getStorageHardwareIDs().isIDCreated(device, storageID)) {
            mLogger.info("Cannot create a StorageHardwareID with StorageID value of "
                  + storageID + "because one already exists" + "\nReturning value of "
                  + MRV_ID_ALREADY_CREATED + " (ID already created) ");
            // The duplicate check runs after format validation and before any state changes, so a
            // rejected call leaves the registry and the association untouched.
            return new UnsignedInteger32(MRV_ID_ALREADY_CREATED);
         }

         // create result
         CIMObjectPath opStorageHardwareID = mStorageHardwareIDInstrumentation.generateObjectPath(
               pOp, device.getRMIObject(), storageID);

         // Add StorageHardwareID reference when a setting is specified.

         if (null != opSetting) {
            // The association is updated before the output argument and the registry entry are
            // set. If it fails, the outer catch turns the failure into CIM_ERR_FAILED and the ID
            // is never registered.
            ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = (ElementStorageClientSettingDataStorageHardwareIDInstrumentation) getInstrumentationInstance(ElementStorageClientSettingDataStorageHardwareIDInstrumentation.class.getName());
            CIMProperty<?> cvValue = opSetting.getKey("InstanceID");
            if (cvValue == null) {
               // A Setting path without an InstanceID key ends here; the outer catch rewraps this
               // exception as CIM_ERR_FAILED.
               throw new WBEMException("Unable to get ElementStorageClientSettingDataStorageHardwareID instrumentation.");
            }
            String clientSettingID = (String) cvValue.getValue();
            assocInst.addAssociatedHardwareID(device.getRMIObject(), storageID, clientSettingID);
         }

         // Expects the caller to supply an output array with at least one slot; a null or empty
         // array throws, and the throwable is wrapped as CIM_ERR_FAILED.
         pOutArgs[0] = new CIMArgument<CIMObjectPath>("HardwareID", new CIMDataType("HITACHI_StorageHardwareID"), opStorageHardwareID);

         // add ID to unassigned list
         StorageHardwareIDs.getStorageHardwareIDs().addUnassignedStorageHardwareID(device.getSerialNumber(), storageID);

         
       //check if listener wants instance creation indication
		if(mStorageHardwareIDInstrumentation.isListen4InstAdd()){
			//create the instance and deliver indication
			@SuppressWarnings("unchecked")
			CIMInstance sourceInstance= 
				mStorageHardwareIDInstrumentation.generateInstance(opStorageHardwareID, null, device.getRMIObject(), storageID);
			// The indication is built only after the ID is registered, and only when a listener
			// asked for instance creations, so no instance is generated otherwise.
			IndicationHelper  helper = new IndicationHelper(mHandle);
			CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
			mHandle.deliverEvent(indication, null);
		}

         return new UnsignedInteger32(MRV_SUCCESS);
      } catch (Throwable th) {
         // Every throwable from validation, registry updates or indication delivery is logged and
         // reported as CIM_ERR_FAILED rather than as a method return value.
         mLogger.log(Level.SEVERE, "Caught exception trying to invoke method " + "createStorageHardwareID", th);
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }

   }

   private UnsignedInteger32 extrinsic_DeleteStorageHardwareID(CIMObjectPath pOp, CIMArgument<?>[] pInArgs,
         CIMArgument<?>[] pOutArgs) throws WBEMException {
      // Like create, the target device is taken from the SystemName key of the service path the
      // method was invoked on.
      RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(pOp, "SystemName");

      try {
         UnsignedInteger32 ret;
         CIMObjectPath opHardwareID = null;


         // Get arguments if they exist.
         for (CIMArgument<?> arg : pInArgs) {
            if (null == arg)
               continue;

            // HardwareID is the only accepted argument. Any other name returns the five-valued
            // constant at once, before the HardwareID is looked at.
            if ("HardwareID".equalsIgnoreCase(arg.getName())) {
               opHardwareID = (CIMObjectPath) arg.getValue();
            } else {
               mLogger.log(Level.SEVERE, "Invalid argument, {0}, passed to function", arg);
               return ProviderConstants.UINT32_FIVE;
            }
         }

         // Without a HardwareID argument the method falls through to the else branch and returns
         // the five-valued constant.
         if (null != opHardwareID) {
            // the instance ID must begin with the storage system name

            String cvInstanceID = (String) opHardwareID.getKeyValue("InstanceID");
            String sysName = device.getStorageSystemName();
            // A null InstanceID or one that does not start with this device's storage system name
            // is treated as not found, so IDs from another device cannot be deleted through this
            // service.
            if (null == cvInstanceID || !cvInstanceID.startsWith(sysName)) {
               mLogger.log(Level.SEVERE, "StorageHardwareID with instanceID of \"{0}\" cannot be deleted because the StorageSystem name of the instanceID does not match the actual name \"{1}\". Returning value of {2} (instance not found)", new Object[] { cvInstanceID,sysName, ProviderConstants.UINT32_4096 });
               return ProviderConstants.UINT32_4096;
            }

            // get ID
            String id = cvInstanceID.substring(sysName.length() + 1); // skip the separator after the system name

            // IDs that are still assigned are refused with 4 and nothing is removed.
            if (StorageHardwareIDs.getStorageHardwareIDs().isIDAssigned(device, id)) {
               mLogger.severe("StorageHardwareID with instanceID of \""
                     + cvInstanceID
                     + "\" cannot be deleted because it is mapped."
                     + "\nReturning value "
                     + MRV_FAILED + " (Failed)");
               return new UnsignedInteger32(MRV_FAILED);
            }
            // remove internal mapping
            if (!StorageHardwareIDs.getStorageHardwareIDs().removeUnassignedStorageHardwareID(
                  device.getSerialNumber(), id)) {
               mLogger.info("StorageHardwareID with instanceID of \""
                     + cvInstanceID
                     + "\" cannot be deleted because it "
                     + "does not exists." + "\nReturning value of "
                     + ProviderConstants.UINT32_4096
                     + " (instance not found) ");
               return ProviderConstants.UINT32_4096;
            }
            // remove hardwareid from association class

            ElementStorageClientSettingDataStorageHardwareIDInstrumentation assocInst = (ElementStorageClientSettingDataStorageHardwareIDInstrumentation) getInstrumentationInstance(ElementStorageClientSettingDataStorageHardwareIDInstrumentation.class.getName());
            // The association entry is removed only after the registry removal succeeded.
            assocInst.removeAssociatedHardwareID(id);

            
          //check if listener wants instance indications
            if(mStorageHardwareIDInstrumentation.isListen4InstDel()){
             	//create the instance and deliver indication
             	CIMInstance sourceInstance= 
             		mStorageHardwareIDInstrumentation.generateInstance(pOp, null, device.getRMIObject(), id);
             	IndicationHelper  helper = new IndicationHelper(mHandle);
             	CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
             	mHandle.deliverEvent(indication, null);
             }
            ret = ProviderConstants.UINT32_ZED;
         } else {
            mLogger.log(Level.SEVERE, "{0} parameter missing", "HardwareID");
            ret = ProviderConstants.UINT32_FIVE;
         }
         return ret;
      } catch (Throwable th) {
         // Unlike create, failures here are not logged before being wrapped as CIM_ERR_FAILED.
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }

   }

   @Override
   @SuppressWarnings("unchecked")
   public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... params) throws WBEMException {
      // The keys come from generateObjectPath, so the instance and path always agree. The
      // remaining properties are fixed values that do not depend on the device.
      try {
         // Pass off object path creation to avoid duplication
         CIMObjectPath retOP = generateObjectPath(op, params);

         // Properties for this class
         ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
         // Copies the four key properties into the instance's property list so they appear
         // alongside the status values.
         ProviderLibs.addKeysToProperties(retOP.getKeys(), props);
         props.add(new CIMProperty("StartMode", CIMDataType.STRING_T, "Automatic", false));
         props.add(new CIMProperty("Started", CIMDataType.BOOLEAN_T, new Boolean(true), false));
         props.add(new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
         props.add(new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false));
         props.add(new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false));
         props.add(new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] { ProviderConstants.UINT16_TWO, }, false));
         props.add(new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants
               .getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK), }, false));
         props.add(new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false));
         props.add(new CIMProperty("Caption", CIMDataType.STRING_T, SERVICE_NAME, false));
         props.add(new CIMProperty("Description", CIMDataType.STRING_T, SERVICE_NAME, false));
         props.add(new CIMProperty("ElementName", CIMDataType.STRING_T, SERVICE_NAME, false));

         // Create the instance
         CIMInstance ci = new CIMInstance(retOP, props.toArray(new CIMProperty[props.size()]));
         // The full instance is built first; the requested property list is applied only at the
         // end.
         return ci.filterProperties(propertyList);
      } catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... params) throws Exception {
      // Checks that the first variadic argument is the device's RMIObjectCache before it is cast
      // below.
      ProviderLibs.validateVARArgs(new Class[] { RMIObjectCache.class }, params, "HITACHI_StorageHardwareIDManagementService");
      RMIObjectCache rmiObj = (RMIObjectCache) params[0];
      String name = null;
      try {
         // Only the storage system name depends on the device; a failure to read it becomes
         // CIM_ERR_FAILED.
         name = rmiObj.getSMISMappingContainer().getStorageSystemName();
      } catch (Exception e) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get storage system name!", null, e);
      }
      CIMProperty<?>[] keys = new CIMProperty<?>[] {
            new CIMProperty("CreationClassName", CIMDataType.STRING_T, "HITACHI_StorageHardwareIDManagementService", true),
            new CIMProperty("Name", CIMDataType.STRING_T, SERVICE_NAME, true),
            new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
            new CIMProperty("SystemName", CIMDataType.STRING_T, name, true), };
      // Keeps the scheme, host, port, namespace and XML schema name of the incoming path and
      // replaces only the class name and keys.
      return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StorageHardwareIDManagementService", keys, op
            .getXmlSchemaName());
   }

   @Override
   @SuppressWarnings("unchecked")
   public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

      RMIObjectMapping device = null;
      device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

      try {
         // Each of the four keys must be present and match exactly, case included. The first
         // mismatch throws CIM_ERR_NOT_FOUND, which the catch below rethrows unchanged.
         String ccName = null != op.getKey("CreationClassName") ? (String) op.getKey("CreationClassName").getValue() : null;
         if (null == ccName || !ccName.equals("HITACHI_StorageHardwareIDManagementService"))
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

         String sccName = null != op.getKey("SystemCreationClassName") ? (String) op.getKey("SystemCreationClassName").getValue() : null;
         if (null == sccName || !sccName.equals("HITACHI_StorageSystem"))
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

         String name = null != op.getKey("Name") ? (String) op.getKey("Name").getValue() : null;
         if (null == name || !name.equals(SERVICE_NAME))
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

         // The SystemName key must equal the resolved device's storage system name, so a path
         // naming the device with different text is reported as not found.
         String ssName = device.getStorageSystemName();
         String sysNameVal = ((null != op.getKey("SystemName")) && (null != op.getKey("SystemName").getValue())) ? (String) op.getKey("SystemName").getValue()
               : null;
         if (null == sysNameVal || !sysNameVal.equals(ssName))
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());

         // Builds the result from the device rather than from the request path's key values, which
         // were only validated.
         return generateInstance(op, propertyList, device.getRMIObject());
      } catch (WBEMException we) {
         // Keeps NOT_FOUND and other WBEM errors as they are, so only non-WBEM throwables are
         // rewrapped as CIM_ERR_FAILED.
         throw we;
      } catch (Throwable th) {
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
      }

   }

   /**
    * Dispatches the extrinsic methods supported by this service.
    */
   public Object invokeMethod(CIMObjectPath pOp, String pMethodName, CIMArgument<?>[] pInArgs, CIMArgument<?>[] pOutArgs)
         throws WBEMException {
      Object oRet = null;

      // Method names are matched case-insensitively. The result is the UnsignedInteger32 return
      // value of the extrinsic method that ran.
      if ("createStorageHardwareID".equalsIgnoreCase(pMethodName)) {
         oRet = extrinsic_CreateStorageHardwareID(pOp, pInArgs, pOutArgs);
      } else if ("deleteStorageHardwareID".equalsIgnoreCase(pMethodName)) {
         oRet = extrinsic_DeleteStorageHardwareID(pOp, pInArgs, pOutArgs);
      } else {
         // Any other method name is rejected with CIM_ERR_METHOD_NOT_FOUND, and the output
         // arguments are left untouched.
         throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, pOp.getObjectName() + " does not support the method: " + pMethodName);
      }
      return oRet;
   }

}
