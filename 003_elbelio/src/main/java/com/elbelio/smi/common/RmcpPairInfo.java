/*
 * Collects remote-copy pair records for one storage array, keeps them in a per-array cache and
 * answers lookups by device number. A fetch starts in prepare4RmcpCall, which reads LDEV details
 * and drops volumes that cannot be in a pair. It then runs a TC caller and a HUR caller on a
 * two-thread pool and polls every five seconds until both report done. The TC caller sends the
 * LDEVs in chunks of 4096 and hands each returned summary to a queued worker, while the HUR caller
 * makes one request; both push every pair with nonzero status into one shared IteratorCallback.
 * cache fills the cache once, get and find read it (falling back to a live fetch), and
 * checkCachedPairs diffs it against a fresh fetch, all of it searched in compareTo order.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJSetGettingParamLDEV;
import lanvivan.common.Robj_interface_RJiHURget1PairSummaryInfo;
import lanvivan.common.Robj_interface_RJiHURgetPairsInfo_IN;
import lanvivan.common.Robj_interface_RJiHURgetPairsInfo_OUT;
import lanvivan.common.Robj_interface_RJiInputHurPairParam;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiRMCPget1PairSummary;
import lanvivan.common.Robj_interface_RJiRMCPget1PairSummaryEx;
import lanvivan.common.Robj_interface_RJiRMCPgetHorcPairLU;
import lanvivan.common.Robj_interface_RJiRMCPgetPair;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Each instance is one pair seen from its P-Vol device number dn, with targetDN naming the other
 * side; fields the source summary does not report keep the -1 or empty-string defaults set by the
 * base constructor.
 */
