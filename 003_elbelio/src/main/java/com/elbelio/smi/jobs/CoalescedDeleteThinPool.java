/*
 * Sends one delete-pool request that holds the pools of all DeleteThinPool children of the batch,
 * after taking out any children of other kinds with an error. Each child gets its pool's place in
 * the request as its result index. apply2 then sends the request and ends the children.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;
import lanvivan.common.Robj_interface_PoolData;

/**
 * Deletes the thin pools of its DeleteThinPool children in one request.
 */
public class CoalescedDeleteThinPool extends Coalescable {

	@Override
	protected void executeJob(final List<AbstractJobImpl> jobs) throws WBEMException {
		setAbstractJobImpls(jobs);
		createConcreteJobFromAbstractJobs();
		// The coalesced job must exist before it can be marked started, so these three steps keep
		// this order.
		markServerJobStarted(0);
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		List<Robj_interface_PoolData> pools = new ArrayList<Robj_interface_PoolData>();
		List<CIMObjectPath> affected = new ArrayList<CIMObjectPath>();
		Queue<Robj_interface_POOLsetDeletePool_IN> rmiAction = new LinkedList<Robj_interface_POOLsetDeletePool_IN>();
		try {
			for (Iterator<AbstractJobImpl> iter = jobs.iterator(); iter.hasNext();) {
				AbstractJobImpl child = iter.next();
				if (!(child instanceof DeleteThinPool)) {
					markAndRemoveChildJobWithError(iter, child, "Expected DeleteThinPool jobs, not a " + child.getClass().getSimpleName());
					continue;
				}
				Robj_interface_PoolData pool = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLDATA);
				pool.setSPoolId(((ThinPool) child.getActionItem()).getPoolID());
				// The index is the pool's position in the array that is sent. Skipped children
				// take no index, so the third fitting child gets 2.
				child.setResultIndex(pools.size());
				pools.add(pool);
				affected.add(child.getJob().getCIMObjectPath(getOwningElement()));
			}
			Robj_interface_POOLsetDeletePool_IN in = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.POOLSETDELETEPOOL_IN);
			// If every child was removed, the request is still built, with an empty pool array.
			in.setObjPoolData(pools.toArray(new Robj_interface_PoolData[pools.size()]));
			rmiAction.add(in);
		} catch (Exception e) {
			// Any failure while building the request fails the whole batch, since run ends every
			// job with this exception.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error making the delete pool request: " + e, null, e);
		}
		setAffectedElements(affected);
		updateChildrenJobPercentComplete(50);
		setItemQueue(rmiAction);
		// apply2 stores the array's answer as the result each child reads and ends the children;
		// run's later markServerJobDone skips them because they are complete.
		apply2(true);
	}
}
