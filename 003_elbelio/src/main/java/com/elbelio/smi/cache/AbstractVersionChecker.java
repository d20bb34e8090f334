/*
 * Holds the serial number of the one array a version checker watches, fixed at construction, and
 * the cache logger its subclasses share.
 */
package com.elbelio.smi.cache;

import java.util.logging.Logger;

/**
 * Base of the version checkers: each watches one array.
 */
public abstract class AbstractVersionChecker implements VersionCheckerIF {

	/**
	 * The cache's log.
	 */
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	private final String serialNumber;

	/**
	 * @param pSerialNumber
	 *            the serial number of the array to watch
	 */
	protected AbstractVersionChecker(final String pSerialNumber) {
		serialNumber = pSerialNumber;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}
}
