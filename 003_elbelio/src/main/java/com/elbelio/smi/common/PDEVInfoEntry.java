/*
 * Models one physical drive record read from a storage array's remote interface, and keeps
 * per-array indexes of these records in a cache. getUnCachedPDEVInfoEntry queues one WorkerThread
 * per raw entry on a TaskProcessor. Each worker converts its entry through processPDEVInfoEntry,
 * records the chassis location in the shared static dkuChassisLocations map and hands the entry to
 * an IteratorCallback. cache and updateCachedEntries gather these results, and addPDEVEntryToMap
 * files each entry under several lookup keys: all, location, location plus cdev and rdev, and fb4
 * plus pg. getPDEVInfoEntry answers queries from those keys when the class is cached, and
 * otherwise falls back to the back end.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_DKCgetPDEVInfo2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry3;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry4;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry5;
import lanvivan.common.Robj_interface_RJiPGIndex;

public class PDEVInfoEntry extends AbstractBaseCommonObject implements Comparable<PDEVInfoEntry> {

	/**
	 * Task run by the TaskProcessor for one raw entry; it carries the cdev, rdev and chassis
	 * filter so each worker decides on its own whether its entry is returned.
	 */
	private static class WorkerThread implements Task {

		private final IteratorCallback<PDEVInfoEntry> mCallback;
		private final TaskProcessor mTheTask;
		Robj_interface_DKCgetPDEVInfoEntry2 mTheVal;
		int mCdev, mRdev;
		String mChassisLocation;

		private final String mSerialNumber;

		public WorkerThread(final String serial, final IteratorCallback<PDEVInfoEntry> callback, Robj_interface_DKCgetPDEVInfoEntry2 val, final TaskProcessor pTheTask, int cdev, int rdev, String chassisLocation) {
			mSerialNumber = serial;
			mCallback = callback;
			mTheVal = val;
			mTheTask = pTheTask;
			mCdev = cdev;
			mRdev = rdev;
			mChassisLocation = chassisLocation;
		}

		@Override
		public void doTask() {
			try {
				// A cdev of -1 means no filter; otherwise both cdev and rdev of the raw entry must
				// match. A worker queued after the task was stopped skips its entry but still
				// counts as done in the finally block.
				if (!mTheTask.shouldStop() && (-1 == mCdev || ((mTheVal.getICDEV() == mCdev) && (mTheVal.getIRDEV() == mRdev)))) {
					final boolean ret = processPDEVInfoEntry(mSerialNumber, mCallback, mTheVal, mChassisLocation);
					// A false answer from the callback means the consumer wants no more items, so
					// stopping the task makes the remaining workers skip their entries.
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				WBEMException we;
				if (e.getClass().isInstance(WBEMException.class)) {
					we = (WBEMException) e;
				} else {
					// Failures are wrapped with CIM_ERR_FAILED and the array serial number, so the
					// callback receives a WBEMException in both branches and the task is stopped.
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing PDEVINfo on " + mSerialNumber, null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// taskDone returns the number of tasks left. The worker whose completion drops it
				// below 1 calls done, and because this runs in finally, skipped and failing
				// workers are counted too.
				final int counter = mTheTask.taskDone();
				if (counter < 1) {
					mCallback.done();
				}
			}
		}
	}

	/**
	 * Codes matched against driveType in getDriveTypeString.
	 */
	public static final int SSDDRIVE = 5;
	public static final int SATADrive = 1;
	public static final int SASDRIVE = 0;

	/**
	 * Codes matched against driveKind in getDriveKindStr.
	 */
	public static final int FREE_DISK = 5;
	public static final int RESERVED = 4;
	public static final int DATA_DISK = 3;
	public static final int SPARE = 2;
	public static final int DATA = 1;

	/**
	 * Catch-all location name: every entry is filed under it in addition to its real chassis
	 * location, and lookups with a null location use it.
	 */
	public static String DKALL = "DKALL";
	/**
	 * Maps each serial number to the set of chassis locations seen while entries were processed.
	 * Worker threads write it in processPDEVInfoEntry; dkuChassExists and getDKUChassisLocations
	 * read it.
	 */
	private static Hashtable<String, Set<String>> dkuChassisLocations = new Hashtable<String, Set<String>>();
	private static final long serialVersionUID = 1L;
	/**
	 * Its toString is the map key for the full list of entries, and it is the class token the
	 * cache is keyed by.
	 */
	private static final Class<PDEVInfoEntry[]> clz = PDEVInfoEntry[].class;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Drains pdevs, since poll empties the caller's list, into a key-to-list map, then hands the
	 * cache the full list separately from the index keys.
	 */
	public static void addItemsToCache(final LinkedList<PDEVInfoEntry> pdevs, final String serialNum) {
		if (null != pdevs && !pdevs.isEmpty()) {
			final HashMap<String, List<PDEVInfoEntry>> map = new HashMap<String, List<PDEVInfoEntry>>();

			PDEVInfoEntry entry = pdevs.poll();
			while (null != entry) {
				addPDEVEntryToMap(map, entry);
				entry = pdevs.poll();
			}
			// The full list is taken out of the map so it is not also stored as an index key; it
			// goes to addDataToCache as the main data.
			final List<PDEVInfoEntry> list = map.remove(clz.toString());
			CacheLib.addDataToCache(map, list, clz, serialNum);
		}
	}

	/**
	 * Files one entry under every key it can be looked up by. Example: an entry with cdev 3, rdev
	 * 7, fb4 1, pg 2 at location L lands under the full-list key, DKALL, DKALL+3+7, fb4/pg 1+2, L,
	 * and L+3+7.
	 */
	private static void addPDEVEntryToMap(final HashMap<String, List<PDEVInfoEntry>> map, PDEVInfoEntry entry) {
		String key = null;
		CacheLib.addToMap(map, clz.toString(), entry);

		// Catalog the items by Location for fast lookups
		key = CacheLib.getPDEVLocKey(DKALL);
		CacheLib.addToMap(map, key, entry);

		// Catalog the items by Location and cdev and rdev for fast lookups
		key = CacheLib.getPDEVLocCdevRdevKey(DKALL, entry.getCdev(), entry.getRdev());
		CacheLib.addToMap(map, key, entry);

		// Catalog the items by FB4 and PG for Fast Lookups
		if (-1 != entry.getFb4() && -1 != entry.getPg()) {
			key = CacheLib.getPDEVFB4PG(entry.getFb4(), entry.getPg());
			CacheLib.addToMap(map, key, entry);
		}

		// Catalog the items by ChassisLocation
		final String location = entry.getChassisLocation();
		// getChassisLocation may repeat the chassis lookup here when the stored location is
		// "UNKNOWN".
		if (null != location) {
			key = null;

			// Catalog the items by location
			key = CacheLib.getPDEVLocKey(location);
			CacheLib.addToMap(map, key, entry);

			// Catalog the items by location and cdev and rdev
			key = CacheLib.getPDEVLocCdevRdevKey(location, entry.getCdev(), entry.getRdev());
			CacheLib.addToMap(map, key, entry);
		}
	}

	/**
	 * Loads all entries of one array into the cache. The isCached test is repeated inside the
	 * class lock because another thread may finish caching while this one waits, and repeating it
	 * keeps the back end from being read twice.
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

		// Initialize the DKCChassis, so that chas location is not needed during cachePDEVInfoEntry initialization
		ChassisInfo.populateDKCChassis(mapping);

		if (!cache.isCached(clz)) {
			synchronized (PDEVInfoEntry.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<PDEVInfoEntry> callback = new CommonClassAsList<PDEVInfoEntry>();
					// Passing -1, -1 and null asks for every entry. The callback collects them
					// into a LinkedList, which addItemsToCache then drains.
					getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
					LinkedList<PDEVInfoEntry> pdevs = callback.getReturnValue();
					callback = null;
					// Cache It
					addItemsToCache(pdevs, mapping.getSerialNumber());
				} else {
					final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.log(Level.FINE, "PDEVInfoEntry was added to {0}", mapping.getSerialNumber());
				}
			}
		} else {
			final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.log(Level.WARNING, "PDEVInfo is already in {0}", mapping.getSerialNumber());
		}
	}

	/**
	 * Compare the PDEVInfoEntries from the back end with those that are in our cache.
	 * 
	 * @param added
	 * @param modified
	 * @param removed
	 * @param serialNum
	 * @throws WBEMException
	 *             if there is a failure
	 */
	public static void compareBackEnd2Cache(final LinkedList<PDEVInfoEntry> added, final LinkedList<PDEVInfoEntry> modified, final LinkedList<PDEVInfoEntry> removed, final String serialNum) throws WBEMException {
		// removed starts as every cached entry, sorted by cdev and rdev. Each back-end item found
		// by binary search is taken out of removed, so what is left at the end no longer exists on
		// the back end. Items that are not found go to added.
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

		final ClosableAddableIteratorCB<PDEVInfoEntry> callback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
		getUnCachedPDEVInfoEntry(rmiObj, callback, -1, -1, null);
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		final PDEVInfoEntry[] cachedItems = (PDEVInfoEntry[]) cache.getCachedObject(null, clz);
		removed.addAll(Arrays.asList(null != cachedItems ? cachedItems : new PDEVInfoEntry[0]));
		Collections.sort(removed); // sort the list, so we can use binarySearch

		final CloseableAddableIterator<PDEVInfoEntry> backEndIter = callback.getWrappedCloseableAddableIter();
		while (backEndIter.hasNext()) {
			final PDEVInfoEntry beItem = backEndIter.next();
			// binarySearch uses compareTo, which looks only at cdev and rdev, so a back-end item
			// matches its cached counterpart by those two numbers alone. Removing the match keeps
			// the list sorted for the next search.
			final int index = Collections.binarySearch(removed, beItem);
			if (index > -1) { // It's in our cache
				final PDEVInfoEntry cItem = removed.remove(index);
				synchronized (cItem) {
					if (!beItem.isSame(cItem)) {
						// The copy snapshots the old cached values for the caller. The cached
						// object itself is then updated in place under its lock, so holders of
						// cached references see the new values without re-adding it.
						modified.add(new PDEVInfoEntry(cItem));
						cItem.copyPDEVInfoEntry(beItem);
					}
				}
			} else {
				added.add(beItem);
			}
		}
	}

	/**
	 * Answers from the locations recorded while entries were processed; returns false when nothing
	 * has been recorded yet for the serial number.
	 */
	public static boolean dkuChassExists(final String serialNum, final String chassisLoc) {
		final Set<String> theSet = dkuChassisLocations.get(serialNum);
		return null != theSet ? theSet.contains(chassisLoc) : false;
	}

	public static final PDEVInfoEntry find(final RMIObjectCache rmiobj, final int cdev, final int rdev) throws WBEMException {
		PDEVInfoEntry ret = null;
		try {
			// When either number is -1, null is returned without any query. Otherwise the lookup
			// goes through the cache when present, and any exception, a WBEMException included, is
			// rethrown wrapped with CIM_ERR_FAILED.
			if (-1 != cdev && -1 != rdev) {
				final FindMethodCallbackHandler<PDEVInfoEntry> callback = new FindMethodCallbackHandler<PDEVInfoEntry>();
				getPDEVInfoEntry(rmiobj, callback, cdev, rdev);
				ret = callback.getReturnValue();
			}
		} catch (Exception e) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			throw we;
		}
		return ret;
	}

	/**
	 * Get the list of unique chassis location strings for a specific serial number
	 * 
	 * @param serialNumber
	 * @return an iterator for chassis locatons
	 */
	public static Iterator<String> getDKUChassisLocations(final String serialNumber) {
		// Returns an empty iterator rather than null. The set is backed by a ConcurrentHashMap, so
		// iterating while workers add locations does not throw ConcurrentModificationException.
		final Set<String> ret = dkuChassisLocations.get(serialNumber);
		return null != ret ? ret.iterator() : Collections.<String> emptySet().iterator();
	}

	/**
	 * Get the PDEVInfoEntries for all managed devices
	 * 
	 * @param callback
	 * @param cdev
	 *            - optional, pass -1 for all
	 * @param rdev
	 *            - optional, pass -1 for all
	 * @throws WBEMException
	 *             if there is a failure
	 */
	protected static void getPDEVInfoEntry(final IteratorCallback<PDEVInfoEntry> callback, final int cdev, final int rdev, final String pChassisLoc) throws WBEMException {
		// Walks every managed array, collecting each array's results in its own callback before
		// forwarding them. When passOn returns false the consumer wants no more items and the
		// remaining arrays are skipped.
		final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for (final RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				// Each array signals done on its own callback; the shared callback hears done once.
				final ClosableAddableIteratorCB<PDEVInfoEntry> arrayCallback = new ClosableAddableIteratorCB<PDEVInfoEntry>();
				getPDEVInfoEntry(mapObj.getRMIObject(), arrayCallback, cdev, rdev, pChassisLoc, -1, -1);
				if (!arrayCallback.passOn(callback)) {
					break;
				}
			} else {
				// Null mappings are logged and skipped, and the loop goes on to the next mapping.
				mLogger.severe("One of the objects returned from getAllMappings is null");
			}
		}
		callback.done();
	}

	public static void getPDEVInfoEntry(final RMIObjectCache rmiObj, final IteratorCallback<PDEVInfoEntry> callback) throws WBEMException {
		// Unfiltered: asks for every entry of one array.
		getPDEVInfoEntry(rmiObj, callback, -1, -1, null, -1, -1);
	}

	public static void getPDEVInfoEntry(final RMIObjectCache rmiObj, final IteratorCallback<PDEVInfoEntry> callback, final int cdev, final int rdev) throws WBEMException {
		// Filters by cdev and rdev only; -1 for both returns every entry.
		getPDEVInfoEntry(rmiObj, callback, cdev, rdev, null, -1, -1);
	}

	public static void getPDEVInfoEntry(final RMIObjectCache rmiObj, final IteratorCallback<PDEVInfoEntry> callback, final int cdev, final int rdev, final String pChassisLoc, final int fb4, final int pg)
			throws WBEMException {
		// With no array given, the lookup covers all arrays and the fb4 and pg filters are not
		// passed on.
		if (null == rmiObj) { // no mapping given, search all managed devices
			getPDEVInfoEntry(callback, cdev, rdev, pChassisLoc);
		} else {
			final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if (cache.isCached(clz)) {
				String key = null;

				// A null location selects the DKALL index, which holds every entry.
				String chassisLococation = pChassisLoc;
				if (null == chassisLococation) {
					chassisLococation = DKALL;
				}

				// if ('location' or 'all') and ('cdev & rdev' or 'all') are all -1
				if (-1 == cdev && -1 == rdev && -1 == fb4 && -1 == pg) {
					// If all of them are -1, okay to search by just the 'location' part
					key = CacheLib.getPDEVLocKey(chassisLococation); // Chassislocation might be 'All'
				} else if (-1 != cdev && -1 != rdev) {
					// Search by 'location' + 'cdev' + 'rdev'
					key = CacheLib.getPDEVLocCdevRdevKey(chassisLococation, cdev, rdev);
				} else if (-1 == fb4 || -1 == pg) {
					if (-1 == cdev && -1 == rdev && -1 != fb4 || -1 != pg) {
						throw new WBEMException("Both cdev & rdev must be -1 or have a value. cdev: " + cdev + ", rdev: " + rdev);
					}
					throw new WBEMException("Both FB4 & PG must be -1 or have a value. Fb4: " + fb4 + ", PG: " + pg);
				} else {
					// Search by 'FB4' + 'PG'
					key = CacheLib.getPDEVFB4PG(fb4, pg);
				}
				// All entries filed under the chosen key reach the callback in one returnItems
				// call.
				final PDEVInfoEntry[] pdevInfo = (PDEVInfoEntry[]) cache.getCachedObject(key, clz);
				callback.returnItems(pdevInfo);
			} else {
				// The warning carries an attached exception, so the log shows the stack of the
				// caller that hit the uncached path. The fallback then filters only by cdev, rdev
				// and location.
				final LogRecord record = new LogRecord(Level.WARNING, "PDEVInfoEntry not cached on {0}, performance issue");
				record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
				record.setThrown(new Exception(record.getMessage()));
				cacheLogger.log(record);
				getUnCachedPDEVInfoEntry(rmiObj, callback, cdev, rdev, pChassisLoc);
			}
		}
	}

	/**
	 * Retrieve an array of PDEVInfoEntry's from a specific Storage array
	 * 
	 * @param rmiObj
	 * @param callback
	 * @param cdev
	 * @param rdev
	 * @throws WBEMException
	 */
	private static void getUnCachedPDEVInfoEntry(final RMIObjectCache rmiObj, final IteratorCallback<PDEVInfoEntry> callback, final int cdev, final int rdev, String chassisLocation)
			throws WBEMException {
		try {
			final Robj_interface_DKCgetPDEVInfo2 pdevInfo = rmiObj.getPDEVInfo2();
			final Robj_interface_DKCgetPDEVInfoEntry2[] entries = pdevInfo.getObjEntry();
			if (entries != null && entries.length > 0) {
				final String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
				// The processor is sized to the number of entries, so its counter runs out after
				// the last worker. When entries exist, a worker signals done rather than this
				// method.
				final TaskProcessor task = new TaskProcessor("PDEVEntry - " + serial, entries.length);
				for (final Robj_interface_DKCgetPDEVInfoEntry2 entry : entries) {
					// If a worker has already stopped the task while others are still being
					// queued, queueing ends and done is signalled here.
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					WorkerThread worker = new WorkerThread(serial, callback, entry, task, cdev, rdev, chassisLocation);
					task.addTask(worker);
				}
			} else {
				// With no entries there are no workers to signal done, so it is sent here.
				callback.done();
			}
		} catch (Exception e) {
			// Failures while fetching from the back end go to the callback rather than being
			// thrown to the caller.
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
		}
	}

	/**
	 * Returns the summed byte capacity when every disk matches the first one, or minus the index
	 * of the first mismatch. Example: three disks with hddCapa 600 give 1,800,000,000, while a
	 * mismatch at index 2 gives -2. The list must not be empty, and the loop stops once the result
	 * turns negative.
	 */
	public static long isParityGroupCompatible(final List<PDEVInfoEntry> pdevInfos) {
		final PDEVInfoEntry firstDisk = pdevInfos.get(0);
		long ret = firstDisk.getHDDCapaInBytes().longValue();
		for (int idx = 1; idx < pdevInfos.size() && ret >= 0; idx++) {
			final PDEVInfoEntry disk2Compare = pdevInfos.get(idx);
			if (!firstDisk.isPGCompatible(disk2Compare)) {
				ret = idx * -1;
			} else {
				ret += disk2Compare.getHDDCapaInBytes().longValue();
			}
		}
		return ret;
	}

	/**
	 * Parse the deviceID of DiskView instance to retrieve the cdev & rdev.
	 * 
	 * @param deviceID
	 * @return an array of integers with the length of 2, containing the cdev & rdev or null if a parse error occurs.
	 */
	public static int[] parseDeviceID(final String deviceID) {
		int[] ret = null;

		if (null != deviceID) {
			// Exactly two dot-separated tokens are needed: "3.17" gives {3, 17}, while "3" or
			// "3.17.1" gives null. StringTokenizer skips empty tokens, so "3..17" also gives {3,
			// 17}.
			final StringTokenizer tokenizer = new StringTokenizer(deviceID, ".");
			if (2 == tokenizer.countTokens()) {
				try {
					ret = new int[2];
					ret[0] = Integer.parseInt(tokenizer.nextToken());
					ret[1] = Integer.parseInt(tokenizer.nextToken());
				} catch (NumberFormatException nfe) {
					// A non-numeric part discards the half-filled array.
					ret = null;
				}
			}
		}
		// Every null result is logged, whether it came from a null input, a wrong token count or a
		// number format error.
		if (null == ret) {
			mLogger.log(Level.WARNING, "Invalid Disk deviceID: {0}", deviceID);
		}
		return ret;
	}

	/**
	 * Parses the Disk's tag & returns the cdev and rdev in an array
	 * 
	 * @param tag
	 * @return - cdev & rdev in an array of size 2 or null if an invalid tag is received
	 */
	public static int[] parseTag(final String tag, final String[] systemName) {
		int[] ret = null;

		if (null != tag) {
			// The first separator must exist and must not be the first character.
			int index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
			if (index > 0) { // If > -1, then we have one ':'. > 0, not first char
				// We have 1 ':', check if we have a 2nd ':'
				index = tag.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR, index + 1);
				// The second separator must not be the last character. Example: "A:B:3.17" gives a
				// system name of "A:B" and a device ID of "3.17", which parses to {3, 17}.
				if (index > 0 && index < tag.length() - 1) { // If > -1, then we have 2 ':'. > 0, not first char, < last char
					// We have a good format, we know the 1st ':' and have the 2nd one.
					// Break up the string for the caller
					final String sysName = tag.substring(0, index);
					// systemName is an optional out-parameter; only its first slot is written, and
					// a null or empty array is accepted.
					if (null != systemName && systemName.length > 0) {
						systemName[0] = sysName;
					}
					final String deviceID = tag.substring(index + 1);
					ret = parseDeviceID(deviceID);
				}
			}
		}
		// A bad device ID part is logged twice, once here and once in parseDeviceID.
		if (null == ret) {
			mLogger.log(Level.WARNING, "Invalid Disk tag {0}", tag);
		}
		return ret;
	}

	private static boolean processPDEVInfoEntry(final String serialNumber, final IteratorCallback<PDEVInfoEntry> callback, final Robj_interface_DKCgetPDEVInfoEntry2 theVal, String chassisLocation) {
		// Building the entry runs the chassis and parity-group lookups in the constructor, even
		// for entries the location filter then drops.
		final PDEVInfoEntry entry = new PDEVInfoEntry(serialNumber, theVal);
		boolean ret;
		// Remember which chassisLocations we have for this serial number
		if (null == chassisLocation || chassisLocation.equals(entry.getChassisLocation())) {
			final String entryLocation = entry.getChassisLocation();
			if (null != entryLocation) {
				// The set is created with a second check under the map lock, so two workers for
				// the same serial number cannot each install a set and lose a location.
				Set<String> theSet = dkuChassisLocations.get(serialNumber);
				if (null == theSet) {
					synchronized (dkuChassisLocations) {
						theSet = dkuChassisLocations.get(serialNumber);
						if (null == theSet) {
							theSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
							dkuChassisLocations.put(serialNumber, theSet);
						}
					}
				}
				theSet.add(entryLocation);
			}
			ret = callback.returnItem(entry);
		} else {
			// Entries dropped by the location filter answer true so the task keeps running.
			ret = true;
		}
		return ret;
	}

	/**
	 * Rebuilds the same keys as when adding, so every list an entry was filed under can be pruned.
	 * The full-list key is dropped, and the entries go to the cache as an array instead.
	 */
	public static void removeItemsFromCache(final List<PDEVInfoEntry> pdevs, final String serialNum) throws WBEMException {
		if (null != pdevs && !pdevs.isEmpty()) {
			final HashMap<String, List<PDEVInfoEntry>> map = new HashMap<String, List<PDEVInfoEntry>>();

			for (PDEVInfoEntry entry : pdevs) {
				addPDEVEntryToMap(map, entry);
			}
			map.remove(clz.toString());
			CacheLib.removeDataFromCache(map, pdevs.toArray(new PDEVInfoEntry[pdevs.size()]), clz, serialNum);
		}
	}

	public static void updateCachedEntries(final LinkedList<PDEVInfoEntry> added, final LinkedList<PDEVInfoEntry> modified, final LinkedList<PDEVInfoEntry> removed, final String serialNum) {
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		try {
			// The order matters: the comparison fills the three lists first, then stale entries
			// are removed before new ones are added. Modified entries were already updated in
			// place during the comparison, so they need no step of their own. Failures are logged,
			// not thrown.
			compareBackEnd2Cache(added, modified, removed, serialNum);
			removeItemsFromCache(removed, serialNum);
			addItemsToCache(added, serialNum);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Error updating PDEVInfoEntry cache: " + t, t);
		}
	}

	/**
	 * Together with rdev and the base-class serial number, this is the identity equals checks;
	 * compareTo orders entries by cdev, then rdev.
	 */
	private int cdev;

	private int rdev;

	/**
	 * Parity group index from the raw entry; -2 when the raw entry has none.
	 */
	private int fb4;

	private int pg;

	private short clprNum;

	private short slprNum;

	private byte driveType;

	private int driveKind;

	private int hddRPM;

	/**
	 * Capacity as reported. getHDDCapaInBytes multiplies it by 1,000,000 and getHDDCapaInKBytes by
	 * 1,000.
	 */
	private long hddCapa;

	private String hddKind;

	private String hddLocation;

	private String hddSerial;

	private String hddVer;

	private boolean openVol;

	/**
	 * LPDEV size from the matching PGInfo; stays 0 when there is no parity group or none is found.
	 */
	private long capacityInBlocks;

	/**
	 * Holds "UNKNOWN" when the constructor's chassis lookup failed, and getChassisLocation then
	 * retries the lookup.
	 */
	private String chassisLoc;

	private int hddStatus;

	private byte hddDriveDetail;

	private String hddSpecCapacity;

	/**
	 * Used to snapshot a cached entry before copyPDEVInfoEntry overwrites it.
	 */
	private PDEVInfoEntry(final PDEVInfoEntry other) {
		super(other.getSerialNumber());
		copyPDEVInfoEntry(other);
	}

	private PDEVInfoEntry(final String serialNumber, final int cdev, final int rdev) {
		super(serialNumber);
		this.cdev = cdev;
		this.rdev = rdev;
	}

	/**
	 * The raw entry must also implement the Entry3, Entry4 and Entry5 interfaces, or the casts
	 * below throw ClassCastException.
	 */
	private PDEVInfoEntry(final String serialNumber, final Robj_interface_DKCgetPDEVInfoEntry2 entry) {
		this(serialNumber, entry.getICDEV(), entry.getIRDEV());
		this.driveType = entry.getByDriveType();
		this.driveKind = entry.getIDriveKind();
		this.hddRPM = entry.getIHDDrpm();
		this.hddCapa = entry.getLHDDCapa();
		this.clprNum = entry.getSCLPRNo();
		this.slprNum = entry.getSSLPRNo();
		this.hddKind = entry.getStrHDDKind();
		this.hddLocation = entry.getStrHDDLocation();
		this.hddSerial = entry.getStrHDDSerialNo();
		this.hddVer = entry.getStrHDDver();
		this.hddStatus = ((Robj_interface_DKCgetPDEVInfoEntry3) entry).getHDDStatus();
		this.hddDriveDetail = ((Robj_interface_DKCgetPDEVInfoEntry4) entry).getByDriveTypeDetail();
		this.hddSpecCapacity = ((Robj_interface_DKCgetPDEVInfoEntry5) entry).getStrHDDSpecCapa();
		try {
			ChassisInfo info = ChassisInfo.getChassisInfo(serialNumber);
			this.chassisLoc = info.getChassisLocation(this.cdev, this.rdev);
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			// A failed lookup stores "UNKNOWN", which getChassisLocation retries later.
			this.chassisLoc = "UNKNOWN";
		}
		Robj_interface_RJiPGIndex tPG = entry.getObjPGIndex();
		try {
			if (tPG != null) {
				fb4 = tPG.getIFB4();
				pg = tPG.getIPG();
				PGInfo pgInf = PGInfo.find(serialNumber, fb4, pg);
				// When no PGInfo is found, fb4 and pg keep their values while capacityInBlocks
				// stays 0 and openVol stays false.
				if (pgInf != null) {
					try {
						openVol = pgInf.isOpen();
					} catch (WBEMException we) {
						mLogger.log(Level.SEVERE, "Exception determining if PDEV is open", we);
						// When the open state cannot be determined, the drive is treated as open.
						openVol = true;
					}
					this.capacityInBlocks = pgInf.getLPDEVSize();
				} else {
					mLogger.warning("Unable to find PGInfo(" + fb4 + ", " + pg);
				}
			} else {
				// With no parity group index, both values are set to -2 and the drive counts as
				// open with no block capacity.
				fb4 = -2;
				pg = -2;
				capacityInBlocks = 0;
				openVol = true;
			}
		} catch (WBEMException e) {
			// If PGInfo.find throws, fb4 and pg keep their values while openVol stays false and
			// capacityInBlocks stays 0.
			mLogger.log(Level.SEVERE, "Exception getting PGinfo: " + e, e);
		}
	}

	@Override
	public int compareTo(PDEVInfoEntry other) {
		// Order by cdev, then by rdev
		int thisVal = getCdev();
		int otherVal = other.getCdev();
		// Comparing instead of subtracting keeps the sign right even for values far apart.
		// Example: 3.17 against 3.20 ties on cdev, then gives -1 on rdev.
		int ret = (thisVal == otherVal) ? 0 : ((thisVal < otherVal) ? -1 : 1);
		if (0 == ret) {
			thisVal = getRdev();
			otherVal = other.getRdev();
			ret = (thisVal == otherVal) ? 0 : ((thisVal < otherVal) ? -1 : 1);
		}
		return ret;
	}

	/**
	 * Overwrites every field, cdev and rdev included, but not the serial number held by the base
	 * class. compareBackEnd2Cache uses this to refresh a cached entry in place.
	 */
	public void copyPDEVInfoEntry(PDEVInfoEntry other) {
		if (other == null) {
			throw new NullPointerException("Can't copy a null object");
		}
		this.capacityInBlocks = other.capacityInBlocks;
		this.cdev = other.cdev;
		this.chassisLoc = other.chassisLoc;
		this.clprNum = other.clprNum;
		this.driveKind = other.driveKind;
		this.driveType = other.driveType;
		this.fb4 = other.fb4;
		this.hddCapa = other.hddCapa;
		this.hddDriveDetail = other.hddDriveDetail;
		this.hddKind = other.hddKind;
		this.hddLocation = other.hddLocation;
		this.hddRPM = other.hddRPM;
		this.hddSerial = other.hddSerial;
		this.hddSpecCapacity = other.hddSpecCapacity;
		this.hddStatus = other.hddStatus;
		this.hddVer = other.hddVer;
		this.openVol = other.openVol;
		this.pg = other.pg;
		this.rdev = other.rdev;
		this.slprNum = other.slprNum;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Identity is the base-class equality plus cdev and rdev; the drive's other attributes are
		// compared only by isSame.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PDEVInfoEntry other = (PDEVInfoEntry) obj;
		if (cdev != other.cdev) {
			return false;
		}
		if (rdev != other.rdev) {
			return false;
		}
		return true;
	}

	public long getCapacityInBlocks() {
		return this.capacityInBlocks;
	}

	public int getCdev() {
		return cdev;
	}

	public String getChassisLocation() {
		// While the location is "UNKNOWN", each call repeats the lookup, and a successful one is
		// stored.
		if (this.chassisLoc.equals("UNKNOWN")) {
			try {
				ChassisInfo info = ChassisInfo.getChassisInfo(getSerialNumber());
				this.chassisLoc = info.getChassisLocation(this.cdev, this.rdev);
			} catch (WBEMException we) {
				mLogger.log(Level.SEVERE, "Error getting ChassisInfo", we);
			}
		}
		return this.chassisLoc;
	}

	public short getClprNum() {
		return clprNum;
	}

	public String getDeviceID() {
		// cdev 3 and rdev 17 give "3.17", the form parseDeviceID reads back.
		final StringBuffer deviceID = new StringBuffer(String.valueOf(cdev));
		deviceID.append(".");
		deviceID.append(String.valueOf(rdev));
		return deviceID.toString();
	}

	public int getDriveKind() {
		return driveKind;
	}

	public String getDriveKindStr() {
		String ret;
		switch (driveKind) {
		case 1:
			ret = "Data";
			break;
		case 2:
			ret = "Spare";
			break;
		case 3:
			ret = "Data disk";
			break;
		case 4:
			ret = "Reserved disk";
			break;
		case 5:
			ret = "Free Disk";
			break;
		default:
			ret = "UNKNOWN";
			// Each unknown code is logged at severe on every call.
			mLogger.severe("UNKNOWN drive kind: " + driveKind);
			break;
		}
		return ret;
	}

	public byte getDriveType() {
		return driveType;
	}

	public String getDriveTypeString() {
		String ret;
		switch (driveType) {
		case 0:
			ret = "Normal (SAS) drive";
			break;
		case 1:
			ret = "SATA drive";
			break;
		case 5:
			ret = "SSD drive";
			break;
		default:
			ret = "UNKNOWN";
			// Each unknown code is logged at severe on every call.
			mLogger.severe("UNKNOWN Drive Type: " + driveType);
			break;
		}
		return ret;
	}

	public int getFb4() {
		return fb4;
	}

	public long getHddCapa() {
		return hddCapa;
	}

	public BigInteger getHDDCapaInBytes() {
		// Example: hddCapa 600 gives 600,000,000 bytes. BigInteger keeps the product from
		// overflowing a long.
		final BigInteger oneK = BigInteger.valueOf(1000l);
		BigInteger capacity = BigInteger.valueOf(getHddCapa());
		capacity = capacity.multiply(oneK);
		capacity = capacity.multiply(oneK);
		return capacity;
	}

	public BigInteger getHDDCapaInKBytes() {
		// Example: hddCapa 600 gives 600,000.
		final BigInteger oneK = BigInteger.valueOf(1000l);
		BigInteger capacity = BigInteger.valueOf(getHddCapa());
		capacity = capacity.multiply(oneK);
		return capacity;
	}

	public final byte getHddDriveDetail() {
		return hddDriveDetail;
	}

	public String getHddKind() {
		return hddKind;
	}

	public String getHddLocation() {
		return hddLocation;
	}

	public int getHddRPM() {
		return hddRPM;
	}

	public String getHddSerial() {
		return hddSerial;
	}

	public String getHddSpecCapacity() {
		return hddSpecCapacity;
	}

	public int getHddStatus() {
		return hddStatus;
	}

	/**
	 * @return the hddVer
	 */
	public String getHddVer() {
		return hddVer;
	}

	public int getPg() {
		return pg;
	}

	public int getRdev() {
		return rdev;
	}

	public short getSlprNum() {
		return slprNum;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + cdev;
		result = prime * result + clprNum;
		result = prime * result + driveKind;
		result = prime * result + driveType;
		result = prime * result + fb4;
		result = prime * result + (int) (hddCapa ^ (hddCapa >>> 32));
		result = prime * result + (int) (capacityInBlocks ^ (capacityInBlocks >>> 32));
		result = prime * result + ((hddKind == null) ? 0 : hddKind.hashCode());
		result = prime * result + ((hddLocation == null) ? 0 : hddLocation.hashCode());
		result = prime * result + hddRPM;
		result = prime * result + ((chassisLoc == null) ? 0 : chassisLoc.hashCode());
		result = prime * result + ((hddSerial == null) ? 0 : hddSerial.hashCode());
		result = prime * result + ((hddVer == null) ? 0 : hddVer.hashCode());
		result = prime * result + pg;
		result = prime * result + rdev;
		result = prime * result + slprNum;
		return result;
	}

	public boolean isOpenVol() {
		return openVol;
	}

	/**
	 * Compares the five attributes a disk must share with the first disk in
	 * isParityGroupCompatible. Serial, location and driveType are not compared.
	 */
	private boolean isPGCompatible(final PDEVInfoEntry disk2Compare) {
		if (this.getHddRPM() != disk2Compare.getHddRPM()) {
			return false;
		}
		if (this.getHddDriveDetail() != disk2Compare.getHddDriveDetail()) {
			return false;
		}
		if (this.getHddCapa() != disk2Compare.getHddCapa()) {
			return false;
		}
		if (this.getHddStatus() != disk2Compare.getHddStatus()) {
			return false;
		}
		if (this.getDriveKind() != disk2Compare.getDriveKind()) {
			return false;
		}
		return true;
	}

	public boolean isSame(PDEVInfoEntry other) {
		// Checks equals, then every stored field except openVol and hddSpecCapacity, so a change
		// in only those two is not reported as modified by compareBackEnd2Cache.
		if (!this.equals(other)) {
			return false;
		}
		if (clprNum != other.clprNum) {
			return false;
		}
		if (driveKind != other.driveKind) {
			return false;
		}
		if (driveType != other.driveType) {
			return false;
		}
		if (fb4 != other.fb4) {
			return false;
		}
		if (hddCapa != other.hddCapa) {
			return false;
		}
		if (capacityInBlocks != other.getCapacityInBlocks()) {
			return false;
		}
		if (hddKind == null) {
			if (other.hddKind != null) {
				return false;
			}
		} else if (!hddKind.equals(other.hddKind)) {
			return false;
		}
		if (hddLocation == null) {
			if (other.hddLocation != null) {
				return false;
			}
		} else if (!hddLocation.equals(other.hddLocation)) {
			return false;
		}
		if (chassisLoc == null) {
			if (other.chassisLoc != null) {
				return false;
			}
		} else if (!(chassisLoc.equals(other.chassisLoc))) {
			return false;
		}
		if (hddRPM != other.hddRPM) {
			return false;
		}
		if (hddSerial == null) {
			if (other.hddSerial != null) {
				return false;
			}
		} else if (!hddSerial.equals(other.hddSerial)) {
			return false;
		}
		if (hddVer == null) {
			if (other.hddVer != null) {
				return false;
			}
		} else if (!hddVer.equals(other.hddVer)) {
			return false;
		}
		if (pg != other.pg) {
			return false;
		}
		if (slprNum != other.slprNum) {
			return false;
		}
		if (hddStatus != other.hddStatus) {
			return false;
		}
		if (this.getHddDriveDetail() != other.getHddDriveDetail()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Reads the chassisLoc field directly, so unlike getChassisLocation it never triggers a
		// lookup.
		StringBuilder builder = new StringBuilder();
		builder.append("PDEVInfoEntry [serialNumber=");
		builder.append(getSerialNumber());
		builder.append(", cdev=");
		builder.append(cdev);
		builder.append(", rdev=");
		builder.append(rdev);
		builder.append(", fb4=");
		builder.append(fb4);
		builder.append(", pg=");
		builder.append(pg);
		builder.append(", clprNum=");
		builder.append(clprNum);
		builder.append(", slprNum=");
		builder.append(slprNum);
		builder.append(", driveType=");
		builder.append(driveType);
		builder.append(", driveTypeDetail=");
		builder.append(hddDriveDetail);
		builder.append(", driveKind=");
		builder.append(driveKind);
		builder.append(", hddRPM=");
		builder.append(hddRPM);
		builder.append(", hddCapa=");
		builder.append(hddCapa);
		builder.append(", hddKind=");
		builder.append(hddKind);
		builder.append(", hddLocation=");
		builder.append(hddLocation);
		builder.append(", hddSerial=");
		builder.append(hddSerial);
		builder.append(", hddStatus=");
		builder.append(hddStatus);
		builder.append(", hddVer=");
		builder.append(hddVer);
		builder.append(", openVol=");
		builder.append(openVol);
		builder.append(", capacityInBlocks=");
		builder.append(capacityInBlocks);
		builder.append(", chassisLoc=");
		builder.append(chassisLoc);
		builder.append("]");
		return builder.toString();
	}
}
