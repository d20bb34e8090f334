/*
 * Builds association instances that link Ethernet ports to iSCSI protocol endpoints, across every
 * managed device from RMIObjectMapping. enumerate walks each device's FC port list and looks up
 * the iSCSI target port with the same port number. For each target it emits one instance, with the
 * Ethernet port path from the first reference instrumentation and the endpoint path from the
 * second. The two search-property methods turn the keys of one end into the search keys for the
 * other end.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class EthernetPortForiSCSIProtocolEndpointImplementationInstrumentation
        extends BaseAssocInstrumentation {
    public EthernetPortForiSCSIProtocolEndpointImplementationInstrumentation() {
        // Each end is given as class name, role and an instrumentation looked up by class name;
        // the first end fills the Antecedent role and the second the Dependent role.
        super("HITACHI_EthernetPortForiSCSIProtocolEndpointImplementation",   //association
                "HITACHI_EthernetPort", "Antecedent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.EthernetPortInstrumentation"),
                "HITACHI_iSCSIProtocolEndpoint", "Dependent", BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.iSCSI.iSCSIProtocolEndpointInstrumentation"));
    }

    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
                          CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
                          String filterQuery, boolean continueOnError, boolean isObjectPath,
                          Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException {
        // Declared outside the loop but replaced with a fresh iterator for each device, so ports
        // from one device never leak into the next.
        CloseableAddableIterator<FCPort> portIter = null;
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try {
            for (RMIObjectMapping device : devices) {
                portIter = new CloseableAddableIterator<FCPort>();
                ISCSIFCPortCallbackHandler callback = new ISCSIFCPortCallbackHandler(portIter);
                // The callback adds each FC port it receives to portIter, which is then drained
                // before moving to the next device.
                FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);

                while (portIter.hasNext()) {
                    FCPort fcPort = portIter.next();
                    CIMObjectPath ePort = getReference1Instrumentation().generateObjectPath(
                            op, fcPort);

                    // An FC port with no iSCSI target port for its port number yields no instances
                    // at all.
                    ISCSITargetPort targetPort = ISCSITargetPort.find(device.getRMIObject(),
                            fcPort.getPort());

                    if (null != targetPort) {
                        List<ISCSITargetPort.ISCSITarget> s = targetPort.getTargets();
                        // One association instance per target, so a target port with an empty
                        // target list contributes nothing.
                        for (ISCSITargetPort.ISCSITarget target : s) {
                            CIMObjectPath iSCSIPort = getReference2Instrumentation().
                                    generateObjectPath(op, target, fcPort);
                            iter.add(generateInstance(op, propertyList, ePort, iSCSIPort));
                        }
                    }
                }
            }
        } catch (WBEMException we) {
            // The failure is recorded on the result iterator and the iterator is closed before
            // rethrowing, so the consumer sees the error.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {
            if (null != iter) {
                // Any non-WBEM throwable is wrapped as CIM_ERR_FAILED with the original as its
                // cause.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                        th.toString(), null, th);
                iter.setException(we);
                iter.close();
                throw we;
            }
        } finally {
            if (null != iter) {
                // A normal finish marks the iterator complete; an iterator already closed by a
                // catch block is left as it is.
                if (!iter.isClosed()) {
                    iter.done();
                }
            }
        }
    }

    @Override
    public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath opRef2) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        // Takes an endpoint path and derives the Ethernet port keys: SystemName is copied as is,
        // and PortID comes from the first number that decodeName extracts from Name.
        String sysName = (String) opRef2.getKeyValue("SystemName");
        String name = (String) opRef2.getKeyValue("Name");
        int[] port;
        try {
            port = iSCSIProtocolEndpointInstrumentation.decodeName(name);
        } catch (WBEMException e) {
            // If Name cannot be decoded, the failure is logged rather than thrown, and PortID
            // becomes "-1".
            port = new int[]{-1, -1};
            mLogger.log(Level.SEVERE, "Name ({0}) property could not be decoded", name);
        }

        hTable.put("SystemName", sysName);
        hTable.put("PortID", Integer.toString(port[0]));

        return hTable;
    }

    @Override
    public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath opRef1) {
        Hashtable<String, Object> hTable = new Hashtable<String, Object>();
        String sysName = (String) opRef1.getKeyValue("SystemName");
        String name = (String) opRef1.getKeyValue("DeviceID");

        // Takes an Ethernet port path and builds endpoint search keys from the strings
        // getAllButEndString returns for SystemName and DeviceID.
        hTable.put("SystemName", ProviderLibs.getAllButEndString(sysName,
                ProviderConstants.ID_SEPERATOR_AS_CHAR));
        // Because the left operand is already a String, the separator char and -1 are appended as
        // text, not added arithmetically. For example, a prefix "X" gives "X" + separator + "-1".
        hTable.put("Name", (ProviderLibs.getAllButEndString(name,
                ProviderConstants.ID_SEPERATOR_AS_CHAR) + ProviderConstants.ID_SEPERATOR_AS_CHAR + -1));

        return hTable;
    }
}
