/*
 * Serves a CIM association between AOU thin provisioning pools and the storage volumes allocated
 * from them, for associator, reference, full-enumeration and single-instance requests. Each
 * request resolves a managed device from a key of the given path. It then looks up ThinPool or
 * DeviceNumber objects through that device's RMI object and turns them into paths or instances
 * with the two endpoint instrumentations given to the base class. Walks from a pool to its volumes
 * all go through getStorageVolumesFromThinPool; full enumeration reaches it through
 * CallbackHandler, once per pool. Results are added to the caller's CustomCloseableIterator, which
 * the iterator-based methods finish with done(), or close after recording a WBEMException when
 * something fails.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * Reference 1 is the pool side ("Antecedent") and reference 2 the volume side ("Dependent"); every
 * role and class check below depends on that order.
 */
public final class AllocatedFromThinProvisioningPoolInstrumentation extends BaseAssocInstrumentation {

    /**
     * assocEnumerate and refEnumerate return an empty, finished result unless the requested
     * association name matches this value, ignoring case.
     */
    private static final String CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL =
            "HITACHI_AllocatedFromThinProvisioningPool";
    private static final String CCN_ANTECEDENT = "HITACHI_ThinProvisioningPool";
    private static final String CCN_DEPENDENT = "HITACHI_StorageVolume";

