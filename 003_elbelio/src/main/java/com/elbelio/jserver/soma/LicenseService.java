/*
 * Shares one LicenseManager between the server's lifecycle calls and the threads asking
 * isLicensed, through a volatile static field. close empties the field before stopping the
 * manager, so isLicensed answers false from then on.
 */
package com.elbelio.jserver.soma;

import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.WBEMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.provider.ProviderHandle;

/**
 * The server service that owns the provider's {@link LicenseManager}: it makes one when the server
 * starts the provider's services, lets it check the array's licence, and stops it at shutdown. The
 * provider answers requests only while {@link #isLicensed()} holds.
 */
public class LicenseService implements JServerService {

	private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	private static volatile LicenseManager manager;

	/**
	 * @return true while the provider's licence is valid: checked and found, or not needed
	 */
	public static boolean isLicensed() {
		// Read once into a local, so a concurrent close cannot null the field between the null
		// check and isValid.
		final LicenseManager current = manager;
		return null != current && current.isValid();
	}

	@Override
	public void initialize(final WBEMServer pServer, final ProviderHandle pClient, final Logger pLogger) {
		final LicenseManager created = new LicenseManager();
		manager = created;
		created.checkLicense();
		mLogger.log(Level.INFO, "Licence check started");
	}

	@Override
	public void close() {
		final LicenseManager current = manager;
		manager = null;
		if (null != current) {
			current.stop();
		}
	}

	@Override
	public void reset() {
		close();
		// initialize uses none of its arguments, so passing nulls changes nothing.
		initialize(null, null, null);
	}
}
