/*
 * Publishes storage logical units as HITACHI_SCSIArbitraryLogicalUnit CIM objects built from
 * DeviceNumber records, keeping only devices whose isBLUPathCmdDev() is true. generateObjectPath
 * builds the four key properties and generateInstance adds fixed state values on top of them;
 * enumerate (through the inner callback handler), getInstance and the cache handlers all build
 * their results through these two methods. Cache notifications are turned into creation, deletion
 * or modification indications, but each handler acts only while isListening() is true.
 * processIndicationFilter sets per-kind listen flags and registers with, or unregisters from, the
 * LDEV cache callbacks when the overall listening state changes.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IndicationHelper;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProperties;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Acts both as the instance provider for the class and as a cache listener that posts indications
 * for it.
 */
public class SCSIArbitraryLogicalUnitInstrumentation extends
		BaseInstrumentation implements CacheUpdateNotifier {

	/**
	 * Receives device numbers one at a time from DeviceNumber.getDNs during enumeration and pushes
	 * matching ones into the shared iterator, or into the reference info when one was given.
	 */
	private class CallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
	{

		protected CallbackHandler(CustomCloseableIterator<?> iter,
				boolean isObjectPath, ReferenceInfo refInfo, CIMObjectPath op,
				String[] propertyList) {
			super(iter, isObjectPath, refInfo, op, propertyList);
		}

		/* (non-Javadoc)
		 * @see com.elbelio.smi.common.IteratorCallbackIMPL#returnItem(java.lang.Object)
		 */
		@Override
		public boolean returnItem(E item) {
			// The result is false only when the iterator was already closed on entry; a skipped
			// item or a failure that closes the iterator still returns true for that call.
			boolean ret = true;
			if (!mIter.isClosed())
			{
				try
				{
					DeviceNumber dn = item;
					// Enumeration also requires hasPaths(), while the cache handlers and
					// getInstance check only isBLUPathCmdDev(), so a device without paths can
					// raise indications yet not be enumerated.
					if (dn.isBLUPathCmdDev() && dn.hasPaths()) 
					{				
						//if we have a referenceInfo object, that means we are to pick up/add this reference
						if(null != mRefInfo)
						{
							// With reference info present, the object path is recorded through it,
							// and isObjectPath and the property list are not used.
							mRefInfo.addReference(mIter, generateObjectPath(mOP, dn));
						}
						else
						{
							if (mIsObjectPath)
								mIter.add(generateObjectPath(mOP, dn));
							else
								mIter.add(generateInstance(mOP, mPropertyList, dn));
						}
					}
				}
				catch (Throwable thrown)
				{
					// Any failure is wrapped as CIM_ERR_FAILED, stored on the iterator and closes
					// it, so later items take the closed branch and return false.
					WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
					mIter.setException(we);
					mIter.close();
				}
			}
			else
				ret = false;
			return ret;
		}
	}
	/**
	 * Fixed property values shared by every generated instance; none of them is read from the
	 * device.
	 */
	private static final UnsignedInteger16 deviceType = ProviderConstants.UINT16_THREE;
	private static final UnsignedInteger16 enabledDefault = ProviderConstants.UINT16_TWO;
	private static final UnsignedInteger16 enabledState = ProviderConstants.UINT16_FIVE;
	private static final UnsignedInteger16 healthState = ProviderConstants.UINT16_FIVE;
	private static final UnsignedInteger16[] opStatus = {ProviderConstants.UINT16_TWO};
	private static final UnsignedInteger16 requestedState = ProviderConstants.UINT16_TWELVE;
	
	/**
	 * Paired with opStatus so that the single status code has its matching description at index 0.
	 */
	private static final String[] statusDescs =  {ProviderConstants.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK)};
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) 
	{
		// The cast below sits inside the try, so a payload that is not a DeviceNumber is logged
		// rather than thrown to the cache.
		if (isListening())
		{
			try
			{
				DeviceNumber dn = (DeviceNumber) pObj;
				
				if (dn.isBLUPathCmdDev())
				{
					//generate instance for this add and post to listeners
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
							null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

					CIMInstance sourceInstance = generateInstance(op, null, dn);				
					IndicationHelper helper = new IndicationHelper(mHandle);				
					CIMInstance indication = helper.createInstCreationInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
				"HITACHI_SCSIArbitraryLogicalUnit" +
				" added indication instance", t);				
			}		
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) 
	{
		if (isListening())
		{
			try
			{
				DeviceNumber dn = (DeviceNumber) pObj;
				
				// Same filter and path as the add handler; only the indication kind differs.
				if (dn.isBLUPathCmdDev())
				{
					//generate instance for this delete and post to listeners
					CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
							null, ProviderLibs.getImplementationNamespace(),
							"HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");

					CIMInstance sourceInstance = generateInstance(op, null, dn);				
					IndicationHelper helper = new IndicationHelper(mHandle);				
					CIMInstance indication = helper.createInstDeletionInstance(sourceInstance);
					mHandle.deliverEvent(indication, null);
				}
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
				"HITACHI_SCSIArbitraryLogicalUnit" +
				" deleted indication instance", t);				
			}		
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) 
	{
		if (isListening())
		{
			try
			{
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(),
						null, ProviderLibs.getImplementationNamespace(),
						"HITACHI_SCSIArbitraryLogicalUnit", null, "http://schemas.vendor.example/wbem/wsman/1/vsp");
				// pObj is treated as the previous state, and the current state is looked up again
				// by device ID on the system found through its serial number.
				DeviceNumber dn = (DeviceNumber) pObj;
				DeviceNumber newDN = DeviceNumber.find(dn.getDNAsString(), RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject());
				if (newDN != null)
				{
					// Firing when either side qualifies means a device that gains or loses the BLU
					// path command role is reported as a modification, not as a creation or
					// deletion.
					if (dn.isBLUPathCmdDev() || newDN.isBLUPathCmdDev())
					{
						CIMInstance prevInstance = generateInstance(op, null, dn);
						CIMInstance sourceInstance = generateInstance(op, null, newDN);				
						IndicationHelper helper = new IndicationHelper(mHandle);				
						CIMInstance indication = helper.createInstModificationInstance(sourceInstance, prevInstance);
						mHandle.deliverEvent(indication, null);
					}
				}
				else
					mLogger.severe("Unable to find a volume that with Device ID: " +
							dn.getDNAsString());				
			}
			catch (Throwable t)
			{
				mLogger.log(Level.SEVERE, "Caught exception trying to generate a " +
						"HITACHI_SCSIArbitraryLogicalUnit" +
						" modified indication instance", t);				
			}		
		}
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
			throws WBEMException {
		// Managed systems are preselected using the SystemName value from expectedValues.
		List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "SystemName", expectedValues);

		try {
			String expSysName = null != expectedValues ? (String) expectedValues
					.get("SystemName") : null;
					String deviceIDKeyVal = null != expectedValues ? (String) expectedValues
							.get("DeviceID") : null;
					// A single wrapper is shared by every per-system callback, so results from all
					// systems collect in the one caller iterator.
					PassthruIterator<?> deviceIter = new PassthruIterator(iter);
					for (RMIObjectMapping device : devices)
					{

						String systemName = device.getStorageSystemName();
						// A prefix test, unlike the exact match in getInstance: a system named
						// "X1" is visited for an expected name of "X1" and also "X12".
						if (null == expSysName || expSysName.startsWith(systemName))
						{
							CallbackHandler callback = new CallbackHandler(
									deviceIter, isObjectPath, refInfo, op, propertyList);
							// The fourth argument is false only when an empty property list was
							// asked for; the DeviceID key, when given, is passed on to narrow the
							// lookup.
							DeviceNumber.getDNs(device.getRMIObject(),
									callback, false,
									null == propertyList || propertyList.length > 0,
											deviceIDKeyVal);
						}
					}
		}
		catch (WBEMException we) 
		{
			// The error is recorded on the iterator before it closes, so the consumer sees it as
			// well as the caller.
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
					WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		} 
		finally 
		{
			// done() is skipped after an error close, so a closed iterator is never also marked
			// done.
			if (null != iter && !iter.isClosed()) 
			{
				iter.done();
			}
		}
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList,
			Object... o) throws Exception {
		// Also validates the varargs, which makes the cast of o[0] below valid.
		CIMObjectPath retOP = generateObjectPath(op, o);
		DeviceNumber dn = (DeviceNumber) o[0];
		String deviceID = dn.getDNAsString();
		// Indexes 0 to 3 rely on the key order set in generateObjectPath: CreationClassName,
		// DeviceID, SystemCreationClassName, SystemName.
		CIMProperty<?>[] keys = retOP.getKeys();
		CIMProperty<?>[] props = {
				keys[0],
				keys[1],
				keys[2],
				keys[3],				
				new CIMProperty<String>("Name",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<UnsignedInteger16>("DeviceType",
						CIMDataType.UINT16_T, deviceType, false),
				new CIMProperty<UnsignedInteger16>("EnabledState",
						CIMDataType.UINT16_T, enabledState, false),
				new CIMProperty<UnsignedInteger16>("RequestedState",
						CIMDataType.UINT16_T, requestedState, false),								
				new CIMProperty<UnsignedInteger16>("EnabledDefault",
						CIMDataType.UINT16_T, enabledDefault, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus",
						CIMDataType.UINT16_ARRAY_T, opStatus, false),
				new CIMProperty<String[]>("StatusDescriptions",
						CIMDataType.STRING_ARRAY_T, statusDescs, false),								
				new CIMProperty<UnsignedInteger16>("HealthState",
						CIMDataType.UINT16_T, healthState, false),
				new CIMProperty<String>("Caption",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("Description",
						CIMDataType.STRING_T, deviceID, false),
				new CIMProperty<String>("ElementName",
						CIMDataType.STRING_T, deviceID, false),
		};
		// The full property set is built first and then cut down to the requested list.
		return new CIMInstance(retOP, props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o)
			throws Exception {
		//validate the arguments
		ProviderLibs.validateVARArgs(new Class[]{DeviceNumber.class}, o, "HITACHI_SCSIArbitraryLogicalUnit");
		
		// SystemName comes from the mapping found by the device's serial number; if that lookup
		// fails, the exception goes to the caller.
		DeviceNumber dn = (DeviceNumber) o[0];
		String deviceID = dn.getDNAsString();
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("CreationClassName",
						CIMDataType.STRING_T, "HITACHI_SCSIArbitraryLogicalUnit", true), 
				new CIMProperty<String>("DeviceID",
						CIMDataType.STRING_T, deviceID, true), 
				new CIMProperty<String>("SystemCreationClassName",
						CIMDataType.STRING_T, "HITACHI_StorageSystem", true), 
				new CIMProperty<String>("SystemName",
						CIMDataType.STRING_T, RMIObjectMapping
						.getRMIObjectMapping(dn.getSerialNumber())
						.getStorageSystemName(), true), };
		// Scheme, host, port, namespace and schema come from the given path, but the class name
		// and keys are replaced, so any keys on the input path are dropped.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op
				.getNamespace(), "HITACHI_SCSIArbitraryLogicalUnit", keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException {
		try {

			RMIObjectMapping device = ProviderLibs
					.getManagedDeviceFromObjectPath(op, "SystemName");
			// Each key is read as null when absent, so the single check below can reject a missing
			// key and a wrong value alike.
			String ccName = null != op.getKey("CreationClassName") ? (String) op
					.getKey("CreationClassName").getValue() : null;
					String sccName = null != op
					.getKey("SystemCreationClassName") ? (String) op.getKey(
							"SystemCreationClassName").getValue() : null;					
			String deviceIDKeyVal = null != op.getKey("DeviceID") ? (String) op
					.getKey("DeviceID").getValue()
					: null;
					String sysNameKeyVal = null != op.getKey("SystemName") ? (String) op
							.getKey("SystemName").getValue() : null;
							// All four keys must be present, SystemName must equal the managed
							// system's name exactly, and both class names must match; otherwise
							// the result is CIM_ERR_NOT_FOUND.
							if (null == deviceIDKeyVal
									|| null == sysNameKeyVal
									|| !sysNameKeyVal.equals(device.getStorageSystemName())
									|| null == ccName
									|| !ccName.equals("HITACHI_SCSIArbitraryLogicalUnit")
									|| null == sccName
									|| !sccName.equals("HITACHI_StorageSystem"))
								throw new WBEMException(
										WBEMException.CIM_ERR_NOT_FOUND, op.toString());
							DeviceNumber dn = DeviceNumber.find(deviceIDKeyVal, device
									.getRMIObject());
							// A device that exists but does not satisfy isBLUPathCmdDev() is
							// reported as not found rather than returned.
							if ((null == dn) || !dn.isBLUPathCmdDev()) {
								throw new WBEMException(
										WBEMException.CIM_ERR_NOT_FOUND, op.toString());
							}
							// The caller's path is passed on only for its host and namespace
							// parts, because generateInstance rebuilds the keys from the device.
							return generateInstance(op, propertyList, dn);
		} catch (WBEMException we) {
			throw we;
		} catch (Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null,
					th);
		}
	}

	@Override
	public void processIndicationFilter(String query, boolean startListening) 
	{
		// The prior state is captured so that the cache callback is changed only when the overall
		// listening state flips.
		boolean oldListenState = isListening();
		// Queries must equal one of the three strings apart from letter case; any other query
		// changes no flag.
		if ("SELECT * FROM HITACHI_InstCreation WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
		{
			if (startListening)
				setListen4InstAdd(true);
			else
				setListen4InstAdd(false);			
		}
		else if ("SELECT * FROM HITACHI_InstDeletion WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
		{
			if (startListening)
				setListen4InstDel(true);
			else
				setListen4InstDel(false);			
		}
		else if ("SELECT * FROM HITACHI_InstModification WHERE SourceInstance ISA HITACHI_SCSIArbitraryLogicalUnit".equalsIgnoreCase(query))
		{
			if (startListening)
				setListen4InstMod(true);
			else
				setListen4InstMod(false);			
		}
		// Registering only on a change of isListening() means a filter switched while another
		// keeps listening active neither registers again nor unregisters.
		if (!oldListenState && isListening())
			CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, this,  null);
		else if (oldListenState && !isListening())
			CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LDEV, this,  null);
	}
}
