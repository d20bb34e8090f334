/*
 * Serves the CIM association between a storage processor system (Antecedent) and the iSCSI
 * protocol endpoints on its ports, where each endpoint comes from either an iSCSI initiator or an
 * iSCSI target record. enumerate walks every device's iSCSI target ports and emits one association
 * per target. assocEnumerate and refEnumerate share the same two helpers and differ only in the
 * BaseInstrumentation passed as bi. The reference instrumentations make the helpers produce
 * endpoint or processor objects. Passing this routes them to this association's own
 * generateObjectPath and generateInstance. All three public methods report errors through
 * setException and close on the iterator, then rethrow.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class HostedStorageProcessorSystemiSCSIProtocolEndpointInstrumentation extends BaseAssocInstrumentation
{

    /**
     * Reference 1 is HITACHI_StorageProcessorSystem in the Antecedent role. Reference 2 is
     * HITACHI_iSCSIProtocolEndpoint in the Dependent role.
     */
    public HostedStorageProcessorSystemiSCSIProtocolEndpointInstrumentation()
    {
        super("HITACHI_HostedStorageProcessorSystemiSCSIProtocolEndpoint", "HITACHI_StorageProcessorSystem", "Antecedent", 
                BaseInstrumentation.getInstrumentationInstance( "com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"), 
                "HITACHI_iSCSIProtocolEndpoint", "Dependent", 
                BaseInstrumentation.getInstrumentationInstance( iSCSIProtocolEndpointInstrumentation.class.getName()));

    }

    public void assocEnumerate( CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            if(null != assocName)
            {
                if ("HITACHI_HostedStorageProcessorSystemiSCSIProtocolEndpoint".equalsIgnoreCase(assocName.getObjectName()))
                {
                    if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Antecedent"))
                            && ( null == resultRole || resultRole.equalsIgnoreCase("Dependent")))
                    {
                        // Here bi is the endpoint instrumentation, so the helper adds iSCSI
                        // endpoint objects for the processor system.
                        if(getReference1Instrumentation().instanceExists(objectName))
                            getDependentObjects( objectName, isObjectPath, propertyList, iter, getReference2Instrumentation());                    
                    }
                    else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Dependent"))
                            && ( null == resultRole || resultRole.equalsIgnoreCase("Antecedent")))
                    {
                        // Here bi is the processor system instrumentation, so the helper adds the
                        // hosting processor system for the endpoint.
                        if(getReference2Instrumentation().instanceExists(objectName))
                            getAntecedentObjects(objectName, isObjectPath, propertyList, iter, getReference1Instrumentation());
                    }
                }            
            }
            // Completion is signalled only on success; the error paths close the iterator instead.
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
     * Adds one full association instance per target on every iSCSI target port that has a matching
     * FCPort, over all devices.
     */
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath, 
        Hashtable<String,Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
    {
        try
        {
            Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
            for(RMIObjectMapping device : devices)
            {
                ClosableAddableIteratorCB<ISCSITargetPort> callback = new ClosableAddableIteratorCB<ISCSITargetPort>();
                ISCSITargetPort.getISCSIPorts( device.getRMIObject() , callback, -1);    
                CloseableAddableIterator<ISCSITargetPort> portIter = callback.getWrappedCloseableAddableIter();            
                while(portIter.hasNext())
                {
                    ISCSITargetPort iSCSI = portIter.next();
                    // The target port id is narrowed to short for the lookup of the iSCSI-type
                    // FCPort on the same device. A port without one is logged below and skipped.
                    FCPort fcPort = FCPort.find((short)iSCSI.getPortId(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
                    if(null != fcPort)
                    {
                        // The processor path depends only on fcPort, so every target of one port
                        // shares the same Antecedent. A port with no targets contributes nothing.
                        for(ISCSITargetPort.ISCSITarget target : iSCSI.getTargets())
                        {
                            CIMObjectPath storProcOP = getReference1Instrumentation().generateObjectPath(op, fcPort);
                            CIMObjectPath ipOP = getReference2Instrumentation().generateObjectPath(op, target, fcPort);
                            iter.add(generateInstance(op, propertyList, storProcOP, ipOP));
                        }
                    }
                    else
                    {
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
            // done() runs only when no error path above has already closed the iterator.
            if(null != iter && !iter.isClosed())
            {
                iter.done();
            }
        }
    }

    /**
     * Resolves the processor system for an endpoint source. The trailing segment of SystemName, as
     * returned by getEndString, is parsed as an int to find the CHAInfo. bi then builds either the
     * processor system (associator query) or the association (reference query).
     */
    private void getAntecedentObjects(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter, BaseInstrumentation bi) throws Exception
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
        CIMProperty<?> cpSysName = (CIMProperty<?>)objectName.getKey("SystemName");
        // A missing SystemName key, or one with a null value, adds nothing.
        if(null != cpSysName && null != cpSysName.getValue())
        {
            String ctrID = ProviderLibs.getEndString((String)cpSysName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
            
            CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID),device.getRMIObject());
            if(isObjectPath)
                iter.add(bi.generateObjectPath(objectName, chaInfo));
            else
            {
                try
                {
                    iter.add(bi.generateInstance(objectName, propertyList, chaInfo));                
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
     * Lists the device's FCPorts, passing the source's Name value as the last argument of
     * getFCPorts. For each port it adds first its initiator-based objects and then its
     * target-based objects through bi.
     */
    private void getDependentObjects(CIMObjectPath objectName, boolean isObjectPath, String[] propertyList, CustomCloseableIterator<?> iter, BaseInstrumentation bi) throws WBEMException    
    {
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
        
        String name = (String)objectName.getKeyValue("Name");
        if(null!=name)
        {
            try
            {
                ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
                FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, name);
                CloseableAddableIterator<FCPort> portIter = callback.getWrappedCloseableAddableIter();
                while(portIter.hasNext())
                {
                    FCPort port = portIter.next();
                    processInitiators(objectName, iter, isObjectPath, device, port, propertyList, bi);
                    processTargets(objectName, iter, isObjectPath, device, port, propertyList, bi);
                }
            }
            catch(Throwable th)
            {
                if (th instanceof WBEMException)
                    throw (WBEMException) th;
                throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            }
        }
        else
        {
            // A source path without a Name key is logged and adds nothing.
            mLogger.log(Level.WARNING, "{0} property not foudn in {1}", new Object[]{"Name", objectName});
        }
    }

    /**
     * Reads the initiators recorded for this port number. Adds one object per initiator, built by
     * bi from the initiator together with the port.
     */
    private void processInitiators(CIMObjectPath objectName, CustomCloseableIterator<?> iter, boolean isObjectPath, RMIObjectMapping device, FCPort port, String[] propertyList, BaseInstrumentation bi) throws Exception
    {
        ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator> cb2 = new ClosableAddableIteratorCB<ISCSIreadAlliScsiInitiator>();
        ISCSIreadAlliScsiInitiator.getAll(device.getRMIObject(), cb2, port.getPort());
        CloseableAddableIterator<ISCSIreadAlliScsiInitiator> initiatorIter = cb2.getWrappedCloseableAddableIter();
        
        while(initiatorIter.hasNext())
        {
            ISCSIreadAlliScsiInitiator initiator = initiatorIter.next();
            if(isObjectPath)
            {
                iter.add(bi.generateObjectPath(objectName, initiator, port));
            }
            else
            {
                iter.add(bi.generateInstance(objectName, propertyList, initiator, port));
            }
        }
    }
    
    private void processTargets(CIMObjectPath objectName, CustomCloseableIterator<?> iter, boolean isObjectPath, RMIObjectMapping device, FCPort port, String[] propertyList, BaseInstrumentation bi) throws Exception
    {
        // A port without an ISCSITargetPort record is logged at INFO and returns without error.
        // Initiator objects already added for that port therefore remain in the result.
        ISCSITargetPort iSCSI = ISCSITargetPort.find(device.getRMIObject(), port.getPort());
        if(null == iSCSI)
        {
            mLogger.log(Level.INFO,"No iSCSI Targets for port {0}", port.getPort());
            return;
        }
        // Each target on the port yields one object, built by bi from the target and the port.
        for(ISCSITargetPort.ISCSITarget target : iSCSI.getTargets())
        {
            if(isObjectPath)
            {
                iter.add( bi.generateObjectPath(objectName, target, port));
            }
            else
            {
                iter.add(bi.generateInstance(objectName, propertyList, target, port));
            }
        }
    }
    
    /**
     * Reference query: passes this as bi, so the helpers add association objects rather than
     * endpoint objects.
     */
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
        String filterQuery, boolean continueOnError, boolean isObjectPath)
            throws WBEMException
    {
        try
        {
            if(null != assocName)
            {
                if ("HITACHI_HostedStorageProcessorSystemiSCSIProtocolEndpoint".equalsIgnoreCase(assocName.getObjectName()))
                {
                    if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Antecedent")))
                    {
                        if(getReference1Instrumentation().instanceExists(objectName))
                            getDependentObjects( objectName, isObjectPath, propertyList, iter, this);
                    }
                    else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && 
                            ( null == role || role.equalsIgnoreCase("Dependent")))
                    {
                        if(getReference2Instrumentation().instanceExists(objectName))
                            getAntecedentObjects( objectName, isObjectPath, propertyList, iter, this);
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
            // done() is in finally, so it also runs after a catch block has closed the iterator.
            if (iter != null)
            {
                iter.done();
            }
        }
    }

}
