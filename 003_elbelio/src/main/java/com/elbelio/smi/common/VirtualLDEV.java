/*
 * Builds, caches and looks up records that link a real device address (DKC, CU, LDEV) on one array
 * to a virtual address and serial number reported for a virtual box. getUncachedVLDEV fetches the
 * raw records and the virtual DKC list from the back end, then queues one WorkerThread per record
 * on a TaskProcessor; each worker filters its record, builds a VirtualLDEV and hands it to an
 * IteratorCallback. cache() drains that callback into a map of string keys and stores it; find and
 * getVLDEVs then read those keys, and getVLDEVs falls back to the back end when nothing is cached.
 * compareCached2Backend diffs the cached set against a fresh back-end read and patches the cache.
 * The static "comparing" flag and locks on VirtualLDEV.class and on clz keep cache updates from
 * overlapping reads and each other.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_HUVMVirtualDkc;
import lanvivan.common.Robj_interface_HUVMVirtualLdev;
import lanvivan.common.Robj_interface_HUVMgetVDKCs_IN;
import lanvivan.common.Robj_interface_HUVMgetVDKCs_OUT;
import lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_IN;
import lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_OUT;
import lanvivan.common.Robj_interface_HUVMvboxIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RSGIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Natural ordering uses only the real address, while equals compares every field, so two objects
 * can compare as 0 yet be unequal; compareCached2Backend relies on exactly that to spot modified
 * entries.
 */
public class VirtualLDEV extends AbstractBaseCommonObject implements Comparable<VirtualLDEV> {

	/**
	 * Handles one back-end record; all workers from one getUncachedVLDEV call share the same
	 * TaskProcessor, callback and box map.
	 */
	private static class WorkerThread implements Task {

		/**
		 * Receives each built object, any failure, and a single done() from whichever worker
		 * finishes last.
		 */
		private final IteratorCallback<VirtualLDEV> callback;
		/**
		 * Shared stop flag and outstanding-task counter for the whole batch.
		 */
		private final TaskProcessor theTask;
		private final String serialNum;
		private final Robj_interface_HUVMVirtualLdev theVal;
		/**
		 * Filter values: -1 means match any, otherwise the value must equal the chosen address
		 * part.
		 */
		private final short cu;
		private final short dkc;
		/**
		 * When true the filter is applied to the real address, otherwise to the virtual one.
		 */
		private final boolean realVals;
		private final short ldev;
		/**
		 * Virtual DKC records keyed by box id, as built by sortVirtualDKC.
		 */
		private final Map<Integer, Robj_interface_HUVMVirtualDkc> vDKC;
		private final RMIObjectCache rmiObject;

		public WorkerThread(final IteratorCallback<VirtualLDEV> callback, final RMIObjectCache rmiObj, final String serialNum, final Robj_interface_HUVMVirtualLdev val,
				final short dkc, final short cu, final short ldev, final boolean realVals, final Map<Integer, Robj_interface_HUVMVirtualDkc> sortedVDKC,
				final TaskProcessor pTheTask) {
			this.callback = callback;
			rmiObject = rmiObj;
			this.serialNum = serialNum;
			theVal = val;
			this.dkc = dkc;
			this.cu = cu;
			this.ldev = ldev;
			this.realVals = realVals;
			theTask = pTheTask;
			vDKC = sortedVDKC;
		}

		/**
		 * Even the early return below passes through the finally block, so the task counter is
		 * decremented on every path.
		 */
		public void doTask() {
			int counter;
			try {
				// Set when another worker already matched a specific DKC or failed, so the rest do
				// nothing.
				if (theTask.shouldStop()) {
					return;
				}

				Robj_interface_RJiLDEVIndex virtDev = theVal.getRobjVirtualLdev();
				// A box id absent from the map gives null here, and the serial comparison below
				// then throws; the catch turns that into a WBEMException and stops the batch.
				final Robj_interface_HUVMVirtualDkc virtSerial = vDKC.get(theVal.getRobjVboxIndex().getVboxId());
				// Records whose virtual address and virtual serial both equal the real address and
				// the physical serial are skipped; only genuinely remapped devices produce an
				// object.
				if ((virtDev.getSLDEV() != theVal.getSLDEV()) || (virtDev.getSCU() != theVal.getSCU()) || (virtDev.getSLDKC() != theVal.getSLDKC())
						|| (virtSerial.getVSerialNo() != Integer.parseInt(serialNum))) {
					// The real address is folded into one long and looked up as a DeviceNumber so
					// the new object can carry it.
					final long virtDN = BaseDeviceNumber.makeUniqueDN(theVal.getSLDKC(), theVal.getSCU(), theVal.getSLDEV());
					final DeviceNumber realDN = DeviceNumber.find(Long.toString(virtDN), false, rmiObject);
					// Replaces the virtual index with one holding the real address, so the filter
					// below tests real DKC/CU/LDEV instead of virtual ones.
					if (realVals) {
						virtDev = (Robj_interface_RJiLDEVIndex) rmiObject.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
						virtDev.setSLDKC(theVal.getSLDKC());
						virtDev.setSCU(theVal.getSCU());
						virtDev.setSLDEV(theVal.getSLDEV());
					}

					// Each part passes when its filter is -1 or equal; with all three at -1 every
					// remapped record is returned.
					if (((-1 == dkc) || (dkc == virtDev.getSLDKC()))
							&& ((-1 == cu) || (cu == virtDev.getSCU()))
							&& ((-1 == ldev) || (ldev == virtDev.getSLDEV()))) {
						final VirtualLDEV retVal = new VirtualLDEV(serialNum, theVal, vDKC, realDN);
						callback.returnItem(retVal);
						// A specific DKC means a single-device lookup, so the first match stops
						// the remaining workers.
						if (-1 != dkc) {
							theTask.setStop(true);
						}
					}
				}
			} catch (final Exception e) {
				// Any exception is reported as a WBEMException, wrapping the original with
				// CIM_ERR_FAILED when needed.
				final WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				callback.exceptionOccurred(we);
				theTask.setStop(true);
			} finally {
				// taskDone returns the remaining count; only the worker that brings it below 1
				// signals done, so the callback sees done once per batch.
				counter = theTask.taskDone();
				if (counter < 1) {
					callback.done();
				}
			}
		}

	}

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * Used both as the cache's type key and as the lock around cache reads and updates.
	 */
	private static final Class<VirtualLDEV[]> clz = VirtualLDEV[].class;
	/**
	 * Key under which every cached object is listed, so a null key lookup can return them all.
	 */
	private static final String clzName = VirtualLDEV[].class.getName();

