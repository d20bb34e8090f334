/*
 * Decides whether one cached LDEV is wanted by checking it against settings fixed at construction.
 * isMatch first applies the thin-volume flags, then the composite flag, and then compares eight
 * numbers through matches, where a wanted value of -1 lets any value through. Every setting is
 * final, so a comparator always gives the same answer for the same LDEV. The two short
 * constructors set the values they do not take to -1 and include composite volumes.
 */
package com.elbelio.smi.cache.comparator;

import com.elbelio.smi.common.DeviceNumber;

/**
 * Picks LDEVs by their numbers, place and kind; -1 for a number matches any value. With aouOnly
 * or qsOnly set only thin volumes match: AOU volumes, QS volumes, or either when both are set.
 * 
 * @param <T>
 *            the class of the LDEVs
 */
public class DNComparator<T extends DeviceNumber> implements HitachiCacheComparator<T> {

	private final boolean mAOUOnly;

	private final boolean mQSOnly;

	private final short mPoolID;

	private final int mFB4;

	private final int mPG;

	private final int mVdev;

	private final short mLdkc;

	private final short mCu;

	private final short mLdev;

	private final short mCLPR;

	private final boolean mIncludeComposite;

	/**
	 * @param pAOUOnly
	 *            only AOU volumes
	 * @param pQSOnly
	 *            only QS volumes
	 * @param pPoolID
	 *            the thin pool the volumes are in
	 * @param pFB4
	 *            the parity group's FB4 number
	 * @param pPG
	 *            the parity group's number
	 * @param pVdev
	 *            the VDEV number
	 * @param pLdkc
	 *            the LDKC number
	 * @param pCu
	 *            the CU number
	 * @param pLdev
	 *            the LDEV number
	 * @param pCLPR
	 *            the CLPR number
	 * @param pIncludeComposite
	 *            false leaves composite (LUSE) volumes out
	 */
	public DNComparator(final boolean pAOUOnly, final boolean pQSOnly, final short pPoolID, final int pFB4, final int pPG, final int pVdev,
			final short pLdkc, final short pCu, final short pLdev, final short pCLPR, final boolean pIncludeComposite) {
		mAOUOnly = pAOUOnly;
		mQSOnly = pQSOnly;
		mPoolID = pPoolID;
		mFB4 = pFB4;
		mPG = pPG;
		mVdev = pVdev;
		mLdkc = pLdkc;
		mCu = pCu;
		mLdev = pLdev;
		mCLPR = pCLPR;
		mIncludeComposite = pIncludeComposite;
	}

	/**
	 * The thin volumes of a pool, or of every pool for -1.
	 */
	public DNComparator(final boolean pAOUOnly, final boolean pQSOnly, final short pPoolID) {
		// Every number but the pool is left free, so with both flags false this matches every LDEV
		// of the pool, or every LDEV at all for pool -1.
		this(pAOUOnly, pQSOnly, pPoolID, -1, -1, -1, (short) -1, (short) -1, (short) -1, (short) -1, true);
	}

	/**
	 * The LDEV with these numbers.
	 */
	public DNComparator(final short pLdkc, final short pCu, final short pLdev) {
		// The thin flags are off and every other number is free, so only these three numbers
		// narrow the search, and any of them left at -1 matches any value too.
		this(false, false, (short) -1, -1, -1, -1, pLdkc, pCu, pLdev, (short) -1, true);
	}

	/**
	 * Takes longs so that the short and int settings share one check; a short -1 widens to -1L, so
	 * it still works as the wildcard.
	 */
	private static boolean matches(final long pWanted, final long pValue) {
		return -1 == pWanted || pWanted == pValue;
	}

	@Override
	public boolean isMatch(final T pItem) {
		// With aouOnly set and qsOnly not, a QS volume that is not also AOU fails here; with both
		// flags off the whole check is skipped.
		if ((mAOUOnly || mQSOnly) && !((mAOUOnly && pItem.isAOUVol()) || (mQSOnly && pItem.isQSVvol()))) {
			return false;
		}
		if (!mIncludeComposite && 0 != pItem.getSLUSEElmCount()) {
			return false;
		}
		return matches(mPoolID, pItem.getThinPoolID()) && matches(mFB4, pItem.getFb4()) && matches(mPG, pItem.getPg())
				&& matches(mVdev, pItem.getVdev()) && matches(mLdkc, pItem.getLdkc()) && matches(mCu, pItem.getCu())
				&& matches(mLdev, pItem.getLdev()) && matches(mCLPR, pItem.getSCLPR());
	}

	@Override
	public String toString() {
		return "DNComparator [ldkc=" + mLdkc + ", cu=" + mCu + ", ldev=" + mLdev + ", pool=" + mPoolID + "]";
	}
}
