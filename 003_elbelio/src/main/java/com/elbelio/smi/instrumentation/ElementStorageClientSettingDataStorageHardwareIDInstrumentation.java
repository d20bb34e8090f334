/*
 * Serves the association between storage hardware ID instances and storage client setting data
 * instances, pairing them through a host mode recorded for each WWN. addAssociatedHardwareID and
 * removeAssociatedHardwareID keep two in-memory tables in step: WWN to host mode, and host mode to
 * a WWN list. They write both tables to serialized files, which the constructor reads back on
 * start. The two search-property builders turn one end's object path into filter values drawn from
 * those tables, and these filters are handed to the other end's instrumentation enumerate.
 * enumerate, assocEnumerate, refEnumerate and getInstance walk the two referenced instrumentations
 * this way and build each result with generateObjectPath or generateInstance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Instrumentation for the following class:
 * HITACHI_ElementStorageClientSettingDataStorageHardwareID
 */
public class ElementStorageClientSettingDataStorageHardwareIDInstrumentation extends BaseAssocInstrumentation {

    private static final String IDSBYWWNS_SER = "idsbywwns.ser";
    private static final String IDSBYCLIENT_SER = "idsbyclient.ser";
    /**
     * Index 0 holds the by-client table and index 1 the by-WWN table. persistAssociationData and
     * restoreAssociationData both branch on these indexes, so reordering the array changes which
     * table goes to which file. Paths are formed by plain concatenation, so the directory string
     * must already end with a separator for the files to land inside it.
     */
    private static String mAssocDataFiles[] = {ProviderConstants.getDatDirectory()+IDSBYCLIENT_SER,
                                                      ProviderConstants.getDatDirectory()+IDSBYWWNS_SER};
    /**
     * Maps a WWN to the host mode it was last given. getReference2SearchProperties reads it, and
     * getReference1SearchProperties uses its key set as the exclusion list.
     */
    private Hashtable<String, UnsignedInteger16> mAssociatedIDsByWWN = null;
    /**
     * Inverse of the by-WWN table: a host mode maps to the WWNs given that mode. When a WWN's mode
     * changes, addAssociatedHardwareID moves it out of the old mode's list, and lists stay in the
     * table even after they become empty.
     */
    private Hashtable<UnsignedInteger16, ArrayList<String>> mAssociatedIDsByClient = null;

