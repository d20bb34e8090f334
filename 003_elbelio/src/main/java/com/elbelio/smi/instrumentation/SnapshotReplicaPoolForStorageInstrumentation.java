/*
 * Serves a CIM association that links storage volumes acting as primary volumes of snapshot pairs
 * to the QS-type thin pools that hold their snapshot data. The association, reference and
 * enumerate entry points all resolve a device from the request, read its SnapshotInfo pair data
 * and ThinPool records, and add object paths or instances to a caller-supplied iterator. The
 * shared helper getStorageVolumesFromSnapshotPool walks the pairs of one pool and serves both the
 * pool-side queries and full enumeration. Full enumeration hands each pool of a device to a
 * WorkerThread queued on ProcessTask, and those workers share one iterator wrapper and one
 * Wait4ProcessTasks counter. Every public path ends by calling done() on the iterator, or by
 * recording the exception on it, closing it and rethrowing.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public final class SnapshotReplicaPoolForStorageInstrumentation extends BaseAssocInstrumentation {

    /**
     * Each end's instrumentation is fetched by its fully qualified class name from the base class,
     * so both must be obtainable when this object is constructed.
     */
    protected SnapshotReplicaPoolForStorageInstrumentation() {
        super("HITACHI_SnapshotReplicaPoolForStorage", // classname
                "HITACHI_StorageVolume", // Storage Volume
                "Antecedent", // refPropertyName
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"), "HITACHI_SnapshotPool", // Snapshot Pool
                "Dependent", // refPropertyName
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SnapshotPoolInstrumentation"));
    }

    /**
     * Returns the objects at the far end of the association, not association instances: the pool
     * for a given volume, or the volumes for a given pool.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String resultClass,
            final String role, final String resultRole, final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
            final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {

        boolean needToCloseIter = true;

        try {
            // Any other association name adds nothing, but done() below is still called, so the
            // caller sees an empty result.
            if ((null != assocName) && ("HITACHI_SnapshotReplicaPoolForStorage").equalsIgnoreCase(assocName.getObjectName())) {
                // The volume side matches only when role is Antecedent or null and resultRole is
                // Dependent or null; the same test with the roles swapped selects the pool side
                // below.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))
                        && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
                    // Paths to volumes that do not exist add nothing and raise no error.
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        // The managed device is chosen from the SystemName key of the volume path,
                        // and the volume is then resolved from its DeviceID on that device.
                        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                        final String strDevID = (String) cpDevID.getValue();
                        final DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
                        // QS V-vols are excluded here; a DeviceNumber that cannot be found also
                        // falls into the FINE log branch.
                        if (dn != null && !dn.isQSVvol()) {
                            // find the SnapshotInfo for the PVol
                            CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, false);
                            List<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty()) {
                                // Only the first pair's pool is used, so a volume yields at most
                                // one pool here even when several pairs are returned.
                                final SnapshotInfo pairData = pairDataList.get(0);
                                pairDataList = null;
                                // The pool ID from the pair is looked up only among QS-type thin
                                // pools; a missing pool is logged and adds nothing.
                                final ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(), ThinPool.ThinPoolType.QS);
                                if (tp != null) {
                                    // isObjectPath selects between a bare path and a full instance
                                    // built with propertyList; a null result from either generator
                                    // is skipped.
                                    if (isObjectPath) {
                                        final CIMObjectPath retOP = this.getReference2Instrumentation().generateObjectPath(objectName, tp);
                                        if (retOP != null) {
                                            iter.add(retOP);
                                        }
                                    } else {
                                        final CIMInstance ret = this.getReference2Instrumentation().generateInstance(objectName, propertyList, tp);
                                        if (ret != null) {
                                            iter.add(ret);
                                        }
                                    }
                                } else {
                                    mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
                                }
                            } else {
                                mLogger.info("Could not find SnapshotInfo for " + dn.getDNAsString());
                            }
                        } else {
                            mLogger.log(Level.FINE, "DeviceNumber with ID {0} is not a PoolVol", strDevID);
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))
                        && ((null == resultRole) || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        final String strPoolID = (String) cpPoolID.getValue();
                        // The part of InstanceID that getEndString returns for the separator
                        // character is parsed as a short; a non-numeric part or a value above
                        // 32767 throws NumberFormatException, which the Throwable handler turns
                        // into CIM_ERR_FAILED.
                        final short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        /*
                         * we need to create a unique reference for each storage
                         * volume and should handle the case when there is more
                         * than one.
                         */
                        getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath, null, poolID, true);
                    }
                }

            }

            // Signals normal completion to the consumer, including when no branch matched and
            // nothing was added.
            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            // The failure is stored on the iterator before closing it, so a consumer reading from
            // the other side can report it, and the exception is still rethrown to the caller.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            // Any non-WBEM failure, including runtime exceptions from the lookups, is wrapped as
            // CIM_ERR_FAILED with the original kept as the cause.
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        return;
    }

    /**
     * Enumerates association instances across every managed device; for each device the QS thin
     * pools are listed and, when more than one exists, each pool is handled by its own worker
     * task.
     */
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList, final String filterQueryLanguage,
            final String filterQuery, final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
            throws WBEMException {
        final Collection<RMIObjectMapping> devices;
        devices = RMIObjectMapping.getAllRMIObjectMappings();
        // Worker tasks write through this wrapper, while the single-pool branch writes to iter
        // directly.
        final PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
        try {

            for (final RMIObjectMapping device : devices) {
                CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
                // Fills the callback with the device's QS-type thin pools; the queue is drained
                // below with poll, so it is consumed as it is dispatched.
                ThinPool.getThinPools(device.getRMIObject(), callback, (short) -1, ThinPool.ThinPoolType.QS);
                Queue<ThinPool> tps = callback.getReturnValue();
                callback = null;
                final int numTPs = tps.size();
                if (numTPs > 1) {
                    // The counter is sized to the number of pools, matching the one taskProcessed
                    // call each WorkerThread makes in its finally block.
                    final Wait4ProcessTasks task = new Wait4ProcessTasks(numTPs);
                    ThinPool tp;
                    while ((null != (tp = tps.poll()))) {
                        final WorkerThread worker = new WorkerThread(deviceIter, tp, task, op, propertyList, isObjectPath);
                        ProcessTask.addTask(worker);
                    }
                    // Called only after every pool of this device has been queued.
                    task.processingDone();
                } else if (numTPs == 1) {
                    // With exactly one pool the work runs on this thread; because the pool object
                    // is passed, the helper does not look it up by the -1 ID.
                    getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, op, propertyList, isObjectPath, tps.poll(), (short) -1, false);
                }
                /*
                 * otherwise there are no pools
                 */
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            if (null != iter) {
                final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        } finally {
            // Completion is signalled here on the normal path; the exception handlers have already
            // closed the iterator, so isClosed keeps done() from running a second time.
            if (null != iter) {
                if (!iter.isClosed()) {
                    iter.done();
                }
            }
        }
    }

    /**
     * Builds one association instance from the two references in the key; if either end cannot be
     * fetched, control falls through to CIM_ERR_NOT_FOUND at the end.
     */
    @Override
    public CIMInstance getInstance(final CIMObjectPath opObjectName, final String[] propertyList) throws WBEMException {

        try {
            /*
             * Get the two components of the association
             */

            final String pnStorageVolume = this.getReference1PropertyName();
            // A missing Antecedent key gives a null path, and any WBEMException from the volume
            // lookup is swallowed, so both cases lead to the not-found result.
            CIMObjectPath opStorageVolume = ((opObjectName.getKey(pnStorageVolume) != null) ? (CIMObjectPath) opObjectName.getKey(pnStorageVolume).getValue() : null);
            CIMInstance instStorageVolume = null;
            try {
                instStorageVolume = this.getReference1Instrumentation().getInstance(opStorageVolume, null);
            } catch (final WBEMException we) {
                // Ignore
            }
            if (null != instStorageVolume) {
                final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVolume, "SystemName");

                final String pnSnapshotPool = this.getReference2PropertyName();
                // The pool end is read and fetched the same way, with lookup errors likewise
                // swallowed.
                final CIMObjectPath opSnapshotPool = ((opObjectName.getKey(pnSnapshotPool) != null) ? (CIMObjectPath) opObjectName.getKey(pnSnapshotPool).getValue() : null);

                CIMInstance instSnapshotPool = null;
                try {
                    instSnapshotPool = this.getReference2Instrumentation().getInstance(opSnapshotPool, null);
                } catch (final WBEMException we) {
                    // Ignore
                }
                if (null != instSnapshotPool) {

                    opStorageVolume = instStorageVolume.getObjectPath();
                    // get the DeviceID
                    final String cpvDeviceID = (String) instStorageVolume.getPropertyValue("DeviceID");

                    // Is there an PairData for this volume?
                    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                    // Pair data is looked up here by the DeviceID string of the fetched volume,
                    // while the enumeration paths use a DeviceNumber.
                    SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, cpvDeviceID, false);
                    Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
                    if (pairDataList.size() == 1) {
                        // exists
                        final SnapshotInfo pd = pairDataList.poll();
                        final String pairDataPoolID = String.valueOf(pd.getPoolID());
                        final String cpvInstanceID = (String) instSnapshotPool.getPropertyValue("InstanceID");
                        final String poolID = (null != cpvInstanceID) ? ProviderLibs.getEndString(cpvInstanceID) : null;
                        if (pairDataPoolID.equals(poolID)) {

                        }
                    } else {
                        mLogger.log(Level.SEVERE, "There is more then 1  PairData for PVol: ", cpvDeviceID);
                    }

                    // The instance is built from the object paths of the two fetched endpoint
                    // instances and then trimmed to propertyList.
                    final CIMInstance instReturn = generateInstance(opObjectName, propertyList, instStorageVolume.getObjectPath(), instSnapshotPool.getObjectPath());
                    return instReturn.filterProperties(propertyList);
                }
            }
        } catch (final WBEMException we) {
            // WBEMExceptions pass through unchanged, and anything else is wrapped as
            // CIM_ERR_FAILED.
            throw we;
        } catch (final Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        // Reached when either endpoint instance came back null.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
    }

    /**
     * Adds the storage volumes that are PVols of the given snapshot pool to the
     * iterator, either as association references or, for association calls, as
     * the storage volumes themselves.
     *
     * @param objCache
     * @param iter
     * @param op
     * @param propertyList
     * @param isObjectPath
     * @param tPool pool to use, or null to look it up by tPoolID
     * @param tPoolID
     * @param isAssocCall
     * @throws Exception
     */
    private void getStorageVolumesFromSnapshotPool(final RMIObjectCache objCache, final CustomCloseableIterator<?> iter, final CIMObjectPath op,
            final String[] propertyList, final boolean isObjectPath, final ThinPool tPool, final short tPoolID, final boolean isAssocCall) throws Exception {
        // The pool is looked up by tPoolID only when no pool object was supplied, so callers that
        // pass a pool may pass any ID.
        final ThinPool tp;
        if (null == tPool) {
            tp = ThinPool.find(objCache, tPoolID, ThinPool.ThinPoolType.QS);
        } else {
            tp = tPool;
        }
        // The else branch is entered only after a failed ID lookup, so the logged tPoolID is the
        // ID actually searched for.
        if (tp != null) {

            /*
             * the object path will be for this pool
             */
            final CIMObjectPath opSnapshotPool = this.getReference2Instrumentation().generateObjectPath(op, tp);

            /*
             * look at the pairdata and find which volume is the pvol for this
             * pool
             */
            final CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
            // Each pair recorded against this pool that has a primary volume yields one result;
            // pairs whose getPVol is null are skipped.
            SnapshotInfo.getSnapshotInfo(objCache, callback, tp.getPoolID(), false);
            final Queue<SnapshotInfo> pairDataList = callback.getReturnValue();
            SnapshotInfo pairData;
            while ((pairData = pairDataList.poll()) != null) {
                final DeviceNumber pVolDN = pairData.getPVol();
                if (null != pVolDN) {
                    final CIMObjectPath opStorageVolume = this.getReference1Instrumentation().generateObjectPath(op, pVolDN);
                    // Four shapes: a reference call adds association paths or instances joining
                    // volume and pool, while an association call adds the volume path, or a volume
                    // instance generated from its DeviceNumber.
                    if (isObjectPath) {
                        final CIMObjectPath retOP;
                        if (!isAssocCall) {
                            retOP = generateObjectPath(op, opStorageVolume, opSnapshotPool);
                        } else {
                            retOP = opStorageVolume;
                        }
                        if (retOP != null) {
                            iter.add(retOP);
                        }
                    } else {
                        final CIMInstance ret;
                        if (!isAssocCall) {
                            ret = generateInstance(op, propertyList, opStorageVolume, opSnapshotPool);
                        } else {
                            ret = this.getReference1Instrumentation().generateInstance(op, propertyList, pVolDN);
                        }
                        if (ret != null) {
                            iter.add(ret);
                        }
                    }

                }
            }
        } else {
            mLogger.info("Could not find a Snapshot pool with ID: " + tPoolID);

        }
    }

    /**
     * Returns association references for the given object: the single pool reference for a volume,
     * or one reference per primary volume for a pool.
     */
    @Override
    public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName, final String role, final String[] propertyList,
            final String filterQueryLanguage, final String filterQuery, final boolean continueOnError, final boolean isObjectPath) throws WBEMException {

        try {
            if ((null != assocName) && ("HITACHI_SnapshotReplicaPoolForStorage").equalsIgnoreCase(assocName.getObjectName())) {
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference1PropertyName()))) {
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        final CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
                        final String strDevID = (String) cpDevID.getValue();
                        final DeviceNumber dn = DeviceNumber.find(strDevID, device.getRMIObject());
                        // Unlike assocEnumerate there is no QS V-vol filter here, and a
                        // DeviceNumber that cannot be found adds nothing without logging.
                        if (dn != null) {
                            // find the SnapshotInfo for the PVol
                            final CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                            SnapshotInfo.getSnapshotInfo(device.getRMIObject(), callback, dn, false);
                            List<SnapshotInfo> pairDataList = callback.getReturnValue();
                            if (!pairDataList.isEmpty()) {
                                // As in assocEnumerate, only the first pair's pool is used, so a
                                // volume yields at most one reference.
                                final SnapshotInfo pairData = pairDataList.get(0);
                                final ThinPool tp = ThinPool.find(device.getRMIObject(), pairData.getPoolID(), ThinPool.ThinPoolType.QS);
                                if (tp != null) {

                                    // The Antecedent reference is a new path built from every
                                    // component of the requested volume path, so it matches the
                                    // caller's own scheme, host, namespace and keys.
                                    final CIMObjectPath opStorageVolume = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                            objectName.getNamespace(), objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());
                                    final CIMObjectPath opSnapshotPool = this.getReference2Instrumentation().generateObjectPath(objectName, tp);
                                    if (isObjectPath) {
                                        final CIMObjectPath retOP = generateObjectPath(objectName, opStorageVolume, opSnapshotPool);
                                        if (retOP != null) {
                                            iter.add(retOP);
                                        }
                                    } else {
                                        final CIMInstance ret = generateInstance(objectName, propertyList, opStorageVolume, opSnapshotPool);
                                        if (ret != null) {
                                            iter.add(ret);
                                        }
                                    }
                                } else {
                                    mLogger.info("Could not find a snapshot pool with ID: " + pairData.getPoolID());
                                }
                            } else {
                                mLogger.info("Could not find a DeviceNumber with ID: " + strDevID);
                            }
                        }
                    }
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && ((null == role) || role.equalsIgnoreCase(getReference2PropertyName()))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "InstanceID");
                        final CIMProperty<?> cpPoolID = objectName.getKey("InstanceID");
                        final String strPoolID = (String) cpPoolID.getValue();
                        final short poolID = Short.parseShort(ProviderLibs.getEndString(strPoolID, ProviderConstants.ID_SEPERATOR_AS_CHAR));

                        /*
                         * we need to create a unique reference for each storage
                         * volume and should handle the case when there is more
                         * than one.
                         */
                        getStorageVolumesFromSnapshotPool(device.getRMIObject(), iter, objectName, propertyList, isObjectPath, null, poolID, false);
                    }
                }

            }

            if (null != iter) {
                iter.done();
            }
        } catch (final WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (final Throwable th) {
            final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            // This handler also logs the failure at SEVERE before storing it on the iterator and
            // rethrowing it.
            mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        return;
    }

    /**
     * Processes one thin pool from enumerate on a ProcessTask thread, sharing the iterator wrapper
     * and the Wait4ProcessTasks counter with the other workers queued for the same device.
     */
    private class WorkerThread implements Task {

        public WorkerThread(final CustomCloseableIterator<?> callback, final ThinPool tp, final Wait4ProcessTasks task, final CIMObjectPath op, final String[] propertyList,
                final boolean isObjectPath) {
            this.tp = tp;
            this.callBack = callback;
            this.theTask = task;
            this.op = op;
            this.propertyList = propertyList;
            this.isObjectPath = isObjectPath;
        }

        @Override
        public void doTask() {

            try {

                // A worker whose siblings have already set the stop flag skips its pool but still
                // counts itself as processed.
                if (!this.theTask.shouldStop()) {
                    // The device is found again from the pool's serial number, so the worker needs
                    // only the pool and does not hold the device mapping.
                    final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.tp.getSerialNumber());
                    getStorageVolumesFromSnapshotPool(device.getRMIObject(), this.callBack, this.op, this.propertyList, this.isObjectPath, this.tp, (short) -1, false);
                }
            } catch (final Exception e) {
                // The first failure is recorded on the shared iterator and sets the stop flag, so
                // workers that start afterwards do no work.
                final WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                this.callBack.setException(we);
                this.theTask.setStop(true);
            } finally {
                // Counting in finally makes the counter advance on success, on failure and on a
                // skipped pool alike; once stopping, the shared iterator is marked done.
                this.theTask.taskProcessed();
                if (this.theTask.shouldStop()) {
                    this.callBack.done();
                }
            }
        }

        /**
         * Shared by every worker of one device, so all of them add their results to the same
         * output.
         */
        private final CustomCloseableIterator<?> callBack;

        /**
         * Holds the stop flag and the processed count that every worker of the batch reads and
         * updates.
         */
        private final Wait4ProcessTasks theTask;

        private final ThinPool tp;

        private final CIMObjectPath op;

        private final String[] propertyList;

        private final boolean isObjectPath;
    }

}
