/*
 * Serves a CIM association that links a thin-provisioning composite extent to the storage volume
 * with the same DeviceID, so one DeviceNumber describes both ends. Each lookup first resolves a
 * DeviceNumber, either by DeviceID on the managed device named by SystemName or by scanning every
 * managed device for AOU volumes. It then passes that DeviceNumber to a path or instance builder
 * on the right instrumentation. The enumeration methods write results into a
 * CustomCloseableIterator. On failure they store a WBEMException on the iterator and close it; on
 * normal completion they call done().
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

final public class ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation extends BaseAssocInstrumentation {
    /**
     * Association class name, used as the class of every association path built here and compared
     * case-insensitively against the requested assocName.
     */
    private static final String              CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT = "HITACHI_ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtent";
    /**
     * Extent class name, passed to the base class as the first reference class alongside the
     * "Antecedent" role.
     */
    private static final String              CCN_ANTECEDENT = "HITACHI_ThinProvisioningVolumeCompositeExtent";

    /**
     * Per-item sink handed to DeviceNumber.getDNs by enumerate. It turns each DeviceNumber into an
     * association path or instance of the outer class and adds it to the shared iterator.
     */
    private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {
        protected Callback(final CustomCloseableIterator<?> iter, final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op, final String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        @SuppressWarnings("synthetic-access")
        public boolean returnItem(final E item) {
            boolean ret = true;

            if (this.mIter.isClosed()) {
                ret = false;
            } else {
                try {
                    final DeviceNumber dn = item;
                    if (this.mIsObjectPath) {
                        // The outer-class qualifier selects this association's own builder rather
                        // than a reference instrumentation's, so each item is keyed on both ends.
                        this.mIter.add(ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation.this.generateObjectPath(this.mOP, dn));
                    } else {
                        this.mIter.add(ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation.this.generateInstance(this.mOP, this.mPropertyList, dn));
                    }
                } catch (Exception e) {
                    // Any failure is wrapped as CIM_ERR_FAILED and recorded on the iterator before
                    // it is closed, so the consumer sees the error instead of a short result.
                    final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                    this.mIter.setException(we);
                    this.mIter.close();
                }
            }
            return ret;
        }
    }

    /**
     * Pairs the extent class and its instrumentation with the "Antecedent" role, and the
     * storage-volume class and its instrumentation with the "Dependent" role.
     */
    protected ThinProvisioningVolumeBasedOnThinProvisioningVolumeCompositeExtentInstrumentation() {
        super(CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT, CCN_ANTECEDENT,
                "Antecedent", getInstrumentationInstance("com.elbelio.smi.instrumentation.ThinProvisioningVolumeCompositeExtentInstrumentation"),
                "HITACHI_StorageVolume", "Dependent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
    }

    /**
     * Associator traversal: given one end in objectName, adds the object at the other end, not the
     * association itself. At most one object is added, and the iterator is finished with done()
     * even when nothing matched.
     */
    @SuppressWarnings("synthetic-access")
    public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass,
            final String role, final String resultRole, final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
            final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
        try {
            if (null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT.equalsIgnoreCase(assocName.getObjectName())) {
                // The branch is chosen by objectName's class and the optional role filters. For
                // example, an extent path with role null and resultRole "Dependent" takes this
                // branch. With resultRole "Antecedent" it matches neither branch, so nothing is
                // added.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference1PropertyName())) && (null == resultRole ||
                                resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    // The existence check runs only when shouldTestInst is true; otherwise the key
                    // values are trusted as given.
                    if (!shouldTestInst || getReference1Instrumentation().instanceExists(objectName)) {
                        // objectPath is ThinProvisioningVolumeCompositeExtent
                        CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
                        if (null != deviceIDProp) {
                            final String deviceID = (String) deviceIDProp.getValue();

                            final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                            // The storage volume shares the extent's DeviceID, so the DeviceNumber
                            // found from the extent key also builds the volume path.
                            final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
                            if (isObjectPath) {
                                iter.add(getReference2Instrumentation().generateObjectPath(objectName, deviceNum));
                            } else {
                                iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, deviceNum));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference2PropertyName())) && (null == resultRole ||
                                resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Reverse direction: objectName is the volume, and the result is the extent
                    // built from the same DeviceNumber.
                    if (!shouldTestInst || getReference2Instrumentation().instanceExists(objectName)) {
                        // objectPath is StorageVolume
                        CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
                        if (null != deviceIDProp) {
                            final String deviceID = (String) deviceIDProp.getValue();

                            final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                            final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
                            if (null != deviceNum) {
                                // Only an AOU volume whose SLUSE element count is non-zero has an
                                // extent end. For example, a volume with count 0 yields an empty
                                // result.
                                if(deviceNum.isAOUVol() && 0 != deviceNum.getSLUSEElmCount()) { // AOU
                                    if (isObjectPath) {
                                        iter.add(getReference1Instrumentation().generateObjectPath(objectName, deviceNum));
                                    } else if (null != deviceNum) {
                                        iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, deviceNum));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // A WBEMException is rethrown unchanged after being recorded on the iterator, while
            // other throwables below are first wrapped as CIM_ERR_FAILED.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Reached only without an exception, including when no branch matched, so the caller
        // always gets a finished iterator.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Instance enumeration over every managed device: getDNs is asked for AOU volumes and feeds
     * each one to a Callback, which adds the association path or instance.
     */
    @SuppressWarnings("synthetic-access")
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues,
            final ReferenceInfo refInfo) throws WBEMException {
        final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

        // Callbacks add through this wrapper instead of the caller's iterator directly.
        final PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);

        try {
            // Query all of the devices for AOU volumes.
            for (RMIObjectMapping device: devices) {
                // A new callback is created for each device, but all of them share deviceIter and
                // the same request arguments.
                final Callback<DeviceNumber> callback = new Callback<DeviceNumber>(deviceIter, isObjectPath, refInfo, op, propertyList);
                DeviceNumber.getDNs(device.getRMIObject(), callback, (short) -1, true, VolumeTypeEnum.AOUVOL);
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
            // done() is skipped when a callback or catch block already closed the iterator, so a
            // recorded error is not followed by a normal finish.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * Requires a DeviceNumber as the first vararg; a missing argument throws
     * IllegalArgumentException and a wrong type fails the cast. The keys match generateObjectPath,
     * the fixed properties from getProperties are added, and the result is trimmed to
     * propertyList.
     */
    public CIMInstance generateInstance(final CIMObjectPath op, final String[] propertyList, final Object... o) throws Exception {
        if (null == o || o.length < 1) {
            throw new IllegalArgumentException(ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " " +
                    CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT);
        }
        final DeviceNumber deviceNum = (DeviceNumber) o[0];

        // Both reference paths are built from the same op and deviceNum, so they share host and
        // namespace and carry the same DeviceID.
        CIMObjectPath opCompLDev = getReference1Instrumentation().generateObjectPath(op, deviceNum);
        CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, deviceNum);

        final CIMProperty<?>[] keys = new CIMProperty<?>[] {
            new CIMProperty<CIMObjectPath>(getReference1PropertyName(), new CIMDataType(getReference1ClassName()), opCompLDev, true),
            new CIMProperty<CIMObjectPath>(getReference2PropertyName(), new CIMDataType(getReference2ClassName()), opSV, true),
        };

        // Scheme, host, port, namespace and XML schema are copied from op, so the association path
        // lives wherever the request came from.
        final CIMObjectPath assocOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT,
                keys, op.getXmlSchemaName());
        final CIMProperty<?>[] props = getProperties(keys);
        final CIMInstance ci = new CIMInstance(assocOP, props);

        return ci.filterProperties(propertyList);
    }

    /**
     * Same key construction as generateInstance, without properties; the Callback and refEnumerate
     * use it for path-only results.
     */
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, final Object... o) throws Exception {
        if (null == o || o.length < 1) {
            throw new IllegalArgumentException(ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT + " " +
                    CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT);
        }
        final DeviceNumber deviceNum = (DeviceNumber) o[0];

        CIMObjectPath opCompLDev = getReference1Instrumentation().generateObjectPath(op, deviceNum);
        CIMObjectPath opSV = getReference2Instrumentation().generateObjectPath(op, deviceNum);

        final CIMProperty<?>[] keys = new CIMProperty<?>[] {
            new CIMProperty<CIMObjectPath>(getReference1PropertyName(), new CIMDataType(getReference1ClassName()), opCompLDev, true),
            new CIMProperty<CIMObjectPath>(getReference2PropertyName(), new CIMDataType(getReference2ClassName()), opSV, true),
        };

        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT,
                keys, op.getXmlSchemaName());
    }


    /**
     * Rebuilds an instance from an association path only when both reference keys are present and
     * consistent. Any failed check falls through to CIM_ERR_NOT_FOUND.
     */
    public CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList) throws WBEMException {
        try {
            // A missing reference key yields null here rather than an exception, which sends the
            // request to the not-found path.
            final CIMObjectPath opTPVolCompExt = op.getKey(getReference1PropertyName()) != null ? (CIMObjectPath) op.getKey(getReference1PropertyName()).getValue() : null;
            final CIMObjectPath opSV = op.getKey(getReference2PropertyName()) != null ? (CIMObjectPath) op.getKey(getReference2PropertyName()).getValue() : null;
            if (null != opTPVolCompExt && null != opSV) {
                final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opTPVolCompExt, "SystemName");

                CIMProperty<?> propTPVolCompExtDeviceID = opTPVolCompExt.getKey("DeviceID");
                final String tpVolCompExtDeviceID = null != propTPVolCompExtDeviceID ? (String) propTPVolCompExtDeviceID.getValue() : null;
                CIMProperty<?> propSVDeviceID = opSV.getKey("DeviceID");
                final String svDeviceID = null != propSVDeviceID ? (String) propSVDeviceID.getValue() : null;
                // Both ends must carry the same DeviceID. For example, extent "A" paired with
                // volume "B" is reported as not found even if both exist.
                if (null!= svDeviceID && svDeviceID.equals(tpVolCompExtDeviceID)) {
                    final String tpVolCompExtCCName = null != opTPVolCompExt.getKey("CreationClassName") ? (String) opTPVolCompExt.getKey("CreationClassName").getValue() : null;
                    final String tpVolCompExtSCCName = null != opTPVolCompExt.getKey("SystemCreationClassName") ? (String) opTPVolCompExt.getKey("SystemCreationClassName").getValue() : null;
                    final String tpVolCompExtSysNameKeyVal = null != opTPVolCompExt.getKey("SystemName") ? (String) opTPVolCompExt.getKey("SystemName").getValue() : null;
                    final String svCCName = null != opSV.getKey("CreationClassName") ? (String) opSV.getKey("CreationClassName").getValue() : null;
                    final String svSCCName = null != opSV.getKey("SystemCreationClassName") ? (String) opSV.getKey("SystemCreationClassName").getValue() : null;
                    final String svSysNameKeyVal = null != opSV.getKey("SystemName") ? (String) opSV.getKey("SystemName").getValue() : null;

                    // Class names are compared case-sensitively with equals. SystemName must also
                    // match on both ends; when the extent has a SystemName and the volume lacks
                    // one, equals returns false and the request is not found.
                    if (null != tpVolCompExtCCName && tpVolCompExtCCName.equals(getReference1ClassName()) &&
                            null != tpVolCompExtSCCName && tpVolCompExtSCCName.equals("HITACHI_StorageSystem") &&
                            null != tpVolCompExtSysNameKeyVal && tpVolCompExtSysNameKeyVal.equals(svSysNameKeyVal) &&
                            null != svCCName && svCCName.equals(getReference2ClassName()) && null != svSCCName &&
                            svSCCName.equals("HITACHI_StorageSystem")) {
                        // Looked up by the extent's DeviceID on the device resolved from the
                        // extent's SystemName, which the check above has already tied to the
                        // volume's SystemName.
                        final BaseDeviceNumber deviceNum = DeviceNumber.find(tpVolCompExtDeviceID, true, device.getRMIObject());
                        if (null != deviceNum) {
                            return generateInstance(op, propertyList, deviceNum);
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // An existing WBEMException keeps its own status code, while any other throwable
            // becomes CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Every rejected input ends here, with the requested path as the message.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Property order is the two reference keys first, then the three fixed zero-valued extent
     * properties, none of them marked as keys.
     */
    protected CIMProperty<?>[] getProperties(final CIMProperty<?>[] keys) throws WBEMException {
        ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        ProviderLibs.addKeysToProperties(keys, props);

        // These properties are set to zero.
        props.add(new CIMProperty<>("StartingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
        props.add(new CIMProperty<>("EndingAddress", CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false));
        props.add(new CIMProperty<>("OrderIndex", CIMDataType.UINT16_T,  ProviderConstants.UINT16_ZED, false));
        return props.toArray(new CIMProperty<?>[props.size()]);
    }

    /**
     * Search keys for the volume end, holding only the DeviceID. A DeviceID key is required, since
     * Hashtable does not accept a null value.
     */
    public Hashtable<String, Object> getReference2SearchProperties(final CIMObjectPath objectName) {
        final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        final String name = null != objectName && null != objectName.getKey("DeviceID") ? (String) objectName.getKey("DeviceID").getValue() : null;
        hTable.put("DeviceID", name);
        return hTable;
    }

    /**
     * Reference traversal: unlike assocEnumerate, it adds the association object itself, built by
     * this class's own generateObjectPath or generateInstance.
     */
    @SuppressWarnings("synthetic-access")
    public void refEnumerate(CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final String[] propertyList,
            final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {

        try {
            if (null != assocName && CCN_HITACHI_THINPROVISIONINGVOLUMEBASEDONTHINPROVISIONINGVOLUMECOMPOSITEEXTENT.equalsIgnoreCase(assocName.getObjectName())) {
                // Stays null when objectName's class or role matches neither end, or when the
                // extent does not exist; the method then adds nothing and calls done().
                String deviceID = null;
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    // Only the extent end is checked with instanceExists; the volume end is
                    // accepted from its key alone.
                    if (getReference1Instrumentation().instanceExists(objectName)) {
                        CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
                        if (null != deviceIDProp) {
                            deviceID = (String) deviceIDProp.getValue();
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                        (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    CIMProperty<?> deviceIDProp = objectName.getKey("DeviceID");
                    if (null != deviceIDProp) {
                        deviceID = (String) deviceIDProp.getValue();
                    }
                }

                if (null != deviceID) {
                    final RMIObjectMapping mapping = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                    final DeviceNumber deviceNum = DeviceNumber.find(deviceID, true, mapping.getRMIObject());
                    if (null != deviceNum) {
                        // Same AOU filter as assocEnumerate, so a volume with a zero SLUSE element
                        // count has no association.
                        if(deviceNum.isAOUVol() && 0 != deviceNum.getSLUSEElmCount()) { // AOU
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName, deviceNum));
                            } else {
                                iter.add(generateInstance(objectName, propertyList, deviceNum));
                            }
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Only unexpected throwables are logged at SEVERE; WBEMExceptions above pass through
            // unlogged.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        if (null != iter) {
            iter.done();
        }
    }
}