	/**
	 * Indexes one object under seven keys: the all-entries key, three keyed by real DKC/CU/LDEV
	 * pieces with prefix "RealVirtualLDEV", and three with prefix "VirtualLDEV" plus the virtual
	 * serial and virtual pieces.
	 */
	private static void addVLDEV2Map(final VirtualLDEV vLDEV, final AbstractMap<String, List<VirtualLDEV>> vLDEVMap) {
		final String dnKeyStr = clzName;
		CacheLib.addToMap(vLDEVMap, dnKeyStr, vLDEV);
		String dkcStr = CacheLib.getDKCString(vLDEV.getRealDKC());
		final String cuStr = CacheLib.getCUString(vLDEV.getRealCU());
		final String ldevStr = CacheLib.getLDEVIndexLDEVString(vLDEV.getRealLDEV());
		// Full real address key, the one find builds when ldevSerial is -1.
		String dkcCULDevStr = "RealVirtualLDEV" + dkcStr + cuStr + ldevStr;
		CacheLib.addToMap(vLDEVMap, dkcCULDevStr, vLDEV);
		String tCUStr = "RealVirtualLDEV" + cuStr;
		CacheLib.addToMap(vLDEVMap, tCUStr, vLDEV);
		String cuLDevStr = tCUStr + ldevStr;
		CacheLib.addToMap(vLDEVMap, cuLDevStr, vLDEV);

		// The virtual keys reuse the local strings but take parts from the virtual address and its
		// serial, matching the keys find builds when a serial is given.
		final BaseDeviceNumber virtData = vLDEV.getVirtLDEVInfo();
		dkcStr = CacheLib.getDKCString(virtData.getLdkc());
		final String virtCU = CacheLib.getCUString(virtData.getCu());
		final String virtLDEV = CacheLib.getLDEVIndexLDEVString(virtData.getLdev());
		dkcCULDevStr = "VirtualLDEV" + virtData.getSerialNumber() + dkcStr + virtCU + virtLDEV;
		CacheLib.addToMap(vLDEVMap, dkcCULDevStr, vLDEV);
		tCUStr = "VirtualLDEV" + virtData.getSerialNumber() + virtCU;
		CacheLib.addToMap(vLDEVMap, tCUStr, vLDEV);
		cuLDevStr = tCUStr + virtLDEV;
		CacheLib.addToMap(vLDEVMap, cuLDevStr, vLDEV);
	}