    /**
     * Construct a new instance.
     */
    protected AllocatedFromThinProvisioningPoolInstrumentation() {
        // The endpoint instrumentations are looked up by fully qualified class name and passed
        // together with their class and key property names, so the getReference1* accessors give
        // the pool-side values and the getReference2* accessors the volume-side values.
        super(CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL,
                CCN_ANTECEDENT, "Antecedent", getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.ThinProvisioningPoolInstrumentation"),
                CCN_DEPENDENT, "Dependent", getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Returns the objects on the far side: the AOU volumes of a given pool, or the pool of a given
     * volume. role must name objectName's own side and resultRole the opposite side, and a null
     * value for either matches any side. When shouldTestInst is false, the check that objectName
     * exists is skipped.
     */
    @Override
    public void assocEnumerate(final CustomCloseableIterator<?> iter,
            final CIMObjectPath assocName, final CIMObjectPath objectName,
            final String resultClass, final String role, final String resultRole,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath, final boolean shouldTestInst)
                    throws WBEMException {
        try {
            boolean needToCloseIter = true;
            if (null != assocName && CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.
                    getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))
                        && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    // RMIObjectMapping matching the device id from the path passed in.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
                        // For the pool side, the managing device is resolved from the pool's
                        // InstanceID key.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                "InstanceID");
                        // Get the pool ID.
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        // The pool number is the tail of InstanceID after the separator, as
                        // returned by ProviderLibs.getEndString, parsed as a short. A tail that is
                        // not a number in short range throws NumberFormatException, which the
                        // Throwable handler reports as CIM_ERR_FAILED.
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // Passing true for isAssocCall makes the helper emit the volumes' own
                        // paths or instances instead of association objects.
                        getStorageVolumesFromThinPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath,
                                poolID, true);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
                        && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName()))
                        && (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName))) {
                    // For the volume side, the device is resolved from SystemName and the volume
                    // is identified by its DeviceID key.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                            "SystemName");
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String) cpDevID.getValue();
                    DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
                    // Only AOU volumes belong to a thin pool. A volume that is not AOU logs the
                    // same "could not find" message as a missing one, and the result stays empty.
                    if (dn != null && dn.isAOUVol()) {
                        // The pool is found by the volume's thin pool ID and restricted to the AOU
                        // type, so at most one result is added on this side.
                        ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(), ThinPool.ThinPoolType.AOU);
                        if (tp != null) {
                            if (isObjectPath) {
                                // For associators the result is the pool itself, built by the pool
                                // instrumentation from tp with objectName supplying the path
                                // context.
                                CIMObjectPath retOP = getReference1Instrumentation().generateObjectPath(objectName, tp);
                                if (retOP != null) {
                                    iter.add(retOP);
                                }
                            } else {
                                CIMInstance ret = getReference1Instrumentation().generateInstance(objectName,
                                        propertyList, tp);
                                if (ret != null) {
                                    iter.add(ret);
                                }
                            }
                        } else {
                            mLogger.info("Could not find a thin pool with ID: " + dn.getThinPoolID());
                        }
                    } else {
                        mLogger.info("Could not find DeviceNumber with ID: " + strDevID);
                    }
                }

            }
            // done() is also reached when no branch matched, so a request for another association
            // or for a non-matching role finishes with no results.
            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            // The error is stored on the iterator before it is closed, and the same exception is
            // still rethrown to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other Throwable, such as a failed cast, a parse error or a missing key, is
            // wrapped as CIM_ERR_FAILED with the original kept as the cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Lists every association of this class across all known devices. For each device, each thin
     * pool is handed to a CallbackHandler, which emits that pool's volumes as association paths or
     * instances.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath, final Hashtable<String, Object> expectedValues,
            final ReferenceInfo refInfo) throws WBEMException {
        // Get the list of devices to enumerate the thin pool for.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        try {
            // Now enumerate the volumes for each of the pools.
            PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

            // A new callback is created for each device, but all of them write through the same
            // PassthruIterator built from iter.
            for (RMIObjectMapping device : devices) {
                CallbackHandler<ThinPool> callback =
                        new CallbackHandler<ThinPool>(deviceIter, isObjectPath, refInfo, op, propertyList);
                // Each pool found for this device is delivered to callback.returnItem.
                ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, true);
            }

        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        } finally {
            // done() runs only while the iterator is still open. After a failure path has closed
            // it, done() is not called; on success it finishes the result.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Builds one association instance from the generated association path plus a SpaceConsumed
     * value taken from the volume. o[1] is read as the dependent volume path, so callers must pass
     * the antecedent path first and the dependent path second. The callers below do this, and
     * generateObjectPath receives the same arguments. Returns null when the volume path has no
     * DeviceID or no DeviceNumber matches it.
     */
    @Override
    public CIMInstance generateInstance(final CIMObjectPath opObjectName, final String[] propList, final Object... o) throws
            Exception {
        CIMInstance ret = null;
        // generate the assoc object path
        CIMObjectPath opAssoc = generateObjectPath(opObjectName, o);

        // retrieve the volume from the arguments
        CIMObjectPath opStorageVol = (CIMObjectPath) o[1];
        // The device comes from the volume path's SystemName key, not from the pool path.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVol,
                "SystemName");

        // get the keys from the assoc path in case need to build instance
        CIMProperty<?>[] keys = opAssoc.getKeys();

        CIMProperty<?> cpDeviceID = opStorageVol.getKey("DeviceID");

        if (cpDeviceID != null) {
            String deviceIDStr = (String) cpDeviceID.getValue();
            DeviceNumber dn = DeviceNumber.find(deviceIDStr, device.getRMIObject());
            if (dn != null) {
                // The volume's consumed space is widened through BigInteger so that it can be
                // stored as a CIM uint64.
                UnsignedInteger64 spaceConsumed = new UnsignedInteger64(BigInteger.valueOf(dn.getSpaceConsumed()));
                // build our new assoc instance
                CIMProperty<?>[] props = {
                    keys[0],
                    keys[1],
                    new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, spaceConsumed, false)
                };

                // keys[0] and keys[1] are taken as the two reference keys of the association path;
                // filterProperties then drops any of the three properties not named in propList.
                ret = new CIMInstance(opAssoc, props).filterProperties(propList);
            } else {
                mLogger.severe("Could not find volume: " + opAssoc);
                ret = null;
            }
        } else {
            mLogger.severe("The AOU volume: " + opAssoc + " does not have the"
                    + "DeviceID" + " property!");
            ret = null;
        }

        return ret;
    }

    /**
     * Confirms that both ends exist by fetching each referenced object through its own
     * instrumentation, the dependent first. A WBEMException from either lookup counts as absent,
     * and an absent end ends in CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath opObjectName, final String[] propertyList) throws WBEMException {
        try {
            // get the referenced path
            String pnReference2 = getReference2PropertyName();
            // The Dependent key's value is used as a path, or null when the key is missing.
            CIMObjectPath opReference2 =
                    opObjectName.getKey(pnReference2) != null ? (CIMObjectPath) opObjectName.getKey(pnReference2).
                    getValue() : null;
                    CIMInstance instReference2 = null;

                    try {
                        // An empty property list is passed because only the existence of the
                        // object and its path are needed.
                        instReference2 = getReference2Instrumentation().getInstance(opReference2, new String[]{});
                    } catch (WBEMException we) {
                        // treat a failed lookup as no instance
                        instReference2 = null;
                    }

                    if (null != instReference2) {
                        String pnReference1 = getReference1PropertyName();
                        CIMObjectPath opReference1 =
                                opObjectName.getKey(pnReference1) != null ? (CIMObjectPath) opObjectName.getKey(pnReference1).
                                getValue() : null;
                                CIMInstance instReference1 = null;

                                try {
                                    instReference1 = getReference1Instrumentation().getInstance(opReference1, new String[]{});
                                } catch (WBEMException we) {
                                    // treat a failed lookup as no instance
                                    instReference1 = null;
                                }

                                if (null != instReference1) {
                                    opReference2 = instReference2.getObjectPath();

                                    // generate the association instance
                                    CIMInstance instReturn = generateInstance(opObjectName, propertyList,
                                            instReference1.getObjectPath(), instReference2.getObjectPath());

                                    // filter and return
                                    return instReturn.filterProperties(propertyList);
                                }
                    }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures, including a null instance returned by generateInstance, are
            // reported as CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // no instance available
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Emits one result for each AOU volume in pool tPoolID on rmiObj. When isAssocCall is true it
     * emits the volume's path or instance (associators); when false it emits an association path
     * or instance with the pool as antecedent (references and enumeration). A pool that no longer
     * exists is only logged, and nothing is added.
     */
    private void getStorageVolumesFromThinPool(final RMIObjectCache rmiObj,
            final CustomCloseableIterator<?> iter, final CIMObjectPath op,
            final String[] propertyList, final boolean isObjectPath,
            final short tPoolID, final boolean isAssocCall) throws Exception {
        // The ThinPool may have been deleted. Check and return
        ThinPool tp = ThinPool.find(rmiObj, tPoolID, ThinPool.ThinPoolType.AOU);
        // The pool's path is built once and reused for every volume in the loop below.
        if (tp != null) {

            // Copy the op and get its antecedent (ThinPool).
            CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(op, tp);

            // Now enumerate the DeviceNumbers for this pool ID.
            CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();

            // Each AOU DeviceNumber in this pool is collected into the callback's list before any
            // results are produced.
            DeviceNumber.getDNs(rmiObj, callback, tPoolID, true, VolumeTypeEnum.AOUVOL);

            // Get the collected DeviceNumbers.
            LinkedList<DeviceNumber> dns = callback.getReturnValue();

            // Allow GC.
            callback = null;

            // Go through each of the volumes and add the association.
            DeviceNumber dn = dns.poll();
            // poll removes each DeviceNumber from the list as it is handled, so the loop ends once
            // the list is empty; an empty pool adds nothing.
            while (dn != null) {
                // Get the dependent.
                CIMObjectPath depOp = getReference2Instrumentation().generateObjectPath(op, dn);

                if (dn != null) {
                    // If ObjectPath was requested, add it to the iterator.
                    if (isObjectPath) {
                        CIMObjectPath retOP;

                        // build the association path unless called for associators
                        if (!isAssocCall) {
                            // The antecedent is passed before the dependent, which matches
                            // generateInstance reading o[1] as the volume.
                            retOP = generateObjectPath(op, antOp, depOp);
                        } else {
                            retOP = depOp;
                        }

                        if (retOP != null) {
                            iter.add(retOP);
                        }
                    } // Otherwise add the Instance to the iterator.
                    else {
                        CIMInstance ret;

                        // build the association instance unless called for associators
                        if (!isAssocCall) {
                            ret = generateInstance(op, propertyList, antOp, depOp);
                        } else {
                            // For associators the volume instance is generated directly from the
                            // DeviceNumber, without building an association path.
                            ret = getReference2Instrumentation().generateInstance(op, propertyList, dn);
                        }

                        if (ret != null) {
                            iter.add(ret);
                        }
                    }
                    dn = dns.poll();
                }
            }

        } else {
            mLogger.info("Could not find a thin pool with ID: " + tPoolID);
        }
    }

    /**
     * Returns the association objects that reference objectName. Unlike assocEnumerate, it always
     * checks that objectName exists, and role names only objectName's own side. A pool yields one
     * association per AOU volume; a volume yields at most one association, to its pool.
     */
    @Override
    public void refEnumerate(final CustomCloseableIterator<?> iter,
            final CIMObjectPath assocName, final CIMObjectPath objectName, final String role,
            final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError,
            final boolean isObjectPath) throws WBEMException {
        try {
            boolean needToCloseIter = true;

            if (null != assocName && CCN_HITACHI_ALLOCATEDFROMTHINPROVISIONINGPOOL.equalsIgnoreCase(assocName.
                    getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
                        && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // RMIObjectMapping matching the device id from the path passed in.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                "InstanceID");
                        // Get the pool ID.
                        CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        String strPoolID = (String) cpPoolID.getValue();
                        // The pool ID is parsed the same way as in assocEnumerate, with the same
                        // NumberFormatException for a non-numeric or out-of-range tail.
                        short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID,
                                ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        // false here makes the helper build association objects instead of volume
                        // objects.
                        getStorageVolumesFromThinPool(device.getRMIObject(),
                                iter, objectName, propertyList, isObjectPath, poolID, false);
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
                        && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
                        && getReference2Instrumentation().instanceExists(objectName)) {
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                            "SystemName");
                    CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                    String strDevID = (String) cpDevID.getValue();
                    DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
                    if (dn != null) {
                        // A volume that is not AOU yields no result and, unlike in assocEnumerate,
                        // logs nothing.
                        if (dn.isAOUVol()) {
                            ThinPool tp = ThinPool.find(device.getRMIObject(), dn.getThinPoolID(),
                                    ThinPool.ThinPoolType.AOU);
                            if (tp != null) {

                                // Get the dependent as a copy of the path passed in.
                                CIMObjectPath depOp =
                                        new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                        objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(),
                                        objectName.getXmlSchemaName());

                                // The Dependent reference keeps every key of the caller's volume
                                // path, while the Antecedent is generated from tp in the same form
                                // getStorageVolumesFromThinPool uses.
                                CIMObjectPath antOp = getReference1Instrumentation().generateObjectPath(objectName, tp);

                                // If ObjectPath was requested, add it to the iterator.
                                if (isObjectPath) {
                                    CIMObjectPath retOP = generateObjectPath(objectName, antOp, depOp);
                                    if (retOP != null) {
                                        iter.add(retOP);
                                    }
                                }
                                // Otherwise add the Instance to the iterator.
                                else {
                                        CIMInstance ret = generateInstance(objectName, propertyList, antOp, depOp);
                                        if (ret != null) {
                                            iter.add(ret);
                                        }
                                    }
                            } else {
                                mLogger.info("Could not find a thin pool with ID: " + dn.getThinPoolID());
                            }
                        }
                    } else {
                        mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
                    }
                }
            }

            if (null != iter) {
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Non-WBEM failures are logged at SEVERE with their stack trace here, which
            // assocEnumerate does not do.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Receives pools during enumerate and expands each one into its volume associations. It is a
     * non-static inner class so that it can call the enclosing getStorageVolumesFromThinPool.
     * mIter, mOP, mPropertyList and mIsObjectPath come from the constructor arguments passed to
     * IteratorCallbackIMPL.
     */
    private class CallbackHandler<E extends ThinPool> extends IteratorCallbackIMPL<E> {

        private CallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath,
                final ReferenceInfo refInfo, final CIMObjectPath op, final String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        @Override
        public boolean returnItem(final E item) {
            boolean ret = true;

            // Once the iterator has been closed, for example by an earlier failure, further pools
            // are skipped.
            if (!mIter.isClosed()) {
                try {
                    ThinPool tp = item;

                    // Get the device associated with the thin pool.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(tp.getSerialNumber());

                    getStorageVolumesFromThinPool(device.getRMIObject(), mIter, mOP, mPropertyList,
                            mIsObjectPath, tp.getPoolID(), false);

                } catch (Throwable thrown) {
                    // A failure in one pool is not thrown. It is stored on the iterator, which is
                    // then closed, so this call still returns true and the next call returns
                    // false.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                // Return false so the enumeration stops.
                ret = false;
            }

            return ret;
        }
    }

}
