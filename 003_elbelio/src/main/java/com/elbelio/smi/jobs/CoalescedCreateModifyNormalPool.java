package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Jobs for creating a normal pool
 */
public class CoalescedCreateModifyNormalPool extends Coalescable {

	/**
	 * Check return values from CI.
	 *   If there is an error, updated the child job record to reflect Error State
	 * @param rmiObj
	 * @param response
	 * @throws WBEMException
	 * @throws SanDataException
	 */
	private void checkIndividualPGs(RMIObjectCache rmiObj, SanList response) throws WBEMException, SanDataException {
		// Reads one response entry per child, in child order, so the response list must hold its
		// entries in the order the children were added to the request.
		Iterator<AbstractJobImpl> childIter = getAbstractJobImpls().iterator();
		int x = 0;					// counter
		// Loop through all of the parity groups
		while (childIter.hasNext()) {
			CreateModifyNormalPool child = (CreateModifyNormalPool)childIter.next();
			SanObject result = response.getObj(x++);
			SanObject errorInfo = result.getObj("ErrorInfo");
			int errorCode = errorInfo.getInt("ErrorCode");
			if (0 != errorCode) {
				int[] msgID = errorInfo.getIntArray("MessageId");
				// Assumes MessageId holds at least two values; both are shown as "first-second" in
				// the message.
				String msg = String.format("ErrorCode: %d, Message: %d-%d", errorCode, msgID[0], msgID[1]);
				// A failing parity group marks only its own child job as failed; the other
				// children keep going.
				child.setError(new Throwable(msg));
			}
			// else if there was no error, nothing is done
		}
	}

