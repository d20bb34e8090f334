/*
 * Releases the thin volumes of all DeleteThinVolume children with a single release request built
 * by the worker and sent by apply2, after taking out any children of other kinds with an error.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;

/**
 * Releases the thin volumes of its DeleteThinVolume children in one request.
 */
public class CoalescedDeleteThinVolumeJob extends Coalescable {

	@Override
	protected void executeJob(final List<AbstractJobImpl> jobs) throws WBEMException {
		setAbstractJobImpls(jobs);
		createConcreteJobFromAbstractJobs();
		markServerJobStarted(0);
		com.elbelio.smi.jobs.workers.DeleteThinVolume delVols = new com.elbelio.smi.jobs.workers.DeleteThinVolume(
				RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject());
		List<CIMObjectPath> affected = new ArrayList<CIMObjectPath>();
		for (Iterator<AbstractJobImpl> iter = jobs.iterator(); iter.hasNext();) {
			AbstractJobImpl child = iter.next();
			if (!(child instanceof DeleteThinVolume)) {
				markAndRemoveChildJobWithError(iter, child, "Expected DeleteThinVolume jobs, not a " + child.getClass().getSimpleName());
				continue;
			}
			// The worker's addDN returns the place it gave the volume, and that place becomes the
			// child's result index.
			child.setResultIndex(delVols.addDN((DeviceNumber) child.getActionItem()));
			affected.add(child.getJob().getCIMObjectPath(getOwningElement()));
		}
		setAffectedElements(affected);
		updateChildrenJobPercentComplete(50);
		Queue<Robj_interface_EXDsetAOUReleaseVvol_IN> rmiAction = new LinkedList<Robj_interface_EXDsetAOUReleaseVvol_IN>();
		// The single request carries every added volume, so the queue holds one item and its
		// answer is the result for all the children.
		rmiAction.add(delVols.getReleaseVol());
		setItemQueue(rmiAction);
		apply2(true);
	}
}