public class RmcpPairInfo extends AbstractBaseCommonObject implements Comparable<RmcpPairInfo> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * ALL asks prepare4RmcpCall for both kinds; RMIApiCallThread and checkCachedPairs accept only
	 * TC or HUR.
	 */
	public enum PairCheckType {ALL, TC, HUR};
	
	/**
	 * Runs one TC or HUR fetch on the executor and reports any failure to the shared callback as a
	 * WBEMException, since an exception thrown from run would reach no caller.
	 */
	private static class RMIApiCallThread implements Runnable {
		private final String serialNum;
		private final IteratorCallback<RmcpPairInfo> callerIter;
		private final Robj_interface_RJiLDEVInfoDetail2[] ldevs;
		/**
		 * Set in the finally of run, so the five-second poll in prepare4RmcpCall sees the thread
		 * finish on success and on failure alike.
		 */
		private boolean done;
		private final PairCheckType type;
		
		public RMIApiCallThread(final String serialNum, final IteratorCallback<RmcpPairInfo> callback, final Robj_interface_RJiLDEVInfoDetail2[] ldevs, final PairCheckType type) {
			this.serialNum = serialNum;
			this.callerIter = callback;
			this.ldevs = ldevs;
			this.type = type;
			done = false;
		}

		public boolean isDone() {
			return done;
		}

		@Override
		public void run() {
			try {
				Thread t = Thread.currentThread();
				// The thread name tells the two callers apart in the exit log line written in the
				// finally block.
				if(type == PairCheckType.TC) {
					t.setName("RMCP Caller");
					callGetRmcpPair(serialNum, callerIter, ldevs);
				} else if(type == PairCheckType.HUR) {
					t.setName("HUR Caller");
					callGetHURPair(serialNum, callerIter, ldevs);
				} else {
					// ALL is rejected here; prepare4RmcpCall splits ALL into one TC and one HUR
					// instance.
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "PairCheckType must be TC or HUR");
				}
			} catch(WBEMException we) {
				cacheLogger.log(Level.SEVERE, "Exception calling RMCP API", we);
				callerIter.exceptionOccurred(we);
			} catch(Throwable t) {
				cacheLogger.log(Level.SEVERE, "Error calling RMCP API", t);
				// Non-WBEM errors, including runtime exceptions from the RMI objects, are wrapped
				// with CIM_ERR_FAILED so the callback only ever receives a WBEMException.
				callerIter.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t));
			} finally {
				done = true;
				cacheLogger.log(Level.INFO, "{0} thread exiting", Thread.currentThread().getName());
			}
		} 
	}
	
	/**
	 * Converts one TC pair summary into an RmcpPairInfo on the ProcessTask pool; all workers of
	 * one chunk share that chunk's Wait4ProcessTasks, which counts finished workers and carries
	 * the stop flag.
	 */
	private static class TrueCopyWorkerThread implements Task {
		private final Robj_interface_RJiRMCPget1PairSummary mPairSummary;
		private final Wait4ProcessTasks mTask;
		private final String mSerialNum;
		private final IteratorCallback<RmcpPairInfo> mIter;

		public TrueCopyWorkerThread(final Wait4ProcessTasks task, final Robj_interface_RJiRMCPget1PairSummary pInfo, final IteratorCallback<RmcpPairInfo> callerIter, final String serialNum) {
			super();
			this.mTask = task;
			this.mPairSummary = pInfo;
			this.mSerialNum = serialNum;
			this.mIter = callerIter;
		}

		@Override
		public void doTask() {
			try {
				// Workers run after a failure in the same chunk see shouldStop and skip the
				// conversion; summaries with pair status 0 are also skipped, the same rule the HUR
				// path applies.
				if(!mTask.shouldStop() && 0 != mPairSummary.getPairStatus()) {
					mIter.returnItem(new RmcpPairInfo(mSerialNum, mPairSummary));
				}
			} catch(WBEMException we) {
				mLogger.log(Level.SEVERE, "", we);
				// Raising the stop flag makes the remaining workers of this chunk do nothing but
				// count themselves.
				mTask.setStop(true);
				mIter.exceptionOccurred(we);
			} finally {
				// Counted in finally so the chunk's count reaches its total even when conversion
				// fails or is skipped.
				mTask.taskProcessed();
			}
		}
	}
	/**
	 * Bit index within pairType that marks the secondary volume; as a value in the TC summary type
	 * it is 2.
	 */
	private static final int VOLUME_TYPE_BIT = 1;

	/**
	 * Two threads, so the TC and HUR callers of one prepare4RmcpCall can run at once; callers from
	 * further concurrent calls queue behind them.
	 */
	private final static ExecutorService executor = Executors.newFixedThreadPool(2, new DaemonThreadFactory());
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
	/**
	 * Set around cache and accessed only through the two synchronized static methods, which share
	 * the class lock.
	 */
	private static boolean processing;
	/**
	 * Cache key under which the pair array is stored and looked up.
	 */
	private static Class<RmcpPairInfo[]> clz = RmcpPairInfo[].class;

	/**
	 * Builds the cache for one array from a full ALL fetch; the null LDEV list makes
	 * getLDEVIndexes read every LDEV index. When the cache already holds the class it only logs.
	 * Any failure is logged and swallowed, so a caller has to check isCached afterwards, as
	 * checkCachedPairs does.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		String serialNum = rmiMapping.getSerialNumber();
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if(cache.isCached(clz)) {
			mLogger.severe("RmcpPairInfo is already cached!");
		} else {
			try {
				// processing stays true until the finally block, whatever the outcome.
				setProcessing(true);
				ClosableAddableIteratorCB<RmcpPairInfo> callback = new ClosableAddableIteratorCB<RmcpPairInfo>();
				// Returns only after both callers have finished (or shutdown began) and
				// callback.done() has run, so the loop below reads a list to which nothing more is
				// being added by finished callers.
				prepare4RmcpCall(callback, serialNum, null, PairCheckType.ALL);
				List<RmcpPairInfo> rmcps = new ArrayList<RmcpPairInfo>();
				CloseableAddableIterator<RmcpPairInfo> rmcpIter = callback.getWrappedCloseableAddableIter();
				while(rmcpIter.hasNext()) {
					RmcpPairInfo rmcp = rmcpIter.next();
					rmcps.add(rmcp);
				}
				// The whole list is added in one call under clz and this serial number.
				CacheLib.addDataToCache(Collections.emptyMap(), rmcps, clz, serialNum);
			} 
			catch(Throwable t) {
				mLogger.log(Level.SEVERE, "Unexpected exception in Rmcp thread", t);
			} finally {
				setProcessing(false);
			}
		}
	}

	
	/**
	 * One HUR request covers every LDEV passed in, with no chunking; results are filtered on pair
	 * status and pushed to callerIter in the order returned.
	 */
	private static void callGetHURPair(final String serialNum, final IteratorCallback<RmcpPairInfo> callerIter, final Robj_interface_RJiLDEVInfoDetail2[] ldevs) throws RemoteException, GetRmiException, WBEMException, SANRmiException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

		long start = System.currentTimeMillis();

		cacheLogger.finer("Calling RMIObj.createObj for IN class");
		/* class ids of the HUR pairs-info IN object and its parameter object */
		Robj_interface_RJiHURgetPairsInfo_IN in = (Robj_interface_RJiHURgetPairsInfo_IN) rmiObj.createObj(117769473);
		cacheLogger.finer("Calling RMIObj.createObj for parameter");
		Robj_interface_RJiInputHurPairParam param = (Robj_interface_RJiInputHurPairParam) rmiObj.createObj(100729010);
		// The PP value, volume-type filter and status filter are the same for every request; only
		// the LDEV list changes.
		param.setPP((short) 1);
		param.setLDEVs((Robj_interface_RJiLDEVIndex[]) (Object) ldevs);
		param.setFilterVolType((short) -1);
		param.setFilterStatus((short) 511);
		in.setHurPairParamIn(param);
		
		cacheLogger.finer("Calling RMIObj.getCmnData for HUR Out object");
		Robj_interface_RJiHURgetPairsInfo_OUT result = (Robj_interface_RJiHURgetPairsInfo_OUT) rmiObj.getCmnData(in);
		List<Robj_interface_RJiHURget1PairSummaryInfo> pairsInfo = result.getDataObject().getPairInfo();
		cacheLogger.log(Level.INFO, "Got {0} HUR Data", pairsInfo.size());
		if(pairsInfo.size() > 0) {
			for(int idx=0; idx < pairsInfo.size(); idx++) {
				Robj_interface_RJiHURget1PairSummaryInfo mPairSummary = pairsInfo.get(idx);
				// Status 0 entries are dropped, the same rule TrueCopyWorkerThread applies to TC
				// summaries.
				if(0 != mPairSummary.getPairStatus()) {
					callerIter.returnItem(new RmcpPairInfo(serialNum, mPairSummary));
				}
			}
		}
		mLogger.log(Level.INFO, "callGetHurPair({0}) took {1} millis.", new Object[] {ldevs.length, System.currentTimeMillis() - start});
	}

	/**
	 * Sends the LDEV list in chunks of at most 4096, one getRmcpPair call per chunk. For 10000
	 * LDEVs numCalls is 2, remainder 1808 and totalCalls 3: chunks start at 0, 4096 and 8192, the
	 * last holding 1808. For exactly 4096 there is one call and no remainder call; an empty array
	 * makes no call.
	 */
	private static void callGetRmcpPair(final String serialNum, final IteratorCallback<RmcpPairInfo> callerIter, final Robj_interface_RJiLDEVInfoDetail2[] indexesLDEV) throws RemoteException, GetRmiException, WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		long start = System.currentTimeMillis();
		mLogger.log(Level.INFO, "entering callGetRmcpPair({0})", indexesLDEV.length);
		int MAX_ARRAY_SIZE = 4096;
		int numCalls = indexesLDEV.length / MAX_ARRAY_SIZE;
		int remainder = indexesLDEV.length % MAX_ARRAY_SIZE;
		int totalCalls = numCalls + (remainder > 0 ? 1 : 0);

		mLogger.log(Level.INFO, "Calling getRmcpPair: {0} times", totalCalls);
		int x = 0;
		// With fewer than 4096 LDEVs numCalls is 0, so the first and only array is sized to the
		// remainder; 100 LDEVs give one call with 100 entries.
		int size = (numCalls > 0 ? MAX_ARRAY_SIZE : remainder);
		Robj_interface_RJiLDEVIndex[] callParam = new Robj_interface_RJiLDEVIndex[size];
		int numElements2Copy = size;
		List<Wait4ProcessTasks> tasks = new ArrayList<Wait4ProcessTasks>(totalCalls);
		for(x = 0; x < totalCalls; x++) {
			// Only the last call of a list with at least one full chunk needs the shorter
			// remainder array; x != 0 keeps the under-4096 case, where numCalls is 0, from
			// reallocating on its first pass.
			if(x != 0 && x == numCalls) {
				callParam = new Robj_interface_RJiLDEVIndex[remainder];
				numElements2Copy = remainder;
			}
			// The source offset is 4096 times the chunk number, so chunk 2 copies from index 8192.
			System.arraycopy(indexesLDEV, MAX_ARRAY_SIZE * x, callParam, 0, numElements2Copy);
			mLogger.info("Calling getRmcpPair with "+callParam.length+" items");
			Robj_interface_RJiRMCPgetPair rmcpPair = rmiObj.getRmcpPair(1, callParam);
			Robj_interface_RJiRMCPget1PairSummary[] pairSummaries = rmcpPair.get_PairSummary();
			mLogger.log(Level.FINEST, "get_PairSummary() returned: {0}", pairSummaries.length);
			
			// One tracker per chunk, sized to that chunk's summary count, so a stop raised by one
			// worker affects only its own chunk.
			Wait4ProcessTasks task = new Wait4ProcessTasks(pairSummaries.length);
			tasks.add(task);
			for(Robj_interface_RJiRMCPget1PairSummary pairSummary : pairSummaries) {
				TrueCopyWorkerThread worker = new TrueCopyWorkerThread(task, pairSummary, callerIter, serialNum); 
				// Workers run on the ProcessTask pool while this loop goes on to the next RMI
				// call.
				ProcessTask.addTask(worker);
			}
			
		}
		mLogger.log(Level.INFO, "{0} RMI calls made, waiting for tasks to complete.", tasks.size());
		// processingDone is called on each chunk's tracker only after every RMI call has been
		// made.
		for(Wait4ProcessTasks task : tasks) {
			task.processingDone();
		}
		mLogger.log(Level.INFO, "callGetRmcp({0}) took {1} millis.", new Object[] {indexesLDEV.length, System.currentTimeMillis() - start});
	}
	
	/**
	 * Compare the cached pairs with the pairs retrieved from the back end, update
	 * the cache and fill the added, modified and removed lists.
	 * @param rmiObj
	 * @param type
	 * @param lDEVIndexes2Get
	 * @param added 
	 * @param modified 
	 * @param removed
	 * @throws WBEMException 
	 */
	public static void checkCachedPairs(final RMIObjectCache rmiObj, final PairCheckType type, final Robj_interface_RJiLDEVIndex[] lDEVIndexes2Get, final List<RmcpPairInfo> added, final List<RmcpPairInfo> modified, final List<RmcpPairInfo> removed) throws WBEMException {
		// Only TC or HUR is accepted, because the loop below skips cached pairs of the other kind
		// and with ALL would skip none.
		if(type != PairCheckType.TC && type != PairCheckType.HUR) {
			throw new WBEMException("PairCheckType must be TC or HUR");
		}
		try {
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if(cache.isCached(clz)) {
				// Reads the whole cache (dn -1) into a list and sorts it by compareTo so it can be
				// matched against the sorted back-end list.
				CommonClassAsList<RmcpPairInfo> callback = new CommonClassAsList<RmcpPairInfo>();
				get(rmiObj, callback, -1);

				LinkedList<RmcpPairInfo> cachedList = callback.getReturnValue();
				Collections.sort(cachedList);

				callback = new CommonClassAsList<RmcpPairInfo>();
				// Fetches fresh pairs for lDEVIndexes2Get only (all LDEVs when null) and of the
				// requested type only.
				getUncached(rmiObj, callback, lDEVIndexes2Get, type);

				LinkedList<RmcpPairInfo> backEndList = callback.getReturnValue();
				callback = null;
				Collections.sort(backEndList);

				RmcpPairInfo cachedPairInfo;
				// poll drains cachedList; each cached pair either matches a back-end pair, which
				// is then taken out of backEndList, or stays unmatched.
				while(null != (cachedPairInfo = cachedList.poll())) {
					if(type == PairCheckType.TC && cachedPairInfo.isHURPair()
							|| (type == PairCheckType.HUR && cachedPairInfo.isTrueCopyPair())) {
						/* Skip cached pairs of the other type */
						continue;
					}

					// Matching uses compareTo (dn, pairSN ignoring case, targetDN), while the
					// change test below uses equals over all fields, so a matched pair can still
					// count as modified.
					int idx = Collections.binarySearch(backEndList, cachedPairInfo);
					if(idx > -1) {
						RmcpPairInfo backEndPairInfo = backEndList.remove(idx);
						if(!backEndPairInfo.equals(cachedPairInfo)) {
							// modified receives a snapshot of the old values; the cached object
							// itself is then overwritten in place, so the cache holds the new
							// state without being re-added.
							modified.add(new RmcpPairInfo(cachedPairInfo));
							cachedPairInfo.copy(backEndPairInfo);
						}
					} else {
						// Unmatched cached pairs are reported as removed only when a specific LDEV
						// list was given.
						if(null != lDEVIndexes2Get) {
							removed.add(cachedPairInfo);
						}
					}
				}
				// Whatever is left in backEndList had no cached counterpart, so it is new: added
				// to the cache and reported in added.
				if(!backEndList.isEmpty()) {
					cache.addCacheObject(clz, backEndList);
					added.addAll(backEndList);
				}
				if(!removed.isEmpty()) {
					// Removed pairs leave the cache through CacheLib, keyed by this array's serial
					// number.
					CacheLib.removeDataFromCache(Collections.emptyMap(), (RmcpPairInfo[])removed.toArray(new RmcpPairInfo[removed.size()]), clz, rmiObj.getSMISMappingContainer().getSerialNumber());
				}
			} else {
				// First use for this array: cache builds the full list, and if the build succeeded
				// every pair in it is reported as added.
				cache(rmiObj.getSMISMappingContainer());
				if(cache.isCached(clz)) {
					CommonClassAsList<RmcpPairInfo> cached = new CommonClassAsList<RmcpPairInfo>();
					get(rmiObj, cached, -1);
					added.addAll(cached.getReturnValue());
				}
			}
		} catch (WBEMException e) {
			// Errors are logged, not rethrown; the three lists may be partly filled.
			mLogger.log(Level.SEVERE, "Exception getting RmcpPairInfo on "+rmiObj.getSMISMappingContainer().getSerialNumber()+" - "+e, e);
		}
	}

	/**
	 * Collects the pairs whose dn equals dnNum through get and returns the handler's result.
	 */
	public static RmcpPairInfo find(final RMIObjectCache rmiObj, final long dnNum) throws WBEMException {
		FindMethodCallbackHandler<RmcpPairInfo> finder = new FindMethodCallbackHandler<RmcpPairInfo>();
		get(rmiObj, finder, dnNum);
		return finder.getReturnValue();
	}
	
	/**
	 * dnNum -1 returns every pair; any other value returns the pairs with that dn. Without a cache
	 * the request goes to the back end for that device, or for all devices. Errors are unwrapped
	 * to the innermost cause and passed to callback instead of thrown, and callback.done() always
	 * runs.
	 */
	public static void get(final RMIObjectCache rmiObj, final IteratorCallback<RmcpPairInfo> callback, final long dnNum) throws WBEMException {
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		try {
			if(!cache.isCached(clz)) {
				mLogger.log(Level.WARNING, "get: RMCPPairInfo is not cached for {0}, this is a serious performance issue", rmiObj.getSMISMappingContainer());
				getUncached(rmiObj, callback, dnNum);
			} else {
				RmcpPairInfo[] rmcps = (RmcpPairInfo[]) cache.getCachedObject(clz);
				mLogger.log(Level.INFO, "Found {0} RmcpPairInfo objects in cache",  rmcps.length);
				if(dnNum > -1) {

					// Sorting puts equal dn values next to each other, so one binary search plus a
					// forward scan finds them all from the hit onward.
					Arrays.sort(rmcps);
					// The probe holds only serial number and dn, with pairSN "" and targetDN -1;
					// binarySearch calls each element's compareTo with the probe as argument, so
					// the probe's -1 target is never compared.
					int index = Arrays.binarySearch(rmcps, new RmcpPairInfo(rmiObj.getSMISMappingContainer().getSerialNumber(), dnNum));
					if(index > -1) {
						boolean done = false;
						// Scans forward from the hit while dn still matches and stops at the first
						// different dn.
						for(int idx = index; idx < rmcps.length && !done; idx++) {
							RmcpPairInfo rmcp = rmcps[idx];
							if(dnNum == rmcp.getDn()) {
								callback.returnItem(rmcp);
							} else {
								done = true;
							}
						}
					} else {
						mLogger.log(Level.INFO, "No RmcpPairInfo matched DN {0}", dnNum);
					}
				} else {
					callback.returnItems(rmcps);
				}
			}
		} catch (Throwable e) {
			// Walks getCause to the innermost exception so the reported message names the root
			// error.
			Throwable t = e;
			while(null != t.getCause()) {
				t = t.getCause();
			}
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			callback.exceptionOccurred(we);
		} finally {
			callback.done();
		}
	}
	
	/**
	 * Unlike get, matches a pair when dnNum is either its dn or its targetDN, so both sides of a
	 * pair are found; it reads the full list and filters it linearly.
	 */
	public static void getAllMatches(final RMIObjectCache rmiObj, final IteratorCallback<RmcpPairInfo> callback, final long dnNum) throws WBEMException {
		try {
			ClosableAddableIteratorCB<RmcpPairInfo> cb = new ClosableAddableIteratorCB<RmcpPairInfo>();
			get(rmiObj, cb, -1);
			CloseableAddableIterator<RmcpPairInfo> rmcps = cb.getWrappedCloseableAddableIter();
			while(rmcps.hasNext()) {
				RmcpPairInfo rmcp = rmcps.next();
				if(rmcp.getDn() == dnNum || rmcp.getTargetDN() == dnNum) {
					callback.returnItem(rmcp);
				}
			}
		} catch (Throwable e) {
			Throwable t = e;
			while(null != t.getCause()) {
				t = t.getCause();
			}
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			callback.exceptionOccurred(we);
		} finally {
			callback.done();
		}
	}

	/**
	 * Looks up details for the given indexes with the parameter object's all-flag set.
	 */
	private static Robj_interface_RJiLDEVInfoDetail2[] getInfoDetails(final String serialNum, final Robj_interface_RJiLDEVIndex[] ldevIdxArray) throws WBEMException, RemoteException, SANRmiException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		Robj_interface_RJSetGettingParamLDEV paramLDEV = (Robj_interface_RJSetGettingParamLDEV) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingLDEV);
		paramLDEV.setBAll(true); // get all
		mLogger.finest("Getting details for: "+ldevIdxArray.length+" LDEVs");
		Robj_interface_RJiLDEVInfoDetail2[] infoDetails = rmiObj.getLDEVInfoDetail2(ldevIdxArray, paramLDEV);
		mLogger.finest("getLDEVInfoDetail2 returned: "+infoDetails.length);
		return infoDetails;
	}
	
	private static Robj_interface_RJiLDEVInfoDetail2[] getLDEVIndexes(final String serialNum, Robj_interface_RJiLDEVIndex[] requestedLDEVs) throws RemoteException, SANRmiException, GetRmiException, WBEMException {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		Robj_interface_RJiLDEVIndex[] ldevIdxArray;
		// A null request means every LDEV index of the array is read first.
		if(requestedLDEVs == null) {
			ldevIdxArray = rmiObj.getLDEVIndex();
		} else {
			ldevIdxArray = requestedLDEVs;
			requestedLDEVs = null;
		}
		return getInfoDetails(serialNum, ldevIdxArray);
	}

	/**
	 * Turns dnNum into a one-element LDEV index array, or leaves it null for -1 so every LDEV is
	 * fetched, then fetches both pair kinds.
	 */
	private static void getUncached(final RMIObjectCache rmiObj, final IteratorCallback<RmcpPairInfo> callback, final long dnNum) throws WBEMException {
		Robj_interface_RJiLDEVIndex[] ldevs = null;
		if(-1 != dnNum) {
			ldevs = new Robj_interface_RJiLDEVIndex[1];
			// The dn string is split into three shorts, applied below as the LDKC, CU and LDEV of
			// the index.
			short[] dkcCUldev = BaseDeviceNumber.getDevIdStringValues(Long.toString(dnNum));
			try {
				ldevs[0] = (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
			} catch (RemoteException | SANRmiException e) {
				Throwable t = e;
				// Only one level of cause is unwrapped here, unlike the loop in get.
				if(null != t.getCause()) {
					t = t.getCause();
				}
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
				callback.exceptionOccurred(we);
				// The error reaches callback and is also thrown to the caller.
				throw we;
			}
			ldevs[0].setSLDKC(dkcCUldev[0]);
			ldevs[0].setSCU(dkcCUldev[1]);
			ldevs[0].setSLDEV(dkcCUldev[2]);
		}
		getUncached(rmiObj, callback, ldevs, PairCheckType.ALL);
	}

	/**
	 * Wraps prepare4RmcpCall so any failure both reaches callback and is thrown as a
	 * WBEMException, and callback.done() runs in every case.
	 */
	private static void getUncached(final RMIObjectCache rmiObj, final IteratorCallback<RmcpPairInfo> callback, final Robj_interface_RJiLDEVIndex[] ldevs, final PairCheckType type) throws WBEMException {
		try {
			prepare4RmcpCall(callback, rmiObj.getSMISMappingContainer().getSerialNumber(), ldevs, type);
		} catch(WBEMException we) {
			callback.exceptionOccurred(we);
			throw we;
		} catch (Throwable e) {
			Throwable t = e;
			if(null != t.getCause()) {
				t = t.getCause();
			}
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			callback.exceptionOccurred(we);
			throw we;
		} finally {
			callback.done();
		}
	}

	/**
	 * Shares the class lock with setProcessing, so a reader sees the latest value set around
	 * cache.
	 */
	synchronized static boolean isProcessing() {
		return processing;
	}

	/**
	 * True when the cache or a live fetch yields at least one pair whose dn equals the volume's
	 * dn; a thrown WBEMException yields false.
	 */
	public static boolean isRemoteReplica(final DeviceNumber pDNTargetVol) {
		CommonClassAsList<RmcpPairInfo> callback = new CommonClassAsList<RmcpPairInfo>();
		boolean remoteReplica = false;
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(pDNTargetVol.getSerialNumber()).getRMIObject();
			get(rmiObj, callback, pDNTargetVol.getDn());
			List<RmcpPairInfo> tmp = callback.getReturnValue();
			if(null != tmp && !tmp.isEmpty()) {
				remoteReplica = true;
			}
		} catch (WBEMException e) {
			remoteReplica = false;
			mLogger.log(Level.SEVERE, "Exception getting remote copy data for DN "+pDNTargetVol.getDNAsString(), e);
		}
		return remoteReplica;
	}

	/**
	 * Rules out LDEVs in a fixed order: command device, system disk or pool volume; then QSV,
	 * journal, external MF or locked volume; then a LUSE element count of 0; then volume type 2 or
	 * 4; then an open volume with no LU path. The first rule that applies rejects the LDEV, and
	 * each rule but the last logs it at FINEST.
	 */
	private static boolean isValidDNForRcmp(final Robj_interface_RJiLDEVInfoDetail2 infoDetail) throws RemoteException, SANRmiException {
		boolean ret = true;
		if(infoDetail.isBLUPathCmdDev() 
				|| infoDetail.isBSystemDisk()
				|| infoDetail.isBPoolVol()) {
			mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - isBLUPathCmdDev() = {3} || isBSystemDisk() = {4} || isBPoolVol() = {5}",
					new Object[] {
					infoDetail.getSLDKC(),
					infoDetail.getSCU(),
					infoDetail.getSLDEV(),
					infoDetail.isBLUPathCmdDev(),
					infoDetail.isBSystemDisk(),
					infoDetail.isBPoolVol()});
			ret = false;
		} else {
			if(infoDetail.isQSVvol()
					|| infoDetail.isBJNLVolume()
					|| infoDetail.isExternalMFVolume()
					|| infoDetail.isBLockVolume()) {
				mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - isQSVvol() = {3} || isBJNLVolume() = {4} || isExternalMFVolume() = {5} || isBLockVolume() = {6}",
						new Object[] {
						infoDetail.getSLDKC(),
						infoDetail.getSCU(),
						infoDetail.getSLDEV(),
						infoDetail.isQSVvol(),
						infoDetail.isBJNLVolume(),
						infoDetail.isExternalMFVolume(),
						infoDetail.isBLockVolume()});
				ret = false;
			} else {
				if(infoDetail.getSLUSEElmCount() == 0) {
					mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - getSLUSEElmCount() = {3}",
							new Object[] {
							infoDetail.getSLDKC(),
							infoDetail.getSCU(),
							infoDetail.getSLDEV(),
							infoDetail.getSLUSEElmCount()});
					ret = false;
				} else {
					/* volume types 2 and 4 are not used for remote copy pairs */
					if(infoDetail.getByVolumeType() == 2 
							|| infoDetail.getByVolumeType() == 4) {
						mLogger.log(Level.FINEST, "skipping (dkc:cu:ldev): {0}:{1}:{2} - getByVolumeType() = {3}", new Object[] {
								infoDetail.getSLDKC(),
								infoDetail.getSCU(),
								infoDetail.getSLDEV(),
								infoDetail.getByVolumeType()});
						ret = false;
					} else if(infoDetail.isOpenVolume() && infoDetail.getILUPathNumber() == 0) {
						ret = false;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Shared driver for cache, getUncached and checkCachedPairs: reads details for lDEVIndexes2Get
	 * (all when null), keeps the usable LDEVs and starts the callers type asks for. It blocks
	 * until each started caller reports done or shutdown begins, sleeping 5 seconds before each
	 * check, so whenever an LDEV qualifies a call lasts at least five seconds unless shutdown is
	 * already under way.
	 */
	private static void prepare4RmcpCall(final IteratorCallback<RmcpPairInfo> callback, final String serialNum, final Robj_interface_RJiLDEVIndex[] lDEVIndexes2Get, final PairCheckType type) throws RemoteException, GetRmiException, SANRmiException, WBEMException {

		Robj_interface_RJiLDEVInfoDetail2[] details = getLDEVIndexes(serialNum, lDEVIndexes2Get);
		mLogger.log(Level.FINEST, "Getting {0} LDEVs on {1} for RmcpPairInfo",
				new Object[] {details.length, serialNum});
		List<Robj_interface_RJiLDEVInfoDetail2> copiedIndexes = new ArrayList<Robj_interface_RJiLDEVInfoDetail2>(details.length);
		long startFirstLoop = System.currentTimeMillis();
		for(Robj_interface_RJiLDEVInfoDetail2 detail : details) {
			if(isValidDNForRcmp(detail)) {
				copiedIndexes.add(detail);
			}
		}
		long startSecondLoop = System.currentTimeMillis();
		mLogger.log(Level.FINEST, "Populating usable LDEVs took {0} millis", (startSecondLoop - startFirstLoop));

		try {
			// When no LDEV qualifies no caller is started and only callback.done() runs.
			if(copiedIndexes.size() > 0) {
				Robj_interface_RJiLDEVInfoDetail2[] ldevs = (Robj_interface_RJiLDEVInfoDetail2[]) copiedIndexes.toArray(new Robj_interface_RJiLDEVInfoDetail2[copiedIndexes.size()]);
				RMIApiCallThread tc = null;
				// A caller that is not requested starts out marked done, so the wait loop only
				// tracks threads that were started.
				boolean tcDone = true;
				if(type == PairCheckType.ALL || type == PairCheckType.TC) {
					tcDone = false;
					tc = new RMIApiCallThread(serialNum, callback, ldevs, PairCheckType.TC);
					executor.execute(tc);
				}
				RMIApiCallThread hur = null;
				boolean hurDone = true;
				if(type == PairCheckType.ALL || type == PairCheckType.HUR) {
					hurDone = false;
					hur = new RMIApiCallThread(serialNum, callback, ldevs, PairCheckType.HUR);
					executor.execute(hur);
				}
				
				// Shutdown of the cache manager ends the wait even while a caller is still
				// running.
				while(!HitachiCacheMangerService.isShuttingDown() && (!tcDone || !hurDone)) {
					cacheLogger.info("TC & HUR threads not done, wait 5 seconds");
					Thread.sleep(5000);
					if(null != tc && !tcDone) {
						tcDone = tc.isDone();
					}
					if(null != hur && !hurDone) {
						hurDone = hur.isDone();
					}
				}
			}
		} catch(InterruptedException e){
			// An interrupt during the sleep becomes a WBEMException with CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Wait interupted", null, e);
		} finally {
			// done is signalled on every exit, also when no caller was started.
			callback.done();
		}
	}

	
	static synchronized void setProcessing(final boolean processing) {
		RmcpPairInfo.processing = processing;
	}

	/**
	 * Device number of the P-Vol side; for a TC summary flagged secondary the two sides are
	 * swapped so dn still names the primary.
	 */
	private long dn;
	private int pairStatus;
	/**
	 * null on instances built only from a serial number; set by the summary constructors and copy.
	 */
	private BitSet pairType = null;
	private String pairSN;
	/**
	 * -1 until a summary supplies it; compareTo skips the target step when the pair passed in
	 * holds -1.
	 */
	private long targetDN = -1;
	/**
	 * tracks, RCU id and SSID come only from TC summaries and stay -1 for HUR pairs.
	 */
	private int tracks;
	private int pairRCUID;
	private int pairSSID;
	private int pairCtrlID;
	/**
	 * Holds the TC summary's async value; its low 10 bits give the consistency group when the CTG
	 * bit of the behavior is set.
	 */
	private int async;
	/**
	 * Host pair status as reported by the RMI API
	 */
	private String hostPairStatus;
	private int pairOptionBehavior;
	/*  - LU Pair stuff here  - */
	private int luPairGroupNo;
	private int luPairPortNo;
	private int luPairLUN;
	/* - end LU Pair stuff - */

	private String ndPairCopyTime;

	private int ndCopyProgress;

	private String ndCreateTime;

	private String ndPairRenewTime;

	private int ndPriority;

	/**
	 * Tells TC (true, also the default) from HUR (false); isHURPair is its negation.
	 */
	private boolean trueCopy = true;

	/* - consistency group and HUR specific stuff - */
	private int ctgGroup;
	private int hurDiff;
	private int hurPathType;
	private int hurErrLvl;
	private int hurExternal;
	private int hurAgree;
	private int hurDelta;
	private int hurIntermix;
	private int hurCFW;
	private int hurMJournalGrp;
	private int hurRJournalGrp;
	private int hurMirrorID;
	private int hurSeqChk;

	/**
	 * Copy constructor used to snapshot a cached pair before it is overwritten; pairType ends up
	 * as the same BitSet object as in original, not a new one.
	 */
	public RmcpPairInfo(final RmcpPairInfo original) {
		this(original.getSerialNumber());
		copy(original);
	}
	
	/**
	 * Base constructor: numeric fields a summary may fill start at -1 and strings at "", so fields
	 * one summary kind lacks compare equal between pairs of that kind; dn and ctgGroup are left at
	 * 0 here.
	 */
	private RmcpPairInfo(final String serialNum) {
		super(serialNum);

		ndCopyProgress  = -1;
		luPairLUN  = -1;
		luPairPortNo  = -1;
		luPairGroupNo  = -1;
		pairOptionBehavior  = -1;
		ndPriority  = -1;
		pairCtrlID  = -1;
		pairSSID  = -1;
		pairRCUID  = -1;
		tracks  = -1;
		pairStatus  = -1;
		async  = -1;
		hostPairStatus  = "";
		pairSN  = "";
		ndPairRenewTime  = "";
		ndCreateTime  = "";
		ndPairCopyTime  = "";

		hurPathType = -1;
		hurMirrorID = -1;
		hurRJournalGrp = -1;
		hurMJournalGrp = -1;
		hurCFW = -1;
		hurIntermix = -1;
		hurDelta = -1;
		hurAgree = -1;
		hurSeqChk = -1;
		hurDiff = -1;
		hurExternal = -1;
		hurErrLvl = -1;
	}

	/**
	 * Search probe for get: only dn is set on top of the defaults.
	 */
	private RmcpPairInfo(final String serialNum, final long dn) {
		this(serialNum);
		this.dn = dn;
	}
	
	/**
	 * Builds a HUR pair: dn from the P-Vol and targetDN from the S-Vol, each made by makeUniqueDN
	 * from LDKC, CU and LDEV. The consistency group is kept only when CTG is enabled, else -1.
	 * Fields only the TC summary has, such as tracks and the LU port, stay at -1.
	 */
	private RmcpPairInfo(final String serialNum, final Robj_interface_RJiHURget1PairSummaryInfo pairSummary) throws WBEMException {
		this(serialNum);
		if(null != pairSummary) {
			trueCopy = false;
			Robj_interface_RJiLUPathIndex pvol = pairSummary.getPVolInfo();
			dn = BaseDeviceNumber.makeUniqueDN(pvol.getSLDKC(), pvol.getSCU(), pvol.getSLDEV());
			cacheLogger.log(Level.FINER, "P-Vol:\t {0}", dn);
			Robj_interface_RJiLUPathIndex svol = pairSummary.getSVolInfo();
			targetDN = BaseDeviceNumber.makeUniqueDN(svol.getSLDKC(), svol.getSCU(), svol.getSLDEV());
			cacheLogger.log(Level.FINER, "S-Vol:\t {0}", targetDN);
			if(pairSummary.isCtgEnable()) {
				ctgGroup = pairSummary.getCTGrp();
			} else {
				ctgGroup = -1;
			}
			hostPairStatus = pairSummary.getHostPairStatus();
			// The model id is stored as pairCtrlID and the path id as luPairGroupNo.
			pairCtrlID = pairSummary.getModelID();
			pairType = new BitSet();
			/* pair kind 1 marks the secondary volume */
			if(1 == pairSummary.getPairKind())
				pairType.set(VOLUME_TYPE_BIT);
			pairSN = pairSummary.getPairSN();
			pairStatus = pairSummary.getPairStatus();
			luPairGroupNo = pairSummary.getPathID();
			ndPriority = pairSummary.getPriority();
			ndCopyProgress = pairSummary.getProgress();
			ndPairCopyTime = pairSummary.getCopyTime();
			hurErrLvl = pairSummary.getErrLv();
			hurExternal = pairSummary.getExternal();
			hurDiff = pairSummary.getDiff();
			hurSeqChk = pairSummary.getSEQCHK();
			hurAgree = pairSummary.getAgree();
			hurDelta = pairSummary.getDelta();
			hurIntermix = pairSummary.getIntermix();
			hurCFW = pairSummary.getCFW();
			hurMJournalGrp = pairSummary.getMjnlGrp();
			hurRJournalGrp = pairSummary.getRjnlGrp();
			hurMirrorID = pairSummary.getMirrorID();
			hurPathType = pairSummary.getPathType();
		} else {
			// A null summary is refused with CIM_ERR_FAILED.
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "HUR pair summary was null");
		}
	}

	/**
	 * Builds a TC pair. pairType takes the bits of getType, so type 3 sets bits 0 and 1 and makes
	 * isSecondaryVol true; the local and pair LDEV are then swapped so that dn names the primary
	 * and targetDN the secondary.
	 */
	private RmcpPairInfo(final String serialNum, final Robj_interface_RJiRMCPget1PairSummary pairSummary) throws WBEMException {
		this(serialNum);
		if(null != pairSummary) {
			trueCopy = true;
			pairType = BitSet.valueOf(new long [] {pairSummary.getType()});
			if(!isSecondaryVol()) {
				dn = BaseDeviceNumber.makeUniqueDN(pairSummary.getSLDKC(), pairSummary.getSCU(), pairSummary.getSLDEV());
				targetDN = BaseDeviceNumber.makeUniqueDN(pairSummary.getPairLDKC(),pairSummary.getPairCUNo(), pairSummary.getPairLDEVNo());
			} else {
				targetDN = BaseDeviceNumber.makeUniqueDN(pairSummary.getSLDKC(), pairSummary.getSCU(), pairSummary.getSLDEV());
				dn = BaseDeviceNumber.makeUniqueDN(pairSummary.getPairLDKC(),pairSummary.getPairCUNo(), pairSummary.getPairLDEVNo());
			}
			pairStatus = pairSummary.getPairStatus();
			pairSN = pairSummary.getPairSN();
			tracks = pairSummary.getTracks();
			pairRCUID = pairSummary.getPairRCUID();
			pairSSID = pairSummary.getPairSSID();
			pairCtrlID = pairSummary.getPairControllerID();
			async = pairSummary.getAsync();
			ndPairCopyTime = pairSummary.getPairCopyTime();
			ndCopyProgress = pairSummary.getCopyProgress();
			ndCreateTime = pairSummary.getPairCreateTime();
			ndPairRenewTime = pairSummary.getPairRenewTime();
			ndPriority = pairSummary.getPriority();
			pairOptionBehavior = pairSummary.getPairOption().getBehavior();
			/* if behavior is Consistency Group */

			if((pairOptionBehavior & 0x2000) /* CTG */ != 0 ) {
				// With bit 0x2000 of the behavior set the group is the low 10 bits of async:
				// behavior 0x2001 and async 0x105 give ctgGroup 261; without the bit it is -1.
				ctgGroup = getAsync() & 0x3FF;
			} else {
				ctgGroup = -1;
			}
			Robj_interface_RJiRMCPgetHorcPairLU tmp = pairSummary.getPairLU();
			luPairGroupNo = tmp.getGroupNo();
			luPairPortNo = tmp.getPortNo();
			luPairLUN = tmp.getLUN();
			// Only the extended summary type reports a host pair status; other summaries keep the
			// empty string.
			if(pairSummary instanceof Robj_interface_RJiRMCPget1PairSummaryEx) {
				hostPairStatus = ((Robj_interface_RJiRMCPget1PairSummaryEx)pairSummary).getsHostPairStatus();
			} else {
				hostPairStatus = "";
			}
		} else {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RMCP pair summary was null");
		}
	}

	/**
	 * Orders by dn, then pairSN ignoring case, then targetDN; the target step is skipped when
	 * other's targetDN is -1, so such a pair compares equal to any target with the same dn and
	 * pairSN. With dn 5 against dn 7 the result is -1 before pairSN is looked at.
	 */
	@Override
	public int compareTo(final RmcpPairInfo other) {
		int ret = dn < other.dn ? -1 : (dn > other.dn ? 1 : 0);
		if(0 == ret) {
			ret = getPairSN().compareToIgnoreCase(other.getPairSN());
			if(0 == ret) {
				if(-1 != other.getTargetDN()) {
					ret = targetDN < other.targetDN ? -1 : (targetDN > other.targetDN ? 1 : 0);
				}
			}
		}
		return ret;
	}

	/**
	 * Overwrites this object's state with original's values, for the copy constructor and for
	 * refreshing a cached pair in checkCachedPairs; the BitSet reference is shared, not cloned.
	 */
	private void copy(final RmcpPairInfo original) {
		this.dn = original.getDn();
		this.trueCopy = original.isTrueCopyPair();
		this.pairStatus = original.getPairStatus();
		this.pairType = original.getPairType();
		this.pairSN = original.getPairSN();
		this.targetDN = original.getTargetDN();
		this.tracks = original.getTracks();
		this.pairRCUID = original.getPairRCUID();
		this.pairSSID = original.getPairSSID();
		this.pairCtrlID = original.getPairCtrlID();
		this.async = original.getAsync();
		this.ndPairCopyTime = original.getPairCopyTime();
		this.ndCopyProgress = original.getCopyProgress();
		this.ndCreateTime = original.getPairCreateTime();
		this.ndPairRenewTime = original.getPairRenewTime();
		this.ndPriority = original.getPriority();
		this.pairOptionBehavior = original.getPairOptionBehavior();
		this.luPairGroupNo = original.getPairGroupNo();
		this.luPairPortNo = original.getPairPortID();
		this.luPairLUN = original.getPairLUN();
		this.hostPairStatus = original.getHostPairStatus();
		this.hurAgree = original.getHurAgree();
		this.hurCFW = original.getHurCFW();
		this.hurDelta = original.getHurDelta();
		this.hurDiff = original.getHurDiff();
		this.hurErrLvl = original.getHurErrLvl();
		this.hurExternal = original.getHurExternal();
		this.hurIntermix = original.getHurIntermix();
		this.hurMirrorID = original.getHurMirrorID();
		this.hurMJournalGrp = original.getHurMJournalGrp();
		this.hurPathType = original.getHurPathType();
		this.hurRJournalGrp = original.getHurRJournalGrp();
		this.hurSeqChk = original.getHurSeqChk();
	}

	/**
	 * Checks the superclass state first, then each field including ctgGroup, with null-safe tests
	 * for strings and pairType; checkCachedPairs relies on this to spot a changed pair after
	 * compareTo has matched it.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RmcpPairInfo other = (RmcpPairInfo) obj;
		if (async != other.async) {
			return false;
		}
		if (ctgGroup != other.ctgGroup) {
			return false;
		}
		if (dn != other.dn) {
			return false;
		}
		if (hostPairStatus == null) {
			if (other.hostPairStatus != null) {
				return false;
			}
		} else if (!hostPairStatus.equals(other.hostPairStatus)) {
			return false;
		}
		if (hurAgree != other.hurAgree) {
			return false;
		}
		if (hurCFW != other.hurCFW) {
			return false;
		}
		if (hurDelta != other.hurDelta) {
			return false;
		}
		if (hurDiff != other.hurDiff) {
			return false;
		}
		if (hurErrLvl != other.hurErrLvl) {
			return false;
		}
		if (hurExternal != other.hurExternal) {
			return false;
		}
		if (hurIntermix != other.hurIntermix) {
			return false;
		}
		if (hurMJournalGrp != other.hurMJournalGrp) {
			return false;
		}
		if (hurMirrorID != other.hurMirrorID) {
			return false;
		}
		if (hurPathType != other.hurPathType) {
			return false;
		}
		if (hurRJournalGrp != other.hurRJournalGrp) {
			return false;
		}
		if (hurSeqChk != other.hurSeqChk) {
			return false;
		}
		if (luPairGroupNo != other.luPairGroupNo) {
			return false;
		}
		if (luPairLUN != other.luPairLUN) {
			return false;
		}
		if (luPairPortNo != other.luPairPortNo) {
			return false;
		}
		if (ndCopyProgress != other.ndCopyProgress) {
			return false;
		}
		if (ndCreateTime == null) {
			if (other.ndCreateTime != null) {
				return false;
			}
		} else if (!ndCreateTime.equals(other.ndCreateTime)) {
			return false;
		}
		if (ndPairCopyTime == null) {
			if (other.ndPairCopyTime != null) {
				return false;
			}
		} else if (!ndPairCopyTime.equals(other.ndPairCopyTime)) {
			return false;
		}
		if (ndPairRenewTime == null) {
			if (other.ndPairRenewTime != null) {
				return false;
			}
		} else if (!ndPairRenewTime.equals(other.ndPairRenewTime)) {
			return false;
		}
		if (ndPriority != other.ndPriority) {
			return false;
		}
		if (pairCtrlID != other.pairCtrlID) {
			return false;
		}
		if (pairOptionBehavior != other.pairOptionBehavior) {
			return false;
		}
		if (pairRCUID != other.pairRCUID) {
			return false;
		}
		if (pairSN == null) {
			if (other.pairSN != null) {
				return false;
			}
		} else if (!pairSN.equals(other.pairSN)) {
			return false;
		}
		if (pairSSID != other.pairSSID) {
			return false;
		}
		if (pairStatus != other.pairStatus) {
			return false;
		}
		if (pairType == null) {
			if (other.pairType != null) {
				return false;
			}
		} else if (!pairType.equals(other.pairType)) {
			return false;
		}
		if (targetDN != other.targetDN) {
			return false;
		}
		if (tracks != other.tracks) {
			return false;
		}
		if (trueCopy != other.trueCopy) {
			return false;
		}
		return true;
	}

	/**
	 * @return the async
	 */
	public int getAsync() {
		return async;
	}

	/**
	 * @return the consistency group ID if this pair is part of a consistency group
	 */
	public int getConsistencyGroupID() {
		return ctgGroup;
	}

	/**
	 * @return the copyProgress
	 */
	public int getCopyProgress() {
		return ndCopyProgress;
	}

	/**
	 * @return the dn
	 */
	public long getDn() {
		return dn;
	}

	/**
	 * @return the hostPairStatus
	 */
	public String getHostPairStatus() {
		return hostPairStatus;
	}

	/**
	 * @return the hurAgree
	 */
	public int getHurAgree() {
		return hurAgree;
	}

	/**
	 * @return the hurCFW
	 */
	public int getHurCFW() {
		return hurCFW;
	}

	/**
	 * @return the hurDelta
	 */
	public int getHurDelta() {
		return hurDelta;
	}

	/**
	 * @return the hurDiff
	 */
	public int getHurDiff() {
		return hurDiff;
	}

	/**
	 * @return the hurErrLvl
	 */
	public int getHurErrLvl() {
		return hurErrLvl;
	}

	/**
	 * @return the hurExternal
	 */
	public int getHurExternal() {
		return hurExternal;
	}

	/**
	 * @return the hurIntermix
	 */
	public int getHurIntermix() {
		return hurIntermix;
	}

	public int getHurMirrorID() {
		return hurMirrorID;
	}

	public int getHurMJournalGrp() {
		return hurMJournalGrp;
	}

	public int getHurPathType() {
		return hurPathType;
	}

	public int getHurRJournalGrp() {
		return hurRJournalGrp;
	}

	public int getHurSeqChk() {
		return hurSeqChk;
	}

	/**
	 * @return the ndPairCopyTime
	 */
	public String getPairCopyTime() {
		return ndPairCopyTime;
	}

	/**
	 * @return the ndCreateTime
	 */
	public String getPairCreateTime() {
		return ndCreateTime;
	}

	/**
	 * @return the pairCtrlID
	 */
	public int getPairCtrlID() {
		return pairCtrlID;
	}

	/**
	 * @return the luPairGroupNo
	 */
	public int getPairGroupNo() {
		return luPairGroupNo;
	}

	/**
	 * @return the luPairLUN
	 */
	public int getPairLUN() {
		return luPairLUN;
	}
	
	/**
	 * @return the pairOptionBehavior
	 */
	public int getPairOptionBehavior() {
		return pairOptionBehavior;
	}

	/**
	 * @return the luPairPortNo
	 */
	public int getPairPortID() {
		return luPairPortNo;
	}

	/**
	 * @return the pairRCUID
	 */
	public int getPairRCUID() {
		return pairRCUID;
	}

	/**
	 * @return the ndPairRenewTime
	 */
	public String getPairRenewTime() {
		return ndPairRenewTime;
	}

	/**
	 * @return the pairSN
	 */
	public String getPairSN() {
		return pairSN;
	}

	/**
	 * @return the pairSSID
	 */
	public int getPairSSID() {
		return pairSSID;
	}

	/**
	 * @return the pairStatus
	 */
	public int getPairStatus() {
		return pairStatus;
	}

	/**
	 * @return the pairType
	 */
	public BitSet getPairType() {
		return pairType;
	}

	/**
	 * @return the ndPriority
	 */
	public int getPriority() {
		return ndPriority;
	}

	/**
	 * @return the targetDN
	 */
	public long getTargetDN() {
		return targetDN;
	}

	/**
	 * @return the tracks
	 */
	public int getTracks() {
		return tracks;
	}

	/**
	 * Combines the same fields as equals with factor 31, so equal objects give equal hashes;
	 * trueCopy adds 1231 or 1237.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + async;
		result = prime * result + ctgGroup;
		result = prime * result + (int) (dn ^ (dn >>> 32));
		result = prime * result + ((hostPairStatus == null) ? 0 : hostPairStatus.hashCode());
		result = prime * result + hurAgree;
		result = prime * result + hurCFW;
		result = prime * result + hurDelta;
		result = prime * result + hurDiff;
		result = prime * result + hurErrLvl;
		result = prime * result + hurExternal;
		result = prime * result + hurIntermix;
		result = prime * result + hurMJournalGrp;
		result = prime * result + hurMirrorID;
		result = prime * result + hurPathType;
		result = prime * result + hurRJournalGrp;
		result = prime * result + hurSeqChk;
		result = prime * result + luPairGroupNo;
		result = prime * result + luPairLUN;
		result = prime * result + luPairPortNo;
		result = prime * result + ndCopyProgress;
		result = prime * result + ((ndCreateTime == null) ? 0 : ndCreateTime.hashCode());
		result = prime * result + ((ndPairCopyTime == null) ? 0 : ndPairCopyTime.hashCode());
		result = prime * result + ((ndPairRenewTime == null) ? 0 : ndPairRenewTime.hashCode());
		result = prime * result + ndPriority;
		result = prime * result + pairCtrlID;
		result = prime * result + pairOptionBehavior;
		result = prime * result + pairRCUID;
		result = prime * result + ((pairSN == null) ? 0 : pairSN.hashCode());
		result = prime * result + pairSSID;
		result = prime * result + pairStatus;
		result = prime * result + ((pairType == null) ? 0 : pairType.hashCode());
		result = prime * result + (int) (targetDN ^ (targetDN >>> 32));
		result = prime * result + tracks;
		result = prime * result + (trueCopy ? 1231 : 1237);
		return result;
	}

	/**
	 * Any pair not flagged TC counts as HUR.
	 */
	public boolean isHURPair() {
		return !isTrueCopyPair();
	}

	/**
	 * Reads bit 1 of pairType, which is null on probe and base-constructed objects, so this needs
	 * an instance built from a summary or copied from one.
	 */
	public boolean isSecondaryVol() {
		return pairType.get(VOLUME_TYPE_BIT);
	}

	/**
	 * @return the trueCopy
	 */
	public boolean isTrueCopyPair() {
		return trueCopy;
	}

	/**
	 * Shows only the kind, dn, pairSN, targetDN and host status, not the full field set.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RmcpPairInfo (");
		builder.append(isTrueCopyPair() ? "True Copy" : "HUR");
		builder.append(") [dn=");
		builder.append(dn);
		builder.append(", pairSN=");
		builder.append(pairSN);
		builder.append(", targetDN=");
		builder.append(targetDN);
		builder.append(", hostPairStatus=");
		builder.append(hostPairStatus);
		builder.append("]");
		return builder.toString();
	}
}
