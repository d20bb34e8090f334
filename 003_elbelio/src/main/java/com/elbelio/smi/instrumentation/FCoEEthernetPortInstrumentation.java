/*
 * Lists and looks up the FCoE ports of every managed array as CIM instances. enumerate walks the
 * managed devices, gathers each device's FCoE objects into a CommonClassAsList callback and hands
 * each one to Instances.add, which calls back into generateObjectPath or generateInstance.
 * DeviceID holds the port number. SystemName holds the storage system name for the port's serial
 * number, a dot and the controller ID. getInstance parses these two keys back into shorts and asks
 * FCoE.find for the matching port.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCoE;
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
 * The instances of HITACHI_FCoEEthernetPort: the FCoE ports of the managed arrays, keyed by their
 * port number (DeviceID) in the storage processor system of their controller.
 */
public class FCoEEthernetPortInstrumentation extends BaseInstrumentation {

	private static final String CLASS_NAME = "HITACHI_FCoEEthernetPort";

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				CommonClassAsList<FCoE> callback = new CommonClassAsList<FCoE>();
				// Fills callback, so its list can only be read after this call returns.
				FCoE.getFCoEs(device.getRMIObject(), callback, null, null);
				for (FCoE fcoe : callback.getReturnValue()) {
					Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, fcoe);
				}
			}
		});
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// PortNumber repeats the same port number that DeviceID holds as a string;
		// Instances.instance adds the path's keys and OperationalStatus.
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<UnsignedInteger16>("PortNumber",
				CIMDataType.UINT16_T, new UnsignedInteger16(((FCoE) o[0]).getPort()), false));
	}


	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		ProviderLibs.validateVARArgs(new Class[] { FCoE.class }, o, CLASS_NAME);
		FCoE fcoe = (FCoE) o[0];
		// For storage system name "S1", controller 2 and port 5, the keys are DeviceID "5" and
		// SystemName "S1.2".
		return Instances.path(op, CLASS_NAME, "CreationClassName", CLASS_NAME, "DeviceID", String.valueOf(fcoe.getPort()),
				"SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName", RMIObjectMapping.getRMIObjectMapping(
						fcoe.getSerialNumber()).getStorageSystemName() + "." + fcoe.getCtrlIDAsShort());
	}


	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Resolved outside the lambda, so an exception thrown here reaches the caller as is and
		// skips Instances.get's mapping to CIM_ERR_NOT_FOUND or CIM_ERR_FAILED.
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		return Instances.get(op, () -> {
			String sysName = (String) op.getKeyValue("SystemName");
			String port = (String) op.getKeyValue("DeviceID");
			if (null != sysName && null != port) {
				// A non-numeric controller part or DeviceID, or one outside the short range,
				// throws NumberFormatException, which Instances.get reports as not found.
				FCoE fcoe = FCoE.find(Short.parseShort(ProviderLibs.getEndString(sysName)), Short.parseShort(port), device
						.getRMIObject());
				if (null != fcoe) {
					return generateInstance(op, propertyList, fcoe);
				}
			}
			// A missing key or an unknown port gives null, and Instances.get turns that into
			// CIM_ERR_NOT_FOUND.
			return null;
		});
	}
}
