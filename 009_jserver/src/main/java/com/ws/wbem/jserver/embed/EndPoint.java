package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * One listening port of a protocol: a port, a scheme (HTTP or HTTPS) and an optional bound
 * address, started and stopped on request.
 */
public interface EndPoint {

	/**
	 * @return the address the port is bound to, or <code>null</code> for all
	 */
	InetAddress getBoundToAddress();

	/**
	 * @return <code>true</code> if the endpoint is enabled by default
	 */
	boolean getEnabledDefault();

	/**
	 * @return the name of the endpoint
	 */
	String getName();

	/**
	 * @return the port
	 */
	int getPort();

	/**
	 * @return the scheme, e.g. "HTTP" or "HTTPS"
	 */
	String getScheme();

	/**
	 * @return <code>true</code> if the listening port is open
	 */
	boolean isStarted();

	/**
	 * Stops the endpoint and starts it again on the bound address.
	 */
	void resetEndpoint(int port, InetAddress boundedAddress) throws WBEMException;

	/**
	 * Changes and stores whether the endpoint is enabled by default.
	 */
	void setEnabledDefault(boolean enabled) throws WBEMException;

	/**
	 * Opens the listening port.
	 */
	void startEndpoint() throws WBEMException;

	/**
	 * Closes the listening port.
	 */
	void stopEndpoint();
}
