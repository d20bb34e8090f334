/*
 * Serves CIM iSCSI protocol endpoint instances for managed storage devices and emits lifecycle
 * indications when the cache reports changed iSCSI target ports. Each endpoint is built from
 * either an iSCSI target or an iSCSI initiator, paired with the FCPort of the same port ID. The
 * two kinds are told apart by the "Name" key: it holds the port ID and a per-port target ID, and
 * initiators use the fixed ID -2. Enumeration runs one target thread and, where the name allows,
 * one initiator thread per device, and both feed the same client iterator. Indications are
 * produced only after processIndicationFilter has turned on listening, which registers this object
 * with CacheUpdater.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;
import com.elbelio.smi.common.ISCSIreadPortNetworkConditions;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Implements the enumerate/get/path contract of BaseInstrumentation, and receives cache change
 * callbacks only while it is registered through processIndicationFilter.
 */
public class iSCSIProtocolEndpointInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier {

	/** The other type description value used by this class */
	public static final String CPV_OTHERTYPEDESCRIPTION = "iSCSI";
	/**
	 * The protocol interface type value used by this class
	 */
	public static final UnsignedInteger16 CPV_PROTOCOLIFTYPE = ProviderConstants.UINT16_ONE;

	/**
	 * Builds the SystemName key as the device's storage system name, a dot, and the port's control
	 * ID; the device is found through the port's serial number.
	 */
	protected static String createSystemName(FCPort port) throws Exception {
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
		String ret = device.getStorageSystemName()+"."+port.getControlID();
		return ret;
	}

	/**
	 * Reverses getName: the text before the first separator is the port ID and the rest is the
	 * target ID, so a name built by getName(5, -2) decodes to {5, -2}.
	 */
	public static int[] decodeName(String name) throws WBEMException {
		int idx = name.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		// A separator at index 0 (empty port part) or a missing separator (indexOf gives -1) both
		// fail here; non-numeric parts fail in the catch below.
		if ( idx > 0 ) {
			try {
				int[] ret = new int[2];
				ret[0] = Integer.parseInt(name.substring(0, idx));
				ret[1] = Integer.parseInt(name.substring(idx+1));
				return ret;
			} catch ( NumberFormatException nfe ) {
				throw new WBEMException("Invalid value in name property: "+name);
			}
		}
		else {
			throw new WBEMException("Invalid name property: "+name);
		}
	}

	/**
	 * Collects initiator-based endpoints for one device into the shared client iterator; enumerate
	 * runs it on its own thread next to TargetProcessing.
	 */
	private class InitiatorProcessing implements Runnable {
		private final CIMObjectPath op;
		private final RMIObjectMapping device;
		private final int portID;
		private final String[] propertyList;
		private final boolean isObjectPath;
		private final ReferenceInfo refInfo;
		private final CustomCloseableIterator<?> clientIter;

		InitiatorProcessing(CustomCloseableIterator<?> clientIter, CIMObjectPath op, RMIObjectMapping device,
							int portID, String[] propertyList, boolean isObjectPath, ReferenceInfo refInfo) {
			this.clientIter = clientIter;
			this.op = op;
			this.device = device;
			this.portID = portID;
			this.propertyList = propertyList;
			this.isObjectPath = isObjectPath;
			this.refInfo = refInfo;
		}

