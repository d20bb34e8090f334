/*
 * Runs a batch of child expose-paths or hide-paths jobs as one coalesced job against a storage
 * device. executeJob has one of two list builders turn the children into a single queue of method
 * objects. Fibre Channel work (host groups, WWNs, LU paths) is added by PortandHostGroupInfo
 * calls, while iSCSI work is gathered into one KeyValueExposePathData holder kept at the head of
 * that queue. executeJob polls the holder off and sends its key-value requests through the remote
 * SanRemote; the rest of the queue is grouped by class name and passed to the inherited item queue
 * and apply. Exposing sends the key-value requests before the grouped queue, and hiding does the
 * reverse.
 */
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
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * The direction is fixed by the constructor flag for every run. The one-element containsISCSI
 * array is how both list builders tell executeJob that the queue head is a key-value holder rather
 * than an ordinary method object.
 */
public class CoalescableExposePathsJob extends Coalescable {

	/**
	 * Collects iSCSI work for the key-value API. It holds up to four lazily built requests, each
	 * with one "iScsiPorts" list. A has-flag turns true only when that list's getter first runs,
	 * so invokeKeyValueAPI sends only the requests that were handed out for filling.
	 */
	private static class KeyValueExposePathData {
		// Objects we get in the constructor
		private final SanRemote sanRemote;
		/**
		 * Fetched once in the constructor and passed to every newRequest call and to every invoke
		 * made with this holder.
		 */
		private SanData generalParam;
		
		// Objects that are created on demand, using the above items
		private SanRequest targetReq;
		/**
		 * Each request is built at most once, on first use, by makeSanRequest with the function
		 * name shown in its getter.
		 */
		private SanRequest bindNameReq;
		private SanRequest delTargetReq;
		private SanRequest delNamesReq;
		private SanList targetList;
		private SanList bindNameList;
		private SanList delTargetList;
		private SanList delNameList;
		
		// These flags are used so we can see which lists have been added to the method list
		// and whether or not we actually need to invoke the key value API.
		private boolean hasTargetList;
		private boolean hasBindNamesList;
		private boolean hasDeleteNamesList;
		private boolean hasDeleteTargetList;
		
		/**
		 * sanRemote is set first because makeSanRequest needs it later. The storage-info parameter
		 * uses the client IP of the child job that caused the holder to be created, and later
		 * child jobs sharing this holder reuse it. Remote and data failures become a CODE_FAILED
		 * WBEMException.
		 */
		public KeyValueExposePathData(RMIObjectCache rmiObj, AbstractJobImpl childJob) throws WBEMException {
			this.sanRemote = createSanRemote(rmiObj);
			try {
				generalParam = rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote,
						childJob.getClientIP());
			} catch (RemoteException | SanDataException | SanRmiException e) {
				throw new WBEMException(WBEMException.CODE_FAILED, "Error getting general paramter: " + e, null, e);
			}
			
			// The lazy getters depend on these starting as null and the flags starting as false,
			// which is also the Java default for fields.
			targetReq = null;
			targetList = null;
			bindNameReq = null;
			bindNameList = null;
			delTargetReq = null;
			delNamesReq = null;
			delTargetList = null;
			delNameList = null;
			
			hasTargetList = false;
			hasBindNamesList = false;
			hasDeleteNamesList = false;
			hasDeleteTargetList = false;
		}

		/**
		 * On failure this walks the cause chain to its deepest cause and attaches that cause, not
		 * the exception that was caught.
		 */
		private SanRemote createSanRemote(RMIObjectCache rmiObj) throws WBEMException {
			try {
				SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
				return sanRemote;
			} catch (RemoteException | NotBoundException e) {
				Throwable t;
				// The empty loop body is intended: the loop stops at the first throwable whose
				// getCause is null, so an exception with no cause attaches itself.
				for (t = e; null != t.getCause(); t = t.getCause())
					;
				throw new WBEMException(WBEMException.CODE_FAILED, "Error getting SanRemote object", null, t);
			}
		}

		/**
		 * The first call creates the request and its list and sets the flag. Later calls return
		 * the same list, so each iSCSI child job appends its own iScsiPort entry to one shared
		 * bind request.
		 */
		public SanList getBindNameList() throws WBEMException {
			if (null == bindNameList) {
				SanRequest req = getBindNameSanRequest();
				bindNameList = makeReqList(req, "iScsiPorts");
				hasBindNamesList = true;
			}
			return bindNameList;
		}

		public SanRequest getBindNameSanRequest() throws WBEMException {
			if (null == bindNameReq) {
				bindNameReq = makeSanRequest("LUNMcreateiScsiName");
			}
			return bindNameReq;
		}

		public SanList getDeleteNameList() throws WBEMException {
			if (null == delNameList) {
				SanRequest req = getDeleteNamesSanRequest();
				delNameList = makeReqList(req, "iScsiPorts");
				hasDeleteNamesList = true;
			}
			return delNameList;
		}

