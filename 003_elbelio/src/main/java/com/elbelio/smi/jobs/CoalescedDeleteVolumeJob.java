/*
 * Deletes the normal volumes of all DeleteVolume children with one key-value call. It then reads
 * the per-volume answers by each child's result index, so only the children whose volume was
 * refused fail.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.workers.DeleteNormalVolumes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Deletes the normal volumes of its DeleteVolume children in one key-value request; a volume that
 * the array refuses fails its child only.
 */
public class CoalescedDeleteVolumeJob extends Coalescable {

	@Override
	protected void executeJob(final List<AbstractJobImpl> jobs) throws WBEMException {
		setAbstractJobImpls(jobs);
		createConcreteJobFromAbstractJobs();
		markServerJobStarted(0);
		DeleteNormalVolumes delVols = new DeleteNormalVolumes(RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject(),
				jobs.get(0).getClientIP());
		List<CIMObjectPath> affected = new ArrayList<CIMObjectPath>();
		for (Iterator<AbstractJobImpl> iter = jobs.iterator(); iter.hasNext();) {
			AbstractJobImpl child = iter.next();
			if (!(child instanceof DeleteVolume)) {
				markAndRemoveChildJobWithError(iter, child, "Expected DeleteVolume jobs, not a " + child.getClass().getSimpleName());
				continue;
			}
			// Read before the add, the size is the new volume's position; for two fitting children
			// this gives 0 and then 1.
			child.setResultIndex(delVols.size());
			delVols.addDN((DeviceNumber) child.getActionItem());
			affected.add(child.getJob().getCIMObjectPath(getOwningElement()));
		}
		setAffectedElements(affected);
		updateChildrenJobPercentComplete(50);
		SanResponse response = invoke(delVols.getRmiObject(), delVols.getGeneralParameter(), delVols.getRequest(), delVols.getSanRemote());
		try {
			// A non-zero overall code fails the whole batch; run catches that exception and ends
			// every job with it.
			if (0 != response.errorCode()) {
				int[] message = response.getObj("ErrorInfo").getIntArray("MessageId");
				throw new WBEMException(String.format("Deleting volumes failed with code %d, message %d-%d", response.errorCode(), message[0], message[1]));
			}
			SanList results = response.getList("Ldevs");
			// jobs is the list that markAndRemoveChildJobWithError removed children from, so only
			// children with an entry in the request are looked up.
			for (AbstractJobImpl child : jobs) {
				SanObject errorInfo = results.getObj(child.getResultIndex()).getObj("ErrorInfo");
				if (0 != errorInfo.getInt("ErrorCode")) {
					int[] msgID = errorInfo.getIntArray("MessageId");
					// The stored error makes this child's getRMIResult throw, so markServerJobDone
					// below ends this child as failed while the others end without an error.
					child.setError(new Throwable(String.format("ErrorCode: %d, Message: %d-%d", errorInfo.getInt("ErrorCode"), msgID[0], msgID[1])));
				}
			}
		} catch (SanDataException e) {
			// Answer data that can't be read also fails the batch as a whole.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		markServerJobDone();
	}
}
