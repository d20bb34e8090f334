/*
 * Serves one CIM capabilities class for replication. Each managed storage device gets one
 * instance, keyed by an InstanceID equal to its storage system name, with fixed capability arrays.
 * enumerate and getInstance build their paths and instances through generateObjectPath and
 * generateInstance, which take the device's RMIObjectCache as their variadic argument.
 * invokeMethod matches extrinsic method names case-insensitively and hands each to a private
 * handler. Most handlers check named input arguments against one accepted value and write fixed
 * results into caller-supplied outArgs slots. GetSynchronizationSupported instead resolves real
 * volumes and uses validateSourceElement and isTargetCandidate to decide whether the local element
 * acts as a source or a target.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.SnapshotInfo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class ReplicationServiceCapabilitiesInstrumentation extends BaseInstrumentation
{
	/**
	 * Used as the value of SupportedAsynchronousActions in generateInstance, while
	 * SupportedSynchronousActions is given an empty array.
	 */
	private static final UnsignedInteger16[] SYNC_ASYNC_ACTIONS =
	    {ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_FIVE};
	
	/**
	 * The instance ID is the storage system name from the cache's mapping container, so the
	 * InstanceID key that enumerate and getInstance pass to ProviderLibs refers to that name.
	 */
	private String createInstanceID(RMIObjectCache rmiObj)
	    throws Exception
	{
		StringBuilder ret = new StringBuilder(rmiObj.getSMISMappingContainer().getStorageSystemName());
		return ret.toString();
	}

	@Override
	public void enumerate(final CustomCloseableIterator<?> iter,
							final CIMObjectPath op,
							final String[] propertyList,
							final String filterQueryLanguage,
							final String filterQuery,
							final boolean continueOnError,
							final boolean isObjectPath,
							final Hashtable<String, Object> expectedValues,
							final ReferenceInfo refInfo)
		throws WBEMException
	{
		try
		{
			// Each mapping returned yields one result, and its RMI object is the argument that
			// generateObjectPath and generateInstance expect.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues);
			for (RMIObjectMapping device : devices)
			{
				// A reference request takes precedence: when refInfo is set, only the object path
				// goes to refInfo and isObjectPath is not consulted.
				if (null != refInfo)
				{
					refInfo.addReference(iter, generateObjectPath(op, device.getRMIObject()));
				}
				else
				{
					if (isObjectPath)
					{
						iter.add(generateObjectPath(op, device.getRMIObject()));
					}
					else
					{
						iter.add(generateInstance(op, propertyList, device.getRMIObject()));
					}
				}
			}
		}
		catch (WBEMException we)
		{
			// The iterator is given the exception and closed before the rethrow, so a consumer
			// reading it sees the error; done() at the end is reached only when no exception
			// occurred.
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		catch (Throwable th)
		{
			// Any other throwable, runtime errors included, is wrapped as CIM_ERR_FAILED with the
			// original kept as the cause, so callers of enumerate receive only WBEMException.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter)
			{
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		if (null != iter)
		{
			iter.done();
		}
	}
	
	/**********************************************************************
		Method Implementations
	**********************************************************************/

	private Object extrinsic_convertSyncTypeToReplicationType(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
		throws WBEMException
	{
		// Accepts only LocalOrRemote 2, Mode 2 and SyncType 7. The first check that fails,
		// including on a missing argument, logs the problem and leaves UINT32_FIVE with nothing
		// written. Example: LocalOrRemote 2, Mode 3 and SyncType 7 stop at the Mode check.
		// Otherwise SupportedReplicationTypes 6 goes into outArgs[0] and UINT32_ZED is returned.
		UnsignedInteger32 ret = null;
		UnsignedInteger16 localOrRemote = null;
		UnsignedInteger16 mode = null;
		UnsignedInteger16 syncType = null;
		
		for (int x = 0; x < inArgs.length && ret == null; x++)
		{
			// Unrecognised argument names are ignored, and a name given twice keeps its last
			// value.
			CIMArgument<?> arg = inArgs[x];
			String argName = arg.getName();
			if (argName.equals("LocalOrRemote"))
			{
				// A value that is not an UnsignedInteger16 makes this cast throw
				// ClassCastException, which this method does not catch.
				localOrRemote = (UnsignedInteger16)arg.getValue();
			}
			else if (argName.equals("Mode"))
			{
				mode = (UnsignedInteger16)arg.getValue();
			}
			
			if (argName.equals("SyncType"))
			{
				syncType = (UnsignedInteger16)arg.getValue();
			}
		}
		
		if (localOrRemote == null || localOrRemote.intValue() != 2)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("LocalOrRemote has value " + localOrRemote + " but this method requires a value of 2");
		}
		else if (mode == null || mode.intValue() != 2)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("Mode has value " + mode + " but this method requires a value of 2");

		}
		else if (syncType == null || syncType.intValue() != 7)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("SyncType has value " + syncType + " but this method requires a value of 7");
		}
		
		if (ret == null)
		{
			CIMArgument<UnsignedInteger16> outVal = new CIMArgument<UnsignedInteger16>(
					"SupportedReplicationTypes", CIMDataType.UINT16_T,
					ProviderConstants.UINT16_SIX);
			// outArgs needs at least one slot; a null or empty array turns otherwise valid input
			// into UINT32_FIVE.
			if (outArgs != null && outArgs.length > 0)
			{
				outArgs[0] = outVal;
				ret = ProviderConstants.UINT32_ZED;
			}
			else
			{
				ret = ProviderConstants.UINT32_FIVE;
				mLogger.severe("invalid out arguments in ConvertSyncTypeToReplicationType, outArgs:\n"
																 + Arrays.toString(outArgs));
			}
		}
		
		return ret;
	}
	
	private Object extrinsic_convetReplicationTypeToSyncType(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		// Mirrors extrinsic_convertSyncTypeToReplicationType. It accepts only ReplicationType 6
		// and returns SyncType 7, Mode 2 and LocalOrRemote 2, the same fixed triple that the other
		// converter requires.
		UnsignedInteger32 ret = null;
		UnsignedInteger16 replicationType = null;
		
		for (int x = 0; x < inArgs.length && ret == null; x++)
		{
			CIMArgument<?> arg = inArgs[x];
			if (arg.getName().equals("ReplicationType"))
			{
				replicationType = (UnsignedInteger16)arg.getValue();
			}
		}
		
		if (replicationType == null || replicationType.intValue() != 6)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 6");
		}
		
		if (ret == null)
		{
			// Three slots are needed because each of the three outputs has its own fixed index.
			if (outArgs == null || outArgs.length < 3)
			{
				ret = ProviderConstants.UINT32_FIVE;
				mLogger.severe("invalid out arguments in ConvertReplicationTypeToSyncType, outArgs:\n"
																 + Arrays.toString(outArgs));
			}
			else
			{
				outArgs[0] = new CIMArgument<UnsignedInteger16>("SyncType",
					CIMDataType.UINT16_T, ProviderConstants.UINT16_SEVEN);
				outArgs[1] = new CIMArgument<UnsignedInteger16>("Mode",
					CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO);
				outArgs[2] = new CIMArgument<UnsignedInteger16>("LocalOrRemote",
					CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO);
				ret = ProviderConstants.UINT32_ZED;
			}
		}
		
		return ret;
	}
	
	private Object extrinsic_getSupportedCompressionFeatures(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		// Ignores inArgs and always writes the one-element list {1} into outArgs[0], so the caller
		// must supply at least one slot.
		outArgs[0] = new CIMArgument<UnsignedInteger16[]>(
			"SupportedStorageCompressionFeatures", CIMDataType.UINT16_ARRAY_T,
			new UnsignedInteger16[]{ProviderConstants.UINT16_ONE});
		return ProviderConstants.UINT16_ZED;
	}
	
	private Object extrinsic_getSupportedCopyStates(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		// Accepts only ReplicationType 6 and needs two outArgs slots, one for the states and one
		// for the accessibility flags.
		UnsignedInteger32 ret = null;
		UnsignedInteger16 replicationType = null;
		
		for (int x = 0; x < inArgs.length && ret == null; x++)
		{
			CIMArgument<?> arg = inArgs[x];
			if (arg.getName().equals("ReplicationType"))
			{
				replicationType = (UnsignedInteger16)arg.getValue();
			}
		}
		
		if (replicationType == null || replicationType.intValue() != 6)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 6");
		}
		
		if (ret == null)
		{
			if (outArgs == null || outArgs.length < 2)
			{
				ret = ProviderConstants.UINT32_FIVE;
				mLogger.severe("invalid out arguments in GetSupportedCopyStates, outArgs:\n"
																 + Arrays.toString(outArgs));
			}
			else
			{
				// SupportedCopyStates and HostAccessible are parallel arrays: entry i of
				// HostAccessible belongs to state i, so only state 4 (the third entry) is reported
				// as host accessible. Edit both together and keep their lengths equal.
				outArgs[0] = new CIMArgument<UnsignedInteger16[]>("SupportedCopyStates",
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO,
					ProviderConstants.UINT16_THREE, ProviderConstants.UINT16_FOUR, ProviderConstants.UINT16_FIVE});
				outArgs[1] = new CIMArgument<Boolean[]>("HostAccessible",
					CIMDataType.BOOLEAN_ARRAY_T, new Boolean[]{false, false, true, false});
				ret = ProviderConstants.UINT32_ZED;
			}
		}
		
		return ret;
	}

	private Object extrinsic_getSupportedFeatures(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		UnsignedInteger32 ret = null;
		UnsignedInteger16 replicationType = null;
		
		for (int x = 0; x < inArgs.length && ret == null; x++)
		{
			CIMArgument<?> arg = inArgs[x];
			if (arg.getName().equals("ReplicationType"))
			{
				replicationType = (UnsignedInteger16)arg.getValue();
			}
		}
		
		// Only replication type 6 is accepted here, as for copy states.
		if (replicationType == null || replicationType.intValue() != 6)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("ReplicationType has value " + replicationType + " but this method requires a value of 6");
		}
		
		if (ret == null)
		{
			// One slot is enough because only Features is written.
			if (outArgs == null || outArgs.length < 1)
			{
				ret = ProviderConstants.UINT32_FIVE;
				mLogger.severe("invalid out arguments in GetSupportedFeatures, outArgs:\n"
																 + Arrays.toString(outArgs));
			}
			else
			{
				outArgs[0] = new CIMArgument<UnsignedInteger16[]>("Features",
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_NINE,
					ProviderConstants.UINT16_TWELVE});
				ret = ProviderConstants.UINT32_ZED;
			}
		}
		
		return ret;
	}
	
	private Object extrinsic_getSupportedOperations(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		// Same validation and slot rule as GetSupportedFeatures; the single operation value 19 is
		// built inline rather than taken from ProviderConstants.
		UnsignedInteger32 ret = null;
		UnsignedInteger16 replicationtype = null;
		
		for (int x = 0; x < inArgs.length && ret == null; x++)
		{
			CIMArgument<?> arg = inArgs[x];
			if (arg.getName().equals("ReplicationType"))
			{
				replicationtype = (UnsignedInteger16)arg.getValue();
			}
		}
		
		if (replicationtype == null || replicationtype.intValue() != 6)
		{
			ret = ProviderConstants.UINT32_FIVE;
			mLogger.severe("ReplicationType has value " + replicationtype + " but this method requires a value of 6");
		}
		
		if (ret == null)
		{
			if (outArgs == null || outArgs.length < 1)
			{
				ret = ProviderConstants.UINT32_FIVE;
				mLogger.severe("invalid out arguments in GetSupportedOperations, outArgs:\n"
																 + Arrays.toString(outArgs));
			}
			else
			{
				outArgs[0] = new CIMArgument<UnsignedInteger16[]>("SupportedOperations",
					CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{new UnsignedInteger16(19)});
				ret = ProviderConstants.UINT32_ZED;
			}
		}
		
		return ret;
	}

	private Object extrinsic_getSynchronizationSupported(final CIMObjectPath op,
		final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
	{
		// ret starts at UINT32_ZED and is only ever changed to an error code, so a ZED value later
		// on means a role was written. If LocalElement or OtherElement cannot be resolved,
		// UINT32_FOUR is returned at once, and any arguments after it are not read.
		UnsignedInteger32 ret = ProviderConstants.UINT32_ZED;
		DeviceNumber localDN = null;
		DeviceNumber otherDN = null;
		// -1 marks MethodName as absent.
		int methodName = -1;
		for (CIMArgument<?> arg : inArgs)
		{
			if (arg.getName().equals("LocalElement"))
			{
				CIMObjectPath obj = (CIMObjectPath)arg.getValue();
				try
				{
					localDN = ProviderLibs.getDeviceNumberFromOP(obj);
				}
				catch (WBEMException we)
				{
					mLogger.log(Level.SEVERE, "Error getting Volume for LocalElement: " + obj, we);
					return ProviderConstants.UINT32_FOUR;
				}
				catch (Throwable e)
				{
					// Walks getCause down to the innermost throwable and logs that one rather than
					// the wrapper.
					Throwable t = e;
					while (null != t.getCause())
					{
						t = t.getCause();
					}
					mLogger.log(Level.SEVERE, "Unexpected error getting Volume for LocalElement: " + obj, t);
					return ProviderConstants.UINT32_FOUR;
				}
			}
			else if (arg.getName().equals("OtherElement"))
			{
				CIMObjectPath obj = (CIMObjectPath)arg.getValue();
				try
				{
					otherDN = ProviderLibs.getDeviceNumberFromOP(obj);
				}
				catch (WBEMException we)
				{
					mLogger.log(Level.SEVERE, "Error getting Volume for OtherElement: " + obj, we);
					return ProviderConstants.UINT32_FOUR;
				}
				catch (Throwable e)
				{
					Throwable t = e;
					while (null != t.getCause())
					{
						t = t.getCause();
					}
					mLogger.log(Level.SEVERE, "Unexpected error getting Volume for OtherElement: " + obj, t);
					return ProviderConstants.UINT32_FOUR;
				}
			}
			else if (arg.getName().equals("MethodName"))
			{
				UnsignedInteger16 meth = (UnsignedInteger16)arg.getValue();
				methodName = meth.intValue();
			}
		}
		// Proceeds when MethodName is 2, or when MethodName is absent and OtherElement resolved.
		// Examples: MethodName 2 passes; no MethodName with OtherElement passes; MethodName 3
		// fails even with OtherElement; no MethodName and no OtherElement fails.
		if (2 != methodName && !(-1 == methodName && null != otherDN))
		{
			mLogger.log(Level.SEVERE, "Must pass either 'MethodName' or 'OtherElement' parameters", methodName);
			ret = ProviderConstants.UINT32_FIVE;
		}
		else if (null == localDN)
		{
			mLogger.log(Level.SEVERE, "'LocalElement' can not be null");
			ret = ProviderConstants.UINT32_FIVE;
		}
		else
		{
			// Defaults to 5 so that an exception from validateSourceElement counts as "not a
			// source" and control falls through to the target test.
			int isValid = 5;
			try
			{
				isValid = ReplicationServiceInstrumentation.validateSourceElement(localDN,
					"GetSynchronizationSupported");
			}
			catch (Exception e)
			{
				mLogger.log(Level.SEVERE, "Exception determining if DN (" + localDN.getDn()
					+ ") is a valid source volume", e);
			}
			if (0 == isValid)
			{
				// With a source local element, OtherElement, when given, must qualify as a target
				// of that source, which includes an equal size; without OtherElement the source
				// role is reported directly.
				if (null != otherDN && !isTargetCandidate(otherDN, localDN))
				{
					mLogger.log(Level.SEVERE, "LocalElment ({0}) is a source but OtherElement ({1} is not a target",
						new Object[]{Long.valueOf(localDN.getDn()), Long.valueOf(otherDN.getDn())});
					ret = ProviderConstants.UINT32_FIVE;
				}
				else
				{
					// Role 2 marks the local element as source. This handler writes outArgs[0]
					// through outArgs[2], so callers must supply at least three slots.
					outArgs[0] = new CIMArgument<UnsignedInteger16[]>("LocalElementRole", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]{ProviderConstants.UINT16_TWO});
				}
			}
			else if (isTargetCandidate(localDN, null))
			{
				// The local element was tested as a target with no source, so only the volume
				// flags counted and not its size. A given OtherElement must then pass the source
				// check.
				if (null != otherDN && !isSourceElement(otherDN))
				{
					mLogger.log(Level.SEVERE, "LocalElment, {0}, is a target but OtherElement, {1}, is not a source",
						new Object[]{Long.valueOf(localDN.getDn()), Long.valueOf(otherDN.getDn())});
					ret = ProviderConstants.UINT32_FIVE;
				}
				else
				{
					outArgs[0] = new CIMArgument<UnsignedInteger16[]>("LocalElementRole", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]{ProviderConstants.UINT16_THREE});
				}
			}
			else
			{
				mLogger.log(Level.SEVERE, "'LocalElement', {0}, is niether a source or target",
					Long.valueOf(localDN.getDn()));
				ret = ProviderConstants.UINT32_FIVE;
			}
			// ret is still ZED only when a role was written above, so SyncTypes and Modes are
			// added only alongside LocalElementRole.
			if (ProviderConstants.UINT32_ZED.equals(ret))
			{
				outArgs[1] = new CIMArgument<UnsignedInteger16[]>("SyncTypes", CIMDataType.UINT16_ARRAY_T,
					new UnsignedInteger16[]{ProviderConstants.UINT16_SEVEN});
				outArgs[2] = new CIMArgument<UnsignedInteger16[]>("Modes", CIMDataType.UINT16_ARRAY_T,
					new UnsignedInteger16[]{ProviderConstants.UINT16_TWO});
			}
		}
		return ret;
	}

	@Override
	public CIMInstance generateInstance(final CIMObjectPath op,
							final String[] propList,
							final Object... objects)
		throws Exception
	{
		// The instance reuses the path built from the same cache object, and its one key,
		// InstanceID, is keys[0].
		CIMObjectPath retOP = generateObjectPath(op, objects);
		CIMProperty<?>[] keys = retOP.getKeys();
		// Strips the class-name prefix, leaving ReplicationServiceCapabilities, which is used for
		// ElementName, Caption and Description.
		String RepSrvcStr = "HITACHI_ReplicationServiceCapabilities".substring("HITACHI_".length());
		CIMProperty<?>[] props = {keys[0],
						new CIMProperty<UnsignedInteger16[]>("SupportedSynchronousActions",
							CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[0], false),
						new CIMProperty<UnsignedInteger16[]>("SupportedAsynchronousActions",
							CIMDataType.UINT16_ARRAY_T, SYNC_ASYNC_ACTIONS, false),
						new CIMProperty<UnsignedInteger16[]>("SupportedReplicationTypes",
							CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_SIX}, false),
						new CIMProperty<UnsignedInteger16[]>("SupportedStorageObjects", 
							CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[]{ProviderConstants.UINT16_TWO}, false),
						new CIMProperty<String>("ElementName", CIMDataType.STRING_T, RepSrvcStr, false),
						new CIMProperty<String>("Caption", CIMDataType.STRING_T, RepSrvcStr, false),
						new CIMProperty<String>("Description", CIMDataType.STRING_T, RepSrvcStr, false), 
					};
		
	    
		// getInstance passes null as propList; enumerate passes the caller's list through.
		return new CIMInstance(retOP, (CIMProperty[])props).filterProperties(propList);
	}

	@Override
	public CIMObjectPath generateObjectPath(final CIMObjectPath op,
											final Object... objects)
		throws Exception
	{
		// objects is checked against the expected class list before the cast on the next line
		// relies on objects[0] being an RMIObjectCache.
		ProviderLibs.validateVARArgs(new Class<?>[] {RMIObjectCache.class}, objects, "HITACHI_ReplicationServiceCapabilities");
		
		RMIObjectCache rmiObj = (RMIObjectCache)objects[0];
		
		String instID = createInstanceID(rmiObj);
		
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instID, true)};
		
		// Scheme, host, port, namespace and schema name come from the incoming path; only the
		// class name and the InstanceID key are set here.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(),
				op.getNamespace(), "HITACHI_ReplicationServiceCapabilities", (CIMProperty[])keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(final CIMObjectPath op,
									final String[] propertyList)
		throws WBEMException
	{
		// The device lookup sits outside the try, so a WBEMException it throws reaches the caller
		// without being wrapped.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		
		try
		{
			CIMInstance ret = generateInstance(op, null, device.getRMIObject());
			String thisInstID = (String)ret.getPropertyValue("InstanceID");
			String otherInstID = (String)op.getKey("InstanceID").getValue();
			
			// The comparison ignores case. If the device's storage system name differs from the
			// requested InstanceID, control falls through to CIM_ERR_NOT_FOUND.
			if (thisInstID.equalsIgnoreCase(otherInstID))
			{
				return ret;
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
		
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}

	public Object invokeMethod(final CIMObjectPath op, final String methodName,
												final CIMArgument<?>[] inArgs,
												final CIMArgument<?>[] outArgs)
		throws WBEMException
	{
		Object oRet = null;
		
		// The empty-input check runs before the name is matched. With no inArgs, even an unknown
		// name, or GetSupportedStorageCompressionFeatures (whose handler reads no input), returns
		// UINT32_FIVE instead of throwing.
		if (inArgs == null || inArgs.length == 0)
		{
			mLogger.log(Level.WARNING, "input arguments are null or empty");
			return ProviderConstants.UINT32_FIVE;
		}
		
		else if ("ConvertSyncTypeToReplicationType".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_convertSyncTypeToReplicationType(op, inArgs, outArgs);
		}
		
		else if ("ConvertReplicationTypeToSyncType".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_convetReplicationTypeToSyncType(op, inArgs, outArgs);
		}

		else if ("GetSupportedCopyStates".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_getSupportedCopyStates(op, inArgs, outArgs);
		}
		
		else if ("GetSupportedFeatures".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_getSupportedFeatures(op, inArgs, outArgs);
		}

		else if ("GetSupportedOperations".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_getSupportedOperations(op, inArgs, outArgs);
		}
		
		else if ("GetSupportedStorageCompressionFeatures".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_getSupportedCompressionFeatures(op, inArgs, outArgs);
		}
		
		else if ("GetSynchronizationSupported".equalsIgnoreCase(methodName))
		{
			oRet = extrinsic_getSynchronizationSupported(op, inArgs, outArgs);
		}

		else
		{
			// An unmatched name is reported as CIM_ERR_METHOD_NOT_FOUND rather than returned as a
			// code.
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND,
									"HITACHI_ReplicationServiceCapabilities doesn't know the method: " + methodName);
		}
		
		return oRet;
	}

	private boolean isSourceElement(DeviceNumber dn)
	{
		try
		{
			// Zero from validateSourceElement means a valid source; any other code, or an
			// exception, counts as not a source.
			return 0 == ReplicationServiceInstrumentation.validateSourceElement(dn, "GetSynchronizationSupported");
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Exception determining if DN (" + dn.getDn() + ") is a valid source volume", e);
			return false;
		}
	}

	private boolean isTargetCandidate(DeviceNumber targetDN, DeviceNumber sourceDN)
	{
		boolean ret = false;
		try
		{
			// A target needs all three to hold: isQSVvol, LU paths present, and no existing
			// pairing according to SnapshotInfo.
			boolean isQSVvol = targetDN.isQSVvol();
			boolean hasPaths = targetDN.hasPaths();
			boolean isUnpaired = SnapshotInfo.isUnpairedSVol(targetDN);
			if (isQSVvol && hasPaths && isUnpaired)
			{
				// When a source is given, it must also have paths and exactly the same size in KB.
				// Example: a 1048576 KB target with a 2097152 KB source gives false and an INFO
				// log.
				if (null != sourceDN)
				{
					if(sourceDN.hasPaths())
					{
						if(targetDN.getNumOfKBytes() == sourceDN.getNumOfKBytes())
						{
							ret = true;
						}
						else
						{
							mLogger.log(Level.INFO, "Target volume, {0}, is not the same size as source volume, {1}", 
									new Object[]{ Long.valueOf(targetDN.getDn()), Long.valueOf(sourceDN.getDn()) });
						}
					}
					else
					{
						mLogger.log(Level.INFO, "Source volume, {0}, has no LU paths and can not be used.",
								new Object[]{ Long.valueOf(sourceDN.getDn()) });
					}
				}
				else
				{
					ret = true;
				}
			}
			else
			{
				mLogger.log(Level.SEVERE, "Volume, {0}, is not a valid target. isQSVvol: {1}, hasPaths: {2}, isUnpaired: {3}",
						new Object[] {Long.valueOf(targetDN.getDn()), Boolean.valueOf(isQSVvol),
						Boolean.valueOf(hasPaths), Boolean.valueOf(isUnpaired)});
			}
		}
		catch (NullPointerException npe)
		{
			// A null targetDN throws at its first call and ends here, so the result stays false.
			mLogger.log(Level.SEVERE, "Target DN is null", npe);
		}
		catch (WBEMException e)
		{
			// A WBEMException from any of the volume queries is logged and also leaves the result
			// false.
			mLogger.log(Level.SEVERE, "Exception determining if DN (" + targetDN.getDn()
					+ ") is a valid target for " + sourceDN, e);
		}
		return ret;
	}
}
