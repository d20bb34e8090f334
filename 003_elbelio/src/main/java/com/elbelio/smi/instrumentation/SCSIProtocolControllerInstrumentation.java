package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.AbstractBaseCommonObject;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.jobs.ModifyPortLabel;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 *  Instrumentation for HITACHI_SCSIProtocolController
 * 
 */
public class SCSIProtocolControllerInstrumentation
        extends BaseInstrumentation
        implements CacheUpdateNotifier {

    private static final int UNITS_CONTROLLED = 126;

    /**
     * Class for handling a FCPort HostGroup percolating up from the SharedMemory Info and being handed here
     * back up to the Java Server.
     */
    private class HostGrpCallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E> {

        /**
         * Construct this
         *
         * @param iter the iterator to give the results back to SMI-S
         * @param isObjectPath is this an enumerate for object paths or instances
         * @param refInfo describes an association to work on
         * @param op the object path to add to enumerated objects
         * @param propertyList the property list
         */
        protected HostGrpCallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
                CIMObjectPath op, String[] propertyList) {
            super(iter, isObjectPath, refInfo, op, propertyList);
        }

        /**
         * Callback to add an CIMObjectPath or an CIMInstance (for enumerate) to the returned
         * iterator.
         *
         * @param item on this a PortandHostGroupInfo is being returned
         * @return true if we should continue getting data, false if we should stop getting items
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            // Once the consumer's iterator is done, returning false tells the producer to stop
            // sending items.
            if (!mIter.isDone()) {
                try {
                    PortandHostGroupInfo phgi = item;
                    if (null != mRefInfo) {
                        mRefInfo.addReference(mIter, generateObjectPath(mOP, phgi));
                    } else if (mIsObjectPath) {
                        mIter.add(generateObjectPath(mOP, phgi));
                    } else {
                        CIMInstance ci = generateInstance(mOP, mPropertyList, phgi);
                        mIter.add(ci);
                    }
                } catch (Throwable thrown) {
                    WBEMException we = new WBEMException(
                            WBEMException.CIM_ERR_FAILED,
                            thrown.toString(),
                            null,
                            thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }
            return ret;
        }
    // End of Class
    }

    /**
     * Private callback for iSCSI targets.
     * @param <E> ISCSITargetPort
     */
    private class iSCSICallbackHandler<E extends ISCSITargetPort> extends IteratorCallbackIMPL<E> {

        /** Expected value of controller ID */
        private final short expCtrID;
        /** Expected value of client type */
        private final String expClientType;
        /** Expected value of domain ID */
        private final short expDomainID;

        /**
         * For constructor docs, @see HostGrpCallbackHandler
         * description of expected values can be found in the callee.
         *
         * @param expClientType to return
         * @param expCtrID to return
         * @param expDomainID to return
         */
        protected iSCSICallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
                CIMObjectPath op, String[] propertyList,
                String expClientType, String expCtrID, String expDomainID) {
            super(iter, isObjectPath, refInfo, op, propertyList);
            // A null expected value becomes -1, which matches every controller or domain. A
            // non-numeric value throws NumberFormatException from Short.parseShort.
            this.expCtrID = null == expCtrID ? -1 : Short.parseShort(expCtrID);
            this.expClientType = expClientType;
            this.expDomainID = null == expDomainID ? -1 : Short.parseShort(expDomainID);
        }

        /**
         * Callback to add an CIMObjectPath or an CIMInstance (for enumerate) to the returned
         * iterator for each matching target of the port.
         *
         * @param item on this an ISCSITargetPort is being returned
         * @return true if we should continue getting data, false if we should stop getting items
         */
        @Override
        public boolean returnItem(E item) {
            boolean ret = true;
            // Returning false once the iterator is done stops the producer. Every matching target
            // of a port is added, so one port can yield several results.
            if (!mIter.isDone()) {
                try {
                    ISCSITargetPort port = item;

                    List<ISCSITargetPort.ISCSITarget> targets = port.getTargets();
                    for (ISCSITargetPort.ISCSITarget target : targets) {

                        // byteValue keeps only the low 8 bits of the host mode ID before it is
                        // turned into a client type.
                        byte client = new Integer(target.getHostModeID()).byteValue();

                        // Domain values -1 and -2 both accept every target. The controller ID is
                        // recomputed from the port and serial number. The client type is compared
                        // as the string produced for the host mode.
                        if (((-1 == expDomainID || -2 == expDomainID) || target.getId() == expDomainID)
                                && ((-1 == expCtrID) || (expCtrID == FCPort.getCtrlID((short) port.getPortId(), target.getSerialNumber())))
                                && ((null == expClientType) || (expClientType.equals(PortandHostGroupInfo.setClientType(client))))) {
                            
                            if (null != mRefInfo) {
                                mRefInfo.addReference(mIter, generateObjectPath(mOP, target));
                            } else if (mIsObjectPath) {
                                mIter.add(generateObjectPath(mOP, target));
                            } else {
                                CIMInstance ci = generateInstance(mOP, mPropertyList, target);
                                mIter.add(ci.filterProperties(mPropertyList));
                            }
                        }
                    }
                } catch (Throwable thrown) {
                    WBEMException we = new WBEMException(
                            WBEMException.CIM_ERR_FAILED,
                            thrown.toString(),
                            null,
                            thrown);
                    mIter.setException(we);
                    mIter.close();
                }
            } else {
                ret = false;
            }
            return ret;
        }

    // End of Class     
    }

    /**
     * Creates the key value DeviceID for this class
     * @param port the port this controller controls
     * @param hostgroup this hostgroup associated with this controller
     * @return the key value
     */
    protected static String createDeviceID(String port, String hostgroup) {
        // DeviceID joins the two parts with a dot, e.g. port "3" and host group "12" give "3.12".
        // Readers split it at the last separator, so the part after it is the domain/host group
        // ID.
        String ret = port + "." + hostgroup;
        return ret;
    }

    /**
     * Creates the key value SystemName for this class
     * @param ctrID the CTR-ID value
     * @param serialNum the serial of the device
     * @return the key value
     * @throws Exception if serialNum does not exist
     */
    protected static String createSystemName(String ctrID, String serialNum)
            throws Exception {
        // SystemName is the storage system name plus "." plus the controller ID, e.g. ctrID "1"
        // gives "<storage system name>.1". getInstance checks the part before the last separator
        // against the device.
        String ret = RMIObjectMapping.getRMIObjectMapping(serialNum).getStorageSystemName()
                + "." + ctrID;
        return ret;
    }

    /**
     * Do processing on a obj being created.  This generates a creation indication
     * when the provider is listening.
     *
     * @param pObj the object that has changed in the cache
     */
    @Override
    public <T extends Serializable> void cacheItemAdded(T pObj) {
        // Indications are built only while some indication filter has this provider listening.
        if (isListening()) {
            CIMObjectPath op = new CIMObjectPath(
                    null,
                    JServerProperties.getServerHost(),
                    null,
                    ProviderLibs.getImplementationNamespace(),
                    "HITACHI_SCSIProtocolController",
                    null,
                    "http://schemas.storage.example/wbem/wsman/1/vsp");

            IndicationHelper helper = new IndicationHelper(mHandle);
            try {
                process4Indication(op, helper, (AbstractBaseCommonObject) pObj, null, true);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolController deleted indication instance",
                        t);
            }
        }
    }

    /**
     * Do processing on a obj being deleted.  This generates a deletion indication
     * when the provider is listening.
     *
     * @param pObj the object that has changed in the cache
     */
    @Override
    public <T extends Serializable> void cacheItemDeleted(T pObj) {
        // Indications are built only while some indication filter has this provider listening.
        if (isListening()) {
            CIMObjectPath op = new CIMObjectPath(
                    null,
                    JServerProperties.getServerHost(),
                    null,
                    ProviderLibs.getImplementationNamespace(),
                    "HITACHI_SCSIProtocolController",
                    null,
                    "http://schemas.storage.example/wbem/wsman/1/vsp");

            IndicationHelper helper = new IndicationHelper(mHandle);
            try {
                process4Indication(op, helper, (AbstractBaseCommonObject) pObj, null, false);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolController deleted indication instance",
                        t);
            }
        }
    }

    /**
     * Do processing on a obj being modified.  This handles PortandHostGroupInfo and
     * ISCSITargetPort backing objects.
     *
     * @param pObj the object that has changed in the cache
     */
    @Override
    public <T extends Serializable> void cacheItemModified(T pObj) {

        // Indications are built only while some indication filter has this provider listening.
        if (isListening()) {
            CIMObjectPath op = new CIMObjectPath(
                    null,
                    JServerProperties.getServerHost(),
                    null,
                    ProviderLibs.getImplementationNamespace(),
                    "HITACHI_SCSIProtocolController",
                    null,
                    "http://schemas.storage.example/wbem/wsman/1/vsp");

            IndicationHelper helper = new IndicationHelper(mHandle);
            try {

                // It's a FC port host group
                if (pObj instanceof PortandHostGroupInfo) {
                    // pObj is the previous state. Its keys are used to look up the current version
                    // for the modification indication.
                    PortandHostGroupInfo port = (PortandHostGroupInfo) pObj;

                    // find the new instance
                    PortandHostGroupInfo newInst = PortandHostGroupInfo.find(port.getSerialNumber(), port.getSystemName(),
                            String.valueOf(port.getCtrlID()),
                            String.valueOf(port.getPortID()),
                            String.valueOf(port.getHostgroupID()),
                            (String) null, false, (String) null);

                    // When no current version is found, only a log entry is written and no
                    // indication is sent.
                    if (null != newInst) {
                        process4Indication(op, helper, port, newInst, true);
                    } else {
                        mLogger.severe("Unable to find a port that that matches: " + port.toString());
                    }
                    // It's a iSCSI port
                } else if (pObj instanceof ISCSITargetPort) {
                    // iSCSI ports are compared target by target, so one port change can yield
                    // several indications.
                    processiSCSIPortModified(op, helper, (ISCSITargetPort) pObj);
                } else {
                    mLogger.log(Level.SEVERE, "Unexpected object passed to function: {0}", pObj);
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolController modified indication instance for " + pObj,
                        t);
            }
        }
    }

    /**
     * Enumerate data in this class
     *
     * @param iter the CloseableIterator get objects to return to CIM
     * @param op CIMObjectPath used to make the instance.
     * @param propertyList the names of the properties to be included in
     *        the resulting instance, or null
     * @param filterQueryLanguage the query language used in the filterQuery
     * @param filterQuery the query used for filtering responses
     * @param continueOnError do we attempt to continue if an error occurs?
     * @param isObjectPath if true return CIMObjectPaths if false return CIMInstances
     * @param expectedValues the values expected to be returned if it is confirmed that the instance matches
     * @param refInfo defines how the objects returned should be related if an association is being requested.
     *
     * @throws javax.wbem.WBEMException if an error occurs in processing the request
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
            Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {

        List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(
                op, "SystemName", expectedValues,
                new String[]{"SystemName", "ElementName"});

        String expCtrID;
        String expClientType;
        String expPortID;
        String expDomainID;

        try {
            /// What is the ID of the HostGroup we're looking for?
            if (null != expectedValues) {
                // An association lookup must resolve to exactly one storage system. Otherwise the
                // WBEMException below closes iter with it and is rethrown.
                if (1 != devices.size()) {
                    throw new WBEMException("HITACHI_SCSIProtocolController.enumerate called for association but found insf. managed devices. Found devices: "
                            + devices.size() + ", expectedValues: " + expectedValues);
                }

                // We can get the controller from the SystemName
                String expSysName = (String) expectedValues.get("SystemName");
                if (null != expSysName) {
                    // The controller ID is the tail of SystemName after the last separator.
                    expCtrID = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                } else {
                    expCtrID = null;
                }

                // The expected InstanceID is used as the client type filter.
                expClientType = (String) expectedValues.get("InstanceID");


                // Get the ports we're looking for.
                String expDeviceID = (String) expectedValues.get("DeviceID");
                if (null != expDeviceID) {
                    // DeviceID takes precedence. PortID and DomainID are used only when DeviceID
                    // is absent.
                    expPortID = ProviderLibs.getAllButEndString(expDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    expDomainID = ProviderLibs.getEndString(expDeviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                } else {
                    String strPortID = (String) expectedValues.get("PortID");
                    if (null != strPortID) {
                        expPortID = strPortID;
                    } else {
                        expPortID = null;
                    }
                    String strDomainID = (String) expectedValues.get("DomainID");
                    if (null != strDomainID) {
                        expDomainID = strDomainID;
                    } else {
                        expDomainID = null;
                    }
                }


            } else {
                expPortID = null;
                expCtrID = null;
                expDomainID = null;
                expClientType = null;
            }

            /*
             * A PassthruIterator defers calling the close and done methods of the iterator until
             * the iterator passed to the constructor is closed.
             */
            final PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);

            for (final RMIObjectMapping device : devices) {
                // The FC work is wrapped once so it can run either inline, when a port is known,
                // or on a worker thread, when all ports are scanned.
                Runnable r = new Runnable() {

                    public void run() {
                        getPortandHostGroups(device, op, propertyList, deviceIter, isObjectPath,
                                refInfo, expCtrID, expPortID, expDomainID, expClientType, continueOnError);
                    }
                };

                // A port was given, so only look at it as either a FC or an iSCSI port.
                if (null != expPortID) {
                    // A non-numeric port ID throws NumberFormatException here, which ends up as
                    // CIM_ERR_FAILED below.
                    FCPort fcPort = FCPort.find(Short.valueOf(expPortID), FCPort.PortTypeRequested.ALL,
                            device.getRMIObject());

                    if (null != fcPort) {
                        // OPEN ports carry FC host groups. Every other port found is treated as
                        // iSCSI.
                        if (fcPort.isRequestedType(FCPort.PortTypeRequested.OPEN)) {
                            r.run();
                        } else {
                            // Get the iSCSI targets
                            getISCSITargets(device, op, propertyList, deviceIter, isObjectPath, refInfo, expCtrID, expPortID,
                                    expDomainID, expClientType, continueOnError);
                        }
                    } else {
                        mLogger.log(Level.SEVERE, "Unable to find required FCPort with id {0}", expPortID);
                    }
                } else {
                    // Get a thread going to get the data for FC ports
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    t.setName("HostGroup SCSIController");
                    t.start();

                    // Get the iSCSI targets
                    getISCSITargets(device, op, propertyList, deviceIter, isObjectPath, refInfo, expCtrID, expPortID,
                            expDomainID, expClientType, continueOnError);

                    // Once the iSCSI is collected let the thread finish getting the data
                    try {
                        // join(0) waits with no time limit, so this device's FC thread finishes
                        // before the next device starts. Only one FC worker thread runs at a time.
                        t.join(0);
                    } catch (InterruptedException ie) {
                        // On interrupt the wait is abandoned and the loop moves on. The FC thread
                        // may still be adding to deviceIter.
                        mLogger.log(Level.SEVERE, "Failed to wait for HostGroup thread", ie);
                    }
                }
            }

        } catch (WBEMException we) {
            // The error is put on the iterator before rethrowing, so a consumer already reading
            // from it also sees the failure.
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
        } finally {
            // done() is called only when nothing closed the iterator, i.e. on the success path.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    /**
     * If the underlying data in the impl. layer could partially create an instance
     * you may be able to call this method elsewhere in the code to generate
     * a CIMInstance.
     *
     * @param op the object path this instance would be associated with
     * @param propList the property list to fill in, or null for all properties
     * @param o any additional arguments that the concrete implementation may need for access
     * to the underlying implementation
     * @return a filled in instance
     * @throws Exception for any error
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o)
            throws Exception {
        // This will validate the arguments for generateObjectPath        
        CIMObjectPath retOP = generateObjectPath(op, o);

        UnsignedInteger16 hostMode;
        String elementName;
        String iSCSIName;
        boolean isFC;
        // o[0] is either a host group or an iSCSI target. generateObjectPath above has already
        // rejected anything else.
        if (o[0] instanceof PortandHostGroupInfo) {
            PortandHostGroupInfo phgi = (PortandHostGroupInfo) o[0];
            hostMode = phgi.getHostMode();
            elementName = phgi.getHostGroupNickName();
            iSCSIName = null;
            isFC = true;
        } else {
            // iSCSI target
            ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];
            hostMode = new UnsignedInteger16(target.getHostModeID());
            elementName = target.getAlias();
            iSCSIName = target.getName();
            isFC = false;
        }

        CIMInstance ret = null;
        try {
            // Get the keys and use them in the collection
            CIMProperty<?>[] keys = retOP.getKeys();
            // These keys should always been set since CIM can only use this method with full
            // keys.
            String spcDeviceID = (String) keys[1].getValue();

            ArrayList<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();

            // It's likely the full key will be requested.  This gives something
            // that should alway show up if requested.
            props.add(keys[0]);
            props.add(keys[1]);
            props.add(keys[2]);
            props.add(keys[3]);

            props.add(new CIMProperty<UnsignedInteger16>(
                    "HostMode",
                    CIMDataType.UINT16_T,
                    hostMode,
                    false));

            // Fixed maximum number of units per controller
            props.add(new CIMProperty<UnsignedInteger32>(
                    "MaxUnitsControlled",
                    CIMDataType.UINT32_T,
                    new UnsignedInteger32(UNITS_CONTROLLED),
                    false));

            //EnabledState
            props.add(new CIMProperty<UnsignedInteger16>(
                    "EnabledState",
                    CIMDataType.UINT16_T,
                    ProviderConstants.UINT16_FIVE,
                    false));

            //RequestedState
            props.add(new CIMProperty<UnsignedInteger16>(
                    "RequestedState",
                    CIMDataType.UINT16_T,
                    ProviderConstants.UINT16_TWELVE,
                    false));

            //EnabledDefault
            //Enabled
            props.add(new CIMProperty<UnsignedInteger16>(
                    "EnabledDefault",
                    CIMDataType.UINT16_T,
                    ProviderConstants.UINT16_TWO,
                    false));

            //OperationalStatus
            //OK (2)
            props.add(new CIMProperty<UnsignedInteger16[]>(
                    "OperationalStatus",
                    CIMDataType.UINT16_ARRAY_T,
                    new UnsignedInteger16[]{ProviderConstants.UINT16_TWO},
                    false));

            // StatusDescriptions
            props.add(new CIMProperty<String[]>(
                    "StatusDescriptions",
                    CIMDataType.STRING_ARRAY_T,
                    ProviderConstants.getOpStatusDescriptions(new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}),
                    false));

            //HealthState
            //OK (5)
            props.add(new CIMProperty<UnsignedInteger16>(
                    "HealthState",
                    CIMDataType.UINT16_T,
                    ProviderConstants.UINT16_FIVE,
                    false));

            //Caption
            props.add(new CIMProperty<String>(
                    "Caption",
                    CIMDataType.STRING_T,
                    spcDeviceID,
                    false));

            //Description
            props.add(new CIMProperty<String>(
                    "Description",
                    CIMDataType.STRING_T,
                    spcDeviceID,
                    false));

            // Default the ElementName to the DeviceID
            if (null == elementName || elementName.length() == 0) {
                // An empty or missing nickname or alias falls back to the DeviceID.
                elementName = spcDeviceID;
            }
            //ElementName
            props.add(new CIMProperty<String>(
                    "ElementName",
                    CIMDataType.STRING_T,
                    elementName,
                    false));

            //Name
            props.add(new CIMProperty<String>(
                    "Name",
                    CIMDataType.STRING_T,
                    isFC ? spcDeviceID : iSCSIName,
                    false));

            //NameFormat
            props.add(new CIMProperty<UnsignedInteger16>(
                    "NameFormat",
                    CIMDataType.UINT16_T,
                    isFC ? ProviderConstants.UINT16_TWO : ProviderConstants.UINT16_THREE,
                    false));

            CIMProperty<?>[] propArray = props.toArray(new CIMProperty<?>[props.size()]);
            // A null propList keeps every property built above.
            ret = new CIMInstance(retOP, propArray).filterProperties(propList);
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        return ret;
    }

    /**
     * Generates a valid object path based on the incoming argument
     *
     * @param op contains the namespace and associated items to use in the resulting
     * objectpath
     * @param o the object that back this implemented class.
     *
     * @throws Exception if failures happen, caller is responsible for properly
     * encapsulating and reporting this.
     * @return the Object path
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {

        String port;
        String hostgroup;
        String ctrID;
        String serialNumber;
        // Setup the data the creation needs
        try {
            // PortandHostGroupInfo is tried first. A mismatch reported as IllegalArgumentException
            // falls through to the iSCSI target form.
            ProviderLibs.validateVARArgs(new Class[]{PortandHostGroupInfo.class}, o, "HITACHI_SCSIProtocolController");
            PortandHostGroupInfo phgi = (PortandHostGroupInfo) o[0];

            port = String.valueOf(phgi.getPortID());
            hostgroup = String.valueOf(phgi.getHostgroupID());
            ctrID = String.valueOf(phgi.getCtrlID());
            serialNumber = phgi.getSerialNumber();

        } catch (IllegalArgumentException iae) {
            // Need to check the second type of arg before moving on
            ProviderLibs.validateVARArgs(new Class[]{ISCSITargetPort.ISCSITarget.class},
                    o, "HITACHI_SCSIProtocolController");

            ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];

            port = String.valueOf(target.getPortID());
            // For iSCSI, the target's id fills the host group part of DeviceID.
            hostgroup = String.valueOf(target.getId());
            serialNumber = target.getSerialNumber();

            // For iSCSI, the controller ID is derived from the port and serial number.
            short tCTRId = PortandHostGroupInfo.getCtrIDUsingPortID((short) target.getPortID(), serialNumber);
            ctrID = String.valueOf(tCTRId);
        }

        CIMObjectPath ret = null;
        try {
            // createSystemName throws when the serial number has no mapping. That failure is
            // rethrown below as CIM_ERR_FAILED.
            String systemName = createSystemName(ctrID, serialNumber);
            String deviceID = createDeviceID(port, hostgroup);

            // Create an array of the keys, the order in this array does not affect the
            // object created.
            CIMProperty<?>[] keys = {
                new CIMProperty<String>(
                "CreationClassName",
                CIMDataType.STRING_T,
                "HITACHI_SCSIProtocolController",
                true),
                new CIMProperty<String>(
                "DeviceID",
                CIMDataType.STRING_T,
                deviceID,
                true),
                new CIMProperty<String>(
                "SystemCreationClassName",
                CIMDataType.STRING_T,
                "HITACHI_StorageProcessorSystem",
                true),
                new CIMProperty<String>(
                "SystemName",
                CIMDataType.STRING_T,
                systemName,
                true)
            };
            // Scheme, host, port, namespace and schema name come from op. Only the class name and
            // the keys are set here.
            ret = new CIMObjectPath(
                    op.getScheme(),
                    op.getHost(),
                    op.getPort(),
                    op.getNamespace(),
                    "HITACHI_SCSIProtocolController",
                    keys,
                    op.getXmlSchemaName());
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
        return ret;
    }

    /**
     * Implementation of the getInstance Call
     *
     * @param op a filled in CIMObjectPath
     * @param propertyList of property names
     *
     * @throws javax.wbem.WBEMException basically any error that happens up the
     * call stack, this class doesn't throw other exceptions
     * @return the instance if found
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
            throws WBEMException {

        // The device is resolved before the try, so a failure here reaches the caller without
        // being wrapped.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
        try {
            // Break down and validate the key fields
            String ccName = (null != op.getKey("CreationClassName"))
                    ? (String) op.getKey("CreationClassName").getValue()
                    : null;

            String sccName = (null != op.getKey("SystemCreationClassName"))
                    ? (String) op.getKey("SystemCreationClassName").getValue()
                    : null;

            String deviceIDKeyVal = (null != op.getKey("DeviceID"))
                    ? (String) op.getKey("DeviceID").getValue()
                    : null;

            String sysNameKeyVal = (null != op.getKey("SystemName"))
                    ? (String) op.getKey("SystemName").getValue()
                    : null;

            // All four keys must be present, and both class names must match exactly, case
            // included. Otherwise the result is CIM_ERR_NOT_FOUND.
            if (null != deviceIDKeyVal
                    && null != sysNameKeyVal
                    && (null != ccName && ccName.equals("HITACHI_SCSIProtocolController"))
                    && (null != sccName && sccName.equals("HITACHI_StorageProcessorSystem"))) {

                // Anyone can have a systemName and deviceID, but we need to throw if the serial number isn't correct

                String ssVal = ProviderLibs.getAllButEndString(sysNameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                // A SystemName whose storage system part names another device is
                // CIM_ERR_NOT_FOUND, even if the controller part exists.
                if (null != ssVal && ssVal.equals(device.getStorageSystemName())) {
                    // let's break it into parts and try looking for the instance.
                    String ctrID = ProviderLibs.getEndString(sysNameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String portID = ProviderLibs.getAllButEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                    String domainID = ProviderLibs.getEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

                    // Need to determine if port should be found as a iSCSI or FC port.
                    FCPort fcPort = FCPort.find(Short.valueOf(portID), FCPort.PortTypeRequested.ALL,
                            device.getRMIObject());

                    if (null != fcPort) {
                        CIMInstance ret;
                        // It's OPEN so get it from the normal interface
                        if (fcPort.isRequestedType(FCPort.PortTypeRequested.OPEN)) {
                            ret = getPortHostGroupInstance(op, device, ssVal, ctrID, portID, domainID, propertyList);
                            // The port is iSCSI
                        } else {
                            // Get the target from the iSCSI ports
                            ret = getISCSITarget(op, device, ssVal, ctrID, portID, domainID, propertyList);
                        }
                        // A null result falls through to CIM_ERR_NOT_FOUND.
                        if (null != ret) {
                            return ret;
                        }
                    } else {
                        mLogger.log(Level.SEVERE, "Unable to find required FCPort with id {0}", portID);
                    }
                }
            }
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            // WBEMExceptions pass through unchanged, so CIM_ERR_NOT_FOUND is not turned into
            // CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }

    /**
     * Gets the target from the iSCSI target ports and returns it back to the caller
     *
     * @param op the object path to use in generating the instance
     * @param device the device this instance points to
     * @param ssVal the system side of the CIMObjectPath's SystemName key
     * @param ctrID the Provider System's id for the requested device
     * @param portID the port id backing the hostgroup to returns
     * @param domainID the domain id backing the hostgroup to returns
     * @param propertyList the list of property to still base on the op and presence
     * and absence of properties
     * @return the instance queried up from array
     * @throws Exception if an error occurs that keeps a iSCSI port from being found,
     * or if the portID doesn't map to a found port.
     */
    private CIMInstance getISCSITarget(CIMObjectPath op, RMIObjectMapping device, String ssVal, String ctrID,
            String portID, String domainID, String[] propertyList) throws Exception {
        try {
            // NumberFormatException from a non-numeric port or domain is not caught here. In
            // getInstance it becomes CIM_ERR_FAILED.
            ISCSITargetPort port = ISCSITargetPort.find(device.getRMIObject(), Integer.parseInt(portID));
            if (null != port) {
                ISCSITargetPort.ISCSITarget target = port.getTarget(Short.parseShort(domainID));
                if (null != target) {
                    return generateInstance(op, propertyList, target);
                } else {
                    mLogger.log(Level.SEVERE, "No domianID {0} in target port {1}", new Object[]{domainID, port.getPortId()});
                }
            }
        } catch (WBEMException we) {
        }
        // Any miss, including a swallowed WBEMException, is reported as CIM_ERR_NOT_FOUND.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Get iSCSI targets of the correct controller, host mode and port the IDs
     */
    private void getISCSITargets(RMIObjectMapping device, CIMObjectPath op, String[] propertyList,
            PassthruIterator<?> deviceIter, boolean isObjectPath,
            ReferenceInfo refInfo, String expCtrID, String expPortID, String expDomainID, String expClientType,
            boolean continueOnError) throws WBEMException {
        iSCSICallbackHandler<ISCSITargetPort> iSCSIcb =
                new iSCSICallbackHandler<ISCSITargetPort>(deviceIter, isObjectPath, refInfo,
                op, propertyList, expClientType, expCtrID, expDomainID);

        // Get the ports we're looking for.
        ISCSITargetPort.getISCSIPorts(device.getRMIObject(), iSCSIcb,
                (null == expPortID ? -1 : Integer.parseInt(expPortID)));
    }

    /**
     * Get FC HostGroups matching the IDs
     */
    private void getPortandHostGroups(RMIObjectMapping device, CIMObjectPath op,
            String[] propertyList, CustomCloseableIterator<?> deviceIter,
            boolean isObjectPath, ReferenceInfo refInfo,
            String expCtrID, String expPortID, String expDomainID, String expClientType, boolean continueOnError) {
        // This may run on the caller's thread or on the worker thread. Errors are stored on
        // deviceIter rather than thrown, so the enumerating side reports them.
        mLogger.info("Entering Host group controller thread.");
        try {
            HostGrpCallbackHandler<PortandHostGroupInfo> fcHostGrpCB =
                    new HostGrpCallbackHandler<PortandHostGroupInfo>(deviceIter, isObjectPath,
                    refInfo, op, propertyList);

            // Get the host groups matching the expected values
            PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), fcHostGrpCB,
                    null, expCtrID, expPortID, expDomainID, null, false, expClientType, continueOnError);
        } catch (WBEMException we) {
            deviceIter.setException(we);
        } catch (Throwable t) {
            deviceIter.setException(
                    new WBEMException(WBEMException.CIM_ERR_FAILED, "Error in Host group controller thread", null, t));
        } finally {
            mLogger.info("Host group controller thread exiting");
        }

    }

    /**
     * Gets the the port host group from the shared memory and returns it back to the caller
     *
     * @param op the object path to use in generating the instance
     * @param device the device this instance points to
     * @param ssVal the system side of the CIMObjectPath's SystemName key
     * @param ctrID the Provider System's id for the requested device
     * @param portID the port id backing the hostgroup to returns
     * @param domainID the domain id backing the hostgroup to returns
     * @param propertyList the list of property to still base on the op and presence
     * and absence of properties
     * @return the instance queried up from array
     * @throws Exception if the host group can't be found
     */
    private CIMInstance getPortHostGroupInstance(CIMObjectPath op, RMIObjectMapping device, String ssVal, String ctrID,
            String portID, String domainID, String[] propertyList) throws Exception {
        try {
            PortandHostGroupInfo phgi = PortandHostGroupInfo.find(device.getSerialNumber(),
                    ssVal, ctrID, portID, domainID, null,
                    false, null);
            if (null != phgi) {
                CIMInstance ci = generateInstance(op, propertyList, phgi);
                return ci.filterProperties(propertyList);
            }
        } catch (WBEMException we) {
        }
        // Any miss, including a swallowed WBEMException, is reported as CIM_ERR_NOT_FOUND.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    /**
     * Modify the port nickname, Element Name, on the port
     *
     * @param modifiedInst the new instance to update the current instance
     * @param propertyList the property list, if null all properties can be modified. This can be an empty
     * array which implies no properties can be modified.
     *
     * @throws javax.wbem.WBEMException if an error occurs during modification
     */
    @Override
    public void modifyInstance(CIMInstance modifiedInst, String[] propertyList) throws WBEMException {

        CIMObjectPath objectPath = modifiedInst.getObjectPath();

        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectPath, "SystemName");

        // Reading the current instance first makes a path that does not exist fail with
        // CIM_ERR_NOT_FOUND before any property checks.
        CIMInstance currentInst = getInstance(objectPath, null);

        // Can only modify the ElementName 
        if (null != propertyList) {
            // A null property list skips this check, and an empty array passes it. Any other name,
            // compared ignoring case, is rejected.
            for (String name : propertyList) {
                if (!name.equalsIgnoreCase("ElementName")) {
                    throw WBEMOperationErrors.getOtherFailureException(objectPath,
                            "Can only modify ElementName but '"
                            + Arrays.toString(propertyList) + "' was specified",
                            WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
                }
            }
        }

        // Check for changes from the non-null property list
        ProviderLibs.CheckModifiedProperties(currentInst, modifiedInst, null,
                new String[]{"ElementName"}, null);

        String deviceIDKeyVal = (String) objectPath.getKeyValue("DeviceID");
        String sysNameKeyVal = (String) objectPath.getKeyValue("SystemName");

        if (null != deviceIDKeyVal && null != sysNameKeyVal) {

            String newElementName = (String) modifiedInst.getPropertyValue("ElementName");

            // A missing ElementName clears the label, otherwise it must be valid
            if (null == newElementName) {
                // A missing ElementName clears the label. An empty but non-null string still goes
                // through the validity check below.
                newElementName = "";
            } else if (!ProviderLibs.isElementNameValid(newElementName, 64)) {
                throw WBEMOperationErrors.getOtherFailureException(objectPath,
                        "Invalid ElementName: \"" + newElementName + "\"",
                        WBEMOperation.MODIFYINSTANCE, "ModifyInstance");
            }

            // Break the keys into the controller, port and domain IDs
            String ctrID = ProviderLibs.getEndString(sysNameKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            String portID = ProviderLibs.getAllButEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            String domainID = ProviderLibs.getEndString(deviceIDKeyVal, ProviderConstants.ID_SEPERATOR_AS_CHAR);

            // Find the port backing this controller
            FCPort fcPort = FCPort.find(Short.valueOf(portID), FCPort.PortTypeRequested.ALL,
                    device.getRMIObject());

            if (null != fcPort) {
                ModifyPortLabel mpl = new ModifyPortLabel(
                        mHandle.getProperty("javax.wbem.provider.Principal"),
                        objectPath.getHost(),
                        objectPath,
                        newElementName,
                        objectPath,
                        fcPort, ctrID, domainID);

                // Do the job and wait for it to be completed
                CIM_ConcreteJob job = mpl.submitJob(false);
                job.setDescription("Modify ElementName for " + objectPath);
                ProviderLibs.waitForJob(job);
            } else {
                throw new WBEMException("ModifyInstance unable to find required FCPort with id "
                        + portID + " passed in instance " + modifiedInst);
            }
        } else {
            throw new WBEMException(
                    "Unable to get DeviceID or SystemName from path: " + objectPath);
        }
    }

    /**
     * Convenience method for determining how to create an indication instance. This
     * determines if you are asking for an instance of creation, deletion or modification.
     *
     * @param op the operations
     * @param helper the helper class for this instance
     * @param prevObj the previous version of the backing object
     * @param newObj the new object that backs op, if not null a modification indication is created
     * @param isCreate true if this should be a creation indication, false for a deletion indication
     *
     * @throws Exception if the XXXIndication method doesn't handle the indication.
     */
    private void process4Indication(CIMObjectPath op, IndicationHelper helper,
            AbstractBaseCommonObject prevObj, AbstractBaseCommonObject newObj,
            boolean isCreate) throws Exception {

        // This will get filled with the prevInstance.
        CIMInstance sourceInstance = generateInstance(op, null, prevObj);

        CIMInstance indication;
        // A non-null newObj always produces a modification indication, and isCreate is ignored in
        // that case.
        if (null != newObj) {
            CIMInstance newInstance = generateInstance(op, null, newObj);
            indication = helper.createInstModificationInstance(newInstance, sourceInstance);
        } else if (isCreate) {
            indication = helper.createInstCreationInstance(sourceInstance);
        } else {
            indication = helper.createInstDeletionInstance(sourceInstance);
        }

        mHandle.deliverEvent(indication, null);
    }

    /**
     * Notification and setting of the listener for this provider.  Each provider
     * needs to determine if it is responsible for CIMIndication they believe
     * they can care about, and notify the framework of such via this method.
     *
     * @param query the IndicationFilter query
     * @param startListening true if the provider should listen on the query
     */
    @Override
    public void processIndicationFilter(String query, boolean startListening) {

        boolean oldListenState = isListening();

        // Queries are matched as whole strings, ignoring case only, so different spacing does not
        // match. Each accepted query sets the listen flag of its indication type. Unmatched queries
        // leave the state unchanged.
        if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolController".equalsIgnoreCase(query)) {
            setListen4InstAdd(startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
        } else if ("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstAdd(startListening);
        } else if ("SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
        } else if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstAdd(startListening);
        } else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstDel(startListening);
        } else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIProtocolController"
                .equalsIgnoreCase(query)) {
            setListen4InstMod(startListening);
        }

        // The cache callback is registered only on a not-listening to listening transition and
        // unregistered only on the reverse. Repeated filters for an already active state never
        // register twice.
        if (!oldListenState && isListening()) {
            CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        } else if (oldListenState && !isListening()) {
            CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
        }
    }

    /**
     * Determines which data was added and which data was removed.  An iSCSI target
     * gains and loses a port target.
     *
     * @param op the object path assigned to this
     * @param helper the helper used to create indication instances
     * @param oldPort the old port in the backing data map.
     */
    private void processiSCSIPortModified(CIMObjectPath op, IndicationHelper helper, ISCSITargetPort oldPort) throws WBEMException {
        // Get the new port from shared memory
        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(oldPort.getSerialNumber());
        ISCSITargetPort newPort = ISCSITargetPort.find(device.getRMIObject(), oldPort.getPortId());

        // Get the new targets and sort them so we can bsearch them
        List<ISCSITargetPort.ISCSITarget> newTargets = newPort.getTargets();
        ISCSITargetPort.ISCSITargetComparator iSCSITargetComparator = new ISCSITargetPort.ISCSITargetComparator();
        // Sorting is a precondition for the binarySearch below. newTargets is both sorted and
        // shrunk in place.
        Collections.sort(newTargets, iSCSITargetComparator);
        
        CIMInstance indication;

        // List through old targets for deleted or modified
        for (ISCSITargetPort.ISCSITarget oldTarget : oldPort.getTargets()) {
            indication = null;
            try {
                CIMInstance prevInstance = generateInstance(op, null, oldTarget);
                // binarySearch needs newTargets sorted with this same comparator. The comparator
                // decides which old and new targets are the same controller, and equals then
                // decides whether that controller changed.
                int idx = Collections.binarySearch(newTargets, oldTarget, iSCSITargetComparator);
                if (idx >= 0) {
                    // Matched targets are removed, so whatever is left after this loop exists only
                    // in the new port. For example, old {1,2} and new {2,3} give a deletion for 1,
                    // a modification for 2 only if it differs, and a creation for 3.
                    ISCSITargetPort.ISCSITarget newTarget = newTargets.remove(idx);
                    if (!oldTarget.equals(newTarget)) {
                        CIMInstance newInstance = generateInstance(op, null, newTarget);
                        indication = helper.createInstModificationInstance(newInstance, prevInstance);
                    }
                } else {
                    indication = helper.createInstDeletionInstance(prevInstance);
                }
                if (null != indication) {
                    mHandle.deliverEvent(indication, null);
                }
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolController"
                        + " indication for prev target: " + oldTarget, t);
            }
        }

        // The rest of the targets in the list are new
        for (ISCSITargetPort.ISCSITarget newTarget : newTargets) {
            try {
                // New targets go through the same path as a cache addition, so they produce
                // creation indications.
                process4Indication(op, helper, newTarget, null, true);
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                        "Caught exception trying to generate a HITACHI_SCSIProtocolController"
                        + " InstCreation indication for target: " + newTarget, t);
            }
        }
    }
}
