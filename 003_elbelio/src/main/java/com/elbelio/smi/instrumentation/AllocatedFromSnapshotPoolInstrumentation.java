/*
 * Serves the CIM association between snapshot pools (the antecedent) and the storage volumes
 * allocated from them, answering enumeration, association, reference and single-instance requests.
 * Requests are resolved against the managed devices by looking up QS-type ThinPool objects and
 * their SnapshotInfo pair data, and each pair's SVol DeviceNumber becomes a dependent volume.
 * getStorageVolumesFromSnapshotPool does the shared work: enumerate drives it once per pool
 * through CallbackHandler, and the pool-side branch of assocEnumerate and of refEnumerate calls it
 * directly, choosing whether it emits bare volumes or whole association objects. Association
 * instances carry the two references plus a SpaceConsumed value computed from the pool. The
 * enumeration entry points write into the caller's CustomCloseableIterator and finish it with
 * done() on success, or record the exception and close it on failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.ThinPool;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Reference 1 is the snapshot pool end and reference 2 the storage volume end, as set up by the
 * constructor; every getReference1 and getReference2 accessor used below follows that order.
 */
public final class AllocatedFromSnapshotPoolInstrumentation
        extends BaseAssocInstrumentation
{
    // Class and Assoc name
    private static final String CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL = "HITACHI_AllocatedFromSnapshotPool";
    /**
     * Antecedent and dependent class names, handed to the base class together with their role
     * names and instrumentations.
     */
    private static final String CCN_ANTECEDENT                        = "HITACHI_SnapshotPool" ;
    private static final String CCN_DEPENDENT                         = "HITACHI_StorageVolume";




    /**
     * Per-pool callback for enumerate: ThinPool.getThinPools feeds it each pool of one device, and
     * it expands that pool into association objects written to the shared iterator.
     */
    private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E>
    {
        private CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList)
        {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        @Override
        public boolean returnItem(E item)
        {
            // Stays true even after a failure below; only an iterator that was already closed
            // yields false.
            boolean ret = true;

            // Once an earlier pool has failed and closed the iterator, later pools are skipped and
            // nothing more is added to it.
            if (!mIter.isClosed())
            {
                try
                {
                    ThinPool tp = item;
                    // isAssocCall is false, so each volume found is emitted as a full association
                    // path or instance rather than as the bare volume.
                    getStorageVolumesFromSnapshotPool(mIter, mOP, mPropertyList, mIsObjectPath, tp.getPoolID(), false, tp.getSerialNumber());
                }
                catch (Throwable thrown)
                {
                    // Errors are not thrown out of the callback; they are stored on the iterator
                    // as a WBEMException with code 1 and the iterator is closed, so every later
                    // call takes the closed branch.
                    WBEMException we = new WBEMException(1, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            else
            {
                ret = false;
            }

            return ret;
        }
    }
    
    /**
     * Reference 1 gets the role Antecedent and reference 2 the role Dependent; each end's
     * instrumentation is looked up by its fully qualified class name.
     */
    protected AllocatedFromSnapshotPoolInstrumentation()
    {
        super(CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL,
              CCN_ANTECEDENT, "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"),
              CCN_DEPENDENT, "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Returns the objects at the far end of the association from objectName: the volumes for a
     * pool, or the pool for a volume, as paths or instances according to isObjectPath. A request
     * naming another association class produces nothing but still ends with done().
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role,
                               String resultRole, String[]  propertyList, String filterQueryLanguage, String filterQuery,
                               boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException
    {
        try
        {
            boolean needToCloseIter = true;
            if (null != assocName &&
                CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.equalsIgnoreCase(assocName.getObjectName()))
            {
                // Pool side: role, when given, must be the antecedent role and resultRole the
                // dependent role; null for either matches anything.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&                    ((null == role)          || role.equalsIgnoreCase(getReference1PropertyName())) &&
                    ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName())))
                {
                    // With shouldTestInst false no existence check runs, so a path naming a
                    // missing pool goes straight to the lookup, which emits nothing if no QS pool
                    // has that ID.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName))
                    {
                        CIMProperty<?> cpPoolID     = objectName.getKey("InstanceID");
                        String strPoolID   = (String)cpPoolID.getValue();
                        // The InstanceID is split at the separator character: getAllButEndString
                        // keeps the leading part, which becomes the serial, and getEndString the
                        // trailing part, which becomes the pool ID.
                        String deviceSerial= ProviderLibs.getAllButEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        // The tail must be a decimal number that fits a short: a tail of "12"
                        // gives pool 12, while "40000" exceeds 32767 and throws
                        // NumberFormatException, which the Throwable handler turns into a
                        // WBEMException with code 1.
                        short  poolID      = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall true makes the helper emit the storage volumes themselves
                        // rather than association objects.
                        getStorageVolumesFromSnapshotPool(iter, objectName, propertyList, isObjectPath, poolID, true, ProviderLibs.getSerialFromString(deviceSerial));
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&                         ((null == role)                   || role.equalsIgnoreCase(getReference2PropertyName())) &&
                         ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName())) &&
                         (!shouldTestInst      || getReference2Instrumentation().instanceExists(objectName)))
                {
                    // Get the managed device for the objectpath.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                    // Get the DeviceNumber.
                    CIMProperty<?> cpDevID      = objectName.getKey("DeviceID");
                    String strDevID    = (String)cpDevID.getValue();
                    DeviceNumber dn    = DeviceNumber.find(strDevID, device.getRMIObject());

                    if (dn != null)
                    {
                        // Only volumes for which isQSVvol is true are looked up in a snapshot
                        // pool; any other volume yields an empty result that is logged, not an
                        // error.
                        if (dn.isQSVvol())
                        {
                            // Get the pool id from the Dependent device number.
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, true);
                            List<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty())
                            {
                                // Only the first pair entry is used to find the pool; any further
                                // entries for the same volume are ignored.
                                SnapshotInfo pairData = pairDataList.get(0);
                                // The pool is looked up with type QS, so a pair that names a pool
                                // of another type finds nothing and is only logged.
                                ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(), ThinPool.ThinPoolType.QS);

                                if (null != tp)
                                {
                                    if (isObjectPath)
                                    {
                                        CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);
                                        if (null != retOP)
                                        {
                                            iter.add(retOP);
                                        }
                                    }
                                    else
                                    {
                                        CIMInstance ret = getReference1Instrumentation().generateInstance(objectName, propertyList, tp);
                                        if (null != ret)
                                        {
                                            iter.add(ret);
                                        }
                                    }
                                }
                                else
                                {
                                    mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
                                }
                            }
                        }
                        else
                        {
                            mLogger.info("Specified StorageVolume is not a QSVVol: " + objectName);
                        }
                    }
                    else
                    {
                        mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
                    }
                }
            }

            // done() is reached on every path that throws nothing, including requests that matched
            // neither end, so the consumer sees the results come to an end.
            if (null != iter)
            {
                iter.done();
            }
        }
        catch (WBEMException we)
        {
            // On failure the exception is stored on the iterator and the iterator closed before
            // rethrowing, so a consumer reading from it sees the error as well as the caller.
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch (Throwable th)
        {
            // Any other throwable, such as a NumberFormatException from pool ID parsing or a
            // ClassCastException from a key value, is wrapped with code 1, so this method only
            // ever throws WBEMException.
            WBEMException we = new WBEMException(1, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
    
    /**
     * Computes SpaceConsumed from a snapshot pool path: the pool ID comes from the tail of the
     * InstanceID and the device from the same InstanceID key, and the QS pool's figure is then
     * taken from ProviderLibs.calcCTPRMS4Snapshot with its flag false. A missing pool throws
     * rather than returning zero, so generateInstance fails for that association.
     */
    private UnsignedInteger64 calcCTPSpaceConsumed(CIMObjectPath objectName) throws WBEMException
    {
        // Get the pool id from the Pool Objectpath.
        CIMProperty<?> cpPoolID     = objectName.getKey("InstanceID");
        String strPoolID   = (String)cpPoolID.getValue();
        short  poolID      = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

        // Get the managed device for the objectpath.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");

        // Get the ThinPool.
        ThinPool tp = ThinPool.find(device.getRMIObject(), poolID, ThinPool.ThinPoolType.QS);
        if (null == tp)
        {
            throw new WBEMException("No QS pool with ID: " + poolID);
        }
        
        return ProviderLibs.calcCTPRMS4Snapshot(tp, false);
    }

    /**
     * Lists every association on every managed device by walking all thin pools of each device and
     * expanding each one through CallbackHandler.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[]  propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
        // This call sits outside the try, so a failure here propagates without being recorded on
        // the iterator or followed by done().
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            // Callbacks write through a PassthruIterator that wraps iter, while the finally block
            // checks and finishes iter itself.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
            // Loop over the devices.
            for (RMIObjectMapping device: devices)
            {
                // A new handler is made for each device, but all of them share deviceIter, so once
                // one closes it the handlers for later devices stop emitting.
                CallbackHandler<ThinPool> callback = new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op, propertyList);
                // Each pool reported for this device arrives in CallbackHandler.returnItem, where
                // failures are stored on the iterator instead of being thrown here.
                ThinPool.getThinPools(device.getRMIObject(), callback, (short)-1, false);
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
            if (null != iter)
            {
                WBEMException we = new WBEMException(1, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }
        finally
        {
            // done() runs only when nothing has closed the iterator, so a failure that closed it
            // is not followed by a normal end of results.
            if ((null != iter) && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Builds an association instance in which o[0] must be the snapshot pool path; o is passed
     * whole to generateObjectPath to form the association path, and that path's first two keys are
     * copied in as properties next to SpaceConsumed before propertyList trims the result through
     * filterProperties.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath opObjectName, String[] propertyList, Object... o) throws Exception
    {
        CIMInstance ret = null;
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, o);
        CIMProperty<?>[] keys = opAssoc.getKeys();

        // SpaceConsumed is recomputed on each call by looking the pool up on its device again, and
        // a missing pool makes this throw.
        UnsignedInteger64 spaceConsumed = calcCTPSpaceConsumed((CIMObjectPath)o[0]);

        @SuppressWarnings("unchecked")
        CIMProperty<?>[] props = {
            keys[0],
            keys[1],
            new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T, spaceConsumed, false)
        };
        ret = (new CIMInstance(opAssoc, props)).filterProperties(propertyList);
        return ret;
    }

    /**
     * Confirms that both referenced objects exist and that the volume's pair data names the
     * referenced pool before building the instance; any failed check ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws javax.wbem.WBEMException
    {
        try
        {
            // Get the StorageVolume objectpath from the AllocatedFromSnapshotPool objectpath.
            String pnStorageVolume = getReference2PropertyName();
            // A missing key gives a null path, which is still passed to the volume
            // instrumentation; any WBEMException from there becomes a null instance below.
            CIMObjectPath opStorageVolume = (null != opObjectName.getKey(pnStorageVolume))? (CIMObjectPath)opObjectName.getKey(pnStorageVolume).getValue(): null;

            CIMInstance instStorageVolume = null;
            try
            {
                // A WBEMException from this lookup is swallowed, so a nonexistent volume becomes a
                // plain not-found result instead of the lookup's own error.
                instStorageVolume = getReference2Instrumentation().getInstance(opStorageVolume, null);
            }
            catch (WBEMException we)
            {
            }

            if (null != instStorageVolume)
            {
                // Get the SnapshotPool objectpath from the AllocatedFromSnapshotPool objectpath.
                String pnSnapshotPool = getReference1PropertyName();
                CIMObjectPath opSnapshotPool = (null != opObjectName.getKey(pnSnapshotPool))? (CIMObjectPath)opObjectName.getKey(pnSnapshotPool).getValue(): null;

                CIMInstance instSnapshotPool = null;
                try
                {
                    // As with the volume, a failed pool lookup is swallowed and leads to not
                    // found.
                    instSnapshotPool = getReference1Instrumentation().getInstance(opSnapshotPool, null);
                }
                catch (WBEMException we)
                {
                }

                if (null != instSnapshotPool)
                {
                    // Now grab the RMIObject so we can test the
                    // HITACHI_StorageVolume DeviceID is associated with the
                    // HITACHI_SnapshotPool InstanceID
                    opStorageVolume = instStorageVolume.getObjectPath();
                    // The device and DeviceID are taken from the instance the instrumentation
                    // returned, not from the request path.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");
                    String cpvDeviceID = (String)instStorageVolume.getPropertyValue("DeviceID");
                    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();

                    // Call our API to get the SnapshotInfo for the specified cpvDeviceID.
                    SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, cpvDeviceID, true);
                    // The collection from the callback is used as a Queue here and as a List in
                    // the enumeration methods.
                    Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
	
                    // Any count other than exactly one, including zero, is logged at SEVERE and
                    // ends in not found.
                    if (pairDataList.size() != 1)
                    {
                        mLogger.log(Level.SEVERE, "There is more then 1  PairData for sync'd DN: ", cpvDeviceID);
                    }
                    else
                    {
                        SnapshotInfo pd = pairDataList.poll();
                        // Pool IDs are compared as strings: pair pool 7 becomes "7" and matches an
                        // InstanceID ending in "7", but not one ending in "07".
                        String pairDataPoolID = String.valueOf(pd.getPoolID());
                        String cpvInstanceID = (String)instSnapshotPool.getPropertyValue("InstanceID");
                        String poolID = (null != cpvInstanceID)? ProviderLibs.getEndString(cpvInstanceID): null;

                        if (pairDataPoolID.equals(poolID))
                        {
                            // At this point we have fully qualified the AllocatedFromSnapshotPool for a StorageVolume.
                            return generateInstance(opObjectName, propertyList, instSnapshotPool.getObjectPath(), instStorageVolume.getObjectPath());
                        }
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

        // We don't have an instance for the opObjectName so we throw not found.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * For one QS pool on the device with the given serial, emits one result per pair entry that
     * has an SVol: the volume itself when isAssocCall is true, otherwise the association linking
     * pool and volume. An unknown serial throws, an unknown pool is logged and adds nothing, and
     * done() and close() are left to the callers.
     */
    private void getStorageVolumesFromSnapshotPool(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, boolean isObjectPath, short tPoolID, boolean isAssocCall, String deviceSerial) throws Exception
    {
        // Get the managed device with the given serial.
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(deviceSerial);
        if (null == device)
        {
            throw new WBEMException("Could not get managed device with serial: " + deviceSerial);
        }
        ThinPool tp = ThinPool.find(device.getRMIObject(), tPoolID, ThinPool.ThinPoolType.QS);
        if (null != tp)
        {
            // Generate the SnapshotPool's CIMObjectPath from the Association objectpath.
            CIMObjectPath   opSnapshotPool = getReference1Instrumentation().generateObjectPath(op, tp);
            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
            // Pair data is fetched by pool ID, so each pair belonging to this pool gives a
            // candidate volume.
            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, tp.getPoolID(), true);
            Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
            SnapshotInfo pairData;

            // poll drains the queue, so the callback's collection is empty once the loop ends.
            while (null != (pairData = pairDataList.poll()))
            {
                DeviceNumber sVolDN = pairData.getSVol();

                // Skip pair data without an SVol.
                if (null != sVolDN)
                {
                    // Generate the StorageVolume's CIMObjectPath from the Association objectpath.
                    CIMObjectPath opStorageVolume = getReference2Instrumentation().generateObjectPath(op, sVolDN);

                    if (isObjectPath)
                    {
                        CIMObjectPath retOP;
                        if (!isAssocCall)
                        {
                            // Emits the association path linking the pool and this volume, built
                            // from the request path op.
                            retOP = generateObjectPath(op, opSnapshotPool, opStorageVolume);
                        }
                        else
                        {
                            retOP = opStorageVolume;
                        }

                        if (null != retOP)
                        {
                            iter.add(retOP);
                        }
                    }
                    else
                    {
                        CIMInstance ret;
                        if (!isAssocCall)
                        {
                            ret = generateInstance(op, propertyList, opSnapshotPool, opStorageVolume);
                        }
                        else
                        {
                            // The volume instrumentation is given a DeviceNumber found again by
                            // its string form on this device, not sVolDN itself.
                            DeviceNumber dn = DeviceNumber.find(sVolDN.getDNAsString(), device.getRMIObject());
                            ret = getReference2Instrumentation().generateInstance(op, propertyList, dn);
                        }
                        if (null != ret)
                        {
                            iter.add(ret);
                        }
                    }
                }
            }
        }
        else
        {
            mLogger.info("Could not find a Snapshot pool with ID: " + tPoolID);
        }
    }

    /**
     * Returns the association objects that reference objectName from either end, unlike
     * assocEnumerate, which returns the far-end objects; there is no resultRole, and objectName
     * must exist in both branches.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException
    {
        try
        {
            if (null != assocName &&
                CCN_HITACHI_ALLOCATEDFROMSNAPSHOTPOOL.equalsIgnoreCase(assocName.getObjectName()))
            {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    ((null == role)          || role.equalsIgnoreCase(getReference1PropertyName())))
                {
                    if (getReference1Instrumentation().instanceExists(objectName))
                    {
                        CIMProperty<?> cpPoolID     = objectName.getKey("InstanceID");
                        String strPoolID   = (String)cpPoolID.getValue();
                        // Here the serial is taken from the whole InstanceID by
                        // getSerialFromString, whereas assocEnumerate first removes the pool ID
                        // tail with getAllButEndString.
                        String deviceSerial= ProviderLibs.getSerialFromString(strPoolID);
                        short  poolID      = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // isAssocCall false: each volume of the pool comes back as a full
                        // association.
                        getStorageVolumesFromSnapshotPool(iter, objectName, propertyList, isObjectPath, poolID, false, deviceSerial);
                    }
                }
                else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                         ((null == role)                   || role.equalsIgnoreCase(getReference2PropertyName())) &&
                          getReference2Instrumentation().instanceExists(objectName))
                {
                    // Get the managed device for the objectpath.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

                    // Get the DeviceNumber.
                    CIMProperty<?> cpDevID      = objectName.getKey("DeviceID");
                    String strDevID    = (String)cpDevID.getValue();
                    DeviceNumber dn    = DeviceNumber.find(strDevID, device.getRMIObject());

                    if (null != dn)
                    {
                        if (dn.isQSVvol())
                        {
                            // Get the pool id from the Dependent device number.
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, true);
                            List<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty())
                            {
                                SnapshotInfo pairData = pairDataList.get(0);
                                ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(), ThinPool.ThinPoolType.QS);

                                if (null != tp)
                                {
                                    // Copy of the Dependent objectpath.
                                    CIMObjectPath depOp = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                                                                            objectName.getPort(), objectName.getNamespace(),
                                                                            objectName.getObjectName(), objectName.getKeys(),
                                                                            objectName.getXmlSchemaName());
	
                                    // The pool path is derived from the ThinPool that was found,
                                    // while the volume side reuses the caller's own path through
                                    // the copy above.
                                    CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(objectName, tp);
                                    if (isObjectPath)
                                    {
                                        CIMObjectPath retOP = generateObjectPath(objectName, antOp, depOp);
                                        if (null != retOP)
                                        {
                                            iter.add(retOP);
                                        }
                                    }
                                    else
                                    {
                                        CIMInstance ret = generateInstance(objectName, propertyList, antOp, depOp);
                                        if (null != ret)
                                        {
                                            iter.add(ret);
                                        }
                                    }
                                }
                                else
                                {
                                    mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
                                }
                            }
                        }
                        else
                        {
                            mLogger.info("Specified StorageVolume is not a QSVVol: " + objectName);
                        }
                    }
                    else
                    {
                        mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
                    }
                }
            }

            // Marks the end of results on every path that throws nothing, including requests that
            // matched neither end.
            if (null != iter)
            {
                iter.done();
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
            WBEMException we = new WBEMException(1, th.toString(), null, th);
            // Unlike a WBEMException, an unexpected throwable is also logged at SEVERE with its
            // stack trace before it is wrapped and stored on the iterator.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
}
