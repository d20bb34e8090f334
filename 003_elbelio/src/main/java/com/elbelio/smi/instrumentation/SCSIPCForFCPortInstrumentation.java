/*
 * Serves the association between SCSI protocol controllers (the Antecedent reference) and FC ports
 * (the Dependent reference) by delegating to the two endpoint instrumentations. Controllers and
 * ports are matched through a port ID: a port's PortNumber, written as a decimal string, is
 * compared with a controller's PortID. A controller-side request derives that ID from the
 * controller's DeviceID key instead. The system is matched through the SystemName key, which
 * becomes ElementName for controllers and SystemName for ports. Every public entry point ends by
 * either finishing the caller's iterator, handing it to a delegate, or storing an exception on it
 * and closing it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class SCSIPCForFCPortInstrumentation
	extends BaseAssocInstrumentation
{
	protected SCSIPCForFCPortInstrumentation()
	{
		super(
			"HITACHI_SCSIPCForFCPort",
			"HITACHI_SCSIProtocolController",
			"Antecedent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.SCSIProtocolControllerInstrumentation"),
			"HITACHI_FCPort",
			"Dependent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.FCPortInstrumentation"));
	}

	/**
	 * Walks one hop from the given object: a controller path yields its FC ports and a port path
	 * yields its controllers, with results streamed into iter by the other endpoint's enumerate. A
	 * request whose association name, class, role or resultRole matches neither direction produces
	 * an empty, finished result.
	 */
	@Override
	public void assocEnumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath assocName,
		CIMObjectPath objectName,
		String resultClass,
		String role,
		String resultRole,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		final boolean shouldTestInst)
		throws WBEMException
	{
		try
		{
			// Stays true unless a delegate enumerate receives iter, so that every early exit still
			// marks the result as done.
			boolean needToCloseIter = true;
			String cnSCSIPC  = getReference1ClassName();
			String cnFCPort = getReference2ClassName();
			String pnSCSIPC  = getReference1PropertyName();
			String pnFCPort = getReference2PropertyName();

			if (null != assocName
				&& "HITACHI_SCSIPCForFCPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				// A null role or resultRole acts as a wildcard; otherwise, when starting from the
				// controller, role must name the controller side and resultRole the port side.
				if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)
					&& (null == role || role.equalsIgnoreCase(pnSCSIPC))
					&& (null == resultRole || resultRole.equalsIgnoreCase(pnFCPort)))
				{
					// When shouldTestInst is false, the controller's existence is not checked.
					if (!shouldTestInst
						|| getReference1Instrumentation().instanceExists(objectName))
					{
						CIMProperty<?> propDeviceID = objectName.getKey("DeviceID");

						if (null != propDeviceID)
						{
							// The port ID comes from the controller's DeviceID key via
							// getAllButEndString with the ID separator; an empty result means no
							// port can be matched, so nothing is queried.
							String portID = ProviderLibs.getAllButEndString(
								(String)propDeviceID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);

							if (portID.length() > 0)
							{
								Hashtable<String, Object> FCPortSearchProps =
									getReference2SearchProperties(objectName);
								FCPortSearchProps.put("PortID", portID);

								// The port query path reuses the controller path's location,
								// namespace and keys but names the FC port class; matching relies
								// on FCPortSearchProps.
								CIMObjectPath opFCPort = new CIMObjectPath(
									objectName.getScheme(), objectName.getHost(), objectName.getPort(),
									objectName.getNamespace(), cnFCPort, objectName.getKeys(),
									objectName.getXmlSchemaName());
								getReference2Instrumentation().enumerate(
									iter, opFCPort,
									propertyList,
									filterQueryLanguage, filterQuery,
									continueOnError,
									isObjectPath,
									FCPortSearchProps, null);
								needToCloseIter = false;
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(cnFCPort)
					&& (null == role || role.equalsIgnoreCase(pnFCPort))
					&& (null == resultRole || resultRole.equalsIgnoreCase(pnSCSIPC)))
				{
					// A failed lookup of the port is swallowed and treated like a missing port,
					// giving an empty result instead of an error.
					CIMInstance instFCPort = null;

					try
					{
						instFCPort = getReference2Instrumentation().getInstance(objectName, null);
					}
					catch (WBEMException we)
					{
						// Ignore exception
					}

					if (null != instFCPort)
					{
						// Use the PortNumber and other search properties for searching for elements
						UnsignedInteger16 portID = (UnsignedInteger16)
							instFCPort.getPropertyValue("PortNumber");

						if (null != portID)
						{
							Hashtable<String, Object> SCSIPCSearchProps =
								getReference1SearchProperties(objectName);
							// The numeric PortNumber is turned into a decimal string so it can be
							// compared with the controller PortID; for example, PortNumber 3 is
							// searched for as "3".
							SCSIPCSearchProps.put(
								"PortID",
								String.valueOf(portID.intValue()));
							CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
								objectName.getHost(),
								objectName.getPort(),
								objectName.getNamespace(),
								cnSCSIPC,
								objectName.getKeys(),
								objectName.getXmlSchemaName());

							getReference1Instrumentation().enumerate(iter, opSCSIPC,
								propertyList, filterQueryLanguage, filterQuery,
								continueOnError, isObjectPath, SCSIPCSearchProps, null);
							needToCloseIter = false;
						}
					}
				}
			}

			// Only reached without delegation, so the caller receives an empty, finished iterator.
			if (null != iter && needToCloseIter)
			{
				iter.done();
			}
		}
		catch (WBEMException we)
		{
			// Errors are stored on iter before it is closed and the exception is rethrown, so both
			// the consumer of the iterator and the direct caller observe the failure.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
		catch (Throwable th)
		{
			// Any non-WBEM failure, including runtime exceptions from the search-property
			// builders, is wrapped as CIM_ERR_FAILED with the original as its cause.
			WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Builds every association instance by joining all FC ports with their controllers.
	 * expectedValues and refInfo are not consulted.
	 */
	@Override
	public void enumerate(
		CustomCloseableIterator<?> iter,
		CIMObjectPath objectName,
		String[] propertyList,
		String filterQueryLanguage,
		String filterQuery,
		boolean continueOnError,
		boolean isObjectPath,
		Hashtable<String, Object> expectedValues,
		ReferenceInfo refInfo)
		throws WBEMException
	{
		try
		{
			// A private iterator collects full port instances (property list null, isObjectPath
			// false) because PortNumber must be read from each one.
			CustomCloseableIterator<CIMInstance> iterFCPorts = new CustomCloseableIterator<CIMInstance>();

			CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(),
				objectName.getHost(),
				objectName.getPort(),
				objectName.getNamespace(),
				getReference2ClassName(),
				objectName.getKeys(),
				objectName.getXmlSchemaName());

			getReference2Instrumentation().enumerate(iterFCPorts,
				opFCPort,
				null,
				filterQueryLanguage,
				filterQuery,
				continueOnError,
				false,
				null,
				null);

			CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
				objectName.getHost(),
				objectName.getPort(),
				objectName.getNamespace(),
				getReference1ClassName(),
				objectName.getKeys(),
				objectName.getXmlSchemaName());

			while (iterFCPorts.hasNext())
			{
				CIMInstance instFCPort = iterFCPorts.next();
				// Use the PortNumber and other search properties for searching for elements.
				UnsignedInteger16 portID = (UnsignedInteger16)
					instFCPort.getPropertyValue("PortNumber");

				// Ports without a PortNumber cannot be matched to any controller and are skipped.
				if (null == portID)
				{
					continue;
				}

				// The controller search is scoped by the SystemName key of the port's own path and
				// by the port's PortNumber.
				Hashtable<String, Object> expValues = getReference1SearchProperties(instFCPort.getObjectPath());
				expValues.put(
					"PortID",
					String.valueOf(portID.intValue()));
				CustomCloseableIterator<CIMObjectPath> iterSCSIPC = new CustomCloseableIterator<CIMObjectPath>();

				// Controllers are requested as object paths only, since just their references are
				// needed to build each association.
				getReference1Instrumentation().enumerate(iterSCSIPC, opSCSIPC,
					new String[0], null, null,
					continueOnError, true, expValues, null);

				while (iterSCSIPC.hasNext())
				{
					if (isObjectPath)
					{
						iter.add(
							(Object)generateObjectPath(objectName, iterSCSIPC.next(), instFCPort.getObjectPath()));
					}
					else
					{
						CIMInstance instAssoc = generateInstance(
							objectName,
							propertyList,
							iterSCSIPC.next(),
							instFCPort.getObjectPath());

						// Instances that generateInstance does not produce are left out, and the
						// rest are trimmed to propertyList before being added.
						if (null != instAssoc) 
						{
							iter.add(
								(CIMInstance)instAssoc.filterProperties(propertyList));
						}
					}
				}
			}

			if (null != iter)
			{
				iter.done();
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
			WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}

	/**
	 * Supplies one extra property for association instances: AccessPriority, typed uint16 and set
	 * to ProviderConstants.UINT16_ONE.
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties()
	{
		CIMProperty<?>[] props = new CIMProperty<?>[1];

		props[0] = new CIMProperty<UnsignedInteger16>(
			"AccessPriority",
			CIMDataType.UINT16_T,
			ProviderConstants.UINT16_ONE,
			false);

		return props;
	}

	/**
	 * Maps the path's SystemName key onto the controller's ElementName. Hashtable rejects null
	 * values, so a null path or a missing SystemName key makes put throw NullPointerException,
	 * which the enumerating methods report as CIM_ERR_FAILED.
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		String name = null != objectName
					&& null != objectName.getKey("SystemName")
					? (String)objectName.getKey("SystemName").getValue() : null;
		hTable.put("ElementName", name);

		return hTable;
	}

	/**
	 * Same lookup as the controller side, but stored under SystemName for FC port matching, and
	 * with the same null-value rule.
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(CIMObjectPath objectName)
	{
		Hashtable<String, Object> hTable = new Hashtable<String, Object>();

		String sysName = null != objectName
						&& null != objectName.getKey("SystemName")
						? (String)objectName.getKey("SystemName").getValue() : null;
		hTable.put("SystemName", sysName);

		return hTable;
	}

	/**
	 * Returns the association objects that reference the given controller or port. Unlike
	 * assocEnumerate, the other endpoint's enumerate receives a ReferenceInfo and builds the
	 * association objects itself. Only role is checked.
	 */
	@Override
	public void refEnumerate(
		CustomCloseableIterator<?> iter,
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
			boolean needToCloseIter = true;

			String cnSCSIPC  = getReference1ClassName();
			String cnFCPort = getReference2ClassName();
			String pnSCSIPC  = getReference1PropertyName();
			String pnFCPort = getReference2PropertyName();

			if (null != assocName && "HITACHI_SCSIPCForFCPort".equalsIgnoreCase(assocName.getObjectName()))
			{
				if (objectName.getObjectName().equalsIgnoreCase(cnSCSIPC)
					&& (null == role || role.equalsIgnoreCase(pnSCSIPC)))
				{
					// The existence check is unconditional here, unlike assocEnumerate where
					// shouldTestInst can skip it.
					if (getReference1Instrumentation().instanceExists(objectName))
					{
						CIMProperty<?> propDeviceID = objectName.getKey("DeviceID");

						if (null != propDeviceID)
						{
							String portID = ProviderLibs.getAllButEndString(
									(String)propDeviceID.getValue(), ProviderConstants.ID_SEPERATOR_AS_CHAR);

							if (portID.length() > 0)
							{
								Hashtable<String, Object> FCPortSearchProps =
									getReference2SearchProperties(objectName);
								FCPortSearchProps.put("PortID", portID);

								CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(),
									objectName.getPort(),
									objectName.getNamespace(),
									objectName.getObjectName(),
									objectName.getKeys(),
									objectName.getXmlSchemaName());

								// The port path carries no keys, so the port search is driven only
								// by FCPortSearchProps.
								CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(),
									objectName.getPort(),
									objectName.getNamespace(),
									cnFCPort,
									null,
									objectName.getXmlSchemaName());

								// The known controller path fills the first reference slot and the
								// port slot is left null for the delegate to fill. The caller's
								// propertyList and isObjectPath travel inside refInfo, while the
								// delegate itself is asked for bare object paths.
								ReferenceInfo refInfo = new ReferenceInfo(
									opSCSIPC, null, pnSCSIPC, pnFCPort, propertyList, isObjectPath, this);

								getReference2Instrumentation().enumerate(
									iter, opFCPort,
									new String[0], null, null,
									continueOnError, true,
									FCPortSearchProps, refInfo);
								needToCloseIter = false;
							}
						}
					}
				}
				else if (objectName.getObjectName().equalsIgnoreCase(cnFCPort)
					&& (null == role || role.equalsIgnoreCase(pnFCPort)))
				{
					CIMInstance instFCPort = null;

					try {
						instFCPort = getReference2Instrumentation().getInstance(objectName, null);
					} catch (WBEMException we) {
						// Ignore exception
					}

					if (null != instFCPort)
					{
						UnsignedInteger16 portID = (UnsignedInteger16)
							instFCPort.getPropertyValue("PortNumber"); 
						if (null != portID)
						{
							Hashtable<String, Object> SCSIPCSearchProps =
								getReference1SearchProperties(objectName);
							SCSIPCSearchProps.put(
								"PortID",
								String.valueOf(portID.intValue()));
							CIMObjectPath opSCSIPC = new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(),
									objectName.getPort(),
									objectName.getNamespace(),
									cnSCSIPC,
									null,
									objectName.getXmlSchemaName());

							CIMObjectPath opFCPort = new CIMObjectPath(objectName.getScheme(),
									objectName.getHost(),
									objectName.getPort(),
									objectName.getNamespace(),
									objectName.getObjectName(),
									objectName.getKeys(),
									objectName.getXmlSchemaName());

							// Mirror image of the controller branch: the known port path fills the
							// second reference slot and the controller slot is left null.
							ReferenceInfo refInfo = new ReferenceInfo(
								null, opFCPort, pnSCSIPC, pnFCPort, propertyList, isObjectPath, this);

							getReference1Instrumentation().enumerate(iter, opSCSIPC,
								new String[0], null, null, continueOnError, true,
								SCSIPCSearchProps, refInfo);
							needToCloseIter = false;
						}
					}
				}
			}

			if (null != iter && needToCloseIter)
			{
				iter.done();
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
			WBEMException we = new WBEMException(
				WBEMException.CIM_ERR_FAILED,
				th.toString(),
				null,
				th);

			// Only this method logs unexpected failures before wrapping them; WBEM exceptions are
			// passed on without logging.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);

			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}

			throw we;
		}
	}
}
