/*
 * Runs one batched snapshot creation for a group of child replica-creation jobs on a single
 * storage device, using the device's remote object cache. executeJob drives three phases in a
 * fixed order. First, createSetQSPairInfoINObjectSetPair picks an S-Vol, MU number and pool for
 * each child and sends one create-pair request. Next, createSetQSPairInfoINObjectSplitPair polls
 * until the pairs reach PAIR and sends one split request. Last, validateSplitPairs polls until
 * they reach PSUS and collects the names that changeSVolNames applies. A Hashtable from child job
 * instance ID to S-Vol, filled in the first phase, carries each job's choice into the later
 * phases. A child that fails a check is marked with an error through
 * markAndRemoveChildJobWithError, and every later phase re-reads the child list with
 * getAbstractJobImpls.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo;
import com.elbelio.smi.common.SnapshotRestriction;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.common.VolumeTypeEnum;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain2;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class is responsible for creating multiple snapshot replicas after a job has gone through coalescence.
 */
public class CoalescedCreateElementReplica extends Coalescable {
	/**
	 * Holds the P-Vol, S-Vol, MU number and pool ID read back from the backend's snapshot info for
	 * one pair. The split phase builds its request details from these values, and
	 * validateSplitPairs uses their presence as proof that a pair reached PSUS.
	 */
	private class PairVals {

		DeviceNumber mDNPVol;
		DeviceNumber mDNSVol;
		short mMUNum;
		short mPoolID;

		public PairVals(DeviceNumber pDNPVol, DeviceNumber pDNSVol, short pMUNum, short pPoolID) {
			mDNPVol = pDNPVol;
			mDNSVol = pDNSVol;
			mMUNum = pMUNum;
			mPoolID = pPoolID;
		}

		public DeviceNumber getDNPVol() {
			return mDNPVol;
		}

		public DeviceNumber getDNSVol() {
			return mDNSVol;
		}

		public short getMUNum() {
			return mMUNum;
		}

		public short getPoolID() {
			return mPoolID;
		}
	}

	/**
	 * Both restriction lists are static, so every instance shares them whatever its serial number.
	 * Each stays null until getRestrictionData gets a non-null restriction string from the device
	 * and parses it.
	 */
	private static List<SnapshotRestriction> usableSVols = null;
	private static List<SnapshotRestriction> usableSnapshotPools = null;
	/**
	 * Exclusive upper bound for the MU number search in getMUNumber, which tries the values 0 to
	 * 1023.
	 */
	private static final short maxMU = 1024;
	/**
	 * Minimum gap in milliseconds between rounds of per-S-Vol info logging in both polling loops;
	 * the first round always logs.
	 */
	final long LOG_WAIT_TIME = 10000;
	/**
	 * Filled by validateSplitPairs with one naming object per child whose split was confirmed,
	 * then read by changeSVolNames at the end of executeJob.
	 */
	final List<Robj_interface_RJiResourceName> elementNames;

	/**
	 * The restriction data is fetched whenever either static list is still null. A device that
	 * returns no restriction string therefore causes a fresh fetch each time an instance is built.
	 */
	protected CoalescedCreateElementReplica(String serialNumber) {
		super(serialNumber);
		if ((null == usableSnapshotPools) || (null == usableSVols)) {
			getRestrictionData();
		}
		elementNames = new ArrayList<Robj_interface_RJiResourceName>();
	}

	/**
	 * Sends all collected names in one call. Any Throwable is caught, so a naming failure leaves
	 * the job's outcome unchanged and only logs a warning.
	 */
	private void changeSVolNames() throws WBEMException {
		mLogger.log(Level.INFO, "Job {0} is now setting the replica name(s).", getJob().getInstanceID());
		try {
			ElementNameData.changeElementNames(this, elementNames);
		} catch (Throwable e) {
			// RMI classes tend to wrap exceptions a lot.
			// If the name cannot be changed the job is still not failed; the root cause is only logged.
			Throwable t;
			// Walks the cause chain to its deepest element. For example, an exception wrapping a
			// SANRmiException that wraps X logs X.
			for (t = e; null != t.getCause(); t = t.getCause()) {
				// not doing anything here - the for loop is just going down the
				// loop to find the root exception
			}
			mLogger.log(Level.WARNING, "Naming newly created replica(s) failed", t);
		}
	}

