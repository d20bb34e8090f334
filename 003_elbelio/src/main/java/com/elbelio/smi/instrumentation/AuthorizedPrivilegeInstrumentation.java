/*
 * Serves CIM HITACHI_AuthorizedPrivilege instances, one for each pairing of a Fibre Channel host
 * group or an iSCSI target with a host WWN. enumerate walks the managed devices. It feeds FC host
 * groups through CallbackHandler and iSCSI targets through RemoteiSCSINamesCallback into one
 * shared PassthruIterator. getInstance splits an InstanceID back into system, controller, port,
 * domain and WWN, then looks up the matching object. Both paths build their results through
 * generateObjectPath and generateInstance. As a cache listener, processIndicationFilter toggles
 * the subscription flags and registers with CacheUpdater, and the cacheItem callbacks turn host
 * group changes into creation or deletion indications for each WWN.
 */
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
import com.elbelio.smi.common.RemoteiSCSINamesCallback;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Each instance is keyed only by an InstanceID of the form
 * systemName.ctrlID.portID.hostGroupOrTargetID.hostWWN. Every other property is either a constant
 * or a copy of that ID.
 */
public class AuthorizedPrivilegeInstrumentation extends BaseInstrumentation implements CacheUpdateNotifier
{
	/*
	 * Constants
	 */
	// Constants for HITACHI_AuthorizedPrivilege
	public static final UnsignedInteger16[] CPV_ACTIVITIES = new UnsignedInteger16[] { ProviderConstants.UINT16_FIVE, ProviderConstants.UINT16_SIX };
	/**
	 * Every generated instance reports the privilege as granted, together with the fixed
	 * Activities array declared just above.
	 */
	public static final Boolean CPV_PRIVILEGEGRANTED = Boolean.TRUE;

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception
	{
		// The path is built first so the instance and its path share one InstanceID. o must match
		// one of the two argument shapes that generateObjectPath accepts.
		final CIMObjectPath retOP = generateObjectPath(op, o);
		final CIMProperty<?>[] keys = retOP.getKeys();
		// InstanceID is the only key, so keys[0] is always it. Caption, Description and
		// ElementName below all repeat its value.
		final String instID = ( String ) keys[0].getValue();
		final CIMProperty<?>[] props = { keys[0], new CIMProperty<Boolean>("PrivilegeGranted", CIMDataType.BOOLEAN_T, CPV_PRIVILEGEGRANTED, false),
				new CIMProperty<UnsignedInteger16[]>("Activities", CIMDataType.UINT16_ARRAY_T, CPV_ACTIVITIES, false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, instID, false), new CIMProperty<String>("Description", CIMDataType.STRING_T, instID, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, instID, false) };

		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	/**
	 * Receives each host group found for a device and adds one path, instance or reference per
	 * matching host WWN to the shared iterator.
	 */
	private class CallbackHandler<E extends PortandHostGroupInfo> extends IteratorCallbackIMPL<E>
	{
		/**
		 * A null value means no WWN filter, so every WWN of the group is emitted.
		 */
		String mExpWWN = null;

		protected CallbackHandler(CustomCloseableIterator<?> iter, boolean isObjectPath, ReferenceInfo refInfo,
				CIMObjectPath op, String[] propertyList, String expWWN)
		{
			super(iter, isObjectPath, refInfo, op, propertyList);
			mExpWWN = expWWN;
		}

		@Override
		public boolean returnItem(E item)
		{
			boolean ret = true;
			// Once the iterator has been closed, either by the consumer or by an error below, the
			// method returns false so the producer can tell that the stream has ended.
			if (!mIter.isClosed())
			{
				try
				{
					final PortandHostGroupInfo hostGroupInfo = item;
					// One group can hold several WWNs. For example, a group with WWNs a and b
					// yields two items with no filter, and only one item when mExpWWN is "A",
					// because the comparison ignores case.
					for (String hostWWN : hostGroupInfo.getHostWWNs())
					{
						// If the expected WWN is null or if we have a non-null WWN
						// then we want to make sure the actual WWN matches
						if (null == mExpWWN || mExpWWN.equalsIgnoreCase(hostWWN))
						{
							// When reference info is present, the request is an association call,
							// so references are added instead of paths or instances.
							if (null != mRefInfo)
							{
								mRefInfo.addReference(mIter, generateObjectPath(mOP, hostGroupInfo, hostWWN));
							}
							else
							{
								if (mIsObjectPath)
								{
									mIter.add(generateObjectPath(mOP, hostGroupInfo, hostWWN));
								}
								else
								{
									mIter.add(generateInstance(mOP, mPropertyList, hostGroupInfo, hostWWN));
								}
							}
						}
					}
				}
				catch (WBEMException we)
				{
					// The error is stored on the iterator and the iterator is closed, so the
					// consumer sees the exception and later calls take the false branch.
					mIter.setException(we);
					mIter.close();
				}
				catch (Throwable thrown)
				{
					// Any other failure is wrapped as CIM_ERR_FAILED so the iterator only ever
					// carries WBEMExceptions.
					final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null,
							thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else
			{
				ret = false;
			}

			return ret;
		}
	}

	/**
	 * For the iSCSI variant, the controller ID is derived from the port ID and serial number, and
	 * the system name comes from the device mapping. For example, system SYS, controller 1, port
	 * 3, target 0 and WWN w give "SYS.1.3.0.w".
	 */
	public static String createInstanceID(ISCSITargetPort.ISCSITarget target, String hostWWN) throws WBEMException
	{
		final short ctrlID = PortandHostGroupInfo.getCtrIDUsingPortID((short)target.getPortID(), target.getSerialNumber());
		final StringBuffer instID = new StringBuffer(RMIObjectMapping.getRMIObjectMapping(target.getSerialNumber()).getStorageSystemName());
		instID.append(".");
		instID.append(ctrlID);
		instID.append(".");
		instID.append(target.getPortID());
		instID.append(".");
		instID.append(target.getId());
		instID.append(".");
		instID.append(hostWWN);
		return instID.toString();
	}

	/**
	 * The FC variant reads every field from the host group, in the same dot-separated order that
	 * getInstance relies on when it splits an ID.
	 */
	public static String createInstanceID(PortandHostGroupInfo hostGroup, String hostWWN)
	{
		final StringBuffer instID = new StringBuffer(hostGroup.getSystemName());
		instID.append(".");
		instID.append(hostGroup.getCtrlID());
		instID.append(".");
		instID.append(hostGroup.getPortID());
		instID.append(".");
		instID.append(hostGroup.getHostgroupID());
		instID.append(".");
		instID.append(hostWWN);
		return instID.toString();
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj)
	{
		// Runs only while creation indications are subscribed.
		if (isListen4InstAdd())
		{ // If we are generating indications
			try
			{
				final IndicationHelper helper = new IndicationHelper(mHandle);
				final PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				// Copying the WWNs into a set removes duplicates, so each pairing gets at most one
				// indication.
				final Set<String> hostWWNs = new HashSet<String>(Arrays.asList(phgi.getHostWWNs()));
				processIndication(phgi, hostWWNs, helper, true);
			}
			catch (Throwable t)
			{
				// Failures are logged rather than thrown, so this cache callback never throws.
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a HITACHI_AuthorizedPrivilege added indication instance",
								t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj)
	{
		if (isListen4InstDel())
		{ // If we are generating indications
			try
			{
				final IndicationHelper helper = new IndicationHelper(mHandle);
				final PortandHostGroupInfo phgi = (PortandHostGroupInfo) pObj;
				final Set<String> hostWWNs = new HashSet<String>(Arrays.asList(phgi.getHostWWNs()));
				processIndication(phgi, hostWWNs, helper, false);
			}
			catch (Throwable t)
			{
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a HITACHI_AuthorizedPrivilege deleted indication instance",
								t);
			}
		}
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj)
	{
		// Uses the overall listening state rather than the modification flag. Changes are reported
		// as creation and deletion indications, one for each WWN.
		if (isListening())
		{
			try
			{
				// pObj holds the previous state. The current state is looked up fresh using the
				// previous object's serial number, system name, controller, port and host group
				// IDs.
				final PortandHostGroupInfo prevPHGI = (PortandHostGroupInfo) pObj;

				final PortandHostGroupInfo newPHGI = PortandHostGroupInfo.find(prevPHGI.getSerialNumber(), prevPHGI
						.getSystemName(), String.valueOf(prevPHGI.getCtrlID()), String.valueOf(prevPHGI.getPortID()),
						String.valueOf(prevPHGI.getHostgroupID()), null,false,null);
				if (null != newPHGI)
				{
					final IndicationHelper helper = new IndicationHelper(mHandle);
					Set<String> prevHostWWNs = new HashSet<String>(Arrays.asList(prevPHGI.getHostWWNs()));
					final Set<String> newHostWWNs = new HashSet<String>(Arrays.asList(newPHGI.getHostWWNs()));

					// Set difference, new minus previous. For example, previous {a,b} and new
					// {b,c} leave {c} here as an addition, and the reverse pass below leaves {a}
					// as a deletion.
					Set<String> tmp = new HashSet<String>(newHostWWNs);
					tmp.removeAll(prevHostWWNs);
					// If there is anything left in tmp, we have an add to process
					if (!tmp.isEmpty())
					{
						processIndication(newPHGI, tmp, helper, true);
					}

					// tmp is reused for the reverse difference, previous minus new.
					tmp.clear();
					tmp.addAll(prevHostWWNs);
					tmp.removeAll(newHostWWNs);
					// If there is anything left in tmp, we have a delete to process
					if (!tmp.isEmpty())
					{
						// Deletion indications are built from the current group object, combined
						// with each WWN that was removed from it.
						processIndication(newPHGI, tmp, helper, false);
					}

				}
				else
				{
					// When no current group is found, no indication is produced for this change.
					mLogger.log(Level.SEVERE, "Unable to find a PHGI {0}", prevPHGI);
				}
			}
			catch (Throwable t)
			{
				mLogger
						.log(
								Level.SEVERE,
								"Caught exception trying to generate a HITACHI_AuthorizedPrivilege modified indication instance",
								t);
			}
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException
	{
		try
		{
			// ProviderLibs selects the devices from the path and from any expected values.
			final List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op,
					"InstanceID", expectedValues, new String[] {
							"ElementName", "SystemName" });

			// First, lets collect the expected values if there are any (for use by the callback)
			String clientType = null;
			String hostID = null;
			String ctrID = null;
			String portID = null;
			String domainID = null;
			if (null != expectedValues)
			{
				// Expected values mean an association traversal, which must identify exactly one
				// device. Otherwise the call logs the problem and ends the iterator with no items.
				if (1 != devices.size())
				{
					mLogger
							.log(
									Level.SEVERE,
									"{0} called with parameters for an association call, no device info"
											+ "available. expValues: {1}, devices found: {2}", new Object[] {
											"HITACHI_StorageVolume", expectedValues,
											Integer.valueOf(devices.size()) });
					if (null != iter)
					{
						iter.done();
					}
					return;
				}
				// Save the CtrID, PortID, DomainID, ClientType and HostWWN
				ctrID = (String) expectedValues.get("CtrID");
				portID = (String) expectedValues.get("PortID");
				domainID = (String) expectedValues.get("DomainID");
				clientType = (String) expectedValues.get("ClientType");
				hostID = (String) expectedValues.get("HostWWN");
			}

			// The FC host groups and the iSCSI targets of each device are both fed through this
			// single wrapper around iter.
			final PassthruIterator<?> deviceIter = new PassthruIterator<Object>(iter);
			for (RMIObjectMapping device : devices)
			{
				getHostGroupInfo(device, deviceIter, isObjectPath, refInfo, op, propertyList, hostID, ctrID, portID,
						domainID, clientType, continueOnError);
				getISCSITargets(device, op, propertyList, deviceIter, isObjectPath, refInfo, hostID, ctrID, portID,
						domainID, clientType, continueOnError);

			}
		}
		catch (Throwable th)
		{
			// Any failure, including a WBEMException, is rewrapped as CIM_ERR_FAILED, stored on
			// iter, and rethrown to the caller.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		finally
		{
			// Marks the iterator done unless an error already closed it, so empty and normal
			// results both end the stream.
			if (null != iter)
			{
				if (!iter.isClosed())
				{
					iter.done();
				}
			}
		}
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException
	{
		// Get the device the caller is asking for
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			CIMProperty<?> cpInstanceID = op.getKey("InstanceID");
			String cvInstanceID = (null != cpInstanceID) ? ( String ) cpInstanceID.getValue() : null;
			if (null != cvInstanceID)
			{
				// The inverse of createInstanceID: index 0 is the system, 1 the controller, 2 the
				// port, 3 the host group or target ID, and 4 the WWN.
				final String[] instVals = PortandHostGroupInfo.parseInstanceID(cvInstanceID);
				final String systemName = instVals[0];
				// A system name that differs from the device's name falls through to NOT_FOUND.
				if (null != systemName && systemName.equals(device.getStorageSystemName()))
				{ // Were we passed the correct device
					final String ctrID = instVals[1];
					final String portID = instVals[2];
					final String domainID = instVals[3];
					final String hostWWN = instVals[4];

					final AbstractBaseCommonObject hostGrpObj = getHostGrpObj(device, portID, domainID, hostWWN, ctrID,
							systemName);
					if (null != hostGrpObj)
					{
						// hostGrpObj is either a PortandHostGroupInfo or an ISCSITarget, and
						// generateObjectPath accepts either one.
						return generateInstance(op, propertyList, hostGrpObj, hostWWN);
					}
				}
			}

		}
		catch (WBEMException we)
		{
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		// Since we got here, we didn't succeed
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws WBEMException
	{
		String instID = null;
		String hostWWN = null;

		// The FC shape is tried first. A mismatch raises IllegalArgumentException, and the iSCSI
		// shape is then tried. If that also fails, its exception reaches the caller.
		try
		{// Try parsing it as a port and host group
			// Get the port and host group information for the args
			ProviderLibs.validateVARArgs(new Class<?>[] { PortandHostGroupInfo.class, String.class }, o,
					"HITACHI_AuthorizedPrivilege");
			final PortandHostGroupInfo hostGroup = (PortandHostGroupInfo) o[0];
			hostWWN = (String) o[1];
			instID = createInstanceID(hostGroup, hostWWN);
		}
		catch (IllegalArgumentException iae)
		{ // Try parsing it as a ISCSITarget and host group
			ProviderLibs.validateVARArgs(new Class<?>[] { ISCSITargetPort.ISCSITarget.class, String.class }, o,
					"HITACHI_AuthorizedPrivilege");
			final ISCSITargetPort.ISCSITarget target = (ISCSITargetPort.ISCSITarget) o[0];
			hostWWN = (String) o[1];
			instID = createInstanceID(target, hostWWN);
		}

		// Now build the ObjectPath
		final CIMProperty<?>[] keys = { new CIMProperty<String>("InstanceID",
				CIMDataType.STRING_T, instID, true) };
		// Keeps the scheme, host, port, namespace and schema name of op, but always sets the class
		// name and the InstanceID key.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
				"HITACHI_AuthorizedPrivilege", keys, op.getXmlSchemaName());
	}

	/**
	 * Gets the port's HostGroup information and passes it to a callback.
	 * @param device - the device
	 * @param deviceIter - the iterator
	 * @param isObjectPath - whether object paths rather than instances are returned
	 * @param refInfo - the reference information
	 * @param op - the object path
	 * @param propertyList - the requested properties
	 * @param hostWWN - the host name
	 * @param ctrID - the controller ID
	 * @param portID - the port ID
	 * @param domainID - the host group ID
	 * @param clientType - the client type
	 * @param continueOnError - whether to continue on errors
	 * @throws WBEMException
	 */
	private void getHostGroupInfo(RMIObjectMapping device, PassthruIterator<?> deviceIter, boolean isObjectPath,
			ReferenceInfo refInfo, CIMObjectPath op, String[] propertyList, String hostWWN, String ctrID, String portID,
			String domainID, String clientType, boolean continueOnError) throws WBEMException
	{
		// The WWN filter is applied twice: it is passed to the lookup below and also checked again
		// in the callback.
		CallbackHandler<PortandHostGroupInfo> callback = new CallbackHandler<PortandHostGroupInfo>(deviceIter,
				isObjectPath, refInfo, op, propertyList, hostWWN);
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback,
				device.getStorageSystemName(), ctrID, portID, domainID, hostWWN, false, clientType, continueOnError);
	}

	private AbstractBaseCommonObject getHostGrpObj(RMIObjectMapping device, String portID, String domainID,
			String hostWWN, String ctrID, String systemName)
	{
		AbstractBaseCommonObject hostGrpObj = null;
		try
		{ // First, let's get the port
			// portID is parsed as a short. A non-numeric value throws NumberFormatException, which
			// this catch does not handle, so getInstance reports it as CIM_ERR_FAILED.
			final FCPort port = FCPort.find(Short.parseShort(portID), FCPort.PortTypeRequested.ALL, device
					.getRMIObject());
			if (null != port)
			{// Now we get the hostgroup that's associated
				mLogger.log(Level.FINE, "Getting HostGroup info for port {0}", port);
				// iSCSI ports resolve to a target within the port, with domainID used as the
				// target ID.
				if (!port.isRequestedType(FCPort.PortTypeRequested.iSCSI))
				{ // Non-iSCSI ports get generic HostGroupInfo
					hostGrpObj = PortandHostGroupInfo.find(device.getSerialNumber(), systemName, ctrID, portID,
							domainID, hostWWN, true,null);

				}
				else
				{ // iSCSI ports get ISCSITargetInfo
					ISCSITargetPort iPort = ISCSITargetPort.find(device.getRMIObject(), Integer.parseInt(portID));
					hostGrpObj = iPort.getTarget(Short.parseShort(domainID));
				}
			}
		}
		catch (WBEMException we)
		{
			// Lookup failures are logged at FINE and return null, which getInstance turns into
			// NOT_FOUND.
			mLogger.log(Level.FINE, "Error trying to find port for hostgroup", we);
		}

		return hostGrpObj;
	}

	private void getISCSITargets(RMIObjectMapping device, CIMObjectPath op, String[] propertyList,
			PassthruIterator<?> deviceIter, boolean isObjectPath, ReferenceInfo refInfo, String expHostID,
			String expCtrID, String expPortID, String expDomainID, String expClientType, boolean continueOnError)
			throws WBEMException
	{

		// This callback receives the expected client type, host, controller and domain filters,
		// together with this instrumentation.
		RemoteiSCSINamesCallback<ISCSITargetPort> iSCSIcb = new RemoteiSCSINamesCallback<ISCSITargetPort>(deviceIter,
				isObjectPath, refInfo, op, propertyList, expClientType, expHostID, expCtrID, expDomainID, this);
		// When there is no port filter, -1 is passed instead of a parsed port number.
		ISCSITargetPort.getISCSIPorts(device.getRMIObject(), iSCSIcb, (null == expPortID ? -1 : Integer
				.parseInt(expPortID)));
	}

	private void processIndication(PortandHostGroupInfo phgi, Set<String> hostWWNs, IndicationHelper helper,
			boolean isCreateInd)
	{
		// The path has no keys. generateInstance rebuilds it with the class name and InstanceID,
		// keeping this host, namespace and schema name.
		CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
				.getImplementationNamespace(), "HITACHI_AuthorizedPrivilege", null,
				"http://schemas.vendor.example/wbem/wsman/1/vsp");
		// Each WWN is handled separately. A failure is logged, and processing continues with the
		// next WWN.
		for (String item2Process : hostWWNs)
		{
			// Create an instance of matching class
			try
			{
				final CIMInstance instAuthorizedPrivilege = generateInstance(op, null, phgi, item2Process);
				CIMInstance indication;
				if (isCreateInd)
				{
					indication = helper.createInstCreationInstance(instAuthorizedPrivilege);
				}
				else
				{
					indication = helper.createInstDeletionInstance(instAuthorizedPrivilege);
				}

				// Deliver the event
				mHandle.deliverEvent(indication, null);
			}
			catch (Throwable th)
			{
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate an HITACHI_AuthorizedSubject "
								+ "deleted indication instance", th);
			}
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening)
	{
		// The old state is captured so that only transitions into or out of listening change the
		// cache registration.
		final boolean oldListenState = isListening();
		// Queries are matched as whole strings, ignoring case. An unrecognised query changes no
		// flag.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstAdd(true);
			}
			else
			{
				setListen4InstAdd(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstDel(true);
			}
			else
			{
				setListen4InstDel(false);
			}
		}
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_AuthorizedPrivilege".equalsIgnoreCase(query))
		{
			if (startListening)
			{
				setListen4InstMod(true);
			}
			else
			{
				setListen4InstMod(false);
			}
		}

		// Registers only on the change from not listening to listening, and unregisters only on
		// the reverse change. This way one registration covers however many of the three filters
		// are active.
		if (!oldListenState && isListening())
		{
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
		}
		else
		{
			if (oldListenState && !isListening())
			{
				CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.PORTHOSTGROUP, this, null);
			}
		}
	}
}