		/**
		 * Consumes every initiator the callback iterator delivers, and keeps only those whose port
		 * matches portID, or all of them when portID is -1.
		 */
		private void processInitiators(CloseableAddableIterator<ISCSIreadAlliScsiInitiator> cbIter)
			throws Exception
		{
			while ( cbIter.hasNext() ) {
				ISCSIreadAlliScsiInitiator initiator = cbIter.next();
				if ( -1 == portID || portID == initiator.getPortID() ) {
					mLogger.log(Level.FINE,"Processing iSCSIInitiatorPort with id: {0}",initiator.getPortID());
					// The endpoint needs the matching FCPort because generateInstance reads its
					// iSCSI network info and generateObjectPath derives SystemName from it.
					FCPort fcPort = FCPort.find((short)initiator.getPortID(),FCPort.PortTypeRequested.iSCSI,device.getRMIObject());
					if ( null != fcPort ) {
						CIMInstance inst = generateInstance(op,propertyList,initiator,fcPort);
						// When refInfo is set, only the object path is recorded as a reference;
						// otherwise the client gets a path or a full instance, chosen by
						// isObjectPath.
						if ( null != refInfo ) {
							refInfo.addReference(clientIter, inst.getObjectPath());
						}
						else {
							if ( isObjectPath ) {
								clientIter.add(inst.getObjectPath());
							}
							else {
								clientIter.add(inst);
							}
						}
					}
					else {
						// An initiator without a matching port aborts the rest of this device's
						// initiators. The error goes to the callback and to the client iterator.
						throw new WBEMException(
							"iSCSIInitiatorPort with ID "+initiator.getPortID()+" has no matching FCPort"
							);
					}
				}
			}
		}

		/**
		 * Fetches the initiators into the callback and then reads them back through its wrapped
		 * iterator, so getAll must come before getWrappedCloseableAddableIter.
		 */
		public void run() {
			ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> callback =
											new ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator>();
			try {
				mLogger.info("iSCSIProtocolEndpoint initiator ports starting");
				ISCSIreadAlliScsiInitiator.getAll(device.getRMIObject(), callback, portID);
				CloseableAddableIterator<ISCSIreadAlliScsiInitiator> cbIter =
					callback.getWrappedCloseableAddableIter();

				processInitiators(cbIter);
			}
			catch ( WBEMException e ) {
				// The failure is handed to both sides: the callback that fills the initiator list
				// and the client iterator, which reportError closes.
				callback.exceptionOccurred(e);
				reportError(clientIter, e);
			}
			catch ( Throwable e ) {
				// Non-WBEM failures are wrapped as CIM_ERR_FAILED so the client always sees a
				// WBEMException.
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
				callback.exceptionOccurred(we);
				reportError(clientIter, we);
			}
			finally {
				mLogger.info("iSCSIProtocolEndpoint exiting");
			}
		}

	}

	/**
	 * Collects target-based endpoints for one device. domainID -1 selects every target of each
	 * matching port, and any other value selects that one target.
	 */
	private class TargetProcessing implements Runnable {
		private final CIMObjectPath op;
		private final RMIObjectMapping device;
		private final int portID;
		private final short domainID;
		private final String[] propertyList;
		private final boolean isObjectPath;
		private final ReferenceInfo refInfo;
		private final CustomCloseableIterator<?> clientIter;

		TargetProcessing(CustomCloseableIterator<?> clientIter, CIMObjectPath op, RMIObjectMapping device,
						 int portID, short domainID, String[] propertyList, boolean isObjectPath,
						 ReferenceInfo refInfo) {
			this.clientIter = clientIter;
			this.op = op;
			this.device = device;
			this.portID = portID;
			this.domainID = domainID;
			this.propertyList = propertyList;
			this.isObjectPath = isObjectPath;
			this.refInfo = refInfo;
		}

