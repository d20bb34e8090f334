/*
 * Serves the association that links a source volume (SystemElement) to each paired target volume
 * (SyncedElement), and answers enumerate, get-instance, associator and reference requests for it.
 * Pair data comes from PairInfo: given a source device number it lists TargetVolumeInfo entries,
 * and given a target it returns the source's device-number string; device numbers are resolved
 * with DeviceNumber.find against a device mapping's RMI object. Both endpoint paths come from the
 * reference instrumentations set in the constructor, and generateInstance turns a pair status into
 * copy-state properties through five static switch tables. The three enumerating methods write
 * into a caller-supplied closeable iterator, record failures on it and close it, and mark it done
 * in a finally block when it is still open. Indication filters go to a polling manager that is
 * created on first use.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PollingIndicationManager;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.TargetVolumeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Reference1 is used throughout as the source (SystemElement) side and reference2 as the target
 * (SyncedElement) side, through getReference1Instrumentation and getReference2Instrumentation.
 */
public class StorageSynchronizedInstrumentation extends BaseAssocInstrumentation {

    /**
     * Set lazily by processIndicationFilter from mHandle on its first call and reused after that;
     * it stays null until a filter is processed.
     */
    private PollingIndicationManager mPollingIndicationManager;

    /**
     * Callback handler used when multiple objects need to be returned.
     *
     * @param <E> must derive from DeviceNumber
     */
    private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

