/*
 * Exposes each managed storage device as a CIM remote access point instance, with key values taken
 * from the device's cached mapping container. Both enumerate and getInstance find devices through
 * ProviderLibs by the SystemName key and then call generateInstance. That method calls
 * generateObjectPath to build the four keys, then adds fixed status values and a web URL built
 * from the request host. enumerate pushes its results into the caller's iterator or reference
 * info, and closes the iterator with the exception on failure or calls done on success.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Supports the SMI-S HITACHI_RemoteServiceAccessPoint Instrumentation.
 */
public class RemoteServiceAccessPointInstrumentation extends BaseInstrumentation {

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(CustomCloseableIterator<?> iter,
        CIMObjectPath op,
        String[] propertyList,
        String filterQueryLanguage,
        String filterQuery,
        boolean continueOnError,
        boolean isObjectPath,
        Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo) throws WBEMException {

        try {

            // Devices are matched on the SystemName key of the path and narrowed by expectedValues
            // when those are given.
            List<RMIObjectMapping> devices =
                ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

            String expValue = null;
            if(null != expectedValues) {
                // With expected values, exactly one device must match; zero or two throws, and the
                // catch below hands that error to the iterator.
                if(1 != devices.size())
                    throw new WBEMException("Found " + devices.size() +
                        " managed devices, expected 1: " + op);

                // Optional Name filter; when Name is absent, expValue stays null and every
                // generated instance passes the check below.
                expValue = (String)expectedValues.get("Name");
            }

            for(RMIObjectMapping device : devices) {

                CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());

                // Name holds the management console name, so an instance whose console name
                // differs from the expected one is skipped.
                if(null != expValue && !expValue.equals(ci.getPropertyValue("Name")))
                    continue;

                // When refInfo is given it receives only the object path, and isObjectPath is not
                // consulted.
                if(null != refInfo)
                    refInfo.addReference(iter, ci.getObjectPath());
                else {
                    if(isObjectPath)
                        iter.add(ci.getObjectPath());
                    else
                        iter.add(ci);
                }
            }
        }
        catch(WBEMException we) {
            // The exception is stored and the iterator closed so its consumer sees the failure,
            // then it is rethrown to the caller.
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }
        catch(Throwable th) {
            // Any other failure, such as a ClassCastException from the RMI object, is reported as
            // CIM_ERR_FAILED with the original as its cause.
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if(null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        }

        // Reached only when no exception was thrown, so done is never called after close.
        if(null != iter)
            iter.done();
    }

    /**
     * Creates a CIMInstance for this class from the specified RMI Object.
     *
     * @param op object path of the instance to be created
     * @param propertyList list of properties to be populated, can be null
     * @param o contains the RMI Object to be converted to a CIMInstance
     *
     * @return instance for the specified RMI Object
     * @throws Exception
     */
    @Override
    public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {

        // Runs the argument validation before the cast on the next line, so a wrong argument type
        // fails there first.
        CIMObjectPath retOP = generateObjectPath(op, o);

        RMIObjectCache rmiObj = (RMIObjectCache)o[0];

        String URL = "http://" + op.getHost()+":22015/DeviceManagerWebService/index.jsp";

        CIMProperty[] keys = retOP.getKeys();

        String sysName = rmiObj.getSMISMappingContainer().getStorageSystemName();

        // The first four entries rely on generateObjectPath's key order: Name, CreationClassName,
        // SystemCreationClassName, SystemName.
        CIMProperty[] props = {
            keys[0],
            keys[1],
            keys[2],
            keys[3],

            new CIMProperty("AccessInfo", CIMDataType.STRING_T, URL, false),
            new CIMProperty("InfoFormat", CIMDataType.UINT16_T, new UnsignedInteger16(200), false),
            new CIMProperty("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
            new CIMProperty("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
            new CIMProperty("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
            new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
                new UnsignedInteger16[] {ProviderConstants.UINT16_TWO}, false),
            new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] {"OK"}, false),
            new CIMProperty("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
            new CIMProperty("Caption", CIMDataType.STRING_T, sysName, false),
            new CIMProperty("Description", CIMDataType.STRING_T, sysName, false),
            new CIMProperty("ElementName", CIMDataType.STRING_T, sysName, false)
        };

        // All properties are built first and then trimmed to propertyList.
        return new CIMInstance(retOP, props).filterProperties(propertyList);
    }

    /**
     * Generates a CIMObjectPath for this class using the specified object path template
     * and the Management Console Object.
     *
     * @param op object path template
     * @param o contains the RMI Object for the subject of the CIMObjectPath
     *
     * @return a CIMObjectPath for this class using the specified object path and Management Console Object
     * @throws Exception
     */
    @Override
    public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception{

        ProviderLibs.validateVARArgs(new Class[] {RMIObjectCache.class}, o,
            "HITACHI_RemoteServiceAccessPoint");

        RMIObjectCache rmiObj = (RMIObjectCache)o[0];

        // The Name key is the management console name, so each device yields one instance.
        String key = rmiObj.getSMISMappingContainer().getMgtConsoleName();

        CIMProperty[] keys = {
            new CIMProperty("Name", CIMDataType.STRING_T, key, true),
            new CIMProperty("CreationClassName", CIMDataType.STRING_T,
                "HITACHI_RemoteServiceAccessPoint", true),
            new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T,
                "HITACHI_StorageSystem", true),
            new CIMProperty("SystemName", CIMDataType.STRING_T,
                rmiObj.getSMISMappingContainer().getStorageSystemName(), true)
        };

        // Scheme, host, port and namespace come from the template, while the class name and keys
        // are replaced.
        return new CIMObjectPath(
            op.getScheme(),
            op.getHost(),
            op.getPort(),
            op.getNamespace(),
            "HITACHI_RemoteServiceAccessPoint",
            keys);
    }

    /**
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

        // This lookup sits outside the try, so any exception it throws reaches the caller
        // unwrapped.
        RMIObjectMapping device =
            ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");

        try {

            CIMInstance ci = generateInstance(op, propertyList, device.getRMIObject());

            // A request whose keys differ from the generated ones, for example a Name other than
            // the console name, falls through to CIM_ERR_NOT_FOUND.
            if(op.equalsModelPath(ci.getObjectPath()))
                return ci;

        }
        catch(WBEMException we) {
            // Rethrown as is so its CIM error code is kept instead of becoming CIM_ERR_FAILED.
            throw we;
        }
        catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
        }

        // Reached only when the generated path does not match the requested one.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
    }
}
