package com.ws.wbem.jserver.embed;

/**
 * The protocols that a WBEM server offers to its clients, with their listening endpoints.
 */
public interface JWBEMServerProtocolData {

	/**
	 * Builds the protocols and starts their enabled endpoints.
	 *
	 * @return the protocols
	 */
	Protocol[] getSupportedProtocols();

	/**
	 * Names the handler of a protocol's requests.
	 */
	void setParser(String protocol, RequestHandler handler);
}