		/**
		 * Private, but the enclosing class can still call it, and invokeKeyValueAPI does so when
		 * sending the delete-names request.
		 */
		private SanRequest getDeleteNamesSanRequest() throws WBEMException {
			if (null == delNamesReq) {
				delNamesReq = makeSanRequest("LUNMdeleteiScsiName");
			}
			return delNamesReq;
		}

		public SanList getDeleteTargetList() throws WBEMException {
			if (null == delTargetList) {
				SanRequest req = getDeleteTargetSanRequest();
				delTargetList = makeReqList(req, "iScsiPorts");
				hasDeleteTargetList = true;
			}
			return delTargetList;
		}

		private SanRequest getDeleteTargetSanRequest() throws WBEMException {
			if (null == delTargetReq) {
				delTargetReq = makeSanRequest("LUNMdeleteiScsiTarget");
			}
			return delTargetReq;
		}
		
		public final SanData getGeneralParam() {
			return generalParam;
		}
		
		public final SanRemote getSanRemote() {
			return sanRemote;
		}
		
		/**
		 * Same pattern as the bind list. Only this getter, not getTargetSanRequest, sets
		 * hasTargetList.
		 */
		public SanList getTargetList() throws WBEMException {
			if (null == targetList) {
				SanRequest req = getTargetSanRequest();
				targetList = makeReqList(req, "iScsiPorts");
				hasTargetList = true;
			}
			return targetList;
		}

		/**
		 * Calling this alone does not mark the request for sending. invokeKeyValueAPI calls it
		 * only after hasTargets is true, so it gets back the request whose list was filled.
		 */
		public SanRequest getTargetSanRequest() throws WBEMException {
			if (null == targetReq) {
				targetReq = makeSanRequest("LUNMcreateiScsiTarget");
			}
			return targetReq;
		}

		public boolean hasBindNames() {
			return hasBindNamesList;
		}

		public boolean hasDeleteNames() {
			return hasDeleteNamesList;
		}

		public boolean hasDeleteTargets() {
			return hasDeleteTargetList;
		}

		public boolean hasTargets() {
			return hasTargetList;
		}

		/**
		 * Asks the request for a new named list. Callers fill the returned list in place, and
		 * SanDataException is wrapped as CODE_FAILED.
		 */
		private SanList makeReqList(SanRequest req, String listName) throws WBEMException {
			SanList ret = null;
			try {
				ret = req.newList(listName);
			} catch (SanDataException e) {
				throw new WBEMException(WBEMException.CODE_FAILED, "Error getting " + listName
						+ " list object", null, e);
			}
			return ret;
		}
		
		/**
		 * Binds the stored general parameter to the named remote function. A remote or RMI failure
		 * is reported with the function name.
		 */
		private SanRequest makeSanRequest(String funcName) throws WBEMException {
			SanRequest ret = null;
			try {
				ret = sanRemote.newRequest(generalParam, funcName);
			} catch (RemoteException | SanRmiException e) {
				throw new WBEMException(WBEMException.CODE_FAILED,
						"Error getting " + funcName + ": " + e, null, e);
			}
			return ret;
		}
		
		/**
		 * Used by executeJob's FINE log. It prints the flags and lists, not the requests.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("KeyValueExposePathData [hasTargetList=");
			builder.append(hasTargetList);
			builder.append(", targetList=");
			builder.append(targetList);
			builder.append(", hasBindNamesList=");
			builder.append(hasBindNamesList);
			builder.append(", bindNameList=");
			builder.append(bindNameList);
			builder.append(", hasDeleteTargetList=");
			builder.append(hasDeleteTargetList);
			builder.append(", delTargetList=");
			builder.append(delTargetList);
			builder.append(", hasDeleteNamesList=");
			builder.append(hasDeleteNamesList);
			builder.append(", delNameList=");
			builder.append(delNameList);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Is this an "expose" job?
	 * true if this is an expose job, false if it's a hide job.
	 */
	boolean exposePaths;
	
	// Child operations grouped by their class name, kept in the order the names were first seen
	AbstractMap<String, List<Object>> sortedOperations = new LinkedHashMap<String, List<Object>>();
	
	/**
	 * The flag chosen here decides both which list builder runs and the order of the two execution
	 * phases.
	 */
	public CoalescableExposePathsJob(boolean exposePaths) {
		this.exposePaths = exposePaths;
	}
	
	/**
	 * Looks up the SCSI protocol-controller instrumentation by class name, builds that
	 * controller's CIM path for portInfo, and puts it first in the job's affected elements. For
	 * example, an existing [A, B] becomes [PC, A, B], and null becomes [PC].
	 */
	private void addProtocolController2ChildAffectElements(AbstractJobImpl job, AbstractBaseCommonObject portInfo) throws Exception {		
		BaseInstrumentation bi = BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation");
		CIMObjectPath opProtocolController = bi.generateObjectPath(getOwningElement(), portInfo);
		CIMObjectPath[] childAffectedElements = job.getAffectedElements();
		CIMObjectPath[] newPaths;
		if (childAffectedElements != null) {
			newPaths = new CIMObjectPath[childAffectedElements.length + 1];
			newPaths[0] = opProtocolController;
			System.arraycopy(childAffectedElements, 0, newPaths, 1, childAffectedElements.length);
		} else {
			newPaths = new CIMObjectPath[1];
			newPaths[0] = opProtocolController;			
		}
		job.setAffectedElements(newPaths);
	}

