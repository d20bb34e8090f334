/*
 * Serves a CIM association that ties three references together for each LU path exposed to a host
 * group: a storage hardware ID (a host WWN), a storage volume and a SCSI protocol endpoint (an FC
 * port). The enumerate, refEnumerate and assocEnumerate methods look up port and host group
 * records or LU paths on the managed device, then queue one WorkerThread per record on the
 * parallel task processor. Each worker walks its LU paths, matches host group IDs and adds object
 * paths, instances or references to the shared iterator. The workers of one request share a
 * Wait4ProcessTasks for the stop flag, and a worker records any failure on the iterator.
 * getInstance checks that all three references exist and then rebuilds the single matching view,
 * using generateObjectPath for the three keys and generateInstance for the flattened properties of
 * each referenced class.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.StorageHardwareIDs;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Extends the two-reference association support with a third reference, the protocol endpoint,
 * which the base constructor's two reference slots cannot hold; its instrumentation, property name
 * and class name are kept in the fields below.
 */
public class MaskingMappingViewInstrumentation extends BaseAssocInstrumentation  {
	
	/**
	 * Names the reference class that a worker leaves out of associator results because it is the
	 * query's source object; the same values pick which class hierarchy isResultClass searches.
	 */
	enum ExcludeFromAssocOp { StorageHardwareID, StorageVolume, ProtocolEndPoint };
	
	/**
	 * One unit of parallel work. It starts either from a port and host group record (pghi) or from
	 * a device number and LU path (dn), gathers the matching LU paths or host groups, and adds the
	 * generated results to the shared iterator. A field left null by the chosen constructor
	 * disables the matching filter; for example, a null hostWWN2Match accepts every WWN.
	 */
	private class WorkerThread implements Task {
		/**
		 * Shared by all workers queued for one request; it carries the stop flag that every worker
		 * checks, and each worker reports to it through taskProcessed when it ends.
		 */
		private final Wait4ProcessTasks theTask;
		private final CustomCloseableIterator<?> theIter;
		private final CIMObjectPath op; 
		private final boolean objectPath;
		private final String[] propertyList;
		private final ReferenceInfo refInfo;
		/**
		 * Not final because doByDN reuses it as its loop variable, setting it to each host group
		 * record in turn before the LU path is processed.
		 */
		private PortandHostGroupInfo pghi;
		private DeviceNumber dn;
		private FCPort port;
		private LUPathObject luPath;
		
		/**
		 * When set, processLUPath emits only the WWN that equals it exactly (case-sensitive
		 * compareTo).
		 */
		private String hostWWN2Match;
		
		private String filterQueryLang; 
		private String filterQuery;
		private String resultRole;
		private boolean continueOnError;
		/**
		 * Selects processAssocLUPath when true and processLUPath when false; only the constructors
		 * that take an exclusion turn it on.
		 */
		private boolean isAssocOp;
		ExcludeFromAssocOp exclude;
		
		/**
		 * A null value makes isResultClass accept every class.
		 */
		private String resultClass;
		private List<String> protocolEndpointHierarchy;
		private List<String> hardwareIDHierarchy;
		private List<String> volumeHierarchy;
		
		public WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath objectName, 
				final String[] propertyList,
				final DeviceNumber dn, final LUPathObject luPath, final ExcludeFromAssocOp excluded,
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			// Delegates with a null refInfo and a null pghi so that doTask takes the dn branch; dn
			// is assigned after delegation because the common constructor resets it to null.
			this(iter, objectName, propertyList, null, (PortandHostGroupInfo) null, task, isObjectPath);
			//precreated by the caller
			this.dn = dn;
			this.luPath = luPath;
			// A null exclusion keeps the plain view-generation path; processByStorageVolume passes
			// null.
			if (excluded != null) {
				exclude = excluded;
				isAssocOp = true;
			}
		}
		
