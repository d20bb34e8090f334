/*
 * Models a storage array thin pool, built from per-pool detail records and pool-volume records
 * read over RMI, and keeps those pools in a per-array cache. Lookups go through the find and
 * getThinPools overloads: when the ThinPool array class is cached they fetch a keyed array from
 * the cache, and otherwise getUnCachedThinPools fetches all pool details and pool-vol info once
 * and queues one WorkerThread per pool. Each worker builds a ThinPool in processPoolInfo and hands
 * it to the caller's IteratorCallback, and the last finishing task signals done. The cache
 * maintenance methods index each pool under the string keys built by addThinPoolToMap, which must
 * stay in step with the keys getThinPools builds for lookups. Instance methods decode status bits,
 * drive attributes and tier RAID codes into values for the CIM layer.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_GetTierInfo2;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLInfoDetailSx5;
import lanvivan.common.Robj_interface_POOLPGKindInfo;
import lanvivan.common.Robj_interface_POOLVolLDEVSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.serverux.data.SANRmiException;

/**
 * This class represents what a ThinPool is to the underlying array. It is essential a data
 * structure. It is intended to contain data that is relevant only for existing at the conceptual
 * ThinPool level.
 */
public class ThinPool extends AbstractBaseCommonObject implements Comparable<ThinPool> {

	/**
	 * Per-LDEV record of one pool volume's page count and tier number. Being an inner class, it is
	 * created as tp.new in processPoolInfo. Both fields take part in equality, so ThinPool.equals,
	 * which compares whole maps of these, sees a change in either pages or tier.
	 */
	public class PoolVolLDEVInfo implements Serializable {

		private static final long serialVersionUID = 8L;

		/**
		 * Page count of this pool volume, taken from getLPoolVolPages.
		 */
		long volPages;

		/**
		 * Tier number the volume belongs to. processPoolInfo also groups device numbers by this
		 * value to feed each TierInfo.
		 */
		short belongTier;

		public PoolVolLDEVInfo(final long pVolPages, final short pBelongTier) {
			volPages = pVolPages;
			belongTier = pBelongTier;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PoolVolLDEVInfo other = (PoolVolLDEVInfo) obj;
			if (belongTier != other.belongTier) {
				return false;
			}
			if (volPages != other.volPages) {
				return false;
			}
			return true;
		}

		public short getBelongTier() {
			return belongTier;
		}