	/**
	 * Used for both expose and hide. It reorders the queue so all objects of one class run
	 * together, in the order each class first appeared, then hands the result to the inherited
	 * setItemQueue and apply(false).
	 */
	private void applyFCExposePaths(final Queue<Object> methodList) throws WBEMException {
		Queue<Object> sortedActions = new LinkedList<Object>();
		
		//Group the operations by their class name.
		sortChildOperations(methodList);
		
		//Add the operations in the correct order to the job list
		Set<String> keys = sortedOperations.keySet();
		// LinkedHashMap iteration follows insertion order, so groups come out in first-seen order
		// rather than sorted by name.
		for (String key : keys) {
			List<Object> actions = sortedOperations.get(key);
			sortedActions.addAll(actions);
			mLogger.log(Level.INFO, "Key {0} contains {1} actions",
					new Object[] { key, actions.size() });
		}
		
		setItemQueue(sortedActions);
		apply(false);
	}

	/**
	 * A nonzero errorCode is turned into a message built from the first two MessageId entries. For
	 * example, "Creating targets " with code 5 and ids {1, 2} gives "Creating targets  failed with
	 * code 5, message 1-2". Failures while reading the error info are wrapped as CODE_FAILED.
	 */
	private void checkResponse(SanResponse response, String msg) throws WBEMException {
		try {
			if (0 != response.errorCode()) {
				SanObject errorInfo = response.getObj("ErrorInfo");
				int[] message = errorInfo.getIntArray("MessageId");
				String errMsg = String.format("%s failed with code %d, message %d-%d",
						msg, response.errorCode(), message[0], message[1]);
				throw new WBEMException(errMsg);
			}
		} catch (SanDataException e) {
			throw new WBEMException(WBEMException.CODE_FAILED, e.toString(), null, e);
		}
	}

