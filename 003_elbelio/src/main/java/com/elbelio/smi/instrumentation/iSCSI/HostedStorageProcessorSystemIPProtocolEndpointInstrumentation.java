/*
 * Serves an association with storage processor systems as Antecedent and IP protocol endpoints as
 * Dependent. enumerate pairs each iSCSI port reported for each managed device with the FC port of
 * the same id, and emits one instance per pair. assocEnumerate and refEnumerate check the
 * association name, the class of the given path and the roles, and confirm that the given instance
 * exists. They then pass the work to private helpers, which resolve the device from a key of the
 * path and look up FC ports or controller information. Every public method reports failure by
 * setting the exception on the result iterator and closing it before rethrowing, and calls done on
 * success.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class HostedStorageProcessorSystemIPProtocolEndpointInstrumentation
        extends BaseAssocInstrumentation {
    public HostedStorageProcessorSystemIPProtocolEndpointInstrumentation() {
        super("HITACHI_HostedStorageProcessorSystemIPProtocolEndpoint",
                "HITACHI_StorageProcessorSystem", "Antecedent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
                "HITACHI_IPProtocolEndpoint", "Dependent",
                BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.IPProtocolEndpointInstrumentation"));
    }

    /**
     * Associators request. A path of the Reference1 class returns endpoint objects, and a path of
     * the Reference2 class returns the storage processor system. A null role or resultRole matches
     * either role. Any other combination returns nothing, but the iterator is still completed.
     */
    @Override
    public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                               CIMObjectPath objectName, String resultClass, String role,
                               String resultRole, String[] propertyList, String filterQueryLanguage,
                               String filterQuery, boolean continueOnError, boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName) {
                if ("HITACHI_HostedStorageProcessorSystemIPProtocolEndpoint".equalsIgnoreCase(
                        assocName.getObjectName())) {
                    //
                    //  First test for Reference1 classes
                    //
                    if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
                            (null == role || role.equalsIgnoreCase("Antecedent")) &&
                            (null == resultRole || resultRole.equalsIgnoreCase("Dependent"))) {
                        // The existence check keeps a path that names no real instance from
                        // producing results.
                        if (getReference1Instrumentation().instanceExists(objectName)) {
                            getDependentObjects(objectName, isObjectPath, propertyList, iter);
                        }
                    } else if ((objectName.getObjectName().equalsIgnoreCase(
                            getReference2ClassName())) &&
                            (null == role || role.equalsIgnoreCase("Dependent")) &&
                            (null == resultRole || resultRole.equalsIgnoreCase("Antecedent"))) {
                        if (getReference2Instrumentation().instanceExists(objectName)) {
                            this.getAntecedentObjects(objectName, isObjectPath,
                                    propertyList, iter);
                        }
                    }
                }
            }

            if (null != iter) {
                // Only reached when no exception was thrown; the catch blocks close the iterator
                // instead.
                iter.done();
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            // Non-WBEM throwables are wrapped as CIM_ERR_FAILED with the cause attached, so
            // callers only ever see WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                    th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
                          String[] propertyList, String filterQueryLanguage, String filterQuery,
                          boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {
        try {

            // Enumerate for each iSCSI port on each control chassis
            Collection<RMIObjectMapping> devices =
                    RMIObjectMapping.getAllRMIObjectMappings();

            for (RMIObjectMapping device : devices) {
                ClosableAddableIteratorCB<ISCSIreadAllPortInfo> callback =
                        new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();
                // The callback collects the port information, which is read afterwards through the
                // iterator it wraps.
                ISCSIreadAllPortInfo.getISCSIAllPortInfo(
                        device.getRMIObject(), callback, -1);

                CloseableAddableIterator<ISCSIreadAllPortInfo> portIter =
                        callback.getWrappedCloseableAddableIter();
                while (portIter.hasNext()) {
                    ISCSIreadAllPortInfo iSCSI = portIter.next();

                    // Get associate FCPort
                    FCPort fcPort = FCPort.find((short) iSCSI.getId(),
                            FCPort.PortTypeRequested.iSCSI,
                            device.getRMIObject());

                    // An iSCSI port without a matching FC port is logged and skipped, so one bad
                    // port does not fail the whole enumeration.
                    if (null != fcPort) {
                        CIMObjectPath storProcOP = this.getReference1Instrumentation().generateObjectPath(op, fcPort);
                        // Both ends are built from the same FC port; the endpoint path also needs
                        // the iSCSI port information.
                        CIMObjectPath ipOP = this.getReference2Instrumentation().generateObjectPath(op, fcPort, iSCSI);

                        iter.add(this.generateInstance(op, propertyList, storProcOP, ipOP));
                    } else {
                        mLogger.log(Level.SEVERE, "iSCSI port {0} has no assocaited FCPort", iSCSI);
                    }
                }   /* End of while (portIter.hasNext) */
            }   /* End of for (RMIObjectMapping device : devices) */
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                    th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // Completes the iterator only if no catch block has already closed it.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }

    }

    /**
     * Handle call where the Antecedent is the StorageProcessorSystem
     */
    private void getAntecedentObject(CIMObjectPath objectName,
                                     boolean isObjectPath, String[] propertyList,
                                     CustomCloseableIterator<?> iter) throws Exception {
        // Define IPProtocolEndpoint object
        CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                objectName.getPort(), objectName.getNamespace(),
                "HITACHI_IPProtocolEndpoint", objectName.getKeys(), objectName.getXmlSchemaName());

        // Determine control chassis for found iSCSI port
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                objectName, "SystemName");

        // The endpoint's Name key is read as the port number. A non-numeric or out-of-range value
        // makes Short.parseShort throw NumberFormatException, which refEnumerate wraps as
        // CIM_ERR_FAILED.
        String portID = (String) objectName.getKey("Name").getValue();
        FCPort port = FCPort.find(Short.parseShort(portID),
                FCPort.PortTypeRequested.iSCSI,
                (device.getRMIObject()));

        // No matching FC port means no result. The endpoint end reuses the given path's keys under
        // the endpoint class name.
        if (null != port) {
            // Add Dependent and Antecedent
            CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(
                    objectName, port);
            // isObjectPath decides between returning only the association path and returning a
            // full instance with the requested properties.
            if (isObjectPath) {
                iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
            } else {
                iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
            }
        }
    }

    /**
     * Handle call returning the antecedent StorageProcessorSystem of an IPProtocolEndpoint
     */
    private void getAntecedentObjects(CIMObjectPath objectName,
                                      boolean isObjectPath, String[] propertyList,
                                      CustomCloseableIterator<?> iter) throws Exception {
        // The device comes from the SystemName key of the endpoint path.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

        CIMProperty<?> cpSysName = objectName.getKey("SystemName");
        // A missing SystemName key, or one with a null value, adds nothing.
        if (null != cpSysName && null != cpSysName.getValue()) {
            // The string that getEndString returns is parsed as the controller id. If it returns
            // "2", for example, CHAInfo.find looks up controller 2 on this device.
            String ctrID = ProviderLibs.getEndString(
                    (String) cpSysName.getValue(),
                    ProviderConstants.ID_SEPERATOR_AS_CHAR);

            CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID),
                    device.getRMIObject());
            if (isObjectPath) {
                iter.add(this.getReference1Instrumentation().generateObjectPath(objectName, chaInfo));
            } else {
                try {
                    iter.add(this.getReference1Instrumentation().generateInstance(objectName, propertyList,
                            chaInfo));
                } catch (Throwable th) {
                    // A WBEMException is passed through unchanged; anything else is wrapped as
                    // CIM_ERR_FAILED.
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }

    /**
     * Handle the call where the Dependent is the iSCSI port
     */
    private void getDependentObject(CIMObjectPath objectName,
                                    boolean isObjectPath, String[] propertyList,
                                    CustomCloseableIterator<?> iter) throws WBEMException {
        // Here the device is resolved from the Name key of the storage processor system path, not
        // from SystemName.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                objectName, "Name");

        CIMProperty<?> cpName = objectName.getKey("Name");
        if (null != cpName && null != cpName.getValue()) {
            String ctrID = ProviderLibs.getEndString((String) cpName.getValue(),
                    ProviderConstants.ID_SEPERATOR_AS_CHAR);
            // A null controller id from getEndString adds nothing.
            if (null != ctrID) {
                try {
                    // Define object
                    CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
                            objectName.getPort(), objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
                            objectName.getKeys(), objectName.getXmlSchemaName());

                    // Obtain detailed port information necessary to build objects
                    short sCtrID = Short.parseShort(ctrID);

                    CommonClassAsList<FCPort> callback = new CommonClassAsList<FCPort>();
                    // isObjectPath, and whether a non-empty property list was requested, are
                    // passed to the port query unchanged.
                    FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath,
                            ((null != propertyList) && (0 != propertyList.length)),
                            null, null);

                    LinkedList<FCPort> portList = callback.getReturnValue();
                    // Only the returned list is still needed once it has been taken from the
                    // callback.
                    callback = null;
                    // poll removes ports from the head of the list one at a time, and returns null
                    // once the list is empty, which ends the loop.
                    FCPort port = portList.poll();

                    while (port != null) {
                        // Only get ports for same storage cluster
                        if (sCtrID == port.getControlID()) {
                            // Only ports on the requested controller are returned. For example,
                            // ctrID "1" keeps only ports whose getControlID() is 1, and each kept
                            // port is matched to its iSCSI information by port number.
                            ISCSIreadAllPortInfo iSCSI = ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
                            // Add Dependent and Antecedent
                            CIMObjectPath opFCPort = this.getReference2Instrumentation().generateObjectPath(objectName, port, iSCSI);

                            // Every matched port shares the same storage processor system end,
                            // which reuses the given path's keys under that class name.
                            if (isObjectPath) {
                                iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
                            } else {
                                iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
                            }
                        }

                        port = portList.poll();
                    }
                } catch (Throwable th) {
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }

    /**
     * Handle call where requesting all the Dependent iSCSI ports
     */
    private void getDependentObjects(CIMObjectPath objectName,
                                     boolean isObjectPath, String[] propertyList,
                                     CustomCloseableIterator<?> iter) throws WBEMException {
        // Same selection as getDependentObject, but it returns the endpoint objects themselves
        // rather than association objects.
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
                objectName, "Name");

        CIMProperty<?> cpName = objectName.getKey("Name");
        if (null != cpName && null != cpName.getValue()) {
            String ctrID = ProviderLibs.getEndString((String) cpName.getValue(),
                    ProviderConstants.ID_SEPERATOR_AS_CHAR);
            if (null != ctrID) {
                try {
                    // Obtain detailed port information necessary to build objects
                    short sCtrID = Short.parseShort(ctrID);

                    CommonClassAsList<FCPort> callback = new CommonClassAsList<FCPort>();
                    // Unlike getDependentObject, the flags are fixed here instead of following
                    // isObjectPath and the property list.
                    FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);

                    LinkedList<FCPort> portList = callback.getReturnValue();
                    callback = null;
                    FCPort port = portList.poll();

                    while (port != null) {
                        // Only get ports for same storage cluster
                        if (sCtrID == port.getControlID()) {
                            ISCSIreadAllPortInfo iSCSI = ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
                            // Add Dependent and Antecedent
                            if (isObjectPath) {
                                // With isObjectPath only the endpoint path is added; otherwise a
                                // full endpoint instance is built from the same port and iSCSI
                                // information.
                                iter.add(this.getReference2Instrumentation().generateObjectPath(objectName, port, iSCSI));
                            } else {
                                iter.add(this.getReference2Instrumentation().generateInstance(objectName, propertyList, port, iSCSI));
                            }
                        }
                        port = portList.poll();
                    }
                } catch (Throwable th) {
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }

    /**
     * References request. Unlike assocEnumerate there is no resultRole, and both helpers return
     * association objects rather than the objects at the other end.
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName,
                             CIMObjectPath objectName, String role, String[] propertyList,
                             String filterQueryLanguage, String filterQuery, boolean continueOnError,
                             boolean isObjectPath) throws WBEMException {
        try {
            if (null != assocName) {
                if ("HITACHI_HostedStorageProcessorSystemIPProtocolEndpoint".equalsIgnoreCase(
                        assocName.getObjectName())) {
                    //
                    //  First test for Reference1 classes
                    //
                    if ((objectName.getObjectName().equalsIgnoreCase(getReference1ClassName())) &&
                            (null == role || role.equalsIgnoreCase("Antecedent"))) {
                        if (getReference1Instrumentation().instanceExists(objectName)) {
                            // Given a storage processor system, returns one association for each
                            // matching port on its controller.
                            getDependentObject(objectName, isObjectPath, propertyList, iter);
                        }
                    } else if ((objectName.getObjectName().equalsIgnoreCase(
                            getReference2ClassName())) &&
                            (null == role || role.equalsIgnoreCase("Dependent"))) {
                        if (getReference2Instrumentation().instanceExists(objectName)) {
                            // Given an endpoint, returns at most one association, to the system
                            // that owns its port.
                            this.getAntecedentObject(objectName, isObjectPath, propertyList, iter);
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
                    th);
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            if (null != iter) {
                // done runs on every exit from this method, including after a catch block has
                // closed the iterator.
                iter.done();
            }
        }
    }
}
