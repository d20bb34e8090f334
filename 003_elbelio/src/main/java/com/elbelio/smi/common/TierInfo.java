/*
 * Records one tier of a thin pool as immutable data: pool ID, tier order, RAID level and a sorted
 * array of LDEV numbers. The constructor sorts that array so createdFromLDev can binary-search it.
 * The copy constructor and getLDevs both clone the array, so no caller shares or reorders it.
 * getStorageTierInstanceID builds the text key that getStorageTierInstanceIDValues splits back
 * into pool ID and tier order.
 */
package com.elbelio.smi.common;

import java.util.Arrays;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;

/**
 * One tier of a tiered thin pool: its place in the pool's tier list, its RAID level and the pool
 * volumes (LDEVs, as unique device numbers) it is built from. ThinPool makes it while reading its
 * pool and caches it within the pool.
 */
public class TierInfo extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	private final short mPoolID;
	private final short mTierOrder;
	private final int mRaidLevel;
	private final Long[] mLDevs;

	/**
	 * @param serialNum
	 *            the array's serial number
	 * @param poolID
	 *            the pool the tier belongs to
	 * @param tierOrder
	 *            the tier's index in the pool's tier list
	 * @param info
	 *            the tier as the array reports it
	 * @param ldevs
	 *            the unique device numbers of the tier's pool volumes, or null for none
	 */
	public TierInfo(final String serialNum, final short poolID, final short tierOrder,
			final Robj_interface_GetTierInfo2 info, final List<Long> ldevs) {
		super(serialNum);
		mPoolID = poolID;
		mTierOrder = tierOrder;
		mRaidLevel = info.getIRaidLevel();
		// A null list becomes an empty array, so later searches and comparisons need no null
		// checks.
		mLDevs = (null == ldevs) ? new Long[0] : ldevs.toArray(new Long[ldevs.size()]);
		// Sorting is required: Arrays.binarySearch in createdFromLDev gives undefined results on
		// unsorted input.
		Arrays.sort(mLDevs);
	}

	/**
	 * A copy of another tier.
	 * 
	 * @param other
	 *            the tier to copy
	 */
	public TierInfo(final TierInfo other) {
		super(other.getSerialNumber());
		mPoolID = other.mPoolID;
		mTierOrder = other.mTierOrder;
		mRaidLevel = other.mRaidLevel;
		// Cloned, so this copy and the source never share one array.
		mLDevs = other.mLDevs.clone();
	}

	/**
	 * Splits a StorageTier InstanceID, "system name.pool ID.tier order" (the system name holds dots
	 * itself).
	 * 
	 * @param instanceID
	 *            the InstanceID
	 * @param sysName
	 *            if not null, its first element receives the system name
	 * @return the pool ID and the tier order, or null when the InstanceID is not of that form
	 * @throws WBEMException
	 *             declared for the callers that handle a failed split
	 */
	public static short[] getStorageTierInstanceIDValues(final String instanceID, final String[] sysName)
			throws WBEMException {
		short[] ret = null;
		if (null != instanceID) {
			// rest is the ID without its last segment. The last segment of rest gives the pool ID
			// and the ID's own last segment gives the tier order, so an ID ending in .3.1 yields
			// {3, 1}.
			final String rest = ProviderLibs.getAllButEndString(instanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
			try {
				ret = new short[] {
						Short.parseShort(ProviderLibs.getEndString(rest, ProviderConstants.ID_SEPERATOR_AS_CHAR)),
						Short.parseShort(ProviderLibs.getEndString(instanceID, ProviderConstants.ID_SEPERATOR_AS_CHAR)) };
				// sysName is written only after both numbers parse, so for a malformed ID the
				// caller's array keeps its old content.
				if (null != sysName && sysName.length > 0) {
					sysName[0] = ProviderLibs.getAllButEndString(rest, ProviderConstants.ID_SEPERATOR_AS_CHAR);
				}
			} catch (NumberFormatException nfe) {
				// Lands here when a segment is not a number or falls outside the short range,
				// -32768 to 32767; the method then returns null instead of throwing.
				providerLogger.log(java.util.logging.Level.FINE, "Not a StorageTier InstanceID: " + instanceID, nfe);
			}
		}
		return ret;
	}

	/**
	 * @return the tier's InstanceID, "system name.pool ID.tier order"
	 * @throws WBEMException
	 *             when the array is not managed
	 */
	public String getStorageTierInstanceID() throws WBEMException {
		// Joins the parts with the same separator that getStorageTierInstanceIDValues splits on,
		// so the result parses back to this pool ID and tier order.
		return RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getStorageSystemName()
				+ ProviderConstants.ID_SEPERATOR + mPoolID + ProviderConstants.ID_SEPERATOR + mTierOrder;
	}

	/**
	 * @param ldev
	 *            a unique device number
	 * @return true when the tier is built from that LDEV
	 */
	public boolean createdFromLDev(final long ldev) {
		return Arrays.binarySearch(mLDevs, Long.valueOf(ldev)) >= 0;
	}

	/**
	 * @param ldev
	 *            a unique device number as text
	 * @return true when the tier is built from that LDEV; false for text that is no number
	 */
	public boolean createdFromLDev(final String ldev) {
		try {
			// Long.parseLong throws NumberFormatException for null as well as for non-digits, so
			// both answer false.
			return createdFromLDev(Long.parseLong(ldev));
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * @return the unique device numbers of the tier's LDEVs, in ascending order
	 */
	public Long[] getLDevs() {
		// Returns a clone, so callers cannot reorder the array that the binary search relies on.
		return mLDevs.clone();
	}

	/**
	 * @return the pool the tier belongs to
	 */
	public short getPoolID() {
		return mPoolID;
	}

	/**
	 * @return the tier's RAID level bits, as ThinPool's RAID constants
	 */
	public int getRaidLevel() {
		return mRaidLevel;
	}

	/**
	 * @return the tier's index in the pool's tier list
	 */
	public short getTierOrder() {
		return mTierOrder;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		final TierInfo other = (TierInfo) obj;
		return mPoolID == other.mPoolID && mTierOrder == other.mTierOrder && mRaidLevel == other.mRaidLevel
				&& Arrays.equals(mLDevs, other.mLDevs);
	}

	@Override
	public int hashCode() {
		// Leaves out the LDEV array, which equals does compare; objects that are equal by equals
		// still hash alike.
		return ((super.hashCode() * 31 + mPoolID) * 31 + mTierOrder) * 31 + mRaidLevel;
	}

	@Override
	public String toString() {
		return "TierInfo [pool=" + mPoolID + ", tier=" + mTierOrder + ", raidLevel=" + mRaidLevel + ", ldevs="
				+ Arrays.toString(mLDevs) + "]";
	}
}