	/**
	 * containsISCSI must have at least one element. It is an out flag that becomes true at the
	 * first non-FC child. FC children go through doFCExposeMethodList. Each iSCSI child adds a
	 * target, then name bindings to the holder, then LU paths to the queue. The path of every
	 * processed child job is collected and set as this job's affected elements.
	 */
	@SuppressWarnings("boxing")
	private Queue<Object> createExposePathsMethodList(boolean[] containsISCSI) throws WBEMException {
		if (null == containsISCSI || containsISCSI.length < 1) {
			throw new WBEMException("Boolean array parameter can not be null and "
					+ "must contain at least 1 element");
		}
		LinkedList<Object> methodList = new LinkedList<Object>();
		
		try {
			RMIObjectMapping rmiMapping = RMIObjectMapping
					.getRMIObjectMapping(getDeviceSerialNumber());
			RMIObjectCache rmiObj = rmiMapping.getRMIObject();
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();

			Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			// Progress moves to 15 before building and to 30 after. executeJob continues from 45.
			updateChildrenJobPercentComplete(15);

			while (iter.hasNext()) {
				AbstractJobImpl childJob = iter.next();

				// A child of the wrong type is marked with an error and removed through the
				// iterator, so it adds no methods and no affected element.
				if (!(childJob instanceof ExposeHidePaths)) {
					String msg = "AbstractJob should contain  a ExposehidePaths instance but it contains a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue; // go to next one
				}

				ExposeHidePathsData data = (ExposeHidePathsData) childJob.getActionItem();
				// The flag only ever changes from false to true. Checking it first keeps the log
				// message to one per run.
				if (!containsISCSI[0] && !data.isFC()) {
					containsISCSI[0] = true;
					mLogger.fine("Job is for iSCSI");
				}
				if (data.isFC()) {
					doFCExposeMethodList(data, (ExposeHidePaths) childJob, rmiMapping, rmiObj,
							methodList);
				} else {
					// - Classes for iSCSI Expose Paths
					// LUNMcreateiScsiTarget
					// LUNMcreateiScsiName
					// LUNMdeleteiScsiName
					// LUNMdeleteiScsiTarget

					// add "iScsiTargets" and "iScsiNames" to KeyValueExposePathData
					KeyValueExposePathData kvData = null;
					// The key-value holder must stay at the head of the queue for executeJob's
					// poll. It is created when the head is not already a holder, and otherwise the
					// head is taken as the existing holder.
					if (methodList.isEmpty() || !(methodList.getFirst() instanceof KeyValueExposePathData)) {
						kvData = new KeyValueExposePathData(rmiObj, childJob);
						methodList.addFirst(kvData);
						mLogger.finer("Created new KeyValueExposePathData");
					} else {
						kvData = (KeyValueExposePathData) methodList.getFirst();
						mLogger.finer("Obtained KeyValueExposePathData");
					}

					// Target creation comes before binding names, and both only add entries to the
					// shared holder. doLUPath then adds this child's LU path methods to the
					// ordinary queue.
					iSCSICreateTargets(rmiMapping, data, (ExposeHidePaths) childJob, kvData);
					iSCSIBindTargets(rmiMapping, data, (ExposeHidePaths) childJob, kvData);

					doLUPath(methodList, rmiObj, (ExposeHidePaths) childJob, data);
				}

				// Add the jobs affected by this change.
				affectedElements
						.add(childJob.getJob().getCIMObjectPath(getOwningElement()));
			}
			// Only children that got past the type check contribute a path here.
			updateChildrenJobPercentComplete(30);

			// updating the affected elements array
			setAffectedElements(affectedElements);
			return methodList;
		} catch (RemoteException re) {
			throw new WBEMException(WBEMException.CODE_FAILED, re.toString(),
					null, re);
		} catch (SANRmiException sre) {
			throw new WBEMException(WBEMException.CODE_FAILED,
					sre.getErrMsgEn(), null, sre);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CODE_FAILED, t.toString(),
					null, t);
		}
	}
	
	/**
	 * The reverse of the expose builder. For each child it queues LU path deletions, then removal
	 * of initiators (WWNs for FC, iSCSI names for iSCSI), then removal of the host group or the
	 * iSCSI target. containsISCSI becomes true only when an iSCSI child actually adds to the
	 * holder.
	 */
	@SuppressWarnings("boxing")
	private Queue<Object> createHidePathsMethodsList(boolean[] containsISCSI) throws WBEMException {
		
		if (null == containsISCSI || containsISCSI.length < 1) {
			throw new WBEMException("Boolean array parameter can not be numm and "
					+ "must contain at least 1 element");
		}
		LinkedList<Object> methodList = new LinkedList<Object>();

		try {			
			RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
			RMIObjectCache rmiObj = rmiMapping.getRMIObject();
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			
			Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			// Makes sure only one holder is created per run. After the first one, later iSCSI
			// needs take the queue head as that holder.
			boolean kvCreated = false;
			updateChildrenJobPercentComplete(15);
			
			while (iter.hasNext()) {
				
				AbstractJobImpl childJob = iter.next();
				
				if (!(childJob instanceof ExposeHidePaths)) {
					String msg = "AbstractJob should contain  a ExposeHidePaths instance but it contains a "
							+ childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue; // go to next one
				}
				
				ExposeHidePathsData data = (ExposeHidePathsData) childJob.getActionItem();
				
				// A LUN number of -1 is skipped. Every other number gets a deleteLUPath entry and
				// is recorded on the child job through setLuNums.
				for (short lunNum : data.getsLunNums()) {
					if (lunNum != -1) {
						// delete them first 
						int retVal = PortandHostGroupInfo.deleteLUPath(methodList, rmiObj, data.getPortNum(), data.getHostGrp(),
								lunNum);
						// Any nonzero helper result stops the whole build with an exception, so no
						// method of the batch is run.
						if (retVal != 0) {
							throw new WBEMException("Unable to delete LUPath");
						}
						// Need to record the lunNum that needs to be removed.
						((ExposeHidePaths)childJob).setLuNums(lunNum);
					}
				}
				if (data.getInitiatorPorts() != null && data.getInitiatorPorts().length > 0) {
					int retVal;
					if (data.isFC()) {
						retVal = PortandHostGroupInfo.deleteWWN(methodList, rmiObj, data.getPortNum(),
								data.getHostGrp(), data.getInitiatorPorts());
					} else {
						// Set here so that executeJob polls the holder that is about to be placed
						// at the head.
						if (!containsISCSI[0] && !data.isFC()) {
							containsISCSI[0] = true;
						}

						KeyValueExposePathData kvData = null;
						if (methodList.isEmpty() || !kvCreated) {
							kvData = new KeyValueExposePathData(rmiObj, childJob);
							methodList.addFirst(kvData);
							kvCreated = true;
						} else {
							kvData = (KeyValueExposePathData) methodList.getFirst();
						}
						// The iSCSI branch uses the port number and host group fields directly as
						// the Id values in the delete-names request.
						retVal = removeISCSIInitiators(kvData, rmiObj, data.portNum, data.hostGrp, data.getInitiatorPorts());
					}
					if (retVal != 0) {
						throw new WBEMException("Unable to create deleteWWN/deleteiScsiName object");
					}
				}
				
				// delete the host group as well
				if (data.getFCPort() != null) {

					int retVal;
					// Host group removal happens only when the child carries an FC port object.
					// For iSCSI, it queues deletion of the target whose Id is the host group
					// number.
					if (data.isFC()) {
						retVal = PortandHostGroupInfo.deleteHostGroup(methodList, rmiMapping,
								data.portNum, data.getHostGrp(), mLogger);
					} else {

						if (!containsISCSI[0] && !data.isFC()) {
							containsISCSI[0] = true;
						}
						KeyValueExposePathData kvData = null;
						if (methodList.isEmpty() || !kvCreated) {
							kvData = new KeyValueExposePathData(rmiObj, childJob);
							methodList.addFirst(kvData);
							kvCreated = true;
						} else {
							kvData = (KeyValueExposePathData) methodList.getFirst();
						}
						retVal = removeISCSITargets(kvData, rmiObj, data.getPortNum(), data.getHostGrp());
					}

					if (retVal != 0) {
						throw new WBEMException("Unable to delete host group/iSCSI Name");
					}
				}
				
				// Add the jobs affected by this change.
				affectedElements.add(childJob.getJob().getCIMObjectPath(getOwningElement()));				
			}
			// Each child that passed the type check adds its own job path to the affected
			// elements.
			updateChildrenJobPercentComplete(30);
			
			// updating the affected elements array
			setAffectedElements(affectedElements);
			
			return methodList;
		} catch (RemoteException re) {
			throw new WBEMException(WBEMException.CODE_FAILED, re.toString(), null, re);
		} catch (SANRmiException sre) {
			throw new WBEMException(WBEMException.CODE_FAILED, sre.getErrMsgEn(), null, sre);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CODE_FAILED, t.toString(), null, t);
		}		
	}

	/**
	 * Adds, in order: host-group creation (only when an FC port is given), WWN registration (only
	 * when initiators are given), then LU paths. Each nonzero helper result aborts with an
	 * exception.
	 */
	private void doFCExposeMethodList(ExposeHidePathsData data, ExposeHidePaths childJob,
			RMIObjectMapping rmiMapping, RMIObjectCache rmiObj, LinkedList<Object> methodList)
					throws Exception {
		
		// One-element out array that createNewHostGroup fills. Its first entry is then used to add
		// the protocol controller path.
		PortandHostGroupInfo portInfo[] = new PortandHostGroupInfo[1];
		if (data.getFCPort() != null) {
			int retVal = PortandHostGroupInfo.createNewHostGroup(methodList, portInfo, rmiMapping,
					data.getFCPort(), data.getHostGrp(), data.getHostMode(), data.getElementName(), mLogger);
			if (retVal != 0)
				throw new WBEMException("Unable to create new host group");
			addProtocolController2ChildAffectElements(childJob, portInfo[0]);
		}
		String[] initiatorPorts = data.getInitiatorPorts();
		if (null != initiatorPorts && initiatorPorts.length > 0) {
			int retVal = PortandHostGroupInfo.addWWN(methodList, rmiObj, data.getPortNum(),
					data.getHostGrp(), data.getInitiatorPorts());
			if (retVal != 0)
				throw new WBEMException("Unable to add WWN");
		}
		updateChildrenJobPercentComplete(20);
		doLUPath(methodList, rmiObj, childJob, data);
	}

	/**
	 * lunNums and luVals are parallel arrays, so index i of one pairs with index i of the other.
	 * Each pair with non-null luVals and a LUN other than -1 queues addLUPath using the first
	 * three luVals entries. The LUN is recorded on the child job before the helper's return value
	 * is checked.
	 */
	private void doLUPath(LinkedList<Object> methodList, RMIObjectCache rmiObj,
			ExposeHidePaths childJob, ExposeHidePathsData data) throws WBEMException {
		// LU values for each LUN to "lun mask".
		short[][] luValsArray = data.getLuVals();
		// the LUN numbers, parallel to luValsArray
		short[] lunNums = data.getsLunNums();
		
		// If either array is null, nothing is queued and only a FINE message is logged.
		if (null != lunNums && null != luValsArray) {
			
			mLogger.log(Level.FINE, "Job {0} processing {1} lunNames & luValsArray",
					new Object[] { getJob().getInstanceID(), lunNums.length });
			
			for (int i = 0; i < lunNums.length; i++) {
				short lunNum = lunNums[i];
				short[] luVals = luValsArray[i];
				
				if(luVals != null && lunNum != -1){
									
					int retVal;
					// An FC port object takes priority. For example, an FCPort whose getPort is 3
					// gives port 3 even if portNum differs. Without one, the child's portNum is
					// used.
					short port = data.getFCPort() != null ? data.getFCPort().getPort() : data.getPortNum();
					
					try {
						retVal = PortandHostGroupInfo.addLUPath(methodList, rmiObj,
								port, data.getHostGrp(), 
								luVals[0], luVals[1], luVals[2], lunNum);
					} catch (RemoteException | SANRmiException e) {
						throw new WBEMException(WBEMException.CODE_FAILED, "Error creating LUPaths " + e, null, e);
					}
					
					// The set of LUNs already in use is read only for the log message below.
					final HashSet<Short> usedLuns = LUPathObject.getLunNums(
							childJob.getDeviceSerial(), port, data.getHostGrp());
					final StringBuilder sb = new StringBuilder()
							.append("adding addLUPath to method list with:")
							.append("\n\tport = ").append(port)
							.append("\n\t hostgroup = ").append(data.getHostGrp())
							.append("\n\tlunNum = ").append(lunNum).append(".")
							.append("\nLun").append("Nums currently used on this port are:")
							.append(usedLuns.toString());

					mLogger.log(Level.FINE, sb.toString());
					
					childJob.setLuNums(lunNum); //remember the lunNum
					
					if (retVal != 0) {
						throw new WBEMException("Unable to add LU Path");
					}
				} else {
					mLogger.log(Level.FINE, "Job {0} luVals[{1}] is{2} null, lunNum is {3}",
							new Object[] { getJob().getInstanceID(), i, (null == luVals ? "" : " not"), lunNum });
				}
			}
		} else {
			mLogger.log(Level.FINE, "Job {0} no LUN names", getJob().getInstanceID());
		}
	}

	/**
	 * Runs one batch. It builds the concrete job, marks it started, builds the method queue, peels
	 * off the key-value holder when iSCSI work exists, and runs both phases in the order set by
	 * the direction. Progress goes 45, then 60 and 75 as each phase runs. Non-WBEM failures are
	 * wrapped with an expose/hide message.
	 */
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems) throws WBEMException {
		setAbstractJobImpls(actionItems);
		try {
			createConcreteJobFromAbstractJobs();
			mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
			markServerJobStarted(0);

			// The array lets the list builders report back through a final local.
			final boolean[] containsISCSI = { false };
			final Queue<Object> methodList;
			KeyValueExposePathData kvData;
			if (exposePaths) {
				methodList = createExposePathsMethodList(containsISCSI);
			} else {
				methodList = createHidePathsMethodsList(containsISCSI);
			}
			updateChildrenJobPercentComplete(45);
			
			// An empty queue means the children produced no work at all, which is logged as SEVERE
			// and fails the job.
			if (methodList.isEmpty()) {
				mLogger.log(Level.SEVERE, "No methods for RMI call: {0}", actionItems);
				throw new WBEMException("No methods for RMI call");

			} else if (containsISCSI[0]) {
				// poll removes the head, which both builders use for the holder whenever they set
				// the flag. The rest of the queue then holds only ordinary method objects.
				kvData = (KeyValueExposePathData) methodList.poll();
				
			} else {
				kvData = null;
			}
			mLogger.log(Level.FINE, "Job {0} kvData: {1}",
					new Object[] { getJob().getInstanceID(), kvData });

			// Expose sends target creation and name binding before the queued FC and LU path
			// methods. Hide runs the queued deletions first and then removes iSCSI names and
			// targets.
			if (exposePaths) {
				if (null != kvData) {
					invokeKeyValueAPI(kvData);
					updateChildrenJobPercentComplete(60);
				}
				if (!methodList.isEmpty()) {
					applyFCExposePaths(methodList);
					updateChildrenJobPercentComplete(75);
				}
			} else {
				if (!methodList.isEmpty()) {
					applyFCExposePaths(methodList);
					updateChildrenJobPercentComplete(60);
				}
				if (null != kvData) {
					invokeKeyValueAPI(kvData);
					updateChildrenJobPercentComplete(75);
				}
			}
			markServerJobDone();
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable t) {
			throw new WBEMException(WBEMException.CODE_FAILED, "Exception doing Expose/Hide paths: "
					+ t, null, t);
		}

	}

	/**
	 * Sends only the requests whose lists were requested: create targets and then bind names when
	 * exposing, delete names and then delete targets when hiding. Each response goes through
	 * checkResponse, so the first failure throws and any later request in that direction is not
	 * sent.
	 */
	private void invokeKeyValueAPI(KeyValueExposePathData kvData) throws WBEMException {
		RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		
		if (exposePaths) {
			if (kvData.hasTargets()) {
				checkResponse(invoke(rmiObj, kvData.getGeneralParam(), kvData.getTargetSanRequest(),
						kvData.getSanRemote()), "Creating targets ");
			}
			if (kvData.hasBindNames()) {
				checkResponse(invoke(rmiObj, kvData.getGeneralParam(), kvData.getBindNameSanRequest(),
						kvData.getSanRemote()), "Binding names ");
			}

		} else {
			if (kvData.hasDeleteNames()) {
				checkResponse(invoke(rmiObj, kvData.getGeneralParam(), kvData
						.getDeleteNamesSanRequest(), kvData.getSanRemote()), "Deleting names ");
			}
			if (kvData.hasDeleteTargets()) {
				checkResponse(invoke(rmiObj, kvData.getGeneralParam(), kvData
						.getDeleteTargetSanRequest(), kvData.getSanRemote()), "Deleting targets ");
			}
		}
	}

	/**
	 * This method will add all of the iScsi names to the KeyValueExposePathData object indicating
	 * which names get to talk to the target.
	 * 
	 * @param device
	 * @param data
	 * @param childJob
	 * @param kvData
	 * @throws WBEMException
	 */
	private void iSCSIBindTargets(RMIObjectMapping device, ExposeHidePathsData data,
			ExposeHidePaths childJob, KeyValueExposePathData kvData) throws WBEMException {
		// Runs only when initiators are supplied. The port is the child's FC port, or else it is
		// looked up by portNum as an iSCSI port. Its target port id heads a new entry:
		// iScsiPorts[Id] to iScsiTargets[Id = host group] to RemoteiScsiNames[Name]. For example,
		// two initiators give one port entry with one target holding two names.
		RMIObjectCache rmiObj = device.getRMIObject();
		String[] initiatorPorts = data.getInitiatorPorts();
		if (null != initiatorPorts && initiatorPorts.length > 0) {
			
			final FCPort port;
			if (null == data.getFCPort()) {
				port = FCPort.find(data.getPortNum(), FCPort.PortTypeRequested.iSCSI, rmiObj);
				if (null == port) {
					throw new WBEMException("Unable to find port # " + data.getPortNum());
				}
			} else {
				port = data.getFCPort();
			}
			mLogger.log(Level.FINE, "Job {0} using FCPort: {1}",
					new Object[] { getJob().getInstanceID(), port.getPort() });
			ISCSITargetPort iSCSIPort = ISCSITargetPort.find(rmiObj, port.getPort());
			if (null == iSCSIPort) {
				throw new WBEMException("Unable to find Target port " + port.getPort());
			}
			mLogger.log(Level.FINE, "Job {0} using iSCSIPort: {1}",
					new Object[] { getJob().getInstanceID(), iSCSIPort.getPortId() });
			try {
				// first level SanList -- iScsiPorts
				SanList nameList = kvData.getBindNameList();

				// first level SanObject iScsiPort
				SanObject kvISCSIPort = nameList.addObj();
				// add port "Id" field
				kvISCSIPort.putInt("Id", iSCSIPort.getPortId());

				// second level SanList "iScsiTargets"
				SanList kviSCSITargets = kvISCSIPort.newList("iScsiTargets");

				// second level SanObject "iScsiTarget"
				SanObject kviSCSITarget = kviSCSITargets.addObj();
				// add iScsiTarget "Id" field
				kviSCSITarget.putInt("Id", data.getHostGrp());

				// second last level SanList "RemoteiScsiNames"
				SanList kvRNamesList = kviSCSITarget.newList("RemoteiScsiNames");

				for (String initiator : initiatorPorts) {
					// last level SanObject "RemoteiScsiName"
					SanObject kvRName = kvRNamesList.addObj();
					// add RemoteiScsiName "Name" field
					kvRName.putString("Name", initiator);
				}
			} catch (Throwable t) {
				// Any failure while building the nested structure, including a missing list, is
				// wrapped as CODE_FAILED.
				throw new WBEMException(WBEMException.CODE_FAILED, t + "", null, t);
			}
		} else {
			mLogger.log(Level.FINE, "Job {0} no Initiator ports supplied", getJob().getInstanceID());
		}
	}

	/**
	 * This method will add a new iSCSI target on the requested port to the KeyValueExposePathData
	 * instance, if a port is supplied.
	 * 
	 * @param rmiMapping
	 * @param data
	 * @param childJob
	 * @param kvTargetData
	 * @throws WBEMException
	 */
	private void iSCSICreateTargets(RMIObjectMapping rmiMapping, ExposeHidePathsData data,
			ExposeHidePaths childJob, KeyValueExposePathData kvTargetData) throws WBEMException {
		// Runs only when an FC port object is given. Otherwise the child's names are bound to a
		// target that already exists. createNewTargetName returns the name and fills the out array
		// with the target, which then supplies the protocol controller path.
		mLogger.fine("Entering iSCSICreateTargets");
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();

		// expose paths
		FCPort fcPort = data.getFCPort();
		if (fcPort != null) {
			// create new iSCSI target
			ISCSITargetPort iSCSIPort = ISCSITargetPort.find(rmiObj, fcPort.getPort());
			if (null == iSCSIPort) {
				throw new WBEMException("Unable to find Target port " + fcPort.getPort());
			}
			ISCSITargetPort.ISCSITarget[] outArg = new ISCSITargetPort.ISCSITarget[1];

			String targetName = iSCSIPort.createNewTargetName(fcPort
					.getStrPortDisplayName(), data.getHostGrp(), outArg);

			mLogger.log(Level.FINE, "Job {0} using target name: {1}", new Object[] { getJob()
					.getInstanceID(), targetName });

			try {

				// first level SanList -- iScsiPorts
				SanList targetList = kvTargetData.getTargetList();

				// first level SanObject iScsiPort
				SanObject kvISCSIPort = targetList.addObj();
				// add port "Id" field
				kvISCSIPort.putInt("Id", iSCSIPort.getPortId());

				// second level SanList "iScsiTargets"
				SanList kviSCSITargets = kvISCSIPort.newList("iScsiTargets");

				// second level SanObject "iScsiTarget"
				SanObject kviSCSITarget = kviSCSITargets.addObj();
				// add iScsiTarget "Id" field
				kviSCSITarget.putInt("Id", data.getHostGrp());
				// add iScsiTarget "Name", field
				kviSCSITarget.putString("Name", targetName);

				// add iScsiTarget "Alias", field
				String alias;
				// For example, with no element name, display name "P" and host group 5, the alias
				// becomes "P.5".
				if (null != data.getElementName()) {
					// use the supplied element name as the alias
					alias = data.getElementName();
				} else {
					// no element name supplied. build the default alias
					alias = fcPort.getStrPortDisplayName() + "." + data.getHostGrp();
				}					

				kviSCSITarget.putString("Alias", alias);				

				// CHAP settings
				kviSCSITarget.putInt("UserAuthSwitch", 2);
				kviSCSITarget.putInt("AuthMode", 0);

				addProtocolController2ChildAffectElements(childJob, outArg[0]);

			} catch (Throwable e) {
				throw new WBEMException(WBEMException.CODE_FAILED, "Error creating method list " + e,
						null, e);
			} finally {
				mLogger.fine("Exiting iSCSICreateTargets");
			}
		} else {// end of if(fcPort != null)
			mLogger.fine("Exiting iSCSICreateTargets, Adding to existing iSCSI target");
		}
	}

	/**
	 * Adds the initiator names to remove from the given target to the delete names list.
	 * 
	 * @param kvData
	 * @param rmiObj
	 * @param portNum
	 * @param hostGrp
	 * @param initiatorPorts
	 * @return 0 on success
	 * @throws WBEMException
	 */
	private int removeISCSIInitiators(KeyValueExposePathData kvData, RMIObjectCache rmiObj,
			short portNum, short hostGrp, String[] initiatorPorts) throws WBEMException {
		// Adds one iScsiPorts entry with Id portNum, holding one target with Id hostGrp, which
		// lists every initiator by name. It returns 0 on success; any failure is thrown instead of
		// being returned.
		int retVal = 0;
		try {
			SanList delNamesList = kvData.getDeleteNameList();

			// iScsiPorts
			SanObject iSCSIPort = delNamesList.addObj();
			iSCSIPort.putInt("Id", portNum);

			// iScsiTargets
			SanList iSCSITargets = iSCSIPort.newList("iScsiTargets");

			SanObject iSCSITarget = iSCSITargets.addObj();
			iSCSITarget.putInt("Id", hostGrp);

			// RemoteiScsinames
			SanList iSCSIRNames = iSCSITarget.newList("RemoteiScsiNames");

			for (String initiator : initiatorPorts) {
				SanObject name = iSCSIRNames.addObj();
				name.putString("Name", initiator);
			}

			retVal = 0;
		} catch (Throwable e) {
			throw new WBEMException(WBEMException.CODE_FAILED, "Error creating method list " + e,
					null, e);
		}
		return retVal;
	}

	/**
	 * Adds the target to remove to the delete targets list.
	 * 
	 * @param kvData
	 * @param rmiObj
	 * @param portNum
	 * @param hostGrp
	 * @return 0 on success
	 * @throws WBEMException
	 */
	private int removeISCSITargets(KeyValueExposePathData kvData, RMIObjectCache rmiObj,
			short portNum, short hostGrp) throws WBEMException {

		// Adds one iScsiPorts entry with Id portNum, holding one target with Id hostGrp, to the
		// delete-targets request. It returns 0 on success, and failures are thrown.
		int retVal = 0;
		try {

			SanList delTargetPortList = kvData.getDeleteTargetList();

			// iScsiPorts
			SanObject iSCSIPort = delTargetPortList.addObj();
			iSCSIPort.putInt("Id", portNum);

			// iScsiTargets
			SanList iSCSITargets = iSCSIPort.newList("iScsiTargets");

			SanObject iSCSITarget = iSCSITargets.addObj();
			iSCSITarget.putInt("Id", hostGrp);

			retVal = 0; // successful
		} catch (Throwable e) {
			throw new WBEMException(1, "Error creating delete target list " + e, null, e);
		}
		return retVal;
	}

	/**
	 * Groups objects by their class's simple name, creating a list the first time a name is seen.
	 * For example, a queue holding classes A, B, A yields the groups A: [a1, a2] and B: [b1], in
	 * that order.
	 */
	private void sortChildOperations(final Queue<Object> methodList) {
		for (Object jobData : methodList) {
			String clzName = jobData.getClass().getSimpleName();
			List<Object> actions = sortedOperations.get(clzName);
			if (actions == null) {
				actions = new ArrayList<Object>();
				sortedOperations.put(clzName, actions);
			}
			actions.add(jobData);
		}
	}

}