	/**
	 * Gives each child job an unpaired S-Vol of the P-Vol's size, a free MU number and a pool,
	 * then builds one create-pair detail per child. For every child that succeeds, the job
	 * instance ID to S-Vol entry is written into the caller's hash. Throws WBEMException if no
	 * child produced a detail.
	 */
	private Robj_interface_MRCFsetQSPairInfo2_IN createSetQSPairInfoINObjectSetPair(Hashtable<String, DeviceNumber> sVolDNStringHash) throws WBEMException {
		// hash is keyed off job id and item is svolDN to use
		Robj_interface_MRCFsetQSPairInfo2_IN ret = null;

		// Holds the S-Vols already chosen in this call. The candidate list is fetched only once,
		// so this set is the only thing that stops getSVol from returning the same volume to two
		// children.
		Set<String> assignedSVolIDs = new HashSet<String>();
		// Maps each P-Vol DN string to the MU numbers handed out in this batch, so two children on
		// the same P-Vol get different MU numbers.
		Hashtable<String, Set<Short>> assignedMUHash = new Hashtable<String, Set<Short>>();
		try {
			CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			// The candidate S-Vols are fetched into the callback list once, before the loop, and
			// that list is read for every child.
			DeviceNumber.getDNs(rmiObj, callback, (short) -1, false, VolumeTypeEnum.QSVVOL);
			List<DeviceNumber> qsVolDNList = callback.getReturnValue();
			callback = null;
			ArrayList<Robj_interface_MRCFsetQSPairDetail2> pairDetailList = new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();
			List<AbstractJobImpl> childJobs = getAbstractJobImpls();
			Iterator<AbstractJobImpl> iter = childJobs.iterator();
			// Counts only the children whose detail was added, so setResultIndex gives each child
			// its position in the request. If jobs A, B and C are processed and B fails, A gets 0
			// and C gets 1.
			int x = 0;
			while (iter.hasNext()) {
				AbstractJobImpl childJob = iter.next();
				// childJob should be an instance of CreateElementReplica
				if (!(childJob instanceof CreateElementReplica)) {
					// mark the job as having error and then continue
					String msg = "Expected all elements of the list to contain instances of CreateElementReplica, "
							+ ", however; job "
							+ ((null != childJob.getJob()) ? childJob.getJob().getInstanceID() : "UNKNOWN")
							+ " supplied a " + childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}
				CreateElementReplica child = (CreateElementReplica) childJob;
				// The child's action item must be a DeviceNumber, since it is used as the P-Vol;
				// any other type makes this cast throw ClassCastException.
				DeviceNumber dnPVol = (DeviceNumber) child.getActionItem();
				DeviceNumber dnSVol = null;
				// sVols are assigned one at a time so that no two jobs get the same sVol
				synchronized (assignedSVolIDs) {
					dnSVol = getSVol(dnPVol, child.getTargetGoal(), qsVolDNList, assignedSVolIDs, child.getHandle());
					if (null == dnSVol) {
						String msg = "Could not find available snapshot V-Vol which  meets all the required conditions for P-Vol: " + dnPVol.getDNAsString();
						markAndRemoveChildJobWithError(iter, childJob, msg);
						continue;
					}
					// The ID is recorded right away so later children in this loop skip this
					// S-Vol.
					assignedSVolIDs.add(dnSVol.getDNAsString());
					mLogger.log(Level.INFO, "Job {0} w/ pVol {1} using {2} as sVol", new Object[]{childJob.getJob().getInstanceID(), dnPVol.getDn(), dnSVol.getDn()});
					// The chosen S-Vol is published as the child's affected element before the
					// pool step runs.
					setChildAffectedElement(childJob, dnSVol);
				}
				// got here therefore we have a target sVol and will continue with generating the Detail obj
				Robj_interface_MRCFsetQSPairDetail2 setPairDetail =
						(Robj_interface_MRCFsetQSPairDetail2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);
				// The create request uses command kind 1 and option 0. The split request later
				// sends the same pair kind and snapshot kind with command kind 2 and option 2.
				setPairDetail.setRobjPVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, dnPVol));
				Robj_interface_RJiLDEVIndex sVol = ProviderLibs.getRJiLDEVIndex(rmiObj, dnSVol);
				setPairDetail.setRobjSVolIndex(sVol);
				setPairDetail.setSCmdKind((short) 1);
				setPairDetail.setSPairKind((short) 0);
				setPairDetail.setSSnapshotKind((short) 1);			// snapShot kind
				setPairDetail.setSCmdOpt((short) 0);
				// The per-P-Vol MU set is created on first use and then shared by later children
				// with the same P-Vol.
				Set<Short> assignedMUSet = assignedMUHash.get(dnPVol.getDNAsString());
				if (null == assignedMUSet) {
					assignedMUSet = new HashSet<Short>();
					assignedMUHash.put(dnPVol.getDNAsString(), assignedMUSet);
				}
				short muNum = getMUNumber(setPairDetail.getSSnapshotKind(), dnPVol.getDNAsString(), assignedMUSet);			// snapshot kind
				setPairDetail.setSMuNum(muNum);
				// setPoolID reads getSSnapshotKind to choose a matching pool kind, so the snapshot
				// kind must be set before this call.
				if (!setPoolID(rmiObj, dnPVol, setPairDetail)) {
					String msg = "Could not find available pool ID";
					markAndRemoveChildJobWithError(iter, childJob, "Could not find available pool ID");
					// The S-Vol is returned to the pool of choices so later children can use it.
					// The MU number stays in assignedMUSet.
					assignedSVolIDs.remove(dnSVol.getDNAsString());
					continue;
				}
				pairDetailList.add(setPairDetail);
				String jobID = childJob.getJob().getInstanceID();
				mLogger.log(Level.FINE, "Placing sVol {0} in hash with ID {1}", new Object[]{dnSVol.getDn(), jobID});
				// The job instance ID is the key the split and validation phases use to find this
				// child's S-Vol.
				sVolDNStringHash.put(jobID, dnSVol);
				child.setResultIndex(x++);
			}
			// after going through the loop, if there are detail objects then build the request
			if (!pairDetailList.isEmpty()) {
				//now build the qsPairMain
				Robj_interface_MRCFsetQSPairDetail2[] pairDetailArray = pairDetailList.toArray(new Robj_interface_MRCFsetQSPairDetail2[pairDetailList.size()]);
				Robj_interface_MRCFsetQSPairMain2 qsPairMain =
						(Robj_interface_MRCFsetQSPairMain2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
				qsPairMain.setQSPairDetail2(pairDetailArray);
				// The pair count sent to the backend equals the number of details in the array.
				qsPairMain.setIPairNum(pairDetailArray.length);
				// and finally create the Info_IN object
				ret = (Robj_interface_MRCFsetQSPairInfo2_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
				ret.setQSPairMain2(qsPairMain);
			}
		} catch (SANRmiException sre) {
			String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
			mLogger.log(Level.SEVERE, msg, sre);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
		} catch (RemoteException re) {
			String msg = "Remote Exception with backend: " + re;
			mLogger.log(Level.SEVERE, msg, re);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
		// ret stays null when the child list was empty or every child was removed, so nothing is
		// sent.
		if (null == ret) {
			String msg = "CoalescedCreateElementReplica.createSetQSPairInfoINObjectSetPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_IN object with any of the specified P-Vols";
			mLogger.log(Level.SEVERE, "CoalescedCreateElementReplica.createSetQSPairInfoINObjectSetPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_IN object with any of the specified P-Vols");
			throw new WBEMException("CoalescedCreateElementReplica.createSetQSPairInfoINObjectSetPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_IN object with any of the specified P-Vols");
		}
		return ret;
	}

	/**
	 * For each child whose S-Vol is in the hash, polls the backend until the pair reports PAIR,
	 * then builds one split detail from the values read back. Children whose S-Vol is missing, has
	 * the wrong attribute, has an unexpected status or stays in COPY past the deadline are failed.
	 * Throws WBEMException if no split detail could be built.
	 */
	private Robj_interface_MRCFsetQSPairInfo2_IN createSetQSPairInfoINObjectSplitPair(Hashtable<String, DeviceNumber> sVolDNHash) throws WBEMException {
		Robj_interface_MRCFsetQSPairInfo2_IN ret = null;
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		ArrayList<DeviceNumber> sVolDNList = new ArrayList<DeviceNumber>();
		List<AbstractJobImpl> childJobs = getAbstractJobImpls();
		Iterator<AbstractJobImpl> iter = childJobs.iterator();
		// Maps S-Vol DN strings to the child job's hashCode. The polling results identify only the
		// S-Vol, so this map is how a failure is traced back to a child, which is later found
		// again by comparing hashCode values.
		Hashtable<String, Integer> childJobBySVolHash = new Hashtable<String, Integer>();
		Hashtable<Integer, DeviceNumber> sVolByChildJobHash = new Hashtable<Integer, DeviceNumber>();
		while (iter.hasNext()) {
			AbstractJobImpl childJob = iter.next();
			String jobID = childJob.getJob().getInstanceID();
			DeviceNumber sVolDN = sVolDNHash.get(jobID);
			if (null == sVolDN) {
				String msg = "Could locate sVol in hash using key " + jobID + ", hash: " + sVolDNHash;
				markAndRemoveChildJobWithError(iter, childJob, msg);
				continue;
			}

			childJobBySVolHash.put(sVolDN.getDNAsString(), childJob.hashCode());
			sVolByChildJobHash.put(childJob.hashCode(), sVolDN);

			sVolDNList.add(sVolDN);
		}
		// poll the snapshot information until the pair status value is PAIR(0x0220),
		// then continue to the split step. Polling is aborted after a fixed timeout.
		if (!sVolDNList.isEmpty()) {
			final long WAIT_TIME = 1800000;				// 30 minutes
			long startTime = System.currentTimeMillis();
			// One deadline, 30 minutes from the first poll, covers all S-Vols in this phase.
			long END_WAIT_TIME = startTime + WAIT_TIME;
			List<PairVals> pairValList = new ArrayList<PairVals>();
			Hashtable<Integer, String> badJobHash = new Hashtable<Integer, String>();
			long logStartTime = System.currentTimeMillis();
			boolean logInfo = true;
			boolean done;
			do {
				done = true;
				// Each round asks only for the S-Vols not yet resolved, because resolved ones are
				// removed from sVolDNList below.
				SnapshotInfo[] snapshotInfos = SnapshotInfo.getSnapshotInfo(sVolDNList, true);
				// If the backend returns fewer entries than requested, the whole round is repeated
				// without judging any S-Vol until the deadline has passed.
				if (snapshotInfos.length < sVolDNList.size() && System.currentTimeMillis() <= END_WAIT_TIME) {
					done = false;
				} else {
					// Each result is sorted into one of four cases. An attribute other than 0x02
					// is a failure. PAIR means the pair values are recorded. COPY means the S-Vol
					// is polled again until the deadline. Any other status is a failure. In every
					// case except COPY before the deadline, the S-Vol leaves the poll list.
					for (SnapshotInfo snapshotInfo : snapshotInfos) {
						DeviceNumber sVolDN = snapshotInfo.getSVol();
						String sVolDNString = sVolDN.getDNAsString();
						if (logInfo) {
							mLogger.info("createSetQSPairInfoINObjectSplitPair: pair status of sVol \"" + sVolDNString + "\" is "
									+ Integer.toHexString(snapshotInfo.getPairStatus()));
						}
						if (snapshotInfo.getSVolAtrb() != 0x02) {
							String errorMsg = "The VolAtrb value on the snapshotInfo for this SVol "
									+ "(DN ID:" + sVolDNString + ") should be 0x02 but it is = " + Integer.toHexString(snapshotInfo.getSVolAtrb());
							// The returned S-Vol must be one that was requested. Otherwise the
							// lookup yields null, and Hashtable.put rejects a null key with
							// NullPointerException.
							badJobHash.put(childJobBySVolHash.get(sVolDNString), errorMsg);
							sVolDNList.remove(sVolDN);
						} else if (snapshotInfo.getPairStatus() == 0x0220) {
							// store the pair information and stop polling this sVol; it is split afterwards
							mLogger.info("createSetQSPairInfoINObjectSplitPair: pair status of S-VOL \""
									+ sVolDNString + "\" is now " + "PAIR(0x0220).");
							PairVals pairVals = new PairVals(snapshotInfo.getPVol(), sVolDN, snapshotInfo.getMuNum(), snapshotInfo.getPoolID());
							pairValList.add(pairVals);
							sVolDNList.remove(sVolDN);
						} else if (snapshotInfo.getPairStatus() == 0x0210) {
							if (logInfo) {
								mLogger.info("createSetQSPairInfoINObjectSplitPair: waiting for pair status of S-VOL \""
										+ sVolDNString + "\" to " + "change from COPY(0x0210) to PAIR(0x0220). " + "pair status is: " + Integer.toHexString(snapshotInfo.getPairStatus()));
							}
							long now = System.currentTimeMillis();
							if (now > END_WAIT_TIME) {
								String errorMsg = "Waited " + WAIT_TIME + " Milliseconds for the pair status of SVol " + sVolDNString
										+ " to change from PAIR(0x0220) to " + "PSUS(0x0230) but it didn't change.  "
										+ "Marking this job as Failed (4)";
								badJobHash.put(childJobBySVolHash.get(sVolDNString), errorMsg);
								sVolDNList.remove(sVolDN);
							} else {
								done = false;
							}
						} else {
							String errorMsg = "The pair status value on the getQSPairLdev for this SVol "
									+ "(DN ID:" + sVolDNString + ") should be either 0x0210(COPY) or "
									+ "0x0220(Pair) but it is = " + Integer.toHexString(snapshotInfo.getPairStatus());
							badJobHash.put(childJobBySVolHash.get(sVolDNString), errorMsg);
							sVolDNList.remove(sVolDN);
						}
					}
					// nothing left to poll so set the flag to done so it doesn't continue looping in the do...while loop
					if (sVolDNList.isEmpty()) {
						done = true;
					}
					if (!done) {
						long currentLogTime = System.currentTimeMillis();
						// Throttles the per-S-Vol logs. With rounds at 0 s, 4 s and 12 s, the
						// first and third rounds log and the second does not.
						if (currentLogTime - logStartTime > LOG_WAIT_TIME) {
							logStartTime = currentLogTime;
							logInfo = true;
						} else {
							logInfo = false;
						}
					}
				}
			} while (!done);

			// go through and mark the job as bad if any spot in the above loop detected a problem so that fewer actions get executed down the line
			if (!badJobHash.isEmpty()) {
				// The child list is re-read and failed children are matched by hashCode to the
				// messages gathered while polling.
				childJobs = getAbstractJobImpls();
				iter = childJobs.iterator();
				while (iter.hasNext()) {
					AbstractJobImpl childJob = iter.next();
					String msg = badJobHash.get(childJob.hashCode());
					if (null != msg) {
						markAndRemoveChildJobWithError(iter, childJob, msg);
					}
				}
			}

			// The MU number and pool ID for the split come from the backend's snapshot info in
			// PAIR state, not from the values chosen in the create phase.
			if (!pairValList.isEmpty()) {
				// at the end build the split pair command
				ArrayList<Robj_interface_MRCFsetQSPairDetail2> pairDetailList = new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();
				try {
					for (PairVals pairVal : pairValList) {
						Robj_interface_MRCFsetQSPairDetail2 setPairDetail =
								(Robj_interface_MRCFsetQSPairDetail2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);
						setPairDetail.setRobjPVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, pairVal.getDNPVol()));
						setPairDetail.setRobjSVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, pairVal.getDNSVol()));
						setPairDetail.setSCmdKind((short) 2);
						setPairDetail.setSPairKind((short) 0);
						setPairDetail.setSMuNum(pairVal.getMUNum());
						setPairDetail.setSPoolId(pairVal.getPoolID());
						setPairDetail.setSSnapshotKind((short) 1);			// snapShot kind
						setPairDetail.setSCmdOpt((short) 2);
						pairDetailList.add(setPairDetail);
					}
					// now that the detail array is set up build the request
					if (!pairDetailList.isEmpty()) {
						Robj_interface_MRCFsetQSPairDetail2[] pairDetailArray = pairDetailList.toArray(new Robj_interface_MRCFsetQSPairDetail2[pairDetailList.size()]);
						Robj_interface_MRCFsetQSPairMain2 qsPairMain =
								(Robj_interface_MRCFsetQSPairMain2) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
						qsPairMain.setQSPairDetail2(pairDetailArray);
						qsPairMain.setIPairNum(pairDetailArray.length);
						ret = (Robj_interface_MRCFsetQSPairInfo2_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
						ret.setQSPairMain2(qsPairMain);
					}
				} catch (SANRmiException sre) {
					String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
					mLogger.log(Level.SEVERE, msg, sre);
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
				} catch (RemoteException re) {
					String msg = "Remote Exception with backend: " + re;
					mLogger.log(Level.SEVERE, msg, re);
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
				}
			}	// end if statement checking if the pairValList is empty and setting it up to send to the backend
		}//end if statement checking if the sVolDNList is empty
		// No split request is possible when every child failed during polling or the hash matched
		// no child.
		if (null == ret) {
			String msg = "CoalescedCreateElementReplica.createSetQSPairInfoINObjectSplitPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_INobject with any of the specified P-Vols";
			mLogger.log(Level.SEVERE, "CoalescedCreateElementReplica.createSetQSPairInfoINObjectSplitPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_INobject with any of the specified P-Vols");
			throw new WBEMException("CoalescedCreateElementReplica.createSetQSPairInfoINObjectSplitPair: Could not create valid "
					+ "Robj_interface_MRCFsetQSPairInfo_INobject with any of the specified P-Vols");
		}
		return ret;
	}

	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException {
		// The child jobs must be stored before any phase runs, because every helper reads them
		// back through getAbstractJobImpls.
		setAbstractJobImpls(abstractItems);
		createConcreteJobFromAbstractJobs();
		mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
		markServerJobStarted(10);
		Hashtable<String, DeviceNumber> sVolDNHash = new Hashtable<String, DeviceNumber>();
		// Steps: create the pairs, split them, validate the split, set the names, complete
		Robj_interface_MRCFsetQSPairInfo2_IN rmiPairInfoIN = createSetQSPairInfoINObjectSetPair(sVolDNHash);
		Queue<Robj_interface_MRCFsetQSPairInfo2_IN> rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
		rmiAction.add(rmiPairInfoIN);
		// Each phase queues exactly one request, and apply2 sends it. The typed reply is then read
		// back through getResult.
		setItemQueue(rmiAction);
		apply2(false);
		Robj_interface_MRCFsetQSPairInfo2_OUT pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();
		Robj_interface_MRCFsetQSPairMain2 pairMain = pairInfoOut.getQSPairMain2();
		// A nonzero result aborts the whole batch before any split is attempted.
		if (pairMain.getIResult() != 0) {
			throw new WBEMException("Result from apply2 method was: " + pairMain.getIResult()
					+ " when creating snapshot pairs " + " but a value of 0 was expected");
		}
		getHitachiJobServiceObject().updateServerJobPercentComplete(50, true);
		updateChildrenJobPercentComplete(50);

		// pairs are created, now split them
		rmiPairInfoIN = createSetQSPairInfoINObjectSplitPair(sVolDNHash);
		rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo2_IN>();
		rmiAction.add(rmiPairInfoIN);
		setItemQueue(rmiAction);
		apply2(false);
		pairInfoOut = (Robj_interface_MRCFsetQSPairInfo2_OUT) getResult();
		pairMain = pairInfoOut.getQSPairMain2();
		if (pairMain.getIResult() != 0) {
			throw new WBEMException("Result from apply2 method was: " + pairMain.getIResult()
					+ " when splitting pairs but a " + "value of 0 was expected");
		}
		getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
		updateChildrenJobPercentComplete(75);
		// action here to verify that there isn't an error
		validateSplitPairs(sVolDNHash);

		// The step notification is sent before renaming, and a renaming failure does not undo the
		// completion that follows.
		doStepCompleteNotification(HitachiJobCallbackIF2.StepCompleted.AFTER_STEP_1);
		changeSVolNames();
		markServerJobDone();
	}

	/**
	 * Returns the lowest MU number from 0 to 1023 that the backend does not report as used on this
	 * P-Vol and that this batch has not already assigned, and adds it to assignedMUSet. For
	 * example, used {0, 1} and assigned {2} gives 3. If every value is taken, the loop finds none
	 * and 0 is returned without being added.
	 */
	private short getMUNumber(short pairKind, String pvolDNString, Set<Short> assignedMUSet) throws WBEMException {
		short ret = 0;
		CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
		SnapshotInfo.getSnapshotInfo(RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject(), callback, pvolDNString, false);
		Set<Short> usedMUset = new HashSet<Short>();
		Queue<SnapshotInfo> snapshotList = callback.getReturnValue();
		callback = null;
		SnapshotInfo snapshotInfo;
		while (null != (snapshotInfo = snapshotList.poll())) {
			usedMUset.add(snapshotInfo.getMuNum());
		}
		for (short i = 0; i < maxMU; i++) {
			Short shortVal = new Short(i);
			// MU numbers already handed out in this job are skipped as well, since their
			// pairs may not be reported by the backend yet
			if (!usedMUset.contains(shortVal) && !assignedMUSet.contains(shortVal)) {
				ret = i;
				assignedMUSet.add(shortVal);
				break;
			}
		}
		return ret;
	}

	/**
	 * Fetches and parses the device's restricted V-Vol and pool strings, filling only the lists
	 * that are still null. On a WBEMException it only logs, so the lists stay null and a later
	 * constructor tries again.
	 */
	private synchronized void getRestrictionData() {
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
			if (null == usableSVols) {
				String temp = rmiObj.getSMISDeviceRestrictedVVolForSnapshot();
				if (null != temp) {
					usableSVols = SnapshotRestriction.parseLDEVStr(temp);
				}
			}
			if (null == usableSnapshotPools) {
				String temp = rmiObj.getSMISDeviceRestrictedPoolString();
				if (null != temp) {
					usableSnapshotPools = SnapshotRestriction.parsePoolIDStr(temp);
				}
			}
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Unexpected exception getting Snapshot restriction information", e);
		}
	}

	/**
	 * Scans the candidates in list order and returns the first one that has paths, has the same KB
	 * size as the P-Vol, is not in the ignore set, is reported unpaired, matches the target goal
	 * and is allowed by the restrictions. A restricted or goal-mismatched candidate is logged and
	 * the scan moves on. A null P-Vol or no match gives null.
	 */
	private DeviceNumber getSVol(DeviceNumber pVolDN, CIMObjectPath targetGoal, List<DeviceNumber> qsVolDNList, Set<String> ignoreDNNumbers, ProviderHandle providerHandle) throws WBEMException {
		DeviceNumber ret = null;
		if (null != pVolDN) {
			for (DeviceNumber dn : qsVolDNList) {
				if (
						(dn.hasPaths())
						&&
						(dn.getNumOfKBytes() == pVolDN.getNumOfKBytes())
						&&
						((null == ignoreDNNumbers) || (!ignoreDNNumbers.contains(dn.getDNAsString())))
						&&
						(SnapshotInfo.isUnpairedSVol(dn))){
					
					if(ProviderLibs.checkSettingGoal(targetGoal, dn, providerHandle)){
						// use the first volume that is not excluded by the snapshot restrictions
						boolean ok2Use = SnapshotRestriction.valid2UseSnapshot(usableSVols, dn.getDn());
						if (ok2Use){
							ret = dn;
							break;
						}
						mLogger.log(Level.INFO, "Target volume with ID {0} is restricted", new Object[]{dn.getDNAsString()});
					} else {
						mLogger.log(Level.INFO, "Target volume with ID {0} does not match the passed in goal {1}", new Object[]{dn.getDNAsString(), targetGoal});
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Always sets a one-element array on the child. The element stays null when sVal is null or
	 * when the object path cannot be generated.
	 */
	private void setChildAffectedElement(AbstractJobImpl childJob, DeviceNumber sVal) {
		CIMObjectPath[] affectedElements = new CIMObjectPath[1];
		if (null != sVal) {
			try {
				StorageVolumeInstrumentation svi = (StorageVolumeInstrumentation) BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
				CIMObjectPath opSyncedElement = svi.generateObjectPath(getOwningElement(), sVal);
				affectedElements[0] = opSyncedElement;
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Failed to generate objectpath for StorageVolume with a DeviceID of: {0}. Cannot set affected element for job {1}.",
						new Object[]{sVal.getDNAsString(), ((null != childJob.getJob()) ? childJob.getJob().getInstanceID() : "UNKNOWN")});
			}
		}
		childJob.setAffectedElements(affectedElements);
	}

	/**
	 * Sets the pool ID on the detail and returns true, or returns false if no pool fits. It first
	 * reuses the pool of one of the P-Vol's existing snapshots, taking the first with pool kind 8
	 * that the restrictions allow. If that fails, it falls back to the allowed pool with the most
	 * free space whose kind matches the snapshot kind: kind 0 needs pool kind 1, and kind 1 needs
	 * pool kind 8.
	 */
	private boolean setPoolID(RMIObjectCache rmiObj, DeviceNumber dnPVol, Robj_interface_MRCFsetQSPairDetail2 setPairDetail) {
		Short poolID = null;
		boolean ret = false;

		try {
			CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
			SnapshotInfo.getSnapshotInfo(rmiObj, callback, (short) -1, dnPVol, false);
			Queue<SnapshotInfo> infos = callback.getReturnValue();
			callback = null;
			SnapshotInfo snapshotInfo;
			// The scan stops as soon as a usable pool ID is found.
			while (null == poolID && null != (snapshotInfo = infos.poll())) {
				ThinPool tp = ThinPool.find(rmiObj, snapshotInfo.getPoolID(), ThinPool.ThinPoolType.AOU);
				if (null == tp) {
					mLogger.log(Level.INFO, "Can not find pool with ID {0}", snapshotInfo.getPoolID());
					// A snapshot pool that cannot be found ends the whole scan, not just this
					// entry, and the fallback search runs.
					break;
				}

				if (8 == tp.getByPoolKind()) {
					short tPoolID = snapshotInfo.getPoolID();
					boolean ok2Use = SnapshotRestriction.valid2UseSnapshotPool(usableSnapshotPools, tPoolID);
					if (ok2Use) {
						poolID = tPoolID;
					}
				}
			}
			infos = null;
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Caught WBEMException retrieving SnapshotInfo object for pVol with DN of " + dnPVol.getDNAsString(), we);
		}

		if (null == poolID) {
			try {
				// pick the usable pool with the most available space
				CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
				ThinPool.getThinPools(rmiObj, callback, (short) -1, false);
				Queue<ThinPool> poolList = callback.getReturnValue();
				callback = null;
				long largestAvailPoolSpace = 0;
				ThinPool pool;
				while (null != (pool = poolList.poll())) {
					short tPoolID = pool.getPoolID();
					if ((SnapshotRestriction.valid2UseSnapshotPool(usableSnapshotPools, tPoolID))
							&& ((0 == setPairDetail.getSSnapshotKind() && 1 == pool.getByPoolKind())
							|| (1 == setPairDetail.getSSnapshotKind() && 8 == pool.getByPoolKind()))) {
						// Free space is capacity minus used. With pool A at 100 capacity and 40
						// used (60 free) and pool B at 200 and 150 used (50 free), A wins. The
						// strict comparison keeps the first of equal pools and never picks a pool
						// with zero free space.
						Long availSpace = pool.getPoolCapa() - pool.getPoolUsed();
						if (availSpace > largestAvailPoolSpace) {
							largestAvailPoolSpace = availSpace;
							poolID = tPoolID;
							ret = true;
						}
					}
				}
			} catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Caught WBEMException trying to get Snapshot pools: " + e.getMessage(), e);
			}
		} else {
			mLogger.log(Level.INFO, "Using pool ID {0} of an existing snapshot", poolID);
			ret = true;
		}


		// The pool ID is written to the detail only when both the flag and the ID agree; otherwise
		// false is returned.
		if (ret && null != poolID) {
			setPairDetail.setSPoolId(poolID);
		} else {
			mLogger.log(Level.SEVERE, "Function indicates it found a poolID but it is null");
			ret = false;
		}

		return ret;
	}

	/**
	 * Polls the S-Vol of each remaining child until the pair reports PSUS. The deadline, attribute
	 * check and failure handling match the split phase, except that PAIR is now the status to wait
	 * on. Children whose split is confirmed get a naming object in elementNames; the others are
	 * failed.
	 */
	private void validateSplitPairs(Hashtable<String, DeviceNumber> sVolLDevHash) throws WBEMException {
		// gather the sVols of all child jobs and then go through a validate block
		ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
		List<AbstractJobImpl> childJobs = getAbstractJobImpls();
		Hashtable<String, Integer> childJobBySVolHash = new Hashtable<String, Integer>();
		Hashtable<Integer, DeviceNumber> sVolByChildJobHash = new Hashtable<Integer, DeviceNumber>();
		// The device serial number must parse as an int, or this throws NumberFormatException.
		SetResourceNameHelper helper = new SetResourceNameHelper(Integer.parseInt(getDeviceSerialNumber()));
		Iterator<AbstractJobImpl> iter = childJobs.iterator();
		while (iter.hasNext()) {
			AbstractJobImpl childJob = iter.next();
			String jobID = childJob.getJob().getInstanceID();
			DeviceNumber dnSVol = sVolLDevHash.get(jobID);
			if (null == dnSVol) {
				String msg = "Could not find sVol in hash with key " + jobID + ", hash: " + sVolLDevHash;
				markAndRemoveChildJobWithError(iter, childJob, msg);
				continue;
			}
			String sVolDNString = dnSVol.getDNAsString();
			childJobBySVolHash.put(sVolDNString, childJob.hashCode());
			sVolByChildJobHash.put(childJob.hashCode(), dnSVol);
			sVolList.add(dnSVol);
		}

		// now start the validation
		if (!sVolList.isEmpty()) {
			final long WAIT_TIME = 1800000;				// 30 minutes
			long startTime = System.currentTimeMillis();
			long END_WAIT_TIME = startTime + WAIT_TIME;

			Hashtable<String, PairVals> pairValsHash = new Hashtable<String, PairVals>();
			Hashtable<Integer, String> badJobHash = new Hashtable<Integer, String>();
			mLogger.info("validateSplitPairs");
			long logStartTime = System.currentTimeMillis();
			boolean logInfo = true;
			boolean done;
			do {
				done = true;
				SnapshotInfo[] snapshotInfos = SnapshotInfo.getSnapshotInfo(sVolList, true);
				// As in the split phase, a short reply causes the whole round to be retried until
				// the deadline, without judging any S-Vol.
				if (snapshotInfos.length < sVolList.size() && System.currentTimeMillis() <= END_WAIT_TIME) {
					done = false;
				} else {
					for (SnapshotInfo snapshotInfo : snapshotInfos) {
						DeviceNumber pVol = snapshotInfo.getPVol();
						DeviceNumber sVol = snapshotInfo.getSVol();
						String sVolDNNumber = sVol.getDNAsString();
						if (logInfo) {
							mLogger.info("validateSplitPairs: pair status of sVol \""
									+ sVolDNNumber + "\" is " + Integer.toHexString(snapshotInfo.getPairStatus()));
						}
						if (snapshotInfo.getSVolAtrb() != 0x02) {
							String errorMsg = "The VolAtrb value on the getQSPairLdev for this SVol "
									+ "(DN ID:" + sVolDNNumber + ") should be 0x02 but it is = " + Integer.toHexString(snapshotInfo.getSVolAtrb());
							badJobHash.put(childJobBySVolHash.get(sVolDNNumber), errorMsg);
							sVolList.remove(sVol);
						} else if (snapshotInfo.getPairStatus() == 0x0230) {
							// add PairVals to the hashTable
							mLogger.info("The pair status value of sVol "
									+ "(DN ID:" + sVolDNNumber + ") is now PSUS(0x0230).");
							PairVals pairVals = new PairVals(pVol, sVol, snapshotInfo.getMuNum(), snapshotInfo.getPoolID());
							// Keyed by S-Vol DN string, so the naming step below can check that a
							// child's S-Vol reached PSUS.
							pairValsHash.put(sVolDNNumber, pairVals);
							sVolList.remove(sVol);
						} else if (snapshotInfo.getPairStatus() == 0x0220) {
							if (logInfo) {
								mLogger.info("validateSplitPairs: waiting for pair status of S-VOL \""
										+ sVolDNNumber + "\" to "
										+ " change from PAIR(0x0220) to PSUS(0x0230). " + "pair status is: " + Integer.toHexString(snapshotInfo.getPairStatus()));
							}
							long now = System.currentTimeMillis();
							if (now > END_WAIT_TIME) {
								String errorMsg = "Waited " + WAIT_TIME + " Milliseconds for the pair status of SVol " + sVolDNNumber
										+ " to change from PAIR(0x0220) to " + "PSUS(0x0230) but it didn't change.  "
										+ "Marking this job as Failed (4)";
								badJobHash.put(childJobBySVolHash.get(sVolDNNumber), errorMsg);
								sVolList.remove(sVol);
							} else {
								done = false;
							}
						} else {
							// This should be an error condition
							String errorMsg = "The pair status value on the getQSPairLdev for this sVol "
									+ "(DN ID:" + sVolDNNumber + ") should be either 0x0220(Pair) or "
									+ "PSUS(0x0230) but it is = " + Integer.toHexString(snapshotInfo.getPairStatus());
							badJobHash.put(childJobBySVolHash.get(sVolDNNumber), errorMsg);
							sVolList.remove(sVol);
						}
					}
					// nothing left to poll so set the flag to done so it doesn't continue looping in the do...while loop
					if (sVolList.isEmpty()) {
						done = true;
					}
					if (!done) {
						long currentLogTime = System.currentTimeMillis();
						if (currentLogTime - logStartTime > LOG_WAIT_TIME) {
							logStartTime = currentLogTime;
							logInfo = true;
						} else {
							logInfo = false;
						}
					}
				}
			} while (!done);

			// fail jobs that had a problem in the previous area
			if (!badJobHash.isEmpty()) {
				// The child list is re-read so children failed during polling are removed before
				// names are collected.
				childJobs = getAbstractJobImpls();
				iter = childJobs.iterator();
				while (iter.hasNext()) {
					AbstractJobImpl childJob = iter.next();
					String msg = badJobHash.get(childJob.hashCode());
					if (null != msg) {
						markAndRemoveChildJobWithError(iter, childJob, msg);
					}
				}
			}

			// collect the names to set on the split sVols
			if (!pairValsHash.isEmpty()) {
				childJobs = getAbstractJobImpls();
				iter = childJobs.iterator();
				while (iter.hasNext()) {
					// The cast holds because the create phase removed every child that was not a
					// CreateElementReplica.
					CreateElementReplica childJob = (CreateElementReplica) iter.next();
					DeviceNumber dnSVol = sVolByChildJobHash.get(childJob.hashCode());
					if (null == dnSVol) {
						DeviceNumber dnPVol = (DeviceNumber) childJob.getActionItem();
						String dnNum = ((null != dnPVol) ? dnPVol.getDNAsString() : "null");
						String msg = "Could not get sVol for job with pVol:" + dnNum;
						markAndRemoveChildJobWithError(iter, childJob, msg);
						continue;
					}
					// get pair vals
					PairVals pairVals = pairValsHash.get(dnSVol.getDNAsString());
					// A child whose S-Vol is still pending when the deadline passes, or that was
					// left out of a short final reply, has no PSUS entry and is failed here.
					if (null == pairVals) {
						String msg = "Could not get Pair Values for volume:" + dnSVol.getDNAsString();
						markAndRemoveChildJobWithError(iter, childJob, msg);
						continue;
					}
					ElementNameData data = new ElementNameData(dnSVol, childJob.getElementName());
					// The naming object pairs the S-Vol with the child's requested element name;
					// changeSVolNames sends these after validation.
					elementNames.add(helper.getResourceNameRMIobject(data));
				}
			}
		}//end if statement checking if the sVolList is empty
	}
}
