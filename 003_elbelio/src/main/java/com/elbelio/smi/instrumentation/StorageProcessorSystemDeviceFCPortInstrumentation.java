/*
 * Answers CIM association requests linking storage processor systems (group end) to open Fibre
 * Channel ports (part end) on every managed device. Each request method writes results into the
 * caller's CustomCloseableIterator. It calls done() when it finishes normally. On failure it sets
 * the exception on the iterator, closes it and rethrows. From the system side, the controller ID
 * is taken from the system's Name key and ports are selected by matching getControlID(). From the
 * port side, the SystemName and DeviceID keys identify the owning controller or port. enumerate
 * pairs both ends from each port object alone.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CHAInfo;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.CloseableAddableIterator;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

public class StorageProcessorSystemDeviceFCPortInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Registers the association class and its two ends, each with its role and the instrumentation
	 * looked up by class name; the references below build paths and instances through those
	 * instrumentations.
	 */
	protected StorageProcessorSystemDeviceFCPortInstrumentation()
	{
		super("HITACHI_StorageProcessorSystemDeviceFCPort", "HITACHI_StorageProcessorSystem",
				"GroupComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageProcessorSystemInstrumentation"),
				"HITACHI_FCPort", "PartComponent", getInstrumentationInstance("com.elbelio.smi.instrumentation.FCPortInstrumentation"));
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
		// Any WBEMException is passed on unchanged, and any other Throwable is wrapped as
		// CIM_ERR_FAILED; in both cases the iterator is closed with the exception attached first.
		try
		{
			// A null or different association name adds nothing, but the iterator is still marked
			// done below.
			if ((null != assocName) && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				// Walking from the system end; a null role or resultRole accepts any role, and the
				// names are compared ignoring case.
				if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()) &&
					((null == role) || role.equalsIgnoreCase("GroupComponent")) &&
					((null == resultRole) || resultRole.equalsIgnoreCase("PartComponent")))
				{
					// Systems that do not exist yield an empty result rather than an error.
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "Name");
						CIMProperty<?> cpName = objectName.getKey("Name");
						if ((null != cpName) && (null != cpName.getValue()))
						{
							// The tail that getEndString returns from the Name key is the
							// controller ID that ports are matched against.
							String ctrID = ProviderLibs.getEndString((String)cpName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
							if (null != ctrID)
							{
								try
								{
									// A suffix that is not a valid short, such as "A", is caught
									// by the empty handler below, so the request ends with no
									// entries instead of an error.
									short sCtrID = Short.parseShort(ctrID);

									ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
									// Fetches every port of the device; the flags pass whether
									// only paths are wanted and whether a non-empty property list
									// was supplied.
									FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null != propertyList && 0 != propertyList.length), null, null);
									CloseableAddableIterator<FCPort> portList = callback.getWrappedCloseableAddableIter();

									while (portList.hasNext())
									{
										FCPort port = portList.next();
										// For example, with sCtrID 3 only OPEN ports whose
										// getControlID() is 3 are added, as paths or as full
										// instances of the port class.
										if (port.isRequestedType(FCPort.PortTypeRequested.OPEN) && (sCtrID == port.getControlID()))
										{
											if (isObjectPath)
											{
												iter.add(getReference2Instrumentation().generateObjectPath(objectName, port));
											}
											else
											{
												iter.add(getReference2Instrumentation().generateInstance(objectName, propertyList, port));
											}
										}
									}
								}
								catch(NumberFormatException th)
								{
								}
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						 ((null == role) || role.equalsIgnoreCase("PartComponent")) &&
						 ((null == resultRole) || resultRole.equalsIgnoreCase("GroupComponent")) &&
						 (getReference2Instrumentation().instanceExists(objectName)))
				{
					// Walking from the port end, the owning system is found from the controller ID
					// at the end of the SystemName key.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					CIMProperty<?> cpSysName = objectName.getKey("SystemName");
					if ((null != cpSysName) && (null != cpSysName.getValue()))
					{
						String ctrID = ProviderLibs.getEndString((String)cpSysName.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);
						// Unlike the other branch, a bad number here is not caught locally, so it
						// reaches the outer handler and fails the whole request with
						// CIM_ERR_FAILED.
						CHAInfo chaInfo = CHAInfo.find(Integer.parseInt(ctrID), device.getRMIObject());
						if (isObjectPath)
						{
							iter.add(getReference1Instrumentation().generateObjectPath(objectName, chaInfo));
						}
						else
						{
							try
							{
								iter.add(getReference1Instrumentation().generateInstance(objectName, propertyList, chaInfo));
							}
							catch(Throwable th)
							{
							}
						}
					}
				}
			}

			// Reached only when nothing was thrown, so done() and setException() are never both
			// called on one iterator.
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
			// The cause's toString() becomes the error message, and the cause is kept for the
			// caller.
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
        // Lists every association on all managed devices, one per OPEN port, with no system or
        // port to start from.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
        {
            for (RMIObjectMapping device : devices)
            {
                ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
                FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null != propertyList && 0 != propertyList.length), null, null);

                CloseableAddableIterator<FCPort> portList = callback.getWrappedCloseableAddableIter();

                while (portList.hasNext())
                {
                    FCPort port = portList.next();
                    if (port.isRequestedType(FCPort.PortTypeRequested.OPEN))
                    {
                        // Both references are built from the same port object, so the pair never
                        // needs a separate lookup of the system.
                        CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(op, port);
                        CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(op, port);
                        
                        if (isObjectPath)
                        {
                            iter.add(generateObjectPath(op, opStorageProcessorSystem, opFCPort));
                        }
                        else
                        {
                            iter.add(generateInstance(op, propertyList, opStorageProcessorSystem, opFCPort));
                        }
                    }
                }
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
        
        // Done is signalled after the try, because both catch blocks always rethrow.
        if (null != iter)
        {
            iter.done();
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
		// Unlike assocEnumerate, which returns the far-end objects, this returns the association
		// objects themselves and considers only role, not resultRole.
		try
		{
			if ((null != assocName) && "HITACHI_StorageProcessorSystemDeviceFCPort".equalsIgnoreCase(assocName.getObjectName()))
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
									// reference carries the exact class name even when the request
									// matched only case-insensitively.
									CIMObjectPath opStorageProcessorSystem = new CIMObjectPath(objectName.getScheme(), objectName.getHost(),
										objectName.getPort(), objectName.getNamespace(), "HITACHI_StorageProcessorSystem",
										objectName.getKeys(), objectName.getXmlSchemaName());

									short sCtrID = Short.parseShort(ctrID);

									ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
									FCPort.getFCPorts(device.getRMIObject(), callback, isObjectPath, (null != propertyList && 0 != propertyList.length), null, null);
									CloseableAddableIterator<FCPort> portList = callback.getWrappedCloseableAddableIter();

									while (portList.hasNext())
									{
										FCPort port = portList.next();
										// Same selection as in assocEnumerate: OPEN ports whose
										// control ID equals the parsed controller ID.
										if (port.isRequestedType(FCPort.PortTypeRequested.OPEN) && (sCtrID == port.getControlID()))
										{
											CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(objectName, port);

											if (isObjectPath)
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
								catch(NumberFormatException th)
								{
								}
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()) &&
						 ((null == role) || role.equalsIgnoreCase("PartComponent")))
				{
					// This branch does not check instanceExists; a DeviceID with no matching OPEN
					// port makes find return null, and nothing is added.
					RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName, "SystemName");
					String deviceIDKeyVal = (String)objectName.getKey("DeviceID").getValue();

					FCPort port = FCPort.find(deviceIDKeyVal, FCPort.PortTypeRequested.OPEN, device.getRMIObject());
					if (null != port)
					{
						CIMObjectPath opFCPort = getReference2Instrumentation().generateObjectPath(objectName, port);
						// The system reference is derived from the port, not from the request
						// path.
						CIMObjectPath opStorageProcessorSystem = getReference1Instrumentation().generateObjectPath(objectName, port);

						if (isObjectPath)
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
