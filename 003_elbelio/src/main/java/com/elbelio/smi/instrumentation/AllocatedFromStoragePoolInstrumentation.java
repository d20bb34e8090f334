/*
 * Serves the HITACHI_AllocatedFromStoragePool association, which links a storage pool (Antecedent)
 * to a storage volume (Dependent) and carries the space the volume consumes. Enumeration takes the
 * pools the pool instrumentation returns under the caller's filter and expected values, asks the
 * base association enumeration for the volumes tied to each pool, and builds one association per
 * pool and volume pair. getInstance instead resolves both endpoint keys of one given path.
 * refEnumerate starts from a single endpoint, checks that it exists, and enumerates the opposite
 * side, filtered by keys taken from the given path. Results go into a caller-supplied
 * CustomCloseableIterator, which is marked done on success or given the exception and closed on
 * failure.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * HITACHI_AllocatedFromStoragePool
 */
public final class AllocatedFromStoragePoolInstrumentation extends
        BaseAssocInstrumentation {

    /**
     * Passes the base class two endpoint groups, each with a class name, key property and
     * instrumentation: pool and Antecedent first, volume and Dependent second. The getReference1
     * and getReference2 accessors used below read these back from the base class.
     */
    protected AllocatedFromStoragePoolInstrumentation() {
        super("HITACHI_AllocatedFromStoragePool",
                "HITACHI_StoragePool", "Antecedent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation"),
                "HITACHI_StorageVolume", "Dependent",
                getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));

    }

    /**
     * Fills iter with associations, as object paths when isObjectPath is set and as full instances
     * otherwise. Either branch finds the antecedents first, then lets a private helper pair each
     * antecedent with its dependents.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        // The body runs once when any RMI object mapping exists. With no mappings the body never runs,
        // and the iterator is only marked done.
        Collection<RMIObjectMapping> devices = RMIObjectMapping
                .getAllRMIObjectMappings();
        try {
            if (!devices.isEmpty()) {
                if (isObjectPath) {
                    // The local iterator collects antecedents from a class-only path that reuses
                    // the scheme, host, port and namespace of op, so that only the class name
                    // changes.
                    CustomCloseableIterator<CIMObjectPath> ant = new CustomCloseableIterator<CIMObjectPath>();
                    getReference1Instrumentation().enumerate(
                            ant,
                            new CIMObjectPath(op.getScheme(), op.getHost(), op
                                    .getPort(), op.getNamespace(),
                                    getReference1ClassName(), null), null,
                            filterQueryLanguage, filterQuery, continueOnError,
                            isObjectPath, expectedValues, refInfo);
                    // Expands each antecedent path into association paths and adds them to iter.
                    getObjPath(ant, continueOnError, op, iter);
                } else {
                    // Same antecedent lookup as the path branch, but this one collects instances
                    // so the helper can read their object paths.
                    CustomCloseableIterator<CIMInstance> ant = new CustomCloseableIterator<CIMInstance>();
                    getReference1Instrumentation().enumerate(
                            ant,
                            new CIMObjectPath(op.getScheme(), op.getHost(), op
                                    .getPort(), op.getNamespace(),
                                    getReference1ClassName(), null), null,
                            filterQueryLanguage, filterQuery, continueOnError,
                            isObjectPath, expectedValues, refInfo);
                    // Expands each antecedent instance into full association instances, each
                    // trimmed to propertyList, and adds them to iter.
                    getInstance(ant, continueOnError, op, propertyList, iter);
                }
            }
        } catch (WBEMException we) {
            // Before the WBEM error is rethrown it is stored on iter and iter is closed, so a
            // consumer of iter sees the failure too.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                // Any other failure is wrapped as CIM_ERR_FAILED with the original cause. It is
                // rethrown only when iter exists.
                WBEMException we = new WBEMException(
                        WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        }

        // done() is skipped when a catch block above has already closed iter, so an iterator that
        // failed is never also marked finished.
        if (null != iter && !iter.isClosed()) {
            iter.done();
        }
    }

    /**
     * Builds one association instance from objects[0], the antecedent path, and objects[1], the
     * dependent CIMInstance. The key properties come from generateObjectPath, and SpaceConsumed is
     * copied from the volume's Consumed property. For example, a volume with Consumed = 1073741824
     * yields SpaceConsumed = 1073741824. A volume without that property yields UINT64_ZED. Fewer
     * than two objects, or a null array, raises IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
	@Override
    public CIMInstance generateInstance(CIMObjectPath opObjectName,
            String[] propList, Object... objects) throws Exception {
        if (null != objects && objects.length >= 2) {
            CIMInstance instStorageVolume = (CIMInstance) objects[1];
            CIMObjectPath opAssoc = generateObjectPath(opObjectName,
                    objects[0], instStorageVolume.getObjectPath());
            // The properties array below uses only the first two keys of the generated path, so
            // that path must carry at least two keys.
            CIMProperty<?>[] keys = opAssoc.getKeys();
            CIMProperty<?> spaceConsumed = null;
            UnsignedInteger64 value = ProviderConstants.UINT64_ZED;

            spaceConsumed = instStorageVolume.getProperty("Consumed");

            // The default stays in place only when the property is absent. If the property exists
            // but holds null, the value becomes null.
            if (spaceConsumed != null) {
                value = (UnsignedInteger64) spaceConsumed.getValue();
            }

            CIMProperty[] props = {
                    keys[0],
                    keys[1],
                    new CIMProperty("SpaceConsumed", CIMDataType.UINT64_T,
                            value, false) };
            // The result is trimmed to propList, so callers receive only the properties they asked
            // for.
            return new CIMInstance(opAssoc, props).filterProperties(propList);

        }

        throw new IllegalArgumentException(
                ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT + " "
                        + "HITACHI_AllocatedFromStoragePool");
    }

    /**
     * Returns the association named by opObjectName only if both endpoint instances can be
     * fetched. If either lookup fails, the method ends with CIM_ERR_NOT_FOUND.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath opObjectName,
            String propertyList[]) throws WBEMException {
        try {

            String pnReference1 = getReference1PropertyName();

            // A missing key leaves the reference null, and it is still passed to the lookup below,
            // whose failure is then treated as "not found".
            CIMObjectPath opReference1 = opObjectName.getKey(pnReference1) != null ? (CIMObjectPath) opObjectName
                    .getKey(pnReference1).getValue()
                    : null;

            CIMInstance instReference1 = null;

            // A WBEMException from the endpoint lookup is swallowed on purpose, so that a missing
            // endpoint becomes CIM_ERR_NOT_FOUND at the end rather than the lookup's own error.
            try {
                instReference1 = getReference1Instrumentation().getInstance(
                        opReference1, new String[] {});
            } catch (WBEMException we) {
                // ignore if instance is not found
            }

            if (null != instReference1) {

                String pnReference2 = getReference2PropertyName();

                CIMObjectPath opReference2 = opObjectName.getKey(pnReference2) != null ? (CIMObjectPath) opObjectName
                        .getKey(pnReference2).getValue()
                        : null;

                CIMInstance instReference2 = null;
                try {
                    instReference2 = getReference2Instrumentation()
                            .getInstance(opReference2, new String[] {});
                } catch (WBEMException we) {
                    // ignore if instance is not found
                }

                if (null != instReference2) {
                    opReference1 = instReference1.getObjectPath();

                    // The generated instance is rebuilt from the fetched endpoints, not from the
                    // keys in the request, so SpaceConsumed reflects the volume's current Consumed
                    // value.
                    CIMInstance instReturn = generateInstance(opObjectName,
                            propertyList, instReference1.getObjectPath(),
                            instReference2);
                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            // Non-WBEM failures, including IllegalArgumentException from generateInstance, reach
            // the caller as CIM_ERR_FAILED.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    th.toString(), null, th);
        }

        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,
                opObjectName.toString());
    }

    /**
     * For each antecedent instance, collects the linked dependents as instances through
     * assocEnumerate into a fresh iterator. It then emits one generated association per pair, so
     * an antecedent with three dependents adds three results.
     */
    private void getInstance(CustomCloseableIterator<CIMInstance> ants,
            boolean continueOnError, CIMObjectPath op, String[] propertyList,
            CustomCloseableIterator<?> result) throws Exception {
        while (ants.hasNext()) {
            CIMInstance inst = ants.next();

            CustomCloseableIterator<CIMInstance> deps = new CustomCloseableIterator<CIMInstance>();
            assocEnumerate(deps, op, inst.getObjectPath(), null, null, null,
                    null, null, null, true, false, false);
            while (deps.hasNext()) {
                CIMInstance dep = deps.next();
                CIMInstance ret = generateInstance(op, propertyList, inst
                        .getObjectPath(), dep);
                result.add(ret);
            }
        }
    }

    /**
     * Path-only counterpart of the instance helper: dependents are requested as object paths, and
     * a generated association path is added only when it is not null.
     */
    private void getObjPath(CustomCloseableIterator<CIMObjectPath> ants,
            boolean continueOnError, CIMObjectPath op,
            CustomCloseableIterator<?> result) throws Exception {
        while (ants.hasNext()) {
            CIMObjectPath antObj = ants.next();
            CustomCloseableIterator<CIMObjectPath> deps = new CustomCloseableIterator<CIMObjectPath>();
            assocEnumerate(deps, op, antObj, null, null, null, null, null,
                    null, true, true, false);
            while (deps.hasNext()) {
                CIMObjectPath depObj = deps.next();
                CIMObjectPath retOP = generateObjectPath(op, antObj, depObj);
                if (retOP != null)
                    result.add(retOP);
            }
        }
    }

    /**
     * Builds the expected-value filter from the SystemName and DeviceID keys of the given path,
     * and skips any key that is absent. A null path gives an empty table. refEnumerate passes this
     * table when it enumerates the reference 1 side for a given reference 2 object.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(
            CIMObjectPath opStorageVolume) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String[] props = { "SystemName", "DeviceID" };

        for (String prop : props) {
            String val = ((null != opStorageVolume && null != opStorageVolume
                    .getKey(prop)) ? (String) opStorageVolume.getKey(prop)
                    .getValue() : null);
            if (val != null) {
                hTable.put(prop, val);
            }
        }

        return hTable;
    }

	/**
	 * Builds the expected-value filter from the InstanceID key of the given path. The entry is
	 * always put, so a null path or a missing key makes put receive a null value, which Hashtable
	 * rejects with NullPointerException.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opStoragePool) {

		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		String name = (null != opStoragePool && null != opStoragePool
				.getKey("InstanceID")) ? (String) opStoragePool.getKey(
				"InstanceID").getValue() : null;

		hTable.put("InstanceID", name);

		return hTable;

	}

    /**
     * Answers a references query for one endpoint object. Nothing is added unless assocName
     * matches this association (case-insensitive) and role is null or names the property of the
     * side that objectName belongs to. In every case that does not throw, iter is marked done, so
     * a mismatch yields an empty but finished result.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
            CIMObjectPath assocName, CIMObjectPath objectName, String role,
            String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException {
        try {
            boolean needToCloseIter = true;
            if (null != assocName && "HITACHI_AllocatedFromStoragePool"
                    .equalsIgnoreCase(assocName.getObjectName())) {

                if (objectName.getObjectName().equalsIgnoreCase(
                        getReference1ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference1PropertyName()))) {

                    // The given endpoint must exist first. A WBEMException from the lookup is
                    // treated as absence, which leaves the result empty.
                    CIMInstance inst = null;
                    try {
                        inst = getReference1Instrumentation().getInstance(
                                objectName, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }

                    if (null != inst) {
                        // The opposite side is filtered by the given object's keys, passed as
                        // expected values, so that only dependents matching this antecedent are
                        // returned.
                        Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);
                        CIMObjectPath opReference2 = new CIMObjectPath(
                                objectName.getScheme(), objectName.getHost(),
                                objectName.getPort(), objectName.getNamespace(),
                                getReference2ClassName(), null);

                        CustomCloseableIterator<?> ref2Iter = null;

                        if (isObjectPath)
                            ref2Iter = new CustomCloseableIterator<CIMObjectPath>();
                        else
                            ref2Iter = new CustomCloseableIterator<CIMInstance>();

                        getReference2Instrumentation().enumerate(ref2Iter,
                                opReference2, null, null, null,
                                continueOnError, isObjectPath, ref2SearchProps,
                                null);

                        while (ref2Iter.hasNext()) {
                            if (isObjectPath) {
                                CIMObjectPath dep = (CIMObjectPath) ref2Iter.next();
                                iter.add(generateObjectPath(objectName, inst
                                        .getObjectPath(), dep));
                            } else {
                                CIMInstance dep = (CIMInstance) ref2Iter.next();
                                iter.add(generateInstance(objectName,
                                        propertyList, inst.getObjectPath(), dep));
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(
                        getReference2ClassName())
                        && (null == role || role
                                .equalsIgnoreCase(getReference2PropertyName()))) {
                    // Mirror of the branch above, starting from a reference 2 object and
                    // enumerating reference 1 objects that match its SystemName and DeviceID keys.
                    CIMInstance inst = null;
                    try {
                        inst = getReference2Instrumentation().getInstance(
                                objectName, null);
                    } catch (WBEMException e) {
                        inst = null;
                    }

                    if (null != inst) {
                        Hashtable<String, Object> ref1SearchProps = getReference1SearchProperties(objectName);
                        CIMObjectPath opReference1 = new CIMObjectPath(
                                objectName.getScheme(), objectName.getHost(),
                                objectName.getPort(), objectName.getNamespace(),
                                getReference1ClassName(), null);

                        CustomCloseableIterator<?> ref1Iter = null;

                        if (isObjectPath)
                            ref1Iter = new CustomCloseableIterator<CIMObjectPath>();
                        else
                            ref1Iter = new CustomCloseableIterator<CIMInstance>();

                        getReference1Instrumentation().enumerate(ref1Iter,
                                opReference1, new String[] {}, null, null,
                                continueOnError, isObjectPath, ref1SearchProps,
                                null);

                        while (ref1Iter.hasNext()) {
                            if (isObjectPath) {
                                CIMObjectPath ant = (CIMObjectPath) ref1Iter
                                        .next();
                                iter.add(generateObjectPath(objectName, ant,
                                        inst.getObjectPath()));
                            } else {
                                CIMInstance ant = (CIMInstance) ref1Iter.next();
                                // The enumerated reference 1 object becomes the antecedent and the
                                // fetched reference 2 instance becomes the dependent, which keeps
                                // the argument order that generateInstance expects.
                                iter.add(generateInstance(objectName,
                                        propertyList, ant.getObjectPath(), inst));
                            }
                        }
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
            WBEMException we = new WBEMException(
                    WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // Only unexpected failures are logged at SEVERE. WBEMExceptions are passed on without
            // logging.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
