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
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.CreateModifyNormalVolume.CreateNormalVolumeData;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SetQuickFormat;
import lanvivan.serverux.data.SANRmiException;

/**
 * Job to create normal volumes
 */
public class CoalescedCreateModifyNormalVolume extends CoalescedCreateModifyVolumeBase {

	// A queue of format jobs
	private final Queue<Robj_interface_SetQuickFormat> formatJobs = new LinkedList<Robj_interface_SetQuickFormat>();

	/**
	 * helper function that queues a quick format job for the given LDEV
	 * @param rmiobj
	 * @param dkcNum
	 * @param cuNum
	 * @param ldevNum
	 * @throws RemoteException
	 * @throws SANRmiException
	 */
	private void addFormatJob(RMIObjectCache rmiobj, int dkcNum, int cuNum, int ldevNum) throws RemoteException, SANRmiException {
		// The quick format is only queued here; it runs later in doFormatJob.
		Robj_interface_SetQuickFormat qf = (Robj_interface_SetQuickFormat)rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SETQUICKFORMAT);
		Robj_interface_RJiLDEVIndex ldev = (Robj_interface_RJiLDEVIndex)rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
		// CU, LDEV and DKC numbers are narrowed to short.
		ldev.setSCU((short)cuNum);
		ldev.setSLDEV((short)ldevNum);
		ldev.setSLDKC((short)dkcNum);
		qf.setIInstruct(0);
		qf.setObjLDEVIndex(new Robj_interface_RJiLDEVIndex[]{ ldev });
		formatJobs.add(qf);
	}
	/**
	 * Check return values from CI.
	 *   If there is an error, updated the child job record to reflect Error State
	 * @param rmiObj
	 * @param response
	 * @throws WBEMException
	 * @throws SanDataException
	 */
	private void checkIndividualLDEVs(RMIObjectCache rmiObj, SanList response) throws WBEMException, SanDataException {
		Iterator<AbstractJobImpl> childIter = getAbstractJobImpls().iterator();
		SetResourceNameHelper helper = new SetResourceNameHelper(rmiObj);
		// Starts at -1 because x is incremented before each read, so the first volume reads entry
		// 0.
		int x = -1;
		// Go through all of the child jobs and their volumes
		while (childIter.hasNext()) {
			boolean childError = false;
			CreateModifyNormalVolume child = (CreateModifyNormalVolume)childIter.next();
			List<CreateNormalVolumeData> vols = child.getActionItem();
			dataLoop: for (CreateNormalVolumeData vol : vols) {
				if (childError) {
					// After a child fails, its remaining volumes still advance x so that later
					// children stay aligned with their response entries.
					x++;
					continue dataLoop;
				}
				x++;
				SanObject result = response.getObj(x);
				SanObject errorInfo = result.getObj("ErrorInfo");
				int errorCode = errorInfo.getInt("ErrorCode");
				if (0 != errorCode) {
					int[] msgID = errorInfo.getIntArray("MessageId");
					String msg = String.format("ErrorCode: %d, Message: %d-%d", errorCode, msgID[0], msgID[1]);
					child.setError(new Throwable(msg));
					childError = true;
				} else {
					int[] ldevInfo = result.getIntArray("Id");
					// Id is read as {DKC, CU, LDEV}, the same layout createRMIObjects writes into
					// the request.
					long dn = BaseDeviceNumber.makeUniqueDN((short)ldevInfo[0],
							(short)ldevInfo[1], (short)ldevInfo[2]);
					vol.setCreatedDNStr(Long.toString(dn));
					try {
						// A failure to queue the format is only logged; the volume still gets its
						// DN and name.
						addFormatJob(rmiObj, ldevInfo[0], ldevInfo[1], ldevInfo[2]);
					} catch (RemoteException | SANRmiException e) {
						mLogger.log(Level.SEVERE, "Unable to format Volume " + dn, e);
					}
					// Collects the names applied later by doElementName.
					elementNames.add(getResourceNameRMIObject(helper, (short)ldevInfo[1], (short)ldevInfo[2], vol.getElementName()));
				}
			}
		}
	}

	/**
	 * Front end function that calls the CI create ldevs functions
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
			// The sub-list of ldevs from the sanrequest that we pass data to and log errors from
			SanList ldevs = null;
			// Used to track where we're at in the array in order to tell CI what LDEV we're looking at
			//  and to pull the error codes out of the right location
			int x = 0;
			Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while (iter.hasNext()) {
				AbstractJobImpl childJob = iter.next();
				if (!(childJob instanceof CreateModifyNormalVolume)) {
					// fail this subjob
					String msg = "Expected all elements of the list to contain instances of CreateModifyNormalVolume, however this job had a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				// x counts LDEVs added to the request, so this block runs while none has been
				// added yet.
				if (0 == x) {
					// If this is the first ldev being created, create a couple objects
					try {
						// Get the key/value object used for MNTcreate*
						generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, childJob.getClientIP());
						// Create the MNTcreateLdevs request
						sanrequest = sanRemote.newRequest(generalParam, "MNTcreateLdevs");
						// Get the list for where to store the ldev data
						ldevs = sanrequest.newList("Ldevs");
						if (null == ldevs) {
							throw new SanDataException("SanRequest.newList failed");
						}
					} catch (SanDataException | SanRmiException e) {
						Throwable t = e;
						while (null != t.getCause()) t = t.getCause();
						throw new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Error getting key/value objects", null, t);
					}
				} // end if it was the first one
				CreateModifyNormalVolume child = (CreateModifyNormalVolume)childJob;
				List<CreateNormalVolumeData> datas = child.getActionItem();
				// this can be used to correlate errors with a particular instance in future iterations
				childJob.setResultIndex(x);
				// Look up a CU/LDEV for every volume before adding any of them to the request
				List<short[]> cuLDevs = new ArrayList<short[]>();
				boolean noCULdev = false;
				for (CreateNormalVolumeData data : datas) {
					short[] cuLDev = getCULdev(rmiObj, data.getEmulationType());
					// -1 in either slot means no free CU/LDEV was found for this emulation type.
					// The whole child then fails and none of its volumes are added.
					if (-1 == cuLDev[0] || -1 == cuLDev[1]) {
						noCULdev = true;
						break;
					}
					cuLDevs.add(cuLDev);
				}
				if (noCULdev) {
					markAndRemoveChildJobWithError(iter, childJob, "Failed to find an available CU/LDEV");
					continue;
				}
				int v = 0;
				for (CreateNormalVolumeData data : datas) {
					short[] cuLDev = cuLDevs.get(v++);
					try {
						// add a new ldev to the list
						SanObject ldev = ldevs.addObj();
						ldev.putIntArray("Id", new int[] {0, cuLDev[0], cuLDev[1]});
						ChassisArrayGroup cag = data.getChassisArrayGroup();
						ldev.putIntArray("ParityGroupId", new int[] {cag.getFb4(), cag.getPg()});
						ldev.putInt("EmulationType", 625);
						long blockSize = cag.getBlockSize().longValue();
						long sizeInBytes = data.getSize();
						// Rounds up to a whole block. For example, 1000 bytes with 512-byte blocks
						// gives 1 block plus a remainder of 488, so 2 blocks. A block size of zero
						// would throw ArithmeticException.
						long numBlocks = sizeInBytes / blockSize;
						// round up to a whole block
						if (0 != sizeInBytes % blockSize) numBlocks++;
						mLogger.log(Level.FINE, "Converted {0} bytes to {1} blocks",
								new Object[] { sizeInBytes, numBlocks });
						ldev.putLong("Capacity", numBlocks);
						// x advances only for LDEVs actually added to the request, so a child's
						// result index equals the number of LDEVs added before it.
						x++;
					} catch (SanDataException e) {
						Throwable t = e;
						while (null != t.getCause()) t = t.getCause();
						throw new WBEMException(WBEMException.CIM_ERR_FAILED,
								"Error getting key/value object for LDEV", null, t);
					}
				}
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			// Give CIM the list of objects that this job is affecting
			setAffectedElements(affectedElements);
			// add the two required RMI objects to the queue
			ret.offer(generalParam);
			ret.offer(sanrequest);
		} catch (RemoteException re) {
			String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		return ret;
	}
	
	/**
	 * Step 1: create the ldevs
	 * @throws WBEMException 
	 */
	private void doCreateLDEVs() throws WBEMException {
		mLogger.log(Level.INFO, "Job {0} is now creating volume(s).",
				getJob().getInstanceID());
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
		RMIObjectCache rmiObj = device.getRMIObject();
		final SanRemote sanRemote;
		try {
			sanRemote = rmiObj.keyValueAPI_GetSanRemote();
		} catch (RemoteException|NotBoundException e) {
			Throwable t = e;
			while (null != t.getCause()) t = t.getCause();
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error getting SanRemote object", null, t);
		}
		// Get the objects that need to be passed to MNTcreateLdevs
		Queue<SanData> rmiObjects = createRMIObjects(rmiObj, sanRemote);

		//
		// Execute the change
		//
		SanResponse response = invoke(rmiObj, rmiObjects.poll(), 
				(SanRequest)rmiObjects.poll(), sanRemote);

		// At this point, all ldevs were processed
		try {
			// On failure, grab the message ID
			if (0 != response.errorCode()) {
				SanObject errorInfo = response.getObj("ErrorInfo");
				int[] message = errorInfo.getIntArray("MessageId");
				String msg = String.format("Creating LDEVs failed with code %d, message %d-%d", 
						response.errorCode(), message[0], message[1]);
				// This is not a SanDataException, so it passes the catch below and leaves
				// doCreateLDEVs.
				throw new WBEMException(msg);
			}
			// Put the current state/percentage done
			getHitachiJobServiceObject().updateServerJobPercentComplete(33, true);
			updateChildrenJobPercentComplete(25);

			// Check all of the ldevs in the response for individual errors
			checkIndividualLDEVs(rmiObj, response.getList("Ldevs"));
		} catch (SanDataException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(),
					null, e);
		}
	}
	
	/**
	 * Step 3: set the names of the new Volume
	 * @throws WBEMException
	 */
	private void doElementName() throws WBEMException {
		mLogger.log(Level.INFO, "Job {0} is now setting the volume name(s).",
				getJob().getInstanceID());
		getHitachiJobServiceObject().updateServerJobPercentComplete(99, true);
		updateChildrenJobPercentComplete(75);
		// Specify the element name for all of the newly created ldevs
		try {
			// Uses the elementNames gathered in checkIndividualLDEVs; only successfully created
			// LDEVs appear there.
			ElementNameData.changeElementNames(this, elementNames);
		} catch (Throwable e) {
			Throwable t = e;
			while (null != t.getCause()) t = t.getCause();
			mLogger.log(Level.WARNING, "Naming newly created volumes failed", t);
		}
	}

	/**
	 * Step 2: format the newly created Volumes
	 */
	private void doFormatJob() {
		mLogger.info("Job " + getJob().getInstanceID()
				+ " is now formatting created volume(s).");
		getHitachiJobServiceObject().updateServerJobPercentComplete(66, true);
		updateChildrenJobPercentComplete(50);

		// Format all of the new ldevs
		setItemQueue(formatJobs);
		try {
			apply(false);
		} catch (Throwable e) {
			Throwable t = e;
			while (null != t.getCause()) t = t.getCause();
			mLogger.log(Level.WARNING, "Formatting newly created volumes failed", t);
		}
	}

	/*
	 * Main entry point for CoalescedCreateModifyNormalVolume
	 * 
	 * It creates the job as well as all of its children
	 */
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		// Populate items that we're going to use
		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();
		mLogger.log(Level.INFO, "CoalescedJob {0} starting",
				getJob().getInstanceID());
		// Mark this job as being started
		markServerJobStarted(0);

		// execute all of the steps
		doCreateLDEVs();
		// Only doCreateLDEVs throws; the format and naming steps catch and log their own failures.
		doFormatJob();
		doElementName();

		// Reached only if doCreateLDEVs did not throw; there is no finally block here.
		markServerJobDone();
	}
	// end executeJob
}
