/*
 * Pairs one port user's name, kept as raw bytes, with that user's secret, kept as a string.
 */
package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * An FC-SP user (host) of a host group.
 */
public class LUNMUserInfoFCSPClass implements Serializable {

	private static final long serialVersionUID = 1L;

	/** strPortSecret. */
	public String strPortSecret;

	/** bPortUserName. */
	public byte[] bPortUserName;
}
