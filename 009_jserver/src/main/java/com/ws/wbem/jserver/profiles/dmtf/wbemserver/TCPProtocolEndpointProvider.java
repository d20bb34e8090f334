/*
 * Handles RequestStateChange on the server's TCP endpoint instances and leaves every other method
 * to the base provider. It reads the stored endpoint through the request path with SystemName set
 * back to "unknown", and finds the running EndPoint of the same Name through
 * ProtocolServiceProvider. It then starts or stops that endpoint and only afterwards records
 * EnabledState, so the stored state changes only once the endpoint has.
 */
package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The provider of the server's listening endpoints (CIM_TCPProtocolEndpoint), kept in the
 * repository. Its method RequestStateChange enables (2) or disables (3) an endpoint: it opens or
 * closes the endpoint's port and records the new EnabledState.
 */
public class TCPProtocolEndpointProvider extends BaseInstanceProvider {

	/** The class of the endpoints */
	static final String CCN_TCP_PROTOCOL_ENDPOINT = "CIM_TCPProtocolEndpoint";

	private static final int ENABLED = 2;
	private static final int DISABLED = 3;
	private static final UnsignedInteger32 COMPLETED = new UnsignedInteger32(0);
	private static final UnsignedInteger32 FAILED = new UnsignedInteger32(4);
	private static final UnsignedInteger32 INVALID_PARAMETER = new UnsignedInteger32(5);

	/**
	 * @param op
	 *            a path whose namespace (and scheme, host and port) the result takes
	 * @param protocol
	 *            the protocol's name, e.g. "CIM-XML"
	 * @param name
	 *            the endpoint's name
	 * @return the path of the endpoint in the repository
	 */
	public static CIMObjectPath generateTCPProtocolEndpointObjectPath(CIMObjectPath op, String protocol, String name) {
		// Uses the same key layout as the protocol services, with CreationClassName fixed to the
		// endpoint class.
		return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), CCN_TCP_PROTOCOL_ENDPOINT,
				ProtocolServiceProvider.systemElementKeys(CCN_TCP_PROTOCOL_ENDPOINT, name));
	}

	@Override
	public void initialize(ProviderHandle pHandle) throws WBEMException {
		super.initialize(pHandle);
		// Set after the base initialize, so this class name replaces any value the base set.
		mClassName = CCN_TCP_PROTOCOL_ENDPOINT;
	}

	/**
	 * RequestStateChange: returns 0 when done, 5 for another RequestedState than 2 or 3, 4 when
	 * the endpoint's port can not be opened or the endpoint is not running in this server.
	 */
	@Override
	public UnsignedInteger32 invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		if (!"RequestStateChange".equalsIgnoreCase(pMethodName))
			return super.invokeMethod(pPath, pMethodName, pInArgs, pOutArgs);
		int requestedState = -1;
		for (CIMArgument<?> arg : pInArgs)
			if ("RequestedState".equalsIgnoreCase(arg.getName()) && null != arg.getValue())
				requestedState = Integer.parseInt(arg.getValue().toString().trim());
		if (ENABLED != requestedState && DISABLED != requestedState)
			return INVALID_PARAMETER;
		// The client's path carries the host as SystemName, so it is turned back into the
		// repository's form before the lookup.
		CIMInstance ci = mInternalProvider.getInstance(cleanSystemName(pPath), null);
		EndPoint endpoint = ProtocolServiceProvider.getEndPoint((String) ci.getPropertyValue("Name"));
		// When no running endpoint has that name, for example because initialize could not build
		// the protocols, the result is 4 and the stored state is not touched.
		if (null == endpoint)
			return FAILED;
		if (ENABLED == requestedState) {
			try {
				// When the port can't be opened, the method returns 4 and keeps the stored
				// EnabledState, so the repository never records as enabled an endpoint that failed
				// to start.
				endpoint.startEndpoint();
			}
			catch (WBEMException e) {
				mLogger.log(Level.SEVERE, "Could not enable " + pPath, e);
				return FAILED;
			}
		}
		else
			endpoint.stopEndpoint();
		// EnabledState is set to the requested value, 2 or 3, whatever it held before.
		CIMProperty<?>[] props = { new CIMProperty<UnsignedInteger16>("EnabledState", CIMDataType.UINT16_T,
				new UnsignedInteger16(requestedState)) };
		mInternalProvider.modifyInstance(deriveInstance(ci, props), new String[] { "EnabledState" });
		return COMPLETED;
	}
}
