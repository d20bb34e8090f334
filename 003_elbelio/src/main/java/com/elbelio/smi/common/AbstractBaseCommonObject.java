/*
 * Holds the array serial number that every cached object carries and bases equality on it: two
 * objects are equal when they are of exactly the same class and have the same serial number, with
 * null equal to null. Subclasses build their own hashCode and equals on top of these. The two
 * loggers are static and shared by every subclass.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Base of the provider's cached objects: each belongs to the array with its serial number.
 */
public abstract class AbstractBaseCommonObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The cache's log.
	 */
	protected static final Logger cacheLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * The provider's log.
	 */
	protected static final Logger providerLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private String serialNumber;

	/**
	 * @param pSerialNumber
	 *            the serial number of the array the object belongs to
	 */
	protected AbstractBaseCommonObject(final String pSerialNumber) {
		serialNumber = pSerialNumber;
	}

	/**
	 * @return the serial number of the array the object belongs to
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param pSerialNumber
	 *            the serial number of the array the object belongs to
	 */
	protected void setSerialNumber(final String pSerialNumber) {
		serialNumber = pSerialNumber;
	}

	@Override
	public int hashCode() {
		return null == serialNumber ? 0 : serialNumber.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so objects of different subclasses are never equal
		// here, even with the same serial number.
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		final String other = ((AbstractBaseCommonObject) obj).serialNumber;
		return null == serialNumber ? null == other : serialNumber.equals(other);
	}
}
