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
 * Association between a DKC chassis and the storage processor cards it contains
 **/

public class DKCProcessorCardInChassisInstrumentation extends BaseAssocInstrumentation {

	/**
	 * Shared by all instances and keyed by device serial number. Each value maps "displayName -
	 * chaNum" to a chassis ID, for example "CHB-2A - 8" to "DKC-0".
	 */
	private static final Map<String,Map<String,String>> deviceMap = Collections.synchronizedMap(new HashMap<String,Map<String,String>>());

	private final String ID_DKC0 = "DKC-0";
	private final String ID_DKC1 = "DKC-1";
	
	protected DKCProcessorCardInChassisInstrumentation() {
		super(	"HITACHI_DKCProcessorCardInChassis", 
				"HITACHI_DKCChassis", 
				"GroupComponent", // "HITACHI_DKCChassis.Tag"
				getInstrumentationInstance("com.elbelio.smi.instrumentation.DKCChassisInstrumentation"),
				"HITACHI_StorageProcessorCard",
				"PartComponent", // HITACHI_StorageProcessorCard.Tag
				getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorCardInstrumentation"));
	}

    /**
     * Gets the list of StorageProcessorCards that are associated with 
     * the "objectName" DKCChassis instance
     * or
     * gets the list of DKCChassis that are associated with 
     * the "objectName" StorageProcessorCard instance
     * 
     * @param iter CustomCloseableIterator needs to add resultant object path for the instances or subclasses based on search
     * @param assocName a valid HITACHI_DKCProcessorCardInChassis object path
	 * @param objectName Object path for entity to find HITACHI_DKCProcessorCardInChassis
	 * @param resultClass is the class name to search for
	 * @param role is the role of objectName within HITACHI_DKCProcessorCardInChassis
     * @param resultRole is the role of resultClass within HITACHI_DKCProcessorCardInChassis
     * @param propertyList property list of HITACHI_DKCProcessorCardInChassis to include in request
     * @param filterQueryLanguage filter query language of HITACHI_DKCProcessorCardInChassis
     * @param filterQuery filter query of HITACHI_DKCProcessorCardInChassis association
     * @param continueOnError continue processing on error
     * @param isObjectPath is true only for "associatorNames"
     */
	
	@Override
	public void assocEnumerate(@SuppressWarnings("rawtypes") CustomCloseableIterator iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				// Has three states. Null means objectName matched neither side and nothing is
				// returned. FALSE means a chassis was given and its cards are wanted. TRUE means a
				// card was given and its chassis is wanted.
				Boolean retDKC = null;
				String searchVal = "";
				RMIObjectMapping device = null;
				if(objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase("GroupComponent")) &&
							(null == resultRole || resultRole.equalsIgnoreCase("PartComponent")) &&
								this.getReference1Instrumentation().instanceExists(objectName))	{
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
					String tag = null != objectName.getKey("Tag")?(String)objectName.getKey("Tag").getValue():null;
					searchVal = ProviderLibs.getEndString(tag,ProviderConstants.ID_SEPERATOR_AS_CHAR);
					// The match is exact and case-sensitive, so a chassis tag ending in anything
					// but "DKC-0" or "DKC-1" leaves retDKC null and returns nothing.
					if(searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1))
						retDKC = Boolean.FALSE; // get CHA
				}
				else if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) &&
						(null == role || role.equalsIgnoreCase("PartComponent")) &&
							(null == resultRole || resultRole.equalsIgnoreCase("GroupComponent")) &&
								this.getReference2Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
					String tag = null != objectName.getKey("Tag") ? (String)objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag,ProviderConstants.ID_SEPERATOR_AS_CHAR);
					retDKC = Boolean.TRUE; // get DKC#, basically DKC0/1
				}
	
				// device was set in the same branch that set retDKC. An empty tag end matches
				// nothing and is skipped here.
				if(null != retDKC && searchVal.length() > 0) {
					Map<String,String> dkcHash = getDKCHash(device);
					@SuppressWarnings({ "unchecked", "rawtypes" })
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList();
					CHAInfo.getCHAInfoByChaNum(device.getRMIObject(),callback,(short)-1);
					LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					callback = null;
					for(CHAInfo chaInfo = chaInfoList.poll(); chaInfo != null; chaInfo = chaInfoList.poll()) {
						final String ctrID = String.valueOf(chaInfo.getCtrID());
						final String pcInfo = chaInfo.getDisplayName()+" - "+chaInfo.getChaNum();
						// CHAs whose display name and number are not in the model's map belong to
						// no chassis and are left out.
						final String chassisID = dkcHash.get(pcInfo);
						if(null != chassisID) {
							if(Boolean.TRUE == retDKC) {
								// For a card, the end of its tag is compared with the CHA's
								// controller ID, not with its display name.
								if(searchVal.equalsIgnoreCase(ctrID)) {
									if(isObjectPath)
										iter.add(getReference1Instrumentation().generateObjectPath(objectName,chassisID, device.getRMIObject()));
									else
										iter.add(getReference1Instrumentation().generateInstance(objectName,propertyList,chassisID, device.getRMIObject()));
									// A card sits in only one chassis, so the search ends at the
									// first match.
									break;
								}
							} else if(searchVal.equalsIgnoreCase(chassisID)) {
								if(isObjectPath)
									iter.add(getReference2Instrumentation().generateObjectPath(objectName,chaInfo));
								else
									iter.add(getReference2Instrumentation().generateInstance(objectName,propertyList,chaInfo));
							}
						} // null != chassisID
					} // for(CHAInfo chaInfo...
				}
			}

			// Called after a normal run, including when nothing matched, so the consumer learns
			// the result set is complete.
			if(null != iter) 
				iter.done();
		} catch(WBEMException we) {
			// The error is recorded on the iterator and the iterator is closed before rethrowing,
			// so a consumer waiting on it is not left blocked.
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			// Any other failure, such as a NullPointerException, is wrapped with status 1, the CIM
			// "failed" code.
			WBEMException we = new WBEMException(1,th.toString(),null,th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

    /**
     * Returns all instances of this association.
     *
     * @param iter CustomCloseableIterator needs to add resultant CIMObjectPaths
     * @param op a HITACHI_DKCProcessorCardInChassis object path
     * @param propertyList property list of HITACHI_DKCProcessorCardInChassis instance to include in request 
     * @param filterQueryLanguage filter query language of HITACHI_DKCProcessorCardInChassis
     * @param filterQuery filter query of HITACHI_DKCProcessorCardInChassis
     * @param continueOnError continue processing on error
     * @param isObjectPath is true only for "enumInstanceNames"
     * @param expectedValues Property values from query params
     * @param refInfo reference information, not used here
     */    
	@Override
	public void enumerate(@SuppressWarnings("rawtypes") CustomCloseableIterator iter, 
			CIMObjectPath op, 
			String[] propertyList, 
			String filterQueryLanguage, 
			String filterQuery, 
			boolean continueOnError, 
			boolean isObjectPath, 
			Hashtable<String, Object> expectedValues, 
			final ReferenceInfo refInfo) throws WBEMException {

		// Walks every managed device, so one call returns the links for all chassis on all
		// devices.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try {
			for (RMIObjectMapping device : devices) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				CommonClassAsList<CHAInfo> callback = new CommonClassAsList();
				// The card and chassis paths below are built from the same op, so both references
				// share its namespace and host.
				CHAInfo.getCHAInfoByCtrID(device.getRMIObject(),callback,-1); // get all CHAs
				LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
				callback = null;
				final Map<String,String> dkcHash = getDKCHash(device);
				for(CHAInfo chaInfo = null; null != (chaInfo = chaInfoList.poll());) {
					final String pcInfo = chaInfo.getDisplayName()+" - "+chaInfo.getChaNum();
					final String chassisID =dkcHash.get(pcInfo);
					if(null != chassisID) {
						final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(op, chassisID, device.getRMIObject()); 
						final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(op, chaInfo); 
						if(isObjectPath)
							iter.add(generateObjectPath(op,opDKCChassis,opProcessorCard));
						else
							iter.add(generateInstance(op,propertyList,opDKCChassis,opProcessorCard));
					} // if
				} // for
			} // for

			if(null != iter) 
				iter.done();
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			WBEMException we = new WBEMException(1,th.toString(),null,th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
	
	/**
	 * Builds, once per device serial number, the map of CHA to DKC chassis depending on the device model
	 * 
     * @param device CMI instance
     * @return dkcHash Map of CHAInfo.getDisplayName()+" - "+CHAInfo.getChaNum() e.g "CHB-2A - 8" to DKC chassis ID
     * @throws WBEMException
	 */

	private final Map<String,String> getDKCHash(RMIObjectMapping device) throws WBEMException {
		// The first lookup takes only the map's own brief lock; the lookup is repeated at 219 under the lock so
		// that only one thread builds and stores the map for a given serial number.
		Map<String,String> dkcHash = deviceMap.get(device.getSerialNumber());
		if(null == dkcHash) {
			synchronized(deviceMap) {
				dkcHash = deviceMap.get(device.getSerialNumber());
				if(null == dkcHash) {
					dkcHash = new HashMap<String,String>();
					dkcHash.put("CHB-1A - 0",ID_DKC0);
					dkcHash.put("CHB-1B - 1",ID_DKC0);
					// Only the first branch whose substring occurs in the model name is used, so a
					// name containing several of these numbers takes the earliest branch. A null
					// model name throws here, and the callers turn that into a WBEMException.
					String modelName = device.getRMIObject().getSMIHm800ModelName();
					// the number of CHAs depends on the model
					if(modelName.contains("100") || modelName.contains("200")) {
						dkcHash.put("CHB-2A - 2",ID_DKC0);
						dkcHash.put("CHB-2B - 3",ID_DKC0);
					} else if(modelName.contains("400") || modelName.contains("600")) {
						dkcHash.put("CHB-1C - 2",ID_DKC0);
						dkcHash.put("CHB-1D - 3",ID_DKC0);
						dkcHash.put("CHB-1E - 4",ID_DKC0);
						dkcHash.put("CHB-1F - 5",ID_DKC0);
						dkcHash.put("CHB-2A - 6",ID_DKC0);
						dkcHash.put("CHB-2B - 7",ID_DKC0);
						dkcHash.put("CHB-2C - 8",ID_DKC0);
						dkcHash.put("CHB-2D - 9",ID_DKC0);
					} else if(modelName.contains("800")) {
						dkcHash.put("CHB-1C - 2",ID_DKC0);
						dkcHash.put("CHB-1D - 3",ID_DKC0);
						dkcHash.put("CHB-1E - 4",ID_DKC0);
						dkcHash.put("CHB-1F - 5",ID_DKC0);
						dkcHash.put("CHB-1G - 6",ID_DKC0);
						dkcHash.put("CHB-1H - 7",ID_DKC0);
						dkcHash.put("CHB-2A - 8",ID_DKC0);
						dkcHash.put("CHB-2B - 9",ID_DKC0);
						dkcHash.put("CHB-2C - 10",ID_DKC0);
						dkcHash.put("CHB-2D - 11",ID_DKC0);
						dkcHash.put("CHB-2E - 12",ID_DKC0);
						dkcHash.put("CHB-2F - 13",ID_DKC0);
						dkcHash.put("CHB-2G - 14",ID_DKC0);
						dkcHash.put("CHB-2H - 15",ID_DKC0);
					} else {
						// An unrecognized model still gets a map holding the two base entries, and
						// that map is cached like any other.
						mLogger.log(Level.SEVERE,"Unrecognized model {0}",device.getRMIObject().getSMIHm800ModelName());
					}
					// Entries are never removed or rebuilt, so a device keeps its first map for as
					// long as this class is loaded.
					deviceMap.put(device.getSerialNumber(),dkcHash);
				}
			}
		} // if(null == dkcHash)

		return dkcHash;
	}

    /**
     * Returns all instances of this association from one of the references
     *
     * @param iter CustomCloseableIterator needs to add resultant CIMObjectPaths
     * @param assocName a valid HITACHI_DKCProcessorCardInChassis object path
     * @param objectName Object path for entity to return all HITACHI_DKCProcessorCardInChassis for 
     * @param role is the role of objectName within HITACHI_DKCProcessorCardInChassis
     * @param propertyList property list of HITACHI_DKCProcessorCardInChassis instance to include in request
     * @param filterQueryLanguage filter query language of HITACHI_DKCProcessorCardInChassis
     * @param filterQuery filter query of HITACHI_DKCProcessorCardInChassis
     * @param continueOnError continue processing on error
     * @param isObjectPath is true only for "referenceInstanceNames"
     */
	@Override
	public void refEnumerate(@SuppressWarnings("rawtypes") CustomCloseableIterator iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath) throws WBEMException {
		try {
			if(null != assocName && "HITACHI_DKCProcessorCardInChassis".equalsIgnoreCase(assocName.getObjectName())) {
				Boolean retDKC = null;
				String searchVal = "";
				RMIObjectMapping device = null;
				// Unlike assocEnumerate, resultRole does not apply here; only the role of
				// objectName is checked.
				if(objectName.getObjectName().equalsIgnoreCase(this.getReference1ClassName()) &&
						(null == role || role.equalsIgnoreCase("GroupComponent")) && this.getReference1Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
					String tag = null != objectName.getKey("Tag") ? (String)objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag,ProviderConstants.ID_SEPERATOR_AS_CHAR);
					if(searchVal.equals(ID_DKC0) || searchVal.equals(ID_DKC1))
						retDKC = Boolean.FALSE; // get CHA
				}
				else if(objectName.getObjectName().equalsIgnoreCase(this.getReference2ClassName()) && (null == role || role.equalsIgnoreCase("PartComponent")) && this.getReference2Instrumentation().instanceExists(objectName)) {
					device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,"Tag");
					String tag = null != objectName.getKey("Tag") ? (String)objectName.getKey("Tag").getValue() : null;
					searchVal = ProviderLibs.getEndString(tag,ProviderConstants.ID_SEPERATOR_AS_CHAR);
					retDKC = Boolean.TRUE; // get DKC#, basically DKC0/1
				}
	
				if(null != retDKC && searchVal.length() > 0) {
					final Map<String,String> dkcHash = getDKCHash(device);
					@SuppressWarnings({ "unchecked", "rawtypes" })
					CommonClassAsList<CHAInfo> callback = new CommonClassAsList();
					CHAInfo.getCHAInfoByCtrID(device.getRMIObject(),callback,-1);
					LinkedList<CHAInfo> chaInfoList = callback.getReturnValue();
					callback = null;
					for(CHAInfo chaInfo = null; null != (chaInfo = chaInfoList.poll());) {
						// Stops early when the consumer has already closed the iterator. done() is
						// not called on this path.
						if(iter.isClosed()) {
							chaInfoList.clear();
							return;
						}
						final String pcInfo = chaInfo.getDisplayName()+" - "+chaInfo.getChaNum();
						final String chassisID = dkcHash.get(pcInfo);
						String ctrID = String.valueOf(chaInfo.getCtrID());
						if(null != chassisID) {
							if(Boolean.TRUE == retDKC) {
								if(searchVal.equalsIgnoreCase(ctrID)) {
									// objectName is the processor card itself

									final CIMObjectPath opProcessorCard = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
											objectName.getPort(), objectName.getNamespace(), 
											"HITACHI_StorageProcessorCard", objectName.getKeys(), objectName.getXmlSchemaName());
									final CIMObjectPath opDKCChassis = getReference1Instrumentation().generateObjectPath(objectName,chassisID, device.getRMIObject());
									if(isObjectPath)
										iter.add(generateObjectPath(objectName,opDKCChassis,opProcessorCard));
									else
										iter.add(generateInstance(objectName,propertyList,opDKCChassis,opProcessorCard));
									break;
								}
							} else if(searchVal.equalsIgnoreCase(chassisID)) {
								// The chassis path is likewise a copy of objectName's keys under
								// the chassis class name.
								final CIMObjectPath opDKCChassis = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
										objectName.getPort(), objectName.getNamespace(),
										"HITACHI_DKCChassis", objectName.getKeys(), objectName.getXmlSchemaName());
								final CIMObjectPath opProcessorCard = getReference2Instrumentation().generateObjectPath(objectName,chaInfo);
								if(isObjectPath)
									iter.add(generateObjectPath(objectName,opDKCChassis,opProcessorCard));
								else
									iter.add(generateInstance(objectName,propertyList,opDKCChassis,opProcessorCard));
							}
						} // null != chassisID
					} // for(CHAInfo chaInfo...
				}
			}

			if(null != iter) 
				iter.done();
		} catch(WBEMException we) {
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch(Throwable th) {
			final WBEMException we = new WBEMException(1,th.toString(),null,th);
			if(null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}

	}

}
