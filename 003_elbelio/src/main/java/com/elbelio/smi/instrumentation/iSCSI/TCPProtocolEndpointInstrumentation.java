/*
 * Builds the CIM instance of the TCP endpoint of one iSCSI port, with the port's TCP port number
 * and a fixed ProtocolIFType, under the class name passed up to ISCSIPortEndpoints.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.instrumentation.Instances;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;

/**
 * The instances of HITACHI_TCPProtocolEndpoint: the TCP endpoint of each iSCSI port, with its TCP
 * port number.
 */
public class TCPProtocolEndpointInstrumentation extends ISCSIPortEndpoints {

	/** ProtocolIFType: TCP. */
	private static final UnsignedInteger16 TCP = new UnsignedInteger16(4111);

	TCPProtocolEndpointInstrumentation() {
		super("HITACHI_TCPProtocolEndpoint");
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// The second extra argument must be the port's data, or the cast throws a
		// ClassCastException; the object path is built from all the extra arguments.
		ISCSIreadAllPortInfo iSCSI = (ISCSIreadAllPortInfo) o[1];
		return Instances.instance(generateObjectPath(op, o), propertyList, new CIMProperty<UnsignedInteger32>("PortNumber",
				CIMDataType.UINT32_T, new UnsignedInteger32(iSCSI.getTcpPortNumber()), false), new CIMProperty<UnsignedInteger16>(
				"ProtocolIFType", CIMDataType.UINT16_T, TCP, false));
	}
}
