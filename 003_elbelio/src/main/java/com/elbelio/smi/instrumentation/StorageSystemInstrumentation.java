/*
 * Builds CIM storage system instances, one per managed device, from each device's RMIObjectCache.
 * enumerate runs its own loop rather than Instances.enumerate. Each device becomes a reference, an
 * object path or a full instance, and the iterator is marked done only after every device
 * succeeded. generateObjectPath derives both keys from the cache's storage system name, and
 * generateInstance copies those keys into an instance with fixed status values. getInstance
 * accepts a path only when its class name and Name both match the device it resolves to.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Exposes HITACHI_StorageSystem: one instance per managed device. The Name key is the storage
 * system name, the model, a "." and the serial number.
 */
public class StorageSystemInstrumentation extends BaseInstrumentation {

	private static final String CLASSNAME = "HITACHI_StorageSystem";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		try {
			// Devices are narrowed by the Name key and by the expected Name and SystemName values.
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "Name", expectedValues, new String[] {
					"Name", "SystemName" })) {
				CIMObjectPath retOP = generateObjectPath(op, device.getRMIObject());
				// refInfo takes priority: with a reference request, neither paths nor instances
				// are added.
				if (null != refInfo) {
					refInfo.addReference(iter, retOP);
				} else if (isObjectPath) {
					iter.add(retOP);
				} else {
					iter.add(generateInstance(op, propertyList, device.getRMIObject()));
				}
			}
		} catch (WBEMException we) {
			// The iterator gets the exception and is closed before the rethrow, so its consumer
			// sees the error too. A null iterator has no one to notify.
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		} catch (Throwable th) {
			// Any other failure is wrapped as CIM_ERR_FAILED, keeping the original as its cause.
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if (null != iter) {
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
		// Reached only when no exception was thrown, so done and close never both happen.
		if (null != iter) {
			iter.done();
		}
	}

	/**
	 * @param args
	 *            the device's RMIObjectCache
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... args) throws WBEMException {
		// The path is built first, and its Name is reused for Caption, Description and
		// ElementName.
		CIMObjectPath retOP = generateObjectPath(op, args);
		String name = (String) retOP.getKey("Name").getValue();
		CIMProperty<?>[] props = {
				retOP.getKey("CreationClassName"),
				retOP.getKey("Name"),
				new CIMProperty<String>("NameFormat", CIMDataType.STRING_T, "Other", false),
				new CIMProperty<String>("Caption", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("Description", CIMDataType.STRING_T, name, false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, name, false),
				new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16>("RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false),
				new CIMProperty<UnsignedInteger16>("EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false),
				new CIMProperty<UnsignedInteger16[]>("OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[] { ProviderConstants.UINT16_TWO }, false),
				new CIMProperty<String[]>("StatusDescriptions", CIMDataType.STRING_ARRAY_T, new String[] { ProviderConstants
						.getOpStatusDescription(ProviderConstants.OP_STATUS_INDEX.OK) }, false),
				new CIMProperty<UnsignedInteger16>("HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false),
				new CIMProperty<UnsignedInteger16[]>("Dedicated", CIMDataType.UINT16_ARRAY_T, new UnsignedInteger16[] {
						ProviderConstants.UINT16_THREE, new UnsignedInteger16(15) }, false) };
		// filterProperties keeps only the properties asked for in propertyList.
		return new CIMInstance(retOP, props).filterProperties(propertyList);
	}

	/**
	 * @param args
	 *            the device's RMIObjectCache
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... args) throws WBEMException {
		// Checks args against the single RMIObjectCache type before the cast below.
		ProviderLibs.validateVARArgs(new Class<?>[] { RMIObjectCache.class }, args, CLASSNAME);
		String name = ((RMIObjectCache) args[0]).getSMISMappingContainer().getStorageSystemName();
		CIMProperty<?>[] keys = {
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, CLASSNAME, true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true) };
		// Scheme, host, port, namespace and XML schema name are copied from the request path. Only
		// the class and keys are new.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CLASSNAME, keys, op
				.getXmlSchemaName());
	}

	/**
	 * Any missing key, other class name or unknown Name ends in CIM_ERR_NOT_FOUND.
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// The device is found from the Name key before any key checks.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "Name");
		CIMProperty<?> ccName = op.getKey("CreationClassName");
		CIMProperty<?> name = op.getKey("Name");
		// Both the class name and Name are compared ignoring case, and a missing key fails the
		// test.
		if (null != ccName && CLASSNAME.equalsIgnoreCase((String) ccName.getValue()) && null != name
				&& device.getStorageSystemName().equalsIgnoreCase((String) name.getValue())) {
			return generateInstance(op, propertyList, device.getRMIObject());
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
