/*
 * Builds, caches and serves chassis array group records for parity groups that are external
 * volumes, extending ChassisArrayGroup with external device details and per-path lists. A lookup
 * first tries the shared cache under one of four string keys built from fb4, pg, vdev and array
 * group. On a cache miss it lists PGInfo entries, fetches their external volume data in one remote
 * call, and hands each entry to a WorkerThread on a TaskProcessor that delivers records through an
 * IteratorCallback. The static add, modify and remove methods rebuild fresh records and reconcile
 * them with the cache for one serial number, returning the affected records.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_CloneMaker;
import lanvivan.common.Robj_interface_EXDExternalLogicalPath;
import lanvivan.common.Robj_interface_EXDExternalLogicalPathEx;
import lanvivan.common.Robj_interface_EXDExternalLogicalPathSx;
import lanvivan.common.Robj_interface_EXDExternalVolumeSx;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_IN;
import lanvivan.common.Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_OUT;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.serversx.data.RJiPGIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public class ExternalChassisArrayGroup extends ChassisArrayGroup {

	private static final long serialVersionUID = 2L;

	/**
	 * Prefix for every cache key built here, and the name given to the TaskProcessor.
	 */
	private static final String ECAG = "ECAG:";

	/**
	 * Task that turns one PGInfo and its matching external volume entry into a record through
	 * processInfoDetail. All tasks of one batch share a single TaskProcessor, which carries the
	 * stop flag and counts finished tasks.
	 */
	private static class WorkerThread implements Task {

		/**
		 * State for one task, set once in the constructor and only read by doTask.
		 */
		private PGInfo theVal = null;
		private RMIObjectCache rmiobj = null;
		private final boolean isObjectPath;
		private final TaskProcessor mTheTask;
		private final IteratorCallback<ExternalChassisArrayGroup> callback;
		private final int AG;
		private final Robj_interface_EXDExternalVolumeSx infoSx;

		public WorkerThread(final IteratorCallback<ExternalChassisArrayGroup> callback, RMIObjectCache rmiobj, final PGInfo pgindex,
				final Robj_interface_EXDExternalVolumeSx infoSx, final boolean isObjectPath, final TaskProcessor theTask, final int pAG) {
			this.rmiobj = rmiobj;
			this.callback = callback;
			this.theVal = pgindex;
			this.isObjectPath = isObjectPath;
			mTheTask = theTask;
			AG = pAG;
			this.infoSx = infoSx;
		}

		@Override
		public void doTask() {
			try {

				// Once another task has failed, the work is skipped, but control still reaches the
				// finally block so this task is still counted.
				if (!mTheTask.shouldStop()) {
					boolean ret = processInfoDetail(callback, rmiobj, theVal, infoSx, isObjectPath, AG);
					// processInfoDetail returns false only after it has already reported an
					// exception, so the rest of the batch is stopped here.
					if (!ret) {
						mTheTask.setStop(true);
					}
				}
			} catch (Throwable e) {
				// Anything thrown outside processInfoDetail is wrapped as CIM_ERR_FAILED, passed
				// to the callback, and also halts the batch.
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				callback.exceptionOccurred(we);
				mTheTask.setStop(true);
			} finally {
				// Runs for every task, whether it was stopped or not. When the counter returned by
				// taskDone falls below 1, this is the last task, and only that task signals done
				// to the callback.
				int counter = mTheTask.taskDone();
				if (counter < 1) {
					callback.done();
				}
			}
		}

	}

	/**
	 * Array type used as the cache's type token for isCached, getCachedObject and the add and
	 * remove calls.
	 */
	private static final Class<ExternalChassisArrayGroup[]> clz = ExternalChassisArrayGroup[].class;

	/**
	 * Indexes one record under four keys so that each lookup shape in getExternalChassisArrayGroup
	 * can find it: fb4 alone, fb4 with array group, fb4 with pg, and all four values.
	 * CacheLib.addToMap gathers records that share a key into one list. removeExternalCAGFromCache
	 * builds its map with this same method, so a removal reaches every key.
	 */
	private static void addCAGToMap(HashMap<String, List<ExternalChassisArrayGroup>> cagMap, ExternalChassisArrayGroup cag) {
		String key = CacheLib.getCAGFB4String(ECAG, cag.getFb4());
		CacheLib.addToMap(cagMap, key, cag);
		key = null;
		key = CacheLib.getCAGString(ECAG, cag.getFb4(), cag.getArrayGroup());
		CacheLib.addToMap(cagMap, key, cag);
		key = null;
		key = CacheLib.getFB4PgString(ECAG, cag.getFb4(), cag.getPg());
		CacheLib.addToMap(cagMap, key, cag);
		key = null;
		key = CacheLib.getCAGAllString(ECAG, cag.getFb4(), cag.getPg(), cag.getVdev(), cag.getArrayGroup());
		CacheLib.addToMap(cagMap, key, cag);
	}

	/**
	 * Reloads every record from the device and keeps those whose fb4 maps to a list in added that
	 * contains their pg. It then indexes the kept records and adds them to the cache for
	 * serialNum. On a WBEMException it logs and returns whatever was kept before the failure; the
	 * result is empty when nothing matched.
	 */
	public static ExternalChassisArrayGroup[] addExternalCAGFromCache(HashMap<Integer, List<Integer>> added, String serialNum) {
		List<ExternalChassisArrayGroup> ret = new ArrayList<ExternalChassisArrayGroup>();
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
			getUnCachedExternalChassisArrayGroup(rmiObj, callback, false, -1, -1, -1);
			Queue<ExternalChassisArrayGroup> ecags = callback.getReturnValue();
			callback = null;
			// Called before the searches below, because Collections.binarySearch gives a defined
			// answer only on lists sorted ascending.
			ProviderLibs.sortHashMapList(added);
			HashMap<String, List<ExternalChassisArrayGroup>> pathMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
			ExternalChassisArrayGroup ecag;
			// poll empties the queue as it goes, so each record is seen once. Example: added maps
			// 70 to [1, 4]; records (70, 4) and (70, 2) yield only (70, 4) in the result.
			while ((ecag = ecags.poll()) != null) {
				List<Integer> addedList = added.get(Integer.valueOf(ecag.getFb4()));
				if ((null != addedList) && (Collections.binarySearch(addedList, Integer.valueOf(ecag.getPg())) >= 0)) {
					ret.add(ecag);
					addCAGToMap(pathMap, ecag);
				}
			}
			// The key map and the flat list are added together, so keyed reads and whole-list
			// reads see the same records.
			CacheLib.addDataToCache(pathMap, ret, clz, serialNum);

		} catch (WBEMException we) {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.log(Level.SEVERE, "Exception trying to get new PGInfo on " + serialNum, we);
		}
		return ret.toArray(new ExternalChassisArrayGroup[ret.size()]);
	}

	// static methods
	public static void cache(RMIObjectMapping mapObj) throws WBEMException {
		RMIObjectCache rmiObj = mapObj.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clz)) {
			synchronized (ExternalChassisArrayGroup.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
					getUnCachedExternalChassisArrayGroup(rmiObj, callback, false, -1, -1, -1);
					List<ExternalChassisArrayGroup> cags = callback.getReturnValue();
					callback = null;
					HashMap<String, List<ExternalChassisArrayGroup>> cagMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
					for (ExternalChassisArrayGroup cag : cags) {
						addCAGToMap(cagMap, cag);
					}

					CacheLib.addDataToCache(cagMap, cags, clz, mapObj.getSerialNumber());
				} else {
					Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
					logger.warning("ExternalChassisArrayGroup is already in the cache");
				}
			}
		} else {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			logger.warning("ExternalChassisArrayGroup is already in the cache");
		}

	}

	/**
	 * Looks up by fb4 (chassis) and array group with pg left as -1, so a cached lookup uses the
	 * fb4 plus array group key. Both Integer arguments are unboxed and must not be null. The
	 * result is whatever the FindMethodCallbackHandler collected.
	 */
	public static ExternalChassisArrayGroup find(final Integer chassis, final Integer arrayGroup, final RMIObjectCache rmiobj,
			final boolean isObjectPath) throws WBEMException {
		ExternalChassisArrayGroup ret = null;
		FindMethodCallbackHandler<ExternalChassisArrayGroup> callback = new FindMethodCallbackHandler<ExternalChassisArrayGroup>();
		getExternalChassisArrayGroup(rmiobj, callback, isObjectPath, chassis.intValue(), -1, arrayGroup.intValue());
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Returns every record; -1 means any value in each key position.
	 */
	public static void getExternalChassisArrayGroup(final RMIObjectCache rmiobj, final IteratorCallback<ExternalChassisArrayGroup> callback,
			final boolean isObjectPath) throws WBEMException {
		getExternalChassisArrayGroup(rmiobj, callback, isObjectPath, -1, -1, -1);
	}

	/**
	 * Restricts the lookup to one fb4. With pg and array group both -1 and the cache loaded, the
	 * full overload rejects this combination with a WBEMException.
	 */
	public static void getExternalChassisArrayGroup(final RMIObjectCache rmiobj, final IteratorCallback<ExternalChassisArrayGroup> callback,
			final boolean isObjectPath, final int pFB4) throws WBEMException {
		getExternalChassisArrayGroup(rmiobj, callback, isObjectPath, pFB4, -1, -1);
	}

	/**
	 * Serves from the cache when the type is loaded; otherwise it builds records directly and logs
	 * a warning with a stack trace. In the cache, a pFB4 of -1 returns everything and ignores pPG
	 * and pAG. Otherwise, whichever of pPG and pAG is set picks the key. Example: (70, -1, 3)
	 * reads the fb4 plus array group key, and (70, 5, -1) reads the fb4 plus pg key.
	 */
	public static void getExternalChassisArrayGroup(final RMIObjectCache rmiObj,
			final IteratorCallback<ExternalChassisArrayGroup> callback, final boolean isObjectPath, final int pFB4, final int pPG,
			final int pAG) throws WBEMException {

		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		Class<ExternalChassisArrayGroup[]> clz = ExternalChassisArrayGroup[].class;
		if (cache.isCached(clz)) {
			Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
			ExternalChassisArrayGroup[] cags = null;
			String key = null;
			if (pFB4 == -1) {
				cags = cache.getCachedObject(clz);
			} else {
				if ((pPG != -1) && (pAG != -1)) {
					key = CacheLib.getCAGAllString(ECAG, pFB4, pPG, -1, pAG);
					cags = cache.getCachedObject(key, clz);
				} else if ((pPG != -1) && (pAG == -1)) {
					key = CacheLib.getFB4PgString(ECAG, pFB4, pPG);
					cags = cache.getCachedObject(key, clz);
				} else if (pAG != -1) {
					key = CacheLib.getCAGString(ECAG, pFB4, pAG);
					cags = cache.getCachedObject(key, clz);
				} else {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected key combination for ExternalChassisArrayGroup(" + pFB4 + ", "
							+ pPG + ", " + pAG);
				}
			}

			// A null from the cache means no list exists under that key, so the callback is closed
			// with done instead of receiving items.
			if (cags != null) {
				callback.returnItems(cags);
			} else {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("No ExternalChassisArrayGroup (VDEVs) in cache.");
				}
				callback.done();
			}

		} else {
			LogRecord record = new LogRecord(Level.WARNING, "ExternalChassisArray not cached on {0}, performance issue");
			record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
			// Attaching a new Exception puts the caller's stack into the log entry.
			record.setThrown(new Exception(record.getMessage()));
			cacheLogger.log(record);
			getUnCachedExternalChassisArrayGroup(rmiObj, callback, isObjectPath, pFB4, pPG, pAG);
		}

	}

	/**
	 * Builds the request for the remote external volume call and returns one entry per external
	 * PGInfo. The list is pruned in place, removing entries that are not external volumes, so
	 * afterwards its order matches the returned array index by index. An empty list gives an empty
	 * array with no remote call. A null or empty reply gives an array of nulls of the list's size,
	 * and a reply of any other length throws WBEMException.
	 */
	private static Robj_interface_EXDExternalVolumeSx[] getInfoSxData(RMIObjectCache rmiobj, final LinkedList<PGInfo> pgIndexes)
			throws RemoteException, SANRmiException, WBEMException {

		Robj_interface_CloneMaker cloner = rmiobj.getCloneMaker();
		Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_IN inObj = (Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_IN) rmiobj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDGETEXTERNALMAPPEDVOLUME_IN);
		RJiPGIndex pgIndex = (RJiPGIndex) rmiobj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIPGINDEX);

		Iterator<PGInfo> iter = pgIndexes.iterator();
		while (iter.hasNext()) {
			PGInfo val = iter.next();
			if (val.isExternalVolume()) {
				// Each kept PGInfo gets its own clone of the template index, filled with its fb4
				// and pg.
				Robj_interface_RJiPGIndex index = (Robj_interface_RJiPGIndex) cloner.createClone(pgIndex);
				index.setIFB4(val.getFB4());
				index.setIPG(val.getPG());
				inObj.setRJiPGIndex(index);
			} else {
				iter.remove();
			}
		}
		Robj_interface_EXDExternalVolumeSx[] ret;
		if (0 != pgIndexes.size()) {
			Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_OUT outObj;
			outObj = (Robj_interface_EXDgetMappedExternalVolume_Fb4PgSx_OUT) rmiobj.getCmnData(inObj);
			ret = outObj.getAllEXDExternalVolume();
			if ((null != ret) && (0 != ret.length)) {
				if (pgIndexes.size() != ret.length) {
					String msg = String.format("We have %d pgIndexes but only %d EXDExternalVolumeSx", Integer.valueOf(pgIndexes.size()),
							Integer.valueOf(ret.length));
					throw new WBEMException(msg);
				}
			} else {
				ret = new Robj_interface_EXDExternalVolumeSx[pgIndexes.size()];
			}
		} else {
			ret = new Robj_interface_EXDExternalVolumeSx[pgIndexes.size()];
		}
		return ret;
	}

	/**
	 * Builds records without the cache. With both pFB4 and pPG set, only that one PGInfo is
	 * considered; otherwise all PGInfos are listed and array group filtering happens per task in
	 * processInfoDetail. One TaskProcessor sized to the list runs a WorkerThread per PGInfo. Any
	 * Exception caught here is reported and followed by done.
	 */
	public static void getUnCachedExternalChassisArrayGroup(final RMIObjectCache rmiobj,
			final IteratorCallback<ExternalChassisArrayGroup> callback, final boolean isObjectPath, final int pFB4, final int pPG, final int pAG)
			throws WBEMException {
		try {
			LinkedList<PGInfo> pgIndexes;
			if ((-1 != pFB4) && (-1 != pPG)) {
				pgIndexes = new LinkedList<PGInfo>();
				PGInfo pg = PGInfo.find(rmiobj, pFB4, pPG);
				if (null != pg) {
					pgIndexes.offer(pg);
				}
			} else {

				CommonClassAsList<PGInfo> pgs = new CommonClassAsList<PGInfo>();
				PGInfo.getPGInfos(rmiobj, pgs);
				pgIndexes = pgs.getReturnValue();
			}

			int index = 0;
			// With no PGInfos no task exists to call done, so it is called here.
			if (pgIndexes.size() > 0) {
				Robj_interface_EXDExternalVolumeSx[] infoSx;
				// Object paths need only key fields, so the remote call is skipped, the list is
				// not pruned, and every task gets a null entry.
				if (!isObjectPath) {
					infoSx = getInfoSxData(rmiobj, pgIndexes);
				} else {
					infoSx = new Robj_interface_EXDExternalVolumeSx[pgIndexes.size()];
				}
				PGInfo pgIndex;
				// getInfoSxData may have removed every entry, so the size is checked again.
				if (pgIndexes.size() > 0) {
					TaskProcessor task = new TaskProcessor(ECAG, pgIndexes.size());
					pgIndex = pgIndexes.poll();
					while (pgIndex != null) {
						// After a task has already failed, queuing stops and done is called here
						// before returning.
						if (task.shouldStop()) {
							callback.done();
							return;
						}
						// index follows poll order, which is the same list order getInfoSxData
						// used, so each PGInfo gets its own entry.
						WorkerThread worker = new WorkerThread(callback, rmiobj, pgIndex, infoSx[index++], isObjectPath, task, pAG);
						task.addTask(worker);
						pgIndex = pgIndexes.poll();
					}

				} else {
					callback.done();
				}
			} else {
				callback.done();
			}
		} catch (Exception e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}

	}

	/**
	 * Reloads every record and selects each one whose fb4 maps to a list in modified that contains
	 * its pg. It compares that record with the cached one found by fb4 and array group. When they
	 * differ, a snapshot of the cached record goes into the result, and the cached object is then
	 * overwritten in place with the fresh values, so the result holds the prior state.
	 * Collections.binarySearch needs each list in modified sorted ascending. Exceptions are
	 * logged, and the changes gathered so far are returned.
	 */
	@SuppressWarnings("boxing")
	public static ExternalChassisArrayGroup[] modifyECAGInCache(Map<Integer, List<Integer>> modified, String serialNum) {
		List<ExternalChassisArrayGroup> modifiedECAGs = new LinkedList<ExternalChassisArrayGroup>();
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			CommonClassAsList<ExternalChassisArrayGroup> callback = new CommonClassAsList<ExternalChassisArrayGroup>();
			getUnCachedExternalChassisArrayGroup(rmiObj, callback, false, -1, -1, -1);
			LinkedList<ExternalChassisArrayGroup> actualECAGs = callback.getReturnValue();
			callback = null;
			logger.log(Level.INFO, "Processing {0} ExternalChassisArrayGroup on {1}", new Object[] { actualECAGs.size(), serialNum });
			ExternalChassisArrayGroup actualECAG;
			while ((actualECAG = actualECAGs.poll()) != null) {

				List<Integer> modifiedPGs = modified.get(actualECAG.getFb4());

				if ((modifiedPGs != null) && (Collections.binarySearch(modifiedPGs, actualECAG.getPg()) >= 0)) {
					ExternalChassisArrayGroup cachedECAG = find(actualECAG.getFb4(), makeArrayGroup(actualECAG.getFb4(), actualECAG.getPg(), -1),
							rmiObj, false);
					if (cachedECAG != null) {
						if (!cachedECAG.equals(actualECAG)) {
							// The snapshot must be taken before copyECAG, which replaces the
							// fields of the cached object.
							modifiedECAGs.add(new ExternalChassisArrayGroup(cachedECAG));
							cachedECAG.copyECAG(actualECAG);
						}
					} else {
						logger.info("ECAG (" + actualECAG.getFb4() + ", " + makeArrayGroup(actualECAG.getFb4(), actualECAG.getPg(), -1)
								+ " was marked modified but it is not in the cache");
					}
				}
			}
			logger.info("Done processimg ExternalChassisArrayGroup");
		} catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get new ExternalChassisArrayGroup", we);
		}
		return modifiedECAGs.toArray(new ExternalChassisArrayGroup[modifiedECAGs.size()]);
	}

	/**
	 * Builds one record from a PGInfo and its external volume entry and hands it to the callback.
	 * PGInfos that are not external volumes are skipped and still count as success, as are records
	 * that fail isValid and records whose array group differs from a pAG other than -1. With
	 * isObjectPath only the key fields are set. Returns false only when a Throwable was caught and
	 * reported, which makes WorkerThread stop the batch.
	 */
	private static boolean processInfoDetail(final IteratorCallback<ExternalChassisArrayGroup> callback, final RMIObjectCache rmiobj,
			final PGInfo theVal, final Robj_interface_EXDExternalVolumeSx infoSx, final boolean isObjectPath, final int pAG) {
		boolean ret = true;
		try {
			if (theVal.isExternalVolume()) {
				ExternalChassisArrayGroup ecag = new ExternalChassisArrayGroup(rmiobj.getSMISMappingContainer().getSerialNumber(), theVal.getFB4(),
						theVal.getPG());
				if (ecag.isValid() && ((pAG == -1) || (pAG == ecag.getArrayGroup()))) {
					if (!isObjectPath) {
						// seqNum holds the numeric raid level from PGInfo, and raidLevel holds its
						// text form from ProviderLibs.
						ecag.seqNum = theVal.getRaidLevel();
						ecag.raidLevel = ProviderLibs.getRaidLevelAsString(rmiobj, ecag.seqNum);
						// The consumable block count is taken from the matching plain
						// ChassisArrayGroup. When none is found, it falls back to zero and a
						// warning is logged.
						ChassisArrayGroup cag = ChassisArrayGroup.find(rmiobj, Integer.valueOf(ecag.getFb4()), Integer.valueOf(ecag.getPg()), false);
						if (null != cag) {
							ecag.numConsumableBlocks = cag.getNumberOfBlocks();
						} else {
							ecag.numConsumableBlocks = ProviderConstants.UINT64_ZED;
							Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
							logger.log(Level.WARNING, "Unable to find CAG with FB4: {0} and ArrayGroup: {1}",
									new Object[] { Integer.valueOf(ecag.fb4), Integer.valueOf(ecag.arrayGroup) });
						}

						ecag.setBlockSize(theVal);
						// A null entry comes from getInfoSxData when the remote reply was empty.
						// The record is still returned, with its external fields left at the
						// constructor defaults.
						if (null != infoSx) {
							ecag.exStorageName = infoSx.getProduct();
							ecag.exSerialNum = infoSx.getSerialNumber();
							ecag.exDeviceID = infoSx.getDeviceId();
							ecag.exStorageVolumeName = infoSx.getExtProductId();
							ecag.exVendor = infoSx.getVendor();
							ecag.optionFlag = infoSx.getOptionFlag();
							ecag.extID = infoSx.getId();
							ecag.extDeviceID2 = infoSx.getDeviceId2();
							ecag.extPathMode = infoSx.getPathMode();
							Robj_interface_EXDExternalLogicalPathSx[] extPathList = infoSx.getExtPathList();
							ecag.altPathBmp = infoSx.getAltpathbmp();
							ecag.exg = infoSx.getExG();
							ecag.lBMode = infoSx.getLBmode();
							ecag.pathGrpNum = infoSx.getPathGroupNo();
							ecag.extVendor = infoSx.getVendor();
							setExternalDeviceNum(ecag, (Robj_interface_EXDExternalLogicalPath[]) (Object) extPathList);
						} else {
							Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
							logger.log(Level.SEVERE, "'null' EXDExternalVolumeSx for {0}", ecag.toString());
						}
					}
					callback.returnItem(ecag);
				}
			}
		} catch (Throwable e) {
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			callback.exceptionOccurred(we);
			ret = false;
		}
		return ret;
	}

	/**
	 * Finds each cached record named by removed (fb4 mapped to a list of pg values) and removes
	 * those records from the cache for serialNum. They are indexed under the same keys addCAGToMap
	 * uses. Names not found in the cache are logged and skipped. Returns the removed records, or
	 * the empty array if a WBEMException occurs before they are gathered.
	 */
	public static ExternalChassisArrayGroup[] removeExternalCAGFromCache(HashMap<Integer, List<Integer>> removed, String serialNum) {
		ExternalChassisArrayGroup[] ret = new ExternalChassisArrayGroup[0];
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		try {
			List<ExternalChassisArrayGroup> removedEcags = new ArrayList<ExternalChassisArrayGroup>();
			HashMap<String, List<ExternalChassisArrayGroup>> ecagMap = new HashMap<String, List<ExternalChassisArrayGroup>>();
			Set<Integer> keys = removed.keySet();
			for (Integer key : keys) {
				List<Integer> removedList = removed.get(key);
				if (removedList != null) {
					logger.info("Processing " + removedList.size() + " External CAGS with FB4: " + key + ", for removal");
					for (Integer ecagPG : removedList) {
						ExternalChassisArrayGroup cached = find(key, Integer.valueOf(makeArrayGroup(key.intValue(), ecagPG.intValue(), -1)),
								RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), false);
						if (null != cached) {
							addCAGToMap(ecagMap, cached);
							removedEcags.add(cached);
						} else {
							logger.info("ExternalChassisArrayGroup(" + key + ", " + makeArrayGroup(key.intValue(), ecagPG.intValue(), -1)
									+ ") was removed but it is not in cache");
						}
					}
				}
			}
			ret = removedEcags.toArray(new ExternalChassisArrayGroup[removedEcags.size()]);
			CacheLib.removeDataFromCache(ecagMap, ret, clz, serialNum);
			logger.info("Done removing ExternalChassisArrayGroup");

		} catch (WBEMException we) {
			logger.log(Level.SEVERE, "Exception trying to get new PGInfo on " + serialNum, we);
		}
		return ret;
	}

	/**
	 * Appends one entry to each of the six path lists for every non-null path, so the lists grow
	 * together and index i in each list describes the same path. LUN and port id are stored as
	 * decimal text, and the WWN goes through ProviderLibs.getHexString. Because it appends, the
	 * lists it fills should start empty.
	 */
	private static void setExternalDeviceNum(ExternalChassisArrayGroup ecag, Robj_interface_EXDExternalLogicalPath[] paths) {

		for (Robj_interface_EXDExternalLogicalPath tPath : paths) {
			Robj_interface_EXDExternalLogicalPathEx path = (Robj_interface_EXDExternalLogicalPathEx) tPath;
			if (path != null) {
				String extLUN = Integer.toString(path.getExtLUN());
				String extWWN = ProviderLibs.getHexString(path.getExtWWN());
				String extPortID = Integer.toString(path.getExtPortID());
				ecag.extLuns.add(extLUN);
				ecag.extWWNs.add(extWWN);
				ecag.extPortIDs.add(extPortID);
				ecag.extQDepths.add(Short.valueOf(path.getQdepth()));
				ecag.extIOTimeOuts.add(Short.valueOf(path.getIoTov()));
				ecag.extPathWatches.add(Short.valueOf(path.getPathWatch()));
			}
		}
	}

	/**
	 * Six parallel per-path lists, kept the same length by setExternalDeviceNum and copyECAG. They
	 * are final, so they are cleared and refilled rather than replaced.
	 */
	private final ArrayList<String> extLuns;

	private final ArrayList<String> extWWNs;

	private final ArrayList<String> extPortIDs;

	private final ArrayList<Short> extQDepths;

	private final ArrayList<Short> extIOTimeOuts;

	private final ArrayList<Short> extPathWatches;

	/**
	 * This field and the external fields below it are filled by processInfoDetail. They stay null,
	 * zero or -1 when only key fields were loaded.
	 */
	private String exStorageName;

	private String exSerialNum;

	private String exDeviceID;

	private String exStorageVolumeName;

	private String exVendor;

	/**
	 * Set to UINT16_TWO by the constructor and setDataOrg; copyECAG copies it from another record.
	 */
	private UnsignedInteger16 mDataOrg;

	private int optionFlag;

	private int extID;

	private String extDeviceID2;

	private short extPathMode;

	private byte altPathBmp;

	private int exg;

	private short lBMode;

	private int pathGrpNum;

	/**
	 * Filled from the same getVendor value as exVendor, but not part of equals or hashCode.
	 */
	private String extVendor;

	/**
	 * A record is valid only if the superclass check passed and fb4 is at least 65;
	 * processInfoDetail drops records that are not valid. Every external field starts at -1, null
	 * or zero, and a record built for an object path keeps those values.
	 */
	private ExternalChassisArrayGroup(final String serialNum, final int fb4, final int pg) {

		super(serialNum, fb4, pg);
		if ((true == valid) && (fb4 >= 65)) {
			valid = true;
		} else {
			valid = false;
		}

		extLuns = new ArrayList<String>();
		extWWNs = new ArrayList<String>();
		extPortIDs = new ArrayList<String>();
		extQDepths = new ArrayList<Short>();
		extIOTimeOuts = new ArrayList<Short>();
		extPathWatches = new ArrayList<Short>();
		extID = -1;
		extDeviceID2 = null;
		extPathMode = -1;
		altPathBmp = -1;
		exg = -1;
		lBMode = -1;
		pathGrpNum = -1;
		extVendor = null;
		mDataOrg = ProviderConstants.UINT16_TWO;
		exStorageName = null;
		exSerialNum = null;
		exDeviceID = null;
		exStorageVolumeName = null;
		exVendor = null;
		optionFlag = 0;

	}

	/**
	 * Snapshot constructor that modifyECAGInCache uses to keep a record's state before the cached
	 * record is overwritten.
	 */
	private ExternalChassisArrayGroup(ExternalChassisArrayGroup cachedECAG) {
		this(cachedECAG.getSerialNumber(), cachedECAG.getFb4(), cachedECAG.getPg());
		copyECAG(cachedECAG);
	}

	/**
	 * Makes this record hold the values of other: superclass fields through copyCAG, then each
	 * list and field. This record's own lists never end up aliasing the lists of other.
	 */
	private void copyECAG(ExternalChassisArrayGroup other) {
		copyCAG(other);
		// replace, not append to, the path lists
		extLuns.clear();
		extWWNs.clear();
		extPortIDs.clear();
		extQDepths.clear();
		extIOTimeOuts.clear();
		extPathWatches.clear();
		String otherExtLuns[] = other.getExternalDeviceNumber();
		for (String extLun : otherExtLuns) {
			extLuns.add(new String(extLun));
		}
		String otherExtWWNs[] = other.getExternalTargetPortWWN();
		for (String extWwn : otherExtWWNs) {
			extWWNs.add(new String(extWwn));
		}
		String otherExtPortIDs[] = other.getExternalPortID();
		for (String portID : otherExtPortIDs) {
			extPortIDs.add(new String(portID));
		}

		ArrayList<Short> qDepths = other.getQDepths();
		for (Short qDepth : qDepths) {
			extQDepths.add(Short.valueOf(qDepth.shortValue()));
		}
		ArrayList<Short> timeOuts = other.getExtIOTimeOuts();
		for (Short timeOut : timeOuts) {
			extIOTimeOuts.add(Short.valueOf(timeOut.shortValue()));
		}
		ArrayList<Short> pathWatches = other.getPathWatches();
		for (Short pathWatch : pathWatches) {
			extPathWatches.add(Short.valueOf(pathWatch.shortValue()));
		}
		extID = other.getExtID();
		String otherDevID2 = other.getDeviceID2();
		extDeviceID2 = (null != otherDevID2) ? new String(otherDevID2) : null;
		extPathMode = other.getPathMode();

		// Needs a non-null getDataOrg on other, which the constructor and setDataOrg always
		// provide.
		mDataOrg = new UnsignedInteger16(other.getDataOrg().intValue());
		exStorageName = (null != other.getExternalStorageName()) ? new String(other.getExternalStorageName()) : null;
		exSerialNum = (null != other.exSerialNum) ? new String(other.exSerialNum) : null;
		exDeviceID = (null != other.getExternalDeviceID()) ? new String(other.getExternalDeviceID()) : null;
		exStorageVolumeName = (null != other.getExternalStorageVolumeName()) ? new String(other.getExternalStorageVolumeName()) : null;
		exVendor = (null != other.getExternalVendor()) ? new String(other.getExternalVendor()) : null;
		optionFlag = other.getOptionFlag();

		altPathBmp = other.getAltPathBmp();
		exg = other.getExg();
		lBMode = other.getlBMode();
		pathGrpNum = other.getPathGrpNum();
		extVendor = other.getExtVendor();
	}

	/**
	 * Two records are equal only when they are the same class, have equal superclass fields and
	 * equal path lists in order, and match on the external text fields, extID, extPathMode,
	 * mDataOrg and optionFlag. altPathBmp, exg, lBMode, pathGrpNum and extVendor are not compared.
	 * modifyECAGInCache relies on this method to decide whether a cached record changed.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ExternalChassisArrayGroup other = (ExternalChassisArrayGroup) obj;
		if (exDeviceID == null) {
			if (other.exDeviceID != null) {
				return false;
			}
		} else if (!exDeviceID.equals(other.exDeviceID)) {
			return false;
		}
		if (exSerialNum == null) {
			if (other.exSerialNum != null) {
				return false;
			}
		} else if (!exSerialNum.equals(other.exSerialNum)) {
			return false;
		}
		if (exStorageName == null) {
			if (other.exStorageName != null) {
				return false;
			}
		} else if (!exStorageName.equals(other.exStorageName)) {
			return false;
		}
		if (exStorageVolumeName == null) {
			if (other.exStorageVolumeName != null) {
				return false;
			}
		} else if (!exStorageVolumeName.equals(other.exStorageVolumeName)) {
			return false;
		}
		if (exVendor == null) {
			if (other.exVendor != null) {
				return false;
			}
		} else if (!exVendor.equals(other.exVendor)) {
			return false;
		}
		if (extDeviceID2 == null) {
			if (other.extDeviceID2 != null) {
				return false;
			}
		} else if (!extDeviceID2.equals(other.extDeviceID2)) {
			return false;
		}
		if (extID != other.extID) {
			return false;
		}
		if (extIOTimeOuts == null) {
			if (other.extIOTimeOuts != null) {
				return false;
			}
		} else if (!extIOTimeOuts.equals(other.extIOTimeOuts)) {
			return false;
		}
		if (extLuns == null) {
			if (other.extLuns != null) {
				return false;
			}
		} else if (!extLuns.equals(other.extLuns)) {
			return false;
		}
		if (extPathMode != other.extPathMode) {
			return false;
		}
		if (extPathWatches == null) {
			if (other.extPathWatches != null) {
				return false;
			}
		} else if (!extPathWatches.equals(other.extPathWatches)) {
			return false;
		}
		if (extPortIDs == null) {
			if (other.extPortIDs != null) {
				return false;
			}
		} else if (!extPortIDs.equals(other.extPortIDs)) {
			return false;
		}
		if (extQDepths == null) {
			if (other.extQDepths != null) {
				return false;
			}
		} else if (!extQDepths.equals(other.extQDepths)) {
			return false;
		}
		if (extWWNs == null) {
			if (other.extWWNs != null) {
				return false;
			}
		} else if (!extWWNs.equals(other.extWWNs)) {
			return false;
		}
		if (mDataOrg == null) {
			if (other.mDataOrg != null) {
				return false;
			}
		} else if (!mDataOrg.equals(other.mDataOrg)) {
			return false;
		}
		if (optionFlag != other.optionFlag) {
			return false;
		}
		return true;
	}

	public byte getAltPathBmp() {
		return altPathBmp;
	}

	public UnsignedInteger16 getDataOrg() {
		return mDataOrg;
	}

	public String getDeviceID2() {
		return extDeviceID2;
	}

	public int getExg() {
		return exg;
	}

	public String getExternalDeviceID() {
		return exDeviceID;
	}

	/**
	 * Returns a new array on each call, so changes to it leave the record untouched.
	 */
	public String[] getExternalDeviceNumber() {
		return extLuns.toArray(new String[extLuns.size()]);
	}

	private String[] getExternalPortID() {
		return extPortIDs.toArray(new String[extPortIDs.size()]);
	}

	public String getExternalStorageName() {
		return exStorageName;
	}

	/**
	 * Returns the same field as getExternalStorageName, filled from the product value of the
	 * external volume entry.
	 */
	public String getExternalStorageProductName() {
		return exStorageName;
	}

	public String getExternalStorageSerialNumber() {
		return exSerialNum;
	}

	public String getExternalStorageVolumeName() {
		return exStorageVolumeName;
	}

	public String[] getExternalTargetPortWWN() {
		return extWWNs.toArray(new String[extWWNs.size()]);
	}

	public String getExternalVendor() {
		return exVendor;
	}

	public int getExtID() {
		return extID;
	}

	/**
	 * Returns the internal list, not a copy, so changes made by a caller alter this record and its
	 * equality; getPathWatches and getQDepths behave the same way.
	 */
	public ArrayList<Short> getExtIOTimeOuts() {
		return extIOTimeOuts;
	}

	public String getExtVendor() {
		return extVendor;
	}

	/**
	 * Widens each Short into an UnsignedInteger32 in list order, so 30 becomes 30. A negative
	 * value is out of range for that type, and its constructor throws NumberFormatException.
	 */
	public UnsignedInteger32[] getIOTimeOutsAsArray() {
		int size = extIOTimeOuts.size();
		UnsignedInteger32 ret[] = new UnsignedInteger32[size];
		for (int x = 0; x < size; x++) {
			Short iot = extIOTimeOuts.get(x);
			ret[x] = new UnsignedInteger32(iot.shortValue());
		}
		return ret;
	}

	public short getlBMode() {
		return lBMode;
	}

	public int getOptionFlag() {
		return optionFlag;
	}

	public int getPathGrpNum() {
		return pathGrpNum;
	}

	public short getPathMode() {
		return extPathMode;
	}

	public ArrayList<Short> getPathWatches() {
		return extPathWatches;
	}

	public ArrayList<Short> getQDepths() {
		return extQDepths;
	}

	/**
	 * Same conversion and range rule as getIOTimeOutsAsArray, applied to the queue depths.
	 */
	public UnsignedInteger32[] getQDepthsAsArray() {
		int size = extQDepths.size();
		UnsignedInteger32 qDepths[] = new UnsignedInteger32[size];
		for (int x = 0; x < size; x++) {
			Short qd = extQDepths.get(x);
			qDepths[x] = new UnsignedInteger32(qd.shortValue());
		}
		return qDepths;
	}

	/**
	 * Builds a one-element array of the class name, a dot and getChassisArrayID(). For class name
	 * "Vol", the element is "Vol." followed by that id.
	 */
	public String[] getSVDeviceIDs(final String pClassName) {
		StringBuffer buf = new StringBuffer(pClassName);
		buf.append(".");
		buf.append(getChassisArrayID());
		String ret[] = { buf.toString() };
		return ret;
	}

	/**
	 * Mixes in the same fields that equals compares, multiplying by 31 at each step, so equal
	 * records give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exDeviceID == null) ? 0 : exDeviceID.hashCode());
		result = prime * result + ((exSerialNum == null) ? 0 : exSerialNum.hashCode());
		result = prime * result + ((exStorageName == null) ? 0 : exStorageName.hashCode());
		result = prime * result + ((exStorageVolumeName == null) ? 0 : exStorageVolumeName.hashCode());
		result = prime * result + ((exVendor == null) ? 0 : exVendor.hashCode());
		result = prime * result + ((extDeviceID2 == null) ? 0 : extDeviceID2.hashCode());
		result = prime * result + extID;
		result = prime * result + ((extIOTimeOuts == null) ? 0 : extIOTimeOuts.hashCode());
		result = prime * result + ((extLuns == null) ? 0 : extLuns.hashCode());
		result = prime * result + extPathMode;
		result = prime * result + ((extPathWatches == null) ? 0 : extPathWatches.hashCode());
		result = prime * result + ((extPortIDs == null) ? 0 : extPortIDs.hashCode());
		result = prime * result + ((extQDepths == null) ? 0 : extQDepths.hashCode());
		result = prime * result + ((extWWNs == null) ? 0 : extWWNs.hashCode());
		result = prime * result + ((mDataOrg == null) ? 0 : mDataOrg.hashCode());
		result = prime * result + optionFlag;
		return result;
	}

	/*
	 * Sets the block size from the emulation type of the parity group; raw devices get 1, others 512.
	 * 
	 * @param theVal
	 * 
	 * @throws WBEMException
	 */
	private void setBlockSize(PGInfo theVal) throws WBEMException {

		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		try {

			// The base emulation type is first mapped to an emulation name, and that name to a
			// flag. Flags 1 or 2 give block size 1 and flag 3 gives 512. Example: a base type
			// whose name maps to flag 3 ends with blockSize 512.
			Hashtable<Integer, String> emulationID = ProviderLibs.getSupportedEmulation(false);
			String emulation = emulationID.get(Integer.valueOf(theVal.getBaseEmulationType()));
			Hashtable<String, Integer> emulationType = ProviderLibs.getEmulationType();
			Integer volumeFlag = emulationType.get(emulation);
			// A missing name or flag becomes -1 and falls to the default branch, which logs both
			// tables and uses 512.
			int flag = (volumeFlag == null) ? -1 : volumeFlag.intValue();
			switch (flag) {
			case 1:
			case 2:

				blockSize = ProviderConstants.UINT64_ONE;
				break;

			case 3:

				blockSize = ProviderConstants.UINT64_512;
				break;

			default:
				logger.severe(new StringBuilder().append("Unable to get emulation type for PGInfo:").append(theVal.getFB4()).append(".")
						.append(theVal.getPG()).append(" with baseEmultionType: ").append(theVal.getBaseEmulationType()).append("(")
						.append(emulation).append(")").append(", Emulationtype: ").append(emulationType).append(" defaulting to 512 block size.")
						.toString());
				blockSize = ProviderConstants.UINT64_512;
				break;
			}

		} catch (RemoteException re) {
			blockSize = ProviderConstants.UINT64_512;
			logger.log(Level.SEVERE, "RemoteException getting Emulationtype: " + re, re);
		} catch (GetRmiException gre) {
			blockSize = ProviderConstants.UINT64_512;
			logger.log(Level.SEVERE, "GetRmiException getting Emulationtype: " + gre.getErrMsgEn(), gre);
		}
	}

	/**
	 * Resets mDataOrg to the same constant the constructor sets.
	 */
	public void setDataOrg() {

		this.mDataOrg = ProviderConstants.UINT16_TWO;
	}

	/**
	 * Lists only this class's own fields; superclass state is left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExternalChassisArrayGroup [altPathBmp=");
		builder.append(altPathBmp);
		builder.append(", exg=");
		builder.append(exg);
		builder.append(", lBMode=");
		builder.append(lBMode);
		builder.append(", pathGrpNum=");
		builder.append(pathGrpNum);
		builder.append(", extVendor=");
		builder.append(extVendor);
		builder.append(", extLuns=");
		builder.append(extLuns);
		builder.append(", extWWNs=");
		builder.append(extWWNs);
		builder.append(", extPortIDs=");
		builder.append(extPortIDs);
		builder.append(", extQDepths=");
		builder.append(extQDepths);
		builder.append(", extIOTimeOuts=");
		builder.append(extIOTimeOuts);
		builder.append(", extPathWatches=");
		builder.append(extPathWatches);
		builder.append(", exStorageName=");
		builder.append(exStorageName);
		builder.append(", exSerialNum=");
		builder.append(exSerialNum);
		builder.append(", exDeviceID=");
		builder.append(exDeviceID);
		builder.append(", exStorageVolumeName=");
		builder.append(exStorageVolumeName);
		builder.append(", exVendor=");
		builder.append(exVendor);
		builder.append(", mDataOrg=");
		builder.append(mDataOrg);
		builder.append(", optionFlag=");
		builder.append(optionFlag);
		builder.append(", extID=");
		builder.append(extID);
		builder.append(", extDeviceID2=");
		builder.append(extDeviceID2);
		builder.append(", extPathMode=");
		builder.append(extPathMode);
		builder.append("]");
		return builder.toString();
	}

}
