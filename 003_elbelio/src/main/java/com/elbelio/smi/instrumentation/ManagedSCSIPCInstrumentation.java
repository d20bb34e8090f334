/*
 * Serves the association between a controller configuration service and the SCSI protocol
 * controllers of its storage system, with the service under the Antecedent role and each
 * controller under Dependent. assocEnumerate and refEnumerate can start from either end. From a
 * service they hand the work to the controller instrumentation's enumerate, filtered on
 * ElementName. From a controller they map its SystemName key to a managed device and emit a single
 * result built from that device. enumerate walks every managed device the same way, and
 * getInstance checks that both keys of a requested association name the same storage system.
 * Methods that take an iterator either finish it themselves or leave that to the enumerate they
 * hand off to; on failure they record the exception on the iterator, close it and rethrow.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class ManagedSCSIPCInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Sets up the two reference ends: first the service class under Antecedent, then the
     * controller class under Dependent. Each end gets the instrumentation looked up by its fully
     * qualified class name, and the methods below reach them through the getReference1 and
     * getReference2 accessors.
     */
    protected ManagedSCSIPCInstrumentation()
    {
        super("HITACHI_ManagedSCSIPC",
              "HITACHI_ControllerConfigurationService", "Antecedent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.ControllerConfigurationServiceInstrumentation"),
              "HITACHI_SCSIProtocolController", "Dependent",
              getInstrumentationInstance("com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"));
    }

    public void assocEnumerate(CustomCloseableIterator<?> iter,
                               CIMObjectPath assocName,
                               CIMObjectPath objectName,
                               String resultClass,
                               String role,
                               String resultRole,
                               String[] propertyList,
                               String filterQueryLanguage,
                               String filterQuery,
                               boolean continueOnError,
                               boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            // Stays true unless the work is handed to the controller enumerate, which is then left
            // to finish the iterator. An unknown association name, a role that does not match or a
            // missing instance leaves it true, so the caller gets an empty, finished result.
            boolean needToCloseIter = true;
            if(null != assocName && "HITACHI_ManagedSCSIPC".equalsIgnoreCase(assocName.getObjectName()))
            {
                // Service end: the role, when given, must be Antecedent and the result role
                // Dependent. Both are compared without case, and null accepts either.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())) &&
                        (null == resultRole || resultRole.equalsIgnoreCase(getReference2PropertyName())))
                {
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        // Filter to the list of SCSIProtocol Controllers based on SystemName
                        CIMProperty<?> cpSysName = objectName.getKey("SystemName");
                        // Controllers match when their ElementName equals the value of the service
                        // path's SystemName key. A service path without that key makes getValue
                        // throw a NullPointerException, which the Throwable handler turns into
                        // CIM_ERR_FAILED.
                        Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                        expectedVals.put("ElementName", cpSysName.getValue());
                        // Enumerate the SCSIProtocolControllers for the device,
                        // passing up the chain the CCSIntance Object Path
                        getReference2Instrumentation().enumerate(iter, objectName, propertyList, filterQueryLanguage, filterQuery,
                                                                 continueOnError, isObjectPath, expectedVals, null);
                        needToCloseIter = false;
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())) &&
                        (null == resultRole || resultRole.equalsIgnoreCase(getReference1PropertyName())))
                {
                    // Controller end: a controller that does not exist gives an empty result, not
                    // an error.
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {
                        // The controller's SystemName key picks the managed device, and its RMI
                        // object lets the service instrumentation build the single service on the
                        // other end. isObjectPath chooses between a bare path and a full instance
                        // with the requested properties.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        if(isObjectPath)
                        {
                            iter.add(getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject()));
                        }
                        else
                        {
                            iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, device.getRMIObject()));
                        }
                        needToCloseIter = true;
                    }
                }
            }
            if(null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            // The failure is left on the iterator and the iterator is closed before the same
            // exception is rethrown to the caller.
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            // Any other error, such as a NullPointerException from a missing key, is wrapped as
            // CIM_ERR_FAILED with the original as cause and then handled like a WBEMException.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }

    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                          String filterQueryLanguage, String filterQuery, boolean continueOnError,
                          boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
        throws WBEMException
    {
        // Builds every association by walking all managed devices. For each device, the service
        // path comes from the service instrumentation, and the controllers are enumerated with a
        // filter on ElementName equal to the device's storage system name.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            // The controller enumerations for all devices write into this single wrapper around
            // the caller's iterator rather than into iter directly.
            PassthruIterator<?> deviceIter = new PassthruIterator(iter);
            for (RMIObjectMapping device : devices)  // for each device...
            {
                // Get the back chain of where the enumerate call was invoked. Reminder: CCS---Device---SCSIPC
                CIMObjectPath ccsOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                // A key-less path of the controller class, in the request's scheme, host, port and
                // namespace, that names the class to enumerate.
                CIMObjectPath scsipcOP = new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), getReference2ClassName(),
                        null);
                // Bundles the service path, both role names, the caller's property list and output
                // form, and this instrumentation. The controller enumeration below is asked only
                // for object paths, with an empty property list and no query, so these caller
                // settings reach it only through this bundle.
                ReferenceInfo newRefInfo = new ReferenceInfo(ccsOP, null, getReference1PropertyName(), getReference2PropertyName(),
                        propertyList, isObjectPath, this);

                // Filter to the list of SCSIProtocol Controllers based on SystemName
                Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                expectedVals.put("ElementName", device.getStorageSystemName());
                getReference2Instrumentation().enumerate(deviceIter, scsipcOP, new String[0], null, null,
                        continueOnError, true, expectedVals, newRefInfo);
            }
        }
        catch (WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch (Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        finally
        {
            // Finishes the caller's iterator if nothing has marked it done yet, which also covers
            // a system with no managed devices.
            if (null != iter && !iter.isDone())
            {
                iter.done();
            }
        }
    }

    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
    {
        try
        {
            // get the constituent Object Paths in the Managed SCSI Protocol Controller
            String ccsPropName = getReference1PropertyName();
            // Each key value of the requested association path is itself an object path. A missing
            // key leaves it null, and the request ends in CIM_ERR_NOT_FOUND.
            CIMObjectPath ccsOP = (null != op.getKey(ccsPropName)) ? (CIMObjectPath) op.getKey(ccsPropName).getValue() : null;
            String scsipcPropName = getReference2PropertyName();
            CIMObjectPath scsipcOP = (null != op.getKey(scsipcPropName)) ? (CIMObjectPath) op.getKey(scsipcPropName).getValue() : null;
            if(null != scsipcOP && null != ccsOP)
            {
                String ccsSysName =
                           (null != ccsOP.getKey("SystemName") && null != ccsOP.getKey("SystemName").getValue())
                                ? (String) ccsOP.getKey("SystemName").getValue() : null;
                String scsipcSysName =
                            (null != scsipcOP.getKey("SystemName") && null != scsipcOP.getKey("SystemName").getValue())
                                ? (String) scsipcOP.getKey("SystemName").getValue() : null;
                // The controller's SystemName is cut by ProviderLibs.getAllButEndString at the ID
                // separator character, and the result must equal the service's SystemName.
                String scsiPCSSName = ProviderLibs.getAllButEndString(scsipcSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                // Verify that the Object Paths map to the same Storage System.
                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(ccsOP, "SystemName");
                // The service's SystemName must also equal the storage system name of the device
                // it maps to. Any null or mismatch falls through to CIM_ERR_NOT_FOUND.
                if(null != ccsSysName && null != scsiPCSSName && ccsSysName.equals(scsiPCSSName) && ccsSysName.equals(device.getStorageSystemName()))
                {
                    // Any WBEMException in this block, whether from the controller lookup or from
                    // building the paths and the instance, is swallowed and reported as
                    // CIM_ERR_NOT_FOUND below.
                    try
                    {
                        // verify that each constituent instance exists by attempting to retrieve them.
                        CIMInstance ci = getReference2Instrumentation().getInstance(scsipcOP, new String[0]);
                        // The controller path is replaced by the one the fetched instance reports,
                        // and the service path is regenerated from the device. The built
                        // association therefore carries the provider's paths, not the copies sent
                        // by the client.
                        scsipcOP = ci.getObjectPath();
                        ccsOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                        return generateInstance(op, propertyList, ccsOP, scsipcOP);
                    }
                    catch(WBEMException we)
                    {
                        // fall through to would not find the requested instance below
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            throw we;
        }
        catch(Throwable th)
        {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(),
                                    null, th);
        }
        // Reached whenever no association was built: missing keys, differing system names, or a
        // failed controller lookup.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }

    public void refEnumerate(CustomCloseableIterator<?> iter,
                             CIMObjectPath assocName,
                             CIMObjectPath objectName,
                             String role,
                             String[] propertyList,
                             String filterQueryLanguage,
                             String filterQuery,
                             boolean continueOnError,
                             boolean isObjectPath)
        throws WBEMException
    {
        try
        {
            // Same iterator rule as in assocEnumerate: false only when the controller enumerate
            // takes over.
            boolean needToCloseIter = true;
            if(null != assocName && "HITACHI_ManagedSCSIPC".equalsIgnoreCase(assocName.getObjectName()))
            {
                // Only the role is checked because references take no result role. From the
                // service end this yields every association to that system's controllers.
                if(objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) && (null == role || role.equalsIgnoreCase(getReference1PropertyName())))
                                        // objectPath is the CCS Object Path
                {
                    if(getReference1Instrumentation().instanceExists(objectName))
                    {
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        // The key-less controller class path names what to enumerate. The service
                        // path is rebuilt under the first reference's class name, keeping the
                        // request's keys and XML schema name, so a subclass name in the request
                        // does not reach the results.
                        CIMObjectPath scsipcOP = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                objectName.getNamespace(), getReference2ClassName(), null, objectName.getXmlSchemaName());
                        CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                objectName.getNamespace(), getReference1ClassName(), objectName.getKeys(), objectName.getXmlSchemaName());
                        ReferenceInfo newRefInfo = new ReferenceInfo(opObjectName, null, getReference1PropertyName(), getReference2PropertyName(),
                                propertyList, isObjectPath, this);
                        // Filter to the list of SCSIProtocol Controllers based on SystemName
                        Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                        // Unlike assocEnumerate, which filters on the request's SystemName key
                        // value, this filter uses the storage system name of the mapped device.
                        expectedVals.put("ElementName", device.getStorageSystemName());
                        // Enumerate the SCSIProtocolControllers for the device,
                        // passing up the chain the CCSIntance Object Path
                        getReference2Instrumentation().enumerate(iter, scsipcOP, new String[0], null, null, continueOnError, true, expectedVals, newRefInfo);
                        needToCloseIter = false;
                    }
                }
                else if(objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) && (null == role || role.equalsIgnoreCase(getReference2PropertyName())))
                {
                    if(getReference2Instrumentation().instanceExists(objectName))
                    {
                        // From the controller end, the device behind its SystemName supplies the
                        // single service path. Exactly one association is emitted, as a path or an
                        // instance, built by this class from that service path and the renamed
                        // controller path.
                        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
                        CIMObjectPath ccsOP = getReference1Instrumentation().generateObjectPath(objectName, device.getRMIObject());
                        // make sure that the class name in the converted object path returned is the class name requested (in the case of a subclass of this class)
                        CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                                objectName.getNamespace(), getReference2ClassName(), objectName.getKeys(), objectName.getXmlSchemaName());
                        if(isObjectPath)
                        {
                            iter.add(generateObjectPath(objectName, ccsOP, opObjectName));
                        }
                        else
                        {
                            iter.add(generateInstance(objectName, propertyList, ccsOP, opObjectName));
                        }
                        needToCloseIter = true;
                    }
                }
            }
            if(null != iter && needToCloseIter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter)
            {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
    }
}