    /**
     * reference1Class: STORAGE_HARDWARE_ID
     * reference2Class: STORAGE_CLIENT_SETTING
     *
     */
    protected ElementStorageClientSettingDataStorageHardwareIDInstrumentation() {
        // Names the association class, then for each end its class, the key property that holds
        // its reference, and the instrumentation that serves it. Reference1 is the hardware ID end
        // and reference2 the client setting end.
        super(
                "HITACHI_ElementStorageClientSettingDataStorageHardwareID",
                "HITACHI_StorageHardwareID",
                "ManagedElement",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageHardwareIDInstrumentation"),
                "HITACHI_StorageClientSettingData",
                "SettingData",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageClientSettingDataInstrumentation"));

        // This runs after super() and after the null field initializers, so a table read from file
        // is not overwritten by them.
        restoreAssociationData();
        // If either table is still null (file absent or unreadable), both start empty so they stay
        // consistent with each other. A table that did load is then dropped as well.
        if (this.mAssociatedIDsByClient == null || this.mAssociatedIDsByWWN == null) {
            mAssociatedIDsByWWN = new Hashtable<String, UnsignedInteger16>();
            mAssociatedIDsByClient = new Hashtable<UnsignedInteger16, ArrayList<String>>();
        }
    }

    /**
     * Add device and wwn to the map for later retrieval.
     * @param rmiObj
     * @param pHostWWN
     * @param pClientSettingInstID
     */
    protected void addAssociatedHardwareID(RMIObjectCache rmiObj, String pHostWWN, String pClientSettingInstID) {
        // A null WWN or client setting ID records nothing. The end of the client setting ID is
        // taken as the client type and must be numeric. This parseInt sits before the try, so a
        // NumberFormatException from it reaches the caller.
        if (pHostWWN != null && pClientSettingInstID != null) {
            String clientVal = ProviderLibs.getEndString(pClientSettingInstID);
            int hostVal = getReference2Instrumentation().getHostModeFromClientType(rmiObj, Integer.parseInt(clientVal));
            // A host mode of 0 means the client type has no host mode, so nothing is recorded or
            // persisted.
            if (0 != hostVal) {
                try {

                    UnsignedInteger16 hostType = new UnsignedInteger16(hostVal);
                    // put returns the previous mode. Example: WWN W1 recorded under mode 3 gives
                    // {W1=3} and {3=[W1]}. A later call with mode 5 returns 3, strips W1 from list
                    // 3 (leaving {3=[]}), and then files it as {5=[W1]}.
                    UnsignedInteger16 oldType = this.mAssociatedIDsByWWN.put(pHostWWN, hostType);
                    if (null != oldType && !oldType.equals(hostType)) {
                        ArrayList<String> oldVals = this.mAssociatedIDsByClient.get(oldType);
                        if (null != oldVals) {
                            // Each remove call drops one occurrence, so looping until it returns
                            // false clears every copy of the WWN.
                            while (oldVals.remove(pHostWWN)) {
                                ;
                            }
                        }
                    }
                    // The list is put back even when it already existed. That is a no-op for an
                    // existing key and is needed for a new one.
                    ArrayList<String> vals = this.mAssociatedIDsByClient.get(hostType);
                    if (null == vals) {
                        vals = new ArrayList<String>();
                    }
                    vals.add(pHostWWN);
                    this.mAssociatedIDsByClient.put(hostType, vals);
                    // Both files are rewritten after each update, so the tables survive a restart.
                    persistAssociationData();
                } catch (NumberFormatException nfe) {
                    mLogger.log(Level.SEVERE, "Could not convert " + clientVal + " to an integer", nfe);
                }
            }
        }
    }

    /**
     * Returns the objects at the far end of the association from objectName: from a hardware ID it
     * enumerates client settings, and from a client setting it enumerates hardware IDs. A null
     * role or resultRole matches either role. Another association class, a mismatched role, or an
     * objectName whose instance does not exist ends the iterator with no results.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role,
                               String resultRole, String[] propertyList, 
                               String filterQueryLanguage, String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath) throws javax.wbem.WBEMException 
    {
        try {
            boolean needToCloseIter = true;
            if (null != assocName && "HITACHI_ElementStorageClientSettingDataStorageHardwareID".equalsIgnoreCase(assocName.getObjectName())) {
                // A null objectName makes getObjectName throw, and the Throwable catch below turns
                // that into CIM_ERR_FAILED.
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    (null == role || role.equalsIgnoreCase(this.getReference1PropertyName())) &&
                    (null == resultRole || resultRole.equalsIgnoreCase(this.getReference2PropertyName()))) {
                    if (this.getReference1Instrumentation().instanceExists(objectName)) {
                        // The client settings are filtered by the hardware ID's full InstanceID
                        // and the HostMode recorded for its WWN.
                        Hashtable<String, Object> hostType = this.getReference2SearchProperties(objectName);
                        this.getReference2Instrumentation().enumerate(iter,
                                                                      objectName,
                                                                      propertyList,
                                                                      filterQueryLanguage,
                                                                      filterQuery,
                                                                      continueOnError,
                                                                      isObjectPath,
                                                                      hostType,
                                                                      null);
                        // Once the iterator is handed to the referenced enumerate, done() below is
                        // skipped. It is called only when no delegation took place.
                        needToCloseIter = false;
                    }
                    
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                    (null == role || role.equalsIgnoreCase(this.getReference2PropertyName())) &&
                    (null == resultRole || resultRole.equalsIgnoreCase(this.getReference1PropertyName()))) {
                    if (this.getReference2Instrumentation().instanceExists(objectName)) {
                        // The Included or Excluded WWN list derived from the client setting's host
                        // mode limits which hardware IDs come back.
                        Hashtable<String, Object> expectValues = this.getReference1SearchProperties(objectName);
                        this.getReference1Instrumentation().enumerate(iter,
                                                                      objectName,
                                                                      propertyList,
                                                                      filterQueryLanguage,
                                                                      filterQuery,
                                                                      continueOnError,
                                                                      isObjectPath,
                                                                      expectValues,
                                                                      null);
                        needToCloseIter = false;
                    }
                }
            }
            
            if (null != iter && needToCloseIter) {
                iter.done();
                
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Any other failure, including runtime errors from the search-property builders, is
            // wrapped as CIM_ERR_FAILED with the original cause kept.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Builds every association result across all arrays in three nested levels: each device
     * mapping, each hardware ID on that device, and each client setting matching that hardware
     * ID's search properties. The work therefore grows with devices times IDs times settings.
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op,
                          String[] propertyList, String filterQueryLanguage,
                          String filterQuery, boolean continueOnError,
                          boolean isObjectPath,
                          Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws javax.wbem.WBEMException 
    {
        // Every array known to RMIObjectMapping is walked. From op, only scheme, host, port and
        // namespace are used to build the inner paths.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        CustomCloseableIterator<CIMObjectPath> iterStorageHardwareID;
        CIMObjectPath opStorageHardwareID;
        CIMObjectPath opStorageClientSettingData;
        CustomCloseableIterator<CIMInstance> iterStorageClientSettingData;
        CIMInstance instStorageClientSettingData;

        try {
            //Step 1. Enumerate all HITACHI_StorageHardwareID from each applicable arrays and store them.
            for (RMIObjectMapping device : devices) {
                iterStorageHardwareID = new CustomCloseableIterator<CIMObjectPath>();
                // Keying InstanceID with the device's storage system name scopes the hardware ID
                // enumeration to this one array.
                opStorageHardwareID = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                                        op.getNamespace(), getReference1ClassName(),
                                                        new CIMProperty[] {
                                                            new CIMProperty("InstanceID",
                                                                            CIMDataType.STRING_T,
                                                                            device.getStorageSystemName())
                                                        });
                //Get all the wwns on the arrays and store them for searching later
                this.getReference1Instrumentation().enumerate(iterStorageHardwareID,
                                                              opStorageHardwareID,
                                                              null,
                                                              filterQueryLanguage,
                                                              filterQuery,
                                                              continueOnError,
                                                              true,
                                                              null,
                                                              null);

                //Create a cim object path that can be used to search for all client arrays storage client settings that
                //are associated with this client
                opStorageClientSettingData = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
                                            op.getNamespace(), getReference2ClassName(), null);
                
                //Now get the appropriate client setting data for each wwn if it exists
                while (iterStorageHardwareID.hasNext()) {
                    // Hardware IDs were requested as paths (isObjectPath true above), so each
                    // element is a CIMObjectPath.
                    opStorageHardwareID = (CIMObjectPath)iterStorageHardwareID.next();
                    Hashtable<String, Object> hostType = this.getReference2SearchProperties(opStorageHardwareID);
                    // A fresh iterator for each hardware ID keeps one ID's settings apart from the
                    // next ID's.
                    iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
                    // Settings are fetched as full instances with no property list, because
                    // generateInstance reads ClientTypes from them. The caller's propertyList
                    // applies only to the association instance.
                    this.getReference2Instrumentation().enumerate(iterStorageClientSettingData,
                                                                  opStorageClientSettingData,
                                                                  null,
                                                                  filterQueryLanguage,
                                                                  filterQuery,
                                                                  continueOnError,
                                                                  false,
                                                                  hostType,
                                                                  null);

                    while (iterStorageClientSettingData.hasNext()) {
                        instStorageClientSettingData = (CIMInstance)iterStorageClientSettingData.next();
                        // The caller's isObjectPath chooses between paths and instances only for
                        // the final results, not for the inner lookups.
                        if (isObjectPath) {
                            iter.add(generateObjectPath(op,
                                    opStorageHardwareID,
                                    instStorageClientSettingData.getObjectPath()));
                        } else {
                            iter.add(generateInstance(op,
                                    propertyList,
                                    opStorageHardwareID,
                                    instStorageClientSettingData));
                        }
                    }
                }
            }
            
            // done() is reached only after every device has been walked. A failure part way
            // through closes the iterator instead, after the earlier results were already added.
            if (null != iter) {
                iter.done();
                
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
    
    @Override
    public CIMInstance generateInstance(CIMObjectPath op,
                                        String[] propList,
                                        Object... o) throws Exception {
        // The varargs must be the hardware ID path followed by the client setting instance.
        // validateVARArgs checks this before the casts below.
        ProviderLibs.validateVARArgs(new Class[] {CIMObjectPath.class, CIMInstance.class}, o,
                        "HITACHI_ElementStorageClientSettingDataStorageHardwareID");

        CIMObjectPath opStorageHardwareIDInstrumentation = (CIMObjectPath) o[0];
        CIMInstance instStorageClientSettingData = (CIMInstance) o[1];

        // Both reference keys are read back from the generated association path, so the instance
        // carries the same key values as the path returned for it.
        CIMObjectPath opAssoc = generateObjectPath(op, opStorageHardwareIDInstrumentation, instStorageClientSettingData.getObjectPath());
        CIMProperty<?> key1 = opAssoc.getKey(getReference1PropertyName());
        CIMProperty<?> key2 = opAssoc.getKey(getReference2PropertyName());

        // A missing ClientTypes property is passed on to valueExist as null.
        UnsignedInteger16 clientTypes[] = null != instStorageClientSettingData.getPropertyValue("ClientTypes") ? 
        		 (UnsignedInteger16[])instStorageClientSettingData.getPropertyValue("ClientTypes") : null;
        // IsDefault is 1 when ClientTypes holds the value 2, and 2 otherwise. For example,
        // ClientTypes {2, 5} gives IsDefault 1 and {5} gives 2. IsCurrent is always 1.
        int isDefault = ProviderLibs.valueExist(clientTypes, 2) ?
        										1 : 2;
        CIMProperty<?> props[] =
        { key1, key2,
          new CIMProperty<UnsignedInteger16>("IsDefault",
             CIMDataType.UINT16_T, isDefault == 1 ? ProviderConstants.UINT16_ONE :
            	 							ProviderConstants.UINT16_TWO,
            false),
          new CIMProperty<UnsignedInteger16>("IsCurrent",
              CIMDataType.UINT16_T, ProviderConstants.UINT16_ONE, false)
        };
        // Properties not named in propList are dropped only after the keys and both flags have
        // been set.
        return new CIMInstance(opAssoc, props).filterProperties(propList);
    }

    /**
     * Resolves both reference keys of op to the actual hardware ID and client setting instances
     * and builds the association from them. A missing key, or either referenced instance not being
     * found, gives CIM_ERR_NOT_FOUND. Other failures give CIM_ERR_FAILED.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws javax.wbem.WBEMException {

        try {
            String cpnStorageHardwareID = getReference1PropertyName();
            // A key that is present but does not hold a CIMObjectPath fails this cast, which ends
            // as CIM_ERR_FAILED.
            CIMObjectPath opStorageHardwareID = (op.getKey(cpnStorageHardwareID) != null) ? (CIMObjectPath) op.getKey(cpnStorageHardwareID).getValue() : null;
            String cpnStorageClientSettingData = getReference2PropertyName();
            CIMObjectPath opStorageClientSettingData = (op.getKey(cpnStorageClientSettingData) != null) ? (CIMObjectPath) op.getKey(cpnStorageClientSettingData).getValue() : null;

            if (null != opStorageHardwareID && null != opStorageClientSettingData) {
                try {
                    CIMInstance instStorageHardwareID = getReference1Instrumentation().getInstance(opStorageHardwareID, null);
                    CIMInstance instStorageClientSettingData = getReference2Instrumentation().getInstance(opStorageClientSettingData, null);
                    return generateInstance(op, propertyList, instStorageHardwareID.getObjectPath(), instStorageClientSettingData);
                } catch(WBEMException we) {
                    ;
                }
            }
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        
        // This throw sits outside the try, so it keeps its NOT_FOUND code and is not rewrapped as
        // CIM_ERR_FAILED.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Turns a client setting path into filters for hardware IDs. SystemName is the full
     * InstanceID, and either Included or Excluded names WWNs, chosen by the host mode of the
     * client type at the end of that ID. A null path or a missing InstanceID returns an empty
     * table.
     */
    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opClientSettingData) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        if (opClientSettingData != null) {
            CIMProperty<?> cvInstID = opClientSettingData.getKey("InstanceID");
            if (cvInstID != null) {
                String instID = (String)cvInstID.getValue();
                if (instID != null) {
                    ret.put("SystemName", instID);

                    //Get the host mode from the client type
                    String clientType = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String serial = ProviderLibs.getSerialFromString(instID);
                    // The array is looked up by the serial taken from the same ID. If
                    // getRMIObjectMapping returns null, the getRMIObject call below throws.
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serial);
                    RMIObjectCache rmiObj;
                    try {
                        rmiObj = device.getRMIObject();
                    } catch (WBEMException we) {
                        // The override declares no checked exceptions, so the WBEMException is
                        // rethrown unchecked. assocEnumerate and refEnumerate turn it into
                        // CIM_ERR_FAILED.
                        throw new RuntimeException(device + " has no associated rmi object", we);
                    }

                    int hostVal = getReference2Instrumentation().getHostModeFromClientType(rmiObj, Integer.parseInt(clientType));
                    if (0 != hostVal) {
                        //See if there are any wwns associated with this host type already
                        //If so then return a list of just those wwns otherwise return an empty list so
                        //that no subsequent searches are done
                        ArrayList<String> hostWWNs = mAssociatedIDsByClient.get(new UnsignedInteger16(hostVal));
                        if (hostWWNs != null) {
                            // The stored list itself goes into the result, not a copy. Later
                            // changes to the by-client table show through, and a caller that edits
                            // it edits the table.
                            ret.put("Included", hostWWNs);
                        } else {
                            hostWWNs = new ArrayList<String>(0);
                            ret.put("Included", hostWWNs);
                        }
                    } else {
                        //The client type maps to no host mode, so exclude every wwn
                        //that is already associated with a host mode.
                        ArrayList<String> excluded = new ArrayList<String>(this.mAssociatedIDsByWWN.keySet());
                        // Here the WWN keys are copied into a new list, unlike the Included case
                        // above.
                        ret.put("Excluded", excluded);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Narrows the return type so getHostModeFromClientType can be called. The cast holds because
     * the constructor passes the StorageClientSettingDataInstrumentation instance.
     */
    @Override
    public StorageClientSettingDataInstrumentation getReference2Instrumentation() {
        return (StorageClientSettingDataInstrumentation)super.getReference2Instrumentation();
    }

    /**
     * Turns a hardware ID path into filters for client settings. ElementName is the full
     * InstanceID, and HostMode is the mode recorded for the WWN at the end of that ID, or
     * ProviderConstants.UINT16_ZED when the WWN has none. A null path or a missing InstanceID
     * returns an empty table.
     */
    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opStorageHardwareID) {
        Hashtable<String, Object> ret = new Hashtable<String, Object>();

        if (opStorageHardwareID != null) {
            CIMProperty<?> cvInstID = opStorageHardwareID.getKey("InstanceID");
            if (cvInstID != null) {
                String instID = (String)cvInstID.getValue();
                if (instID != null) {
                    ret.put("ElementName", instID);

                    //Get the host mode from the wwn
                    String hostWWN = ProviderLibs.getEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    // Example: with {W1=3} recorded, an ID whose end is W1 yields HostMode 3,
                    // while one ending in an unrecorded W9 yields UINT16_ZED.
                    UnsignedInteger16 value = this.mAssociatedIDsByWWN.get(hostWWN);
                    if (value == null) {
                        value = ProviderConstants.UINT16_ZED;
                    }
                    ret.put("HostMode", value);
                }
            }
        }

        return ret;
    }

    /**
     * Rewrites both files in full from the current tables, by-client first and by-WWN second.
     */
    private void persistAssociationData() {
        mLogger.info("Persisting ClientSettingDataStorageHardwareID data");
        //If there is actually anything stored then persist otherwise forget it
        if (!this.mAssociatedIDsByClient.isEmpty()) {
            String fileName = null;
            try {
                for (int x = 0; x < mAssocDataFiles.length; x++){
                    fileName = mAssocDataFiles[x];
                    // FileOutputStream truncates the file. Try-with-resources closes the object
                    // stream and then the file stream, even when writeObject fails.
                    try (FileOutputStream fos = new FileOutputStream(fileName);
                         ObjectOutputStream out = new ObjectOutputStream(fos)) {
                        if (0 == x) {
                            out.writeObject(mAssociatedIDsByClient);
                            mLogger.info("Wrote data for IDs by Client");
                        } else if (1 == x) {
                            out.writeObject(mAssociatedIDsByWWN);
                            mLogger.info("Wrote data for IDs by WWNs");
                        } else {
                            mLogger.severe("Don't know how to save data for file # " + x + " with name: " + fileName);
                        }
                    }
                }
            } catch(IOException ex) {
                // The IOException is caught outside the loop, so a failure on the first file
                // leaves the second unwritten. The error is logged and is not passed to the
                // caller.
                mLogger.log(Level.SEVERE, "Error trying to persist Association data", ex);
            }
        }
        mLogger.info("Persisting ClientSettingDataStorageHardwareID done");
    }
    
    /**
     * Returns the association objects, as paths or instances, that reference objectName. From a
     * hardware ID it pairs that ID with each client setting matched by its HostMode; from a client
     * setting it pairs each matching hardware ID with that setting. The caller's filter query and
     * language are not passed to these inner enumerations.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName, CIMObjectPath objectName,
                             String role, String[] propertyList, String filterQueryLanguage,
                             String filterQuery, boolean continueOnError,
                             boolean isObjectPath) throws

    WBEMException {
        try {
            if (null != assocName && "HITACHI_ElementStorageClientSettingDataStorageHardwareID".equalsIgnoreCase(assocName.getObjectName())) 
            {

                //Check to see which refs are being requested and call the approriate search
                if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
                    (null == role || role.equalsIgnoreCase(this.getReference1PropertyName()))) {
                    CIMInstance instStorageHardwareID = null;
                    try {
                        // A missing hardware ID is not an error here: the WBEMException is dropped
                        // and the iterator ends with no results.
                        instStorageHardwareID = getReference1Instrumentation().getInstance(objectName, null);
                    } catch(WBEMException we) {
                        ;
                    }

                    if (null != instStorageHardwareID) {
                        // A class-only path in objectName's namespace asks for all client
                        // settings, which the search properties then narrow.
                        CIMObjectPath opStorageClientSettingData = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                        objectName.getNamespace(), getReference2ClassName(), null);
                        Hashtable<String, Object> hostType = this.getReference2SearchProperties(objectName);
                        CustomCloseableIterator<CIMInstance>  iterStorageClientSettingData = new CustomCloseableIterator<CIMInstance>();
                        this.getReference2Instrumentation().enumerate(iterStorageClientSettingData,
                                                                      opStorageClientSettingData,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      continueOnError,
                                                                      false,
                                                                      hostType,
                                                                      null);
                        while (iterStorageClientSettingData.hasNext()) {
                            CIMInstance instStorageClientSettingData = (CIMInstance)iterStorageClientSettingData.next();
                            if (null != instStorageClientSettingData) {
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName,
                                                                instStorageHardwareID.getObjectPath(),
                                                                instStorageClientSettingData.getObjectPath()));
                                } else {
                                    iter.add(generateInstance(objectName,
                                                              propertyList,
                                                              instStorageHardwareID.getObjectPath(),
                                                              instStorageClientSettingData));
                                }
                            }
                        }
                    }
                        
                } else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
                           (null == role || role.equalsIgnoreCase(this.getReference2PropertyName()))) {
                    CIMInstance instStorageClientSettingData = null;
                    try {
                        // A missing client setting is likewise dropped and yields an empty result.
                        instStorageClientSettingData = getReference2Instrumentation().getInstance(objectName, null);
                    } catch(WBEMException we) {
                        ;
                    }

                    if (null != instStorageClientSettingData) {
                        CIMObjectPath opStorageHardwareID = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                                        objectName.getNamespace(), getReference1ClassName(), null);
                        // The Included or Excluded WWN list for this setting's host mode decides
                        // which hardware IDs are paired with it.
                        Hashtable<String, Object> expectValues = this.getReference1SearchProperties(objectName);
                        CustomCloseableIterator<CIMInstance> iterStorageHardwareID = new CustomCloseableIterator<CIMInstance>();
                        // Hardware IDs come back as instances here, and their object paths are
                        // used to build each result.
                        this.getReference1Instrumentation().enumerate(iterStorageHardwareID,
                                                                      opStorageHardwareID,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      continueOnError,
                                                                      false,
                                                                      expectValues,
                                                                      null);
                        while (iterStorageHardwareID.hasNext()) {
                            CIMInstance instStorageHardwareID = (CIMInstance)iterStorageHardwareID.next();
                            if (null != instStorageHardwareID) {
                                if (isObjectPath) {
                                    iter.add(generateObjectPath(objectName,
                                                                instStorageHardwareID.getObjectPath(),
                                                                instStorageClientSettingData.getObjectPath()));
                                } else {
                                    iter.add(generateInstance(objectName,
                                                              propertyList,
                                                              instStorageHardwareID.getObjectPath(),
                                                              instStorageClientSettingData));
                                }
                            }
                        }
                    }
                }
            }
            // Unlike assocEnumerate, results are added here directly, so done() is always called
            // on success, even when nothing matched.
            if (null != iter) {
                iter.done();
                
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    /**
     * Remove the references to this id
     * @param pID
     * @return true if the id was removed from a map
     */
    protected boolean removeAssociatedHardwareID(String pID) {
        // Lists are only edited in place, never removed from or added to the table. Walking the
        // table's keys while editing them is therefore not disturbed, and a list may be left
        // empty.
        boolean ret = false;
        if (pID != null) {
            if (this.mAssociatedIDsByWWN.remove(pID) != null) {
                ret = true;
            }

            Enumeration<UnsignedInteger16> keys = this.mAssociatedIDsByClient.keys();
            ArrayList<String> ids = null;
            UnsignedInteger16 key = null;
            boolean listChanged = false;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                ids = this.mAssociatedIDsByClient.get(key);
                if (ids != null) {
                    while (ids.remove(pID)) {
                        ret = true;
                        listChanged = true;
                    }
                }
            }
            // Files are rewritten only when a list entry was removed. A WWN found only
            // in the by-WWN map is removed in memory, but the files keep it. Every
            // occurrence in every list holding the ID is removed.
            if (listChanged) {
                this.persistAssociationData();
            }
        }
        return ret;
    }

    /**
     * Reads the by-client table from the first file and the by-WWN table from the second. A
     * missing file leaves that field null and moves on. A ClassNotFoundException nulls both tables
     * and stops the loop, and any other IOException nulls both and ends the restore.
     */
    private void restoreAssociationData() {
        mLogger.info("Restoring ClientSettingDataStorageHardwareID data");
        String fileName = null;
        try {
            boolean errOccurred = false;
            for (int x = 0; x < mAssocDataFiles.length && !errOccurred; x++) {
                fileName = mAssocDataFiles[x];
                File test = new File(fileName);
                if (test.exists()) {
                    try (FileInputStream fin = new FileInputStream(test);
                         ObjectInputStream in = new ObjectInputStream(fin)){

                        try {
                            if (0 == x) {
                                // Only the Hashtable class is checked at run time. A file holding
                                // another type throws ClassCastException, which is not caught here
                                // and propagates out of the constructor.
                                this.mAssociatedIDsByClient = (Hashtable<UnsignedInteger16, ArrayList<String>>)in.readObject();
                                mLogger.info("Read data for IDs by Client");
                            } else if (1 == x) {
                                this.mAssociatedIDsByWWN = (Hashtable<String, UnsignedInteger16>) in.readObject();
                                mLogger.info("Read data for IDs by WWNs");
                            } else {
                                mLogger.severe("Don't know how to restore file # " + x + " with name: " + fileName);
                            }
                        }  catch(EOFException eof) {
                            //Ignore EOFException eof for the moment
                        } catch(ClassNotFoundException cnfe) {
                            mLogger.log(Level.SEVERE, "Exception attempting to read " + fileName + " for Association data", cnfe);
                            this.mAssociatedIDsByClient = null;
                            this.mAssociatedIDsByWWN = null;
                            errOccurred = true;
                        }
                    }

                } else {
                    mLogger.finest(fileName + " doesn't exist, no stored Association data restored");
                }
            }
        } catch(IOException ex) {
            // This catch sits outside the loop, so an IOException on the first file also skips the
            // second. The constructor then starts both tables empty.
            mLogger.log(Level.SEVERE, "Error trying to restore " + fileName, ex);
            this.mAssociatedIDsByClient = null;
            this.mAssociatedIDsByWWN = null;
        }

        mLogger.info("Restoring ClientSettingDataStorageHardwareID done");
    }
    
} // end of class ElementStorageClientSettingDataStorageHardwareIDInstrumentation
