package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Checks TLS cipher suite names against those this Java runtime supports.
 */
public final class CipherUtilities {

	private CipherUtilities() {
	}

	/**
	 * @param ciphers
	 *            cipher suite names, or null for the runtime's defaults
	 * @return the names the runtime does not support, separated by commas, or null when it
	 *         supports all
	 */
	public static String validateCiphers(String[] ciphers) {
		if (null == ciphers) {
			return null;
		}
		List<String> supported;
		try {
			supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
		} catch (NoSuchAlgorithmException e) {
			supported = new ArrayList<String>();
		}
		List<String> invalid = new ArrayList<String>();
		for (String cipher : ciphers) {
			if (!supported.contains(cipher)) {
				invalid.add(cipher);
			}
		}
		return invalid.isEmpty() ? null : String.join(",", invalid);
	}
}