		/**
		 * Used by the reference walk from a protocol endpoint; the given port replaces the
		 * per-path FCPort.find lookup in processLUPath.
		 */
		public WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath objectName, 
				final String[] propertyList,
				final PortandHostGroupInfo phgi,final FCPort port,
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			this(iter, objectName, propertyList, null, phgi, task, isObjectPath);
			this.port = port;
		}

		/**
		 * Used by the reference walk from a storage hardware ID, so that only the given WWN of
		 * each host group is emitted.
		 */
		public WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath objectName, 
				final String[] propertyList,
				final PortandHostGroupInfo phgi,final String hostWWN,
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			this(iter, objectName, propertyList, null, phgi, task, isObjectPath);
			this.hostWWN2Match = hostWWN;
		}

		/**
		 * Common initializer: every optional filter starts as null or false, so each public
		 * constructor sets only what its query needs, and each worker builds its own sorted class
		 * hierarchies.
		 */
		private WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath objectName, 
				final String[] propertyList,
				final ReferenceInfo refInfo, final PortandHostGroupInfo pghi,
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			
			theIter = iter;
			objectPath = isObjectPath;
			op = objectName;
			this.propertyList = propertyList;
			this.refInfo = refInfo;
			this.pghi = pghi;
			theTask = task;
			
			dn = null;
			port = null;
			hostWWN2Match = null;
			filterQueryLang = null;
			filterQuery = null;
			resultRole = null;
			isAssocOp = false;
			exclude = null;
			
			setHierarchies();
		}
		
		/**
		 * Used for Association Queries
		 */
		public WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath opStorageVol, 
				final String theResultClass, final String theResultRole,
				final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
				final DeviceNumber dn, final LUPathObject luPath, final ExcludeFromAssocOp exclude, 
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			// Delegates to the dn/luPath constructor, which turns isAssocOp on when exclude is
			// non-null.
			this(iter, opStorageVol, propertyList, dn, luPath, exclude, task, isObjectPath);
			this.filterQueryLang = filterQueryLanguage;
			this.filterQuery = filterQuery;
			resultRole = theResultRole;
			resultClass = theResultClass;
		}
		
		/**
		 * Used for Association Queries
		 */
		public WorkerThread(final CustomCloseableIterator<?> iter, final CIMObjectPath opStorageHardID, 
				final String[] propertyList, final PortandHostGroupInfo pghi,
				final String theResultClass, final String theResultRole,
				final String filterQueryLanguage, final String filterQuery, 
				final ExcludeFromAssocOp excluded, final boolean continueOnError,
				final Wait4ProcessTasks task, final boolean isObjectPath) {
			// Passes refInfo as null; isAssocOp is set to true below whatever exclusion is given.
			this(iter, opStorageHardID, propertyList, null, pghi, task, isObjectPath);
			resultClass = theResultClass;
			resultRole = theResultRole;
			this.filterQueryLang = filterQueryLanguage;
			this.filterQuery = filterQuery;
			this.continueOnError = continueOnError;
			isAssocOp = true;
			exclude = excluded;
		}
		
		/**
		 * Fetches every port and host group record for the LU path's port on the volume's device,
		 * then runs the same LU path once per record. processLUPath and processAssocLUPath skip
		 * the path when its host group differs from the record's, so only the owning host group
		 * emits results.
		 */
		private void doByDN() throws WBEMException, Exception {
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<>();
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
			PortandHostGroupInfo.getPortandHostGroupInfo(
					device.getRMIObject(),
					callback, device.getStorageSystemName(), null, String.valueOf(luPath.getSPort()), 
					null, null, true, null, true);
			final LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
			callback = null;
			
			// Polling empties the list and assigns the field pghi, which the two path handlers
			// read.
			while((pghi = phgis.poll()) != null) {
				if (!isAssocOp) {
					processLUPath(luPath);
				} else {
					processAssocLUPath(luPath);
				}
			}
		}
		
		/**
		 * Fetches the LU paths bound to this record's port ID and host group ID and processes each
		 * of them; a null list produces no results.
		 */
		private void doByPGHI() throws Exception {
			CommonClassAsList<LUPathObject> luPathCallback = new CommonClassAsList<>();
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pghi.getSerialNumber());
			LUPathObject.getLUPaths(device.getRMIObject(), luPathCallback, pghi.getPortID(), pghi.getHostgroupID());
			final LinkedList<LUPathObject> luPaths = luPathCallback.getReturnValue();
			luPathCallback = null;
			
			if (luPaths != null) {
				processLUPaths(luPaths);
			}
		}
		
		@Override
		public void doTask() {
			if (theTask.shouldStop() || theIter.isDone()) {
				return;
			}
			try {
				if (pghi != null) {
					doByPGHI();
				} else if (dn != null) {
					doByDN();
				}
			} catch(Throwable t) {
				WBEMException we;
				if (t instanceof WBEMException) {
					we = (WBEMException) t;
				} else {
					// Wrapping keeps the original throwable as the cause, so the iterator's
					// consumer sees a single exception type.
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing view: "+t, null, t);
				}
				theIter.setException(we);
				// The other workers return at their next check, either at the start of doTask or
				// inside their WWN loops.
				theTask.setStop(true);
			} finally {
				theTask.taskProcessed();
				if (theTask.shouldStop()) {
					theIter.done();
				}
			}
		}

		/**
		 * Checks whether the result class is part of the class hierarchy of the given reference;
		 * a null result class always matches.
		 */
		private boolean isResultClass(
				final ExcludeFromAssocOp parentClz, 
				final String resultClass) {
			
			boolean ret = true;
			
			if (null != resultClass) {
				
				ret = false;
				// Lowercased because the hierarchy lists hold lowercased names and binarySearch
				// compares exactly; for example, "CIM_StorageVolume" becomes "cim_storagevolume",
				// which is found in volumeHierarchy.
				final String rc = resultClass.toLowerCase();
				
				switch (parentClz) {
				case ProtocolEndPoint:
					// binarySearch returns a non-negative index only when the name is present, and
					// it gives correct results only because setHierarchies sorted the list.
					ret = 0 <= Collections.binarySearch(protocolEndpointHierarchy, rc);
					break;
				case StorageHardwareID:
					ret = 0 <= Collections.binarySearch(hardwareIDHierarchy, rc);
					break;
				case StorageVolume:
					ret = 0 <= Collections.binarySearch(volumeHierarchy, rc);
					break;
				}
			}
			
			return ret;
		}
		
		/**
		 * For one LU path in the current host group, emits the related objects of up to three
		 * classes: each of the host group's WWNs as a hardware ID, the path's volume, and its open
		 * FC port as an endpoint. A class is emitted only if it is not the source class, it passes
		 * the result-class test, and the result role is null or equals that reference's property
		 * name case-insensitively. Example: with a volume as the source and a null resultClass,
		 * the hardware IDs and the endpoint are emitted but the volume is not.
		 */
		private void processAssocLUPath(LUPathObject luPath) throws Exception {
			// Paths whose host group ID differs from the current record's are skipped, so each
			// path is emitted only for its owning host group.
			if (luPath.getSHostGrp() != pghi.getHostgroupID()) {
				return;
			}
			
			/*
			 * If we are excluding this reference,
			 * be sure not to put it into the iterator
			 */
			if (exclude != ExcludeFromAssocOp.StorageHardwareID) {
				if (isResultClass(ExcludeFromAssocOp.StorageHardwareID, resultClass) && 
						(null == resultRole || 
						resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					
					final String[] wwns = pghi.getHostWWNs();
					
					for (String wwn : wwns) {
						// Checked before each WWN so that a stop by another worker, or a finished
						// iterator, ends this loop early.
						if (theTask.shouldStop() || theIter.isDone()) {
							break;
						}
						final RMIObjectMapping device = 
								RMIObjectMapping.getRMIObjectMapping(luPath.getSerialNumber());
						
						if (objectPath) {
							theIter.add(getReference1Instrumentation().generateObjectPath(op, device.getRMIObject(), wwn));
						} else {
							theIter.add(getReference1Instrumentation().generateInstance(op, propertyList, device.getRMIObject(), wwn));
						}
					}
				}
			}
			
			if (exclude != ExcludeFromAssocOp.StorageVolume) {
				if (isResultClass(ExcludeFromAssocOp.StorageVolume, resultClass) && 
						(null == resultRole || 
						resultRole.equalsIgnoreCase(getReference2PropertyName()))) {

					final DeviceNumber devNum = luPath.getDeviceNumber();
					
					if (objectPath) {
						theIter.add(getReference2Instrumentation().generateObjectPath(op, devNum));
					} else {
						theIter.add(getReference2Instrumentation().generateInstance(op, propertyList, devNum));
					}
				}
			}
			
			if (exclude != ExcludeFromAssocOp.ProtocolEndPoint) {

				if (isResultClass(ExcludeFromAssocOp.ProtocolEndPoint, resultClass) && 
						(null == resultRole || 
						resultRole.equalsIgnoreCase(protocolEndpointPropertyName))) {
					
					final RMIObjectMapping device = 
							RMIObjectMapping.getRMIObjectMapping(luPath.getSerialNumber());
					// The endpoint is looked up by the path's port number among the open ports on
					// the path's device.
					final FCPort fcPort = FCPort.find(luPath.getSPort(), 
							FCPort.PortTypeRequested.OPEN, device.getRMIObject());

					if (objectPath) {
						theIter.add(protocolEndpointInstrumentation.generateObjectPath(op, fcPort));
					} else {
						theIter.add(protocolEndpointInstrumentation.generateInstance(op, propertyList, fcPort));
					}
				}
			}
		}
		
		/**
		 * For one LU path in the current host group, emits one view per host WWN, each combining
		 * the port, the volume and that WWN. The volume comes from the preset dn when given,
		 * otherwise from the path; the port comes from the preset port, otherwise from an
		 * open-port lookup by the path's port number. A missing volume or port yields nothing.
		 * Example: a host group with two WWNs and no hostWWN2Match gives two results for the path.
		 */
		private void processLUPath(LUPathObject luPath) throws Exception {
			if (luPath.getSHostGrp() != pghi.getHostgroupID()) {
				return;
			}
			
			final DeviceNumber devNum = (dn == null) ? luPath.getDeviceNumber() : dn;
			
			if (devNum != null) {
				final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(pghi.getSerialNumber());
				final FCPort fcPort = port == null ? 
					FCPort.find(luPath.getSPort(), FCPort.PortTypeRequested.OPEN, device.getRMIObject()) : port;
				
				if (fcPort != null) {
					final String[] wwns = pghi.getHostWWNs();
					
					for (String wwn : wwns) {
						if (theTask.shouldStop() || theIter.isDone()) {
							return;
						}
						
						if (hostWWN2Match == null || (hostWWN2Match.compareTo(wwn) == 0)) {
							
							// When refInfo is set (enumerate passes it through), the object path
							// goes to refInfo instead of directly into the iterator; otherwise the
							// objectPath flag chooses between a path and a full instance.
							if (null != refInfo) {
								refInfo.addReference(theIter, generateObjectPath(op, fcPort, devNum, wwn));
							}
							
							else if (objectPath) {
								theIter.add(generateObjectPath(op, fcPort, devNum, wwn));
							} else {
								theIter.add(generateInstance(op, propertyList, fcPort, devNum, wwn, pghi, luPath));
							}
						}
					}
				}
			}
		}
		
		/**
		 * Drains the list, sending each path to the association handler or the plain handler
		 * according to isAssocOp.
		 */
		private void processLUPaths(final LinkedList<LUPathObject> luPaths) throws Exception {
			LUPathObject luPath;
			while((luPath = luPaths.poll()) != null) {
				if (!isAssocOp) {
					processLUPath(luPath);
				} else {
					processAssocLUPath(luPath);
				}
			}
			
		}
		
		/**
		 * Builds, for each worker, the lowercased names of each reference class and its ancestors,
		 * sorted so that isResultClass can binary-search them; a result class that names any
		 * ancestor, such as cim_managedelement, matches.
		 */
		private void setHierarchies() {
			protocolEndpointHierarchy = new ArrayList<>(14);
			volumeHierarchy = new ArrayList<>(20);
			hardwareIDHierarchy = new ArrayList<>(8);
			
			// Ancestors shared by several hierarchies are lowercased once and added to each list.
			String managedElement = "CIM_ManagedElement".toLowerCase();
			String managedSysElement = "CIM_ManagedSystemElement".toLowerCase();
			String logicalElement = "CIM_LogicalElement".toLowerCase();
			String enabledLogicalElement = "CIM_EnabledLogicalElement".toLowerCase();

			// StorageHardwareID class hierarchy (sorted for binary search)
			hardwareIDHierarchy.add("HITACHI_StorageHardwareID".toLowerCase());
			hardwareIDHierarchy.add("CIM_StorageHardwareID".toLowerCase());
			hardwareIDHierarchy.add("CIM_Identity".toLowerCase());
			hardwareIDHierarchy.add(managedElement);
			Collections.sort(hardwareIDHierarchy);
			
			// StorageVolume class hierarchy
			volumeHierarchy.add("HITACHI_StorageVolume".toLowerCase());
			volumeHierarchy.add("SNIA_StorageVolume".toLowerCase());
			volumeHierarchy.add("CIM_StorageVolume".toLowerCase());
			volumeHierarchy.add("CIM_StorageExtent".toLowerCase());
			volumeHierarchy.add("CIM_LogicalDevice".toLowerCase());
			volumeHierarchy.add(enabledLogicalElement);
			volumeHierarchy.add(logicalElement);
			volumeHierarchy.add(managedSysElement);
			volumeHierarchy.add(managedElement);
			Collections.sort(volumeHierarchy);
			
			// SCSIProtocolEndpoint class hierarchy
			protocolEndpointHierarchy.add("HITACHI_SCSIProtocolEndpoint".toLowerCase());
			protocolEndpointHierarchy.add("CIM_SCSIProtocolEndpoint".toLowerCase());
			protocolEndpointHierarchy.add("CIM_ProtocolEndpoint".toLowerCase());
			protocolEndpointHierarchy.add("CIM_ServiceAccessPoint".toLowerCase());
			protocolEndpointHierarchy.add(enabledLogicalElement);
			protocolEndpointHierarchy.add(logicalElement);
			protocolEndpointHierarchy.add(managedSysElement);
			protocolEndpointHierarchy.add(managedElement);
			Collections.sort(protocolEndpointHierarchy);
		}
	};
	
	/**
	 * Instrumentation for the third reference, because the base class holds only the first two.
	 */
	private final BaseInstrumentation protocolEndpointInstrumentation;
	/**
	 * Key property name of the endpoint reference, which is also the only role name accepted for
	 * it.
	 */
	private final String protocolEndpointPropertyName = "ProtocolEndpoint";
	private final String protocolEndpointClassName = "HITACHI_SCSIProtocolEndpoint";
	
	/**
	 * Registers the view with the hardware ID as reference 1 and the volume as reference 2, each
	 * with its key property name and an instrumentation instance looked up by class name; the
	 * endpoint's instrumentation is fetched the same way.
	 */
	protected MaskingMappingViewInstrumentation() {
		super(
				"HITACHI_MaskingMappingView",  
				"HITACHI_StorageHardwareID", "StorageHardwareID", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"), 
				"HITACHI_StorageVolume", "LogicalDevice", 
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation"));
		protocolEndpointInstrumentation = 
			BaseInstrumentation.getInstrumentationInstance(
					"com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation");
	}
	

	/**
	 * Handles associators from a hardware ID. After the optional existence check and the role
	 * test, it takes the host WWN from the InstanceID key, fetches the port and host group records
	 * that hold that WWN, and queues one worker per record, each excluding hardware IDs from its
	 * output. Returns true, so the caller ends the iterator, when nothing was queued, and false
	 * once workers were queued.
	 */
	private boolean assocByHardwareID(final CustomCloseableIterator<?> iter,
			final CIMObjectPath opHardwareID, 
			final String resultClass, final String role, final String resultRole, 
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
			final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		
		boolean ret = true;
		
		// When shouldTestInst is false the instance lookup is skipped; a null role accepts any
		// role.
		if ((!shouldTestInst || getReference1Instrumentation().instanceExists(opHardwareID)) && 
				(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {

			final String cvHardwareID = (String) opHardwareID.getKey("InstanceID").getValue();
			final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opHardwareID, "InstanceID");

			// the host WWN is the end part of the InstanceID
			final String hostWWN = 
					ProviderLibs.getEndString(cvHardwareID);

			CommonClassAsList<PortandHostGroupInfo> callback =
					new CommonClassAsList<>();

			PortandHostGroupInfo.getPortandHostGroupInfo(
					device.getRMIObject(), callback, null, 
					null, null, null, hostWWN, true, null, continueOnError);

			final LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();

			callback = null;
			
			if (phgis.size() > 0) {
				// associations shouldn't use the passthru iter
				final Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
				PortandHostGroupInfo phgi;
				while((phgi = phgis.poll()) != null) {
					final WorkerThread worker = new WorkerThread(iter, opHardwareID, propertyList, phgi, 
							resultClass,
							resultRole, filterQueryLanguage, filterQuery, ExcludeFromAssocOp.StorageHardwareID, 
							continueOnError, task, isObjectPath);
					ProcessTask.addTask(worker);
				}
				// the iterator stays open for the worker tasks
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns true when the instance or role test fails or the port is not found or has no host
	 * groups, so the caller closes the iterator. Returns false once workers are queued.
	 */
	private boolean assocByProtocolEndPoint(final CustomCloseableIterator<?> iter,
			final CIMObjectPath opSCSIPCEndPt, 
			final String resultClass, final String role, final String resultRole, 
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
			final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		boolean ret = true;
		
		// The endpoint's Name key is the port name searched among the open ports; the device comes
		// from the SystemName key.
		final String cvName = (String) opSCSIPCEndPt.getKey("Name").getValue();
		
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opSCSIPCEndPt, "SystemName");
		
		final FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
			
		if (port != null && (!shouldTestInst || protocolEndpointInstrumentation.instanceExists(opSCSIPCEndPt)) && 
				(null == role || role.equalsIgnoreCase(protocolEndpointPropertyName))) {
			CommonClassAsList<PortandHostGroupInfo> callback =
					new CommonClassAsList<>();
			// Collects the host group records on the found port's number.
			PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, 
					null, null, String.valueOf(port.getPort()), null, null, true, null, continueOnError);
			
			LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue(); 
			callback = null;
			
			if (phgis.size() > 0) {

				// associations shouldn't use the passthru iter
				final Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
				PortandHostGroupInfo phgi;
				while((phgi = phgis.poll()) != null) {
					final WorkerThread worker = new WorkerThread(iter, opSCSIPCEndPt, propertyList, phgi, 
							resultClass, resultRole, filterQueryLanguage, filterQuery, ExcludeFromAssocOp.ProtocolEndPoint, 
							continueOnError, task, isObjectPath);
					ProcessTask.addTask(worker);
				}
				
				// the iterator stays open for the worker tasks
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Handles associators from a volume. It resolves the DeviceID key on the device named by
	 * SystemName, fetches every LU path of that device number, and queues one worker per path,
	 * each excluding volumes; each worker then fetches the host group records of its own path's
	 * port. Returns true when the checks fail, the device number is unknown or no LU paths exist,
	 * and false otherwise.
	 */
	private boolean assocByStorageVolume(final CustomCloseableIterator<?> iter,
			final CIMObjectPath opStorageVol, 
			final String resultClass, final String role, final String resultRole, 
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, 
			final boolean continueOnError, final boolean isObjectPath, final boolean shouldTestInst) throws WBEMException {
		boolean ret = true;
		
		if ((!shouldTestInst || getReference2Instrumentation().instanceExists(opStorageVol)) && 
				(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
	
			final String cvDevID = (String) opStorageVol.getKey("DeviceID").getValue();
			final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorageVol, "SystemName");
			final DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());
				
			if (dn != null) {
				CommonClassAsList<LUPathObject> callback = 
						new CommonClassAsList<>();
	
				LUPathObject.getLUPaths(device.getRMIObject(), callback, dn.getDn());
					
				LinkedList<LUPathObject> luPaths = callback.getReturnValue();
				callback = null;
				
				if (luPaths.size() > 0) {
					final Wait4ProcessTasks task = new Wait4ProcessTasks(luPaths.size());
					LUPathObject luPath;
				
					while((luPath = luPaths.poll()) != null) {
						final WorkerThread worker = new WorkerThread(iter, opStorageVol, 
								resultClass, resultRole, 
								propertyList, filterQueryLanguage, filterQuery, 
								dn, luPath, ExcludeFromAssocOp.StorageVolume, task, isObjectPath);
						ProcessTask.addTask(worker);
					}
					
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Dispatches associator requests by the source object's class: hardware ID, volume or
	 * endpoint. Any other class, or a different association name, yields nothing, and the iterator
	 * is ended. On failure, the error is stored on the iterator, the iterator is closed, and the
	 * error is rethrown, wrapped as CIM_ERR_FAILED when it is not already a WBEMException.
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String resultClass, final String role,
			final String resultRole, final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError, final boolean isObjectPath,
			final boolean shouldTestInst) throws WBEMException {

		try {
			boolean needToCloseIter = true;
			
			if (null != assocName && "HITACHI_MaskingMappingView".equalsIgnoreCase(assocName.getObjectName())) {
 
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) { 
					needToCloseIter = assocByHardwareID(iter,
							objectName, resultClass, role, resultRole,
							propertyList, filterQueryLanguage, filterQuery, 
							continueOnError, isObjectPath, shouldTestInst);
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())) {
					needToCloseIter = assocByStorageVolume(iter,
							objectName, resultClass, role, resultRole,
							propertyList, filterQueryLanguage, filterQuery, 
							continueOnError, isObjectPath, shouldTestInst);
				}
				else if (objectName.getObjectName().equalsIgnoreCase(protocolEndpointClassName)) {
					needToCloseIter = assocByProtocolEndPoint(iter,
							objectName, resultClass, role, resultRole,
							propertyList, filterQueryLanguage, filterQuery, 
							continueOnError, isObjectPath, shouldTestInst);
				}
			}
			
			// The helpers return false when they queued workers; in that case ending the iterator
			// is left to those workers.
			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			final WBEMException we = 
					new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Validates the varargs of generateObjectPath (3 values) or generateInstance (5 values)
	 * against the types array in order: port, device number, WWN string, host group record, LU
	 * path. A wrong count or type throws IllegalArgumentException. Example: generateObjectPath(op,
	 * port, dn, 42) fails at index 2, reporting that a 'String' was expected but an 'Integer' was
	 * given.
	 */
	private void checkVarArgs(final boolean isObjectPath, final Object ... o) {
		
		final Class<?> types[] = new Class<?>[] { 
				FCPort.class, DeviceNumber.class,
				String.class,PortandHostGroupInfo.class,LUPathObject.class };
		
		// Object paths need only the first three values, because only those form the keys.
		final int numObjs2Test = isObjectPath ? 3 : types.length; 
		
		if (o != null && o.length == numObjs2Test) {
			for(int x=0; x<numObjs2Test; x++){
				if (!types[x].isInstance(o[x])) {
					throw new IllegalArgumentException("generateObjectPath param index: "+x+ 
							" was expected to be a '" + types[x].getSimpleName() + "' but was a '" +
							o[x].getClass().getSimpleName()+"'");
				}
			}
		} else {
			throw new IllegalArgumentException(isObjectPath ? 
					ProviderConstants.GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT : ProviderConstants.GENERATE_INSTANCE_ILLEGAL_ARGUMENT+
								", expected "+numObjs2Test+
								" but got "+(o==null?"null":o.length)+" "+"HITACHI_MaskingMappingView");
		}
	}
	
	
	
	/**
	 * Enumerates every view. For each managed device it fetches all port and host group records
	 * and queues one worker per record, passing refInfo through so that references can be
	 * collected instead of added. The finally block calls done on the caller's iterator unless an
	 * error has already closed it.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, 
			boolean continueOnError,final boolean isObjectPath,
			final Hashtable<String, Object> expectedValues,final ReferenceInfo refInfo) throws WBEMException {
		
			// for every device, one worker task per port and host group
			final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			try {
				// Created once before the loop and handed to every worker of every device.
				final PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
				
				for(RMIObjectMapping device : devices) {
					
					CommonClassAsList<PortandHostGroupInfo> pghiCallback = new CommonClassAsList<>();
					PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), pghiCallback, null, true, true);
					LinkedList<PortandHostGroupInfo> pghis = pghiCallback.getReturnValue();
					pghiCallback = null;
					
					if (pghis.size() > 0) {
						final Wait4ProcessTasks task = new Wait4ProcessTasks(pghis.size());
						PortandHostGroupInfo pghi;
						
						while((pghi = pghis.poll()) != null) {
							final WorkerThread worker = new WorkerThread(deviceIter, objectName, 
									propertyList, refInfo, pghi, task, isObjectPath);
							ProcessTask.addTask(worker);
						}
						
						// Unlike the association and reference paths, enumerate calls
						// processingDone on each device's task object after queueing that device's
						// workers.
						task.processingDone();
					} else {
						deviceIter.done();
					}		
				}
			} catch(WBEMException we) {
				if (null != iter) {
					iter.setException(we);
					iter.close();
				}
				throw we;
			} catch(Throwable th) {
				final WBEMException we = 
						new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
				if (null != iter) {
					iter.setException(we);
					iter.close();
				}
				throw we;
			} 
			finally {
				if (null != iter && !iter.isClosed()) {
					iter.done();
				}
			}
			
	}
	
	/**
	 * Adds the authorized-privilege fields, prefixed AP. The instance ID built from the host group
	 * record and the WWN also serves as the element name, while the activities and the granted
	 * flag are fixed constants.
	 */
	private void generateAuthorizedPrivledgeProps(String wwn,
			PortandHostGroupInfo pghi, ArrayList<CIMProperty<?>> props) {
		
		final String instID = AuthorizedPrivilegeInstrumentation.createInstanceID(pghi, wwn);
		
		props.add(new CIMProperty<>("APInstanceID", 
				CIMDataType.STRING_T, instID, false));
		
		props.add(new CIMProperty<>("APElementName", 
				CIMDataType.STRING_T, instID, false));
		
		props.add(new CIMProperty<>("APActivities", 
				CIMDataType.UINT16_ARRAY_T, AuthorizedPrivilegeInstrumentation.CPV_ACTIVITIES, false));
		
		props.add(new CIMProperty<>("APPrivilegeGranted", 
				CIMDataType.BOOLEAN_T, AuthorizedPrivilegeInstrumentation.CPV_PRIVILEGEGRANTED, false));
		
	}

	/**
	 * Builds a full view instance from five varargs (port, device number, WWN, host group record,
	 * LU path). The three reference keys from generateObjectPath come first, followed by flattened
	 * properties of each related class, grouped by the prefixes SHID, LD, SPEP, AP, SPC and PCFU;
	 * the result is then filtered by propertyList.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectPath, String[] propertyList, Object ...o)
	throws Exception {
		CIMInstance ret = null;
		checkVarArgs(false, o);
		final CIMObjectPath op = generateObjectPath(objectPath, o[0], o[1], o[2]);
		final CIMProperty<?> keys[] = op.getKeys();
		
		final ArrayList<CIMProperty<?>> props = new ArrayList<>(25);
		
		// The keys keep the order set in generateObjectPath: hardware ID, volume, endpoint.
		props.add(keys[0]);
		props.add(keys[1]);
		props.add(keys[2]);

		final FCPort port = (FCPort) o[0];
		final DeviceNumber dn = (DeviceNumber) o[1];
		final String wwn = (String) o[2];
		final PortandHostGroupInfo pghi = (PortandHostGroupInfo) o[3];
		final LUPathObject luPath = (LUPathObject) o[4];

		// StorageHardwareID
		generateStorageHardwareIDProps(wwn, props);

		// StorageVolume
		props.add(new CIMProperty<>(
				"LDDeviceID",
				CIMDataType.STRING_T, dn.getDNAsString(), true));

		// SCSIProtocolEndPoint
		generateSCSIProtocolEndPointProps(port, props);
		
		// AuthorizedPrivilege
		generateAuthorizedPrivledgeProps(wwn, pghi, props);
		
		// SCSIPC
		generateSCSIPCProps(pghi, props);
		
		// SCSIPC for SV
		generateSCSIPCForStorageVolumeProps(luPath, props);
		
		final CIMProperty<?> retProps[] = props.toArray(new CIMProperty[props.size()]);
		ret = new CIMInstance(op, retProps).filterProperties(propertyList);
				
		return ret;
	}

	/**
	 * Builds the three-key path: each reference's own object path is generated from the port, the
	 * device number and the WWN, with the hardware ID placed on the device found by the volume's
	 * serial number. Each key is typed as a reference to its class, so the path identifies one
	 * WWN, volume and port combination. Scheme, host, port and namespace are copied from the given
	 * path.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath objectPath, Object ...o) throws Exception {
		
		CIMObjectPath ret = null;
		checkVarArgs(true, o);
		
		final FCPort port = (FCPort) o[0];
		final DeviceNumber dn = (DeviceNumber) o[1];
		final String wwn = (String) o[2];

		final RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		
		final CIMObjectPath storageHardwareID = 
				getReference1Instrumentation().generateObjectPath(objectPath, device.getRMIObject(), wwn);
		
		final CIMObjectPath storageVolume = 
				getReference2Instrumentation().generateObjectPath(objectPath, dn);
		
		final CIMObjectPath scsiProtEndPt = 
				protocolEndpointInstrumentation.generateObjectPath(objectPath, port);
		
		final CIMProperty<?> keys[] = new CIMProperty[3];
		
		keys[0] = new CIMProperty<>(getReference1PropertyName(), 
				new CIMDataType(getReference1ClassName()), storageHardwareID, true);
		
		keys[1] = new CIMProperty<>(getReference2PropertyName(), 
				new CIMDataType(getReference2ClassName()), storageVolume, true);
		
		keys[2] = new CIMProperty<>(protocolEndpointPropertyName, 
				new CIMDataType(protocolEndpointClassName), scsiProtEndPt, true);
		
		ret = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(),
				objectPath.getPort(), objectPath.getNamespace(),
				"HITACHI_MaskingMappingView", keys, 
				"http://schemas.storage-vendor.example/wbem/wsman/1/vsp");
		
		return ret;
	}
	
	/**
	 * Adds the per-path protocol-controller-for-unit fields: a fixed access value and the path's
	 * LU number as a string.
	 */
	private void generateSCSIPCForStorageVolumeProps(LUPathObject luPath,
			ArrayList<CIMProperty<?>> props) {

		props.add(new CIMProperty<>("PCFUDeviceAccess",
				CIMDataType.UINT16_T, SCSIPCForStorageVolumeInstrumentation.DEVICEACCESS, false));
		
		props.add(new CIMProperty<>("PCFUDeviceNumber",
				CIMDataType.STRING_T, luPath.getLunString(), false));
		
	}

	/**
	 * Adds the protocol controller fields derived from the host group record: the device ID
	 * combines port and host group, and the system name combines controller ID and serial number.
	 * If building the system name throws, the error is logged and SPCSystemName is added with a
	 * null value, so the instance is still produced.
	 */
	private void generateSCSIPCProps(PortandHostGroupInfo phgi,
			ArrayList<CIMProperty<?>> props) {
		
		final String port = String.valueOf(phgi.getPortID());
		final String hostgroup = String.valueOf(phgi.getHostgroupID());
		final String ctrID = String.valueOf(phgi.getCtrlID());
		final String deviceID = 
				SCSIProtocolControllerInstrumentation.createDeviceID(port, hostgroup);
		
		String sysName = null;
		
		try {
			
			sysName = 
					SCSIProtocolControllerInstrumentation.createSystemName(ctrID, 
							phgi.getSerialNumber());
			
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Unable to get SPCSystemName value!", e);
			sysName = null;
		}
		
		props.add(new CIMProperty<>("SPCDeviceID", 
				CIMDataType.STRING_T, deviceID, false));
		
		props.add(new CIMProperty<>("SPCSystemName", 
				CIMDataType.STRING_T, sysName, false));
		
		props.add(new CIMProperty<>("SPCCreationClassName", 
				CIMDataType.STRING_T, 
				"HITACHI_SCSIProtocolController", false));
		
		props.add(new CIMProperty<>("SPCSystemCreationClassName", 
				CIMDataType.STRING_T, 
				"HITACHI_StorageProcessorSystem", false));
		
	}

	/**
	 * Adds the endpoint fields from the port (its role and its WWN) plus fixed type values. When
	 * the system name cannot be built, the failure is logged and SPEPSystemName is left out
	 * entirely, unlike SPCSystemName, which is added as null.
	 */
	private void generateSCSIProtocolEndPointProps(FCPort port,
			ArrayList<CIMProperty<?>> props) throws WBEMException {
		
		props.add(new CIMProperty<>("SPEPConnectionType", 
				CIMDataType.UINT16_T, SCSIProtocolEndpointInstrumentation.CPV_CONNECTIONTYPE, false));
		
		props.add(new CIMProperty<>("SPEPRole", 
				CIMDataType.UINT16_T, port.getPortRole(), false));
		
		props.add(new CIMProperty<>("SPEPCreationClassName", 
				CIMDataType.STRING_T, protocolEndpointClassName, false));
		
		props.add(new CIMProperty<>("SPEPName", 
				CIMDataType.STRING_T, port.getPortWWN(), false));
		
		props.add(new CIMProperty<>("SPEPSystemCreationClassName", 
				CIMDataType.STRING_T, "HITACHI_StorageProcessorSystem", false));
		
		try {
			
			final String sysName = SCSIProtocolEndpointInstrumentation.createSystemName(port);
			
			props.add(new CIMProperty<>("SPEPSystemName", 
					CIMDataType.STRING_T, sysName, false));
			
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Unable to get SPEPSystemName value!", e);
		}
		
		props.add(new CIMProperty<>("SPEPProtocolIFType", 
				CIMDataType.UINT16_T, 
				SCSIProtocolEndpointInstrumentation.CPV_PROTOCOLIFTYPE, false));
		
		props.add(new CIMProperty<>("SPEPOtherTypeDescription", 
				CIMDataType.STRING_T, 
				"SCSI", false));
		
	}

	/**
	 * Adds the hardware ID fields: the WWN as the storage ID, plus the fixed ID type.
	 */
	private void generateStorageHardwareIDProps(String wwn, ArrayList<CIMProperty<?>> props) {

		props.add(new CIMProperty<>("SHIDStorageID", 
				CIMDataType.STRING_T, wwn, false));
		
		props.add(new CIMProperty<>("SHIDIDType", 
				CIMDataType.UINT16_T, StorageHardwareIDs.CPV_IDTYPE, false));
		
	}

	/**
	 * Resolves each of the three reference keys to a path (null when the key is absent) and
	 * checks, in order, that the hardware ID, the volume and the endpoint exist, stopping at the
	 * first missing one and logging it at finest level. Only when all three exist is the instance
	 * rebuilt; otherwise CIM_ERR_NOT_FOUND is thrown. Failures other than WBEMException become
	 * CIM_ERR_FAILED.
	 */
	@Override
	public CIMInstance getInstance(final CIMObjectPath opObjectName, final String[] propertyList)
			throws WBEMException {
		
		try {

			final CIMObjectPath opReference1 = opObjectName.getKey(getReference1PropertyName()) != null ?
					(CIMObjectPath) opObjectName.getKey(getReference1PropertyName()).getValue() : null;
					
			if (getReference1Instrumentation().instanceExists(opReference1)) {
				
				final CIMObjectPath opReference2 = opObjectName.getKey(getReference2PropertyName()) != null ?
						(CIMObjectPath) opObjectName.getKey(getReference2PropertyName()).getValue() : null;
						
				if (getReference2Instrumentation().instanceExists(opReference2)) {
					
					final CIMObjectPath opReference3 = opObjectName.getKey(protocolEndpointPropertyName) != null ?
							(CIMObjectPath) opObjectName.getKey(protocolEndpointPropertyName).getValue() : null;
							
					if (protocolEndpointInstrumentation.instanceExists(opReference3)) {
						
						return getInstance(opObjectName, propertyList, opReference1, opReference2, opReference3);
	
					} else {
						mLogger.finest("Unable to find instance: " + opReference3);
					}
					
				} else {
					mLogger.finest("Unable to find instance: " + opReference2);
				} 
				
			} else {
				mLogger.finest("Unable to find instance: " + opReference1);
			}

		} catch (WBEMException we) {
			throw we;
		} catch(Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}
	
	/**
	 * Rebuilds one view from its three references: the device number from the volume's DeviceID,
	 * the open port from the endpoint's Name, and the WWN from the end of the hardware ID's
	 * InstanceID, all looked up on the device named by the volume's SystemName. It then finds the
	 * host group record on that port that holds the WWN and lists the LU paths for that host group
	 * and device number. Each failed lookup throws CIM_ERR_FAILED naming the missing value.
	 */
	private CIMInstance getInstance(final CIMObjectPath op, final String[] propertyList, 
			final CIMObjectPath opHardwareID, final CIMObjectPath opStorVol, final CIMObjectPath opSCSIPCEndPt) 
			throws WBEMException, Exception {
		
		final String cvDevID = (String) opStorVol.getKey("DeviceID").getValue();
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(opStorVol, "SystemName");
		final DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());
		
		if (dn != null) {
			final String cvName = (String) opSCSIPCEndPt.getKey("Name").getValue();
			final FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
			
			if (port != null) {
				
				final String cvHardwareID = (String) opHardwareID.getKey("InstanceID").getValue();
				
				// the host WWN is the end part of the InstanceID
				final String hostWWN = 
						ProviderLibs.getEndString(cvHardwareID);
				
				// cvHardwareID must match one of the wwns of the phgi
				final PortandHostGroupInfo phgi = 
						PortandHostGroupInfo.find(device.getSerialNumber(), device.getStorageSystemName(), 
						null, String.valueOf(port.getPort()), null, hostWWN, true, null);
				
				if (phgi != null) {
					
					CIMInstance ret = null;
					CommonClassAsList<LUPathObject> callback = new CommonClassAsList<>();
					LUPathObject.getLUPaths(device.getRMIObject(), callback, (short) -1, phgi.getHostgroupID(), 
							dn.getDn());
					
					final LinkedList<LUPathObject> luPaths = callback.getReturnValue();
					callback = null;
					
					LUPathObject luPath;
					
					// Stops at the first LU path on the port in the host group, which is the only one
					// that should exist. If none matches, CIM_ERR_FAILED is thrown.
					while((luPath = luPaths.poll()) != null && ret == null) {
						if (luPath.getSHostGrp() == phgi.getHostgroupID() && luPath.getSPort() == port.getPort()) {
							ret = 
									generateInstance(op, propertyList, 
											port, dn, hostWWN, phgi, luPath);
						}
					}
					
					if (ret != null) {
						return ret;
					} else {
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Looked up LUPathObject with port: "+
								port.getPort()+" and HostGroup: "+phgi.getHostgroupID()+" and found "+luPaths.size()+", there should only be 1");
					}
					
				} else {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, 
							"Unable to find PortandHostGroupInfo for WWN: " + hostWWN);
				}			
				
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find FCPort with name: "+cvName);
			}
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find DeviceNumber with DeviceID: "+cvDevID);
		}
	}

	/**
	 * Reference walk from an endpoint: fetches the host group records on the port's number and
	 * queues one worker per record, each given the port. When there are no records, the iterator
	 * is ended here.
	 */
	private void processByProtocolEndPt(
			final CustomCloseableIterator<?> iter, 
			final CIMObjectPath objectName, 
			final String[] propertyList,
			final boolean isObjectPath,
			final FCPort port) 
					throws Exception {
		
		
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<>();
		
		final RMIObjectMapping device = 
				RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), 
				callback, null, null, String.valueOf(port.getPort()), null, 
				null, true, null, true);
		
		final LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
		callback = null;
		
		if (phgis.size() > 0) {
			PortandHostGroupInfo phgi;
			final Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
			
			while((phgi = phgis.poll()) != null) {
				
				//passing along the port for optimization
				final WorkerThread worker = 
						new WorkerThread(iter, objectName, propertyList, phgi, port, task, isObjectPath);
				
				ProcessTask.addTask(worker);
			}
			
		} else {
			iter.done();
		}
	}
	
	/**
	 * Reference walk from a hardware ID: fetches the host group records that hold the WWN on the
	 * device named by InstanceID and queues one worker per record, each emitting only that WWN.
	 * When there are none, the iterator is ended here.
	 */
	private void processByStorageHardwareID(
			final CustomCloseableIterator<?> iter, 
			final CIMObjectPath opStorHardID, 
			final String[] propertyList,
			final boolean isObjectPath,
			final String hostWWN) 
					throws Exception {
		
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<>();
		
		final RMIObjectMapping device = 
				ProviderLibs.getManagedDeviceFromObjectPath(opStorHardID, "InstanceID");
		
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), 
				callback, device.getStorageSystemName(), null, null, 
				null, hostWWN, true, null, true);
		
		final LinkedList<PortandHostGroupInfo> phgis = callback.getReturnValue();
		callback = null;
		
		if (phgis.size() > 0) {
			PortandHostGroupInfo phgi;
			final Wait4ProcessTasks task = new Wait4ProcessTasks(phgis.size());
			
			while((phgi = phgis.poll()) != null) {
				
				//passing along the host wwn for optimization
				final WorkerThread worker = 
						new WorkerThread(iter, opStorHardID, propertyList, phgi, 
								hostWWN, task, isObjectPath);
				
				ProcessTask.addTask(worker);
			}
			
		} else {
			iter.done();
		}
	}

	/**
	 * Reference walk from a volume: lists the LU paths of the device number and queues one worker
	 * per path with no exclusion, so each worker emits plain views. When there are none, the
	 * iterator is ended here.
	 */
	private void processByStorageVolume(
			final CustomCloseableIterator<?> iter, 
			final CIMObjectPath objectName, 
			final String[] propertyList,
			final boolean isObjectPath,
			final DeviceNumber dn) 
					throws Exception {
		
		
		CommonClassAsList<LUPathObject> callback = new CommonClassAsList<>();
		
		final RMIObjectMapping device = 
				RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
		
		LUPathObject.getLUPaths(device.getRMIObject(), callback, dn.getDn());
		
		final LinkedList<LUPathObject> luPaths = callback.getReturnValue();
		callback = null;
		
		if (luPaths.size() > 0) {
			LUPathObject luPath;
			final Wait4ProcessTasks task = new Wait4ProcessTasks(luPaths.size());
			
			while((luPath = luPaths.poll()) != null) {
				
				//passing along the device number and LU path for optimization
				final WorkerThread worker = 
						new WorkerThread(iter, objectName, propertyList, 
								dn, luPath, null, task, isObjectPath);
				
				ProcessTask.addTask(worker);
			}
			
		} else {
			iter.done();
		}
	}

	/**
	 * Dispatches reference requests by source class, like assocEnumerate, except that the role
	 * must name the source's own reference property and existence is always checked. A source that
	 * passes both checks hands the iterator to workers; otherwise the iterator is ended empty. An
	 * unknown volume or port throws CIM_ERR_FAILED, which is stored on the iterator before it is
	 * closed; other failures are also logged as severe.
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath) throws WBEMException {
		
		try {
			
			boolean needToCloseIter = true;
			
			if (null != assocName && "HITACHI_MaskingMappingView".equalsIgnoreCase(assocName.getObjectName())) {
				
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&  
						(null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					
					if (getReference1Instrumentation().instanceExists(objectName)) {
						// The WWN is the trailing part of the InstanceID, as in assocByHardwareID.
						final String cvHardwareID = (String) objectName.getKey("InstanceID").getValue();

						final String hostWWN = 
								ProviderLibs.getEndString(cvHardwareID);
						
						processByStorageHardwareID(iter, objectName, propertyList, isObjectPath, hostWWN);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&  
						(null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					
					if (getReference2Instrumentation().instanceExists(objectName)) {
						
						final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						final String cvDevID = (String) objectName.getKey("DeviceID").getValue();
						final DeviceNumber dn = DeviceNumber.find(cvDevID, device.getRMIObject());
						
						// The volume's existence was already confirmed, so a DeviceID that cannot
						// be resolved is treated as a failure rather than as an empty result.
						if (dn == null) {
							throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find DeviceNumber with DeviceID: "+cvDevID);
						}
						
						processByStorageVolume(iter, objectName, propertyList, isObjectPath, dn);
						needToCloseIter = false;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(protocolEndpointClassName) &&  
						(null == role || role.equalsIgnoreCase(protocolEndpointPropertyName))) {
					
					if (protocolEndpointInstrumentation.instanceExists(objectName)) {
						final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						final String cvName = (String) objectName.getKey("Name").getValue();
						final FCPort port = FCPort.find(cvName, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
						
						if (port == null) {
							throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to find FCPort with name: "+cvName);
						}
						
						processByProtocolEndPt(iter, objectName, propertyList, isObjectPath, port);
						needToCloseIter = false;
					}
				}
			}

			if (null != iter && needToCloseIter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			final WBEMException we = 
					new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		
	}

}
