/*
 * Maps the two ProtocolIFType values the server serves to their URL schemes in both directions.
 * getName gives the scheme that endpoints are compared against, and getProtocolIFType turns a CIM
 * value back into its constant.
 */
package com.ws.wbem.jserver.profiles.common;

/**
 * The interface types (CIM_ProtocolEndpoint.ProtocolIFType) on which the server listens, with
 * the scheme each names.
 */
public enum ProtocolIFType {
	HTTP(4204, "http"), HTTPS(4406, "https");

	private final int mValue;
	private final String mName;

	private ProtocolIFType(int pValue, String pName) {
		mValue = pValue;
		mName = pName;
	}

	/**
	 * @return the CIM value
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * @return the scheme, e.g. "https"
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param pValue
	 *            a CIM value
	 * @return its constant, or null for a type the server does not serve
	 */
	public static ProtocolIFType getProtocolIFType(int pValue) {
		// Searches the two constants in turn, so any other value gives null and callers must check
		// for it.
		for (ProtocolIFType type : values()) {
			if (type.mValue == pValue) {
				return type;
			}
		}
		return null;
	}
}
