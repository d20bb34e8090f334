/*
 * Runs a batch of create-or-expand thin pool child jobs as one device request, followed by a
 * naming pass. executeJob hands the children to getSetAddPoolObj, which drops children that are
 * not CreateModifyThinPool or that get no pool ID. For each kept child it picks a pool ID and
 * builds one pool-data entry, one name entry and one affected element, all in the same order.
 * doPoolCreationStep queues that single request, applies it, then prunes the names of failed
 * children so that naming only touches the pools that remain. assignedPoolIDs is shared by
 * getAssignedPoolIDs and getThinPoolID, and it must be filled and sorted before any ID is chosen.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddPoolDataSx;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN;
import lanvivan.common.Robj_interface_PoolVolDataSx;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedCreateModifyThinPoolJob extends Coalescable {

    /**
     * Holds the pool IDs already taken on the device plus those handed out in this batch, kept in
     * ascending order because getThinPoolID binary-searches and inserts into it.
     */
    List<Short> assignedPoolIDs = new ArrayList<Short>();
    /**
     * Holds one resource-name entry per kept child, at that child's result index;
     * doPoolCreationStep removes the entries of failed children before doElementNameStep reads the
     * list.
     */
    private final List<Robj_interface_RJiResourceName> elementNames = new ArrayList<Robj_interface_RJiResourceName>();

    private void doElementNameStep() throws WBEMException {
        mLogger.log(Level.INFO,"Job {0} is setting the pool name(s).",new Object[]{getJob().getInstanceID()});
        updateChildrenJobPercentComplete(75);
        // Names every entry left in elementNames; a WBEMException here propagates to executeJob,
        // so markServerJobDone is not reached.
        ElementNameData.changeElementNames(this, elementNames);
    }

    private void doPoolCreationStep() throws WBEMException {
        // Building the request also fills elementNames and sets each kept child's result index as
        // a side effect.
        Robj_interface_POOLsetAddPoolSx_IN rmiActions = getSetAddPoolObj();
        Queue<Robj_interface_POOLsetAddPoolSx_IN> q = new LinkedList<Robj_interface_POOLsetAddPoolSx_IN>();
        q.offer(rmiActions);
        // The queue holds exactly one item, because every pool in the batch travels in a single
        // request.
        setItemQueue(q);
        updateChildrenJobPercentComplete(25);
        mLogger.log(Level.INFO,"Job {0} creating pool(s).",new Object[]{getJob().getInstanceID()});
        apply2(false);

        //Remove all the failed jobs from the database name list
        List<Integer> failedJobs = doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1); //get failed jobs
        if(0 != failedJobs.size()) {
            // Removing from the highest index down keeps lower indexes valid, assuming the list
            // comes back in ascending order; for example failures [1, 3] are removed as 3 then 1,
            // whereas removing 1 first would shift the old entry 3 to position 2.
            Collections.reverse(failedJobs);
            for(Integer index:failedJobs) {
                // intValue() selects List.remove(int), which removes by position; passing the
                // Integer would call remove(Object) and search for an equal element instead.
                elementNames.remove(index.intValue());
            }
        }
    }

    @Override
    protected void executeJob(final List<AbstractJobImpl> abstractItems) throws WBEMException {
        // Children are stored first because getSetAddPoolObj later reads them through
        // getAbstractJobImpls.
        setAbstractJobImpls(abstractItems);
        createConcreteJobFromAbstractJobs();
        mLogger.log(Level.INFO,"CoalescedJob {0} starting",new Object[]{getJob().getInstanceID()});
        markServerJobStarted(0);

        doPoolCreationStep();

        //name the pools
        if(0 != elementNames.size()){
            getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
            updateChildrenJobPercentComplete(50);
            doElementNameStep();
            markServerJobDone();
        } else {
            markServerJobComplete();
        }
    }

    private void getAssignedPoolIDs() throws WBEMException {

        CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
        // Loads every thin pool of ThinPoolType.ALL on this device into the callback.
        ThinPool.getThinPools(RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerialNumber()).getRMIObject(), callback, (short) -1, ThinPool.ThinPoolType.ALL);

        LinkedList<ThinPool> pools = callback.getReturnValue();
        callback = null;
        mLogger.log(Level.INFO, "Found {0} thin pools", pools.size());

        // poll() drains the list and returns null once it is empty, which ends the loop.
        for (ThinPool pool = pools.poll(); pool != null; pool = pools.poll()) {
            assignedPoolIDs.add(pool.getPoolID());
        }

        // Sorting is required because Collections.binarySearch in getThinPoolID gives undefined
        // results on an unsorted list.
        Collections.sort(assignedPoolIDs);
    }



    private Robj_interface_RJiResourceName getElementNameInfo(SetResourceNameHelper helper, CreateModifyThinPool.CreateThinPoolData tpData) throws WBEMException {
        String emptyString = "";

        String elementName = tpData.getElementName();

        // A name given by the caller always wins; a fallback is looked up only when it is null.
        if(null == elementName) {
            ThinPool tp = tpData.getPool2Expand();

            // A new pool with no requested name gets an empty name.
            if (null == tp) {
                elementName = emptyString;
            } else {
                try {
                    // When expanding an existing pool, its current nickname is reused so that the
                    // naming step keeps its label; a lookup error falls back to an empty name
                    // instead of failing the job.
                    PoolNickname poolLabel = PoolNickname.find(helper.getRMIObject(), tp.getPoolID());
                    if(poolLabel != null) {
                        elementName = poolLabel.getNickname();
                    } else {
                        elementName = emptyString;
                    }
                } catch (WBEMException e) {
                    //Just log an error if we cant get the nickname for this pool
                    elementName = emptyString;
                    mLogger.log(Level.SEVERE, "Error getting Label for pool "+tpData.getPoolID()+", using default", e);
                }
            }
        }

        // tpData.getPoolID() was set in getSetAddPoolObj before this call, so a new pool is named
        // under its freshly chosen ID.
        ElementNameData ld = new ElementNameData(Short.toString(tpData.getPoolID()),this.getDeviceSerialNumber(), SetResourceNameHelper.ResourceType.POOL, elementName);
        Robj_interface_RJiResourceName resourceName = helper.getResourceNameRMIobject(ld);
        return resourceName;
    }

    private Robj_interface_POOLsetAddPoolSx_IN getSetAddPoolObj() throws WBEMException {
        Robj_interface_POOLsetAddPoolSx_IN setAddPool_IN = null;

        try {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerialNumber());
            RMIObjectCache rmiObj = device.getRMIObject();
            int numChildren = getAbstractJobImpls().size();
            List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(numChildren);
            List<Robj_interface_AddPoolDataSx> poolDatas = new ArrayList<Robj_interface_AddPoolDataSx>(numChildren);
            // Must run before the loop so that getThinPoolID sees every ID already in use on the
            // device.
            getAssignedPoolIDs();
            SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
            ThinPool pool2Expand;
            int x = 0;

            for (Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator(); iter.hasNext();) {
                AbstractJobImpl childJob = iter.next();

                //Every child of this coalesced job has to be a CreateModifyThinPool job
                if (!(childJob instanceof CreateModifyThinPool)) {
                    String msg ="Expected all elements of the list to contain instances of CreateModifyThinPool, however this instance contains a "+childJob.getClass().getSimpleName();
                    // Removing through the iterator keeps the loop valid; the child gets no result
                    // index and no entry in any of the parallel lists.
                    markAndRemoveChildJobWithError(iter, childJob, msg);
                    continue;
                }

                CreateModifyThinPool.CreateThinPoolData tpData = (CreateModifyThinPool.CreateThinPoolData) childJob.getActionItem();
                pool2Expand = tpData.getPool2Expand();

                short poolID;
                // A new pool takes the highest free ID, while an expansion reuses the existing
                // pool's ID.
                if (pool2Expand == null) {
                    poolID = getThinPoolID(rmiObj);
                } else {
                    poolID = pool2Expand.getPoolID();
                }

                //We need to remove any pools that are invalid from this job list, so we keep indexes aware
                if (-1 == poolID) {
                    markAndRemoveChildJobWithError(iter, childJob, "Could not find pool ID for CreateModifyThinPool: " + tpData);
                    continue;
                }
                
                //Keep child jobs aware of their index
                childJob.setResultIndex(x++);
                
                Robj_interface_AddPoolDataSx poolData = (Robj_interface_AddPoolDataSx) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.ADDPOOLDATA);
                // The chosen ID is stored back on the child data so that getElementNameInfo and
                // the log in setPoolVolArray use it.
                tpData.setPoolID(poolID);
                setDefaultPoolValues(poolID, poolData);
                setPoolVolArray(rmiObj, tpData, pool2Expand, poolData);
                poolDatas.add(poolData);
                elementNames.add(getElementNameInfo(helper, tpData));
                affectedElements.add(childJob.getJob().getCIMObjectPath(this.getOwningElement()));
            }

            setAffectedElements(affectedElements);

            setAddPool_IN = (Robj_interface_POOLsetAddPoolSx_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETADDPOOL_IN);
            // The entries stay in result-index order.
            setAddPool_IN.setObjPoolData(poolDatas.toArray(new Robj_interface_AddPoolDataSx[poolDatas.size()]));
        } catch (RemoteException re) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
        } catch (SANRmiException sre) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
        }

        return setAddPool_IN;
    }

    private short getThinPoolID(RMIObjectCache rmiObj) throws WBEMException {
        short id = -1;

        mLogger.log(Level.INFO, "ThinPool used IDs: {0}", assignedPoolIDs);

        short count = ThinPool.maxThinPoolID(rmiObj);

        // Counts down from the device's maximum ID and stops at the first one not in
        // assignedPoolIDs; if every ID down to 0 is taken, id stays -1.
        while (count > -1) {
            // Skip IDs that are already in use, counting down from the highest
            int IndexOfID = Collections.binarySearch(assignedPoolIDs, count);
            if (IndexOfID >= 0) {
                count--;
            } else {
                id = count;
                // A miss returns -(insertion point) - 1, so this line recovers the insertion
                // point. With [0, 1, 5] and count 4, binarySearch gives -3, and 4 is inserted at
                // 2, giving [0, 1, 4, 5]. Recording the ID keeps a later new pool in the same
                // batch from taking it again.
                IndexOfID = Math.abs(IndexOfID) - 1;
                assignedPoolIDs.add(IndexOfID, id);
                mLogger.log(Level.INFO, "{0} is the first free ID found", id);
                break;
            }
        }

        return id;
    }

    /**
     * Every field except the pool ID gets the same fixed value for each pool; the LDEV list is
     * filled separately by setPoolVolArray.
     */
    private void setDefaultPoolValues(short poolID, Robj_interface_AddPoolDataSx poolData) {
        poolData.setSPoolId(poolID);
        poolData.setSPoolThreshold((short) 70);
        poolData.setSPoolThresholdMode((short) 2);
        poolData.setSPoolFixThreshold((short) 0);
        poolData.setSPoolGrainSize((short) 168);
        poolData.setByPoolKind((byte) 2);
        poolData.setByRelocationSpeed((byte) 3);
        poolData.setIMaxSubscription(65535);
        poolData.setSTierControlInfo((short) 32);
        poolData.setSExecutionCycle((short) 129);
        poolData.setByRelocateStartPeriodHour((byte) 0);
        poolData.setByRelocateStartPeriodMinute((byte) 0);
        poolData.setByRelocateEndPeriodHour((byte) 0);
        poolData.setByRelocateEndPeriodMinute((byte) 0);
        poolData.setByMonitorStartPeriodHour((byte) 0);
        poolData.setByMonitorStartPeriodMinute((byte) 0);
        poolData.setByMonitorEndPeriodHour((byte) 23);
        poolData.setByMonitorEndPeriodMinute((byte) 59);
        poolData.setITierRelocatePolicy(0);
        poolData.setSPoolDepletionThreshold((short) 80);
    }

    private void setPoolVolArray(RMIObjectCache rmiObj, CreateModifyThinPool.CreateThinPoolData tpData, ThinPool pool2Expand, Robj_interface_AddPoolDataSx poolData) throws RemoteException, SANRmiException {
        // One pool-volume entry is made per DeviceNumber, in list order; an empty list gives a
        // zero-length array.
        List<DeviceNumber> dns = tpData.getDns();
        Robj_interface_PoolVolDataSx[] poolVolArray = new Robj_interface_PoolVolDataSx[dns.size()];
        StringBuilder msg = new StringBuilder((pool2Expand == null ? "Creating a" : "Expanding") + " ThinPool w/ID: ");
        msg.append(tpData.getPoolID()).append(", ").append((pool2Expand == null ? "Created from" : "Adding")).append(" the following LDEVs (DKC:CU:LDEV): \n");
        int index = 0;
        for (DeviceNumber dn : dns) {
            poolVolArray[index] = (Robj_interface_PoolVolDataSx) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLVOLDATA);
            poolVolArray[index].setSLDKC(dn.getLdkc());
            poolVolArray[index].setSCU(dn.getCu());
            poolVolArray[index].setSLDEV(dn.getLdev());

            // Per-LDEV detail is appended only when INFO is enabled, while the header built above
            // and the info call below always run.
            if (mLogger.isLoggable(Level.INFO)) {
                msg.append("\t").append(index).append(": ");
                msg.append(dn.getLdkc()).append(":");
                msg.append(dn.getCu()).append(":");
                msg.append(dn.getLdev()).append('\n');
            }
            index++;
        }

        mLogger.info(msg.toString());

        // Attaches the LDEVs to the pool-data entry that getSetAddPoolObj adds to the batch.
        poolData.setObjPoolVolData(poolVolArray);
    }
}
