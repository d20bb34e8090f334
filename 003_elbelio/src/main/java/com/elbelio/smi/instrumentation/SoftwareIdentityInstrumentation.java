/*
 * Builds CIM SoftwareIdentity data for the main microcode of each managed storage system, using a
 * fixed set of firmware status and classification values. enumerate looks up the managed devices
 * and, for each one, either records a reference or adds an object path or a full instance to the
 * caller's iterator. generateObjectPath builds the single InstanceID key from getVersionValue, and
 * generateInstance reuses that key alongside constant properties. getInstance rebuilds the
 * instance for a requested path and returns it only when the regenerated InstanceID matches the
 * requested one.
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
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DISKgetSubsystemInfo;

public class SoftwareIdentityInstrumentation extends BaseInstrumentation
{
	/**
	 * One classification code and one description are reported unchanged for every device.
	 */
	private static final UnsignedInteger16[] CPV_CLASSIFICATIONS = new UnsignedInteger16[] { ProviderConstants.UINT16_TEN };
	private static final String[] CPV_CLASSIFICATIONSDESC = new String[] { "Firmware" };

	private static final String CPV_GENERAL = "DKC Main Microcode";

	private static final UnsignedInteger16 CPV_HEALTHSTATE = ProviderConstants.UINT16_FIVE;
	private static final UnsignedInteger16[] CPV_OPERATIONALSTATUS = new UnsignedInteger16[] { ProviderConstants.UINT16_TWO };
	private static final String[] CPV_STATUSDESC = new String[] { "OK" };

	private static final String[] CPV_TARGETOS = new String[] { "Dedicated" };

	/**
	 * Returns the system name, then the separator, then the main version, such as "name" +
	 * separator + version. If subsystem info is null, the result ends with the separator. An
	 * exception is logged and keeps whatever was already appended. "UNKNOWN" is used only when
	 * nothing was appended, for example when getting the mapping container fails first.
	 */
	public static String getVersionValue(RMIObjectCache rmiObj)
	{
		StringBuilder ret = new StringBuilder();

		try
		{
			RMIObjectMapping device = rmiObj.getSMISMappingContainer();
			ret = ret.append(device.getStorageSystemName());
			ret = ret.append(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			Robj_interface_DISKgetSubsystemInfo sysInfo = rmiObj.getSMISMappingContainer().getSubsystemInfo();
			if (sysInfo != null)
			{
				ret = ret.append(sysInfo.getStrDKCMainVersion());
			}
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Exception getting subsystem info", e);
		}

		if (ret.length() < 1)
		{
			ret = ret.append("UNKNOWN");
		}

		return ret.toString();
	}

	/**
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues,
			ReferenceInfo refInfo)
			throws WBEMException
	{
		try
		{
			// Devices are selected through the InstanceID key and expectedValues; an empty list
			// just leads to done() with nothing added.
			List<RMIObjectMapping> devices =
					ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, new String[] { "SystemName", "InstanceID" });
			for (RMIObjectMapping device : devices)
			{
				// A non-null refInfo takes precedence, so isObjectPath and propertyList are
				// ignored for reference requests.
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
			// done() is signalled only after every device has been added. On failure, the catch
			// blocks instead store the exception on the iterator, close it, and rethrow so the
			// caller sees the error as well.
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
			// Any other throwable, such as a runtime error from generateInstance, is wrapped as
			// CIM_ERR_FAILED with the cause kept.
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
	public CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... objects)
			throws Exception
	{
		CIMObjectPath retOP = generateObjectPath(op, objects);
		RMIObjectCache rmiObj = (RMIObjectCache) objects[0];
		String version = getVersionValue(rmiObj);

		// keys[0] is the one InstanceID key made by generateObjectPath, so the instance and its
		// path carry the same ID.
		CIMProperty<?>[] keys = retOP.getKeys();

		CIMProperty<?>[] props =
				new CIMProperty<?>[] {
						// We don't need to explicitly specify the instanceID in this table.
						// It's already present in the keys.
						keys[0],
						new CIMProperty("VersionString", CIMDataType.STRING_T, version, false),
						new CIMProperty("TargetOperatingSystems", CIMDataType.STRING_ARRAY_T, CPV_TARGETOS, false),
						new CIMProperty("Manufacturer", CIMDataType.STRING_T, "HITACHI", false),
						new CIMProperty("Classifications", CIMDataType.UINT16_ARRAY_T, CPV_CLASSIFICATIONS, false),
						new CIMProperty("ClassificationDescriptions", CIMDataType.STRING_ARRAY_T, CPV_CLASSIFICATIONSDESC, false),
						new CIMProperty("Name", CIMDataType.STRING_T, CPV_GENERAL, false),
						new CIMProperty("OperationalStatus", CIMDataType.UINT16_ARRAY_T, CPV_OPERATIONALSTATUS, false),
						new CIMProperty("StatusDescriptions", CIMDataType.STRING_ARRAY_T, CPV_STATUSDESC, false),
						new CIMProperty("HealthState", CIMDataType.UINT16_T, CPV_HEALTHSTATE, false),
						new CIMProperty("Caption", CIMDataType.STRING_T, CPV_GENERAL, false),
						new CIMProperty("Description", CIMDataType.STRING_T, CPV_GENERAL, false),
						new CIMProperty("ElementName", CIMDataType.STRING_T, CPV_GENERAL, false),
		};

		// The full property set is built first and then trimmed to propList by filterProperties.
		return new CIMInstance(retOP, (CIMProperty[]) props).filterProperties(propList);
	}

	/**
	 * 
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#generateObjectPath(javax.cim.CIMObjectPath, java.lang.Object[])
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... objects)
			throws Exception
	{
		// Validate arguments.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, objects, "HITACHI_SoftwareIdentity");

		/** The device cache is the 0th element */
		RMIObjectCache rmiObj = (RMIObjectCache) objects[0];
		// The key value is recomputed from the device on each call rather than copied from op, so
		// it reflects the current version.
		CIMProperty<?>[] keys = new CIMProperty<?>[] { new CIMProperty("InstanceID",
				CIMDataType.STRING_T, getVersionValue(rmiObj), true) };
		return new CIMObjectPath(
				op.getScheme(),
				op.getHost(),
				op.getPort(),
				op.getNamespace(),
				"HITACHI_SoftwareIdentity",
				keys, op.getXmlSchemaName());
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
			throws WBEMException
	{
		// This lookup sits outside the try, so anything it throws is not wrapped by the catch
		// blocks below.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID");
		try
		{
			CIMInstance ret = generateInstance(op, propertyList, device.getRMIObject());
			CIMProperty<?> cpInstID = op.getKey("InstanceID");
			if (null != cpInstID)
			{
				String cvInstanceID = ((String) cpInstID.getValue());
				// The comparison ignores case. A missing InstanceID key in op, or a mismatch with
				// the regenerated value, for instance after the version changed, falls through to
				// CIM_ERR_NOT_FOUND.
				if (null != cvInstanceID && cvInstanceID.equalsIgnoreCase((String) ret.getObjectPath().getKeyValue("InstanceID")))
				{
					return ret;
				}
			}
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND);
		}
		catch (WBEMException we)
		{
			// Rethrown as is so that NOT_FOUND is not turned into CIM_ERR_FAILED by the Throwable
			// catch.
			throw we;
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

}

// EOF
