/*
 * Shared base for the per-iSCSI-port endpoint classes; subclasses supply the class name and
 * generateInstance. enumerate reads every iSCSI settings record of each device, pairs it with the
 * iSCSI FCPort of the same ID, and hands the pair to Instances.add. getInstance parses Name as a
 * port number, finds the port and checks its SystemName before reading that port's settings. The
 * argument order, port then settings, is enforced by generateObjectPath and relied on by
 * subclasses.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.Instances;
import com.elbelio.smi.instrumentation.SCSIProtocolEndpointInstrumentation;

import java.util.Hashtable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The protocol endpoints of which each iSCSI port has one (IP, TCP): keyed by the port number
 * (Name) in the storage processor system of the port's controller, made of the port (FCPort) and
 * its iSCSI settings (ISCSIreadAllPortInfo).
 */
abstract class ISCSIPortEndpoints extends BaseInstrumentation {

	private final String mClassName;

	/**
	 * @param className
	 *            the CIM class of the endpoints
	 */
	ISCSIPortEndpoints(String className) {
		mClassName = className;
	}

	@Override
	public void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo) throws WBEMException {
		Instances.enumerate(iter, () -> {
			for (RMIObjectMapping device : ProviderLibs.getManagedDevices(op, "SystemName", expectedValues)) {
				CommonClassAsList<ISCSIreadAllPortInfo> callback = new CommonClassAsList<ISCSIreadAllPortInfo>();
				// Collects the device's iSCSI settings records into callback.
				ISCSIreadAllPortInfo.getISCSIAllPortInfo(device.getRMIObject(), callback, -1);
				for (ISCSIreadAllPortInfo iSCSI : callback.getReturnValue()) {
					// The record ID is cast to short to find the port. A record without a matching
					// iSCSI port is skipped.
					FCPort port = FCPort.find((short) iSCSI.getId(), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
					if (null != port) {
						Instances.add(iter, this, op, propertyList, isObjectPath, refInfo, port, iSCSI);
					}
				}
			}
		});
	}

	/**
	 * @param o
	 *            the port (FCPort) and its iSCSI settings (ISCSIreadAllPortInfo)
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception {
		// Both arguments are validated even though only the port feeds the keys.
		ProviderLibs.validateVARArgs(new Class[] { FCPort.class, ISCSIreadAllPortInfo.class }, o, mClassName);
		FCPort port = (FCPort) o[0];
		// Name is the port number as text. Example: port 3 gives "3".
		return Instances.path(op, mClassName, "CreationClassName", mClassName, "Name", String.valueOf(port.getPort()),
				"SystemCreationClassName", "HITACHI_StorageProcessorSystem", "SystemName", SCSIProtocolEndpointInstrumentation
						.createSystemName(port));
	}

	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "SystemName");
		return Instances.get(op, () -> {
			String name = (String) op.getKeyValue("Name");
			if (null != name) {
				// A Name that is not a number makes parseShort throw NumberFormatException.
				FCPort port = FCPort.find(Short.parseShort(name), FCPort.PortTypeRequested.iSCSI, device.getRMIObject());
				// The port's SystemName must equal the path's, compared case-sensitively, or
				// nothing is returned.
				if (null != port && SCSIProtocolEndpointInstrumentation.createSystemName(port).equals(op.getKeyValue("SystemName"))) {
					// The settings are looked up by port number and passed second, matching the
					// order enumerate uses.
					return generateInstance(op, propertyList, port, ISCSIreadAllPortInfo.find(device.getRMIObject(), port.getPort()));
				}
			}
			return null;
		});
	}
}
