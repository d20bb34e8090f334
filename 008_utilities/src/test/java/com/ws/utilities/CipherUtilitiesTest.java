/*
 * Checks that null and supported names give null, and that unsupported names are reported in the
 * order they were given.
 */
package com.ws.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CipherUtilitiesTest {

	@Test
	public void namesTheUnsupportedCiphers() {
		assertNull(CipherUtilities.validateCiphers(null));
		assertNull(CipherUtilities.validateCiphers(new String[] { "TLS_AES_128_GCM_SHA256" }));
		// This relies on the runtime supporting TLS_AES_128_GCM_SHA256; if it did not, that name
		// would appear between the other two.
		assertEquals("TLS_NONE, RC4",
				CipherUtilities.validateCiphers(new String[] { "TLS_NONE", "TLS_AES_128_GCM_SHA256", "RC4" }));
	}
}
