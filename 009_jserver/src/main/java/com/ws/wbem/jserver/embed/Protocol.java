package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

/**
 * A protocol that the server offers (e.g. CIM-XML) with its listening endpoints.
 */
public interface Protocol {

	/**
	 * @return the protocol's name
	 */
	String getProtocolName();

	/**
	 * @return the endpoints, started or not
	 */
	EndPoint[] getEndPoints();

	/**
	 * Adds an endpoint as it is, started or not.
	 */
	void addEndpoint(EndPoint endpoint);

	/**
	 * Starts a listener that no repository endpoint describes and adds it.
	 *
	 * @param port
	 *            the port
	 * @param scheme
	 *            the interface type's name, e.g. "HTTPS"
	 * @param boundedAddress
	 *            the address to bind to, or <code>null</code> for all
	 */
	void startEndpoint(int port, String scheme, InetAddress boundedAddress);
}
