/*
 * Serves the CIM association between a storage processor system (Antecedent) and the TCP protocol
 * endpoints hosted on it, across every managed device known to RMIObjectMapping. enumerate walks
 * each device's iSCSI port records, pairs each one with its iSCSI-type FCPort and emits one
 * association instance per pair. assocEnumerate answers associator queries by adding the objects
 * at the other end of the association. refEnumerate adds the association objects themselves. Both
 * first confirm that the source instance exists through the matching reference instrumentation.
 * Every public entry point reports failure by setting the exception on the shared iterator,
 * closing it and rethrowing; otherwise it finishes by calling done() on that iterator.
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

public class HostedStorageProcessorSystemTCPProtocolEndpointInstrumentation extends BaseAssocInstrumentation
{

    /**
     * Registers the association class with its two references: reference 1 is
     * HITACHI_StorageProcessorSystem in the Antecedent role, and reference 2 is
     * HITACHI_TCPProtocolEndpoint in the Dependent role. The getReference1 and getReference2
     * accessors used throughout this class return these.
     */
    public HostedStorageProcessorSystemTCPProtocolEndpointInstrumentation()
    {
        super("HITACHI_HostedStorageProcessorSystemTCPProtocolEndpoint", "HITACHI_StorageProcessorSystem", "Antecedent", 
                BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"), 
                "HITACHI_TCPProtocolEndpoint", "Dependent", 
                BaseInstrumentation.getInstrumentationInstance( TCPProtocolEndpointInstrumentation.class.getName()));

    }

    /**
     * Associator query: given one end of the association in objectName, adds the objects at the
     * other end to iter. A null assocName, or one naming another class, adds nothing but still
     * completes the iterator.
     */
    public void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            if(null != assocName)
            {
                if ("HITACHI_HostedStorageProcessorSystemTCPProtocolEndpoint".equalsIgnoreCase(assocName.getObjectName()))
                {
                    // A processor system source matches only when role is Antecedent and
                    // resultRole is Dependent, with null acting as a wildcard for either. The
                    // result is the TCP endpoints that the processor system hosts.
                    if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Antecedent"))
                            && ( null == resultRole || resultRole.equalsIgnoreCase("Dependent")))
                    {
                        // Nothing is added unless the source instance exists according to its own
                        // instrumentation.
                        if(getReference1Instrumentation().instanceExists(objectName))
                            getDependentObjects( objectName, isObjectPath, propertyList, iter);                    
                    }
                    else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Dependent"))
                            && ( null == resultRole || resultRole.equalsIgnoreCase("Antecedent")))
                    {
                        if(getReference2Instrumentation().instanceExists(objectName))
                            getAntecedentObjects(objectName, isObjectPath, propertyList, iter);
                    }
                }            
            }
            // done() is reached only when no exception escaped, because there is no finally block
            // here. The catch blocks close the iterator instead, so the caller sees either
            // completion or an error, not both.
            if (iter != null)
                iter.done();
        }
        catch (WBEMException we )
        {
            if (iter != null)
            {
                iter.setException( we );
                iter.close();
            }      
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (iter != null)
            {
                iter.setException( we );
                iter.close();            
            }
            throw we;
        }
    }

    /**
     * Adds one full association instance, built by generateInstance, for every iSCSI port that has
     * a matching FCPort, over all devices. The references inside each instance are derived from
     * op.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
        Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
        try
        {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            for(RMIObjectMapping device : devices)
            {
                // The callback collects the port records that getISCSIAllPortInfo delivers for
                // this device. It then hands them back as an iterator for the loop below.
                ClosableAddableIteratorCB<ISCSIreadAllPortInfo> callback = new ClosableAddableIteratorCB<ISCSIreadAllPortInfo>();
                ISCSIreadAllPortInfo.getISCSIAllPortInfo( device.getRMIObject() , callback, -1);    
                CloseableAddableIterator<ISCSIreadAllPortInfo> portIter = callback.getWrappedCloseableAddableIter();
                
                while(portIter.hasNext())
                {
                    ISCSIreadAllPortInfo iSCSI = portIter.next();
                    // The iSCSI port id is narrowed to short for the lookup of the iSCSI-type
                    // FCPort on the same device. That FCPort supplies the processor reference.
                    // Together with the iSCSI record, it also supplies the endpoint reference.
                    FCPort fcPort = FCPort.find((short)iSCSI.getId(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                    if(null != fcPort)
                    {
                        CIMObjectPath storProcOP = getReference1Instrumentation().generateObjectPath(op, fcPort);
                        CIMObjectPath ipOP = getReference2Instrumentation().generateObjectPath(op, fcPort, iSCSI);
                        iter.add(generateInstance(op, propertyList, storProcOP, ipOP));
                    }
                    else
                    {
                        // A port without a matching FCPort is logged and skipped, and the loop
                        // continues with the next port.
                        mLogger.log(Level.SEVERE,"iSCSI port {0} has no assocaited FCPort", iSCSI);
                    }
                }
            }
        }
        catch (WBEMException we )
        {
            if (iter != null)
            {
                iter.setException( we );
                iter.close();
            }      
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (iter != null)
            {
                iter.setException( we );
                iter.close();            
            }
            throw we;
        }
        finally
        {
            // done() runs only when no error path above has already closed the iterator, so a
            // failed enumeration is not also marked complete.
            if(null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }
    
    /**
     * Handles refEnumerate when a TCP endpoint is the source. It adds at most one association. The
     * Dependent reference is the source path recast to HITACHI_TCPProtocolEndpoint with its keys
     * kept. The Antecedent is the processor system generated from the FCPort found through the
     * endpoint's Name key.
     */
    private void getAntecedentObject(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter) throws Exception
    {
        CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
                objectName.getPort(), objectName.getNamespace(), "HITACHI_TCPProtocolEndpoint",
                objectName.getKeys(), objectName.getXmlSchemaName());
        
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
        // The Name key must hold a decimal port number that fits in a short; for example, "5"
        // becomes 5. A non-numeric value throws NumberFormatException, which refEnumerate turns
        // into CIM_ERR_FAILED.
        String portID = (String) objectName.getKey("Name").getValue();
        
        FCPort port = FCPort.find( Short.parseShort(portID), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
        // When no iSCSI FCPort matches the number, nothing is added and the reference result is
        // empty.
        if(null != port)
        {
            CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath( objectName, port);
            if(isObjectPath)
                iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
            else
                iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
        }
    }
    
    /**
     * Handles assocEnumerate when a TCP endpoint is the source. The trailing segment of the
     * SystemName key, as returned by getEndString with ID_SEPERATOR_AS_CHAR, is parsed as an int
     * controller id. That id looks up the CHAInfo from which the processor system path or instance
     * is generated.
     */
    private void getAntecedentObjects(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter) throws Exception
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
        CIMProperty<?> cpSysName = (CIMProperty<?>)objectName.getKey("SystemName");
        // A missing SystemName key, or one with a null value, adds nothing.
        if(null != cpSysName && null != cpSysName.getValue())
        {
            String ctrID = ProviderLibs.getEndString((String)cpSysName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
            
            CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID),device.getRMIObject());
            if(isObjectPath)
                iter.add(getReference1Instrumentation().generateObjectPath(objectName, chaInfo));
            else
            {
                // Failures while generating the instance are normalized to WBEMException here,
                // before assocEnumerate records the error on the iterator.
                try
                {
                    iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));                
                }
                catch(Throwable th)
                {
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }    
    
    /**
     * Handles refEnumerate when a processor system is the source. It reads every FCPort of the
     * device and keeps those whose control id equals the number at the end of the source's Name
     * key. For each kept port it adds one association, pairing the source path (recast to
     * HITACHI_StorageProcessorSystem) with the endpoint path built from the port and its iSCSI
     * record.
     */
    private void getDependentObject(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter) throws WBEMException    
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
        CIMProperty<?> cpName = (CIMProperty<?>)objectName.getKey("Name");
        if(null != cpName && null != cpName.getValue())
        {
            String ctrID = ProviderLibs.getEndString((String)cpName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
            if(null != ctrID)
            {
                try
                {
                    CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
                        objectName.getPort(), objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
                        objectName.getKeys(), objectName.getXmlSchemaName());

                    // The controller id must fit a short, -32768 to 32767. For example, "70000"
                    // throws NumberFormatException, which is wrapped as CIM_ERR_FAILED below.
                    short sCtrID = Short.parseShort(ctrID);
                    CommonClassAsList<FCPort>callback = new CommonClassAsList<FCPort>();
                    // isObjectPath is passed through as the third argument. The fourth argument is
                    // true only when a non-empty property list was requested.
                    FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (propertyList != null && propertyList.length !=0), null, null);
                    LinkedList<FCPort> portList = callback.getReturnValue();
                    callback=null;
                    // poll() removes ports from the front of the list and returns null once it is
                    // empty, which ends the loop.
                    for(FCPort port = portList.poll(); port != null; port = portList.poll())
                    {
                        if(sCtrID == port.getControlID())
                        {
                            ISCSIreadAllPortInfo iSCSI = ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
                            
                            CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(objectName, port, iSCSI);
                            if(isObjectPath)
                            {
                                iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCPort));
                            }
                            else
                            {
                                iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCPort));
                            }
                        }
                    }
                }
                catch(Throwable th)
                {
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }
    
    /**
     * Uses the same port selection as getDependentObject, but adds the TCP endpoint objects
     * themselves rather than association objects. Each is a path or a full instance depending on
     * isObjectPath. This is the associator result for a processor system source.
     */
    private void getDependentObjects(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter) throws WBEMException    
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
        CIMProperty<?> cpName = (CIMProperty<?>)objectName.getKey("Name");
        if(null != cpName && null != cpName.getValue())
        {
            String ctrID = ProviderLibs.getEndString((String)cpName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
            if(null != ctrID)
            {
                try
                {
                    short sCtrID = Short.parseShort(ctrID);
                    CommonClassAsList<FCPort>callback = new CommonClassAsList<FCPort>();
                    // Port data is requested here with the fixed flags false and true, whatever
                    // isObjectPath and the property list hold.
                    FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);
                    LinkedList<FCPort> portList = callback.getReturnValue();
                    callback=null;
                    for(FCPort port = portList.poll(); port != null; port = portList.poll())
                    {
                        if(sCtrID == port.getControlID())
                        {
                            ISCSIreadAllPortInfo iSCSI = ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort());
                            if(isObjectPath)
                            {
                                iter.add(getReference2Instrumentation().generateObjectPath( objectName, port, iSCSI));
                            }
                            else
                            {
                                iter.add(getReference2Instrumentation().generateInstance( objectName, propertyList, port, iSCSI));
                            }
                        }
                    }
                }
                catch(Throwable th)
                {
                    if (th instanceof WBEMException)
                        throw (WBEMException) th;
                    throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                }
            }
        }
    }    

    /**
     * Reference query: adds the association objects that name objectName in the given role. Only
     * role is checked, because a reference query carries no result role.
     */
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            if(null != assocName)
            {
                if ("HITACHI_HostedStorageProcessorSystemTCPProtocolEndpoint".equalsIgnoreCase(assocName.getObjectName()))
                {
                    if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Antecedent")))
                    {
                        if(getReference1Instrumentation().instanceExists(objectName))
                            getDependentObject( objectName, isObjectPath, propertyList, iter);
                    }
                    else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Dependent")))
                    {
                        if(getReference2Instrumentation().instanceExists(objectName))
                            getAntecedentObject( objectName, isObjectPath, propertyList, iter);
                    }
                }            
            }
        }
        catch (WBEMException we )
        {
            if (iter != null)
            {
                iter.setException( we );
                iter.close();
            }      
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (iter != null)
            {
                iter.setException( we );
                iter.close();            
            }
            throw we;
        }    
        finally
        {
            // Unlike assocEnumerate, done() sits in finally here. It therefore also runs after a
            // catch block has closed the iterator.
            if (iter != null)
            {
                iter.done();
            }
        }
    }
}
