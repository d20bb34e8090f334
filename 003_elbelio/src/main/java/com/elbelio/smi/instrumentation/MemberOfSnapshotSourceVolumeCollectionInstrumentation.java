/*
 * Serves the association between a storage system's collection instance (Collection) and each
 * volume that is the P-VOL of at least one snapshot pair on that system (Member). Membership is
 * worked out on each call: SnapshotInfo is asked for the device's pairs through a
 * CommonClassAsList callback, the returned queue is drained, and each P-VOL is kept once by its
 * device-number string. From the collection end every distinct P-VOL is emitted. From a volume
 * end, the volume is a member only if looking it up as P-VOL returns a pair. enumerate repeats the
 * collection-end walk for every managed device. Methods that take an iterator finish it with done
 * on success; on failure they set the exception on it, close it and rethrow.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class MemberOfSnapshotSourceVolumeCollectionInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Reference 1 is the collection class under the Collection role, and reference 2 is the volume
     * class under Member. The role and class names are also written out as literals in the checks
     * below, so they must be changed together with these.
     */
    protected MemberOfSnapshotSourceVolumeCollectionInstrumentation()
    {
        super("HITACHI_MemberOfSnapshotSourceVolumeCollection",
              "HITACHI_AllocatedSnapshotSourceResources", "Collection",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedSnapshotSourceResourcesInstrumentation"),
              "HITACHI_StorageVolume", "Member",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName,
                               String resultClass,
                               String role,
                               String resultRole,
                               String[] propertyList,
                               String filterQueryLanguage,
                               String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            // Any other association name, a role that does not match, or a request from neither
            // end leaves the iterator empty and simply finished.
            if(null != assocName && "HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(assocName.getObjectName()))
            {
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase("Collection"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Member")))
                {
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        // The collection is keyed by InstanceID, so its device is resolved from
                        // that key, while volumes are resolved from SystemName.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        // Get the list of distinct P-VOLs by
						// adding the P-VOL for each Snapshot in the SnapshotInfo
                        Set<String> sourceSet = new HashSet<String>();
                        // The callback collects the device's pairs and hands them back as a queue.
                        // Polling drains that queue, so it is empty afterwards.
                        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                        Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                        SnapshotInfo pairData;
                        while ((pairData = pairDataList.poll()) != null)
                        {
                            DeviceNumber pVolDN = pairData.getPVol();
                            // Several pairs can share a P-VOL, so each device-number string is
                            // emitted once: pairs whose P-VOLs are A, A and B yield A, then B.
                            if (!sourceSet.contains(pVolDN.getDNAsString()))
                            {
                                sourceSet.add(pVolDN.getDNAsString());
                                if (isObjectPath)
                                {
                                    // isObjectPath chooses between the volume's path and its full
                                    // instance with the requested properties; both are built from
                                    // the device number.
                                    iter.add(getReference2Instrumentation().generateObjectPath(objectName, pVolDN));
                                }
                                else
                                {
                                    iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, pVolDN));
                                }
                            }
                        }
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase("Member"))
                        && (null == resultRole || resultRole.equalsIgnoreCase("Collection")))
                {
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {
                        // The volume's SystemName key picks the device, and its DeviceID key is
                        // the device number for the pair lookup. A volume path without DeviceID
                        // gives no result.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // Verify that the ObjectName is a snapshot source by looking for it in the SnapshotInfo pairs
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if(null != cpDeviceID)
                        {
                            String deviceNum = (String) cpDeviceID.getValue();
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, deviceNum, false); // Search for the volume as P-VOL
                            Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if(!pairDataList.isEmpty()) // if it is used as a P-VOL then it is a snapshot source
                            {
                            	pairDataList = null; // Release the memory
                                // The member's single collection is built from the device's RMI
                                // object, as a path or as an instance.
                                if(isObjectPath)
                                {
                                    iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                                }
                                else
                                {
                                    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                                }
                            }
                        }
                    }
                }
            }

            // Always finished here, because nothing is handed to another enumeration.
            if(null != iter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Anything other than a WBEMException becomes CIM_ERR_FAILED with the original as
            // cause; the iterator is then marked and closed before rethrowing.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }


    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
        // Walks every managed device. For each one, the collection path is built once and paired
        // with every distinct P-VOL of that device.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                CIMObjectPath opSnapShotSourceResource = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());

                // Get the list of distinct P-VOLs by
				// adding the P-VOL for each Snapshot in the SnapshotInfo
                Set<String> sourceSet = new HashSet<String>();
                // The seen-set is created anew for each device, so duplicates are removed only
                // within a device: the same device-number string on two devices is emitted for
                // both.
                CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                SnapshotInfo pairData;
                while ((pairData = pairDataList.poll()) != null)
                {
                    DeviceNumber pVolDN = pairData.getPVol();
                    if (!sourceSet.contains(pVolDN.getDNAsString()))
                    {
                        sourceSet.add(pVolDN.getDNAsString());
                        // Each association is built by this class from the two end paths, either
                        // as a path or as an instance with the requested properties.
                        CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, pVolDN);
                        if (isObjectPath)
                        {
                            iter.add(generateObjectPath(op, opSnapShotSourceResource, opStorageVolume));
                        }
                        else
                        {
                            iter.add(generateInstance(op, propertyList, opSnapShotSourceResource, opStorageVolume));
                        }
                    }
                }
            }
        }
        catch (WBEMException we)
        {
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
        // The iterator is finished after the loop rather than in a finally block, so after a
        // failure it is only closed. With no devices it is finished empty.
        if (null != iter)
        {
            iter.done();
        }
    }

    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList)
        throws WBEMException
    {
        try
        {
            // The Member key gives the volume path, and its SystemName picks the device used for
            // the pair lookup further down.
            String pnStorageVolume = getReference2PropertyName();
            CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume)) ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue()
                    : null;
            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
            CIMInstance instStorageVolume = null;
            // get the constituent Instance for the Storage Volume
            try
            {
                // The DeviceID property is read from this instance further down. A failed lookup
                // leaves it null and ends in CIM_ERR_NOT_FOUND.
                instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
            }
            catch (WBEMException we)
            {
                // falls through to would not find the requested instance below
            }
            if (null != instStorageVolume)
            {
                // Get the constituent Instance for the Allocated Snapshot Source Resources
                String pnSnapshotSourceResource = getReference1PropertyName();
                // The Collection key must also name an existing collection instance. The path that
                // instance reports, not the client's copy, goes into the result.
                CIMObjectPath opSnapshotSourceResource = (null != opObjectName.getKey(pnSnapshotSourceResource)) ? (CIMObjectPath) opObjectName
                        .getKey(pnSnapshotSourceResource).getValue() : null;
                CIMInstance instSnapshotSourceResource = null;
                try
                {
                    instSnapshotSourceResource = getReference1Instrumentation().getInstance(opSnapshotSourceResource, new String[0]);
                }
                catch (WBEMException we)
                {
                    // falls through to would not find the requested instance below
                }
                if (null != instSnapshotSourceResource)
                {
                    opStorageVolume = instStorageVolume.getObjectPath();
                    // The DeviceID from the fetched volume is looked up as a P-VOL. No pair means
                    // the volume is not a member, and the request is not found.
                    String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");
                    // Verify that the volume is a snapshot source by looking for it in the SnapshotInfo pairs
                    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                    SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, cpvDeviceID, false);
                    Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                    if (!pairDataList.isEmpty())
                    {
                        return generateInstance(opObjectName, propertyList, instSnapshotSourceResource.getObjectPath(), opStorageVolume);
                    }
                }
            }
        }
        catch (WBEMException we)
        {
            throw we;
        }
        catch (Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either end is missing or the volume is the P-VOL of no pair.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
            String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        try
        {
            if(null != assocName && "HITACHI_MemberOfSnapshotSourceVolumeCollection".equalsIgnoreCase(assocName.getObjectName()))
            {
                // Class names are compared here as literals rather than through the reference
                // accessors, and only the role is checked because references take no result role.
                if(objectName.getObjectName().equalsIgnoreCase("HITACHI_AllocatedSnapshotSourceResources")
                        && (null == role || role.equalsIgnoreCase("Collection")))
                {
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        // The collection path is built once from the device and paired with each
                        // distinct P-VOL, deduplicated as in assocEnumerate.
                        CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        // Get the list of distinct P-VOLs by
						// adding the P-VOL for each Snapshot in the SnapshotInfo
                        Set<String> sourceSet = new HashSet<String>();
                        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                        SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                        Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                        SnapshotInfo pairData;
                        while ((pairData = pairDataList.poll()) != null)
                        {
                            DeviceNumber pVolDN = pairData.getPVol();
                            if (!sourceSet.contains(pVolDN.getDNAsString()))
                            {
                                sourceSet.add(pVolDN.getDNAsString());
								CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName,
										pVolDN);
                                if (isObjectPath)
                                {
                                    iter.add(generateObjectPath(objectName, opSnapshotSourceResource, opStorageVolume));
                                }
                                else
                                {
                                    iter.add(generateInstance(objectName, propertyList, opSnapshotSourceResource, opStorageVolume));
                                }
                            }
                        }
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")
                        && (null == role || role.equalsIgnoreCase("Member"))) // objectPath is the Storage Volume Object Path
                {
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {
                        // Verify that the ObjectName is a snapshot source by looking for it in the SnapshotInfo pairs
                        RMIObjectMapping map = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // The volume path must carry a DeviceID key; without it no reference is
                        // returned.
                        CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                        if(null != cpDeviceID)
                        {
                            String deviceNum = (String) cpDeviceID.getValue();
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(map.getRMIObject(), callback, deviceNum, false); // Search for the volume as P-VOL
                            Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty()) // if it is used as a P-VOL
                            // then it is a
							// snapshot source
							{
								// Only the first matching pair is used. Its P-VOL supplies the
								// volume end, and exactly one association is emitted however many
								// pairs match.
								DeviceNumber dn = pairDataList.poll().getPVol();
                                pairDataList = null;
                                // The volume path is rebuilt from that device number and the
                                // collection path from the device, so neither end is the client's
                                // copy.
                                CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(objectName, dn);
                                CIMObjectPath opSnapshotSourceResource = getReference1Instrumentation().generateObjectPath(objectName,
                                        map.getRMIObject());
                                if (isObjectPath)
                                {
                                    iter.add(generateObjectPath(objectName, opSnapshotSourceResource, opStorageVolume));
                                }
                                else
                                {
                                    iter.add(generateInstance(objectName, propertyList, opSnapshotSourceResource, opStorageVolume));
                                }
                            }
                        }
                    }
                }
            }
            // Finished on every successful path, including when nothing matched.
            if(null != iter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
