/*
 * Builds CIM Ethernet port instances for the iSCSI ports of the managed arrays. It uses the FCPort
 * records and the FCPortInstrumentation.getPorts lookup, restricted to the iSCSI port type.
 * enumerate passes the caller's expected values straight to getPorts. getInstance builds its own
 * expected-values table from the path keys and takes the first port returned. generateObjectPath
 * places each port in the storage processor system named by
 * SCSIProtocolEndpointInstrumentation.createSystemName, the same SystemName the iSCSI endpoints
 * use.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.FCPortInstrumentation;
import com.elbelio.smi.instrumentation.Instances;
import com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * The instances of HITACHI_EthernetPort: the iSCSI ports of the managed arrays, keyed by DeviceID
 * "port number.MAC address" in the storage processor system of their controller.
 */
public class EthernetPortInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_EthernetPort";

	/**
	 * Adds the iSCSI ports; with expected values, those of SystemName and PortID.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				// The expected values, possibly null, are forwarded unchanged so getPorts can
				// filter by them.
				for (FCPort port : FCPortInstrumentation.getPorts(device, FCPort.PortTypeRequested.iSCSI, expectedValues)) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, port);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		FCPort port = (FCPort) o[0];
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, port.getStrPortDisplayName(), false),
				new CIMProperty<String>("PermanentAddress", CIMDataType.STRING_T, port.getPortWWN(), false),
				new CIMProperty<UnsignedInteger16>("PortNumber", CIMDataType.UINT16_T, new UnsignedInteger16(port.getPort()), false));
	}

	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { FCPort.class }, o, CLASS_NAME);
		FCPort port = (FCPort) o[0];
		// DeviceID is the port number, a dot, then the WWN. Example: port 5 with WWN w gives
		// "5.w".
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "DeviceID", port.getPort() + "."
				+ port.getPortWWN(), "SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName",
				SCSIProtocolEndpointInstrumentation.createSystemName(port));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		String deviceID = (String) op.getKeyValue("DeviceID");
		Object sysName = op.getKeyValue("SystemName");
		// Without both DeviceID and SystemName, nothing is looked up and the method ends in
		// CIM_ERR_NOT_FOUND.
		if (null != deviceID && null != sysName) {
			Hashtable<String, Object> expected = new Hashtable<String, Object>();
			expected.put("SystemName", sysName);
			// getAllButEndString drops the last separator-delimited segment of DeviceID, leaving
			// the port part as PortID.
			expected.put("PortID", ProviderLibs.getAllButEndString(deviceID, ProviderConstants.ID_SEPERATOR_AS_CHAR));
			for (FCPort port : FCPortInstrumentation.getPorts(device, FCPort.PortTypeRequested.iSCSI, expected)) {
				try {
					// Only the first port returned is used; any further matches are ignored.
					return generateInstance(op, propertyList, port);
				} catch (Exception e) {
					// Build failures are wrapped as CIM_ERR_FAILED, keeping the cause.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
				}
			}
		}
		// Reached when a key is missing or no port matched.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
	}
}
