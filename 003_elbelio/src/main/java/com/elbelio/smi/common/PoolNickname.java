package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

public class PoolNickname extends AbstractNickName implements Comparable<PoolNickname> {

    /**
     * Handles one resource name on a TaskProcessor thread. The task whose taskDone brings the
     * counter below 1 signals done to the callback.
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<PoolNickname> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_RJiResourceName mTheVal;
        private final String mSerialNum;

        public WorkerThread(String serialNum, IteratorCallback<PoolNickname> callback,
                Robj_interface_RJiResourceName val, TaskProcessor pTheTask) {
            mSerialNum = serialNum;
            mCallback = callback;
            mTheVal = val;
            mTheTask = pTheTask;
        }

        public void doTask () {
            try {
                // Skips the work once another task has failed or the consumer has asked to stop.
                if (!mTheTask.shouldStop()) {
                    boolean ret = PoolNickname.processResourceName(mCallback, mTheVal, mSerialNum);
                    // A false return from the callback means the consumer wants no more items.
                    if (!ret) {
                        mTheTask.setStop(true);
                    }
                }
            } catch (Throwable e) {
                WBEMException we;
                if (e.getClass().isInstance(WBEMException.class)) {
                    we = (WBEMException)e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                mCallback.exceptionOccurred(we);
                mTheTask.setStop(true);
            } finally {
                // Runs in finally so the counter also drops after an exception; otherwise done
                // would never be sent.
                int counter = mTheTask.taskDone();
                if (counter < 1) {
                    mCallback.done();
                }
            }
        }
    }

    private final static Class<PoolNickname[]> clz = PoolNickname[].class;
    private final static Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    private static final long serialVersionUID = -8551378405965267479L;

    /**
     * The same key is used both for adding to the cache and for removing from it.
     */
    private static void addPoolNicknameToMap(HashMap<String, List<PoolNickname>> map, PoolNickname nickname) {
        String key = CacheLib.getPoolNicknameByPoolID(nickname.getPoolID());
        CacheLib.addToMap(map, key, nickname);
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (!cache.isCached(clz)) {
            // Checks again under the class lock so two threads that both saw an empty cache fill
            // it only once.
            synchronized(PoolNickname.class) {
                if (!cache.isCached(clz)) {
                    // get all instances, stuff them in the cache
                    ClosableAddableIteratorCB<PoolNickname> callback = new ClosableAddableIteratorCB<PoolNickname>();
                    // -1 fetches the nicknames of every pool.
                    getUnCachedPoolNicknames(rmiObj, callback, (short) -1);
                    CloseableAddableIterator<PoolNickname> cbIter = callback.getWrappedCloseableAddableIter();
                    List<PoolNickname> nicknames = new ArrayList<PoolNickname>();
                    HashMap<String, List<PoolNickname>> map = new HashMap<String, List<PoolNickname>>();
                    while (cbIter.hasNext()) {
                        PoolNickname nickname = cbIter.next();
                        nicknames.add(nickname);
                        addPoolNicknameToMap(map, nickname);
                    }
                    CacheLib.addDataToCache(map, nicknames, clz, mapping.getSerialNumber());
                } else {
                    Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                    logger.warning("PoolNickname is already in the cache");
                }
            }
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
            logger.warning("PoolNickname is already in the cache");
        }
    }

