/*
 * Builds the IP protocol endpoint instance of an iSCSI port from its ISCSIreadAllPortInfo
 * settings. Keys, enumeration and lookup come from ISCSIPortEndpoints, and this class only adds
 * the address properties.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.instrumentation.Instances;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * The instances of HITACHI_IPProtocolEndpoint: the IP endpoint of each iSCSI port, with its IPv4
 * address, subnet mask and gateway.
 */
public class IPProtocolEndpointInstrumentation extends ISCSIPortEndpoints {

	/** ProtocolIFType: IPv4. */
	private static final UnsignedInteger16 IPV4 = new UnsignedInteger16(4096);

	IPProtocolEndpointInstrumentation() {
		super("HITACHI_IPProtocolEndpoint");
	}

	@Override
	public CIMInstance generateInstance(CIMObjectPath op, String[] propertyList, Object... o) throws Exception {
		// o[1] holds the settings. o[0], the port, is used by generateObjectPath.
		ISCSIreadAllPortInfo iSCSI = (ISCSIreadAllPortInfo) o[1];
		return Instances.instance(generateObjectPath(op, o), propertyList,
				new CIMProperty<String>("IPv4Address", CIMDataType.STRING_T, iSCSI.getIpv4AddressStr(), false),
				new CIMProperty<String>("SubnetMask", CIMDataType.STRING_T, dotted(iSCSI.getIpv4SubnetMask()), false),
				new CIMProperty<String>("GatewayIPv4Address", CIMDataType.STRING_T, iSCSI.getIpv4DefaultGatewayStr(), false),
				new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T, IPV4, false));
	}

	private static String dotted(int[] address) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; null != address && i < address.length; i++) {
			ret.append(0 == i ? "" : ".").append(address[i]);
		}
		return ret.toString();
	}
}
