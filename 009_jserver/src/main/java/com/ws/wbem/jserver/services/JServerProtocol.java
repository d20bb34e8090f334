/*
 * Holds one protocol's name, its client protocol adapter and the endpoints that serve it.
 * Endpoints are added either directly or by startEndpoint, which builds and opens an HTTP or HTTPS
 * listener. getEndPoints returns a copy, so callers can loop over it while endpoints are being
 * added.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.provider.ProviderHandle;

/**
 * A protocol the server offers (e.g. CIM-XML) with its protocol adapter and its listening
 * endpoints.
 */
public class JServerProtocol implements Protocol {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	private final String mProtocolName;
	private final ProviderHandle mHandle;
	private final ClientProtocolAdapter mAdapter;
	private final List<EndPoint> mEndPoints = new ArrayList<EndPoint>();

	/**
	 * @param protocolName
	 *            the protocol's name
	 * @param enabled
	 *            <code>true</code> if the protocol is offered; every protocol of the factory is
	 * @param handle
	 *            the server's handle
	 * @param server
	 *            the server
	 * @param adapter
	 *            the adapter that serves the protocol's requests
	 */
	public JServerProtocol(String protocolName, boolean enabled, ProviderHandle handle, WBEMServer server,
			ClientProtocolAdapter adapter) {
		mProtocolName = protocolName;
		mHandle = handle;
		mAdapter = adapter;
	}

	public String getProtocolName() {
		return mProtocolName;
	}

	/**
	 * The copy is taken under the lock, so later additions don't affect an array already handed
	 * out.
	 */
	public synchronized EndPoint[] getEndPoints() {
		return mEndPoints.toArray(new EndPoint[mEndPoints.size()]);
	}

	public synchronized void addEndpoint(EndPoint endpoint) {
		mEndPoints.add(endpoint);
	}

	/**
	 * Starts a listener that only the one-time properties file names; it is called after the
	 * protocol, the scheme and the port, e.g. "CIM-XML-https-5989".
	 */
	public void startEndpoint(int port, String scheme, InetAddress boundedAddress) {
		try {
			// The scheme is upper-cased to match a constant, so "https" and "HTTPS" both work. Any
			// other scheme throws, and the exception is only logged.
			ProtocolIFType protocolIFType = ProtocolIFType.valueOf(scheme.toUpperCase());
			// The name joins protocol, scheme and port with hyphens: "CIM-XML", "https" and 5989
			// give "CIM-XML-https-5989", the name getEndPoint matches.
			EndPoint endpoint = new JServerEndpointHTTP(mAdapter, mProtocolName + "-" + scheme + "-" + port, port,
					protocolIFType, mProtocolName, boundedAddress, true, mHandle);
			endpoint.startEndpoint();
			// Added only after it has started, so an endpoint that fails to open is never listed.
			addEndpoint(endpoint);
		}
		catch (Exception e) {
			mLogger.log(Level.SEVERE, "Could not start {0} {1} endpoint on port {2}: {3}",
					new Object[] { mProtocolName, scheme, String.valueOf(port), e.toString() });
		}
	}
}
