/*
 * Maps CIM EnabledDefault codes to constants and back, decoding codes by a linear scan over the
 * declared constants.
 */
package com.ws.wbem.jserver.profiles.common;

/**
 * The values of CIM_EnabledLogicalElement.EnabledDefault.
 */
public enum EnabledDefault {
	/**
	 * Codes that are not listed, such as 4 or 8, have no constant and decode to null.
	 */
	Enabled(2), Disabled(3), NotApplicable(5), EnabledButOffline(6), NoDefault(7), Quiesce(9);

	private final int mValue;

	private EnabledDefault(int pValue) {
		mValue = pValue;
	}

	/**
	 * @return the CIM value
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * @param pValue
	 *            a CIM value
	 * @return its constant, or null for an unknown value
	 */
	public static EnabledDefault getEnabledDefault(int pValue) {
		for (EnabledDefault value : values()) {
			// For example 6 gives EnabledButOffline, while 4 matches nothing and yields null.
			if (value.mValue == pValue) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @param pEnabled
	 *            true for Enabled
	 * @return Enabled or Disabled
	 */
	public static EnabledDefault getEnabledDefault(boolean pEnabled) {
		// true maps to code 2 and false to code 3.
		return pEnabled ? Enabled : Disabled;
	}
}