	/**
	 * Front end function that calls the CI create pgs functions
	 * @param rmiObj
	 * @throws WBEMException
	 */
	private Queue<SanData> createRMIObjects(RMIObjectCache rmiObj, SanRemote sanRemote) throws WBEMException {
		Queue<SanData> ret = new LinkedList<SanData>();
		try {
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			// The top level CI object to pass to MNTcreate*
			SanData generalParam = null;
			// The actual job
			SanRequest sanrequest = null;
			// The sub-list of pgs from the sanrequest that we pass data to and log errors from
			SanList pgs = null;
			// Used to track where we're at in the array in order to tell CI what PG we're looking at
			//  and to pull the error codes out of the right location
			int x = 0;
			Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while (iter.hasNext()) {
				AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyNormalPool)) {
					// fail this subjob
					String msg = "Expected all elements of the list to contain instances of CreateModifyNormalPool, however this job had a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				// x grows only as drives are added, so this block runs while no drive has been
				// added yet. Children removed above never advance x.
				if (0 == x) {
					// If this is the first pg being changed/created, create a couple objects
					try {
						// Get the key/value object used for MNTcreate*
						generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
						// Create the MNTcreateParityGroups request
						sanrequest = sanRemote.newRequest(generalParam, "MNTcreateParityGroups");
						// Get the list for where to store the parity group data
						pgs = sanrequest.newList("ParityGroups");
						if (null == pgs) {
							throw new SanDataException("SanRequest.newList failed");
						}
					} catch (SanDataException | SanRmiException e) {
						// Unwraps to the innermost cause so the WBEMException carries the
						// backend's original error rather than a wrapper.
						Throwable t = e;
						while (null != t.getCause()) t = t.getCause();
						throw new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Error getting key/value objects", null, t);
					}
				} // end if it was the first one
				// this can be used to correlate errors with a particular instance in future iterations
				childJob.setResultIndex(x);
				try {
					// add a new parity group to the list
					SanObject pg = pgs.addObj();
					CreateModifyNormalPool child = (CreateModifyNormalPool)childJob;
					// Where are we locating the parity group specified in the array
					pg.putIntArray("Id", new int[] {child.getFb4(), child.getPg()});
					// RAID level of the parity group
					pg.putInt("RaidLevel", child.getRaidLvl());
					// Do not enable Encryption
					pg.putBoolean("Encryption", false);
					// Enable Copyback
					pg.putBoolean("Copyback", true);
					// Specifies which CLPR Id is associated with this parity group
					pg.newObj("Clpr").putInt("Id", 0);
					// Emulation type of the parity group
					pg.putInt("EmulationType", 625);
					// create a handle for the array of drives in this parity group
					SanList drives = pg.newList("Drives");
					// Get the drives that need to be added to this group
					Set<PDEVInfoEntry> datas = child.getActionItem();
					for (PDEVInfoEntry data : datas) {
						// Add a new slot to the array
						SanObject drive = drives.addObj();
						// put the cdev,rdev of the drive in that is being used
						drive.putIntArray("Id", new int[] {data.getCdev(), data.getRdev()});
						// x counts drives, not parity groups, so a child's result index is the
						// number of drives added by earlier children. For example, if the first
						// child adds 4 drives, the second child's index is 4.
						x++;
					}
				} catch (SanDataException e) {
					Throwable t = e;
					while (null != t.getCause()) t = t.getCause();
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Error getting key/value object for LDEV", null, t);
				}
				// Only children that reached this point are reported as affected; children with
				// the wrong type were already removed from the iterator.
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));				
			}
			// Give CIM the list of objects that this job is affecting
			setAffectedElements(affectedElements);
			// add the two required RMI objects to the queue
			ret.offer(generalParam);
			// Order matters: executeJob polls the general parameter first and casts the second
			// entry to SanRequest. If no child was valid, both entries are null; LinkedList
			// accepts null.
			ret.offer(sanrequest);
		} catch (RemoteException re) {
			String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		return ret;
	}

	/*
	 * Main entry point for CoalescedCreateModifyNormalPool
	 * 
	 * It creates the job as well as all of its children
	 */
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		// Any failure, including a checked WBEMException, is caught below and recorded with
		// setResult, so this method does not throw it to the caller.
		try {
		// Populate items that we're going to use
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();
		mLogger.log(Level.INFO, "CoalescedJob {0} starting",
				getJob().getInstanceID());
		// Mark this job as being started
		markServerJobStarted(0);
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
		RMIObjectCache rmiObj = device.getRMIObject();
		final SanRemote sanRemote;
		try {
			sanRemote = rmiObj.keyValueAPI_GetSanRemote();
		} catch (RemoteException | NotBoundException e) {
			Throwable t = e;
			while (null != t.getCause()) t = t.getCause();
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error getting SanRemote object", null, t);
		}
		// Get the objects that need to be passed to MNTcreateParityGroups
		Queue<SanData> rmiObjects = createRMIObjects(rmiObj, sanRemote);
		// Progress is reported before the backend call: server 50%, children 25%.
		getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
		updateChildrenJobPercentComplete(25);

		//
		// Execute the change
		//
		SanResponse response = invoke(rmiObj, rmiObjects.poll(), 
				(SanRequest)rmiObjects.poll(), sanRemote);
		// At this point, all pools were processed

		try {
			// On failure, grab the message ID
			if (0 != response.errorCode()) {
				// A request-level error is checked before the per-group results; if it is set,
				// checkIndividualPGs is never reached.
				SanObject errorInfo = response.getObj("ErrorInfo");
				int[] message = errorInfo.getIntArray("MessageId");
				String msg = String.format("Creating ParityGroup failed with code %d, message %d-%d", 
						response.errorCode(), message[0], message[1]);
				throw new WBEMException(msg);
			}
			// Put the current state/percentage done
			getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
			updateChildrenJobPercentComplete(50);

			// Check all of the pgs in the response for individual errors
			checkIndividualPGs(rmiObj, response.getList("ParityGroups"));
		} catch (SanDataException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
					null, e);
		}
		} catch (Throwable e) {
			Throwable t = e;
			while (null != t.getCause()) t = t.getCause();
			// Records the innermost cause as the job result.
			setResult(t);
		} finally {
			// Runs on success and failure alike, so the job is always marked done.
			markServerJobDone();
		}
	}
	// end executeJob
}