		/**
		 * A port with no FCPort of the same ID aborts the remaining ports of this device. A
		 * missing single target is only logged, while an out-of-range target ID becomes a
		 * WBEMException.
		 */
		private void processTargets(CloseableAddableIterator<ISCSITargetPort> cbIter)
			throws Exception
		{
			while ( cbIter.hasNext() ) {
				ISCSITargetPort iSCSIPort = cbIter.next();
				// The fetch below asks for all ports (-1), so the portID filter is applied here.
				if ( -1 == portID || portID == iSCSIPort.getPortId() ) {
					mLogger.log(Level.FINE,"Processing iSCSIPort with id: {0}",iSCSIPort.getPortId());
					FCPort fcPort = FCPort.find((short)iSCSIPort.getPortId(),FCPort.PortTypeRequested.iSCSI,device.getRMIObject());
					if ( null == fcPort ) {
						throw new WBEMException(
							"iSCSIPort with ID "+iSCSIPort.getPortId()+" has no matching FCPort"
						);
					}
					// -1 comes from a plain enumeration, where enumerate sets both portID and
					// domainID to -1.
					if ( -1 == domainID ) {
						List<ISCSITargetPort.ISCSITarget> targets = iSCSIPort.getTargets();
						mLogger.log(Level.FINE,"{0} has {1} targets",new Object[]{iSCSIPort.getPortId(),targets.size()});
						for ( ISCSITargetPort.ISCSITarget target : targets ) {
							CIMInstance inst = generateInstance(op,propertyList,target,fcPort);
							if ( null != refInfo ) {
								refInfo.addReference(clientIter,inst.getObjectPath());
							}
							else {
								if ( isObjectPath ) {
									clientIter.add(inst.getObjectPath());
								}
								else {
									clientIter.add(inst);
								}
							}
						}
					}
					else {
						// getTarget may throw IndexOutOfBoundsException for an ID outside the
						// port's target list, and the catch below turns that into a WBEMException.
						try {
							ISCSITargetPort.ISCSITarget target = iSCSIPort.getTarget(domainID);
							if ( null != target ) {
								CIMInstance inst = generateInstance(op,propertyList,target,fcPort);
								if ( null != refInfo ) {
									refInfo.addReference(clientIter,inst.getObjectPath());
								}
								else {
									if ( isObjectPath ) {
										clientIter.add(inst.getObjectPath());
									}
									else {
										clientIter.add(inst);
									}
								}
							}
							else {
								mLogger.log(
										Level.FINE,
										"Could not find target {0} in port {1}",
										new Object[]{domainID,iSCSIPort.getPortId()}
									);
							}
						}
						catch ( IndexOutOfBoundsException iobe ) {
							throw new WBEMException(
								"iSCSIPort with ID "+iSCSIPort.getPortId()+
								" does not have a target with ID "+domainID
							);
						}
					}
				}
			}
		}

