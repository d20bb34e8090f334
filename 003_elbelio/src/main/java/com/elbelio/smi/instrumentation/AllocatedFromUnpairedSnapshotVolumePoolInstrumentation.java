/*
 * Serves a CIM association that links an unpaired snapshot-volume pool (Antecedent) to the storage
 * volumes allocated from it (Dependent), counting only QSV volumes that belong to no snapshot
 * pair. The constructor binds the base association class to the two reference-side
 * instrumentations. assocEnumerate and refEnumerate start from either end, enumerate walks every
 * managed device, and getInstance checks one association path. Each path gets a device mapping,
 * lists or finds QSVVOL-type DeviceNumbers and filters them through isInPair. Results go into the
 * caller's iterator: on failure it receives the exception and is closed, otherwise done is called.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class AllocatedFromUnpairedSnapshotVolumePoolInstrumentation extends BaseAssocInstrumentation {
    
    protected AllocatedFromUnpairedSnapshotVolumePoolInstrumentation() {
        super("HITACHI_AllocatedFromUnpairedSnapshotVolumePool",
              "HITACHI_UnpairedSnapshotVolumePool",
              "Antecedent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.UnpairedSnapshotVolumePoolInstrumentation"),
              "HITACHI_StorageVolume",
              "Dependent",
              BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    @SuppressWarnings("unchecked")
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role, String resultRole,
                               String[] propertyList,
                               String filterQueryLanguage, String filterQuery,
                               boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            // The association name is compared case-insensitively; a null or different name adds
            // nothing, but the finally block still calls done, so the caller sees an empty result.
            if (null != assocName && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {    
                // Starting from a storage volume, the result is its pool; a null role matches
                // either branch's role test.
                if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                    (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
                {
                    if (getReference2Instrumentation().instanceExists(objectName)) {
                        // The volume path carries the device in its SystemName key, whereas the
                        // pool path in the other branch uses InstanceID.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMProperty cpDeviceID = objectName.getKey("DeviceID");
                        if (null != cpDeviceID) {
                            String deviceNum = (String)cpDeviceID.getValue();
                            
                            // The DeviceID string is resolved on that device; a null result, a
                            // non-QSV volume or a paired one yields no output.
                            DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
                            if (null != dn && dn.isQSVvol() && !isInPair(dn)) {
                                if (isObjectPath) {
                                    // The pool is generated from the device alone, so this branch
                                    // adds at most one result.
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                                } else {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                                }
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                           (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
                           getReference1Instrumentation().instanceExists(objectName))
                   { 
                       // The pool path identifies its device through the InstanceID key.
                       RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                       CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                       
                       // Fills the callback's list with the device's QSVVOL-type DeviceNumbers;
                       // the other arguments are passed as they stand.
                       DeviceNumber.getDNs(device.getRMIObject(), callback, (short)(-1), true, VolumeTypeEnum.QSVVOL);
                   
                       LinkedList<DeviceNumber> elements = callback.getReturnValue();
                       // From here on only the returned list is used.
                       callback = null;
                       DeviceNumber dn = null;
                       // poll removes the head each time, so the list is consumed and the loop
                       // ends at the first null.
                       while (null != (dn = elements.poll())) {
                           if (!isInPair(dn)) {
                               if (isObjectPath) {
                                   iter.add(getReference2Instrumentation().generateObjectPath(objectName, dn));
                               } else {
                                   iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, dn));
                               }
                           }
                       }
                   }
             }
        } catch (WBEMException we) {
            // Closing the iterator here makes isClosed true, so the finally block skips done after
            // a failure.
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        } catch (Throwable th) {
            // Any other throwable is wrapped as CIM_ERR_FAILED, keeping its text and its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        } finally {
            // Every normal return, including an empty one, ends with done.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                          String[] propertyList,
                          String filterQueryLanguage, String filterQuery,
                          boolean continueOnError, boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {
        // Every known device mapping is visited, and each unpaired QSV volume on it yields one
        // association.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
             for (RMIObjectMapping device : devices) {
                 // The pool path depends only on the device, so it is built once and reused for
                 // every volume on that device.
                 CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                 @SuppressWarnings("unchecked")
                 CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
                 
                 DeviceNumber.getDNs(device.getRMIObject(), callback, (short)(-1), true, VolumeTypeEnum.QSVVOL);
             
                 LinkedList<DeviceNumber> elements = callback.getReturnValue();
                 callback = null;
                 DeviceNumber dn = null;
                 while (null != (dn = elements.poll())) {
                     if (!isInPair(dn)) {
                         // Each surviving volume gets its path built from the enumeration's own
                         // path and its DeviceNumber, and it is paired with the device's pool
                         // path.
                         CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, dn);
                         if (isObjectPath) {
                             iter.add(generateObjectPath(op, opUnpairedSSCP, opStorageVolume));
                         } else {
                             iter.add(generateInstance(op, propertyList, opUnpairedSSCP, opStorageVolume));
                         }
                     }
                 }
             }
            // With no finally block here, done is reached only after all devices succeed; the
            // catch blocks close the iterator instead.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        }
    }
       
    @SuppressWarnings("unchecked")
    public CIMProperty<?>[] getAdditionalProperties() { 
        // Exactly one extra property is added: SpaceConsumed, typed uint64 and always set to the
        // ProviderConstants.UINT64_ZED constant.
        CIMProperty<?>[] props = new CIMProperty[1];

        props[0] = new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T,
                                   ProviderConstants.UINT64_ZED, false);
        
        return props;
    }
    
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
            throws WBEMException {
        try {
            String          pnStorageVolume = getReference2PropertyName();
            // The Dependent key holds the volume reference; if the key is missing, the path is
            // null and the lookup below handles it.
            CIMObjectPath   opStorageVolume  = (opObjectName.getKey(pnStorageVolume) != null ?
                                                (CIMObjectPath)opObjectName.getKey(pnStorageVolume).getValue() : null);
            CIMInstance instStorageVolume = null;

            // Lookup errors are swallowed on purpose, so an unresolvable volume falls through to
            // the NOT_FOUND at the end.
            try {
                instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
            } catch (WBEMException we) {
            }
            if (null != instStorageVolume) {
                String          pnUnpairedSSCP = getReference1PropertyName();
                CIMObjectPath   opUnpairedSSCP  = (opObjectName.getKey(pnUnpairedSSCP) != null ?
                                                 (CIMObjectPath)opObjectName.getKey(pnUnpairedSSCP).getValue() : null);
                CIMInstance instUnpairedSSCP = null;

                try {
                    // An empty property list is passed because only the pool's existence is
                    // checked here.
                    instUnpairedSSCP = getReference1Instrumentation().getInstance(opUnpairedSSCP, new String[]{});
                } catch (WBEMException we) {
                }
                if (null != instUnpairedSSCP) {
                    // The path of the resolved instance replaces the key value, and it is what the
                    // SystemName lookup and the generated association use.
                    opStorageVolume = instStorageVolume.getObjectPath();
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
                    String cpvDeviceID = (String)instStorageVolume.getPropertyValue("DeviceID");

                    DeviceNumber dn = DeviceNumber.find(cpvDeviceID, device.getRMIObject());
                    // These are the same three tests the enumeration paths apply, so getInstance
                    // accepts exactly what enumeration would list.
                    if (null != dn && dn.isQSVvol() && !isInPair(dn)) {
                        return generateInstance(opObjectName, propertyList, opUnpairedSSCP, opStorageVolume);
                    }
                }
            }
        } catch (WBEMException we) {
            // Only errors from the later steps reach here, since errors from the two reference
            // lookups were swallowed above.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either reference fails to resolve or the volume is not an unpaired QSV vol. All of
        // these report CIM_ERR_NOT_FOUND, not the underlying lookup error.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }
    
    // A QSV vol may either be unpaired, or be part of an underlying pair used to maintain
    // a snapshot of some other vol.
    // We return true if the given QSVvol belongs to an underlying mirror pair for a snapshot of some other vol.
    @SuppressWarnings("unchecked")
private boolean isInPair(DeviceNumber dn) throws WBEMException {
        boolean ret = false;
        
        // The device is found again from the volume's serial number instead of being passed in by
        // the caller.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
        
        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
        // Collects the SnapshotInfo records that involve this volume; the trailing flag is passed
        // as it stands.
        SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, true);
        
        LinkedList<SnapshotInfo> retList = callback.getReturnValue();
        // Any record at all marks the volume as paired; a null or empty list means unpaired, so
        // the volume is reported.
        if (null != retList && retList.size() > 0) {
            ret = true;
        }
        
        return ret;
    }

    @SuppressWarnings("unchecked")
    public void refEnumerate(CustomCloseableIterator<?> iter,
                final CIMObjectPath assocName, final CIMObjectPath objectName,
                final String role,
                final String[] propertyList,
                final String filterQueryLanguage,
                final String filterQuery,
                final boolean continueOnError,
                final boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName && "HITACHI_AllocatedFromUnpairedSnapshotVolumePool".equalsIgnoreCase(assocName.getObjectName())) {
               
                // The role is matched against the literal Antecedent instead of
                // getReference1PropertyName, which has the same value as set in the constructor.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    (null == role || role.equalsIgnoreCase("Antecedent")) &&
                    getReference1Instrumentation().instanceExists(objectName))
                {
                       RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                       // One pool path per device, reused for every volume association built in
                       // the loop.
                       CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                       CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();

                       DeviceNumber.getDNs(device.getRMIObject(), callback, (short)(-1), true, VolumeTypeEnum.QSVVOL);

                       LinkedList<DeviceNumber> elements = callback.getReturnValue();
                       callback = null;
                       DeviceNumber dn = null;
                       // This consumes the list exactly as in assocEnumerate; each unpaired volume
                       // adds one association, as a path or as a full instance depending on
                       // isObjectPath.
                       while (null != (dn = elements.poll())) {
                           if (!isInPair(dn)) {
                               CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
                               if (isObjectPath) {
                                   iter.add(generateObjectPath(objectName, opUnpairedSSCP, opStorageVolume));
                               } else {
                                   iter.add(generateInstance(objectName, propertyList, opUnpairedSSCP, opStorageVolume));
                               }
                           }
                       }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                           (null == role || role.equalsIgnoreCase("Dependent")) &&
                           getReference2Instrumentation().instanceExists(objectName)) {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    // The pool path is derived from the volume's device, found through the
                    // SystemName key.
                    CIMObjectPath opUnpairedSSCP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                    CIMProperty cpDeviceID = objectName.getKey("DeviceID");
                    if (null != cpDeviceID) {
                        String deviceNum = (String)cpDeviceID.getValue();
                        
                        DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
                        if (null != dn && dn.isQSVvol() && !isInPair(dn)) {
                            // The volume path is rebuilt from the DeviceNumber instead of reusing
                            // objectName, so it matches the form that enumeration produces.
                            CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName, opUnpairedSSCP, opStorageVolume));
                            } else {
                                iter.add(generateInstance(objectName, propertyList, opUnpairedSSCP, opStorageVolume));
                            }
                        }
                    }
                } 
             }
        } catch (WBEMException we) {
            // As in assocEnumerate, closing here stops the finally block from also calling done.
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) { iter.setException(we); iter.close(); }
            throw we;
        } finally {
            // A normal finish, even when no branch matched, still signals done to the caller.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }
}