		public long getVolPages() {
			return volPages;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + belongTier;
			// Folds the 64-bit page count into 32 bits by XORing its high and low halves, the same
			// folding Long.hashCode uses.
			result = prime * result + (int) (volPages ^ volPages >>> 32);
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("PoolVolInfo [volPages=");
			builder.append(volPages);
			builder.append(", belongTier=");
			builder.append(belongTier);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * The overall highest level representation of the type of thin pool in the system.
	 */
	public enum ThinPoolType {
		/**
		 * processPoolInfo marks a pool AOU when its kind byte is 2, and every other kind counts as
		 * QS. ALL switches off the kind check in find and the kind key in getThinPools.
		 */
		AOU, QS, ALL
	};

	/**
	 * Filled by getPoolStatusLower from an exact match on the low 16 bits of the pool status, so
	 * any unlisted code stays UNKNOWN.
	 */
	public enum LowerPoolStatus {
		/**
		 * This means that this object is not prepared to handle the state of the pool.
		 */
		UNKNOWN,
		/**
		 * The pool is blocked due to a condition detected from inside the storage system.
		 */
		BLOCKED_INTERNAL,
		/**
		 * The pool is blocked due to a condition detected from outside the storage system.
		 */
		BLOCKED_EXTERNAL,
		/**
		 * The pool has no available free space.
		 */
		UTILIZATION_100,
		/**
		 * Exceeded the variable capacity depletion threshold.
		 */
		UTILIZATION_0_THRESHOLD,
		/**
		 * exceeded the 100%utilization threshold.
		 */
		UTILIZATION_100_THRESHOLD
	}

	/**
	 * Filled by getPoolStatusUpper from an exact match on the status with its low 16 bits cleared.
	 * A status carrying two upper flags at once matches none of them and so maps to UNKNOWN.
	 */
	public enum UpperPoolStatus {
		/**
		 * The upper pool status is not one of the recognized values.
		 */
		UNKNOWN,
		/**
		 * Exceeded the variable threshold.
		 */
		EXCEEDED_VARIABLE_THRESHOLD,
		/**
		 * Exceeded the fixed threshold.
		 */
		EXCEEDED_FIXED_THRESHOLD,
		/**
		 * Exceeded the variable depletion threshold.
		 */
		EXCEEDED_VARIABLE_THRESHOLD_DEPLETION,
		/**
		 * In process of changing capacity.
		 */
		SHRINKING,
		/**
		 * The pool is blocked.
		 */
		BLOCKED
	}

	/**
	 * One task per pool detail record. It filters the record by pool ID and tier allocation,
	 * builds the pool through processPoolInfo, and uses the shared TaskProcessor both as a stop
	 * flag for its sibling tasks and as the counter that decides who calls done.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<ThinPool> mCallback;

		/**
		 * -1 means every pool ID is wanted.
		 */
		private final short mSearch4PoolID;

		private final Robj_interface_POOLInfoDetailSx mTheVal;

		private final TaskProcessor mTheTask;

		private final long mDevNum;

		/**
		 * Pool-vol records for all pools, fetched once and passed to every worker. processPoolInfo
		 * selects the entries whose pool ID matches.
		 */
		private final Robj_interface_POOLgetPoolVolInfoSx[] mVolInfs;

		private final boolean mTierAllocationOnRequired;

		private final String mSerialNum;

		public WorkerThread(final String serialNum, final IteratorCallback<ThinPool> callback,
				final Robj_interface_POOLInfoDetailSx objPoolInfo, final TaskProcessor pTheTask,
				final Robj_interface_POOLgetPoolVolInfoSx[] volInfs, final short pPoolID, final long pDevNum,
				final boolean tierAllocationOnRequired) {
			mSerialNum = serialNum;
			mCallback = callback;
			mTheVal = objPoolInfo;
			mSearch4PoolID = pPoolID;
			mTheTask = pTheTask;
			mDevNum = pDevNum;
			mVolInfs = volInfs;
			mTierAllocationOnRequired = tierAllocationOnRequired;
		}

		@Override
		public void doTask() {
			try {
				// Once another task has set stop, for example after finding the one requested
				// pool, this task does no work but still counts itself done in the finally block.
				if (!mTheTask.shouldStop()) {
					boolean ret = true;
					// A record qualifies when no pool ID was requested or its ID matches, and,
					// when tier allocation is required, when its tier control info has the
					// TIERALLOCATION_ON bit set.
					if ((mSearch4PoolID == -1 || mTheVal.getSPoolId() == mSearch4PoolID)
							&& (!mTierAllocationOnRequired || ThinPool
									.isTierAllocationFunctionON(mTheVal.getSTierControlInfo()))) {
						ret = processPoolInfo(mSerialNum, mCallback, mTheVal, mDevNum, mVolInfs);
						// When one specific pool ID is searched, the first match ends the whole
						// run, so stop is set even if processPoolInfo returned true.
						if (mSearch4PoolID != -1) {
							ret = false;
						}
					}
					// processPoolInfo also returns false when the requested device number lies in
					// this pool, so the remaining tasks are told to stop.
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (final Throwable e) {
				// Any failure is handed to the callback as a WBEMException, and the remaining
				// tasks are told to stop.
				WBEMException we;
				if (e.getClass().isInstance(WBEMException.class)) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// taskDone runs for every task, including skipped and failed ones. The task that
				// brings the count below 1 sends done, and without this step the callback would
				// not get done.
				final int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}

	/**
	 * Flags in the upper half of the pool status. getPoolStatusUpper compares them against the
	 * status after masking off its low 16 bits.
	 */
	protected static int EXCEEDED_VARIABLE_THRESHOLD = 0x80000000;

	protected static int EXCEEDED_FIXED_THRESHOLD = 0x40000000;

	protected static int EXCEEDED_VARIABLE_THRESHOLD_DEPLETION = 0x20000000;

	protected static int SHRINKING = 0x00800000;

	protected static int BLOCKED = 0x00010000;

	/**
	 * Bits of the tier control info. isTierAllocationFunctionON tests TIERALLOCATION_ON, which
	 * decides whether tier info is built and whether a pool is indexed under the tier-allocation
	 * keys.
	 */
	protected static short TIERALLOCATION_ON = 0x0080;

	protected static short AUTOEXECUTE_ON = 0x00040;

	protected static short TIERRANGECALC_ON = 0x0020;

	/**
	 * Low-16-bit status codes, compared by equality rather than as flags. A status of 0x80001000
	 * gives a low value of 0x1000, so the lower status is BLOCKED_INTERNAL, and masking off the
	 * low bits gives 0x80000000, so the upper status is EXCEEDED_VARIABLE_THRESHOLD.
	 */
	protected static int BLOCKED_INTERNAL = 0x00001000; // blocked detected from inside

	protected static int BLOCKED_EXTERNAL = 0x00001001; // blocked detected from outside

	protected static int UTILIZATION_100 = 0x00001002; // utilization 100%

	protected static int UTILIZATION_0_THRESHOLD = 0x00001005; // exceeded the variable depletion

	protected static int UTILIZATION_100_THRESHOLD = 0x00001006; // exceeded the 100% util threshold

	/**
	 * Drive-attribute bits. getConsistsOf counts a drive attribute with any of these three bits
	 * set as external.
	 */
	protected static int EXTERNAL_MED_PERF = 0x00000800; // Med performance chunk

	protected static int EXTERNAL_HIGH_PERF = 0x00000400; // High performance chunk

	protected static int EXTERNAL_LOW_PERF = 0x00000200; // Low performance chunk

	/**
	 * RAID codes that getRAIDLevel compares for equality against each TierInfo raid level, each
	 * paired with one of the labels below.
	 */
	protected static final int RAID1_2D_2P_BIT = 0x00008000;

	protected static final int RAID5_3D_1P_BIT = 0x00000800;

	protected static final int RAID5_7D_1P_BIT = 0x00000400;

	protected static final int RAID6_6D_2P_BIT = 0x00000080;

	protected static final int EXTERNAL_STORAGE_BIT = 0x00000008;

	/**
	 * Labels appended by getRAIDLevel, in tier order, for the matching codes above.
	 */
	protected static final String RAID1_2D_2P = "RAID1(2D+2P)";

	protected static final String RAID5_3D_1P = "RAID5(3D+1P)";

	protected static final String RAID5_7D_1P = "RAID5(7D+1P)";

	protected static final String RAID6_6D_2P = "RAID6(6D+2P)";

	protected static final String EXTERNAL_STORAGE = "External storage";

	/**
	 * Cache type token. isCached, getCachedObject and the CacheLib add and remove calls all use
	 * ThinPool[].class, so a keyed lookup comes back as an array of pools.
	 */
	private final static Class<ThinPool[]> clz = ThinPool[].class;

	private static final long serialVersionUID = 1L;

	/**
	 * Indexes every pool under all of its keys, then gives both the key map and the flat list to
	 * CacheLib for the array with this serial number.
	 */
	private static void addNewThinPools(final List<ThinPool> tpList, final String serialNum) throws WBEMException {
		final HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
		for (final ThinPool tp : tpList) {
			addThinPoolToMap(tpMap, tp);
		}
		CacheLib.addDataToCache(tpMap, tpList, clz, serialNum);
	}

	/**
	 * Reads every pool of the array straight from the RMI backend, keeps those whose IDs appear in
	 * pList, adds them to the cache, and returns them. It returns an empty array, and leaves the
	 * cache as it was, when none match.
	 */
	public static ThinPool[] addThinPoolsToCache(final List<Short> pList, final String serialNum) throws WBEMException {
		final LinkedList<ThinPool> newTPs = new LinkedList<ThinPool>();
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		try {
			CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
			// The uncached path is used so that the pools come from the backend even though the
			// class is already cached. Pool ID -1 and device -1 ask for every pool.
			getUnCachedThinPools(rmiObj, callback, (short) -1, -1, false);
			final Queue<ThinPool> TPs = callback.getReturnValue();
			callback = null;
			ThinPool tp;
			// Sorts the caller's list in place so that binarySearch can test membership. For
			// example, [7, 2] becomes [2, 7], and pool 7 is then found at index 1.
			Collections.sort(pList);
			while (null != (tp = TPs.poll())) {
				final int idx = Collections.binarySearch(pList, tp.getPoolID());
				if (idx >= 0) {
					newTPs.add(tp);
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add ThinPool to cache" + t, null, t);
		}
		// Add the new/modified temp pools to the cache
		ThinPool[] ret = new ThinPool[0];
		// The cache is only touched when at least one requested pool exists on the backend.
		if ((null != newTPs) && newTPs.size() > 0) {
			addNewThinPools(newTPs, serialNum);
			ret = newTPs.toArray(new ThinPool[newTPs.size()]);
		}
		return ret;
	}

	/**
	 * Keys per pool: its ID, its kind, one per contained pool-vol device number, and, when tier
	 * allocation is on, both the all-pools and the per-ID tier-allocation key. getThinPools looks
	 * up these same keys. removeCachedThinPools rebuilds them from the pool's fields, so a pool
	 * must be removed with the field values it was added with.
	 */
	private static void addThinPoolToMap(final HashMap<String, List<ThinPool>> tpMap, final ThinPool tp) {
		String key = CacheLib.getThinPoolIDString(tp.getPoolID());
		CacheLib.addToMap(tpMap, key, tp);
		key = CacheLib.getThinPoolKind(tp.mAOUPool);
		CacheLib.addToMap(tpMap, key, tp);
		final Set<String> containedDNs = tp.getContainingLDEVs();
		// Device-number keys use the decimal strings stored by processPoolInfo, which match the
		// Long.toString form that getThinPools uses for lookups.
		for (final String containedDN : containedDNs) {
			key = CacheLib.getThinPoolByContainedLDEVID(containedDN);
			CacheLib.addToMap(tpMap, key, tp);
		}
		if (tp.isTierAllocationFunctionON()) {
			key = CacheLib.getThinPoolTierAllocationOn();
			CacheLib.addToMap(tpMap, key, tp);
			key = CacheLib.getThinPoolTierAllocationOn(tp.getPoolID());
			CacheLib.addToMap(tpMap, key, tp);
		}
	}

	/**
	 * Caches ThinPool objects.
	 * <p/>
	 * This method has to be protected from parallel invocation.
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		// Double-checked loading: the unlocked isCached check skips the lock once the data is
		// cached, and the second check under the ThinPool.class lock stops two callers from
		// loading the same array twice. The lock is class-wide, so arrays load one at a time.
		try {
			final RMIObjectCache rmiObj = mapping.getRMIObject();
			final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			// Check without the lock first
			if (!cache.isCached(clz)) {
				// Test again under lock
				synchronized (ThinPool.class) {
					if (!cache.isCached(clz)) {
						final ClosableAddableIteratorCB<ThinPool> callback = new ClosableAddableIteratorCB<ThinPool>();
						// Loads every pool through the uncached path. The loop below reads the
						// pools from the callback's wrapped iterator, building the flat list and
						// the key map in one pass.
						getUnCachedThinPools(rmiObj, callback, (short) -1, -1, false);
						final CloseableAddableIterator<ThinPool> cbIter = callback.getWrappedCloseableAddableIter();
						// Add the ThinPools to the cache
						final List<ThinPool> tps = new ArrayList<ThinPool>();
						final HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
						while (cbIter.hasNext()) {
							final ThinPool tp = cbIter.next();
							tps.add(tp);
							addThinPoolToMap(tpMap, tp);
						}
						// The cache is filled in one call, after every pool has been mapped.
						CacheLib.addDataToCache(tpMap, tps, clz, mapping.getSerialNumber());
					} else {
						// Both else branches only log, and the cache is left as it is.
						final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
						logger.log(Level.WARNING, "ThinPool was cached for {0}", mapping.getSerialNumber());
					}
				}
			} else {
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
				logger.log(Level.WARNING, "ThinPool is already in the cache for {0}", mapping.getSerialNumber());
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable th) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected expection while caching ThinPool", null, th);
		}
	}

	/**
	 * This method is just here for ease of calling.
	 *
	 * @param pDevNum
	 * @param type
	 * @return
	 * @throws WBEMException
	 */
	public static ThinPool find(final RMIObjectCache rmiObj, final long pDevNum, final ThinPoolType type)
			throws WBEMException {
		// This overload needs a cache object, so it never reaches the search over every mapping
		// that getThinPools runs when rmiObj is null.
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		ThinPool ret = null;
		try {
			final FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
			// With pool ID -1 the lookup goes by contained device number. Neither the
			// device-number cache key nor the uncached path uses the type, so the kind check below
			// does the filtering.
			getThinPools(rmiObj, callback, (short) -1, pDevNum, type);
			ret = callback.getReturnValue();
			if (type != ThinPoolType.ALL) {
				// For example, asking for AOU and getting a pool whose mAOUPool is false (a QS
				// pool) gives null.
				if ((null != ret) && (type == (ret.mAOUPool ? ThinPoolType.AOU : ThinPoolType.QS))) {
					// Found what is wanted
				} else {
					// Not found
					ret = null;
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}

	/**
	 * This method is just here for ease of calling.
	 *
	 * @param pPoolID
	 * @return
	 * @throws WBEMException
	 */
	public static ThinPool find(final RMIObjectCache rmiObj, final short pPoolID,
			final boolean pTierAllocationOnRequired) throws WBEMException {
		// When a pool ID is given, getThinPools selects by ID alone (or by the per-ID tier key),
		// so the AOU type passed below does not restrict the result.
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		ThinPool ret = null;
		try {
			final FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
			getThinPools(rmiObj, callback, pPoolID, -1, ThinPoolType.AOU, pTierAllocationOnRequired);
			ret = callback.getReturnValue();
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}

	/**
	 * This method is just here for ease of calling.
	 *
	 * @param pPoolID
	 * @return
	 * @throws WBEMException
	 */
	public static ThinPool find(final RMIObjectCache rmiObj, final short pPoolID, final ThinPoolType type)
			throws WBEMException {
		if (null == rmiObj) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
		}
		ThinPool ret = null;
		try {
			final FindMethodCallbackHandler<ThinPool> callback = new FindMethodCallbackHandler<ThinPool>();
			// The type does not narrow an ID lookup inside getThinPools, so the kind check after
			// the call decides whether the pool found is returned.
			ThinPool.getThinPools(rmiObj, callback, pPoolID, -1, type);
			ret = callback.getReturnValue();
			if (type != ThinPoolType.ALL) {
				if ((null != ret) && (type == (ret.mAOUPool ? ThinPoolType.AOU : ThinPoolType.QS))) {
					// Found what is wanted
				} else {
					// Not found
					ret = null;
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
		}
		return ret;
	}

	/*
	 * Searches every known mapping when no cache object was given.
	 */
	private static void getThinPools(final IteratorCallback<ThinPool> callback, final short pPoolID,
			final long pDevNum, final ThinPoolType type, final boolean tierAllocationOnRequired) throws WBEMException {
		// Queries each known mapping with its own collecting callback and forwards the results to
		// the shared callback. When passOn returns false, no further mappings are queried. done
		// goes to the shared callback once, after the loop.
		final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for (final RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				// Each array signals done on its own callback; the shared callback hears done once.
				final ClosableAddableIteratorCB<ThinPool> arrayCallback = new ClosableAddableIteratorCB<ThinPool>();
				getThinPools(mapObj.getRMIObject(), arrayCallback, pPoolID, pDevNum, type, tierAllocationOnRequired);
				if (!arrayCallback.passOn(callback)) {
					break;
				}
			} else {
				// A null mapping is logged and skipped, and the search continues with the others.
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
		callback.done();
	}

	/**
	 * Retrieves all ThinPools that match poolID from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID) throws WBEMException {
		// No device filter, and every pool kind.
		getThinPools(rmiObj, callback, pPoolID, -1, ThinPoolType.ALL);
	}

	/**
	 * Retrieves all ThinPools that match poolID and type from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final boolean getThinPools) throws WBEMException {
		// The boolean argument selects AOU when true and QS when false.
		final ThinPoolType type = getThinPools ? ThinPoolType.AOU : ThinPoolType.QS;
		getThinPools(rmiObj, callback, pPoolID, -1, type);
	}

	/**
	 * Retrieves all ThinPools that match poolID, Device Number and type from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @param pDevNum
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final long pDevNum, final boolean getThinPools) throws WBEMException {
		final ThinPoolType type = getThinPools ? ThinPoolType.AOU : ThinPoolType.QS;
		getThinPools(rmiObj, callback, pPoolID, pDevNum, type);
	}

	/**
	 * Retrieves all ThinPools that match poolID, Device Number and are of a certain type from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @param pDevNum
	 * @param type
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final long pDevNum, final ThinPoolType type) throws WBEMException {
		// Tier allocation is not required, so pools are returned whatever their tier control info.
		getThinPools(rmiObj, callback, pPoolID, pDevNum, type, false);
	}

	/**
	 * Retrieves all ThinPools that match poolID, Device Number and are of a certain type from the backend. If ThinPools
	 * that do not support Tier Allocation are not wanted, set the 'tierAllocationOnRequired' parameter to true.
	 *
	 * @param callback
	 * @param pPoolID
	 * @param pDevNum
	 * @param type
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final long pDevNum, final ThinPoolType type, final boolean tierAllocationOnRequired)
			throws WBEMException {
		// A null cache object sends the search across every known mapping.
		if (null == rmiObj) {
			getThinPools(callback, pPoolID, pDevNum, type, tierAllocationOnRequired);
		} else {
			final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			try {
				final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
				if (cache.isCached(clz)) {
					ThinPool[] tps = null;
					// Determine get operation wanted
					String key = null;
					// The key is picked in priority order: pool ID, then device number, then tier
					// allocation, then kind. For example, ID 5 with tier allocation required looks
					// up getThinPoolTierAllocationOn(5), and ID -1 with device 1234 looks up the
					// contained-LDEV key for "1234". With every filter at its default, the key is
					// left null.
					if (-1 != pPoolID) {
						if (tierAllocationOnRequired) {
							key = CacheLib.getThinPoolTierAllocationOn(pPoolID);
						} else {
							key = CacheLib.getThinPoolIDString(pPoolID);
						}
					} else if (-1 != pDevNum) {
						key = CacheLib.getThinPoolByContainedLDEVID(Long.toString(pDevNum));
					} else if (tierAllocationOnRequired) {
						key = CacheLib.getThinPoolTierAllocationOn();
					} else if (type != ThinPoolType.ALL) {
						final boolean getThinPools = (type == ThinPoolType.AOU);
						key = CacheLib.getThinPoolKind(getThinPools);
					}

					// Get the object
					tps = cache.getCachedObject(key, clz);
					// Perform callback with the data
					if (tps != null) {
						callback.returnItems(tps);
					} else {
						// When no pools are filed under the key, the callback gets done with no
						// items after the warning.
						logger.log(Level.WARNING, "No ThinPools on {0} match key: {1}", new Object[] {
								rmiObj.getSMISMappingContainer().getSerialNumber(), key});
						callback.done();
					}
				} else {
					// This is for performance issues
					final LogRecord record = new LogRecord(Level.WARNING, "{0} is not cached, this is a performance issue");
					record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
					record.setThrown(new Exception("This is for stack trace information"));
					logger.log(record);
					// The type is not passed on, so on this path only pool ID, device number and
					// tier allocation filter the pools.
					getUnCachedThinPools(rmiObj, callback, pPoolID, pDevNum, tierAllocationOnRequired);
				}
			} catch (final WBEMException we) {
				// Failures go to the callback rather than being thrown, so callers see them
				// through exceptionOccurred.
				logger.log(Level.SEVERE, "WBEMException caught looking for ThinPool with poolID:" + pPoolID
						+ ", Device #:" + pDevNum + ", getThinPools: " + type, we);
				callback.exceptionOccurred(we);
			} catch (final Throwable e) {
				logger.log(Level.SEVERE, "Exception caught looking for ThinPool with poolID:" + pPoolID + ", Device #:"
						+ pDevNum + ", getThinPools: " + type, e);
				final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
				callback.exceptionOccurred(we);
			}
		}
	}

	/**
	 * Retrieves all ThinPools that match poolID, and type from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @param type
	 * @throws WBEMException
	 */
	public static void getThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final ThinPoolType type) throws WBEMException {
		// Matches any device number.
		getThinPools(rmiObj, callback, pPoolID, -1, type);
	}

	/**
	 * Retrieves all ThinPools that match poolID and have Tier Allocation turned on from the backend.
	 *
	 * @param callback
	 * @param pPoolID
	 * @throws WBEMException
	 */
	public static void getThinPoolsTierAllocationOn(final RMIObjectCache rmiObj,
			final IteratorCallback<ThinPool> callback, final short pPoolID) throws WBEMException {
		// The AOU type is passed, but with a pool ID given the lookup selects by the per-ID
		// tier-allocation key.
		getThinPools(rmiObj, callback, pPoolID, -1, ThinPoolType.AOU, true);
	}

	/**
	 * Makes one smisGetPoolDetails call and one smisGetPoolVolInfoSx call for all pools, which
	 * keeps the backend call count fixed, then queues a WorkerThread for each pool. With no pools
	 * it only sends done. Errors go to the callback instead of being thrown.
	 */
	private static void getUnCachedThinPools(final RMIObjectCache rmiObj, final IteratorCallback<ThinPool> callback,
			final short pPoolID, final long pDevNum, final boolean pTierAllocationOnRequired) throws WBEMException {
		try {
			final Robj_interface_POOLInfoDetailSx[] objPoolInfos = rmiObj.smisGetPoolDetails();
			if (objPoolInfos.length > 0) {
				// Pre-call get pool information - to not flood backend with too many calls
				final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
				final Robj_interface_POOLgetPoolVolInfoSx[] volInfs = rmiObj
						.smisGetPoolVolInfoSx((Robj_interface_POOLIndex[]) objPoolInfos);
				// Each pool is processed as a separate task
				final TaskProcessor task = new TaskProcessor("ThinPools - " + serialNum, objPoolInfos.length);
				for (final Robj_interface_POOLInfoDetailSx objPoolInfo : objPoolInfos) {
					// Once a task already queued has stopped the run, for example on a pool ID
					// match, no further tasks are queued.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					final WorkerThread worker = new WorkerThread(serialNum, callback, objPoolInfo, task, volInfs,
							pPoolID, pDevNum, pTierAllocationOnRequired);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch (final WBEMException we) {
			callback.exceptionOccurred(we);
		} catch (final Exception e) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * Tests one bit. For example, 0x00A0 & 0x0080 is nonzero, so the result is true, while 0x0060
	 * gives false.
	 */
	private static boolean isTierAllocationFunctionON(final short tierControlInfo) {
		return ((tierControlInfo) & TIERALLOCATION_ON) != 0;
	}

	/**
	 * Reads the model's maximum thin pool ID from the RMI model info.
	 */
	public static short maxThinPoolID(final RMIObjectCache rmiObj) throws WBEMException {
		return rmiObj.getSMIModelInfo().getMaxThinPool();
	}

	/**
	 * For each pool ID in pModifiedTPs, compares the cached pool with the backend pool. Cache-only
	 * pools go to removedTPs, backend-only pools go to addedTPs, and differing pools are either
	 * updated in place or removed and re-added. addedTPs and removedTPs are caller-owned output
	 * lists that may be null. The return value holds snapshots of each differing pool's state
	 * before the update, or an empty array when nothing differed.
	 */
	public static ThinPool[] modifyThinPoolsInCache(final List<Short> pModifiedTPs, final List<ThinPool> addedTPs,
			final List<ThinPool> removedTPs, final String serialNum) throws WBEMException {
		ThinPool[] ret = new ThinPool[0];
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		Logger.getLogger("com.elbelio.smis.logger.cache");
		// This list is the modified list
		final LinkedList<ThinPool> modifiedTPs = new LinkedList<ThinPool>();
		try {
			// Get all the backend ThinPools
			CommonClassAsList<ThinPool> backEndCB = new CommonClassAsList<ThinPool>();
			// Backend state, read through the uncached path.
			getUnCachedThinPools(rmiObj, backEndCB, (short) -1, -1, false);
			// Get all the cache ThinPools
			CommonClassAsList<ThinPool> cachedCallback = new CommonClassAsList<ThinPool>();
			// Cached state, read through the normal lookup path with no filters.
			getThinPools(rmiObj, cachedCallback, (short) -1, -1, ThinPoolType.ALL);
			final List<ThinPool> cachedTPs = cachedCallback.getReturnValue();
			cachedCallback = null;
			// Both lists are sorted by compareTo (serial number, then pool ID) so that
			// binarySearch with the probe pool below can find entries.
			Collections.sort(cachedTPs);
			// Retrieve the real values
			final List<ThinPool> realTPs = backEndCB.getReturnValue();
			backEndCB = null;
			Collections.sort(realTPs);
			// Get the modified ThinPools then compare
			ThinPool tp;
			for (final Short poolID : pModifiedTPs) {
				// Probe object so the binary search compares by serial number and pool ID
				tp = new ThinPool(serialNum, poolID);
				ThinPool cachedTP = null;
				ThinPool realTP = null;
				// Retrieve and remove from the list
				final int cachedIndex = Collections.binarySearch(cachedTPs, tp);
				// Matched entries are removed from both lists, so an ID listed twice in
				// pModifiedTPs finds nothing the second time and falls through every branch.
				cachedTP = (cachedIndex >= 0) ? cachedTPs.remove(cachedIndex) : null;
				final int realIndex = Collections.binarySearch(realTPs, tp);
				tp = null;
				realTP = (realIndex >= 0) ? realTPs.remove(realIndex) : null;
				// Found only in the cache means the pool is gone from the array. Found only on the
				// backend means it is new. When both are found and equal, nothing changes.
				if ((null != cachedTP) && (null == realTP)) {
					// Remove the ThinPool
					if (null != removedTPs) {
						removedTPs.add(cachedTP);
					}
				} else if ((null == cachedTP) && (null != realTP)) {
					// Add the ThinPool
					if (null != addedTPs) {
						addedTPs.add(realTP);
					}
				} else if ((null != cachedTP) && (null != realTP) && (!cachedTP.equals(realTP))) {
					// Keep a copy of the cached state before it is updated
					modifiedTPs.add(new ThinPool(cachedTP));
					// A change of kind, pool-vol LDEVs or tier allocation changes the keys the pool
					// is mapped under, so the pool is removed and added again instead of being
					// updated in place.
					if (cachedTP.isAOUPool() != realTP.isAOUPool()
							|| !cachedTP.getContainingLDEVs().equals(realTP.getContainingLDEVs())
							|| cachedTP.isTierAllocationFunctionON() != realTP.isTierAllocationFunctionON()) {
						// Remove the ThinPool
						if (null != removedTPs) {
							// The cached object, with its old fields, is what gets removed, so its
							// old keys are the ones rebuilt and dropped.
							removedTPs.add(cachedTP);
						}
						// Add the ThinPool
						if (null != addedTPs) {
							addedTPs.add(realTP);
						}
					} else {
						// Update the cached ThinPool in place
						cachedTP.copyThinPool(realTP);
					}

				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add ThinPool to cache "
					+ serialNum, null, t);
		}
		// Remove the ThinPool and add the ThinPool objects from the cache
		if ((null != removedTPs) && (removedTPs.size() > 0)) {
			// Removals are applied before additions, so a pool re-keyed as remove plus add loses
			// its old keys before its new ones are written.
			removeCachedThinPools(removedTPs, serialNum);
		}
		if ((null != addedTPs) && (addedTPs.size() > 0)) {
			addNewThinPools(addedTPs, serialNum);
		}
		// Return the modified pools
		if ((null != modifiedTPs) && (modifiedTPs.size() > 0)) {
			ret = modifiedTPs.toArray(new ThinPool[modifiedTPs.size()]);
		}
		return ret;
	}

	/**
	 * Builds one ThinPool from a detail record and the matching pool-vol records. It returns false
	 * when the requested device number is found, which tells the worker to stop the other tasks.
	 * When a device number is requested but is not in this pool, nothing is returned to the
	 * callback.
	 */
	private static boolean processPoolInfo(final String serialNum, final IteratorCallback<ThinPool> callback,
			final Robj_interface_POOLInfoDetailSx mTheVal, final long pDevNum,
			final Robj_interface_POOLgetPoolVolInfoSx[] mVolInfs) throws SANRmiException, RemoteException, WBEMException {
		boolean ret = true;
		boolean devMatched = false;
		// The pool starts with only its serial number and ID. The other fields are filled below
		// only when the pool is going to be returned.
		final ThinPool tp = new ThinPool(serialNum, mTheVal.getSPoolId());
		tp.byPoolKind = mTheVal.getByPoolKind();
		// Pool kind 2 denotes an AOU pool
		tp.mAOUPool = (tp.byPoolKind == 2);
		// Save up all the tier info to pass to the TierInfo creation method
		final Hashtable<Short, ArrayList<Long>> tierLdevHash = new Hashtable<Short, ArrayList<Long>>();
		// Get the pool vol information from the pre-fetched volume info
		for (final Robj_interface_POOLgetPoolVolInfoSx volInf : mVolInfs) {
			// Each pool scans every pool-vol record, keeping only those with its own pool ID.
			if (volInf.getSPoolId() == tp.getPoolID()) {
				// Get all the pool-vols
				final Robj_interface_POOLVolLDEVSx[] ldevs = volInf.getObjPoolVolLDEVSx();
				// Register all of the LDEVs
				for (final Robj_interface_POOLVolLDEVSx ldev : ldevs) {
					// Combines LDKC, CU and LDEV into one unique device number. Its decimal string
					// is the key in mPoolVolLDEVInfo and in the cache's contained-LDEV keys.
					final long bdn = BaseDeviceNumber.makeUniqueDN(ldev.getSLDKC(), ldev.getSCU(), ldev.getSLDEV());
					final String bdnStr = String.valueOf(bdn);
					final short tier = ldev.getSBelongTier();
					// Groups device numbers by tier, creating each list the first time its tier
					// appears.
					ArrayList<Long> tierLdevList = tierLdevHash.get(tier);
					if (null == tierLdevList) {
						tierLdevList = new ArrayList<Long>();
						tierLdevHash.put(tier, tierLdevList);
					}
					tierLdevList.add(bdn);
					final PoolVolLDEVInfo ldevInf = tp.new PoolVolLDEVInfo(ldev.getLPoolVolPages(), ldev
							.getSBelongTier());
					tp.mPoolVolLDEVInfo.put(bdnStr, ldevInf);
					// Find out if this is the requested info, and then exit
					if ((-1 != pDevNum) && (pDevNum == bdn)) {
						devMatched = true;
						// Prevent another callback from happening
						ret = false;
					}
				}
			}
		}
		// If we are looking for something specific - play it safe and don't return anything else
		// If we are returning all the info - then pDevNum is -1
		if ((-1 == pDevNum) || (devMatched)) {
			// Detail fields are copied only for a pool that will be offered to the callback: every
			// pool when no device was requested, or the one pool containing the requested device.
			tp.mMonitorEndPeriodHour = mTheVal.getByMonitorEndPeriodHour();
			tp.mMonitorEndPeriodMinute = mTheVal.getByMonitorEndPeriodMinute();
			tp.mMonitorStartPeriodHour = mTheVal.getByMonitorStartPeriodHour();
			tp.mMonitorStartPeriodMinute = mTheVal.getByMonitorStartPeriodMinute();
			tp.mRelocateEndPeriodHour = mTheVal.getByRelocateEndPeriodHour();
			tp.mRelocateEndPeriodMinute = mTheVal.getByRelocateEndPeriodMinute();
			tp.mRelocateStartPeriodHour = mTheVal.getByRelocateStartPeriodHour();
			tp.mRelocateStartPeriodMinute = mTheVal.getByRelocateStartPeriodMinute();
			tp.mEmulationType = mTheVal.getIEmulationType();
			tp.mMaxSubscription = mTheVal.getIMaxSubscription();
			tp.mPoolVolNum = mTheVal.getIPoolVolNum();
			tp.mTierRelocatePolicy = mTheVal.getITierRelocatePolicy();
			tp.mAOUUsed = mTheVal.getLAOUUsed();
			tp.mPageSize = mTheVal.getLPageSize();
			tp.mPoolCapa = mTheVal.getLPoolCapa();
			tp.mPoolPages = mTheVal.getLPoolPages();
			tp.mPoolStatus = mTheVal.getLPoolStatus();
			tp.mPoolUsed = mTheVal.getLPoolUsed();
			tp.mPoolUsedPages = mTheVal.getLPoolUsedPages();
			tp.mExecutionCycle = mTheVal.getSExecutionCycle();
			tp.mPoolFixThreshold = mTheVal.getSPoolFixThreshold();
			tp.mPoolGrainSize = mTheVal.getSPoolGrainSize();
			tp.mPoolThreshold = mTheVal.getSPoolThreshold();
			tp.mTierControlInfo = mTheVal.getSTierControlInfo();
			tp.mExternalMixCompatible = mTheVal.getSExternalMixCompatible();
			tp.mPoolDepletionThreshold = mTheVal.getSPoolDepletionThreshold();
			tp.mPoolThresholdMode = mTheVal.getSPoolThresholdMode();
			// The deduplication flag is read through the Sx5 view of the same record.
			tp.mDeduplication = ((Robj_interface_POOLInfoDetailSx5) mTheVal).isBPoolDeduplication();
			// Tier information
			if (tp.isTierAllocationFunctionON()) {
				final Robj_interface_GetTierInfo2[] getTierInfo = mTheVal.getObjGetTierInfo();
				// Create the TierInfo objects if possible
				final short poolID = mTheVal.getSPoolId();
				if ((null != getTierInfo) && (getTierInfo.length > 0)) {
					final TierInfo[] tierInfo = new TierInfo[getTierInfo.length];
					tp.mDriveAttribute = new int[getTierInfo.length];
					for (short i = 0; i < tierInfo.length; ++i) {
						// Tier array index i takes the device numbers whose belong-tier is i + 1.
						// For example, getTierInfo[0] gets the list grouped under tier 1, and a
						// tier with no volumes gets null.
						final short ldevIndex = (short) (i + 1);
						tierInfo[i] = new TierInfo(tp.getSerialNumber(), poolID, i, getTierInfo[i],
								tierLdevHash.get(ldevIndex));
						tp.mDriveAttribute[i] = getTierInfo[i].getIDriveAttribute();
					}
					tp.mTierInfo = tierInfo;
				}
			} else {
				final Robj_interface_POOLPGKindInfo[] obj = mTheVal.getObjPOOLPGKindInfo();
				tp.mDriveAttribute = new int[obj.length];
				int index = 0;
				for (final Robj_interface_POOLPGKindInfo poolInfo : obj) {
					tp.mDriveAttribute[index++] = poolInfo.getIDriveAttribute();
				}
			}
			// mTierInfo is never left null, because getRAIDLevel and copyThinPool loop over it.
			if (null == tp.mTierInfo) {
				tp.mTierInfo = new TierInfo[0];
			}
			// Test for applicability
			if (ResourceRestriction.isPoolUsable(tp, tp.isAOUPool())) {
				callback.returnItem(tp);
			} else {
				cacheLogger.log(Level.FINE, "Skipping ThinPool {0}", tp.getPoolID());
			}
		}
		return ret;
	}

	private static ThinPool[] removeCachedThinPools(final List<ThinPool> theList, final String serialNum)
			throws WBEMException {
		// Rebuilds the key map from each pool's current fields, so the keys removed match the ones
		// addThinPoolToMap wrote for the same values.
		ThinPool[] ret = null;
		final HashMap<String, List<ThinPool>> tpMap = new HashMap<String, List<ThinPool>>();
		for (final ThinPool path : theList) {
			addThinPoolToMap(tpMap, path);
		}
		ret = theList.toArray(new ThinPool[theList.size()]);
		CacheLib.removeDataFromCache(tpMap, ret, clz, serialNum);
		return ret;
	}

	/**
	 * Cleans up all references in the cache map to the appropriate ThinPool objects.
	 *
	 * @param pList
	 * @param serialNum
	 * @throws WBEMException
	 */
	public static ThinPool[] removeThinPoolsFromCache(final List<Short> pList, final String serialNum)
			throws WBEMException {
		// Each ID is resolved through find with type ALL. IDs that are not found are logged and
		// skipped, and the pools found are removed in one CacheLib call and returned.
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final LinkedList<ThinPool> removedTPs = new LinkedList<ThinPool>();
		try {
			for (int index = 0; index < pList.size(); ++index) {
				final short removedID = pList.get(index);
				final ThinPool tp = find(rmiObj, removedID, ThinPoolType.ALL);
				if (tp != null) {
					removedTPs.add(tp);
				} else {
					final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.log(Level.SEVERE, "Backend versioning indicated that ThinPool({0}) was removed, however; {1} has no such pool", new Object[] {
							removedID, serialNum});
				}
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add ThinPool to cache "
					+ serialNum, null, t);
		}
		final ThinPool[] ret = removeCachedThinPools(removedTPs, serialNum);
		return ret;
	}

	/**
	 * One entry per tier record when tier allocation is on, otherwise one per parity-group kind
	 * record. getConsistsOf reads these values.
	 */
	private int[] mDriveAttribute;

	private boolean mDeduplication;

	/**
	 * Raw pool kind from the backend. mAOUPool is true exactly when this is 2.
	 */
	private byte byPoolKind;

	/**
	 * Derived from byPoolKind. It drives the kind cache key, the find type checks and
	 * isSnapShotPool.
	 */
	private boolean mAOUPool;

	private short mPoolID;

	// PoolVol LDEVs keyed by device number string
	private final HashMap<String, PoolVolLDEVInfo> mPoolVolLDEVInfo;

	private byte mMonitorEndPeriodHour;

	private byte mMonitorEndPeriodMinute;

	private byte mMonitorStartPeriodHour;

	private byte mMonitorStartPeriodMinute;

	private byte mRelocateEndPeriodHour;

	private byte mRelocateEndPeriodMinute;

	private byte mRelocateStartPeriodHour;

	private byte mRelocateStartPeriodMinute;

	private int mEmulationType;

	private int mMaxSubscription;

	private int mPoolVolNum;

	private int mTierRelocatePolicy;

	private long mAOUUsed;

	private long mPageSize;

	private long mPoolCapa;

	private short mExternalMixCompatible;

	private short mPoolDepletionThreshold;

	private short mPoolThresholdMode;

	private long mPoolPages;

	/**
	 * Status word split by getPoolStatusLower and getPoolStatusUpper into a low code and upper
	 * flags.
	 */
	private long mPoolStatus;

	private long mPoolUsed;

	private long mPoolUsedPages;

	private short mExecutionCycle;

	private short mPoolFixThreshold;

	private short mPoolGrainSize;

	private short mPoolThreshold;

	/**
	 * Bit field. Only its TIERALLOCATION_ON bit is read by the methods here.
	 */
	private short mTierControlInfo;

	/**
	 * Empty rather than null once processPoolInfo or copyThinPool has set it.
	 */
	private TierInfo[] mTierInfo;

	/*
	 * Note: This constructor is kept private to prevent accidental construction.
	 */
	private ThinPool(final String serialNum, final short pPoolId) {
		// Sets only the serial number, ID and an empty LDEV map. modifyThinPoolsInCache uses this
		// bare form as a search probe, since compareTo reads only these two values.
		super(serialNum);
		mPoolID = pPoolId;
		mPoolVolLDEVInfo = new HashMap<String, PoolVolLDEVInfo>();
	}

	/**
	 * Copies through copyThinPool, which gives the new pool its own arrays, LDEV map entries and
	 * TierInfo objects.
	 */
	public ThinPool(final ThinPool other) {
		this(other.getSerialNumber(), other.getPoolID());
		copyThinPool(other);
	}

	/**
	 * Check to see if the LDEV is one of the PoolVols contained in this pool
	 *
	 * @param dn
	 * @return
	 */
	public boolean checkIfDNContainsPool(final BaseDeviceNumber dn) {
		boolean ret = false;
		if (dn != null) {
			ret = checkIfDNContainsPool(dn.getDNAsString());
		}
		return ret;
	}

	/**
	 * Check to see if the LDEV is one of the PoolVols contained in this pool
	 *
	 * @param dnString
	 * @return
	 */
	public boolean checkIfDNContainsPool(final String dnString) {
		boolean ret = false;
		// The argument must be the decimal device-number string, the form processPoolInfo stores.
		if (mPoolVolLDEVInfo.containsKey(dnString)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Comparison based on SerialNumber, and then pool ID
	 */
	@Override
	public int compareTo(final ThinPool other) {
		// Orders by serial number ignoring case, then by pool ID. modifyThinPoolsInCache sorts and
		// binary-searches with this same ordering.
		int ret = this.getSerialNumber().compareToIgnoreCase(other.getSerialNumber());
		if (0 == ret) {
			final short thisVal = getPoolID();
			final short otherVal = other.getPoolID();
			ret = thisVal < otherVal ? -1 : (thisVal == otherVal ? 0 : 1);
		}
		return ret;
	}

	/**
	 * Makes all the fields the same - used for cache modification
	 *
	 * @param orig
	 */
	private void copyThinPool(final ThinPool orig) {
		// Overwrites every field listed here from orig. Arrays, map entries and tier objects are
		// rebuilt rather than shared, so later changes to orig do not reach this pool.
		this.setSerialNumber(orig.getSerialNumber());
		this.byPoolKind = orig.byPoolKind;
		this.mAOUPool = orig.isAOUPool();
		this.mAOUUsed = orig.getAOUUsed();
		this.mDeduplication = orig.mDeduplication;
		// Copy the Drive Attribute information
		this.mDriveAttribute = new int[orig.mDriveAttribute.length];
		for (int x = 0; x < orig.mDriveAttribute.length; ++x) {
			this.mDriveAttribute[x] = orig.mDriveAttribute[x];
		}
		this.mEmulationType = orig.getEmulationType();
		this.mExecutionCycle = orig.getExecutionCycle();
		this.mExternalMixCompatible = orig.getExternalMixCompatible();
		this.mMaxSubscription = orig.getMaxSubscription();
		this.mMonitorEndPeriodHour = orig.getMonitorEndPeriodHour();
		this.mMonitorEndPeriodMinute = orig.getMonitorEndPeriodMinute();
		this.mMonitorStartPeriodHour = orig.getMonitorStartPeriodHour();
		this.mMonitorStartPeriodMinute = orig.getMonitorStartPeriodMinute();
		this.mPageSize = orig.getPageSize();
		this.mPoolCapa = orig.getPoolCapa();
		this.mPoolDepletionThreshold = orig.getPoolDepletionThreshold();
		this.mPoolFixThreshold = orig.getPoolFixThreshold();
		this.mPoolGrainSize = orig.getPoolGrainSize();
		this.mPoolID = orig.getPoolID();
		this.mPoolPages = orig.getPoolPages();
		this.mPoolStatus = orig.getPoolStatus();
		this.mPoolThreshold = orig.getPoolThreshold();
		this.mPoolThresholdMode = orig.getPoolThresholdMode();
		this.mPoolUsed = orig.getPoolUsed();
		this.mPoolUsedPages = orig.getPoolUsedPages();
		// Cleared before refilling, so LDEVs that orig no longer holds are dropped from this pool.
		this.mPoolVolLDEVInfo.clear();
		for (final String ldev : orig.getContainingLDEVs()) {
			final PoolVolLDEVInfo temp = orig.getContainedLDEVInfo(ldev);
			this.mPoolVolLDEVInfo.put(new String(ldev), new PoolVolLDEVInfo(temp.getVolPages(), temp.getBelongTier()));
		}
		this.mPoolVolNum = orig.getPoolVolNum();
		this.mRelocateEndPeriodHour = orig.getRelocateEndPeriodHour();
		this.mRelocateEndPeriodMinute = orig.getRelocateEndPeriodMinute();
		this.mRelocateStartPeriodHour = orig.getRelocateStartPeriodHour();
		this.mRelocateStartPeriodMinute = orig.getRelocateStartPeriodMinute();
		this.mTierControlInfo = orig.getTierControlInfo();
		TierInfo[] origTIs = orig.getTierInfo();
		this.mTierInfo = new TierInfo[origTIs.length];
		for (int x = 0; x < origTIs.length; ++x) {
			this.mTierInfo[x] = new TierInfo(origTIs[x]);
		}
		this.mTierRelocatePolicy = orig.getTierRelocatePolicy();
	}

	@Override
	public boolean equals(final Object obj) {
		// modifyThinPoolsInCache calls this to decide whether a cached pool differs from the
		// backend, so a field compared here that changes triggers an update.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ThinPool other = (ThinPool) obj;
		if (!super.equals(obj)) {
			return false;
		}
		if (mAOUPool != other.mAOUPool) {
			return false;
		}
		if (mAOUUsed != other.mAOUUsed) {
			return false;
		}
		if (mEmulationType != other.mEmulationType) {
			return false;
		}
		if (mExecutionCycle != other.mExecutionCycle) {
			return false;
		}
		if (mMaxSubscription != other.mMaxSubscription) {
			return false;
		}
		if (mMonitorEndPeriodHour != other.mMonitorEndPeriodHour) {
			return false;
		}
		if (mMonitorEndPeriodMinute != other.mMonitorEndPeriodMinute) {
			return false;
		}
		if (mMonitorStartPeriodHour != other.mMonitorStartPeriodHour) {
			return false;
		}
		if (mMonitorStartPeriodMinute != other.mMonitorStartPeriodMinute) {
			return false;
		}
		if (mPageSize != other.mPageSize) {
			return false;
		}
		if (mPoolCapa != other.mPoolCapa) {
			return false;
		}
		if (mPoolFixThreshold != other.mPoolFixThreshold) {
			return false;
		}
		if (mPoolGrainSize != other.mPoolGrainSize) {
			return false;
		}
		if (mPoolID != other.mPoolID) {
			return false;
		}
		if (mPoolPages != other.mPoolPages) {
			return false;
		}
		if (mPoolStatus != other.mPoolStatus) {
			return false;
		}
		if (mPoolThreshold != other.mPoolThreshold) {
			return false;
		}
		if (mPoolUsed != other.mPoolUsed) {
			return false;
		}
		if (mPoolUsedPages != other.mPoolUsedPages) {
			return false;
		}
		if (mPoolVolLDEVInfo == null) {
			if (other.mPoolVolLDEVInfo != null) {
				return false;
			}
		} else if (!mPoolVolLDEVInfo.equals(other.mPoolVolLDEVInfo)) {
			return false;
		}
		if (mPoolVolNum != other.mPoolVolNum) {
			return false;
		}
		if (mRelocateEndPeriodHour != other.mRelocateEndPeriodHour) {
			return false;
		}
		if (mRelocateEndPeriodMinute != other.mRelocateEndPeriodMinute) {
			return false;
		}
		if (mRelocateStartPeriodHour != other.mRelocateStartPeriodHour) {
			return false;
		}
		if (mRelocateStartPeriodMinute != other.mRelocateStartPeriodMinute) {
			return false;
		}
		if (mTierControlInfo != other.mTierControlInfo) {
			return false;
		}
		if (mTierRelocatePolicy != other.mTierRelocatePolicy) {
			return false;
		}
		if (mPoolDepletionThreshold != other.mPoolDepletionThreshold) {
			return false;
		}
		if (mPoolThresholdMode != other.mPoolThresholdMode) {
			return false;
		}
		// Compares the drive-attribute arrays element by element, in order.
		if (!Arrays.equals(mDriveAttribute, other.mDriveAttribute)) {
			return false;
		}
		if (null != mTierInfo) {
			if (!Arrays.equals(mTierInfo, other.mTierInfo)) {
				return false;
			}
		} else if (null != other.mTierInfo) {
			return false;
		}
		if (mDeduplication != other.mDeduplication) {
			return false;
		}
		return true;
	}

	public long getAOUUsed() {
		return mAOUUsed;
	}

	public byte getByPoolKind() {
		return byPoolKind;
	}

	/**
	 * Represents the device management method of the pool.
	 *
	 * @return
	 */
	public int getConsistsOf() {
		// Folds the per-drive classification into one result: the first attribute sets internal
		// (1) or external (2), and a later differing one makes it mixed (3), which ends the loop.
		// For example, attributes [0x0400, 0x0001] give 2, then 1, so the result is 3.
		int ret = -1;
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		// 1 = internal, 2 = external, 3 = mixed
		final int[] das = getDriveAttribute();
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "ThinPool {0} drive attributes {1}", new Object[] {
					getPoolID(), Arrays.toString(das)});
		}
		for (final int da : das) {
			int val;
			// See if we have to deal with the Drive Attribute containing a performance chunk bit set
			if ((da & ThinPool.EXTERNAL_HIGH_PERF) == ThinPool.EXTERNAL_HIGH_PERF
					|| (da & ThinPool.EXTERNAL_MED_PERF) == ThinPool.EXTERNAL_MED_PERF
					|| (da & ThinPool.EXTERNAL_LOW_PERF) == ThinPool.EXTERNAL_LOW_PERF) {
				val = 2;
			} else {
				if ((da & ThinPool.EXTERNAL_HIGH_PERF) == ThinPool.EXTERNAL_HIGH_PERF
						&& (da & ThinPool.EXTERNAL_MED_PERF) == ThinPool.EXTERNAL_MED_PERF
						&& (da & ThinPool.EXTERNAL_LOW_PERF) == ThinPool.EXTERNAL_LOW_PERF) {
					logger.log(Level.SEVERE, "ThinPool {0} drive attributes {1} does not contain expected perf value, ignoring", new Object[] {
							getPoolID(), da});
					continue;
				} else {
					val = 1;
				}
			}
			switch (val) {
				case 1:
					if (-1 == ret) {
						ret = val;
					} else { // Case where it was already set to a value
						if (2 == ret) {
							ret = 3;
						} else if (1 != ret) {
							logger.log(Level.SEVERE, "\"ret\" has an unexpected value {0}", ret);
							ret = (3 == ret) ? 3 : 1;
						} else {
							// correct ret is as it should be
						}
					}
					break;
				case 2:
					if (-1 == ret) {
						ret = val;
					} else if (1 == ret) {
						ret = 3;
					} else if (2 != ret) {
						logger.log(Level.SEVERE, "\"ret\" has an unexpected value {0}", ret);
						ret = (3 == ret) ? 3 : 2;
					} else {
						// correct ret is as it should be
					}
					break;
				default:
					logger.log(Level.SEVERE, "\"val\" has an unexpected value {0}", val);
					// Already have an unexpected input here
					ret = 3;
					break;
			}
			// Mixed cannot change any more, so stop early
			if (3 == ret) {
				break;
			}
		}
		// Final validation
		if ((ret <= 0) || (ret > 3)) {
			logger.log(Level.SEVERE, "ConsistsOf value ({0}) is invalid, defaulting to \"Internal\"", ret);
			ret = 1;
		}
		return ret;
	}

	public UnsignedInteger16 getConsistsOfAsU16() {
		final int temp = getConsistsOf();
		// 1 and 2 map to their own constants, and any other value maps to three.
		return (1 == temp) ? ProviderConstants.UINT16_ONE
				: (2 == temp) ? ProviderConstants.UINT16_TWO
						: ProviderConstants.UINT16_THREE;
	}

	/**
	 * Return the object that details how the LDEV is contained within the ThinPool.
	 *
	 * @param dnString
	 * @return
	 */
	public PoolVolLDEVInfo getContainedLDEVInfo(final String dnString) {
		return mPoolVolLDEVInfo.get(dnString);
	}

	/**
	 * Gets the keys for all the containing LDEV VolInf information.
	 *
	 * @return
	 */
	public Set<String> getContainingLDEVs() {
		// Returns a copy, so callers cannot change the pool's own key set.
		return new HashSet<String>(mPoolVolLDEVInfo.keySet());
	}

	public int[] getDriveAttribute() {
		// Returns a copy, so callers cannot change the stored attributes.
		final int[] ret = new int[mDriveAttribute.length];
		for (int x = 0; x < mDriveAttribute.length; ++x) {
			ret[x] = mDriveAttribute[x];
		}
		return ret;
	}

	public int getEmulationType() {
		return mEmulationType;
	}

	public short getExecutionCycle() {
		return mExecutionCycle;
	}

	public short getExternalMixCompatible() {
		return mExternalMixCompatible;
	}

	public UnsignedInteger16 getHealthState() {
		final UnsignedInteger16 ret;
		final LowerPoolStatus hs = getPoolStatusLower();
		// A blocked pool, blocked either internally or externally, reports 0x14, and every other
		// status reports five.
		if ((hs == LowerPoolStatus.BLOCKED_INTERNAL) || (hs == LowerPoolStatus.BLOCKED_EXTERNAL)) {
			ret = new UnsignedInteger16(0x14);
		} else {
			ret = ProviderConstants.UINT16_FIVE;
		}
		return ret;
	}

	public int getMaxSubscription() {
		return mMaxSubscription;
	}

	public byte getMonitorEndPeriodHour() {
		return mMonitorEndPeriodHour;
	}

	public byte getMonitorEndPeriodMinute() {
		return mMonitorEndPeriodMinute;
	}

	public byte getMonitorStartPeriodHour() {
		return mMonitorStartPeriodHour;
	}

	public byte getMonitorStartPeriodMinute() {
		return mMonitorStartPeriodMinute;
	}

	public long getPageSize() {
		return mPageSize;
	}

	public long getPoolCapa() {
		return mPoolCapa;
	}

	/**
	 * Converts the MB pool capacity into bytes.
	 *
	 * @return The pool capacity in bytes
	 */
	public long getPoolCapaAsBytes() {
		// Multiplies by 1024 * 1024 in long arithmetic. For example, 2 becomes 2,097,152.
		return getPoolCapa() * 1024 * 1024;
	}

	public short getPoolDepletionThreshold() {
		return mPoolDepletionThreshold;
	}

	public short getPoolFixThreshold() {
		return mPoolFixThreshold;
	}

	public short getPoolGrainSize() {
		return mPoolGrainSize;
	}

	public short getPoolID() {
		return mPoolID;
	}

	public long getPoolPages() {
		return mPoolPages;
	}

	public long getPoolStatus() {
		return mPoolStatus;
	}

	public LowerPoolStatus getPoolStatusLower() {
		LowerPoolStatus ret = LowerPoolStatus.UNKNOWN;
		// Narrows the status to int and keeps its low 16 bits.
		final int lowerPoolStatus = (int) mPoolStatus & 0xFFFF;
		if (lowerPoolStatus == BLOCKED_INTERNAL) {
			ret = LowerPoolStatus.BLOCKED_INTERNAL;
		}
		// The codes are distinct, so at most one of these separate tests matches.
		if (lowerPoolStatus == BLOCKED_EXTERNAL) {
			ret = LowerPoolStatus.BLOCKED_EXTERNAL;
		}
		if (lowerPoolStatus == UTILIZATION_100) {
			ret = LowerPoolStatus.UTILIZATION_100;
		}
		if (lowerPoolStatus == UTILIZATION_0_THRESHOLD) {
			ret = LowerPoolStatus.UTILIZATION_0_THRESHOLD;
		}
		if (lowerPoolStatus == UTILIZATION_100_THRESHOLD) {
			ret = LowerPoolStatus.UTILIZATION_100_THRESHOLD;
		}
		return ret;
	}

	public UpperPoolStatus getPoolStatusUpper() {
		UpperPoolStatus ret = UpperPoolStatus.UNKNOWN;
		// Clears the low 16 bits of the narrowed status, leaving only the upper flags.
		final int status = (int) mPoolStatus & ~0xFFFF;
		if (status == EXCEEDED_VARIABLE_THRESHOLD) {
			ret = UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD;
		}
		if (status == EXCEEDED_FIXED_THRESHOLD) {
			ret = UpperPoolStatus.EXCEEDED_FIXED_THRESHOLD;
		}
		if (status == EXCEEDED_VARIABLE_THRESHOLD_DEPLETION) {
			ret = UpperPoolStatus.EXCEEDED_VARIABLE_THRESHOLD_DEPLETION;
		}
		if (status == SHRINKING) {
			ret = UpperPoolStatus.SHRINKING;
		}
		if (status == BLOCKED) {
			ret = UpperPoolStatus.BLOCKED;
		}
		return ret;
	}

	public short getPoolThreshold() {
		return mPoolThreshold;
	}

	public short getPoolThresholdMode() {
		return mPoolThresholdMode;
	}

	public long getPoolUsed() {
		return mPoolUsed;
	}

	public long getPoolUsedPages() {
		return mPoolUsedPages;
	}

	public int getPoolVolNum() {
		return mPoolVolNum;
	}

	/**
	 * Returns the RAID levels of the tiers, or 'UNKNOWN' when none is recognized.
	 *
	 * @return
	 */
	public String getRAIDLevel() {
		StringBuilder retBuild = new StringBuilder();
		// Adds one label per tier whose raid level matches a known code, separated by commas. For
		// example, tiers with codes 0x800 and 0x80 give "RAID5(3D+1P), RAID6(6D+2P)". A pool with
		// no tiers gives "UNKNOWN".
		for (final TierInfo tInfo : mTierInfo) {
			if (0 != retBuild.length()) {
				retBuild = retBuild.append(", ");
			}
			if (tInfo.getRaidLevel() == ThinPool.RAID1_2D_2P_BIT) {
				retBuild = retBuild.append(ThinPool.RAID1_2D_2P);
			} else if (tInfo.getRaidLevel() == ThinPool.RAID5_3D_1P_BIT) {
				retBuild = retBuild.append(ThinPool.RAID5_3D_1P);
			} else if (tInfo.getRaidLevel() == ThinPool.RAID5_7D_1P_BIT) {
				retBuild = retBuild.append(ThinPool.RAID5_7D_1P);
			} else if (tInfo.getRaidLevel() == ThinPool.RAID6_6D_2P_BIT) {
				retBuild = retBuild.append(ThinPool.RAID6_6D_2P);
			} else if (tInfo.getRaidLevel() == ThinPool.EXTERNAL_STORAGE_BIT) {
				retBuild = retBuild.append(ThinPool.EXTERNAL_STORAGE);
			}
		}
		return (0 != retBuild.length()) ? retBuild.toString() : "UNKNOWN";
	}

	public byte getRelocateEndPeriodHour() {
		return mRelocateEndPeriodHour;
	}

	public byte getRelocateEndPeriodMinute() {
		return mRelocateEndPeriodMinute;
	}

	public byte getRelocateStartPeriodHour() {
		return mRelocateStartPeriodHour;
	}

	public byte getRelocateStartPeriodMinute() {
		return mRelocateStartPeriodMinute;
	}

	public short getTierControlInfo() {
		return mTierControlInfo;
	}

	public TierInfo[] getTierInfo() {
		return mTierInfo;
	}

	public int getTierRelocatePolicy() {
		return mTierRelocatePolicy;
	}

	/**
	 * Determines the usage value of the pool.
	 *
	 * @return the usage value
	 */
	public UnsignedInteger16 getUsage() {
		// Restricted pools report three, non-AOU pools report four, and the rest report by drive
		// makeup: internal two, external 32768, mixed 32769.
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		final UnsignedInteger16 usage;
		// Check the usable pool
		if (!ResourceRestriction.isPoolUsable(this, isAOUPool())) {
			usage = ProviderConstants.UINT16_THREE;
			logger.log(Level.FINE, "Pool {0} is restricted", getPoolID());
		} else if (isSnapShotPool()) {
			usage = ProviderConstants.UINT16_FOUR;
		} else {
			final int consistsOfVal = getConsistsOf();
			switch (consistsOfVal) {
				case 1:
					usage = ProviderConstants.UINT16_TWO; // Basic thin pool
					break;
				case 2:
					usage = ProviderConstants.UINT16_32768; // Only for external
					break;
				case 3:
					usage = ProviderConstants.UINT16_32769; // Internal and
					// external
					break;
				default:
					logger.log(Level.SEVERE, "Unknown ConsistsOf value: {0}", consistsOfVal);
					usage = null;
					break;
			}
		}
		return usage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes only fields that equals also compares, so pools that are equal hash the same.
		int result = super.hashCode();
		result = prime * result + (mAOUPool ? 1231 : 1237);
		result = prime * result + (int) (mAOUUsed ^ mAOUUsed >>> 32);
		result = prime * result + mEmulationType;
		result = prime * result + mExecutionCycle;
		result = prime * result + mMaxSubscription;
		result = prime * result + mMonitorEndPeriodHour;
		result = prime * result + mMonitorEndPeriodMinute;
		result = prime * result + mMonitorStartPeriodHour;
		result = prime * result + mMonitorStartPeriodMinute;
		result = prime * result + (int) (mPageSize ^ mPageSize >>> 32);
		result = prime * result + (int) (mPoolCapa ^ mPoolCapa >>> 32);
		result = prime * result + mPoolFixThreshold;
		result = prime * result + mPoolGrainSize;
		result = prime * result + mPoolID;
		result = prime * result + (int) (mPoolPages ^ mPoolPages >>> 32);
		result = prime * result + (int) (mPoolStatus ^ mPoolStatus >>> 32);
		result = prime * result + mPoolThreshold;
		result = prime * result + (int) (mPoolUsed ^ mPoolUsed >>> 32);
		result = prime * result + (int) (mPoolUsedPages ^ mPoolUsedPages >>> 32);
		// The LDEV map's hash combines its entries' hashes, each using PoolVolLDEVInfo.hashCode.
		result = prime * result + ((mPoolVolLDEVInfo == null) ? 0 : mPoolVolLDEVInfo.hashCode());
		result = prime * result + mPoolVolNum;
		result = prime * result + mRelocateEndPeriodHour;
		result = prime * result + mRelocateEndPeriodMinute;
		result = prime * result + mRelocateStartPeriodHour;
		result = prime * result + mRelocateStartPeriodMinute;
		result = prime * result + mTierControlInfo;
		result = prime * result + mTierRelocatePolicy;
		if (null != mTierInfo) {
			result = prime * result + Arrays.hashCode(mTierInfo);
		}
		return result;
	}

	public boolean isAOUPool() {
		return mAOUPool;
	}

	public boolean isDeduplication() {
		return mDeduplication;
	}

	public boolean isOPENPool() {
		boolean ret;
		// Emulation type 0 is OPEN, 1 is not, and any other value is logged and treated as OPEN.
		switch (mEmulationType) {
			case 0:
				ret = true;
				break;
			case 1:
				ret = false;
				break;
			default:
				ret = true;
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
				logger.severe("Emulation type is unrecognized, defaulting to OPEN: " + mEmulationType);
				break;
		}
		return ret;
	}

	public boolean isSnapShotPool() {
		// Every pool that is not AOU counts as a snapshot pool, which getUsage reports as four.
		return !mAOUPool;
	}

	public boolean isTierAllocationFunctionON() {
		return ThinPool.isTierAllocationFunctionON(mTierControlInfo);
	}

	@Override
	public String toString() {
		// Lists the serial number and the pool's fields for logging, with tier info expanded
		// through Arrays.toString.
		final StringBuilder builder = new StringBuilder();
		builder.append("ThinPool [serialNumber=");
		builder.append(getSerialNumber());
		builder.append(", mPoolID=");
		builder.append(mPoolID);
		builder.append(", byPoolKind=");
		builder.append(byPoolKind);
		builder.append(", mAOUPool=");
		builder.append(mAOUPool);
		builder.append(", mPoolVolLDEVInfo=");
		builder.append(mPoolVolLDEVInfo);
		builder.append(", mMonitorEndPeriodHour=");
		builder.append(mMonitorEndPeriodHour);
		builder.append(", mMonitorEndPeriodMinute=");
		builder.append(mMonitorEndPeriodMinute);
		builder.append(", mMonitorStartPeriodHour=");
		builder.append(mMonitorStartPeriodHour);
		builder.append(", mMonitorStartPeriodMinute=");
		builder.append(mMonitorStartPeriodMinute);
		builder.append(", mRelocateEndPeriodHour=");
		builder.append(mRelocateEndPeriodHour);
		builder.append(", mRelocateEndPeriodMinute=");
		builder.append(mRelocateEndPeriodMinute);
		builder.append(", mRelocateStartPeriodHour=");
		builder.append(mRelocateStartPeriodHour);
		builder.append(", mRelocateStartPeriodMinute=");
		builder.append(mRelocateStartPeriodMinute);
		builder.append(", mEmulationType=");
		builder.append(mEmulationType);
		builder.append(", mMaxSubscription=");
		builder.append(mMaxSubscription);
		builder.append(", mPoolVolNum=");
		builder.append(mPoolVolNum);
		builder.append(", mTierRelocatePolicy=");
		builder.append(mTierRelocatePolicy);
		builder.append(", mAOUUsed=");
		builder.append(mAOUUsed);
		builder.append(", mPageSize=");
		builder.append(mPageSize);
		builder.append(", mPoolCapa=");
		builder.append(mPoolCapa);
		builder.append(", mExternalMixCompatible=");
		builder.append(mExternalMixCompatible);
		builder.append(", mPoolDepletionThreshold=");
		builder.append(mPoolDepletionThreshold);
		builder.append(", mPoolThresholdMode=");
		builder.append(mPoolThresholdMode);
		builder.append(", mPoolPages=");
		builder.append(mPoolPages);
		builder.append(", mPoolStatus=");
		builder.append(mPoolStatus);
		builder.append(", mPoolUsed=");
		builder.append(mPoolUsed);
		builder.append(", mPoolUsedPages=");
		builder.append(mPoolUsedPages);
		builder.append(", mExecutionCycle=");
		builder.append(mExecutionCycle);
		builder.append(", mPoolFixThreshold=");
		builder.append(mPoolFixThreshold);
		builder.append(", mPoolGrainSize=");
		builder.append(mPoolGrainSize);
		builder.append(", mPoolThreshold=");
		builder.append(mPoolThreshold);
		builder.append(", mTierControlInfo=");
		builder.append(mTierControlInfo);
		builder.append(", mTierInfo=");
		builder.append(Arrays.toString(mTierInfo));
		builder.append("]");
		return builder.toString();
	}

}
