/*
 * Adds a resource number and a changeable nickname to the serial number of
 * AbstractBaseCommonObject; hashCode and equals build on the base ones, so the class and the
 * serial number must match as well as both strings.
 */
package com.elbelio.smi.common;

/**
 * A nickname that the array keeps for one of its resources (an LDEV, a pool), named by the
 * resource's number as a decimal string. Two nicknames are equal when they name the same
 * resource with the same text.
 */
public abstract class AbstractNickName extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	private final String deviceNumber;

	private String nickname;

	/**
	 * @param pDeviceNumber
	 *            the resource's number as a decimal string
	 * @param pSerialNumber
	 *            the array's serial number
	 * @param pNickname
	 *            the nickname
	 */
	protected AbstractNickName(final String pDeviceNumber, final String pSerialNumber, final String pNickname) {
		super(pSerialNumber);
		deviceNumber = pDeviceNumber;
		nickname = pNickname;
	}

	/**
	 * @return the resource's number as a decimal string
	 */
	public String getDeviceNumber() {
		return deviceNumber;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * @param pNickname
	 *            the new nickname
	 */
	public void setNickname(final String pNickname) {
		nickname = pNickname;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((deviceNumber == null) ? 0 : deviceNumber.hashCode());
		// The nickname is part of the hash, so calling setNickname on an object held in a hash set
		// or used as a map key leaves it filed under its old hash.
		result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals has already required the same class, so the cast below cannot fail.
		if (!super.equals(obj)) {
			return false;
		}
		final AbstractNickName other = (AbstractNickName) obj;
		return (null == deviceNumber ? null == other.deviceNumber : deviceNumber.equals(other.deviceNumber))
				&& (null == nickname ? null == other.nickname : nickname.equals(other.nickname));
	}

	@Override
	public String toString() {
		return "serialNumber=" + getSerialNumber() + ", deviceNumber=" + deviceNumber + ", nickname=" + nickname;
	}
}
