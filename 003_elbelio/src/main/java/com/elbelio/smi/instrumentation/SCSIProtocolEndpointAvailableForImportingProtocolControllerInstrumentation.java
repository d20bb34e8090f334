/*
 * Serves a CIM association that pairs an importing SCSI protocol controller, built from a managed
 * device, with the SCSI protocol endpoints whose Role equals the role constant. assocEnumerate,
 * refEnumerate and enumerate find endpoints by asking the endpoint instrumentation to enumerate
 * with an ElementName expected value taken from the device's system name. They then drop every
 * endpoint whose Role differs from that constant. Each query method fills the caller's iterator
 * and marks it done, or attaches the exception and closes it before rethrowing.
 * processIndicationFilter tracks creation and deletion subscriptions and ties this object to the
 * port cache, whose add and delete callbacks turn role-matching FC ports into indications.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * A customized Association class.
 * <p>
 * It should represent the relationship between a port on an external system
 * and a HITACHI_ImportingSCSIProtocolController.  This Instrumentation provider
 * is responsible for providing a list of all supported FC endpoints available
 * for importing.
 */
public class SCSIProtocolEndpointAvailableForImportingProtocolControllerInstrumentation extends BaseAssocInstrumentation implements CacheUpdateNotifier {

	/**
	 * Supplies the association class name, then two groups of class name, role property and
	 * instrumentation: the importing controller with role ManagedElement, then the endpoint with
	 * role AvailableSAP.
	 */
	protected SCSIProtocolEndpointAvailableForImportingProtocolControllerInstrumentation() {
		super("HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
				"HITACHI_ImportingSCSIProtocolController",
				"ManagedElement",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ImportingSCSIProtocolControllerInstrumentation"),
				"HITACHI_SCSIProtocolEndpoint",
				"AvailableSAP",
				BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation"));

	}

	/**
	 * Returns the objects at the far end of the association; the class of objectName picks the
	 * direction, and a null role or resultRole matches any role.
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, boolean shouldTestInst) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController".equalsIgnoreCase(assocName.getObjectName())) {
				// Controller side: the result is the set of endpoints on the controller's system
				// that carry the import role.
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))
						&& (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName()))) {
					// Get instance of the importing protocol controller
					CIMInstance instImportingSCSIProtocolController = null;
					// A failed lookup is swallowed and leaves the instance null, so a missing
					// controller yields an empty result rather than an error.
					try {
						instImportingSCSIProtocolController = getReference1Instrumentation().getInstance(objectName, propertyList);
					} catch(WBEMException we) {
						//ignore
					}
					if(null != instImportingSCSIProtocolController) {
						// Class-level path with no keys in the caller's namespace, so the endpoint
						// instrumentation enumerates endpoints rather than fetching one.
						CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(),
								objectName.getHost(),
								objectName.getPort(),
								objectName.getNamespace(),
								getReference2ClassName(),
								null);
						Hashtable<String, Object> expValues = new Hashtable<String, Object>();
						// Passes the controller path's SystemName key as the expected ElementName,
						// so only that system's endpoints are asked for.
						expValues.put("ElementName", objectName.getKeyValue("SystemName"));
						CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
						// isObjectPath is false here because full instances are needed to read the
						// Role property below.
						getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint, opSCSIProtocolEndpoint, null,
								null, null, false, false, expValues, null);
						while(iterSCSIProtocolEndpoint.hasNext()) {
							CIMInstance instSCSIProtocolEndpoint = (CIMInstance) iterSCSIProtocolEndpoint.next();
							if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))) {
								if(isObjectPath) {
									iter.add(instSCSIProtocolEndpoint.getObjectPath());
								} else {
									// The client's property list is applied only to the returned
									// endpoint, not to the enumeration call.
									iter.add(instSCSIProtocolEndpoint.filterProperties(propertyList));
								}
							}
						}
					}
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						 && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))
						 && (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName()))) {
					// The device is resolved from the endpoint path's SystemName key and later
					// feeds the controller generation.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMInstance instSCSIProtocolEndpoint = null;
					try {
						instSCSIProtocolEndpoint = getReference2Instrumentation().getInstance(objectName, null);
					} catch(WBEMException we) {
						//ignore
					}
					// Only an endpoint that exists and has Role 2 has a controller at the other
					// end; otherwise nothing is added.
					if(null != instSCSIProtocolEndpoint
							&& new UnsignedInteger16(2).equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))) {
						if(isObjectPath) {
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
						} else {
							iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
						}
					}
				}
			}
			// Reached even when assocName or objectName matched no branch, so the consumer always
			// sees completion.
			if(null != iter) {
				iter.done();
			}
		} catch(WBEMException we) {
			// Recording the exception on the iterator before closing lets the consumer see why
			// iteration ended; the exception is still rethrown to the caller.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED, keeping the original throwable as
			// the cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * For notification, there is nothing to be done other then match the item files to see if it satisfies the
	 * criteria and if so to create a complete object mapping and if neccessary deliver a new CIM_InstCreation
	 * event.
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		try {
			// Template path for the association class on this server host in the implementation
			// namespace; it is passed to every generate call below.
			CIMObjectPath op = new CIMObjectPath(null,
					JServerProperties.getServerHost(),
					null,
					ProviderLibs.getImplementationNamespace(),
					"HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
					null,
					"http://schemas.storage.example/wbem/wsman/1/vsp");
			// Port cache items are expected here; any other type throws ClassCastException, which
			// the catch below only logs.
			FCPort port = (FCPort) pObj;
			if(!ProviderConstants.UINT16_TWO.equals(port.getPortRole())) {
				// Not used for importing.
				return;
			}
			// The port's serial number selects the device mapping from which the controller end is
			// generated.
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
			CIMInstance instImportingSCSIProtocolController = getReference1Instrumentation().generateInstance(op, null, device.getRMIObject());
			CIMInstance instSCSIProtocolEndPt =  getReference2Instrumentation().generateInstance(op, null, pObj);
			// The association instance is assembled from the object paths of the two generated end
			// instances.
			CIMInstance sourceInstance = generateInstance(op, null, instImportingSCSIProtocolController.getObjectPath(), instSCSIProtocolEndPt.getObjectPath());
			IndicationHelper helper = new IndicationHelper(mHandle);
			CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
			mHandle.deliverEvent(indication, null);
		} catch(Throwable t) {
			// Failures are logged and never propagated back to the cache updater that invoked the
			// callback.
			mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController added indication instance", t);
		}
	}

	/**
	 * For notification, there is nothing to be done other then match the item files to see if it satisfies the
	 * criteria and if so to create a complete object mapping and if neccessary deliver a new CIM_InstDeletion
	 * event.
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Same steps as cacheItemAdded, including the role check and both end instances; only the
		// indication type differs.
		try {
			CIMObjectPath op = new CIMObjectPath(null,
					JServerProperties.getServerHost(),
					null,
					ProviderLibs.getImplementationNamespace(),
					"HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController",
					null,
					"http://schemas.storage.example/wbem/wsman/1/vsp");
			FCPort port = (FCPort) pObj;
			if(!ProviderConstants.UINT16_TWO.equals(port.getPortRole())) {
				// Not used for importing.
				return;
			}
			RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber());
			CIMInstance instImportingSCSIProtocolController = getReference1Instrumentation().generateInstance(op, null, device.getRMIObject());
			CIMInstance instSCSIProtocolEndPt =  getReference2Instrumentation().generateInstance(op, null, pObj);
			CIMInstance sourceInstance = generateInstance(op, null, instImportingSCSIProtocolController.getObjectPath(), instSCSIProtocolEndPt.getObjectPath());
			IndicationHelper helper = new IndicationHelper(mHandle);
			// Wraps the association instance as the source of a deletion indication.
			CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
			mHandle.deliverEvent(indication, null);
		} catch(Throwable t) {
			mLogger.log(Level.SEVERE, "Caught exception trying to generate a HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController deleted indication instance", t);
		}
	}

	/**
	 * Modification events do not apply here.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
	}

	/**
	 * Lists every association instance: for each managed device, its controller path paired with
	 * each of its endpoints that has the import role.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath objectName, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
			for(RMIObjectMapping device : devices) {
				// A fresh expected-values table per device keeps one device's ElementName from
				// leaking into the next enumeration.
				Hashtable<String, Object> eValues = new Hashtable<String, Object>();
				eValues.put("ElementName", device.getStorageSystemName());
				// The controller path is generated straight from the device mapping, without a
				// getInstance round trip.
				CIMObjectPath opImportingSCSIProtocolController = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
				CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
				CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(),
						objectName.getHost(),
						objectName.getPort(),
						objectName.getNamespace(),
						getReference2ClassName(),
						null);
				// The caller's filter query and continueOnError are forwarded, but isObjectPath is
				// forced to false so Role can be read.
				getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint, opSCSIProtocolEndpoint, null,
						filterQueryLanguage, filterQuery, continueOnError, false, eValues, null);
				while(iterSCSIProtocolEndpoint.hasNext()) {
					CIMInstance instSCSIProtocolEndpoint = (CIMInstance) iterSCSIProtocolEndpoint.next();
					if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))) {
						if(isObjectPath) {
							// Each result references the device's controller and the endpoint; a
							// device with no matching endpoints contributes nothing.
							iter.add(generateObjectPath(objectName, opImportingSCSIProtocolController,
									instSCSIProtocolEndpoint.getObjectPath()));
						} else {
							iter.add(generateInstance(objectName, propertyList, opImportingSCSIProtocolController,
									instSCSIProtocolEndpoint.getObjectPath()));
						}
					}
				}
			}
			if(null != iter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Captures the listening state first so that cache registration follows only real transitions
	 * of isListening.
	 */
	@Override
	public void processIndicationFilter(String query, boolean startListening) {
		boolean oldListenState = isListening();
		// Only these two exact queries, compared ignoring case, change a flag; any other query
		// leaves both flags as they were.
		if("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstAdd(true);
			} else {
				setListen4InstAdd(false);
			}
		} else if("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement".equalsIgnoreCase(query)) {
			if(startListening) {
				setListen4InstDel(true);
			} else {
				setListen4InstDel(false);
			}
		}
		// Register with the port cache only when the listening state actually changes
		if(!oldListenState && isListening()) {
			// Registers on the false-to-true transition only, so a second subscription does not
			// register this object twice.
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
		} else if(oldListenState && !isListening()) {
			// Unregisters only when listening turns off, so port callbacks stop once neither event
			// type is wanted.
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORT, this, null);
		}
	}

	/**
	 * Returns the association objects themselves rather than the far end; there is no resultRole,
	 * so only role narrows the direction.
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
			String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
			boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_SCSIProtocolEndpointAvailableForImportingProtocolController".equalsIgnoreCase(assocName.getObjectName())) {
				if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase(getReference1PropertyName()))) {
					// Get instance of the importing protocol controller
					CIMInstance instImportingSCSIProtocolController = null;
					try {
						// An empty property list is enough because only the controller's existence
						// and object path are used.
						instImportingSCSIProtocolController = getReference1Instrumentation().getInstance(objectName, new String[]{});
					} catch(WBEMException we) {
						//ignore
					}
					if(null != instImportingSCSIProtocolController) {
						CIMObjectPath opSCSIProtocolEndpoint = new CIMObjectPath(objectName.getScheme(),
								objectName.getHost(),
								objectName.getPort(),
								objectName.getNamespace(),
								getReference2ClassName(),
								null);
						Hashtable<String, Object> expValues = new Hashtable<String, Object>();
						expValues.put("ElementName", objectName.getKeyValue("SystemName"));
						CustomCloseableIterator<CIMInstance> iterSCSIProtocolEndpoint = new CustomCloseableIterator<CIMInstance>();
						getReference2Instrumentation().enumerate(iterSCSIProtocolEndpoint, opSCSIProtocolEndpoint, null,
								null, null, false, false, expValues, null);
						while(iterSCSIProtocolEndpoint.hasNext()) {
							CIMInstance instSCSIProtocolEndpoint = (CIMInstance) iterSCSIProtocolEndpoint.next();
							if(ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))) {
								if(isObjectPath) {
									// Each association path pairs the fetched controller's path
									// with the endpoint's path.
									iter.add(generateObjectPath(objectName, instImportingSCSIProtocolController.getObjectPath(),
											instSCSIProtocolEndpoint.getObjectPath()));
								} else {
									iter.add(generateInstance(objectName, propertyList, instImportingSCSIProtocolController.getObjectPath(),
											instSCSIProtocolEndpoint.getObjectPath()));
								}
							}
						}
					}
				} else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						 && (null == role || role.equalsIgnoreCase(getReference2PropertyName()))) {
					CIMInstance instSCSIProtocolEndpoint  = null;
					try {
						instSCSIProtocolEndpoint = getReference2Instrumentation().getInstance(objectName, null);
					} catch(WBEMException we) {
						//ignore
					}
					if(null != instSCSIProtocolEndpoint
							&& ProviderConstants.UINT16_TWO.equals(instSCSIProtocolEndpoint.getPropertyValue("Role"))) {
						// Unlike assocEnumerate, the device is looked up only after the endpoint
						// has passed the Role check.
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
						if(isObjectPath) {
							// The controller end is generated from the device mapping rather than
							// fetched, so it is built without a getInstance call.
							iter.add(generateObjectPath(objectName, getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
									instSCSIProtocolEndpoint.getObjectPath()));
						} else {
							iter.add(generateInstance(objectName, propertyList, getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()),
									instSCSIProtocolEndpoint.getObjectPath()));
						}
					}
				}
			}
			if(null != iter) {
				iter.done();
			}
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

}
