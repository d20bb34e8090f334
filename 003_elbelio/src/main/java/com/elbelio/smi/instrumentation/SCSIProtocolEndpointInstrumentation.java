/*
 * Lists and looks up one SCSI protocol endpoint per Fibre Channel port of the managed arrays.
 * enumerate narrows the expected values to a SystemName and asks FCPortInstrumentation.getPorts
 * for the OPEN ports of each device. Each port goes to Instances.add. The path keys Name by the
 * port WWN, and createSystemName puts the endpoint in its controller's processor system.
 * getInstance leaves the lookup to FCPortInstrumentation.getPortInstance with "Name" as the key
 * that holds the WWN.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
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
 * The instances of HITACHI_SCSIProtocolEndpoint: the SCSI endpoint of each Fibre Channel port of
 * the managed arrays, named by the port's WWN, in the storage processor system of its controller.
 */
public class SCSIProtocolEndpointInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_SCSIProtocolEndpoint";

	/** ConnectionType: Fibre Channel. */
	public static final UnsignedInteger16 CPV_CONNECTIONTYPE = ProviderConstants.UINT16_TWO;

	/** ProtocolIFType: Other, described by OtherTypeDescription "SCSI". */
	public static final UnsignedInteger16 CPV_PROTOCOLIFTYPE = ProviderConstants.UINT16_ONE;

	/**
	 * @param port
	 *            a port
	 * @return the name of its storage processor system: the storage system name, ".", the port's
	 *         controller ID
	 * @throws Exception
	 *             when the port's array is not managed
	 */
	public static String createSystemName(FCPort port) throws Exception {
		// Looks up the array by the port's serial number: storage system "S1" and controller 0
		// give "S1.0".
		return RMIObjectMapping.getRMIObjectMapping(port.getSerialNumber()).getStorageSystemName() + "."
				+ port.getControlID();
	}

	/**
	 * Adds the endpoints of the managed arrays; with expected values, those of the array named by
	 * ElementName or SystemName.
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			// A fresh table, so only the system name reaches getPorts and no other expected value
			// does.
			Hashtable<String, Object> expected = new Hashtable<String, Object>();
			if (null != expectedValues) {
				// ElementName wins when both keys are present; a Hashtable holds no null values,
				// so containsKey also means a non-null value.
				Object sysName = expectedValues.containsKey("ElementName") ? expectedValues.get("ElementName")
						: expectedValues.get("SystemName");
				if (null != sysName) {
					expected.put("SystemName", sysName);
				}
			}
			// The full expectedValues, not the narrowed table, goes to getManagedDevices together
			// with both candidate key names.
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues, new String[] {
					"ElementName", "SystemName" })) {
				// Only OPEN ports are requested, so other port types get no endpoint.
				for (FCPort port : FCPortInstrumentation.getPorts(device, FCPort.PortTypeRequested.OPEN, expected)) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, port);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		FCPort port = (FCPort) o[0];
		// Role comes from the port. ConnectionType and ProtocolIFType are constants, and
		// OtherTypeDescription "SCSI" fills in the Other type that CPV_PROTOCOLIFTYPE gives.
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<UnsignedInteger16>("ConnectionType", CIMDataType.UINT16_T, CPV_CONNECTIONTYPE, false),
				new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T, port.getPortRole(), false),
				new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, CPV_PROTOCOLIFTYPE, false),
				new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, "SCSI", false),
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, port.getStrPortDisplayName(), false));
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { FCPort.class }, o, CLASS_NAME);
		FCPort port = (FCPort) o[0];
		// Ports on different controllers of one array get different SystemName values, such as
		// "S1.0" and "S1.1", and so belong to different processor systems.
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "Name", port.getPortWWN(),
				"SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName", createSystemName(port));
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Passes this instance so the shared lookup can build the result with this class's
		// methods.
		return FCPortInstrumentation.getPortInstance(this, op, propertyList, "Name");
	}
}