    public static final PoolNickname find(RMIObjectCache rmiObj, short poolID) throws WBEMException {
        PoolNickname ret = null;
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz)) {
            String key = CacheLib.getPoolNicknameByPoolID(poolID);
            PoolNickname[] poolNicks = cache.getCachedObject(key, clz);
            if (poolNicks != null) {
                // The cache must hold exactly one nickname per pool ID. An empty array also fails
                // here instead of failing at index 0.
                if (poolNicks.length != 1) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cache "
                                                                 + rmiObj.getSMISMappingContainer().getSerialNumber()
                                                                 + "has "
                                                                 + poolNicks.length
                                                                 + " PoolNicknames "
                                                                 + " for Pool: "
                                                                 + poolID
                                                                 + " but there should only be one.");
                }
                ret = poolNicks[0];
            }
        } else {
            try {
                FindMethodCallbackHandler<PoolNickname> callback = new FindMethodCallbackHandler<PoolNickname>();
                getUnCachedPoolNicknames(rmiObj, callback, poolID);
                ret = callback.getReturnValue();
            } catch (WBEMException we) {
                throw we;
            } catch (Throwable e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * Searches every known mapping. Null mappings are logged and skipped.
     */
    private static final void getNicknames(IteratorCallback<PoolNickname> callback, short poolID) throws WBEMException {
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping mapObj : mappings) {
            if (null != mapObj) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<PoolNickname> arrayCallback = new ClosableAddableIteratorCB<PoolNickname>();
                getNicknames(mapObj.getRMIObject(), arrayCallback, poolID);
                if (!arrayCallback.passOn(callback)) {
                    break;
                }
            } else {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                logger.severe("One of the objects returned from getAllMappings is null");
            }
        }
        callback.done();
    }

    /**
     * Returns the pool nicknames of the given storage to the callback, taken from the
     * cache when it is cached and fetched from the storage otherwise. If rmiObj is null,
     * all known mappings are searched.
     *
     * @param rmiObj
     * @param callback
     * @param poolID that should be checked or -1 if all should be checked
     * @throws WBEMException
     */
    public static final void getNicknames(RMIObjectCache rmiObj, IteratorCallback<PoolNickname> callback, short poolID) throws WBEMException {

        // A null rmiObj means search all mappings instead of one storage.
        if (null == rmiObj) {
            PoolNickname.getNicknames(callback, poolID);
            return;
        }

        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (cache.isCached(clz)) {
            // get the cached instances, send them back
            PoolNickname[] nicknames = null;
            String key = null;
            if (-1 == poolID) {
                nicknames = cache.getCachedObject(clz);
            } else {
                key = CacheLib.getPoolNicknameByPoolID(poolID);
                nicknames = cache.getCachedObject(key, clz);
            }
            if (nicknames != null) {
                callback.returnItems(nicknames);
            } else {
                mLogger.log(Level.WARNING, "No PoolNicknames in {0}", rmiObj.getSMISMappingContainer().getSerialNumber());
                callback.done();
            }
        } else {
            LogRecord record = new LogRecord(Level.WARNING, "PoolNickname is not cached on {0}");
            record.setParameters(new Object[]{rmiObj.getSMISMappingContainer().getSerialNumber()});
            // The attached exception records the caller's stack, showing who read the nicknames
            // before they were cached.
            record.setThrown(new Exception(record.getMessage()));
            cacheLogger.log(record);
            PoolNickname.getUnCachedPoolNicknames(rmiObj, callback, poolID);
        }
    }

    /**
     * Lists the thin pools first and then asks the storage for the names of those pool IDs. Every
     * path ends with done, either directly or from the last worker. Failures are reported through
     * exceptionOccurred followed by done.
     */
    private static void getUnCachedPoolNicknames(RMIObjectCache rmiObj, IteratorCallback<PoolNickname> iter,
            short poolID) {
        try {
            CommonClassAsList<ThinPool> callback = new CommonClassAsList<ThinPool>();
            ThinPool.getThinPools(rmiObj, callback, poolID);
            LinkedList<ThinPool> tps = callback.getReturnValue();
            callback = null;
            int numPools = tps.size();
            if (numPools > 0) {
                int[] poolIDs = new int[numPools];
                int count = 0;
                ThinPool tp;
                while ((tp = tps.poll ()) != null) {
                    poolIDs[count++] = tp.getPoolID();
                }
                Robj_interface_RJiResourceName[] resourceNames = rmiObj.getResourceName(2, poolIDs);
                if (null != resourceNames && resourceNames.length > 0) {
                    String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                    // The task count equals the number of resource names, so the last worker to
                    // finish is the one that brings the counter to zero.
                    TaskProcessor task = new TaskProcessor("PoolNickname - " + serialNum, resourceNames.length);

                    for (Robj_interface_RJiResourceName resourceName : resourceNames) {
                        // Stops queuing further workers once a worker has asked to stop.
                        if (task.shouldStop()) {
                            iter.done();
                            return;
                        }
                        WorkerThread worker = new WorkerThread(serialNum, iter, resourceName, task);
                        task.addTask(worker);
                    }
                } else {
                    iter.done();
                }
            } else {
                iter.done();
            }
        } catch (Exception e) {
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            iter.exceptionOccurred(we);
            iter.done();
        }
    }

    /**
     * Compares the cached nicknames of one storage with a fresh fetch, fills the three caller
     * lists and updates the cache to match. For example, cached pools 1, 2 and 3 against fresh
     * pools 2, 3 and 4, with pool 3 renamed, give removed [1], modified [old 3] and added [4].
     */
    public static void modifyCachedNickename(List<PoolNickname> added, List<PoolNickname> removed, List<PoolNickname> modified, String serialNum) throws WBEMException {
        // if the item is found in the remote but not in the cache, then add it to the cache
        // if the item is found in the cache but not on the remote, then remove it from the cache
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
        try {
            RMIObjectMapping mapObj = RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache rmiObj = mapObj.getRMIObject();
            // Need to get the cached PoolNicknames for the serialNum
            CommonClassAsList<PoolNickname> callback = new CommonClassAsList<PoolNickname>();
            // If nothing is cached yet, this also reads from the storage, so both lists come from
            // the storage.
            PoolNickname.getNicknames(rmiObj, callback, (short) -1);
            LinkedList<PoolNickname> cachedList = callback.getReturnValue();
            callback = null;
            logger.log(Level.INFO, "Found {0} cached PoolNicknames on {1}", new Object[]{cachedList.size(), serialNum});

            // Now fetch a new list
            callback = new CommonClassAsList<PoolNickname>();
            PoolNickname.getUnCachedPoolNicknames(rmiObj, callback, (short) -1);
            List<PoolNickname> newList = callback.getReturnValue();
            callback = null;
            logger.log(Level.INFO, "Found {0} PoolNicknames on {1}", new Object[]{newList.size(), serialNum});

            // binarySearch needs both lists sorted by the same order, which is pool ID only.
            Collections.sort(newList);
            Collections.sort(cachedList);
            PoolNickname cached;
            while ((cached = cachedList.poll()) != null) {
                int index = Collections.binarySearch(newList, cached);
                if (index >= 0) {
                    // Removing the match leaves newList sorted and lets each fresh entry match
                    // only once. What remains at the end are the new pools.
                    PoolNickname newNick = newList.remove(index);
                    if (!cached.equals(newNick)) {
                        // The copy is taken before setNickname, so modified holds the previous
                        // name.
                        modified.add(new PoolNickname(cached));
                        cached.setNickname(newNick.getNickname());
                    }
                } else {
                    removed.add(cached);
                }
            }
            added.addAll(newList);
            logger.log(Level.INFO, "Found that {0} PoolNicknames have been modified, {1}  removed and {2} added on {3}",
                new Object[]{modified.size(), removed.size(), added.size(), serialNum});
            HashMap<String, List<PoolNickname>> nicknameMap = new HashMap<String, List<PoolNickname>>();
            // The map is cleared after the removal so the same map can be reused for the added
            // entries.
            if (!removed.isEmpty()) {
                PoolNickname.removeItemsFromMap(nicknameMap, removed, serialNum);
                nicknameMap.clear();
            }
            if (!added.isEmpty()) {
                for (PoolNickname nickname : added) {
                    PoolNickname.addPoolNicknameToMap(nicknameMap, nickname);
                }
                CacheLib.addDataToCache(nicknameMap, added, clz, serialNum);
            }
        } catch(WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify PoolNickname in cache" + t, null, t);
        }
        logger.info("Done modifiying cached PoolNickname");
    }

    public static boolean processResourceName(IteratorCallback<PoolNickname> mCallback,
            Robj_interface_RJiResourceName resourceName, String serialNum) {
        boolean ret = true;
        // The resource number is narrowed to short and stored as a decimal string. getPoolID
        // parses it back.
        PoolNickname nickname = new PoolNickname((short)resourceName.getNumber(),
                                                 resourceName.getName(), serialNum);
        ret = mCallback.returnItem(nickname);
        return ret;
    }

    private static void removeItemsFromMap(HashMap<String, List<PoolNickname>> nickNameMap, List<PoolNickname> theList,
            String serialNum) throws WBEMException {
        for (PoolNickname nickName: theList) {
            PoolNickname.addPoolNicknameToMap(nickNameMap, nickName);
        }
        CacheLib.removeDataFromCache(nickNameMap, theList.toArray(new PoolNickname[theList.size()]), clz, serialNum);
    }

    public PoolNickname(PoolNickname cached) {
        super(cached.getDeviceNumber(), cached.getSerialNumber(), cached.getNickname());
    }

    private PoolNickname(short poolID, String name, String serialNum) {
        super(Short.toString(poolID), serialNum, name);
    }

    /**
     * Compares by pool ID only, so two nicknames of the same pool with different names compare as
     * 0.
     */
    public int compareTo(PoolNickname other) {
        short otherPoolID = other.getPoolID();
        short thisPoolID = getPoolID();
        return thisPoolID < otherPoolID ? -1 : (thisPoolID == otherPoolID ? 0 : 1 );
    }

    public short getPoolID() {
        // Throws NumberFormatException if the device number is not a decimal short.
        return Short.valueOf(getDeviceNumber());
    }
}
