/*
 * Reads an array's local copy pairs, caches them per array, and answers pair questions about
 * single volumes. The constructor turns each pair the array reports into a P-VOL string and a
 * TargetVolumeInfo. makeMap files each pair under a P-VOL key and an S-VOL key. cache fills the
 * per-array cache once. modifyCache swaps in fresh pairs for changed S-VOLs. getPairs reads by
 * either key, or re-reads the whole array when nothing is cached. Both cache writes take the
 * PairInfo class lock, so a first load and a replacement never interleave, even on different
 * arrays.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiSIPairParm;

/**
 * A local copy pair of an array: its source volume (P-VOL) and its target (S-VOL) with the pair's
 * status and kind, as the array reports them (getSIPairVolInf). Cached per array, also by P-VOL
 * and by S-VOL.
 */
public class PairInfo extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The cache type key: the whole array's pairs are stored and looked up as a PairInfo[] under
	 * this class.
	 */
	private static final Class<PairInfo[]> clz = PairInfo[].class;

	/**
	 * DN string of the P-VOL, built by dnString; getPairs and getSourceDeviceNumber compare it
	 * with the queried volume's getDNAsString().
	 */
	private final String mPVol;
	private final TargetVolumeInfo mTarget;

	private PairInfo(final String serialNum, final Robj_interface_MRCFgetQSPairLdev2 pair) {
		super(serialNum);
		mPVol = dnString(pair.getRobjPairLdevIndex());
		// The target carries the S-VOL's DN string, the pair status narrowed to short, and the
		// pair kind; equals and hashCode include it.
		mTarget = new TargetVolumeInfo(dnString(pair.getRobjLDEVIndex()), (short) pair.getIPairStatus(), pair.getSPairKind());
	}

	private static String dnString(final Robj_interface_RJiLDEVIndex index) {
		// Combines LDKC, CU and LDEV into one unique device number and makes it a string, so it
		// can serve as a map key and be compared with other DN strings.
		return String.valueOf(BaseDeviceNumber.makeUniqueDN(index.getSLDKC(), index.getSCU(), index.getSLDEV()));
	}

	/**
	 * Each pair lands in two lists, one under its P-VOL key and one under its S-VOL key. For
	 * example, a P-VOL 5 with targets 9 and 12 gives the lists P5→[5/9, 5/12], S9→[5/9] and
	 * S12→[5/12].
	 */
	private static HashMap<String, List<PairInfo>> makeMap(final List<PairInfo> pairs) {
		final HashMap<String, List<PairInfo>> map = new HashMap<String, List<PairInfo>>();
		for (final PairInfo pair : pairs) {
			CacheLib.addToMap(map, CacheLib.getPairDataByPVol(pair.mPVol), pair);
			CacheLib.addToMap(map, CacheLib.getPairDataBySVol(pair.mTarget.getDNString()), pair);
		}
		return map;
	}

	/**
	 * Reads the pairs whose S-VOL is among the LDEVs from the array.
	 * 
	 * @param ldevIndexes
	 *            the LDEVs, or null for all of the array's
	 */
	private static List<PairInfo> getUnCachedPairs(final RMIObjectCache rmiObj, final Robj_interface_RJiLDEVIndex[] ldevIndexes)
			throws WBEMException {
		// Read before the try, so the catch below can name the array in its message.
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		try {
			final Robj_interface_RJiSIPairParm param = rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJISIPAIRPARM);
			// A null list asks for every LDEV the array has, through getLDEVIndex().
			param.setRobjLDEVIndex(null == ldevIndexes ? rmiObj.getLDEVIndex() : ldevIndexes);
			final List<PairInfo> ret = new ArrayList<PairInfo>();
			for (final Robj_interface_MRCFgetQSPairLdev2 pair : rmiObj.getSIPairVolInf(param).getSIPairLdev()) {
				ret.add(new PairInfo(serialNum, pair));
			}
			return ret;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " getting the local copy pairs of " + serialNum, null, e);
		}
	}

	/**
	 * Reads the array's pairs into its cache, unless they are there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		synchronized (PairInfo.class) {
			// The check happens inside the lock, so two threads that call cache together load the
			// pairs only once; the second one only logs.
			if (!cache.isCached(clz)) {
				final List<PairInfo> pairs = getUnCachedPairs(rmiObj, null);
				CacheLib.addDataToCache(makeMap(pairs), pairs, clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "PairInfo is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * Reads the pairs of the LDEVs again and puts them into the cache in place of the cached pairs
	 * whose S-VOL is among them.
	 * 
	 * @param ldevIndexes
	 *            the LDEVs whose pairs changed
	 * @param serialNum
	 *            the array's serial number
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void modifyCache(final Robj_interface_RJiLDEVIndex[] ldevIndexes, final String serialNum) throws WBEMException {
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		// The DN strings of the requested LDEVs; they filter both the fresh pairs and the cached
		// ones.
		final Set<String> dns = new HashSet<String>();
		for (final Robj_interface_RJiLDEVIndex index : ldevIndexes) {
			dns.add(dnString(index));
		}
		final List<PairInfo> actual = new ArrayList<PairInfo>();
		// The array is read before the lock is taken, so the lock covers only the cache swap.
		for (final PairInfo pair : getUnCachedPairs(rmiObj, ldevIndexes)) {
			// A returned pair whose S-VOL is not one of the requested LDEVs is dropped and left as
			// it is in the cache.
			if (dns.contains(pair.mTarget.getDNString())) {
				actual.add(pair);
			}
		}
		synchronized (PairInfo.class) {
			final PairInfo[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
			final List<PairInfo> stale = new ArrayList<PairInfo>();
			// With nothing cached, the stale list stays empty and the fresh pairs are only added.
			for (final PairInfo pair : (null == cached) ? new PairInfo[0] : cached) {
				if (dns.contains(pair.mTarget.getDNString())) {
					stale.add(pair);
				}
			}
			// Removal comes before addition. A pair that did not change is equal to its fresh
			// copy, so removing after adding would throw away the fresh one too.
			CacheLib.removeDataFromCache(makeMap(stale), stale.toArray(new PairInfo[stale.size()]), clz, serialNum);
			CacheLib.addDataToCache(makeMap(actual), actual, clz, serialNum);
			cacheLogger.log(Level.INFO, "PairInfo on {0}: {1} pairs replaced by {2}", new Object[] { serialNum, stale.size(), actual.size() });
		}
	}

	/**
	 * The pairs with the volume as P-VOL (or as S-VOL), from the cache when it holds them.
	 */
	private static List<PairInfo> getPairs(final DeviceNumber dn, final boolean asPVol) throws WBEMException {
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber()).getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		final List<PairInfo> ret = new ArrayList<PairInfo>();
		// Cached path: a single key lookup. The other path reads every pair of the array on each
		// call and stores nothing.
		if (cache.isCached(clz)) {
			// The key is built the same way makeMap built it, so the lookup finds the list written
			// there.
			final String key = asPVol ? CacheLib.getPairDataByPVol(dn.getDNAsString()) : CacheLib.getPairDataBySVol(dn.getDNAsString());
			final PairInfo[] pairs = cache.getCachedObject(key, clz);
			if (null != pairs) {
				ret.addAll(Arrays.asList(pairs));
			}
		} else {
			cacheLogger.log(Level.WARNING, "PairInfo is not cached on {0}, this is a performance issue", dn.getSerialNumber());
			for (final PairInfo pair : getUnCachedPairs(rmiObj, null)) {
				// Uncached filter: the queried DN must equal the pair's P-VOL, or its S-VOL when
				// asPVol is false.
				if (dn.getDNAsString().equals(asPVol ? pair.mPVol : pair.mTarget.getDNString())) {
					ret.add(pair);
				}
			}
		}
		return ret;
	}

	/**
	 * @param source
	 *            a volume
	 * @return the targets of the pairs the volume is the source of
	 * @throws WBEMException
	 *             when the pairs cannot be read
	 */
	public static ArrayList<TargetVolumeInfo> getTargetInfo(final DeviceNumber source) throws WBEMException {
		final ArrayList<TargetVolumeInfo> ret = new ArrayList<TargetVolumeInfo>();
		for (final PairInfo pair : getPairs(source, true)) {
			ret.add(pair.mTarget);
		}
		return ret;
	}

	/**
	 * @param source
	 *            a volume
	 * @param target
	 *            another volume
	 * @return the target of the pair of the two, or null when they are no pair
	 * @throws WBEMException
	 *             when the pairs cannot be read
	 */
	public static TargetVolumeInfo getTargetInfo(final DeviceNumber source, final DeviceNumber target) throws WBEMException {
		for (final TargetVolumeInfo info : getTargetInfo(source)) {
			// The match is by the target's DN string; the first matching target is returned.
			if (info.getDNString().equals(target.getDNAsString())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * @param target
	 *            a volume
	 * @return the device number of the source of the pair the volume is the target of, or null
	 * @throws WBEMException
	 *             when the pairs cannot be read
	 */
	public static String getSourceDeviceNumber(final DeviceNumber target) throws WBEMException {
		final List<PairInfo> pairs = getPairs(target, false);
		// When the volume is the S-VOL of several pairs, only the P-VOL of the first listed pair
		// is returned.
		return pairs.isEmpty() ? null : pairs.get(0).mPVol;
	}

	/**
	 * @param dn
	 *            a volume
	 * @return true when the volume is the source or the target of a pair; a failed read is logged
	 *         and gives false
	 */
	public static boolean isLocalReplica(final DeviceNumber dn) {
		try {
			// The S-VOL lookup runs only when the volume is the P-VOL of no pair.
			return !getPairs(dn, true).isEmpty() || !getPairs(dn, false).isEmpty();
		} catch (WBEMException we) {
			providerLogger.log(Level.SEVERE, "Unable to get the pairs of " + dn.getDNAsString(), we);
			return false;
		}
	}

	/**
	 * @param dn
	 *            a volume
	 * @return whether the volume can be the source of a new pair: it is no pair's target; null when
	 *         the pairs cannot be read
	 */
	public static Boolean isSourceCandidate(final DeviceNumber dn) {
		try {
			// Only the S-VOL direction counts, so a volume that is already a P-VOL still qualifies
			// as a source.
			return getPairs(dn, false).isEmpty();
		} catch (WBEMException we) {
			providerLogger.log(Level.SEVERE, "Unable to get the pairs of " + dn.getDNAsString(), we);
			return null;
		}
	}

	/**
	 * @param dn
	 *            a volume
	 * @return whether the volume can be the target of a new pair: it is in no pair; null when the
	 *         pairs cannot be read
	 */
	public static Boolean isTargetCandidate(final DeviceNumber dn) {
		try {
			// Both directions must be empty. The second lookup is skipped once the first finds a
			// pair.
			return getPairs(dn, true).isEmpty() && getPairs(dn, false).isEmpty();
		} catch (WBEMException we) {
			providerLogger.log(Level.SEVERE, "Unable to get the pairs of " + dn.getDNAsString(), we);
			return null;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality combines the base object, the P-VOL and the target, the same three parts
		// hashCode mixes, so equal pairs hash alike.
		return super.equals(obj) && mPVol.equals(((PairInfo) obj).mPVol) && mTarget.equals(((PairInfo) obj).mTarget);
	}

	@Override
	public int hashCode() {
		return (super.hashCode() * 31 + mPVol.hashCode()) * 31 + mTarget.hashCode();
	}

	@Override
	public String toString() {
		return "PairInfo [pVol=" + mPVol + ", " + mTarget + "]";
	}
}
