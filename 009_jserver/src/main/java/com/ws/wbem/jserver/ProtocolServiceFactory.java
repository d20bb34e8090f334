/*
 * Keeps a fixed registry mapping protocol names to their adapters, filled once during class
 * initialization with a single CIM-XML adapter. Lookups and the name listing both read that map,
 * whose insertion order fixes the listing order.
 */
package com.ws.wbem.jserver;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The protocols that the server offers its clients, each with its one protocol adapter: CIM-XML
 * (DSP0200) over HTTP and HTTPS.
 */
public final class ProtocolServiceFactory {

	/**
	 * Never modified after the static initializer runs, so the same adapter instance is returned
	 * on every lookup.
	 */
	private static final Map<String, ClientProtocolAdapter> sAdapters = new LinkedHashMap<String, ClientProtocolAdapter>();

	static {
		sAdapters.put("CIM-XML", new ClientProtocolAdapter("CIM-XML"));
	}

	private ProtocolServiceFactory() {
	}

	/**
	 * @return the names of the protocols
	 */
	public static Enumeration<String> getProtocolList() {
		return Collections.enumeration(sAdapters.keySet());
	}

	/**
	 * @param protocol
	 *            a protocol's name
	 * @return its adapter, or <code>null</code> for a protocol the server does not offer
	 */
	public static ClientProtocolAdapter getProtocolAdapter(String protocol) {
		// The lookup is by exact, case-sensitive name, so "cim-xml" gives null.
		return sAdapters.get(protocol);
	}
}
