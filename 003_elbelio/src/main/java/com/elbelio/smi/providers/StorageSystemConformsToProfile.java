/*
 * Serves the CIM association that links each storage system to the Array registered profile
 * versions 1.7.0, 1.6.0 and 1.5.0. It can list every (profile version, device) pair, follow the
 * link from either end, or rebuild one association from its two reference keys. Storage system
 * paths and instances come from the shared instrumentation object. The device list is re-read from
 * RMIObjectMapping on each call, not cached here. Every iterator-based method follows the same
 * order: add results, then call done(); on a WBEMException it sets the exception, closes the
 * iterator and rethrows, so done() is never reached.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageSystemInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageSystemConformsToProfile extends BaseAssociatorProvider {
    /**
     * Association class name, compared case-insensitively against the requested association or
     * object class.
     */
    private static final String CLASSNAME = "HITACHI_StorageSystemConformsToProfile";

    /**
     * Filled by getProfileName with "15", "16" or "17", giving the three class names that
     * isArrayProfile accepts.
     */
    private static final String CCN_REGISTERED_PROFILE = "HITACHI_Array%sProfile";
    private static final String CPV_RP_150 = "1.5.0";
    private static final String CPV_RP_160 = "1.6.0";
    private static final String CPV_RP_170 = "1.7.0";

    /**
     * Fetched by class name and cast; turns a device's cached object plus a keyless template path
     * into a storage system path or instance.
     */
    private final StorageSystemInstrumentation mSSInstrumentation = (StorageSystemInstrumentation) BaseInstrumentation
            .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation");

    // Property names of the association and of the registered profile key
    private static final String CPN_CONFORMANT_STANDARD = "ConformantStandard";
    private static final String CPN_MANAGED_ELEMENT = "ManagedElement";
    private static final String CPN_INSTANCE_ID = "InstanceID";

    /**
     * The valid values of the InstanceID property.
     */
    private static final String CPV_RP_150_INSTANCE_ID = "Array:1.5.0";
    private static final String CPV_RP_160_INSTANCE_ID = "Array:1.6.0";
    private static final String CPV_RP_170_INSTANCE_ID = "Array:1.7.0";

    /**
     * The order, newest first, fixes the order of results in enumerate and in both
     * storage-system-end traversals; isValidInstanceID accepts only these exact strings.
     */
    private static final String[] VALID_INSTANCE_IDS = new String[] { CPV_RP_170_INSTANCE_ID,
            CPV_RP_160_INSTANCE_ID, CPV_RP_150_INSTANCE_ID };

    @Override
    protected void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            // A null path, a null association name or another association class yields no results,
            // but done() is still called below.
            if (null != objectName && null != assocName
                    && CLASSNAME.equalsIgnoreCase(assocName.getObjectName())) {
                // Profile end: the path must be in the interop namespace, and a given role or
                // result role must name this end and the far end.
                if (isArrayProfile(objectName)
                        && ProviderLibs.getInteropNamespace().equalsIgnoreCase(
                                objectName.getNamespace())
                        && (null == role || role.equalsIgnoreCase(CPN_CONFORMANT_STANDARD))
                        && (null == resultRole || resultRole.equalsIgnoreCase(CPN_MANAGED_ELEMENT))) {
                    // A missing InstanceID key gives null, which isValidInstanceID rejects.
                    CIMProperty<?> cpRPInstanceID = objectName.getKey(CPN_INSTANCE_ID);
                    String cvRPInstanceID = (String) ((cpRPInstanceID != null) ? cpRPInstanceID
                            .getValue() : null);
                    if (isValidInstanceID(cvRPInstanceID)) {
                        // The canonical profile path is rebuilt and compared, so class and
                        // InstanceID must agree: Array16Profile with InstanceID "Array:1.7.0"
                        // rebuilds as Array17Profile, does not match, and returns nothing.
                        CIMObjectPath rpOP = createRegisteredProfileOP(objectName, cvRPInstanceID);
                        if (rpOP.equalsModelPath(objectName)) {
                            Collection<RMIObjectMapping> devices = RMIObjectMapping
                                    .getAllRMIObjectMappings();
                            // Keyless template in the implementation namespace; the
                            // instrumentation supplies the keys for each device.
                            CIMObjectPath ssImplOP = new CIMObjectPath(objectName.getScheme(),
                                    objectName.getHost(), objectName.getPort(), ProviderLibs
                                            .getImplementationNamespace(),
                                    "HITACHI_StorageSystem", null);
                            // Each known device is treated as conforming to the profile, so all of
                            // them are returned.
                            for (RMIObjectMapping device : devices) {
                                if (isObjectPath) {
                                    iter.add(mSSInstrumentation.generateObjectPath(ssImplOP, device
                                            .getRMIObject()));
                                } else {
                                    iter.add(mSSInstrumentation.generateInstance(ssImplOP,
                                            propertyList, device.getRMIObject()));
                                }
                            }
                        }
                    }
                } else if ("HITACHI_StorageSystem".equalsIgnoreCase(objectName.getObjectName())
                        && (null == role || role.equalsIgnoreCase(CPN_MANAGED_ELEMENT))
                        && (null == resultRole || resultRole
                                .equalsIgnoreCase(CPN_CONFORMANT_STANDARD))) {
                    for (String rpInstanceID : VALID_INSTANCE_IDS) {
                        CIMObjectPath rpOP;
                        rpOP = createRegisteredProfileOP(objectName, rpInstanceID);
                        if (isObjectPath) {
                            iter.add(rpOP);
                        } else {
                            // Instances come from the inherited handle; a WBEMException it throws
                            // takes the catch path below.
                            iter.add(mHandle.getInstance(rpOP, propertyList));
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The iterator is told of the failure and closed before rethrowing, so the consumer
            // sees the error rather than a normal end.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        // Only reached without an exception; marks the result stream complete.
        if (null != iter) {
            iter.done();
        }
    }

    /**
     * Builds one association instance whose two reference keys point at the profile path, typed by
     * its versioned class, and at the device's storage system path. A null propertyList keeps both
     * keys. Otherwise only the names found in the list are kept, by exact case-sensitive binary
     * search.
     */
    private CIMInstance createECTPInstance(CIMObjectPath objectName, String[] propertyList,
            String rpInstanceID, RMIObjectCache deviceRMIObject) throws WBEMException {
        CIMObjectPath impOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                objectName.getPort(), ProviderLibs.getImplementationNamespace(),
                "HITACHI_StorageSystem", null);
        // The storage system reference is generated from the implementation-namespace template,
        // whatever namespace the request used.
        CIMObjectPath ssOP = mSSInstrumentation.generateObjectPath(impOP, deviceRMIObject);
        CIMObjectPath rpOP = createRegisteredProfileOP(objectName, rpInstanceID);

        CIMProperty<?>[] keys = new CIMProperty[] {
                new CIMProperty(CPN_CONFORMANT_STANDARD, new CIMDataType(rpOP.getObjectName()),
                        rpOP, true),
                new CIMProperty(CPN_MANAGED_ELEMENT, new CIMDataType("HITACHI_StorageSystem"),
                        ssOP, true), };

        // The association path itself keeps the namespace of the incoming path.
        CIMObjectPath retOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                objectName.getPort(), objectName.getNamespace(), CLASSNAME, keys);

        CIMProperty<?>[] props;
        if (null == propertyList) {
            props = keys;
        } else {
            ArrayList<CIMProperty<?>> propList = new ArrayList<CIMProperty<?>>();
            // binarySearch needs a sorted array; this sorts the caller's array in place.
            Arrays.sort(propertyList);
            if (0 <= Arrays.binarySearch(propertyList, CPN_CONFORMANT_STANDARD)) {
                propList.add(keys[0]);
            }
            if (0 <= Arrays.binarySearch(propertyList, CPN_MANAGED_ELEMENT)) {
                propList.add(keys[1]);
            }
            props = propList.toArray(new CIMProperty<?>[propList.size()]);
        }
        // filterProperties is applied again to the already reduced property set.
        return new CIMInstance(retOP, props).filterProperties(propertyList);
    }

    /**
     * Builds the same two keys as createECTPInstance, so paths and instances for one pair stay
     * identical; keep the two in step.
     */
    private CIMObjectPath createECTPObjectPath(CIMObjectPath objectName, String rpInstanceID,
            RMIObjectCache deviceRMIObject) throws WBEMException {
        CIMObjectPath impOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                objectName.getPort(), ProviderLibs.getImplementationNamespace(),
                "HITACHI_StorageSystem", null);
        CIMObjectPath ssOP = mSSInstrumentation.generateObjectPath(impOP, deviceRMIObject);
        CIMObjectPath rpOP = createRegisteredProfileOP(objectName, rpInstanceID);

        CIMProperty<?>[] keys = new CIMProperty[] {
                new CIMProperty(CPN_CONFORMANT_STANDARD, new CIMDataType(rpOP.getObjectName()),
                        rpOP, true),
                new CIMProperty(CPN_MANAGED_ELEMENT, new CIMDataType("HITACHI_StorageSystem"),
                        ssOP, true), };

        return new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                objectName.getNamespace(), CLASSNAME, keys);
    }

    /**
     * Create the registered profile obj path based on the instanceID specified.
     */
    private CIMObjectPath createRegisteredProfileOP(CIMObjectPath objectName, String instanceID)
            throws WBEMException {
        // A null instanceID gives a null path; callers pass IDs already checked against
        // VALID_INSTANCE_IDS. getProfileName throws for any other suffix.
        CIMObjectPath ret = null;
        if (null != instanceID) {
            String profileName = getProfileName(instanceID);
            CIMProperty<?>[] keys = { new CIMProperty<String>(CPN_INSTANCE_ID,
                    CIMDataType.STRING_T, instanceID, true), };
            // Profile paths are always placed in the interop namespace, with InstanceID as the
            // only key.
            ret = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                    objectName.getPort(), ProviderLibs.getInteropNamespace(), profileName, keys);
        }
        return ret;
    }

    @Override
    protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            // The loop runs over versions, then devices. With two devices this gives six results:
            // both devices for 1.7.0, then for 1.6.0, then for 1.5.0. The device list is
            // re-fetched for each version.
            for (String rpInstanceID : VALID_INSTANCE_IDS) {
                Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
                for (RMIObjectMapping device : devices) {
                    if (isObjectPath) {
                        iter.add(createECTPObjectPath(op, rpInstanceID, device.getRMIObject()));
                    } else {
                        iter.add(createECTPInstance(op, propertyList, rpInstanceID, device
                                .getRMIObject()));
                    }
                }
            }
        } catch (WBEMException we) {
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

    @Override
    public CIMInstance getInstance(CIMObjectPath objectName, String[] propertyList)
            throws WBEMException {
        // Called before any lookup of the keys.
        authorizeGet();
        if (objectName.getObjectName().equalsIgnoreCase(CLASSNAME)) {
            CIMObjectPath rpOP = null;
            // Either reference key may be absent; a missing key leaves its path null and leads to
            // NOT_FOUND.
            if (null != objectName.getKey(CPN_CONFORMANT_STANDARD)) {
                rpOP = (CIMObjectPath) objectName.getKey(CPN_CONFORMANT_STANDARD).getValue();
            }
            CIMObjectPath ssOP = null;
            if (null != objectName.getKey(CPN_MANAGED_ELEMENT)) {
                ssOP = (CIMObjectPath) objectName.getKey(CPN_MANAGED_ELEMENT).getValue();
            }
            if (null != rpOP && null != ssOP) {
                CIMProperty<?> cpRPInstanceID = rpOP.getKey(CPN_INSTANCE_ID);
                String cvRPInstanceID = (String) ((cpRPInstanceID != null) ? cpRPInstanceID
                        .getValue() : null);
                // Looks up which device, if any, generates a path equal to the given storage
                // system reference.
                RMIObjectCache cache = isValidSSID(ssOP);
                // All four checks must pass. These are a known InstanceID, a profile reference
                // whose class matches its version, and a storage system reference that a current
                // device produces.
                if (null != cvRPInstanceID && isValidInstanceID(cvRPInstanceID)
                        && rpOP.equalsModelPath(createRegisteredProfileOP(objectName, cvRPInstanceID))
                        && null != cache) {
                    return createECTPInstance(objectName, propertyList, cvRPInstanceID, cache);
                }
            }
        }

        // Reached for a wrong class, missing keys or any failed check; the requested path is
        // placed in the message.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, objectName.toString());
    }

    /**
     * Get profile name based on instanceID value
     */
    private String getProfileName(String instanceID) throws WBEMException {
        // The version is picked by suffix, e.g. "Array:1.6.0" ends with "1.6.0", giving "16" and
        // the class name with 16 in it.
        String profileVersion = "";
        if (instanceID.endsWith(CPV_RP_150)) {
            profileVersion = "15";
        } else if (instanceID.endsWith(CPV_RP_160)) {
            profileVersion = "16";
        } else if (instanceID.endsWith(CPV_RP_170)) {
            profileVersion = "17";
        } else {
            // Any other suffix aborts the lookup with a WBEMException.
            throw new WBEMException(instanceID + " is an unknown profile");
        }
        String profileName = String.format(CCN_REGISTERED_PROFILE, profileVersion);
        return profileName;
    }

    private boolean isArrayProfile(CIMObjectPath objectName) {
        boolean ret = false;
        // Class names are matched case-insensitively, unlike InstanceID values.
        if ("HITACHI_Array15Profile".equalsIgnoreCase(objectName.getObjectName())
                || "HITACHI_Array16Profile".equalsIgnoreCase(objectName.getObjectName())
                || "HITACHI_Array17Profile".equalsIgnoreCase(objectName.getObjectName())) {
            ret = true;
        }
        return ret;
    }

    /**
     * Exact, case-sensitive comparison against the three valid IDs; null is rejected.
     */
    private boolean isValidInstanceID(String instanceID) {
        boolean ret = false;
        if (null != instanceID) {
            for (String validInstID : VALID_INSTANCE_IDS) {
                if (instanceID.equals(validInstID)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * @param ssOP
     * @return not null, if ssOP is valid, null otherwise.
     */
    private RMIObjectCache isValidSSID(CIMObjectPath ssOP) {
        try {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            Iterator<RMIObjectMapping> deviceIterator = devices.iterator();
            while (deviceIterator.hasNext()) {
                RMIObjectMapping device = deviceIterator.next();
                // ssOP serves as both the template and the value compared, so a match means the
                // keys agree.
                CIMObjectPath p = mSSInstrumentation.generateObjectPath(ssOP, device.getRMIObject());
                if (p.equalsModelPath(ssOP)) {
                    return device.getRMIObject();
                }
            }
        } catch (WBEMException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the association objects themselves instead of the far end. At the profile end,
     * unlike assocEnumerate, the namespace is not checked and there is no result role.
     */
    @Override
    protected void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
            CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        try {
            if (null != objectName && null != assocName
                    && CLASSNAME.equalsIgnoreCase(assocName.getObjectName())) {
                if (isArrayProfile(objectName)
                        && (null == role || role.equalsIgnoreCase(CPN_CONFORMANT_STANDARD))) {
                    CIMProperty<?> cpRPInstanceID = objectName.getKey(CPN_INSTANCE_ID);
                    String cvRPInstanceID = (String) ((cpRPInstanceID != null) ? cpRPInstanceID
                            .getValue() : null);
                    if (isValidInstanceID(cvRPInstanceID)) {
                        CIMObjectPath rpOP = createRegisteredProfileOP(objectName, cvRPInstanceID);
                        if (rpOP.equalsModelPath(objectName)) {

                            Collection<RMIObjectMapping> devices = RMIObjectMapping
                                    .getAllRMIObjectMappings();
                            for (RMIObjectMapping device : devices) {
                                if (isObjectPath) {
                                    // The incoming profile path is passed as the template, so the
                                    // association path carries its namespace.
                                    iter.add(createECTPObjectPath(objectName, cvRPInstanceID, device
                                            .getRMIObject()));
                                } else {
                                    iter.add(createECTPInstance(objectName, propertyList,
                                            cvRPInstanceID, device.getRMIObject()));
                                }
                            }
                        }
                    }
                } else if ("HITACHI_StorageSystem".equalsIgnoreCase(objectName.getObjectName())
                        && (null == role || role.equalsIgnoreCase(CPN_MANAGED_ELEMENT))) {
                    // For a storage system end, associations are built for each version and the
                    // device matching that storage system, grouped by version as in enumerate.
                    for (String rpInstanceID : VALID_INSTANCE_IDS) {
                        // Each version is paired only with devices that generate this storage
                        // system path. One matching device gives three results, one per version;
                        // no match gives none.
                        Collection<RMIObjectMapping> devices = RMIObjectMapping
                                .getAllRMIObjectMappings();
                        for (RMIObjectMapping device : devices) {
                            // Devices whose generated path differs from the requested storage
                            // system are skipped.
                            if (!mSSInstrumentation.generateObjectPath(objectName,
                                    device.getRMIObject()).equalsModelPath(objectName)) {
                                continue;
                            }
                            if (isObjectPath) {
                                iter.add(createECTPObjectPath(objectName, rpInstanceID, device
                                        .getRMIObject()));
                            } else {
                                iter.add(createECTPInstance(objectName, propertyList,
                                        rpInstanceID, device.getRMIObject()));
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
        }
        if (null != iter) {
            iter.done();
        }
    }
}
