/*
 * Holds one copy pair's target device number together with the pair's status and kind, as an
 * immutable serializable value. Equality covers all three fields, so two reports of the same
 * target in different states are not equal.
 */
package com.elbelio.smi.common;

import java.io.Serializable;

/**
 * The target (S-VOL) of a local copy pair, with the pair's status and kind as the array reports
 * them.
 */
public class TargetVolumeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mDNString;
	private final short mStatus;
	private final short mKind;

	/**
	 * @param dnString
	 *            the target's device number
	 * @param status
	 *            the pair's status
	 * @param kind
	 *            the pair's kind
	 */
	public TargetVolumeInfo(final String dnString, final short status, final short kind) {
		mDNString = dnString;
		mStatus = status;
		mKind = kind;
	}

	/**
	 * @return the target's device number
	 */
	public String getDNString() {
		return mDNString;
	}

	/**
	 * @return the pair's status
	 */
	public short getStatus() {
		return mStatus;
	}

	/**
	 * @return the pair's kind
	 */
	public short getKind() {
		return mKind;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal only when the device number, status and kind all match; the device number is
		// compared with equals, so it must not be null.
		return obj instanceof TargetVolumeInfo && mDNString.equals(((TargetVolumeInfo) obj).mDNString)
				&& mStatus == ((TargetVolumeInfo) obj).mStatus && mKind == ((TargetVolumeInfo) obj).mKind;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields as equals with the usual 31 multiplier, so equal objects
		// give equal hashes.
		return (mDNString.hashCode() * 31 + mStatus) * 31 + mKind;
	}

	@Override
	public String toString() {
		return "TargetVolumeInfo [" + mDNString + ", status=" + mStatus + ", kind=" + mKind + "]";
	}
}
