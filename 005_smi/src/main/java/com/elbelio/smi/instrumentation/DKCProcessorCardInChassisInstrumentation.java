package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Associates DKC chassis, as reference 1 in the GroupComponent role, with storage processor cards,
 * as reference 2 in the PartComponent role. Which chassis a card belongs to comes from the
 * per-device table built in getDKCHash.
 */
public class DKCProcessorCardInChassisInstrumentation extends BaseAssocInstrumentation {

	/*
	 * used to get a unique list of DKC Chassis
	 * Map<Device SerialNumber, Map<Processor Card ID, DKC ID>>
	 * they are used to map the Processor Card list of names on a DKC to a particular chassis.
	 */
	static final private Map<String, Map<String, String>> s_deviceMap;

	static {
		s_deviceMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	}
	private final String ID_DKC0 = "DKC-0"; //$NON-NLS-1$

	private final String ID_DKC1 = "DKC-1"; //$NON-NLS-1$


	protected DKCProcessorCardInChassisInstrumentation() {
		super("HITACHI_DKCProcessorCardInChassis", "HITACHI_DKCChassis",
				"GroupComponent",
				BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
				"HITACHI_StorageProcessorCard", "PartComponent", BaseInstrumentation
						.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"));
	}


	/**
	 * Enumerates instances that are related to <code>objectName</code> through this association.
	 * 
	 * @param iter
	 *            an iterator for adding the new object paths or objects to.
	 * @param assocName
	 *            the CIMObjectPath that defines the association, ie: "HITACHI_DKCProcessorCardInChassis".
	 * @param objectName
	 *            The <code>CIMObjectPath</code> that defines the component for
	 *            which associated instances are desired.
	 * @param resultClass
	 *            not used.
	 * @param role
	 *            the role of <code>objectName</code>, or null for any.
	 * @param resultRole
	 *            the role of the returned objects, or null for any.
	 * @param propertyList
	 *            The <i>CIMInstance</i> properties to fill in when
	 *            <code>isObjectPath == false</code>.
	 * @param filterQueryLanguage
	 *            not used.
	 * @param filterQuery
	 *            not used.
	 * @param continueOnError
	 *            not used.
	 * @param isObjectPath
	 *            if true, return a list of CIMObjectPaths, otherwise a list of instances.
	 * @throws WBEMException
	 */
	@Override
	public void assocEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String resultClass, final String role, final String resultRole,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			// Any other association name falls through to done(), which gives an empty result.
			if (null != assocName
					&& "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				// true == DKC results for a processor card, false == processor card results for a DKC.
				Boolean retDKC = null;
				// if false, we are looking for a DKC ID.  if true, we are looking for a processor card ID
				String searchVal = ""; //$NON-NLS-1$
				RMIObjectMapping device = null;

				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase("GroupComponent"))
						&& (null == resultRole || resultRole.equalsIgnoreCase("PartComponent"))
						&& getReference1Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey(
							"Tag").getValue() : null;
					// searchVal is taken from the Tag key through getEndString. It is compared
					// with DKC IDs for a chassis and with ctrID for a card.
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// the searchVal is a DKC ID...
					if (searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1)) {
						retDKC = Boolean.FALSE;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase("PartComponent"))
						&& (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))
						&& getReference2Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey(
							"Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// the searchVal is a Processor Card ID...
					retDKC = Boolean.TRUE;
				}
				// retDKC is set only in a branch that also sets device, so device is not null past
				// this check.
				if (null != retDKC && (searchVal.length() > 0)) {
					final Map<String, String> dkcHash = getDKCHash(device);
					final CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					CHAInfo.getCHAInfoByChaNum(device.getRMIObject(), callback, (short) -1);
					final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					CHAInfo chaInfo = null;
					// poll empties the list as it goes, so chaInfoList cannot be reused after the
					// loop.
					while (null != (chaInfo = chaInfoList.poll())) {
						// a chassis may hold several processor cards, resulting in more than 1 instance.
						final String ctrID = String.valueOf(chaInfo.getCtrID());
						// Must match the key format used in getDKCHash exactly, for example
						// "CHB-1A - 0". Cards whose key is absent have no chassis and are skipped.
						final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
						final String chassisID = dkcHash.get(pcInfo);
						if (null != chassisID) {
							/*
							 * The searchVal is one of ctrID or a DKC ID depending on the value of
							 * retDKC.  retDKC == TRUE, we have a processor card reference and compare against ctrID,
							 * while retDKC == FALSE, we have a DKC reference and compare against the chassis ID.
							 */
							if (Boolean.TRUE == retDKC) {
								/**
								 * This CHAInfo object holds the searched ctrID, add its chassis to our iter object.
								 */
								if (searchVal.equalsIgnoreCase(ctrID)) {
									if (isObjectPath) {
										iter.add(getReference1Instrumentation().generateObjectPath(objectName, chassisID,
												device.getRMIObject()));
									} else {
										iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList,
												chassisID, device.getRMIObject()));
									}
									// Stops at the first card with the searched ctrID, so at most
									// one chassis is returned for a card.
									break;
								}
							} else {
								/**
								 * Add this CHAInfo object if it is within the searched chassis.
								 */
								if (searchVal.equalsIgnoreCase(chassisID)) {
									if (isObjectPath) {
										iter.add(getReference2Instrumentation().generateObjectPath(objectName, chaInfo));
									} else {
										iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList,
												chaInfo));
									}
								}
							}
						}

					}

				}
			}
			// done() is signalled even when nothing matched, so the consumer sees an empty but
			// complete result.
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			// The iterator carries the failure and is closed before rethrowing, so a consumer
			// reading it sees the error instead of a truncated result.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			// Wraps everything else, including runtime exceptions and errors, as CIM_ERR_FAILED
			// while keeping the cause.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}


	/**
	 * Enumerates all DKC Chassis and the processor cards inside them.
	 * 
	 * @param iter
	 *            an iterator instance on which the new object paths or objects
	 *            should be added
	 * @param op
	 *            the <code>CIMObjectPath</code> filled with a valid namespace and
	 *            object name part.
	 * @param propertyList
	 *            The <i>CIMInstance</i> properties to fill in when
	 *            <code>isObjectPath == false</code>.
	 * @param filterQueryLanguage
	 *            not used.
	 * @param filterQuery
	 *            not used.
	 * @param continueOnError
	 *            not used.
	 * @param isObjectPath
	 *            Boolean value that tells us to return only the object path of
	 *            the object, or to return a complete <i>CIMInstance</i> object.
	 * @param expectedValues
	 *            not used.
	 * @param refInfo
	 *            not used.
	 * @throws WBEMException
	 *             if any error occurs.
	 */
	@Override
	public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo)
			throws WBEMException {
		// Produces one association per card that has a chassis entry, across every mapped device.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
		try {
			for (final RMIObjectMapping device : devices) {
				final CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
				final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();

				/**
				 * chassis map is a Map<chaInfo.getDisplayName() + " - " + chaInfo.getChaNum(), Chassis Name - "String not OID">
				 */
				final Map<String, String> dkcHash = getDKCHash(device);
				CHAInfo chaInfo = null;
				while (null != (chaInfo = chaInfoList.poll())) {
					final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
					final String chassisID = dkcHash.get(pcInfo);
					if (null != chassisID) {
						// some Processor Cards don't have a chassis...
						// now lets make up a new DKC OP and add it into the iter.
						final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(op, chassisID, device.getRMIObject());
						final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(op, chaInfo);
						if (isObjectPath) {
							iter.add(generateObjectPath(op, opDKCChassis, opProcessorCard));
						} else {
							iter.add(generateInstance(op, propertyList, opDKCChassis, opProcessorCard));
						}
					}
				}
			}
			if (null != iter) {
				iter.done();
			}

		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}


	private final Map<String, String> getDKCHash(final RMIObjectMapping device) throws WBEMException {
		// The lookup is repeated under the lock so that only one thread builds and stores the
		// table for a given serial number.
		Map<String, String> dkcHash = s_deviceMap.get(device.getSerialNumber());
		if (null == dkcHash) {
			synchronized (s_deviceMap) {
				dkcHash = s_deviceMap.get(device.getSerialNumber());
				if (null == dkcHash) {
					dkcHash = new HashMap<String, String>();
					// Keys are "<display name> - <CHA number>". Every entry maps to DKC-0.
					dkcHash.put("CHB-1A - 0", ID_DKC0); //$NON-NLS-1$
					dkcHash.put("CHB-1B - 1", ID_DKC0); //$NON-NLS-1$

					final String modelName = device.getRMIObject().getSMIHm800ModelName();

					// These are substring tests and the first matching branch wins, so reordering
					// them changes which table a model name gets.
					if (modelName.contains("100") || modelName.contains("200")) { //$NON-NLS-1$ //$NON-NLS-2$
						dkcHash.put("CHB-2A - 2", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2B - 3", ID_DKC0); //$NON-NLS-1$
					} else if (modelName.contains("400") || modelName.contains("600")) { //$NON-NLS-1$ //$NON-NLS-2$
						dkcHash.put("CHB-1C - 2", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1D - 3", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1E - 4", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1F - 5", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2A - 6", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2B - 7", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2C - 8", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2D - 9", ID_DKC0); //$NON-NLS-1$
					} else if (modelName.contains("800")) { //$NON-NLS-1$
						dkcHash.put("CHB-1C - 2", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1D - 3", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1E - 4", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1F - 5", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1G - 6", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-1H - 7", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2A - 8", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2B - 9", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2C - 10", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2D - 11", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2E - 12", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2F - 13", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2G - 14", ID_DKC0); //$NON-NLS-1$
						dkcHash.put("CHB-2H - 15", ID_DKC0); //$NON-NLS-1$
					} else {
						// Only the two base entries remain for an unrecognised model. The table is
						// still cached, so this is logged once per serial number.
						mLogger.log(Level.SEVERE, "Unrecognized model {0}", device.getRMIObject().getSMIHm800ModelName());
					}
					s_deviceMap.put(device.getSerialNumber(), dkcHash);
				}
			}
		}
		return dkcHash;

	}


	/**
	 * Enumerates instances of the association <code>assocName</code> that refer
	 * to the object defined by <code>objectName</code>.
	 * 
	 * @param iter
	 *            an iterator for adding the new object paths or objects to.
	 * @param assocName
	 *            the CIMObjectPath that defines the association, ie: "HITACHI_DKCProcessorCardInChassis".
	 * @param objectName
	 *            The <code>CIMObjectPath</code> that defines the component for
	 *            which association instances are desired.
	 * @param role
	 *            the role of <code>objectName</code>, or null for any.
	 * @param propertyList
	 *            The <i>CIMInstance</i> properties to fill in when
	 *            <code>isObjectPath == false</code>.
	 * @param filterQueryLanguage
	 *            not used.
	 * @param filterQuery
	 *            not used.
	 * @param continueOnError
	 *            not used.
	 * @param isObjectPath
	 *            if true, return a list of CIMObjectPaths, otherwise a list of instances.
	 * @throws WBEMException
	 */
	@Override
	public void refEnumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath assocName, final CIMObjectPath objectName,
			final String role, final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath) throws WBEMException {
		try {
			if (null != assocName
					&& "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				// true == objectName is a processor card, false == objectName is a DKC.
				Boolean retDKC = null;
				// if false, we are looking for a DKC ID.  if true, we are looking for a processor card ID
				String searchVal = ""; //$NON-NLS-1$
				RMIObjectMapping device = null;

				// Unlike assocEnumerate, there is no resultRole here; only the role of objectName
				// is checked.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())
						&& (null == role || role.equalsIgnoreCase("GroupComponent"))
						&& getReference1Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey(
							"Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// the searchVal is a DKC ID...
					if (searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1)) {
						retDKC = Boolean.FALSE;
					}
				} else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName())
						&& (null == role || role.equalsIgnoreCase("PartComponent"))
						&& getReference2Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Tag");
					final String tag = (null != objectName.getKey("Tag")) ? (String) objectName.getKey(
							"Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag, ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// the searchVal is a Processor Card ID...
					retDKC = Boolean.TRUE;
				}
				if (null != retDKC && (searchVal.length() > 0)) {
					final Map<String, String> dkcHash = getDKCHash(device);
					final CommonClassAsList<CHAInfo> callback = new CommonClassAsList<CHAInfo>();
					CHAInfo.getCHAInfoByCtrID(device.getRMIObject(), callback, -1);
					final LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					CHAInfo chaInfo = null;
					while (null != (chaInfo = chaInfoList.poll())) {
						// If the consumer has closed the iterator, the remaining cards are dropped
						// and the method returns without calling done().
						if (iter.isClosed()) {
							chaInfoList.clear();
							return;
						}

						final String pcInfo = chaInfo.getDisplayName() + " - " + chaInfo.getChaNum();
						final String chassisID = dkcHash.get(pcInfo);
						final String ctrID = String.valueOf(chaInfo.getCtrID());
						if (null != chassisID) {
							/*
							 * The searchVal is one of ctrID or a DKC ID depending on the value of
							 * retDKC.  retDKC == TRUE, we have a processor card reference and compare against ctrID,
							 * while retDKC == FALSE, we have a DKC reference and compare against the chassis ID.
							 */
							if (Boolean.TRUE == retDKC) {
								/**
								 * This CHAInfo object holds the searched ctrID, add the association with its chassis.
								 */
								if (searchVal.equalsIgnoreCase(ctrID)) {
									// objectName is the processor card itself, so its keys are
									// reused and the class name is forced to
									// HITACHI_StorageProcessorCard.
									final CIMObjectPath opProcessorCard = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
											objectName.getPort(), objectName.getNamespace(),
											"HITACHI_StorageProcessorCard", objectName.getKeys(), objectName.getXmlSchemaName());

									final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(objectName,
											chassisID, device.getRMIObject());
									if (isObjectPath) {
										iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));

									} else {
										iter.add(generateInstance(objectName, propertyList, opDKCChassis, opProcessorCard));
									}
									// A card belongs to one chassis, so at most one association is
									// added.
									break;
								}
							} else {
								/**
								 * Add the association if this CHAInfo object is within the searched chassis.
								 */
								if (searchVal.equalsIgnoreCase(chassisID)) {
									// objectName is the chassis itself, so its keys are reused and
									// the class name is forced to HITACHI_DKCChassis.
									final CIMObjectPath opDKCChassis = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
											objectName.getPort(), objectName.getNamespace(), "HITACHI_DKCChassis",
											objectName.getKeys(), objectName.getXmlSchemaName());
									final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(objectName,
											chaInfo);
									if (isObjectPath) {
										iter.add(generateObjectPath(objectName, opDKCChassis, opProcessorCard));
									} else {
										iter.add(generateInstance(objectName, propertyList, opDKCChassis, opProcessorCard));
									}
								}
							}
						}

					}

				}
			}
			if (null != iter) {
				iter.done();
			}
		} catch (final WBEMException we) {
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (final Throwable th) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

}
