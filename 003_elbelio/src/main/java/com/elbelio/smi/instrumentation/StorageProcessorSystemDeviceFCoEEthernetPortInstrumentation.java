/*
 * Answers CIM association requests linking storage processor systems (group end) to FCoE Ethernet
 * ports (part end). FCoE entries are read as a LinkedList through a CommonClassAsList callback and
 * drained with poll(). From the system side, entries are filtered by the controller ID at the end
 * of the Name key. From the port side, the controller from SystemName and the port number from
 * DeviceID locate a single entry. Each method calls done() on success. On failure it attaches the
 * exception to the iterator, closes it and rethrows, wrapping any non-WBEM error as
 * CIM_ERR_FAILED.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCoE;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation extends BaseAssocInstrumentation
{
    /**
     * Registers the association class with its group end (role GroupComponent) and part end (role
     * PartComponent), each paired with the instrumentation looked up by class name.
     */
    protected StorageProcessorSystemDeviceFCoEEthernetPortInstrumentation()
    {
        super("HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort", "HITACHI_StorageProcessorSystem",
			  "GroupComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
			  "HITACHI_FCoEEthernetPort", "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.FCoEEthernetPortInstrumentation"));
    }

	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#assocEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, String, String, String[], String, String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                               String resultClass, String role, String resultRole, String[] propertyList,
                               String filterQueryLanguage, String filterQuery, boolean continueOnError,
                               boolean isObjectPath)
                                                    throws WBEMException
	{
		try
		{
			// Any other or null association name produces an empty but completed result.
			if ((null != assocName) && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					((null == role) || role.equalsIgnoreCase("GroupComponent")) &&
					((null == resultRole) || resultRole.equalsIgnoreCase("PartComponent")))
				{
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if ((null != cpName) && (null != cpName.getValue()))
						{
							// This uses the one-argument getEndString. A null or non-numeric
							// result makes Short.valueOf throw, which the outer handler reports as
							// CIM_ERR_FAILED; the Fibre Channel version quietly returns nothing in
							// that case.
							String ctrID = ProviderLibs.getEndString((String)cpName.getValue());
							try
							{
								Short sCtrID = Short.valueOf(ctrID);
								CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
								// The list is requested already restricted to this controller, yet
								// each entry is checked again below before it is added.
								FCoE.getFCoEs(device.getRMIObject(), callback, sCtrID, (short)-1);
								LinkedList<FCoE> fcoeList = callback.getReturnValue();
								callback = null;
								
								FCoE fcoe;
								// poll() empties the list as it goes, so the list can be read only
								// once.
								while (null != (fcoe = fcoeList.poll()))
								{
									if (sCtrID.shortValue() == fcoe.getCtrlIDAsShort())
									{
										if (isObjectPath)
										{
											iter.add(getReference2Instrumentation().generateObjectPath(objectName, fcoe));
										}
										else
										{
											iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, fcoe));
										}
									}
								}
							}
							catch(Throwable th)
							{
								// Rethrowing sends the error to the outer handlers, which close
								// the iterator.
								throw th;
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						 ((null == role) || role.equalsIgnoreCase("PartComponent")) &&
						 ((null == resultRole) || resultRole.equalsIgnoreCase("GroupComponent")) &&
						 (getReference2Instrumentation().instanceExists(objectName)))
				{
					// Walking from the port end: the port number comes from the DeviceID key and
					// the controller from the end of SystemName.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
					String portVal = (String)cpDevID.getValue();

					CIMProperty<?> cpSysName = objectName.getKey("SystemName");
					String ctrID = ProviderLibs.getEndString((String)cpSysName.getValue());
					
					// Both values must parse as shorts; for example, SystemName ending in "2" with
					// DeviceID "5" looks up port 5 on controller 2, and "5a" fails the request
					// with CIM_ERR_FAILED.
					FCoE fcoe = FCoE.find(Short.parseShort(ctrID), Short.parseShort(portVal), device.getRMIObject());
					// A path is built from the FCoE entry itself, while a full instance needs the
					// controller's CHAInfo; failures while building the instance add nothing and
					// are not reported.
					if (isObjectPath)
					{
						iter.add(getReference1Instrumentation().generateObjectPath(objectName, fcoe));
					}
					else
					{
						try
						{
							CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID), device.getRMIObject());
							iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));							
						}
						catch(Throwable th)
						{
						}
					}
				}
			}

			if (null != iter)
			{
				iter.done();
			}
		}
		catch(WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
		catch(Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

    @Override
    public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError,
        boolean isObjectPath, Hashtable<String, Object> expectedValues,
        ReferenceInfo refInfo) throws WBEMException
    {
        // Produces one association for every FCoE entry on every managed device, with no
        // controller or port filter and no port-type check.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
                FCoE.getFCoEs(device.getRMIObject(), callback, null, null);
                LinkedList<FCoE> fcoeList = callback.getReturnValue();
                callback = null;

                FCoE fcoe;
                while (null != (fcoe = fcoeList.poll()))
                {
                    CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().
                            generateObjectPath(op, fcoe);
                    CIMObjectPath opFCoEPort = getReference2Instrumentation().
                            generateObjectPath(op, fcoe);

                    if (isObjectPath)
                    {
                        iter.add(generateObjectPath(op, opStorageProcessorSystem, opFCoEPort));
                    }
                    else
                    {
                        iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opFCoEPort));
                    }
                }
            }

            // Here done() sits inside the try, so an exception is never followed by done().
            if (null != iter)
            {
                iter.done();
            }
        }
        catch(WBEMException we)
        {
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
        catch(Throwable th)
        {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
            if (null != iter)
            {
                iter.setException(we);
                iter.close();
            }

            throw we;
        }
    }
	
	/**
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#refEnumerate(CustomCloseableIterator, CIMObjectPath, CIMObjectPath, String, String[], String, String, boolean, boolean)
	 */
	@Override
	public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName, String role,
							String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError,
							boolean isObjectPath)
																							throws WBEMException
	{
		// Returns association objects rather than far-end objects, and filters only on role.
		try
		{
			if ((null != assocName) && "HITACHI_StorageProcessorSystemDeviceFCoEEthernetPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					((null == role) || role.equalsIgnoreCase("GroupComponent")))
				{
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if ((null != cpName) && (null != cpName.getValue()))
						{
							String ctrID = ProviderLibs.getEndString((String)cpName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if (null != ctrID)
							{
								try
								{
									// Copies the request path with the class name fixed, so the
									// reference uses the exact class name even when the request
									// matched only case-insensitively.
									CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
										objectName.getPort(), objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
										objectName.getKeys(), objectName.getXmlSchemaName());

									// Unlike assocEnumerate, a non-numeric suffix reaches the
									// outer handler through the rethrow below and fails the
									// request.
									short sCtrID = Short.parseShort(ctrID);

									CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
                                    // The list is fetched for this controller only, with no port
                                    // filter.
                                    FCoE.getFCoEs(device.getRMIObject(), callback, sCtrID, null);
									LinkedList<FCoE> portList = callback.getReturnValue();
                                    callback = null;
									
									FCoE fcoe;
									while (null != (fcoe = portList.poll()))
									{
										if (sCtrID == fcoe.getCtrlIDAsShort())
										{
											CIMObjectPath opFCoE = getReference2Instrumentation().generateObjectPath(objectName, fcoe);
                                            
											if (isObjectPath)
											{
												iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCoE));
											}
											else
											{
												iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCoE));
											}
										}
									}
								}
								catch(Throwable th)
								{
									throw th;
								}
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						 ((null == role) || role.equalsIgnoreCase("PartComponent")) &&
						 (getReference2Instrumentation().instanceExists(objectName)))
				{
					// This branch requires that the port instance exists before it looks the port
					// up.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");

					CIMProperty<?> cpDevID = objectName.getKey("DeviceID");
					String portVal = (String)cpDevID.getValue();

					CIMProperty<?> cpSysName = objectName.getKey("SystemName");
					String ctrID = ProviderLibs.getEndString((String)cpSysName.getValue());
					
					FCoE fcoe = FCoE.find(Short.parseShort(ctrID), Short.parseShort(portVal), device.getRMIObject());
					// If no entry matches the controller and port pair, nothing is added and the
					// request still completes.
					if (null != fcoe)
					{
						CIMObjectPath opFCoE = getReference2Instrumentation().generateObjectPath(objectName, fcoe);
						CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(objectName, fcoe);

						if (isObjectPath)
						{
							iter.add(generateObjectPath(objectName, opStorageProcessorSystem, opFCoE));
						}
						else
						{
							iter.add(generateInstance(objectName, propertyList, opStorageProcessorSystem, opFCoE));
						}
					}
				}
			}

			if (null != iter)
			{
				iter.done();
			}
		}
		catch(WBEMException we)
		{
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
		catch(Throwable th)
		{
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
