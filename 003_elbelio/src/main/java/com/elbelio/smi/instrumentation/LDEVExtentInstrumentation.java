/*
 * Exposes logical device extents as CIM instances and change indications. Enumeration,
 * single-instance lookup and cache events all turn a DeviceNumber into the same four-key object
 * path through generateObjectPath. generateInstance then adds the extent properties on top of
 * those keys. During enumeration, the inner callback receives each device found on a managed array
 * and appends a path, an instance or a reference to the shared result iterator.
 * processIndicationFilter sets per-kind listening flags and registers this object with
 * CacheUpdater for LDEV changes; while anything is listened for, the cacheItem methods turn cache
 * events into creation, deletion or modification indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

/**************************************************************************
 *
 *
 * Description: LDEV Extent instrumentation to represent an LDEV on a device. A composite extent would represent a V-VOL
 * LUSE device image.
 *
 *
 **************************************************************************/
public class LDEVExtentInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

    /**
     * Callback class for Enumeration.
     *
     * @param <E> the device number type
     */
    private class LDEVCallback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

        /**
         * Constructor
         */
        protected LDEVCallback(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * @see com.elbelio.smi.common.IteratorCallback#returnItem(java.io.Serializable)
         */
        @Override
        public boolean returnItem(E item) {
            // Returns false only when the iterator was already closed before this item arrived; a
            // failure during this call closes the iterator but still returns true.
            boolean ret = true;
            // A closed iterator means the request was stopped or has already failed, so later
            // items are dropped rather than added.
            if (mIter.isClosed()) {
                ret = false;
            } else {
                try {
                    DeviceNumber dn = item;
                    // The three result shapes are exclusive: reference requests need only the
                    // path, path requests add the bare path, and otherwise a full instance
                    // filtered by the property list is built.
                    if (null != mRefInfo) {//Handle the references for the extent
                        mRefInfo.addReference(mIter, generateObjectPath(mOP, dn));
                    } else if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, dn));
                    } else {
                        mIter.add(generateInstance(mOP, mPropertyList, dn));
                    }
                } catch (Exception e) {
                    // Any conversion failure is wrapped with error code 1 and stored on the
                    // iterator, then the iterator is closed, so the consumer sees the error
                    // instead of a partial result.
                    WBEMException we = new WBEMException(1, e.toString(), null, e);
                    mIter.setException(we);
                    mIter.close();
                }
            }
            return ret;
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // Indications are built only while at least one of the listening flags is set; otherwise
        // the cache event is ignored.
        if (isListening()) {
            try {
                // The path gives only host, namespace and schema; generateObjectPath copies these
                // and supplies the key properties from the device number.
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                        ProviderLibs.getImplementationNamespace(), "HITACHI_LDEVExtent", null,
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                // A null property list makes generateInstance fill in every property, so the
                // indication carries the complete source instance.
                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(this.mHandle);
                CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
                this.mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_LDEVExtent added indication instance",
                        t);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        // Same as cacheItemAdded, except that a deletion indication is built from the removed
        // object.
        if (isListening()) {
            try {
                CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                        ProviderLibs.getImplementationNamespace(), "HITACHI_LDEVExtent", null,
                        "http://schemas.vendor.example/wbem/wsman/1/vsp");
                CIMInstance sourceInstance = generateInstance(op, null, pObj);
                IndicationHelper helper = new IndicationHelper(this.mHandle);
                CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
                this.mHandle.deliverEvent(indication, null);
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_LDEVExtent deleted indication instance",
                        t);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {
        // The passed object is treated as the old state; the current state is looked up again so
        // both sides of the modification can be reported.
        if (isListening()) {
            try {
                DeviceNumber dn = (DeviceNumber) pObj;
                // The lookup uses the device-number string and the RMI object of the array that
                // owns the serial number, so it returns the refreshed record from that same array.
                DeviceNumber newDN = DeviceNumber.find(dn.getDNAsString(),
                        RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).
                        getRMIObject());
                // If the device can no longer be found, nothing is delivered and only a log entry
                // is written.
                if (newDN != null) {
                    CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null,
                            ProviderLibs.getImplementationNamespace(), "HITACHI_LDEVExtent", null,
                            "http://schemas.vendor.example/wbem/wsman/1/vsp");
                    // Previous and current instances share one base path, so the two differ only
                    // in the values taken from their DeviceNumber objects.
                    CIMInstance prevInstance = generateInstance(op, null, pObj);
                    CIMInstance sourceInstance = generateInstance(op, null, newDN);
                    IndicationHelper helper = new IndicationHelper(this.mHandle);
                    CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
                    this.mHandle.deliverEvent(indication, null);
                } else {
                    this.mLogger.severe("Unable to find a volume that with Device ID: " + dn.getDNAsString());
                }
            } catch (Throwable t) {
                this.mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_LDEVExtent modified indication instance",
                        t);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator,
     * javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean,
     * java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
        // Managed arrays are chosen by the SystemName key in expectedValues; the list is empty or
        // complete, depending on what the request asked for.
        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[]{"SystemName", "InstanceID"});
        try {
            ChassisArrayGroup cag = null;
            String deviceID = null;
            // Any filter values narrow the search, which requires exactly one array; otherwise the
            // request is rejected before anything is enumerated.
            if (expectedValues != null && expectedValues.size() > 0) {
                if (1 != devices.size()) {
                    throw new WBEMException("expectedValues was not null but did not get 1 managed device. " + "Number of devices: " + devices.size() + ", expectedValues: " + expectedValues);
                }
                // A DeviceID filter is passed straight to getDNs; only when it is absent is an
                // InstanceID tried.
                deviceID = (String)expectedValues.get("DeviceID");
                if (deviceID == null) {
                    String expInstID = null != expectedValues ? (String) expectedValues.get("InstanceID") : null;
                    if (expInstID != null) {
                        // The InstanceID is parsed into two integers, chassis first and array
                        // group second, and these select the ChassisArrayGroup whose fields then
                        // limit the device scan.
                        Integer rets[] = ProviderLibs.getStoragePoolChassisAndArrayGroup(expInstID);
                        int chassisId = rets[0];
                        int arrayGroupId = rets[1];
                        cag = ChassisArrayGroup.find(devices.get(0).getRMIObject(), null, chassisId, arrayGroupId, isObjectPath);
                        // An unknown chassis and array group yields an empty result: the iterator
                        // is closed here, so the finally block does not call done().
                        if (cag == null) {
                            iter.close();
                            return;
                        }
                    } else {
                        this.mLogger.warning("ExpectedValues contains unknown values: " + expectedValues.toString());
                    }
                }
            }
            // All arrays write through one PassthruIterator wrapper around the caller's iterator,
            // so results from several arrays are collected into one stream.
            PassthruIterator<?> deviceIter = new PassthruIterator(iter);
            for (RMIObjectMapping device : devices) {
                LDEVCallback<DeviceNumber> callback = new LDEVCallback(deviceIter, isObjectPath, refInfo, op, propertyList);
                // The fourth flag asks for full details unless the property list is an empty
                // array. When no array group was resolved, -1 is passed for each of its three
                // fields, and deviceID stays null when the request did not filter on it.
                DeviceNumber.getDNs(device.getRMIObject(), callback, isObjectPath, null == propertyList || propertyList.length > 0, deviceID, cag == null ? -1 : cag.getFb4(), cag == null ? -1 : cag.getPg(), cag == null ? -1 : cag.getVdev());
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
            // done() marks a normal end only for iterators that no error or empty lookup has
            // already closed.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateInstance(javax.cim.CIMObjectPath,
     * java.lang.String[], java.lang.Object[])
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... args) throws Exception {
        // The path is built first because it also checks that exactly one DeviceNumber was passed;
        // the cast below relies on that check.
        CIMObjectPath retOP = generateObjectPath(op, args);
        DeviceNumber dn = (DeviceNumber) args[0];
        try {
            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
            // An empty property list skips all property building, so the instance carries only its
            // path; null means every property.
            if (null == propList || propList.length > 0) {
                // The key values are repeated as ordinary properties so they appear in the
                // instance body as well as in the path.
                CIMProperty<?> keys[] = retOP.getKeys();
                ProviderLibs.addKeysToProperties(keys, props);
                props.add(new CIMProperty<String>("Name", CIMDataType.STRING_T, dn.getDNAsString(), false));
                UnsignedInteger16 value = dn.getConsistsOf(null);
                props.add(new CIMProperty<UnsignedInteger16>("ConsistsOf", CIMDataType.UINT16_T, value, false));
                // Substance is one for an external device and zero otherwise.
                UnsignedInteger16 CV_SUBSTANCE = dn.isExternal() ? ProviderConstants.UINT16_ONE : ProviderConstants.UINT16_ZED;
                props.add(new CIMProperty<UnsignedInteger16>("Substance", CIMDataType.UINT16_T, CV_SUBSTANCE, false));
                UnsignedInteger16 CV_GUARDMODE[] = dn.getGuardMode();
                props.add(new CIMProperty<UnsignedInteger16[]>("GuardMode", CIMDataType.UINT16_ARRAY_T, CV_GUARDMODE, false));
                UnsignedInteger16 CV_DATAORG = dn.getDataOrganization();
                props.add(new CIMProperty<UnsignedInteger16>("DataOrganization", CIMDataType.UINT16_T, CV_DATAORG, false));
                props.add(new CIMProperty<String>("ErrorMethodology", CIMDataType.STRING_T, dn.getRaidLevel(), false));
                props.add(new CIMProperty<UnsignedInteger64>("BlockSize", CIMDataType.UINT64_T, dn.getBlockSize(), false));
                UnsignedInteger64 CV_NUMOFBLOCKS;
                // For a LUSE head (element count above one), the block count comes from
                // getHeadLUSENumBlocks instead of the device's own value.
                if (dn.getSLUSEElmCount() > 1) { // LUSE head: derive the count from its composite components
                    CV_NUMOFBLOCKS = getHeadLUSENumBlocks(dn);

                } else {
                    CV_NUMOFBLOCKS = dn.getNumOfBlocks();
                }
                props.add(new CIMProperty<UnsignedInteger64>("NumberOfBlocks", CIMDataType.UINT64_T, CV_NUMOFBLOCKS, false));
                // ConsumableBlocks always equals NumberOfBlocks, so both follow the LUSE
                // adjustment above.
                UnsignedInteger64 CV_CONSUMEABLE = CV_NUMOFBLOCKS; //Same as number of blocks
                props.add(new CIMProperty<UnsignedInteger64>("ConsumableBlocks", CIMDataType.UINT64_T, CV_CONSUMEABLE, false));
                // The RAID level string is parsed once and used for both redundancy flags below;
                // RAID0 or an unrecognised level sets them to false.
                ProviderConstants.RAID_Level raidLevel = ProviderLibs.getRaidLevelFromString(dn.getRaidLevel());
                boolean bValue = true;
                if (raidLevel == ProviderConstants.RAID_Level.RAID0 || raidLevel == ProviderConstants.RAID_Level.UNKNOWN) {
                    bValue = false;
                }
                props.add(new CIMProperty<Boolean>("IsBasedOnUnderlyingRedundancy", CIMDataType.BOOLEAN_T, bValue, false));
                // ExtentStatus, OperationalStatus, EnabledState, RequestedState, EnabledDefault
                // and DeltaReservation are fixed constants that do not depend on the device.
                UnsignedInteger16 CV_EXTENT_STATUS[] = {ProviderConstants.UINT16_SIX};
                props.add(new CIMProperty<UnsignedInteger16[]>("ExtentStatus", CIMDataType.UINT16_ARRAY_T, CV_EXTENT_STATUS, false));
                boolean bValueFailure = true;
                if (raidLevel == ProviderConstants.RAID_Level.RAID0 || raidLevel == ProviderConstants.RAID_Level.UNKNOWN) {
                    bValueFailure = false;
                }
                props.add(new CIMProperty<Boolean>("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, bValueFailure, false));
                props.add(new CIMProperty<Boolean>("SequentialAccess", CIMDataType.BOOLEAN_T, false, false));
                // Data and package redundancy are derived from the same RAID level string as
                // ErrorMethodology, so all three stay consistent.
                int dataRedundancy = ProviderLibs.
                        getDataRedudancy(dn.getRaidLevel());
                UnsignedInteger16 CV_DATARED = new UnsignedInteger16(dataRedundancy);
                props.add(new CIMProperty<UnsignedInteger16>("DataRedundancy", CIMDataType.UINT16_T, CV_DATARED, false));
                int packageRedundancy = ProviderLibs.
                        getPackageRedudancy(dn.getRaidLevel());
                UnsignedInteger16 CV_PACKAGERED = new UnsignedInteger16(packageRedundancy);
                props.add(new CIMProperty<UnsignedInteger16>("PackageRedundancy", CIMDataType.UINT16_T, CV_PACKAGERED, false));
                UnsignedInteger8 CV_DELRES = ProviderConstants.UINT8_100;
                props.add(new CIMProperty<UnsignedInteger8>("DeltaReservation", CIMDataType.UINT8_T, CV_DELRES, false));
                props.add(new CIMProperty<Boolean>("Primordial", CIMDataType.BOOLEAN_T, false, false));
                UnsignedInteger16[] CV_OP_STATUS = {new UnsignedInteger16(ProviderConstants.OP_STATUS_INDEX.OK.getStatusValue())};
                props.add(new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T, CV_OP_STATUS, false));
                String[] CV_STATUSDESC = {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)};
                props.add(new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, CV_STATUSDESC, false));
                props.add(new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, dn.getHealthState(), false));
                UnsignedInteger16 CV_ENABLEDSTATE = ProviderConstants.UINT16_FIVE;
                props.add(new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, CV_ENABLEDSTATE, false));
                UnsignedInteger16 CV_REQSTATE = ProviderConstants.UINT16_TWELVE;
                props.add(new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, CV_REQSTATE, false));
                UnsignedInteger16 CV_EN_DEFAULT_STATE = ProviderConstants.UINT16_TWO;
                props.add(new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, CV_EN_DEFAULT_STATE, false));
                UnsignedInteger64 CV_EXTENTSTRIPE_LEN = ProviderConstants.UINT64_ONE;
                props.add(new CIMProperty<UnsignedInteger64>("ExtentStripeLength", CIMDataType.UINT64_T, CV_EXTENTSTRIPE_LEN, false));

                props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, dn.getDNAsString(), false));
                props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, dn.getDNAsString(), false));
                // ElementName is the device-number string with a fixed prefix; Caption and
                // Description use the bare string.
                String elName = "LDEVExtent:" + dn.getDNAsString();
                props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, elName, false));
                props.add(new CIMProperty<Boolean>("IsConcatenated", CIMDataType.BOOLEAN_T, false, false));

                // Every extent reports both discriminator values, whatever its type.
                String[] value2 = {"SNIA:Intermediate", "SNIA:Composite"};
                props.add(new CIMProperty<String[]>("ExtentDiscriminator", CIMDataType.STRING_ARRAY_T, value2, false));

            }
            // Filtering happens after construction, so a non-empty property list keeps only the
            // named properties out of the full set built above.
            return new CIMInstance(retOP, props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
        } catch (Throwable th) {
            throw new WBEMException(1, th.toString(), null, th);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath,
     * java.lang.Object[])
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws Exception {
        // Checks that the variable arguments hold a DeviceNumber before the cast on the next line.
        ProviderLibs.validateVARArgs(new Class[]{DeviceNumber.class}, args, "HITACHI_LDEVExtent");
        DeviceNumber dn = (DeviceNumber) args[0];
        String deviceID = dn.getDNAsString();
        try {
            // SystemName is taken from the array mapping for the device's serial number, so a
            // device whose array is not mapped fails here and is wrapped below.
            String systemName = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getStorageSystemName();
            CIMProperty<?> keys[] = {
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, "HITACHI_LDEVExtent", true),
                new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true),
                new CIMProperty<String>("SystemName", CIMDataType.STRING_T, systemName, true),
                new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, deviceID, true)
            };
            // Scheme, host, port, namespace and XML schema are copied from the given path, while
            // the class name and keys are always replaced.
            return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                    "HITACHI_LDEVExtent", keys, op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(1, th.toString(), null, th);
        }
    }

    /**
     * Utility method to get the number of blocks for a given head LUSE volume. It starts from the device's own block
     * count and subtracts the block counts of the other composite components.
     *
     * @param dn The device to calculate the number of blocks for.
     * @return the resulting number of blocks
     */
    private UnsignedInteger64 getHeadLUSENumBlocks(DeviceNumber dn) {
        UnsignedInteger64 ret = null;
        // Starts from the head's own block count and subtracts each other component; for example a
        // head of 1000 with components of 400 and 300 gives 1000 - 400 - 300 = 300.
        long totalBlocks = dn.getNumOfBlocksAsLong();
        Long components[] = dn.getCompositeComponents();
        for (long component : components) {
            // The head usually appears in its own component list and is skipped so that it is not
            // subtracted from itself.
            if (component != dn.getDn()) {
                try {
                    // Components are looked up on the same array as the head, found by the head's
                    // serial number.
                    DeviceNumber compDN = DeviceNumber.find(String.valueOf(component), false, RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
                    if (compDN != null) {
                        totalBlocks -= compDN.getNumOfBlocksAsLong();
                    } else {
                        this.mLogger.severe("Could not find component DevNum: " + component);
                    }
                } catch (Throwable e) {
                    this.mLogger.log(Level.SEVERE, "A serious error occurred locating the component: " + component, e);
                }
            }
        }
        // The long total is converted through BigInteger because UnsignedInteger64 is built from
        // that type.
        ret = new UnsignedInteger64(BigInteger.valueOf(totalBlocks));
        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath,
     * java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // The array is chosen by the SystemName key of the requested path.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
            // Each of the four keys is read as a string, or null when the path lacks it.
            String ccName = (null != op.getKey("CreationClassName") ? (String) (op.getKey("CreationClassName").getValue())
                    : null), sccName = (null != op.getKey("SystemCreationClassName") ? (String) (op.getKey("SystemCreationClassName").getValue())
                    : null), deviceIDKeyVal = (null != op.getKey("DeviceID") ? (String) (op.getKey("DeviceID").getValue())
                    : null), sysNameKeyVal = (null != op.getKey("SystemName") ? (String) (op.getKey("SystemName").getValue())
                    : null);
            // All four keys must be present and both class names must match exactly
            // (case-sensitive); anything else is reported with error code 6 and the path.
            if (null == deviceIDKeyVal || null == sysNameKeyVal || null == ccName || !ccName.equals("HITACHI_LDEVExtent")
                    || null == sccName || !sccName.equals("HITACHI_StorageSystem")) {
                throw new WBEMException(6, op.toString());
            }
            // Only DeviceID is used for the lookup; SystemName has already chosen the array.
            DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, device.getRMIObject());
            if (dn != null) {
                CIMInstance ci = generateInstance(op, propertyList, dn);
                return ci.filterProperties(propertyList);
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(1, th.toString(), null, th);
        }
        // Reached only when the lookup returned null, so a well-formed path with no matching
        // device gets the same code 6 as a malformed one.
        throw new WBEMException(6, op.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#processIndicationFilter(java.lang.String, boolean)
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {
        // The previous overall state is saved so that registration with CacheUpdater changes only
        // when listening switches on or off as a whole.
        boolean oldListenState = isListening();
        // Only these three exact query strings (case-insensitive) are recognised; any other query
        // leaves every flag unchanged.
        if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_LDEVExtent".equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstAdd(true);
            } else {
                setListen4InstAdd(false);
            }
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_LDEVExtent".equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstDel(true);
            } else {
                setListen4InstDel(false);
            }
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_LDEVExtent".equalsIgnoreCase(query)) {
            if (startListening) {
                setListen4InstMod(true);
            } else {
                setListen4InstMod(false);
            }
        }
        // Registration follows only transitions. For example, a second filter added while already
        // listening, or the removal of one filter while another remains, does not register or
        // unregister again.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this, null);
        }

    }

}