        /**
         * Only forwards to IteratorCallbackIMPL, whose fields are read below as mIter,
         * mIsObjectPath, mOP and mPropertyList.
         */
        protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath,
                ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Treats each device number it receives as a source volume and adds one association path
         * or instance per paired target; returns false only when the iterator is already closed,
         * and true otherwise, even after an error.
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            if (!mIter.isClosed()) {
                try {
                    DeviceNumber sourceDN = item;
                    CIMObjectPath opSysElement = null;
                    // A volume with no targets yields an empty list and adds nothing; the source
                    // path is generated only once at least one target exists.
                    ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(sourceDN);
                    if (!targetInfoList.isEmpty()) {
                        opSysElement = getReference1Instrumentation().generateObjectPath(mOP, sourceDN);
                        // The mapping is found from the source's serial number, so each target
                        // string is resolved in the same device cache as its source.
                        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(sourceDN.getSerialNumber());
                        for (TargetVolumeInfo targetInfo : targetInfoList) {
                            DeviceNumber dn = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                            CIMObjectPath opSyncedElement = getReference2Instrumentation().generateObjectPath(mOP, dn);
                            if (mIsObjectPath) {
                                // The source path serves both as the template path and as the
                                // SystemElement reference value.
                                mIter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                            } else {
                                short status = targetInfo.getStatus();
                                short kind = targetInfo.getKind();
                                // Status and kind are passed after the two paths because
                                // generateInstance reads the status from position 2 of its
                                // varargs.
                                mIter.add(generateInstance(opSysElement, mPropertyList, opSysElement, opSyncedElement,
                                        status, kind));
                            }
                        }
                    }
                } catch (WBEMException we) {
                    // A WBEM error is recorded but the iterator is left open and true is returned.
                    mIter.setException(we);
                } catch (Throwable thrown) {
                    // Any other failure is wrapped as CIM_ERR_FAILED and closes the iterator, so
                    // every later call to this method returns false.
                    WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Maps a pair status to CopyState; only 1, 16, 32, 48, 64, 72, 80, 96 and 104 get a value.
     * Status 0 and any unlisted value log a warning and return null, which generateInstance then
     * stores as the property value. Example: 1, 16, 64 and 96 all give UINT16_THREE, 48, 72 and
     * 104 give UINT16_SEVEN, 32 gives UINT16_FOUR and 80 gives UINT16_FIVE.
     */
    static private UnsignedInteger16 getCopyState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        switch (pairStatus) {
            case 0:
                logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{Integer.valueOf(pairStatus)});
                break;
            case 1:
            case 16:
                ret = ProviderConstants.UINT16_THREE;
                break;
            case 32:
                ret = ProviderConstants.UINT16_FOUR;
                break;
            case 48:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            case 64:
                ret = ProviderConstants.UINT16_THREE;
                break;
            case 72:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            case 80:
                ret = ProviderConstants.UINT16_FIVE;
                break;
            case 96:
                ret = ProviderConstants.UINT16_THREE;
                break;
            case 104:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            default:
                logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{Integer.valueOf(pairStatus)});
                break;
        }
        return ret;
    }

    /**
     * Same status set and null-on-unknown rule as getCopyState. Two results are built directly
     * rather than taken from ProviderConstants: status 1 gives 21 and status 80 gives 15. Example:
     * 32 and 48 share UINT16_TWO, 96 and 104 share UINT16_TEN, 64 gives UINT16_SEVEN.
     */
    static private UnsignedInteger16 getProgressStatus(final int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        switch (pairStatus) {
            case 0:
                logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{Integer.valueOf(pairStatus)});
                break;
            case 1:
                ret = new UnsignedInteger16(21);
                break;
            case 16:
                ret = ProviderConstants.UINT16_SIX;
                break;
            case 32:
            case 48:
                ret = ProviderConstants.UINT16_TWO;
                break;
            case 64:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            case 72:
                ret = ProviderConstants.UINT16_EIGHT;
                break;
            case 80:
                ret = new UnsignedInteger16(15);
                break;
            case 96:
            case 104:
                ret = ProviderConstants.UINT16_TEN;
                break;
            default:
                logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{Integer.valueOf(pairStatus)});
                break;
        }
        return ret;
    }

    /**
     * Statuses 1, 32, 48 and 80 all map to 15; 16, 64 and 72 map to UINT16_FOUR; 96 and 104 map to
     * UINT16_SEVEN. Zero or unknown statuses log a warning and yield null.
     */
    static private UnsignedInteger16 getRequestedCopyState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        switch (pairStatus) {
            case 0:
                logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{Integer.valueOf(pairStatus)});
                break;
            case 1:
                ret = new UnsignedInteger16(15);
                break;
            case 16:
                ret = ProviderConstants.UINT16_FOUR;
                break;
            case 32:
            case 48:
                ret = new UnsignedInteger16(15);
                break;
            case 64:
            case 72:
                ret = ProviderConstants.UINT16_FOUR;
                break;
            case 80:
                ret = new UnsignedInteger16(15);
                break;
            case 96:
            case 104:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            default:
                logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{Integer.valueOf(pairStatus)});
                break;
        }
        return ret;
    }

    /**
     * Each listed status gets its own value except 48 and 104, which both yield 13. Example:
     * status 1 gives 16, 80 gives UINT16_TWELVE and 72 gives UINT16_TEN; zero or unknown statuses
     * log a warning and return null.
     */
    static private UnsignedInteger16 getSyncState(final int pairStatus) {
        UnsignedInteger16 ret = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        switch (pairStatus) {
            case 0:
                logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{Integer.valueOf(pairStatus)});
                break;
            case 1:
                ret = new UnsignedInteger16(16);
                break;
            case 16:
                ret = ProviderConstants.UINT16_THREE;
                break;
            case 32:
                ret = ProviderConstants.UINT16_SIX;
                break;
            case 48:
                ret = new UnsignedInteger16(13);
                break;
            case 64:
                ret = ProviderConstants.UINT16_FIVE;
                break;
            case 72:
                ret = ProviderConstants.UINT16_TEN;
                break;
            case 80:
                ret = ProviderConstants.UINT16_TWELVE;
                break;
            case 96:
                ret = ProviderConstants.UINT16_SEVEN;
                break;
            case 104:
                ret = new UnsignedInteger16(13);
                break;
            default:
                logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{Integer.valueOf(pairStatus)});
                break;
        }
        return ret;
    }

    /**
     * Unlike the other tables this starts from Boolean.FALSE, so status 0 and unknown statuses
     * give FALSE rather than null after the warning. TRUE comes only from 16, 32, 64, 72 and 96;
     * 1, 48, 80 and 104 are explicitly FALSE.
     */
    static private Boolean isSyncMaintained(final int pairStatus) {
        Boolean ret = Boolean.FALSE;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

        switch (pairStatus) {
            case 0:
                logger.log(Level.WARNING, "Status ({0}) has no SyncState mapping", new Object[]{Integer.valueOf(pairStatus)});
                break;
            case 1:
                ret = Boolean.FALSE;
                break;
            case 16:
            case 32:
                ret = Boolean.TRUE;
                break;
            case 48:
                ret = Boolean.FALSE;
                break;
            case 64:
            case 72:
                ret = Boolean.TRUE;
                break;
            case 80:
                ret = Boolean.FALSE;
                break;
            case 96:
                ret = Boolean.TRUE;
                break;
            case 104:
                ret = Boolean.FALSE;
                break;
            default:
                logger.log(Level.WARNING, "Status ({0}) is an unknown SyncState", new Object[]{Integer.valueOf(pairStatus)});
                break;
        }
        return ret;
    }

    /**
     * Both reference roles name the same volume class, and both are given the instrumentation
     * found under the StorageVolumeInstrumentation class name, so source and target paths are
     * produced by the same kind of generator.
     */
    protected StorageSynchronizedInstrumentation() {
            super("HITACHI_StorageSynchronized",
                    "HITACHI_StorageVolume",
                    "SystemElement",
                    getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"),
                    "HITACHI_StorageVolume",
                    "SyncedElement", 
                    getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation")
            );
    }

    /**
     * Returns the volumes at the other end of the association, not the association itself. The two
     * role checks are separate ifs rather than else-if, so with role and resultRole both null a
     * volume that is both a source and a target gets its targets and then its own source. A null
     * or different assocName returns at once, but the finally block still marks the iterator done
     * with no items.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null == assocName || !"HITACHI_StorageSynchronized".equalsIgnoreCase(assocName.getObjectName())) {
                return;
            }
            // Source side: the volume must exist through reference1, and role and resultRole must
            // each be absent or name SystemElement and SyncedElement respectively.
            if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")
                    && (null == role || role.equalsIgnoreCase("SystemElement"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("SyncedElement"))
                    && getReference1Instrumentation().instanceExists(objectName))) {
                // The device comes from the SystemName key and the volume from the DeviceID key; a
                // DeviceID that does not resolve leaves dn null and nothing is added.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                String deviceNum = (String)cpDeviceID.getValue();
                DeviceNumber dn = DeviceNumber.find(deviceNum, device.getRMIObject());
                if (null != dn) {
                    ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(dn);
                    if (!targetInfoList.isEmpty()) {
                        // As in CallbackHandler, target strings are resolved in the device mapped
                        // from the source's serial number.
                        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
                        for (TargetVolumeInfo targetInfo : targetInfoList) {
                            DeviceNumber devNum = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                            // Path mode adds the target's object path; instance mode asks
                            // reference2 for the full target instance trimmed to propertyList.
                            if (isObjectPath) {
                                iter.add(getReference2Instrumentation().generateObjectPath(objectName, devNum));
                            } else {
                                iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, devNum));
                            }
                        }
                    }
                }
            }
            // Target side: the same test with the roles swapped, checked against reference2.
            if ((objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume")
                    && (null == role || role.equalsIgnoreCase("SyncedElement"))
                    && (null == resultRole || resultRole.equalsIgnoreCase("SystemElement"))
                    && getReference2Instrumentation().instanceExists(objectName))) {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                // Both lookups use the same path and key, so the source string is resolved in the
                // same device as the target.
                RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                String deviceNum = (String)cpDeviceID.getValue();
                DeviceNumber targetDN = DeviceNumber.find(deviceNum, device.getRMIObject());
                if (null != targetDN) {
                    // A target with no source gives null here and adds nothing.
                    String sourceDNString = PairInfo.getSourceDeviceNumber(targetDN);
                    if (null != sourceDNString) {
                        DeviceNumber dn = DeviceNumber.find(sourceDNString, mapping.getRMIObject());
                        if (isObjectPath) {
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, dn));
                        } else {
                            iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, dn));
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The error is recorded and the iterator closed before rethrowing, so the finally
            // block then skips done().
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Other throwables are wrapped with their text and cause, so the caller only sees
            // WBEMException.
            WBEMException we = new WBEMException(1, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Runs after success and after the early return alike; done() is called only on an
            // iterator that no error branch has closed.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Lists every association by treating each device number of every managed device as a possible
     * source, with CallbackHandler doing the per-volume work. Each device gets a fresh callback,
     * and all callbacks are bound to the one wrapper around the caller's iterator.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            // Created once, outside the loop, so every device's callback writes through the same
            // wrapper.
            PassthruIterator<?> deviceIter = new PassthruIterator(iter);
            for (RMIObjectMapping device : devices) {
                CallbackHandler<DeviceNumber> callback = new CallbackHandler(deviceIter, isObjectPath, refInfo, op, propertyList);
                // The fourth argument is false only for a non-null, empty property list; a null
                // list counts as true.
                DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, (null == propertyList || propertyList.length > 0), null, true);
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(1, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Builds the association instance. The key path comes from generateObjectPath with the same
     * varargs, and the two reference keys are copied from it. CopyType, Mode and SyncType are
     * fixed constants, and the other five properties are derived from the status at o[2], which
     * must be a Short. Example: status 16 gives SyncMaintained TRUE, CopyState UINT16_THREE,
     * RequestedCopyState UINT16_FOUR, SyncState UINT16_THREE and ProgressStatus UINT16_SIX.
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath objectName, String[] propertyList, Object ... o) throws Exception {
        // o: system element path, synced element path, pair status, pair kind
        CIMObjectPath opAssoc = generateObjectPath(objectName, o);
        short pairStatus = (Short)o[2];
        CIMProperty<?>[] props = new CIMProperty<?>[] { 
                opAssoc.getKey("SystemElement"),
                opAssoc.getKey("SyncedElement"),
                new CIMProperty("CopyType", CIMDataType.UINT16_T, ProviderConstants.UINT16_THREE, false),
                new CIMProperty("SyncMaintained", CIMDataType.BOOLEAN_T, isSyncMaintained(pairStatus), false),
                new CIMProperty("CopyState", CIMDataType.UINT16_T, getCopyState(pairStatus), false),
                new CIMProperty("Mode", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
                new CIMProperty("SyncType", CIMDataType.UINT16_T, ProviderConstants.UINT16_SIX, false),
                new CIMProperty("RequestedCopyState", CIMDataType.UINT16_T, getRequestedCopyState(pairStatus), false),
                new CIMProperty("SyncState", CIMDataType.UINT16_T, getSyncState(pairStatus), false),
                new CIMProperty("ProgressStatus", CIMDataType.UINT16_T, getProgressStatus(pairStatus), false)
        };
        // The built instance is trimmed to the requested property list before it is returned.
        return new CIMInstance(opAssoc, props).filterProperties(propertyList);
    }

    /**
     * Reads both reference paths from the request keys, confirms that each volume exists, then
     * looks up the pair between them; if any step fails, control falls through to
     * CIM_ERR_NOT_FOUND at the end.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName, String[] propertyList) throws WBEMException {
        try {
            String pnSystemElement = getReference1PropertyName(); // Get the SystemElement property name

            // Get and check the System(source) Element object path parameter for correctness
            CIMObjectPath opSystemElement = (opObjectName.getKey(pnSystemElement) != null) ? (CIMObjectPath) opObjectName.getKey(pnSystemElement).getValue() : null;
            CIMInstance instSystemElement = null;
            try {
                // The fetched instance is used only for its object path, so an empty property list
                // is requested; a WBEM error is swallowed, so a missing source ends as not found.
                instSystemElement = getReference1Instrumentation().getInstance(opSystemElement, new String[]{});
            } catch (WBEMException we) {
            }
            if (null != instSystemElement) {
                String pnSyncedElement = getReference2PropertyName(); // Get the SyncedElement property name
                // Get and check the Synced(target) Element object path parameter for correctness
                CIMObjectPath opSyncedElement = (opObjectName.getKey(pnSyncedElement) != null) ? (CIMObjectPath) opObjectName.getKey(pnSyncedElement).getValue() : null;
                CIMInstance instSyncedElement = null;
                try {
                    // Same existence check for the target; a failure leaves the instance null.
                    instSyncedElement = getReference2Instrumentation().getInstance(opSyncedElement, new String[]{});
                } catch (WBEMException we) {
                }
                if (null != instSyncedElement) {
                    // The device is taken from the path as the caller sent it, before that
                    // variable is replaced below, and both device numbers are then resolved in
                    // this one device.
                    RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSystemElement, "SystemName");
                    // From here on, the DeviceID values are read from the fetched instances' paths
                    // rather than from the request.
                    opSystemElement = instSystemElement.getObjectPath();
                    opSyncedElement = instSyncedElement.getObjectPath();
                    String dnStringSystemElement = (null != opSystemElement.getKey("DeviceID")) ? (String)opSystemElement.getKey("DeviceID").getValue() : null;
                    String dnStringSyncedElement = (null != opSyncedElement.getKey("DeviceID")) ? (String)opSyncedElement.getKey("DeviceID").getValue() : null;
                    if (null != dnStringSystemElement && null != dnStringSyncedElement) {
                        DeviceNumber dnSystemElement = DeviceNumber.find(dnStringSystemElement, device.getRMIObject());
                        DeviceNumber dnSyncedElement = DeviceNumber.find(dnStringSyncedElement, device.getRMIObject());
                    
                        // Null when the two volumes are not paired, which leads to
                        // CIM_ERR_NOT_FOUND.
                        TargetVolumeInfo targetInfo = PairInfo.getTargetInfo(dnSystemElement, dnSyncedElement);
                        if (null != targetInfo) {
                            return generateInstance(opObjectName, propertyList, instSystemElement.getObjectPath(), instSyncedElement.getObjectPath(), targetInfo.getStatus(), targetInfo.getKind());
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // WBEM errors pass through unchanged; only other throwables become CIM_ERR_FAILED.
            throw we;
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached whenever any lookup or check above comes up empty.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // The manager is created even when the query matches none of the strings below.
        if (null == mPollingIndicationManager) {
            mPollingIndicationManager = PollingIndicationManager.getInstance(mHandle);
        }
        CIMObjectPath op = new CIMObjectPath(null, null, null, ProviderLibs.getImplementationNamespace(), "HITACHI_StorageSynchronized", null);
        // Queries must match the whole string; case is ignored but spacing is not, and an
        // unmatched query changes nothing.
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
            // The listen flag and the manager activation take the same startListening value, so a
            // stop request clears both.
            setListen4InstAdd(startListening);
            mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstCreation, startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized".equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
            mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstDeletion, startListening);
        } else if ("SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND SourceInstance.SyncState <> PreviousInstance.SyncState".equalsIgnoreCase(query)) {
            // Only modification filters that compare SyncState with its previous value are
            // accepted here.
            setListen4InstMod(startListening);
            mPollingIndicationManager.activate(op, PollingIndicationManager.Operation.InstModification, startListening);
        }
    }

    /**
     * Returns association paths or instances that reference objectName. Unlike assocEnumerate, the
     * role branches are joined by else-if, so with role null, a volume that passes the reference1
     * check is handled only as a source and its own source pair is not returned.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null == assocName || !"HITACHI_StorageSynchronized".equalsIgnoreCase(assocName.getObjectName())) {
                return;
            }
            if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") && (null == role || role.equalsIgnoreCase("SystemElement"))
                    && getReference1Instrumentation().instanceExists(objectName)) {
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                String deviceNum = (String)cpDeviceID.getValue();
                DeviceNumber sourceDN = DeviceNumber.find(deviceNum, device.getRMIObject());
                if (null != sourceDN) {
                    // A new path built from the request's parts serves as the SystemElement
                    // reference; the source path is not regenerated.
                    CIMObjectPath opSysElement = new CIMObjectPath(
                            objectName.getScheme(),
                            objectName.getHost(),
                            objectName.getPort(),
                            objectName.getNamespace(), 
                            objectName.getObjectName(), 
                            objectName.getKeys(), 
                            objectName.getXmlSchemaName());
                    // With no isEmpty check here, an empty list simply skips the loop and adds
                    // nothing.
                    ArrayList<TargetVolumeInfo> targetInfoList = PairInfo.getTargetInfo(sourceDN);
                    RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(sourceDN.getSerialNumber());
                    for (TargetVolumeInfo targetInfo : targetInfoList) {
                        DeviceNumber dn = DeviceNumber.find(targetInfo.getDNString(), mapping.getRMIObject());
                        CIMObjectPath opSyncedElement = getReference2Instrumentation().generateObjectPath(objectName, dn);
                        if (isObjectPath) {
                            iter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                        } else {
                            short status = targetInfo.getStatus();
                            short kind = targetInfo.getKind();
                            iter.add(generateInstance(opSysElement, propertyList, opSysElement, opSyncedElement, status, kind));
                        }
                    }
                }
            } else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageVolume") && (null == role || role.equalsIgnoreCase("SyncedElement"))
                    && getReference2Instrumentation().instanceExists(objectName)) {
                CIMProperty<?> cpDeviceID = objectName.getKey("DeviceID");
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                // One cache serves both lookups, so source and target are resolved in the same
                // device.
                RMIObjectCache rmiObj = device.getRMIObject();
                String targetDNString = (String)cpDeviceID.getValue();
                DeviceNumber targetDN = DeviceNumber.find(targetDNString, rmiObj);
                if (null != targetDN) {
                    String sourceDNString = PairInfo.getSourceDeviceNumber(targetDN);
                    if (null != sourceDNString) {
                        DeviceNumber sourceDN = DeviceNumber.find(sourceDNString, rmiObj);
                        if (null != sourceDN) {
                            // Here the request path is rebuilt as the SyncedElement reference, and
                            // the source path is generated by reference1.
                            CIMObjectPath opSyncedElement = new CIMObjectPath(
                                    objectName.getScheme(),
                                    objectName.getHost(),
                                    objectName.getPort(),
                                    objectName.getNamespace(),
                                    objectName.getObjectName(),
                                    objectName.getKeys(),
                                    objectName.getXmlSchemaName());
                            CIMObjectPath opSysElement = getReference1Instrumentation().generateObjectPath(objectName, sourceDN);
                            // Confirms the pair between these two volumes; null adds nothing.
                            TargetVolumeInfo targetInfo = PairInfo.getTargetInfo(sourceDN, targetDN);
                            if (null != targetInfo) {
                                // The -1 check below applies only to instances; path mode adds the
                                // pair even when the status or kind is -1.
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(opSysElement, opSysElement, opSyncedElement));
                                } else {
                                    short status = targetInfo.getStatus();
                                    short kind = targetInfo.getKind();
                                    // -1 marks pair info that has not been filled in
                                    if (status != -1 && kind != -1) {
                                        iter.add(generateInstance(opSysElement, propertyList, opSysElement, opSyncedElement, status, kind));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The error is recorded and the iterator closed before rethrowing, so the finally
            // block skips done().
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures are wrapped with their text and cause before being recorded and
            // rethrown.
            WBEMException we = new WBEMException(1, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // As in assocEnumerate, the early return for another association class also ends here,
            // so the iterator is marked done with no items.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }
}
