/*
 * Serves the snapshot-pair association between two HITACHI_StorageVolume instances to a WBEM
 * server. The PVol is the SystemElement and the SVol is the SyncedElement. It covers enumeration,
 * single-instance lookup, associator and reference traversal, and lifecycle indications. Every
 * request reads pair records through SnapshotInfo, which fills a CommonClassAsList callback that
 * is then drained by polling. Each record's PVol and SVol DeviceNumbers become volume paths
 * through the two reference instrumentations, and generateInstance turns those paths and the
 * integer pair status into an association instance via five private switch mappers. Indications
 * run the other way: processIndicationFilter sets listen flags from three fixed queries and
 * registers this object with CacheUpdater, whose cacheItem callbacks then build and deliver
 * creation, deletion or modification indications through mHandle.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Extends BaseAssocInstrumentation for the two-reference plumbing and implements
 * CacheUpdateNotifier so CacheUpdater can push changed SnapshotInfo objects; the isListening()
 * state set through processIndicationFilter gates each of those pushes.
 */
public final class SnapshotSynchronizedInstrumentation           extends BaseAssocInstrumentation
                    implements CacheUpdateNotifier {
    /**
     * Get CopyState
     * @param pairStatus
     * @return CopyState
     */
    private static UnsignedInteger16 getCopyState(int pairStatus) {
        // Stays null for status 0 and for any status not in the table, so the CopyState property
        // is then built with a null value; both cases are logged at WARNING.
        UnsignedInteger16 ret = null;
        // Looked up by name on every call; Logger.getLogger returns the same named logger each
        // time, so no new logger is created per call.
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        // Statuses 528, 544, 576, 584 and 593 share UINT16_THREE, 560 gives UINT16_FOUR and 592
        // gives UINT16_FIVE; for example status 560 takes its own case and returns UINT16_FOUR.
        switch (pairStatus) {
        // Zero differs from an unknown code only in the log text; both return null.
        case 0:
            logger.log(Level.WARNING
                    , "Status ({0}) has no CopyState mapping"
                    , new Object[]{pairStatus}
            );
            break;
        case 528:
        case 544:
            ret = ProviderConstants.UINT16_THREE;
            break;
        case 560:
            ret = ProviderConstants.UINT16_FOUR;
            break;
        case 576:
        case 584:
            ret = ProviderConstants.UINT16_THREE;
            break;
        case 592:
            ret = ProviderConstants.UINT16_FIVE;
            break;
        case 593:
            ret = ProviderConstants.UINT16_THREE;
            break;
        // Status 513, which isSyncMaintained recognises, lands here, is logged as unknown and
        // yields null.
        default:
            logger.log(Level.WARNING
                    , "Status ({0}) is an unknown CopyState"
                    , new Object[]{pairStatus}
            );
            break;
        }
        return ret;
    }

    /**
     * Get ProgressStatus
     * @param pairStatus
     * @return ProgressStatus
     */
    private static UnsignedInteger16 getProgressStatus(int pairStatus) {
        // Null for status 0 and unmapped statuses, as in getCopyState, so ProgressStatus is then
        // built with a null value.
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        // 528 and 544 share UINT16_SIX, 560 gives UINT16_TWO, 576 UINT16_SEVEN, 584 UINT16_EIGHT,
        // and 592 and 593 share 15; this mapper tells 576 and 584 apart, which getCopyState does
        // not.
        switch (pairStatus) {
        case 0:
            logger.log(Level.WARNING
                    , "Status ({0}) has no ProgressStatus mapping"
                    , new Object[]{pairStatus}
            );
            break;
        case 528:
        case 544:
            ret = ProviderConstants.UINT16_SIX;
            break;
        case 560:
            ret = ProviderConstants.UINT16_TWO;
            break;
        case 576:
            ret = ProviderConstants.UINT16_SEVEN;
            break;
        case 584:
            ret = ProviderConstants.UINT16_EIGHT;
            break;
        case 592:
        case 593:
            // Built inline because no ProviderConstants field is used for 15 here.
            ret = new UnsignedInteger16(15);
            break;
        default:
            logger.log(Level.WARNING
                    , "Status ({0}) is an unknown ProgressStatus"
                    , new Object[]{pairStatus}
            );
            break;
        }
        return ret;
    }

    /**
     * Get RequestedCopyState
     * @param pairStatus
     * @return RequestedCopyState
     */
    private static UnsignedInteger16 getRequestedCopyState(int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        // Statuses 528, 544, 576 and 584 request UINT16_FOUR, while 560, 592 and 593 request 15;
        // status 0 and unmapped statuses leave null.
        switch (pairStatus) {
        case 0:
            logger.log(Level.WARNING
                    , "Status ({0}) fhas no CopyState mapping"
                    , new Object[]{pairStatus}
            );
            break;
        case 528:
        case 544:
            ret = ProviderConstants.UINT16_FOUR;
            break;
        case 560:
            ret = new UnsignedInteger16(15);
            break;
        case 576:
        case 584:
            ret = ProviderConstants.UINT16_FOUR;
            break;
        case 592:
        case 593:
            ret = new UnsignedInteger16(15);
            break;
        default:
            logger.log(Level.WARNING
                    , "Status ({0}) is an unknown CopyState"
                    , new Object[]{pairStatus}
            );
            break;
        }
        return ret;
    }

    /**
     * Get SyncState
     * @param pairStatus
     * @return SyncState
     */
    private static UnsignedInteger16 getSyncState(int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        // Each recognised status maps to its own value here: 528/544 to UINT16_THREE, 560
        // UINT16_SIX, 576 UINT16_FIVE, 584 UINT16_TEN, 592 UINT16_TWELVE and 593 to 16. This makes
        // it the only mapper that separates 592 from 593.
        switch (pairStatus) {
        case 0:
            logger.log(Level.WARNING
                    , "Status ({0}) has no SyncState mapping"
                    , new Object[]{pairStatus}
            );
            break;
        case 528:
        case 544:
            ret = ProviderConstants.UINT16_THREE;
            break;
        case 560:
            ret = ProviderConstants.UINT16_SIX;
            break;
        case 576:
            ret = ProviderConstants.UINT16_FIVE;
            break;
        case 584:
            ret = ProviderConstants.UINT16_TEN;
            break;
        case 592:
            ret = ProviderConstants.UINT16_TWELVE;
            break;
        case 593:
            // 16 has no named constant in use here, so it is built inline.
            ret = new UnsignedInteger16(16);
            break;
        default:
            logger.log(Level.WARNING
                    , "Status ({0}) is an unknown SyncState"
                    , new Object[]{pairStatus}
            );
            break;
        }
        return ret;
    }

    /**
     * Get SyncMaintaineds
     * @param pairStatus
     * @return SyncMaintained
     */
    private static Boolean isSyncMaintained(int pairStatus) {
        // A primitive boolean autoboxed on return, so unlike the other mappers this never yields
        // null: status 0 and unknown statuses come back false.
        boolean ret = false;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        // 513 appears only in this mapper and is false, as are 592 and 593; 528, 544, 560 and 584
        // are true. Status 576 is not listed, so it falls to default, logs a warning and returns
        // false.
        switch (pairStatus) {
        case 0:
            logger.log(Level.WARNING
                    , "Status ({0}) has no SyncState mapping"
                    , new Object[]{pairStatus}
            );
            break;
        case 513:
        case 592:
        case 593:
            ret = false;
            break;
        case 528:
        case 544:
        case 560:
        case 584:
            ret = true;
            break;
        default:
            logger.log(Level.WARNING
                    , "Status ({0}) is an unknown SyncState"
                    , new Object[]{pairStatus}
            );
            break;
        }
        return ret;
    }

    /**
     * instance constructor
     */
    protected SnapshotSynchronizedInstrumentation() {
        // Declares the association class with reference 1 in role SystemElement and reference 2 in
        // role SyncedElement. Both references are HITACHI_StorageVolume, and both are backed by
        // the instance looked up under the same StorageVolumeInstrumentation class name.
        // getReference1Instrumentation and getReference2Instrumentation are used below for the
        // PVol and SVol sides.
        super(
            "HITACHI_SnapshotSynchronized"
            , "HITACHI_StorageVolume", "SystemElement"
            , BaseInstrumentation
                .getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"
            )
            , "HITACHI_StorageVolume", "SyncedElement"
            , BaseInstrumentation
                .getInstrumentationInstance(
                "com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"
            )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void assocEnumerate(
            final CustomCloseableIterator<?> iter
            , final CIMObjectPath assocName
            , final CIMObjectPath objectName
            , final String resultClass
            , final String role
            , final String resultRole
            , final String[] propertyList
            , final String filterQueryLanguage
            , final String filterQuery
            , final boolean continueOnError
            , final boolean isObjectPath
    ) throws WBEMException {
        // Yields the volumes at the far end rather than association objects: from a PVol it yields
        // each paired SVol, and from an SVol its PVol. Both role branches are plain ifs, so with
        // role and resultRole null a volume is tried as both PVol and SVol.
        try {
            // Case-insensitive match; a null or different assocName skips both branches and the
            // iterator is simply completed empty.
            if (null != assocName
                && "HITACHI_SnapshotSynchronized".equalsIgnoreCase(
                    assocName.getObjectName()
                )
            ) {
                // is the SystemElement, PVol, of the association
                if (
                        objectName.getObjectName()
                            .equalsIgnoreCase("HITACHI_StorageVolume")
                        && (
                                null == role
                                || role.equalsIgnoreCase("SystemElement")
                        )
                        && (
                                null == resultRole
                                || resultRole.equalsIgnoreCase(
                                        "SyncedElement"
                                )
                        )
                ) {
                    // The PVol branch runs only if the volume instrumentation reports the instance
                    // as existing; otherwise nothing is added for this role.
                    if (getReference1Instrumentation()
                        .instanceExists(objectName)) {
                        // use the provided reference to get associations

                        // Fetch the pair data and build all
                        //  associations
                        RMIObjectMapping device = ProviderLibs
                            .getManagedDeviceFromObjectPath(
                                objectName, "SystemName"
                            );
                        // Without a DeviceID key the branch adds nothing. The value is cast to
                        // String, so a non-string key value throws ClassCastException, which the
                        // Throwable handler turns into CIM_ERR_FAILED.
                        CIMProperty<?> cpDeviceID = objectName.getKey(
                            "DeviceID"
                        );
                        if (null != cpDeviceID) {
                            String deviceNum = (String) cpDeviceID.getValue();

                            @SuppressWarnings("unchecked")
                            CommonClassAsList<SnapshotInfo> callback
                                = new CommonClassAsList();

                            // The false flag is the one used throughout with a PVol's DeviceID,
                            // giving the pairs in which this volume is the primary; results arrive
                            // in the callback rather than as a return value.
                            SnapshotInfo.getSnapshotInfo(
                                device.getRMIObject()
                                , callback, deviceNum, false
                            );
                            Queue<SnapshotInfo> pairDataList = callback
                                .getReturnValue();

                            SnapshotInfo pairData;
                            // poll drains the queue as it goes; each pair contributes one SVol
                            // path or instance, built by reference 2 from the pair's SVol
                            // DeviceNumber and based on the request path.
                            while (null != (pairData = pairDataList.poll())) {
                                DeviceNumber sVolIndex
                                    = pairData.getSVol();
                                // isObjectPath chooses between bare paths and full volume
                                // instances filtered by propertyList.
                                if (isObjectPath) {
                                    iter.add(
                                        getReference2Instrumentation()
                                            .generateObjectPath(
                                                objectName
                                                , sVolIndex
                                            )
                                    );
                                } else {
                                    iter.add(
                                        getReference2Instrumentation()
                                            .generateInstance(
                                                objectName
                                                , propertyList, sVolIndex
                                            )
                                    );
                                }
                            }
                        }
                    }
                }

                // is the SycnedElement, SVol, of the association
                if (
                    objectName.getObjectName()
                        .equalsIgnoreCase("HITACHI_StorageVolume")
                    && (null == role || role.equalsIgnoreCase("SyncedElement"))
                    && (
                            null == resultRole
                            || resultRole.equalsIgnoreCase("SystemElement")
                    )
                    && getReference2Instrumentation()
                        .instanceExists(objectName)) {
                    // use the provided reference to get associations

                    // Fetch the pair data and build all
                    //  associations
                    RMIObjectMapping device = ProviderLibs
                        .getManagedDeviceFromObjectPath(
                            objectName, "SystemName"
                        );
                    CIMProperty<?> cpDeviceID = objectName.getKey(
                        "DeviceID"
                    );
                    if (null != cpDeviceID) {
                        String deviceNum = (String) cpDeviceID.getValue();

                        @SuppressWarnings("unchecked")
                        CommonClassAsList<SnapshotInfo> callback
                            = new CommonClassAsList();

                        // The true flag pairs with an SVol's DeviceID, giving the pairs in which
                        // this volume is the secondary; each yields its PVol through reference 1.
                        SnapshotInfo.getSnapshotInfo(
                            device.getRMIObject()
                            , callback, deviceNum, true
                        );
                        Queue<SnapshotInfo> pairDataList = callback
                            .getReturnValue();

                        SnapshotInfo pairData;
                        while ((pairData = pairDataList.poll()) != null) {
                            DeviceNumber dn = pairData.getPVol();
                            if (isObjectPath) {
                                iter.add(
                                    getReference1Instrumentation()
                                        .generateObjectPath(
                                            objectName
                                            , dn
                                            )
                                    );
                            } else {
                                iter.add(
                                    getReference1Instrumentation()
                                        .generateInstance(
                                            objectName
                                            , propertyList, dn
                                        )
                                );
                            }
                        }
                    }
                }
            }
            // done() is reached on every successful path, including when nothing matched, so the
            // consumer always sees the end of the results.
            if (null != iter) {iter.done();}
        } catch (final WBEMException we) {
            // On a WBEMException the iterator is marked with the error and closed before
            // rethrowing, so consumers see the failure instead of a short result.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Any other failure, such as a ClassCastException or NullPointerException raised
            // above, becomes CIM_ERR_FAILED with the throwable's text as description and the
            // original kept as cause.
            final WBEMException we
                = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString()
                    , (String[]) null, th
            );
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(final T pObj) {
        // Dropped while isListening() is false; otherwise the added pair is passed on as a
        // creation indication.
        if (isListening()) {
            handleCacheUpdate(pObj, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(final T pObj) {
        // Same gate as cacheItemAdded; the removed pair becomes a deletion indication built only
        // from the notified object.
        if (isListening()) {
            handleCacheUpdate(pObj, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Serializable> void cacheItemModified(final T pObj) {
        // Sends a modification indication whose previous instance comes from the notified
        // SnapshotInfo and whose source instance comes from a fresh read of the same SVol. Nothing
        // is sent unless that read returns exactly one pair.
        if (isListening()) {
            CIMObjectPath op, opPVol, opSVol;
            CIMInstance sourceInstance;
            CIMInstance newInst;
            CommonClassAsList<SnapshotInfo> callback;
            List<SnapshotInfo> sis;

            try {
                // Template path from the server host and implementation namespace; the volume
                // paths and the association path for both instances are derived from it.
                op = new CIMObjectPath(
                    null
                    , JServerProperties.getServerHost()
                    , null
                    , ProviderLibs.getImplementationNamespace()
                    , "HITACHI_StorageVolume"
                    , null
                    , "http://schemas.vendor.example/wbem/wsman/1/vsp"
                );
                // A non-SnapshotInfo object throws ClassCastException here, which the catch below
                // only logs.
                SnapshotInfo si = (SnapshotInfo) pObj;
                // Looked up by the pair's serial number so the fresh read goes to the storage
                // system that reported the change.
                RMIObjectMapping device = RMIObjectMapping
                    .getRMIObjectMapping(si.getSerialNumber());

                opPVol = getReference1Instrumentation().generateObjectPath(
                        op, si.getPVol());

                opSVol = getReference2Instrumentation().generateObjectPath(
                        op, si.getSVol());

                // The previous state uses the cached object's pair status; the null property list
                // is passed through to filterProperties in generateInstance.
                CIMInstance prevInstance = generateInstance(
                    op, null, opPVol, opSVol, si.getPairStatus());

                opPVol = opSVol = null;

                @SuppressWarnings("unchecked")
                CommonClassAsList<SnapshotInfo> callback2
                    = new CommonClassAsList();

                callback = callback2;

                // Reads the current pair for this SVol with the true flag used for secondaries.
                SnapshotInfo.getSnapshotInfo(
                    device.getRMIObject()
                    , callback, si.getSVol(), true
                );
                sis = callback.getReturnValue();
                callback = null;

                // Zero or several results mean the current pair cannot be matched unambiguously;
                // the else branch logs at SEVERE and delivers nothing.
                if (sis.size() == 1) {
                    SnapshotInfo newSI = sis.remove(0);
                    opPVol = getReference1Instrumentation().generateObjectPath(
                            op, newSI.getPVol());

                    opSVol = getReference2Instrumentation().generateObjectPath(
                            op, newSI.getSVol());

                    // Example: if the cache held status 560 and the device now reports 584,
                    // previous carries SyncState UINT16_SIX and source carries UINT16_TEN.
                    newInst = generateInstance(
                        op, null, opPVol, opSVol, newSI.getPairStatus());

                    opPVol = opSVol = null;

                    sourceInstance = newInst;

                    // The new instance is passed as the source and the cached one as the previous
                    // instance; deliverEvent hands the indication to the server with a null second
                    // argument.
                    IndicationHelper helper = new IndicationHelper(mHandle);
                    CIMInstance indication
                        = helper.createInstModificationInstance(
                            sourceInstance
                            , prevInstance
                        );
                    mHandle.deliverEvent(indication, null);

                } else {
                    mLogger.log(Level.SEVERE
                        , "SnapshotSynchronized.cacheItemModified retrived {0}"
                            + " SnapshotInfo, it should have only returned 1"
                            + " for SVol {1}"
                        , new Object[]{sis.size(), si.getSVolDNString()});
                }
            } catch (Throwable t) {
                // Every failure, from the cast to delivery, is logged and swallowed, so no
                // exception reaches the caller of cacheItemModified.
                mLogger.log(Level.SEVERE
                    , "Caught exception trying to generate a"
                        + " HITACHI_StorageVolume modified indication instance"
                    , t
                );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter
            , final CIMObjectPath op, final String[] propertyList
            , final String filterQueryLanguage, final String filterQuery
            , final boolean continueOnError, final boolean isObjectPath
            , final Hashtable<String, Object> expectedValues
            , final ReferenceInfo refInfo) throws WBEMException {
        // Read before the try, so a failure here propagates as-is, without the iterator being
        // marked or closed.
        Collection<RMIObjectMapping> devices
            = RMIObjectMapping.getAllRMIObjectMappings();
        DeviceNumber pVolDN;
        DeviceNumber sVolDN;
        CIMObjectPath opPVol;
        CIMObjectPath opSVol;

        try {
            // Each device mapping is asked for every snapshot pair it knows about via
            // getAllSnapshotInfo.
            for (RMIObjectMapping device : devices) {
                // Fetch snapshot pair data
                @SuppressWarnings("unchecked")
                CommonClassAsList<SnapshotInfo> callback
                    = new CommonClassAsList();

                SnapshotInfo.getAllSnapshotInfo(device.getRMIObject(), callback);
                Queue<SnapshotInfo> pairDataList = callback.getReturnValue();

                SnapshotInfo pairData;
                while ((pairData = pairDataList.poll()) != null) {

                    // Filter out pairs where we don't monitor both devices
                    pVolDN = DeviceNumber.find(
                        pairData.getPVol().getDNAsString(), device.getRMIObject()
                    );
                    // A pair is emitted only when both its PVol and SVol DN strings resolve
                    // through DeviceNumber.find on the same device. The resolved numbers, not the
                    // pair's own objects, are used to build the paths.
                    if ((null != pVolDN)) {
                        sVolDN = DeviceNumber.find(
                            pairData.getSVol().getDNAsString(), device.getRMIObject()
                        );
                        if ((null != sVolDN)) {
                            // Reference paths are derived from the request path op, so the
                            // caller's request supplies their base.
                            opPVol = getReference1Instrumentation()
                                .generateObjectPath(op, pVolDN);
                            opSVol = getReference2Instrumentation()
                                .generateObjectPath(op, sVolDN);
                            if (isObjectPath) {
                                // Path-only requests ignore the pair status; instance requests
                                // pass it so the state properties can be derived.
                                iter.add(generateObjectPath(op, opPVol, opSVol));
                            } else {
                                iter.add(
                                    generateInstance(
                                        op, propertyList, opPVol, opSVol
                                        , pairData.getPairStatus()
                                    )
                                );
                            }
                        }
                    }
                }
            }
        }  catch (final WBEMException we) {
            // Same error handling as assocEnumerate: mark and close the iterator, then rethrow.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we
                = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString()
                    , (String[]) null, th
            );
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // Only reached when nothing escaped the loop; after a failure the iterator has already
        // been closed.
        if (null != iter) {iter.done();}
    }

    /**
     * generateInstance
     * @param objectName - The requested instance's name
     * @param propertyList - The requested instance's Property list
     * @param o - o[0] the object path of the PVol, o[1] the object path
     *          of the SVol, o[2] the pair status of the underlying pair
     * @return CIMInstance - The requested instance with all properties
     */
    @Override
    public CIMInstance generateInstance(
            final CIMObjectPath objectName
            , final String[] propertyList
            , final Object... o
    ) throws Exception {
        // o[0]:CIMObjectPath
        // o[1]:CIMObjectPath
        // o[2]:Integer
        ProviderLibs.validateVARArgs(
            new Class[]{
                CIMObjectPath.class, CIMObjectPath.class
                , Integer.class
            }
            , o, "HITACHI_SnapshotSynchronized"
        );

        // The base class builds the association path from the two volume paths in o, which must be
        // CIMObjectPath, CIMObjectPath and Integer as checked above. Its SystemElement and
        // SyncedElement keys become the first two properties.
        CIMObjectPath opAssoc = generateObjectPath(
            objectName
            , o[0]
            , o[1]
        );

        // Unboxed to int for each mapper call, so a null status would throw NullPointerException.
        Integer pairStatus = (Integer)o[2];

        // Mode and SyncType are fixed at UINT16_TWO and UINT16_SEVEN whatever the status; the
        // other five properties follow it. Example: status 592 gives SyncMaintained false,
        // CopyState UINT16_FIVE, RequestedCopyState 15, SyncState UINT16_TWELVE and ProgressStatus
        // 15.
        CIMProperty<?>[] props = new CIMProperty<?>[] {
            opAssoc.getKey("SystemElement")
            , opAssoc.getKey("SyncedElement")
            , new CIMProperty<Boolean>(
                "SyncMaintained"
                , CIMDataType.BOOLEAN_T
                , isSyncMaintained(pairStatus)
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "CopyState"
                , CIMDataType.UINT16_T
                , getCopyState(pairStatus)
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "Mode"
                , CIMDataType.UINT16_T
                , ProviderConstants.UINT16_TWO
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "SyncType"
                , CIMDataType.UINT16_T
                , ProviderConstants.UINT16_SEVEN
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "RequestedCopyState"
                , CIMDataType.UINT16_T
                , getRequestedCopyState(pairStatus)
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "SyncState"
                , CIMDataType.UINT16_T
                , getSyncState(pairStatus)
                , false
            )
            , new CIMProperty<UnsignedInteger16>(
                "ProgressStatus"
                , CIMDataType.UINT16_T
                , getProgressStatus(pairStatus)
                , false
            )
        };

        // The full instance is built first and then cut down to propertyList, so every mapper
        // runs, and may log, even for properties that were not requested.
        return new CIMInstance(
            opAssoc
            , (CIMProperty[]) props
        ).filterProperties(propertyList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CIMInstance getInstance(
            final CIMObjectPath opObjectName
            , final String[] propertyList) throws WBEMException {
        // Checks the pair from the SVol side and accepts it only if the recorded PVol matches the
        // requested SystemElement; any failed check falls through to CIM_ERR_NOT_FOUND at the end.
        try {
            String pnSystemElement = getReference1PropertyName();
            // A missing key leaves the path null rather than throwing here.
            CIMObjectPath opSystemElement = (CIMObjectPath) (opObjectName
                    .getKey(pnSystemElement) != null ? opObjectName.getKey(pnSystemElement).getValue() : null);

            CIMInstance instSystemElement = null;
            // A WBEMException from the volume lookup is swallowed, so a missing endpoint ends in
            // NOT_FOUND instead of the lookup's own error.
            try {
                instSystemElement = getReference1Instrumentation()
                        .getInstance(opSystemElement, new String[] {});
            } catch (WBEMException we) {
                // treated as not found
            }
            // Resolved from the caller's SystemElement path, before the existence check below.
            RMIObjectMapping device = ProviderLibs
                    .getManagedDeviceFromObjectPath(opSystemElement
                            , "SystemName");
            if (null != instSystemElement) {
                String pnSyncedElement = getReference2PropertyName();
                CIMObjectPath opSyncedElement = (CIMObjectPath) (opObjectName
                        .getKey(pnSyncedElement) != null ? opObjectName.getKey(
                        pnSyncedElement).getValue() : null);
                CIMInstance instSyncedElement = null;
                try {
                    instSyncedElement = getReference2Instrumentation().getInstance(
                            opSyncedElement, new String[] {});
                } catch (WBEMException we) {
                    // treated as not found
                }
                if (null != instSyncedElement) {
                    // From here the paths returned by the volume instrumentation are used, so the
                    // DeviceID values compared are the ones it produced rather than what the
                    // caller sent.
                    opSystemElement = instSystemElement.getObjectPath();
                    opSyncedElement = instSyncedElement.getObjectPath();
                    String dnStringSystemElement = (null != opSystemElement
                            .getKey("DeviceID") ? (String) opSystemElement
                            .getKey("DeviceID").getValue() : null);
                    String dnStringSyncedElement = (null != opSyncedElement
                            .getKey("DeviceID") ? (String) opSyncedElement
                            .getKey("DeviceID").getValue() : null);
                    if (null != dnStringSystemElement
                            && null != dnStringSyncedElement) {
                        @SuppressWarnings("unchecked")
                        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList();
                        // Queried with the SVol's DN string and the true flag, matching how the
                        // SVol side is read elsewhere.
                        SnapshotInfo
                                .getSnapshotInfo(device.getRMIObject(), callback
                                        , dnStringSyncedElement, true);
                        Queue<SnapshotInfo> pairDataList = callback
                                .getReturnValue();
                        // Both zero and several pairs take this branch, and either way the method
                        // ends in NOT_FOUND.
                        if (pairDataList.size() != 1) {
                            mLogger.log(Level.SEVERE, "There is more then 1 "
                                    + " PairData for sync'd DN: "
                                    , dnStringSyncedElement);
                        } else {
                            SnapshotInfo pd = pairDataList.poll();
                            DeviceNumber pVolDN = pd.getPVol();
                            // Example: a request naming PVol A and SVol B succeeds only if B's
                            // single pair records A as its PVol; a pair recording any other PVol
                            // gives NOT_FOUND.
                            if (null != pVolDN
                                    && dnStringSystemElement.equals(pVolDN
                                            .getDNAsString())) {
                                // The returned instance's reference paths are regenerated from the
                                // pair's DeviceNumbers, based on the request path.
                                CIMObjectPath opPVol = getReference1Instrumentation()
                                        .generateObjectPath(opObjectName
                                                , pVolDN);
                                CIMObjectPath opSVol = getReference2Instrumentation()
                                        .generateObjectPath(opObjectName
                                                , pd.getSVol());
                                return generateInstance(opObjectName
                                        , propertyList, opPVol, opSVol
                                        , pd.getPairStatus());
                            }
                        }
                    }
                }
            }
        } catch (final WBEMException we) {
            // WBEMExceptions thrown inside pass through unchanged; anything else becomes
            // CIM_ERR_FAILED with the original as cause.
            throw we;
        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString()
                    , (String[]) null, th);
        }

        // Reached whenever an endpoint lookup, DeviceID check, pair count or PVol comparison
        // fails.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND
                , opObjectName.toString());
    }

    /**
     * Delivers a creation or deletion indication for a changed snapshot pair.
     * @param <T>
     * @param pObj - the changed SnapshotInfo
     * @param createEvent - true for a creation, false for a deletion
     */
    private <T extends Serializable> void handleCacheUpdate(
        final T pObj, final boolean createEvent
    ) {
        CIMObjectPath op, opSVol, opPVol;
        CIMInstance sourceInstance;

    	try {
    	    // Unlike cacheItemModified, this template path names the association class itself.
    	    op = new CIMObjectPath(
    	        null
    	        , JServerProperties.getServerHost()
    	        , null, ProviderLibs.getImplementationNamespace()
    	        , "HITACHI_SnapshotSynchronized"
    	        , null, "http://schemas.vendor.example/wbem/wsman/1/vsp"
    	    );

    	    // Cast failures and any error below are logged, never thrown, so the notifier never
    	    // sees an exception from here.
    	    SnapshotInfo si = (SnapshotInfo) pObj;

    	    opPVol = getReference1Instrumentation().generateObjectPath(
    	            op, si.getPVol()
        	);

    	    opSVol = getReference2Instrumentation().generateObjectPath(
    	            op, si.getSVol()
    	    );

    	    // Built only from the notified SnapshotInfo with no device read, so a deleted pair can
    	    // still be described after it is gone from the storage system.
    	    sourceInstance = generateInstance(
    	        op, null, opPVol, opSVol, si.getPairStatus()
    	    );

    	    IndicationHelper helper = new IndicationHelper(mHandle);

    	    CIMInstance indication;

    	    // true comes from cacheItemAdded and selects a creation indication; false comes from
    	    // cacheItemDeleted and selects a deletion.
    	    if (createEvent) {
    	        indication = helper.createInstCreationInstance(sourceInstance);
    	    } else {
    	        indication = helper.createInstDeletionInstance(sourceInstance);
    	    }

    	    mHandle.deliverEvent(indication, null);
    	} catch (Throwable t) {
    	    // The message names the event kind from createEvent, for example " added" for an
    	    // addition.
    	    mLogger.log(Level.SEVERE
    	        , "Caught exception trying to generate a"
    	            + " HITACHI_SnapshotSynchronized" + ((createEvent) ? " added"
    	            : " deleted") + " indication instance"
    	        , t
    	    );
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processIndicationFilter(final String query
        , final boolean startListening) {
        // Captured before any flag changes, so a transition in the overall listening state can be
        // detected below.
        boolean oldListenState = isListening();

        // Queries must equal these three strings apart from letter case; any other query, even one
        // that differs only in spacing, changes no flag.
        if (("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA"
            + " CIM_StorageSynchronized").equalsIgnoreCase(query)
        ) {
            // startListening true sets the flag for this kind and false clears it, so the same
            // query both activates and deactivates a filter.
            setListen4InstAdd(startListening);
        } else if (("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA"
            + " CIM_StorageSynchronized").equalsIgnoreCase(query)
        ) {
            setListen4InstDel(startListening);
        } else if (("SELECT * FROM CIM_InstModification WHERE SourceInstance"
                + " ISA CIM_StorageSynchronized AND SourceInstance.SyncState"
                + " <> PreviousInstance.SyncState").equalsIgnoreCase(query)
        ) {
            setListen4InstMod(startListening);
        }

        // start or stop listening on the change listener
        if (!oldListenState && isListening()) {
            // Registration happens only when isListening() goes from false to true, so a later
            // filter does not register this object twice; unregistration happens only when it
            // turns false again.
            CacheUpdater.registerUpdateCallback(
                CacheUpdater.CallBackType.SNAPSHOT, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(
                CacheUpdater.CallBackType.SNAPSHOT, this, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refEnumerate(
            final CustomCloseableIterator<?> iter
            , final CIMObjectPath assocName, final CIMObjectPath objectName
            , final String role, final String[] propertyList
            , final String filterQueryLanguage, final String filterQuery
            , final boolean continueOnError, final boolean isObjectPath
    ) throws WBEMException {
        // Returns association paths or instances, not the far volume. The two role branches are
        // plain ifs, so with role null a volume yields the pairs where it is the PVol and then the
        // pair where it is the SVol.
        try {
            // A null or different assocName adds nothing, and the iterator is still completed.
            if (null != assocName
                && "HITACHI_SnapshotSynchronized".equalsIgnoreCase(
                    assocName.getObjectName())) {
                // is the SystemElement, PVol, of the association
                DeviceNumber pVolDN;
                DeviceNumber sVolDN;
                CIMObjectPath opPVol;
                CIMObjectPath opSVol;

                // There is no resultRole parameter here, so role alone restricts the branches.
                if (objectName.getObjectName().equalsIgnoreCase(
                        "HITACHI_StorageVolume")
                        && (null == role || role.equalsIgnoreCase(
                            "SystemElement"))) {
                    // Unlike the SVol branch, every pair returned for the PVol is emitted,
                    // skipping only those lacking either DeviceNumber.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        // use the provided reference to get associations

                        // Fetch the pair data and build all associations
                        RMIObjectMapping device = ProviderLibs
                                .getManagedDeviceFromObjectPath(objectName
                                        , "SystemName");

                        CIMProperty<?> cpDeviceID = objectName
                                .getKey("DeviceID");

                        if (null != cpDeviceID) {
                            String deviceNum = (String) cpDeviceID.getValue();

                            @SuppressWarnings("unchecked")
                            CommonClassAsList<SnapshotInfo> callback
                                = new CommonClassAsList();

                            // The false flag gives the pairs in which this DeviceID is the primary
                            // volume.
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject()
                                    , callback, deviceNum, false);

                            Queue<SnapshotInfo> pairDataList = callback
                                    .getReturnValue();

                            SnapshotInfo pairData;
                            while ((pairData = pairDataList.poll()) != null) {
                                pVolDN = pairData.getPVol();
                                if ((null != pVolDN)) {
                                    sVolDN = pairData.getSVol();
                                    if ((null != sVolDN)) {
                                        // Paths come straight from the pair's DeviceNumbers,
                                        // without the DeviceNumber.find check that enumerate
                                        // applies.
                                        opPVol = getReference1Instrumentation()
                                                .generateObjectPath(objectName, pVolDN);

                                        opSVol = getReference2Instrumentation()
                                        .generateObjectPath(objectName, sVolDN);

                                        if (isObjectPath) {
                                            iter.add(generateObjectPath(
                                                objectName, opPVol, opSVol
                                            ));
                                        } else {
                                            iter.add(generateInstance(
                                                objectName, propertyList
                                                , opPVol, opSVol
                                                , pairData
                                                .getPairStatus()
                                            ));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (objectName.getObjectName().equalsIgnoreCase(
                        "HITACHI_StorageVolume")
                    && (null == role || role.equalsIgnoreCase(
                            "SyncedElement"))
                    && getReference2Instrumentation().instanceExists(objectName)
                ) {
                    // use the provided reference to get associations

                    // Fetch the pair data and build all associations
                    RMIObjectMapping device = ProviderLibs
                        .getManagedDeviceFromObjectPath(
                            objectName, "SystemName"
                        );

                    CIMProperty<?> cpDeviceID = objectName.getKey(
                        "DeviceID"
                    );
                    if (null != cpDeviceID) {
                        String deviceNum = (String) cpDeviceID.getValue();

                        @SuppressWarnings("unchecked")
                        CommonClassAsList<SnapshotInfo> callback
                            = new CommonClassAsList();

                        // The true flag gives the pairs in which this DeviceID is the secondary
                        // volume.
                        SnapshotInfo.getSnapshotInfo(
                            device.getRMIObject(), callback, deviceNum, true
                        );

                        Queue<SnapshotInfo> pairDataList = callback
                            .getReturnValue();

                        // When zero or several pairs come back, this branch adds nothing and,
                        // unlike getInstance, logs nothing.
                        if (pairDataList.size() == 1) {
                            SnapshotInfo pd = pairDataList.poll();
                            pVolDN = pd.getPVol();
                            if (null != pVolDN) {
                                sVolDN = pd.getSVol();
                                if (null != sVolDN) {
                                    opPVol = getReference1Instrumentation()
                                        .generateObjectPath(objectName, pVolDN);

                                    opSVol = getReference2Instrumentation()
                                    .generateObjectPath(objectName, sVolDN);

                                    if (isObjectPath) {
                                        iter.add(
                                            generateObjectPath(
                                                objectName, opPVol, opSVol)
                                        );
                                    } else {
                                        iter.add(
                                            generateInstance(
                                                objectName, propertyList
                                                , opPVol, opSVol
                                                , pd.getPairStatus()
                                            )
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached on normal completion, including when no branch matched.
            if (null != iter) {iter.done();}
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Wrapped the same way as in assocEnumerate and enumerate, so callers only ever
            // receive WBEMException.
            final WBEMException we
                = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString()
                    , (String[]) null, th
                );
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

}
