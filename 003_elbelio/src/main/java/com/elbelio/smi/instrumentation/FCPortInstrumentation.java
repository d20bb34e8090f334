/*
 * Serves Fibre Channel port instances, keyed by WWN under the storage processor system of each
 * port. getPorts is the shared filter: it reads all ports of one array and keeps those of the
 * requested kind that match any expected SystemName, PortID and DeviceID. enumerate applies it
 * with OPEN to each managed array. getPortInstance takes the instrumentation and the WWN key as
 * parameters, applies the filter to one path's keys and builds the first match.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_FCPort: the Fibre Channel (OPEN) ports of the managed arrays, each in
 * the storage processor system of its controller, keyed by its WWN (DeviceID).
 */
public class FCPortInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_FCPort";

	/**
	 * @param device
	 *            a managed array
	 * @param type
	 *            the kind of the ports
	 * @param expectedValues
	 *            when not null, SystemName (of the storage system or of a processor system),
	 *            PortID (the port number) and DeviceID (the WWN) that the ports must have
	 * @return the array's ports of that kind that have them
	 * @throws WBEMException
	 *             when the ports can not be read
	 */
	public static List<FCPort> getPorts(RMIObjectMapping device, FCPort.PortTypeRequested type,
			Hashtable<String, Object> expectedValues) throws WBEMException {
		// With null expectedValues all three filters stay null, and every port of the requested
		// kind passes.
		Object sysName = null == expectedValues ? null : expectedValues.get("SystemName");
		Object portID = null == expectedValues ? null : expectedValues.get("PortID");
		Object wwn = null == expectedValues ? null : expectedValues.get("DeviceID");
		CommonClassAsList<FCPort> callback = new CommonClassAsList<FCPort>();
		FCPort.getFCPorts(device.getRMIObject(), callback, false, true, null, null);
		List<FCPort> ret = new ArrayList<FCPort>();
		try {
			for (FCPort port : callback.getReturnValue()) {
				// SystemName may be the array's storage system name or the port's processor system
				// name, so a path with either one reaches the port. PortID is compared as text: an
				// expected "3" matches port 3, but an Integer 3 would not, since equals also
				// compares types.
				if (port.isRequestedType(type)
						&& (null == sysName || sysName.equals(device.getStorageSystemName())
								|| sysName.equals(SCSIProtocolEndpointInstrumentation.createSystemName(port)))
						&& (null == portID || portID.equals(String.valueOf(port.getPort())))
						&& (null == wwn || wwn.equals(port.getPortWWN()))) {
					ret.add(port);
				}
			}
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}


	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues,
					new String[] { "SystemName" })) {
				// Only OPEN ports become instances; expectedValues is passed on, so the
				// SystemName, PortID and DeviceID filters apply to each port.
				for (FCPort port : getPorts(device, FCPort.PortTypeRequested.OPEN, expectedValues)) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, port);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		FCPort port = (FCPort) o[0];
		// ElementName and Name both carry the display name; PermanentAddress repeats the WWN that
		// is also the DeviceID key.
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, port.getStrPortDisplayName(), false),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, port.getStrPortDisplayName(), false),
				new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, port.getPortWWN(), false),
				new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T, new UnsignedInteger16(port.getPort()), false),
				new CIMProperty<UnsignedInteger16>("PortType", CIMDataType.UINT16_T, port.getPortType(), false),
				new CIMProperty<UnsignedInteger16>("UsageRestriction", CIMDataType.UINT16_T, port.getPortRestriction(), false),
				new CIMProperty<UnsignedInteger64>("Speed", CIMDataType.UINT64_T, port.getPortSpeed(), false));
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { FCPort.class }, o, CLASS_NAME);
		FCPort port = (FCPort) o[0];
		// SystemName is the processor system name from createSystemName, the value that
		// getPortInstance later matches through getPorts.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "DeviceID", port.getPortWWN(),
				"SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName", SCSIProtocolEndpointInstrumentation
						.createSystemName(port));
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// DeviceID is this class's WWN key.
		return getPortInstance(this, op, propertyList, "DeviceID");
	}

	/**
	 * @param inst
	 *            the instrumentation of the instance's class
	 * @param op
	 *            the path of an instance of a Fibre Channel port
	 * @param propertyList
	 *            its properties, null for all
	 * @param wwnKey
	 *            the key that holds the port's WWN
	 * @return the instance of the port of op's SystemName and WWN
	 * @throws WBEMException
	 *             CIM_ERR_NOT_FOUND when there is none
	 */
	static CIMInstance getPortInstance(BaseInstrumentation inst, CIMObjectPath op, String[] propertyList, String wwnKey)
			throws WBEMException {
		// The array comes from the path's SystemName before the lookup runs.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		return Instances.get(op, () -> {
			Object sysName = op.getKeyValue("SystemName");
			Object wwn = op.getKeyValue(wwnKey);
			// A path missing SystemName or the WWN key gives null, meaning no instance.
			if (null != sysName && null != wwn) {
				Hashtable<String, Object> expected = new Hashtable<String, Object>();
				expected.put("SystemName", sysName);
				// The WWN goes under DeviceID whatever wwnKey is, because getPorts reads only that
				// name.
				expected.put("DeviceID", wwn);
				for (FCPort port : getPorts(device, FCPort.PortTypeRequested.OPEN, expected)) {
					// Returns on the first match; an empty list falls through to null.
					return inst.generateInstance(op, propertyList, port);
				}
			}
			return null;
		});
	}
}