		/**
		 * Same flow as InitiatorProcessing.run: the ports are fetched into the callback and read
		 * back through its wrapped iterator, and errors go to both the callback and the client
		 * iterator.
		 */
		public void run() {
			ClosableAddableIteratorCB<ISCSITargetPort> callback = new ClosableAddableIteratorCB<ISCSITargetPort>();
			try {
				mLogger.info("iSCSIProtocolEndpoint target ports starting");
				ISCSITargetPort.getISCSIPorts(device.getRMIObject(), callback, -1);
				CloseableAddableIterator<ISCSITargetPort> cbIter = callback.getWrappedCloseableAddableIter();

				processTargets(cbIter);
			}
			catch ( WBEMException e ) {
				callback.exceptionOccurred(e);
				reportError(clientIter, e);
			}
			catch ( Throwable e ) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
				callback.exceptionOccurred(we);
				reportError(clientIter, we);
			}
			finally {
				mLogger.info("iSCSIProtocolEndpoint exiting");
			}
		}

	}

	/**
	 * Turns one added iSCSI target port into a creation indication for each of its targets.
	 * Errors, including a missing FCPort, are only logged, so the cache update is never
	 * interrupted.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Objects of any other type are ignored, as are all callbacks while listening is off.
		if ( isListening() && pObj instanceof ISCSITargetPort ) {
			try {
				ISCSITargetPort addedPort = (ISCSITargetPort)pObj;
				// A template path carrying the server host and implementation namespace;
				// generateObjectPath copies its scheme, host, port, namespace and schema name into
				// each indication's source instance path.
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_iSCSIProtocolEndpoint",
						null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp"
					);
				IndicationHelper helper = new IndicationHelper(mHandle);

				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(addedPort.getSerialNumber());
				FCPort fcPort = FCPort.find((short)addedPort.getPortId(),FCPort.PortTypeRequested.iSCSI,device.getRMIObject());
				if ( null != fcPort ) {
					processPorts4Indication(op,helper,fcPort,addedPort.getTargets(),true);
				}
				else {
					throw new WBEMException(
						"iSCISTargetPort has no corresponging FCPort, id: "+addedPort.getPortId()
					);
				}
			}
			catch ( Throwable t ) {
				mLogger.log(
					Level.SEVERE,"Caught exception trying to generate a HITACHI_iSCSIProtocolEndpoint added indication instance",
					t
					);
			}

		}
	}

	/**
	 * Mirrors cacheItemAdded, but delivers a deletion indication for each target of the removed
	 * port.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		if ( isListening() && pObj instanceof ISCSITargetPort ) {
			try {
				ISCSITargetPort deletedPort = (ISCSITargetPort)pObj;
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_iSCSIProtocolEndpoint",
						null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp"
					);
				IndicationHelper helper = new IndicationHelper(mHandle);

				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(deletedPort.getSerialNumber());
				FCPort fcPort = FCPort.find((short)deletedPort.getPortId(),FCPort.PortTypeRequested.iSCSI,device.getRMIObject());
				if ( null != fcPort ) {
					processPorts4Indication(op,helper,fcPort,deletedPort.getTargets(),false);
				}
				else {
					throw new WBEMException(
						"iSCISTargetPort has no corresponging FCPort, id: "+deletedPort.getPortId()
					);
				}
			}
			catch ( Throwable t ) {
				mLogger.log(
					Level.SEVERE,
					"Caught exception trying to generate a HITACHI_iSCSIProtocolEndpoint deleted indication instance",
					t
					);
			}

		}
	}

	/**
	 * pObj is the port as it was before the change. The current state is looked up again by serial
	 * number and port ID, and the two target lists are compared to emit deletions, modifications
	 * and creations.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified( T pObj )
	{
		if ( isListening() && pObj instanceof ISCSITargetPort ) {
			try {
				CIMObjectPath op = new CIMObjectPath(null,
						JServerProperties.getServerHost(),
						null,
						ProviderLibs.getImplementationNamespace(),
						"HITACHI_iSCSIProtocolEndpoint",
						null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp"
					);
				ISCSITargetPort oldPort = (ISCSITargetPort)pObj;
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(oldPort.getSerialNumber());
				// If the port can no longer be found, nothing is delivered and only a log entry is
				// written.
				ISCSITargetPort newPort = ISCSITargetPort.find(device.getRMIObject(), oldPort.getPortId());
				if ( null != newPort ) {
					FCPort fcPort = FCPort.find((short)oldPort.getPortId(),FCPort.PortTypeRequested.iSCSI,device.getRMIObject());
					if ( null != fcPort ) {
						IndicationHelper helper = new IndicationHelper(mHandle);
						List<ISCSITargetPort.ISCSITarget> newTargets = newPort.getTargets();
						ISCSITargetPort.ISCSITargetComparator iSCSITargetComparator =
							new ISCSITargetPort.ISCSITargetComparator();
						// binarySearch below needs newTargets sorted by the same comparator.
						// Removing matches keeps it sorted for later searches, and the sort
						// reorders the list that newPort returned.
						Collections.sort(newTargets,iSCSITargetComparator);
						for ( ISCSITargetPort.ISCSITarget oldTarget : oldPort.getTargets() ) {
							CIMInstance indication = null;
							CIMInstance prevInstance =  generateInstance(op, null, oldTarget, fcPort);
							int idx = Collections.binarySearch(newTargets, oldTarget, iSCSITargetComparator);
							// Example: old {A, B}, new {B', C}. A is not found, so a deletion is
							// sent. B matches B', and a modification is sent only if they differ.
							// C is left over and gets a creation after the loop.
							if ( idx >= 0 ) {
								//
								// take the matching target out of the new list; whatever remains afterwards was added
								//
								ISCSITargetPort.ISCSITarget newTarget = newTargets.remove(idx);
								// Targets that match and are equal produce no indication, since
								// indication stays null.
								if ( !oldTarget.equals(newTarget) ) {
									CIMInstance newInstance =  generateInstance(op, null, newTarget, fcPort);
									indication = helper.createInstModificationInstance(newInstance, prevInstance);
								}
							}
							else {
								indication = helper.createInstDeletionInstance(prevInstance);
							}
							if ( null != indication ) {
								mHandle.deliverEvent(indication, null);
							}
						}
						// Only targets with no old counterpart remain in the list, so each of them
						// is reported as created.
						if ( !newTargets.isEmpty() ) {
							processPorts4Indication(op,helper,fcPort,newTargets,true);
						}
					}
					else {
						throw new WBEMException(
							"iSCISTargetPort has no corresponging FCPort, id: "+oldPort.getPortId()
						);
					}
				}
				else {
		    		mLogger.log(Level.SEVERE,"Unable to find a iSCSI target port {0}: "+oldPort.getPortId());
				}
			}
			catch ( Throwable t ) {
				mLogger.log(
					Level.SEVERE,
					"Caught exception trying to generate a HITACHI_iSCSIProtocolEndpoint modified indication instance",
					t
					);
			}
		}
	}

	/**
	 * Resolves the managed devices, derives the port/target filter from an association's "Name"
	 * value, and then processes the devices one at a time. Per device it starts worker threads and
	 * joins them before moving to the next.
	 */
	@Override
	public void enumerate(
						  CustomCloseableIterator<?> iter,
						  CIMObjectPath op,
						  String[] propertyList,
						  String filterQueryLanguage,
						  String filterQuery,
						  boolean continueOnError,
						  boolean isObjectPath,
						  Hashtable<String, Object> expectedValues,
						  ReferenceInfo refInfo
						  )
		throws WBEMException
	{
		// Devices can be narrowed by SystemName or ElementName taken from expectedValues;
		// otherwise the lookup is left to ProviderLibs.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
			op,
			"SystemName",
			expectedValues,
			new String[]{"ElementName","SystemName"}
			);

		try {
			int portID;
			short domainID;
			// A non-null expectedValues means an association call, which must supply "Name";
			// otherwise a WBEMException is thrown, and the catch below also closes the client
			// iterator.
			if ( null != expectedValues ) {
				// called from an association
				final String expName = null != expectedValues ?
							(String)expectedValues.get("Name") :
							null;
				if ( null != expName ) {
					int[] t = decodeName(expName);
					portID = t[0];
					domainID = (short)t[1];
				}
				else {
					throw new WBEMException(
						"Enumerate called for association operation but the 'Name' property was not passed in"
					);
				}
			}
			else {
				// -1 in both values means no filtering: every port, every target, and initiators
				// too.
				portID = domainID = -1;
			}
			for ( RMIObjectMapping device : devices ) {
				// Slot 1 stays null when initiators are skipped, which the join loop checks for.
				Thread[] t = new Thread[2];
				t[0] = new Thread(
						new TargetProcessing(iter,op,device,portID,domainID,propertyList,isObjectPath,refInfo)
					);
				t[0].setDaemon(true);
				t[0].setName("iSCSIProtocolEndpoint target processor");
				t[0].start();
				// Initiators are processed only when the Name does not select a specific target.
				if ( -1 == domainID || -2 == domainID ) {
					t[1] = new Thread(
							new InitiatorProcessing(iter,op,device,portID,propertyList,isObjectPath,refInfo)
						);
					t[1].setDaemon(true);
					t[1].setName("iSCSIProtocolEndpoint initiator processor");
					t[1].start();
				}
				// Joining both threads before the next device keeps at most two workers writing to
				// the client iterator at once. Worker errors reach the client only through
				// reportError, not through this method.
				for ( Thread tmp : t ) {
					if ( null != tmp && tmp.isAlive() ) tmp.join();
				}
			}
		}
		catch ( WBEMException we ) {
			// On failure the client iterator carries the exception and is closed before the
			// exception is rethrown.
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch ( Throwable th ) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
			if ( null != iter ) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally {
			// done() is signalled only when no error closed the iterator, whether that error came
			// from this method or from a worker's reportError.
			if ( null != iter && ! iter.isClosed() ) {
				iter.done();
			}
		}
	}

	/**
	 * Builds the full endpoint instance from o[0] (a target or an initiator) and o[1] (its
	 * FCPort). The path is built first, which also checks the argument types.
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath pOP, String[] propList, Object... o)
		throws Exception
	{
		CIMObjectPath retOP = generateObjectPath(pOP,o);
		String name;
		UnsignedInteger16 role;
		// A failed cast to a target means o[0] is an initiator. Targets and initiators get
		// different Role values and are otherwise filled identically.
		try {
			ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget)o[0];
			name = target.getName();
			role = ProviderConstants.UINT16_THREE;
		}
		catch ( ClassCastException cce ) {
			ISCSIreadAlliScsiInitiator initiator = (ISCSIreadAlliScsiInitiator)o[0];
			name = initiator.getName();
			role = ProviderConstants.UINT16_TWO;
		}

		CIMInstance ret = null;
		try {
			// Identifier comes from the FCPort's iSCSI MAC address, and ElementName from the
			// target or initiator name. Every other property is the same constant for all
			// endpoints.
			if ( null != pOP ) {
				ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

				CIMProperty<?>[] keys = retOP.getKeys();
				ProviderLibs.addKeysToProperties(keys, props);

				FCPort port = (FCPort)o[1];
				ISCSIreadPortNetworkConditions iSCSIInfo = port.getISCSIInfo();
				props.add(
						new CIMProperty<String>(
										"Identifier",
										CIMDataType.STRING_T,
										iSCSIInfo.getMacAddressAsString(),
										false
									)
					);
				props.add(
						new CIMProperty<UnsignedInteger16>(
										"ConnectionType",
										CIMDataType.UINT16_T,
										ProviderConstants.UINT16_SEVEN,
										false
									)
					);
				props.add(
						new CIMProperty<UnsignedInteger16>(
										"Role",
										CIMDataType.UINT16_T,
										role,
										false
									)
					);
				{
					props.add(
							new CIMProperty<UnsignedInteger16[]>(
											"OperationalStatus",
											CIMDataType.UINT16_ARRAY_T,
											new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
											false
									)
						);
				}

				{
					props.add(
						new CIMProperty<UnsignedInteger16>(
										"EnabledState",
										CIMDataType.UINT16_T,
										ProviderConstants.UINT16_FIVE,
										false
									)
						);

				}

				{
					props.add(
							new CIMProperty<UnsignedInteger16>(
											"ProtocolIFType",
											CIMDataType.UINT16_T,
											CPV_PROTOCOLIFTYPE,
											false
										)
							);
				}

				{
					props.add(
							new CIMProperty<String>(
											"OtherTypeDescription",
											CIMDataType.STRING_T,
											CPV_OTHERTYPEDESCRIPTION,
											false
										)
							);
				}

				{
					props.add(
							new CIMProperty<UnsignedInteger16>(
											"HealthState",
											CIMDataType.UINT16_T,
											ProviderConstants.UINT16_FIVE,
											false
										)
							);

				}

				{
					props.add(
							new CIMProperty<String>(
											"ElementName",
											CIMDataType.STRING_T,
											name,
											false
										)
							);
				}
				// The key properties added first make the instance carry its own keys. propList is
				// applied last, and the indication paths pass null for it.
				ret = new CIMInstance(retOP,props.toArray(new CIMProperty<?>[props.size()])).filterProperties(propList);
			}
			return ret;
		} catch ( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
	}

	/**
	 * Builds the four-key path of an endpoint. o must be a (target, FCPort) or an (initiator,
	 * FCPort) pair, as checked by validateVARArgs.
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath pOP, Object... o) throws Exception {
		int portID;
		int id;
		FCPort port = null;
		CIMObjectPath ret = null;
		// The target layout is tried first; the IllegalArgumentException from the failed check
		// sends control to the initiator layout.
		try {
			Class<?>[] classes = {ISCSITargetPort.ISCSITarget.class,FCPort.class};
			ProviderLibs.validateVARArgs(classes,o,"HITACHI_iSCSIProtocolEndpoint");

			ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget)o[0];
			portID = target.getPortID();
			id = target.getId();

			port = (FCPort)o[1];
		}
		catch ( IllegalArgumentException iae ) {
			// If the initiator layout also fails to validate, its exception leaves this method
			// directly instead of being wrapped below.
			Class<?>[] classes = {ISCSIreadAlliScsiInitiator.class,FCPort.class};
			ProviderLibs.validateVARArgs(classes,o,"HITACHI_iSCSIProtocolEndpoint");

			ISCSIreadAlliScsiInitiator initiator = (ISCSIreadAlliScsiInitiator)o[0];
			portID = initiator.getPortID();
			// Initiators have no target ID, so -2 marks them in Name; getInstance and enumerate
			// rely on this value.
			id = -2;

			port = (FCPort)o[1];
		}

		try {
			// Name is "portID<separator>id" from getName, which decodeName can parse back.
			final String systemName = createSystemName(port);
			final String name = getName(portID,id);

			@SuppressWarnings("unchecked")
			CIMProperty<?>[] keys = {
						new CIMProperty<String>(
											"CreationClassName",
											CIMDataType.STRING_T,
											"HITACHI_iSCSIProtocolEndpoint",
											true
										),
						new CIMProperty<String>(
											"Name",
											CIMDataType.STRING_T,
											name,
											true
										),
						new CIMProperty<String>(
										"SystemCreationClassName",
										CIMDataType.STRING_T,
										"HITACHI_StorageProcessorSystem",
										true
									),
						new CIMProperty<String>(
										"SystemName",
										CIMDataType.STRING_T,
										systemName,
										true
									)
			};
			// Scheme, host, port, namespace and schema name are taken from the caller's path, so
			// pOP must not be null; a null here surfaces as CIM_ERR_FAILED.
			ret = new   CIMObjectPath(
							pOP.getScheme(),
							pOP.getHost(),
							pOP.getPort(),
							pOP.getNamespace(),
							"HITACHI_iSCSIProtocolEndpoint",
							(CIMProperty<?>[])keys,
							pOP.getXmlSchemaName()
						);
			return ret;
		} catch ( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}

	}

	/**
	 * Looks an endpoint up by its keys. Both class-name keys must match exactly and Name must be
	 * present; otherwise, or when no target, initiator or FCPort is found, the result is
	 * CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
														op,
														"SystemName"
													);
		try {
			// Each key is read only if present, so a missing key makes the check below fail
			// instead of throwing.
			final String ccName = null != op.getKey("CreationClassName") ?
				(String)op.getKey("CreationClassName").getValue() : null;
			final String sccName = null != op.getKey("SystemCreationClassName") ?
				(String)op.getKey("SystemCreationClassName").getValue() : null;
			final String nameKeyVal = null != op.getKey("Name") ?
				(String)op.getKey("Name").getValue() : null;
			if (
				null != nameKeyVal && null != ccName && ccName.equals(
				"HITACHI_iSCSIProtocolEndpoint"
				) &&
				null != sccName && sccName.equals(
					"HITACHI_StorageProcessorSystem"
				)
				) {
				final int[] t = decodeName(nameKeyVal);
				ISCSITargetPort targetPort;
				ISCSIreadAlliScsiInitiator initiator;
				// Any ID other than -2 is treated as a target ID on the port; -2 switches to the
				// initiator lookup.
				if ( -2 != t[1] ) {
					targetPort = ISCSITargetPort.find(device.getRMIObject(), t[0]);
					initiator = null;
				}
				else {
					targetPort = null;
					initiator = ISCSIreadAlliScsiInitiator.find(device.getRMIObject(),t[0]);
				}
				final ISCSITargetPort.ISCSITarget target;
				if ( null != targetPort ) {
					// An out-of-range target ID may throw here, and the catch below reports that
					// as CIM_ERR_FAILED rather than NOT_FOUND.
					target = targetPort.getTarget((short)t[1]);
				}
				else {
					target = null;
				}
				// The FCPort is looked up by the same port ID for both kinds, because
				// generateInstance needs it for Identifier and SystemName.
				if ( null != target || null != initiator ) {
					FCPort fcPort = FCPort.find(
								(short)t[0],
								FCPort.PortTypeRequested.iSCSI,
								device.getRMIObject()
							);
					if ( null != fcPort ) {
						return generateInstance(
							op,
							propertyList,
							null == target ? (Object)initiator : (Object)target,
							fcPort
							);
					}
					else {
						mLogger.log(
										Level.SEVERE,
										"Unable to find FCPort with ID {0} associated with {1}",
										new Object[]{t[0],targetPort}
									);
					}
				}
				else {
					mLogger.log(
									Level.SEVERE,
									"Unable to find iSCSIEndpoint with name {0}.{1} in {2}",
									new Object[]{t[0],t[1],null == targetPort ? (Object)initiator : (Object)targetPort}
								);
				}
			}
		}
		catch ( WBEMException we ) {
			throw we;
		}
		catch ( Throwable th ) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,th.toString(),null,th);
		}
		// Reached by every path that did not return an instance, including the logged failures
		// above.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND,op.toString());
	}

	/**
	 * Example: portID 5 and id 2 give "5", the separator and "2"; initiators pass id -2.
	 */
	private String getName(int portID,int id) {
		StringBuilder ret = new StringBuilder();
		ret = ret.append(portID);
		ret = ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		ret = ret.append(id);
		return ret.toString();
	}

	/**
	 * Used by the worker threads to pass their failure to the client. A failure while closing is
	 * logged, so it never escapes run().
	 */
	private void reportError(CustomCloseableIterator<?> iter, WBEMException we) {
		if ( null != iter ) {
			try {
				iter.setException(we);
				iter.close();
			} catch ( Exception e ) {
				mLogger.log(Level.SEVERE,"Unable to pass error to client iterator",e);
			}
		}
	}

	/**
	 * Matches the query, ignoring case, against six fixed filter strings and sets the creation,
	 * deletion or modification flag. An unknown query changes no flag but still goes through the
	 * registration check.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		final boolean oldListenState = isListening();
		// The iSCSI-specific and the general SCSI endpoint creation and deletion filters set the
		// same flags.
		if ( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_iSCSIProtocolEndpoint".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstAdd(true);
			else setListen4InstAdd(false);
		}
		else if ( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_iSCSIProtocolEndpoint".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstDel(true);
			else setListen4InstDel(false);
		}
		else if ( "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstAdd(true);
			else setListen4InstAdd(false);
		}
		else if ( "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstDel(true);
			else setListen4InstDel(false);
		}
		else if ( "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND SourceInstance.OperationalStatus <> PreviousInstance.OperationalStatus".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstMod(true);
			else setListen4InstMod(false);
		}
		else if ( "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_SCSIProtocolEndpoint AND SourceInstance.CIM_SCSIProtocolEndpoint::OperationalStatus <> PreviousInstance.CIM_SCSIProtocolEndpoint::OperationalStatus".equalsIgnoreCase(query) ) {
			if (startListening) setListen4InstMod(true);
			else setListen4InstMod(false);
		}
		
		// Registration follows the overall listen state only on a change, so it registers once
		// when the first flag turns on and unregisters once when the last one turns off.
		if ( !oldListenState && isListening() ) {
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
		else if ( oldListenState && !isListening() ) {
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
	}

	/**
	 * Sends one creation or deletion indication per target. Each target has its own try, so one
	 * failure is logged and the rest are still delivered.
	 */
	private void processPorts4Indication(
		CIMObjectPath op,
		IndicationHelper helper,
		FCPort fcPort,
		List<ISCSITargetPort.ISCSITarget> targets,
		boolean isCreate)
	{
		for ( ISCSITargetPort.ISCSITarget target : targets ) {
			try {
				final CIMInstance newInstance =  generateInstance(op, null, target, fcPort);
				final CIMInstance indication;
				if ( isCreate ) {
					indication = helper.createInstCreationInstance(newInstance);
				}
				else {
					indication = helper.createInstDeletionInstance(newInstance);
				}
				mHandle.deliverEvent(indication, null);
			}
			catch ( Exception e ) {
					mLogger.log(Level.SEVERE,"Exception trying to deliver iSCSITarget created indictaion",e);
			}
			catch ( Throwable t ) {
					mLogger.log(Level.SEVERE,"Unexpect exception trying to deliver iSCSITarget created indictaion",t);
			}
		}
	}
}
