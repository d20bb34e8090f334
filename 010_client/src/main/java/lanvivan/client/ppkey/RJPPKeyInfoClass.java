/*
 * Copies a product's name and its licence counter list from the server's key information.
 */
package lanvivan.client.ppkey;

import java.util.List;

import lanvivan.serverux.dataimpl.PPKget1PPInfo;

/**
 * A program product of the licence key list: its name and its licence counters.
 */
public class RJPPKeyInfoClass {

	/** The product's name. */
	public String m_strPPName;

	/** Its licence counters, PPKLicenseCounter. */
	public List m_licenseCounter;

	/**
	 * Creates the entry of a product's key information.
	 *
	 * @param info the key information
	 */
	public RJPPKeyInfoClass(PPKget1PPInfo info) {
		m_strPPName = info.strPPName;
		// The same list reference is kept, not a copy, so changes through either object are seen
		// by both.
		m_licenseCounter = info.licenseCounter;
	}
}