	/**
	 * Double-checked locking: the outer check skips the lock once cached, the inner one stops two
	 * threads both loading; it must run before find, which throws when nothing is cached.
	 */
	public static void cache(final RMIObjectMapping rmiMapping) throws WBEMException, RemoteException, GetRmiException, SANRmiException {
		final RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clz)) {
			synchronized (VirtualLDEV.class) {
				if (!cache.isCached(clz)) {

					final ConcurrentHashMap<String, List<VirtualLDEV>> vldevMap = new ConcurrentHashMap<String, List<VirtualLDEV>>();
					final List<VirtualLDEV> vldevs = new ArrayList<VirtualLDEV>();
					ClosableAddableIteratorCB<VirtualLDEV> callback = new ClosableAddableIteratorCB<VirtualLDEV>();
					final short all = -1;
					// All filters -1 and realVals false, so every remapped record from the back
					// end is loaded.
					getUncachedVLDEV(rmiObj, callback, (short) -1, (short) -1, (short) -1, false);
					CloseableAddableIterator<VirtualLDEV> cbIter = callback.getWrappedCloseableAddableIter();
					// Drops the local reference so only the iterator holds the results while
					// draining.
					callback = null;
					while (cbIter.hasNext()) {
						final VirtualLDEV vLdev = cbIter.next();
						vldevs.add(vLdev);
						addVLDEV2Map(vLdev, vldevMap);
					}

					// Stores the keyed map and the full list for this array's serial in one call.
					CacheLib.addDataToCache(vldevMap, vldevs, clz, rmiMapping.getSerialNumber());
				} else {
					mLogger.log(Level.WARNING, "VirtualLDEV is already in the cache {0}", rmiMapping);
				}
			}
		}

	}

	/**
	 * Guarded by the VirtualLDEV.class lock; a second concurrent call sees it set and returns at
	 * once.
	 */
	private static boolean comparing = false;

	/**
	 * Fills the caller's three lists with the differences between cache and back end and applies
	 * them to the cache; errors are logged, not thrown.
	 */
	public static void compareCached2Backend(final List<VirtualLDEV> added, final List<VirtualLDEV> modified, final List<VirtualLDEV> removed,
			final String serialNum) {
		// Test-and-set under the lock; the finally block at the end clears the flag on every exit
		// path after this point.
		synchronized (VirtualLDEV.class) {
			if (comparing) {
				mLogger.info("Skipping VirtualLDEV.compareCached2Backend");
				return;
			}
			comparing = true;
		}
		mLogger.info("Entering VirtualLDEV.compareCached2Backend");
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

			mLogger.fine("Getting back-end VirtualLDEV");
			final CommonClassAsList<VirtualLDEV> callback = new CommonClassAsList<VirtualLDEV>();
			// The back-end read runs on a daemon thread while the cached copy is read and sorted
			// here.
			final Thread t = new Thread(new Runnable() {

				public void run() {
					try {
						getUncachedVLDEV(rmiObj, callback, (short) -1, (short) -1, (short) -1, false);
					} catch (final Throwable e2) {
						// Walks the cause chain for the first WBEMException; if none is found, t
						// ends on the deepest cause, e.g. a RuntimeException caused by an
						// IOException wraps the IOException.
						Throwable t = e2;
						WBEMException we = null;
						if (t instanceof WBEMException) {
							we = (WBEMException) t;
						} else {
							Throwable t1 = t.getCause();
							while ((null != t1) && (null == we)) {
								t = t1;
								if (t1 instanceof WBEMException) {
									we = (WBEMException) t1;
								} else {
									t1 = t1.getCause();
								}
							}
						}
						if (null == we) {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED, "", null, t);
						}
						callback.exceptionOccurred(we);
					}
				}

			});
			t.setDaemon(true);
			t.setName("VirtualLDEV cache updater - getting backend data");
			t.start();

			mLogger.fine("Getting cached VirtualLDEV");
			CommonClassAsList<VirtualLDEV> cachedCallback = new CommonClassAsList<VirtualLDEV>();
			// Passing this array's cache object reads its cached copy rather than all mappings.
			getVLDEVs(rmiObj, cachedCallback, (short) -1, (short) -1, (short) -1, false);
			final LinkedList<VirtualLDEV> cachedList = cachedCallback.getReturnValue();
			cachedCallback = null;

			mLogger.fine("Sorting cached VirtualLDEV list");
			// Both lists must be sorted by compareTo for the binary search below.
			Collections.sort(cachedList);

			mLogger.fine("Waiting for backend to complete retrieving data");
			final List<VirtualLDEV> backendList = callback.getReturnValue();
			mLogger.fine("Got backend data, sorting backend data");
			Collections.sort(backendList);
			int compared;

			mLogger.log(Level.FINE, "Found {0} cached and {1} back-end", new Object[] { cachedList.size(), backendList.size() });

			final List<VirtualLDEV> changed = new ArrayList<VirtualLDEV>((int) (modified.size() * 1.5));
			mLogger.fine("comparing lists");
			VirtualLDEV cachedLdev;
			// Each cached entry is removed as it is examined; matched back-end entries are removed
			// too, so what is left in backendList afterwards exists only on the back end.
			while (null != (cachedLdev = cachedList.poll())) {
				// Matches on real address only; a hit that is not equal means the attributes
				// changed.
				compared = Collections.binarySearch(backendList, cachedLdev);
				if (compared >= 0) {
					final VirtualLDEV backendLdev = backendList.remove(compared);
					// The stale cached version is copied into modified and the fresh one kept in
					// changed, so the swap below removes old keys and adds new ones.
					if (!cachedLdev.equals(backendLdev)) {
						modified.add(new VirtualLDEV(cachedLdev));
						changed.add(backendLdev);
					}
				} else {
					// A real address no longer reported by the back end.
					removed.add(cachedLdev);
				}
			}
			mLogger.fine("Done comparing.");
			// Leftover back-end entries had no cached counterpart and are new.
			if (backendList.size() > 0) {
				added.addAll(backendList);
			}
			if (cachedList.size() > 0) {
				removed.addAll(backendList);
			}

			mLogger.log(Level.INFO, "Modifying {0} VirtualLDEV in cache", modified.size());
			// Remove and re-add happen under one clz lock so readers never see a modified device
			// missing from the cache.
			if (modified.size() > 0) {
				synchronized (clz) {
					CacheLib.removeDataFromCache(getMap(modified), modified.toArray(new VirtualLDEV[modified.size()]), clz, serialNum);
					CacheLib.addDataToCache(getMap(changed), changed, clz, serialNum);
				}
			}

			mLogger.log(Level.INFO, "Removing {0} VirtualLDEV from cache", removed.size());
			// getMap rebuilds the same keys used when adding, so removal targets the right map
			// entries.
			CacheLib.removeDataFromCache(getMap(removed), removed.toArray(new VirtualLDEV[removed.size()]), clz, serialNum);

			mLogger.log(Level.INFO, "Adding {0} VirtualLDEV to cache", added.size());
			CacheLib.addDataToCache(getMap(added), added, clz, serialNum);

		} catch (final Throwable e) {
			// Catching Throwable keeps the flag reset below reachable whatever fails.
			mLogger.log(Level.SEVERE, "Exception occurred while inVirtualLDEV.compareCachedResourceGroup2Backend: " + e.toString(), e);
		} finally {
			synchronized (VirtualLDEV.class) {
				comparing = false;
			}
		}
		mLogger.info("Exiting VirtualLDEV.compareCachedResourceGroup2Backend");

	}

	/**
	 * Returns the single cached object for the address, or null when none matches; ldevSerial -1
	 * selects real-address lookup, any other value a virtual lookup under that serial.
	 */
	public static VirtualLDEV find(final RMIObjectCache rmiObj, final short dkc, final short cu, final short ldev, final int ldevSerial) throws WBEMException {

		VirtualLDEV ret = null;
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			final String dkcStr = CacheLib.getDKCString(dkc);
			final String cuStr = CacheLib.getCUString(cu);
			final String ldevStr = CacheLib.getLDEVIndexLDEVString(ldev);
			StringBuilder blder;
			final String key;
			// Keys must match the ones addVLDEV2Map builds, or lookups miss.
			if (-1 == ldevSerial) {
				blder = new StringBuilder("RealVirtualLDEV");
				blder.append(dkcStr);
				blder.append(cuStr);
				blder.append(ldevStr);
				key = blder.toString();
			} else {
				blder = new StringBuilder("VirtualLDEV");
				blder.append(ldevSerial);
				blder.append(dkcStr);
				blder.append(cuStr);
				blder.append(ldevStr);
				key = blder.toString();
			}

			VirtualLDEV[] vLDev;
			// Reads under the same lock as cache updates.
			synchronized (clz) {
				vLDev = cache.getCachedObject(key, clz);
			}
			// Exactly one hit is the expected case for a full address key.
			if ((vLDev != null) && (vLDev.length == 1)) {
				ret = vLDev[0];
			} else if ((vLDev != null) && (vLDev.length > 1)) {
				// A full address key holding several objects is logged with a stack trace and then
				// raised as an error.
				final LogRecord record = new LogRecord(Level.SEVERE, "{0} appears to point to more then one object on {1}");
				record.setThrown(new Exception("for stack trace purposes"));
				record.setParameters(new Object[] { key, rmiObj.getSMISMappingContainer() });
				mLogger.log(record);
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "VirtualLDEV key " + key + " points to " + vLDev.length + " VirtualLDEVs on "
						+ rmiObj.getSMISMappingContainer());
			}
		} else {
			// find only reads the cache; cache() must have run for this array first.
			throw new WBEMException("VirtualLDEV not cached, find will not work");
		}
		return ret;
	}

	/**
	 * Parses the device id string into DKC, CU and LDEV and does a real-address lookup.
	 */
	public static VirtualLDEV find(final RMIObjectCache rmiObj, final String dnStr) throws WBEMException {
		final short[] vals = BaseDeviceNumber.getDevIdStringValues(dnStr);
		return find(rmiObj, vals[0], vals[1], vals[2], -1);
	}

	private static HashMap<String, List<VirtualLDEV>> getMap(final List<VirtualLDEV> vldevs) {
		final HashMap<String, List<VirtualLDEV>> map = new HashMap<String, List<VirtualLDEV>>();
		for (final VirtualLDEV vldev : vldevs) {
			addVLDEV2Map(vldev, map);
		}

		return map;
	}

	/**
	 * Fetches all records from the back end and schedules one worker per record; results and
	 * done() arrive through the callback, possibly from the workers.
	 */
	private static void getUncachedVLDEV(final RMIObjectCache rmiObj, final IteratorCallback<VirtualLDEV> callback, final short dkc, final short cu,
			final short ldev, final boolean realVals) throws WBEMException {
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		logger.log(Level.INFO, "entered getUncachedVLDEV for {0}", serialNum);
		// Stays false when no worker was queued, so the finally block still signals done for an
		// empty result or an early failure.
		boolean atLeastOne = false;
		try {
			final Robj_interface_HUVMgetVirtualLDEVs_IN in = (Robj_interface_HUVMgetVirtualLDEVs_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.VIRTUALLDEVS_IN);
			final Robj_interface_HUVMgetVirtualLDEVs_OUT result = (Robj_interface_HUVMgetVirtualLDEVs_OUT) rmiObj.getCmnData(in);
			final List<Robj_interface_HUVMVirtualLdev> vLDEVs = result.getVLdevs();
			// The virtual DKC list is fetched only when there are records to resolve.
			if (vLDEVs.size() > 0) {

				final List<Robj_interface_HUVMVirtualDkc> vDKC = getVirtualDKC(rmiObj);
				final Map<Integer, Robj_interface_HUVMVirtualDkc> sortedVDKC = sortVirtualDKC(vDKC);

				// Task count equals the record count, which lets the last worker's taskDone reach
				// zero.
				final TaskProcessor task = new TaskProcessor("VirtualLDEV:" + serialNum, vLDEVs.size());
				WorkerThread worker;
				Robj_interface_HUVMVirtualLdev vLDEV;
				for (int idx = 0; idx < vLDEVs.size(); idx++) {
					vLDEV = vLDEVs.get(idx);
					// Stops queueing once a worker has matched a specific DKC or failed.
					if (task.shouldStop()) {
						callback.done();
						return;
					}

					atLeastOne = true;
					worker = new WorkerThread(callback, rmiObj, rmiObj.getSMISMappingContainer().getSerialNumber(), vLDEV, dkc, cu, ldev, realVals, sortedVDKC,
							task);
					task.addTask(worker);
				}
			}

		} catch (final Throwable t) {
			// WBEMExceptions pass through unchanged; anything else is wrapped with CIM_ERR_FAILED.
			if (t instanceof WBEMException) {
				throw (WBEMException) t;
			}
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "error getting uncached Vitual ldevs", null, t);
		} finally {
			if (!atLeastOne) {
				callback.done();
			}
			logger.log(Level.INFO, "leaving getUncachedVLDEV for {0}", serialNum);
		}
	}

	private static List<Robj_interface_HUVMVirtualDkc> getVirtualDKC(final RMIObjectCache rmiObj) throws WBEMException, RemoteException, SANRmiException {
		final Robj_interface_HUVMgetVDKCs_IN in = (Robj_interface_HUVMgetVDKCs_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.HUVMGETVDKCS_IN);
		final Robj_interface_HUVMgetVDKCs_OUT out = (Robj_interface_HUVMgetVDKCs_OUT) rmiObj.getCmnData(in);
		final List<Robj_interface_HUVMVirtualDkc> virtDKC = out.getVDkcs();
		return virtDKC;
	}

	/**
	 * Used when no array is named: queries each registered mapping in turn with the same filters,
	 * logging and skipping null mappings.
	 */
	private static void getVLDEVs(final IteratorCallback<VirtualLDEV> callback, final short dkc, final short cu, final short ldev, final boolean realVals)
			throws WBEMException {
		final Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
		for (final RMIObjectMapping map : maps) {
			if (null != map) {
				getVLDEVs(map.getRMIObject(), callback, dkc, cu, ldev, realVals);
			} else {
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	/**
	 * Returns every cached object for this array, with the real-address filter flag set.
	 */
	static void getVLDEVs(final RMIObjectCache rmiObj, final IteratorCallback<VirtualLDEV> callback) throws WBEMException {
		final short all = -1;
		getVLDEVs(rmiObj, callback, (short) -1, (short) -1, (short) -1, true);
	}

	static void getVLDEVs(final RMIObjectCache rmiObj, final IteratorCallback<VirtualLDEV> callback, final short dkc, final short cu, final short ldev,
			final boolean realVals) throws WBEMException {

		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");

		// A null cache object means search every array.
		if (null == rmiObj) {
			getVLDEVs(callback, dkc, cu, ldev, realVals);
			return;
		}

		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Not cached falls through to the slow back-end path in the else branch.
		if (cache.isCached(clz)) {
			final String key;
			// With dkc -1 the key is null, and cu and ldev play no part.
			// Virtual-address keys also hold the virtual serial, which is not known here, so that
			// lookup reads every cached object and filters by virtual address below.
			if ((-1 == dkc) || !realVals) {
				key = null;
			} else {
				final String dkcStr = CacheLib.getDKCString(dkc);
				final String cuStr = CacheLib.getCUString(cu);
				final String ldevStr = CacheLib.getLDEVIndexLDEVString(ldev);
				key = (realVals ? "RealVirtualLDEV" : "VirtualLDEV") + dkcStr + cuStr + ldevStr;
			}
			// A null key returns every cached object; otherwise the full real-address key.
			VirtualLDEV[] vldevs;
			synchronized (clz) {
				vldevs = cache.getCachedObject(key, clz);
			}
			// Virtual lookups got everything above, so they are narrowed here: DKC must match
			// exactly and CU or LDEV match when not -1; no match becomes null.
			if ((vldevs != null) && !realVals && (-1 != dkc)) {
				final List<VirtualLDEV> matches = new ArrayList<VirtualLDEV>();
				for (final VirtualLDEV vldev : vldevs) {
					final BaseDeviceNumber virtData = vldev.getVirtLDEVInfo();
					if ((dkc == virtData.getLdkc()) && ((-1 == cu) || (cu == virtData.getCu())) && ((-1 == ldev) || (ldev == virtData.getLdev()))) {
						matches.add(vldev);
					}
				}
				vldevs = matches.isEmpty() ? null : matches.toArray(new VirtualLDEV[matches.size()]);
			}
			// Either returnItems or done is called, never both, on the cached path.
			if (vldevs != null) {
				callback.returnItems(vldevs);
			} else {
				logger.warning("No VirtualLDEV info in cache matching filter: " + key);
				callback.done();
			}

		} else {
			// The stack trace on this warning shows which caller hit the uncached path.
			final LogRecord record = new LogRecord(Level.WARNING, "getDNs: VirtualLDEV is not cached for {0}, this is a serious performance issue");
			record.setParameters(new Object[] { rmiObj.getSMISMappingContainer() });
			record.setThrown(new Exception("This is for stack trace information"));
			logger.log(record);
			// Collects the back-end results locally, then forwards them one by one to the caller's
			// callback.
			final ClosableAddableIteratorCB<VirtualLDEV> allVLdevs = new ClosableAddableIteratorCB<VirtualLDEV>();
			getUncachedVLDEV(rmiObj, allVLdevs, dkc, cu, ldev, realVals);
			CloseableAddableIterator<VirtualLDEV> vldevs = allVLdevs.getWrappedCloseableAddableIter();

			while (vldevs.hasNext()) {
				callback.returnItem(vldevs.next());
			}

		}
	}

	/**
	 * Maps box id to its virtual DKC; on duplicate ids the later entry replaces the earlier one
	 * and an error is logged.
	 */
	private static Map<Integer, Robj_interface_HUVMVirtualDkc> sortVirtualDKC(final List<Robj_interface_HUVMVirtualDkc> vDKCs) {
		final HashMap<Integer, Robj_interface_HUVMVirtualDkc> ret = new HashMap<Integer, Robj_interface_HUVMVirtualDkc>(vDKCs.size());
		int vboxID;
		Robj_interface_HUVMVirtualDkc prev;
		for (final Robj_interface_HUVMVirtualDkc vDKC : vDKCs) {
			vboxID = vDKC.getRobjVboxIndex().getVboxId();
			prev = ret.put(vboxID, vDKC);
			if (null != prev) {
				mLogger.log(Level.SEVERE, "VirtualDKC with DBoxID of {0} already exists, replacing", new Object[] { vboxID });
			}
		}

		return ret;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Real address of the device on the physical array.
	 */
	private short realDKC;

	private short realCU;

	private short realLDEV;

	/**
	 * Virtual address, with the virtual box's serial as its serial number.
	 */
	private BaseDeviceNumber virtLDEVInfo;

	private short huvmAttr;

	private boolean vCvs;

	private int vEmulation;

	private short vInfFlag;

	private byte vLuse;

	private int vSSID;

	private int vBoxID;

	private byte[] vModel;

	private String vProductName;

	private long vSerialNum;

	/**
	 * Ids from the virtual DKC's RSG list; empty, not null, when that list is null.
	 */
	private ArrayList<Integer> rsgIndexes;

	/**
	 * Requires the record's box id to be present in vDKC, or the DKC lookup below yields null;
	 * realDN is passed in but not stored by this constructor.
	 */
	public VirtualLDEV(final String serialNum, final Robj_interface_HUVMVirtualLdev theVal, final Map<Integer, Robj_interface_HUVMVirtualDkc> vDKC,
			final DeviceNumber realDN) throws RemoteException, GetRmiException, WBEMException {
		super(serialNum);

		realDKC = theVal.getSLDKC();
		realCU = theVal.getSCU();
		realLDEV = theVal.getSLDEV();

		huvmAttr = theVal.getVAttrHuvm();
		vCvs = theVal.getVCvs();
		// A zero emulation from the back end falls back to 625.
		vEmulation = (0 != theVal.getVEmulation()) ? theVal.getVEmulation() : 625;
		vInfFlag = theVal.getVInfflag();
		vLuse = theVal.getVLuse();
		vSSID = theVal.getVSsid();

		final Robj_interface_RJiLDEVIndex virtLDEV = theVal.getRobjVirtualLdev();
		final Robj_interface_HUVMvboxIndex vbox = theVal.getRobjVboxIndex();
		vBoxID = vbox.getVboxId();

		final Robj_interface_HUVMVirtualDkc virtDKC = vDKC.get(vBoxID);

		vModel = virtDKC.getVModel();
		vProductName = virtDKC.getVProductName();
		vSerialNum = virtDKC.getVSerialNo();
		final Robj_interface_RSGIndex[] rsgs = virtDKC.getRobjRsgList();
		// Capacity 0 when the RSG list is null, so the list is always non-null.
		rsgIndexes = new ArrayList<Integer>((null != rsgs) ? rsgs.length : 0);
		if (null != rsgs) {

			for (final Robj_interface_RSGIndex rsg : rsgs) {
				rsgIndexes.add(rsg.getRsgId());
			}
		}

		final String virtSerialStr = Long.toString(vSerialNum);
		// Argument order is DKC, LDEV, CU, matching copy() below; the emulation is fixed at 625
		// here.
		virtLDEVInfo = new BaseDeviceNumber(virtSerialStr, virtLDEV.getSLDKC(), virtLDEV.getSLDEV(), virtLDEV.getSCU(), 625);

		// Registers the virtual serial as belonging to this array; throws if that serial is
		// already mapped to another array.
		if (!RMIObjectMapping.setVirtual2RealMapping(virtSerialStr, serialNum)) {
			throw new WBEMException(virtSerialStr + " can not be mapped to " + serialNum + " because it is already mappped to another device");
		}
	}

	/**
	 * Deep copy used to keep the pre-change version of a modified entry.
	 */
	public VirtualLDEV(final VirtualLDEV theVal) throws WBEMException {
		super(theVal.getSerialNumber());
		copy(theVal);
	}

	public int compareTo(final VirtualLDEV other) {
		final long thisVal = BaseDeviceNumber.makeUniqueDN(getRealDKC(), getRealCU(), getRealLDEV());
		final long otherVal = BaseDeviceNumber.makeUniqueDN(other.getRealDKC(), other.getRealCU(), other.getRealLDEV());
		return (thisVal < otherVal) ? -1 : ((thisVal == otherVal) ? 0 : 1);
	}

	/**
	 * Copies every field; rsgIndexes and virtLDEVInfo are rebuilt rather than shared, while vModel
	 * keeps the same array reference.
	 */
	private void copy(final VirtualLDEV theVal) throws WBEMException {
		realDKC = theVal.getRealDKC();
		realCU = theVal.getRealCU();
		realLDEV = theVal.getRealLDEV();
		huvmAttr = theVal.getHuvmAttr();
		vCvs = theVal.isvCvs();
		vEmulation = theVal.getvEmulation();
		vInfFlag = theVal.getvInfFlag();
		vLuse = theVal.getvLuse();
		vSSID = theVal.getvSSID();
		vBoxID = theVal.getvBoxID();
		vModel = theVal.getvModel();
		vProductName = theVal.getvProductName();
		vSerialNum = theVal.getvSerialNum();
		// getRsgIndexes returns a fresh array, so the new list does not alias the source's.
		final Integer[] rsgs = theVal.getRsgIndexes();
		rsgIndexes = new ArrayList<Integer>((null != rsgs) ? rsgs.length : 0);
		if (null != rsgs) {
			for (final Integer rsg : rsgs) {
				rsgIndexes.add(rsg);
			}
		}
		final String virtSerialStr = Long.toString(vSerialNum);
		final BaseDeviceNumber bdn = theVal.getVirtLDEVInfo();
		try {
			// Unlike the main constructor, the emulation here is the copied vEmulation.
			virtLDEVInfo = new BaseDeviceNumber(virtSerialStr, bdn.getLdkc(), bdn.getLdev(), bdn.getCu(), vEmulation);
		} catch (RemoteException | GetRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting BaseDeviceNumber", null, e);
		}

		// Re-registers the virtual serial with this object's serial number and fails the same way
		// if it is mapped elsewhere.
		if (!RMIObjectMapping.setVirtual2RealMapping(virtSerialStr, getSerialNumber())) {
			throw new WBEMException(virtSerialStr + " can not be mapped to " + getSerialNumber() + " because it is already mappped to another device");
		}
	}

	/**
	 * Compares the superclass state and every field, including array contents of vModel.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// super.equals is trusted to handle null and the class check before the cast below runs.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final VirtualLDEV other = (VirtualLDEV) obj;
		if (huvmAttr != other.huvmAttr) {
			return false;
		}
		if (realCU != other.realCU) {
			return false;
		}
		if (realDKC != other.realDKC) {
			return false;
		}
		if (realLDEV != other.realLDEV) {
			return false;
		}
		if (rsgIndexes == null) {
			if (other.rsgIndexes != null) {
				return false;
			}
		} else if (!rsgIndexes.equals(other.rsgIndexes)) {
			return false;
		}
		if (vBoxID != other.vBoxID) {
			return false;
		}
		if (vCvs != other.vCvs) {
			return false;
		}
		if (vEmulation != other.vEmulation) {
			return false;
		}
		if (vInfFlag != other.vInfFlag) {
			return false;
		}
		if (vLuse != other.vLuse) {
			return false;
		}
		if (!Arrays.equals(vModel, other.vModel)) {
			return false;
		}
		if (vProductName == null) {
			if (other.vProductName != null) {
				return false;
			}
		} else if (!vProductName.equals(other.vProductName)) {
			return false;
		}
		if (vSSID != other.vSSID) {
			return false;
		}
		if (vSerialNum != other.vSerialNum) {
			return false;
		}
		if (virtLDEVInfo == null) {
			if (other.virtLDEVInfo != null) {
				return false;
			}
		} else if (!virtLDEVInfo.equals(other.virtLDEVInfo)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the huvmAttr
	 */
	public short getHuvmAttr() {
		return huvmAttr;
	}

	/**
	 * @return the realCU
	 */
	public short getRealCU() {
		return realCU;
	}

	/**
	 * @return the realDKC
	 */
	public short getRealDKC() {
		return realDKC;
	}

	/**
	 * @return the realLDEV
	 */
	public short getRealLDEV() {
		return realLDEV;
	}

	/**
	 * @return the rsgIndexes
	 */
	public Integer[] getRsgIndexes() {
		// Returns a new array on each call, so callers cannot change the stored list.
		return rsgIndexes.toArray(new Integer[rsgIndexes.size()]);
	}

	/**
	 * @return the vBoxID
	 */
	public int getvBoxID() {
		return vBoxID;
	}

	/**
	 * @return the vEmulation
	 */
	public int getvEmulation() {
		return vEmulation;
	}

	/**
	 * @return the vInfFlag
	 */
	public short getvInfFlag() {
		return vInfFlag;
	}

	/**
	 * @return the virtLDEVInfo
	 */
	public BaseDeviceNumber getVirtLDEVInfo() {
		return virtLDEVInfo;
	}

	/**
	 * @return the vLuse
	 */
	public byte getvLuse() {
		return vLuse;
	}

	/**
	 * @return the vModel
	 */
	public byte[] getvModel() {
		return vModel;
	}

	/**
	 * @return the model name decoded from the first two bytes of vModel
	 */
	public String getVModelName() {
		String ret;
		final byte[] model = getvModel();

		// The first byte is signed and the second masked to 0..255, e.g. bytes 1 and 1 give 256 +
		// 1 = 257; a negative first byte gives a negative value and lands in the default case;
		// vModel needs at least two bytes.
		final int temp = (model[0] << 8) + (model[1] & 0xff);

		// Values not listed are logged as unrecognized and reported as "UNKNOWN".
		switch (temp) {
		//HM700
		case 4864:
			ret = "HM700";
			break;

		//HM800
		case 5120:
			mLogger.log(Level.WARNING, "0x{0} is a generic HM800 model", Integer.toHexString(temp));
			ret = "HM800";
			break;
		case 5137:
			ret = "HM800 (S Model)";
			break;
		case 5138:
			ret = "HM800 (M Model)";
			break;
		case 5139:
			ret = "HM800 (H Model)";
			break;

		case 256:
		case 257:
			ret = "Raid500";
			break;
		case 512:
		case 513:
			ret = "Raid600";
			break;
		case 768:
			ret = "Raid700";
			break;
		case 1024:
			ret = "Raid800";
			break;

		//DF850
		case 8225:
			ret = "DF850 XS";
			break;
		case 8226:
			ret = "DF850 S";
			break;
		case 8227:
			ret = "DF850 MH";
			break;

		default:
			mLogger.log(Level.SEVERE, "0x{0} is an unrecognized model", Integer.toHexString(temp));
			ret = "UNKNOWN";
			break;
		}
		return ret;
	}

	/**
	 * @return the vProductName
	 */
	public String getvProductName() {
		return vProductName;
	}

	/**
	 * @return the vSerialNum
	 */
	public long getvSerialNum() {
		return vSerialNum;
	}

	/**
	 * @return the vSSID
	 */
	public int getvSSID() {
		return vSSID;
	}

	/**
	 * Uses the same fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = (prime * result) + huvmAttr;
		result = (prime * result) + realCU;
		result = (prime * result) + realDKC;
		result = (prime * result) + realLDEV;
		result = (prime * result) + ((rsgIndexes == null) ? 0 : rsgIndexes.hashCode());
		result = (prime * result) + vBoxID;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = (prime * result) + (vCvs ? 1231 : 1237);
		result = (prime * result) + vEmulation;
		result = (prime * result) + vInfFlag;
		result = (prime * result) + vLuse;
		result = (prime * result) + Arrays.hashCode(vModel);
		result = (prime * result) + ((vProductName == null) ? 0 : vProductName.hashCode());
		result = (prime * result) + vSSID;
		// Folds the high and low 32 bits of the long, as Long.hashCode does.
		result = (prime * result) + (int) (vSerialNum ^ (vSerialNum >>> 32));
		result = (prime * result) + ((virtLDEVInfo == null) ? 0 : virtLDEVInfo.hashCode());
		return result;
	}

	/**
	 * @return the vCvs
	 */
	public boolean isvCvs() {
		return vCvs;
	}

	/**
	 * Prints vModel as a byte list via Arrays.toString rather than an array reference.
	 */
	@Override
	public String toString() {
		return "VirtualLDEV [realDKC=" + realDKC + ", realCU=" + realCU + ", realLDEV=" + realLDEV + ", virtLDEVInfo=" + virtLDEVInfo + ", huvmAttr=" + huvmAttr
				+ ", vCvs=" + vCvs + ", vEmulation=" + vEmulation + ", vInfFlag=" + vInfFlag + ", vLuse=" + vLuse + ", vSSID=" + vSSID + ", vBoxID=" + vBoxID
				+ ", vModel=" + Arrays.toString(vModel) + ", vProductName=" + vProductName + ", vSerialNum=" + vSerialNum + ", rsgIndexes=" + rsgIndexes + "]";
	}

}
