/*
 * Models one LU path as a serial number plus six short values (DKC, CU, LDEV, LUN, port, host
 * group) read from an array's LU path index records, and keeps those paths in the per-array cache.
 * getUnCachedLUPaths queries the array by port, by device number, or for every LDEV in chunks,
 * then queues one WorkerThread per record on a TaskProcessor; each worker builds an object and
 * hands it to an IteratorCallback. getLUPaths serves lookups from the cache when the class is
 * cached and otherwise falls back to that live query. The cache-maintenance methods file each path
 * under three keys (port, port plus host group, device number) and pass them to CacheLib for
 * adding or removal. The static assignedLuns map holds LUN numbers reserved by getFreeLunNumber
 * and isLunUsed until unassignLunNumber releases them; it is guarded by a map lock and a separate
 * lock on each per-key set.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLUPathIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.serverux.data.SANRmiException;

public class LUPathObject extends AbstractBaseCommonObject {

    /**
     * One task per LU path index record. It builds the object, stops the shared TaskProcessor when
     * the callback refuses more items or an exception occurs, and always calls taskDone so the
     * shared count still moves when a record fails.
     */
    private static class WorkerThread implements Task {

        /**
         * The callback, task processor and serial number are shared by all workers created in one
         * getUnCachedLUPaths call; mInfo is the single record this worker turns into an object.
         */
        private final IteratorCallback<LUPathObject> mCallBack;
        private final Robj_interface_RJiLUPathIndex mInfo;
        private final TaskProcessor mTheTask;
        private final String mSerialNumber;

        public WorkerThread(IteratorCallback<LUPathObject> callback, Robj_interface_RJiLUPathIndex pInfo, TaskProcessor theTask,
                String serialNum) {
            mSerialNumber = serialNum;
            mInfo = pInfo;
            mCallBack = callback;
            mTheTask = theTask;
        }

        @Override
        public void doTask() {
            try {
                // Once any worker has set stop, later workers skip building their object but still
                // reach the finally block, so the done count keeps advancing.
                if (!mTheTask.shouldStop()) {
                    boolean ret = processInfoDetail(mSerialNumber, mCallBack, mInfo);

                    // A false return from the callback means it accepts no more items; setting
                    // stop makes the remaining workers skip their records.
                    if (!ret) {
                        mTheTask.setStop(true);
                    }
                }
            } catch (Exception e) {
                // The exception is wrapped as CIM_ERR_FAILED and reported through the callback
                // instead of leaving doTask, and further items are stopped.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while processing items", null, e);
                mCallBack.exceptionOccurred(we);
                mTheTask.setStop(true);

            } finally {
                // Runs on success, on stop and on exception alike; only the worker whose taskDone
                // returns a count below one signals done on the callback.
                int counter = mTheTask.taskDone();

                if (counter < 1) {
                    mCallBack.done();
                }

            }
        }
    }

    // LUN numbers handed out but not yet visible on the array, keyed by serialnumber.port.hostgroup
    private static Map<String, Set<Short>> assignedLuns = new HashMap<String, Set<Short>>();

    private static final long serialVersionUID = 1L;

    /**
     * Array class used as the type token in every cache and CacheLib call in this class, so cached
     * entries are stored and looked up as LUPathObject arrays.
     */
    private static Class<LUPathObject[]> clz = LUPathObject[].class;

    /**
     * Adds the {@linkplain LUPathObject}s that correspond to a given list of ports.
     * 
     * @param addedPorts
     *            - the ports in question
     * @param affectedDNs
     *            - this list is filled out with the device numbers that we add
     * @param serialNum
     *            - the array in question
     * @return the paths that were added to the cache
     * @throws WBEMException
     */
    public static LUPathObject[] addLUPathToCache(List<Short> addedPorts,
            LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException {
        List<LUPathObject> ret = new ArrayList<LUPathObject>();

        try {
            CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
            RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache rmiObj = mapping.getRMIObject();
            // Fetches every path on the array (-1 for port, host group and device number means no
            // filter) instead of querying each added port; the result is filtered by port below.
            getUnCachedLUPaths(rmiObj, callback, (short) -1, (short) -1, -1L);
            Queue<LUPathObject> pathList = callback.getReturnValue();
            callback = null;

            // This is for adding the paths to the cache
            HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();

            // binarySearch only gives correct results on a sorted list. This sorts the caller's
            // list in place, so its order changes.
            Collections.sort(addedPorts);

            LUPathObject path;
            // poll empties the queue as it goes. Each path on an added port is filed under its
            // three keys, returned, and has its CU/LDEV pair pushed onto affectedDNs; with
            // addedPorts [1, 3], a path on port 2 is dropped.
            while ((path = pathList.poll()) != null) {
                if (Collections.binarySearch(addedPorts, path.getSPort()) >= 0) {
                    addPathToMap(pathMap, path);
                    ret.add(path);
                    affectedDNs.offer(new Short[]{path.CU, path.LDEV});
                }
            }

            // One batched cache write covers all matching paths, using the key map built by
            // addPathToMap.
            CacheLib.addDataToCache(pathMap, ret, clz, serialNum);
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to add LUPath to cache" + t, null, t);
        }
        return ret.toArray(new LUPathObject[ret.size()]);
    }

    /**
     * Adds the given path to the given map using the following keys:
     * <ul>
     * <li>{@link CacheLib#getLUPathPort(short)}</li>
     * <li>{@link CacheLib#getLUPathPortHostgroup(short, short)}</li>
     * <li>{@link CacheLib#getLUPathDevNum(long)}</li>
     * </ul>
     * 
     * @param pathMap
     * @param path
     */
    private static void addPathToMap(HashMap<String, List<LUPathObject>> pathMap, LUPathObject path) {
        // Each path ends up in three lists of the map, so it can later be found by port alone, by
        // port and host group, or by device.
        String key = CacheLib.getLUPathPort(path.getSPort());
        CacheLib.addToMap(pathMap, key, path);
        key = CacheLib.getLUPathPortHostgroup(path.getSPort(), path.getSHostGrp());
        CacheLib.addToMap(pathMap, key, path);
        // The device key comes from DKC, CU and LDEV combined, so all paths to one device share a
        // list whatever their port.
        long devNum = BaseDeviceNumber.makeUniqueDN(path.getDKC(), path.getCU(), path.getLDEV());
        key = CacheLib.getLUPathDevNum(devNum);
        CacheLib.addToMap(pathMap, key, path);
    }

    /**
     * This method is used by the provider as part of caching
     * 
     * @param mapping
     * @throws RemoteException
     * @throws SANRmiException
     * @throws WBEMException
     */
    public static void cache(RMIObjectMapping mapping) throws RemoteException, SANRmiException,
            WBEMException {
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = (HitachiCacheInterface) rmiObj.smisGetHitachiCacheIF();

        // Double-checked: the unlocked test skips locking when already cached, and the re-test
        // under the class-wide lock stops two concurrent callers from both loading and adding the
        // full path set. The lock is shared by all arrays.
        if (!cache.isCached(clz)) {
            synchronized (LUPathObject.class) {
                if (!cache.isCached(clz)) {
                    ClosableAddableIteratorCB<LUPathObject> callback = new ClosableAddableIteratorCB<LUPathObject>();
                    // Unfiltered fetch of every path on this array, delivered through the
                    // callback's wrapped iterator.
                    getUnCachedLUPaths(rmiObj, callback, (short) -1, (short) -1, -1L);
                    CloseableAddableIterator<LUPathObject> cbIter = callback
                            .getWrappedCloseableAddableIter();

                    HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();

                    List<LUPathObject> paths = new ArrayList<LUPathObject>();
                    // Drains the iterator, keeping each path both in the flat list and under its
                    // three lookup keys before a single cache write.
                    while (cbIter.hasNext()) {
                        LUPathObject path = cbIter.next();
                        paths.add(path);
                        addPathToMap(pathMap, path);
                    }
                    CacheLib.addDataToCache(pathMap, paths, clz, mapping.getSerialNumber());

                } else {
                    // Reached when another thread finished caching while this one waited for the
                    // lock.
                    Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                    logger.log(Level.WARNING, "LUPathObject is already cached for {0}",
                            mapping.getSerialNumber());
                }
            }
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
            logger.log(Level.WARNING, "LUPathObject is already cached in {0}",
                    mapping.getSerialNumber());
        }
    }

    /**
     * This breaks up the call to {@link RMIObjectCache#getLUPathIndex(Robj_interface_RJiLDEVIndex[])} into multiple
     * smaller calls of at most 256 items each.
     * 
     * @param rmiObj
     *            the handle to the SMIA we are using
     * @return the results of all the queries
     * @throws RemoteException
     * @throws SANRmiException
     * @throws WBEMException
     */
    private static Robj_interface_RJiLUPathIndex[] callLUPathInChunks(RMIObjectCache rmiObj)
            throws RemoteException, SANRmiException, WBEMException {
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
        String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
        logger.log(Level.INFO, "entering callLUPathInChunks for {0}", serialNum);
        Robj_interface_RJiLDEVIndex[] ldevIdxArray = rmiObj.getLDEVIndex();
        logger.log(Level.FINE, "getLDEVIndex returned {0} from {1}", new Object[]{ldevIdxArray.length,
                    serialNum});

        final int MAX_ARRAY_SIZE = 256;
        ArrayList<Robj_interface_RJiLUPathIndex> result = new ArrayList<Robj_interface_RJiLUPathIndex>(
                ldevIdxArray.length);

        // Example: 600 LDEV indexes give numCalls 2 and remainder 88, so calls of 256, 256 and 88
        // items. 512 gives two full calls and no tail. 0 gives no calls and an empty result.
        int numCalls = ldevIdxArray.length / MAX_ARRAY_SIZE;
        int remainder = ldevIdxArray.length % MAX_ARRAY_SIZE;
        logger.log(Level.INFO, "We will call getLUPathIndex {0} times on {1}", new Object[]{
                    numCalls + (remainder > 0 ? 1 : 0), serialNum});

        int x = 0;
        int totalElements = 0; // let's keep track of how many elements we actually process

        // One buffer is reused for every full chunk. When there are no full chunks, it is sized to
        // the remainder directly so no second array is needed. Each call's returned array is
        // appended to result before the buffer is refilled.
        Robj_interface_RJiLDEVIndex[] callParam = new Robj_interface_RJiLDEVIndex[numCalls > 0 ? MAX_ARRAY_SIZE
                : remainder];
        for (x = 0; x < numCalls; x++) {
            // Chunk x covers source indexes 256*x through 256*x+255.
            System.arraycopy(ldevIdxArray, MAX_ARRAY_SIZE * x, callParam, 0, MAX_ARRAY_SIZE);
            logger.log(Level.FINE, "Calling getLUPathIndex with {0} items on {1}", new Object[]{
                        callParam.length, serialNum});
            Robj_interface_RJiLUPathIndex[] tempArray = rmiObj.getLUPathIndex(callParam);
            totalElements += callParam.length;
            logger.log(Level.FINE, "getLUPathIndex returned {0} elements from {1}", new Object[]{
                        tempArray.length, serialNum});
            result.addAll(Arrays.asList(tempArray));
        }
        // A smaller tail array is needed only when the full-size buffer was created; with no full
        // chunks the buffer already has the remainder's length.
        if (numCalls > 0 && remainder > 0) {
            callParam = new Robj_interface_RJiLDEVIndex[remainder];
        }
        if (remainder > 0) {
            // After the loop x equals numCalls, so the tail starts just past the last full chunk,
            // e.g. at index 512 for 600 entries.
            System.arraycopy(ldevIdxArray, MAX_ARRAY_SIZE * x, callParam, 0, remainder);
            logger.log(Level.FINE, "Calling getLUPathIndex with {0} items", callParam.length);
            Robj_interface_RJiLUPathIndex[] tempArray = rmiObj.getLUPathIndex(callParam);
            logger.log(Level.FINE, "getLUPathIndex returned {0} elements from {1}", new Object[]{
                        tempArray.length, serialNum});
            totalElements += callParam.length;
            result.addAll(Arrays.asList(tempArray));
        }
        // totalElements counts LDEV indexes sent, not paths returned, so the two logged numbers
        // can differ.
        logger.log(Level.INFO, "Total number of LDEVIndexes processed {0}, retrieved {1} LUPaths on {2}",
                new Object[]{totalElements, result.size(), serialNum});
        return result.toArray(new Robj_interface_RJiLUPathIndex[result.size()]);
    }

    /**
     * This function creates a string formatted as: serialnumber.port.hostgroup
     * 
     * @param serialNum
     * @param port
     * @param hostGrp
     * @return a string object of the information that was provided
     */
    private static final String createPortHostgroupString(String serialNum, short port, short hostGrp) {
        // Shorts are appended in decimal, so port 5 and host group 2 give the serial followed by
        // ".5.2". getFreeLunNumber, isLunUsed and unassignLunNumber all build keys this way, so
        // their reservations line up.
        StringBuilder str = new StringBuilder(serialNum);
        str.append(".");
        str.append(port);
        str.append(".");
        str.append(hostGrp);

        return str.toString();
    }

    /**
     * Returns the lowest LUN number from 0 to 2046 that is neither on the port and host group nor
     * already reserved, and reserves it in assignedLuns. Returns -1 when every number in that
     * range is taken. The reservation lasts until unassignLunNumber removes it.
     */
    public static short getFreeLunNumber(String serialNum, short pPort, short pHostgroup)
            throws WBEMException {
        short ret = -1;
        String portHostgroupString = createPortHostgroupString(serialNum, pPort, pHostgroup);
        Set<Short> assignedLunsForPortHostgroup = null;
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
        // The map lock is held only to find or create the per-key set, so callers for different
        // port and host group keys don't wait on each other during the array query below.
        synchronized (assignedLuns) {
            assignedLunsForPortHostgroup = assignedLuns.get(portHostgroupString);
            if (null == assignedLunsForPortHostgroup) {
                logger.log(Level.FINE, "Creating new set for port {0} and hostgroup {1} for {2}",
                        new Object[]{pPort, pHostgroup, serialNum});
                assignedLunsForPortHostgroup = new HashSet<Short>();
                assignedLuns.put(portHostgroupString, assignedLunsForPortHostgroup);
            }
        }
        // Holding the set's lock across both the array query and the reservation stops two
        // concurrent getFreeLunNumber calls for the same key from picking the same number.
        synchronized (assignedLunsForPortHostgroup) {
            HashSet<Short> luns = getLunNums(serialNum, pPort, pHostgroup);
            // The bound is exclusive, so 2047 is never chosen. If the array reports LUNs {0, 1}
            // and 2 is reserved, 3 is returned and added to the reserved set.
            for (short i = 0; i < 2047; i++) {
                if (!assignedLunsForPortHostgroup.contains(i) && !luns.contains(i)) {
                    ret = i;
                    assignedLunsForPortHostgroup.add(i);
                    logger.log(Level.INFO, "Using LUNNum {0} for port {1}, hostgroup {2} on {3}",
                            new Object[]{i, pPort, pHostgroup, serialNum});
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Collects the distinct LUN numbers on the given port and host group. If the NoCacheLUPath
     * provider property is set to any value, the array is queried directly; otherwise the cached
     * lookup is used, which falls back to a live query when the class is not cached.
     */
    public static HashSet<Short> getLunNums(String serialNum, short pPort, short pHostgroup)
            throws WBEMException {
        HashSet<Short> ret = new HashSet<Short>();
        ClosableAddableIteratorCB<LUPathObject> callback = new ClosableAddableIteratorCB<LUPathObject>();

        String noCache = ProviderProperties.getProviderProperties().getProperty("NoCacheLUPath");
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
        if (null != noCache) {
            try {
                LUPathObject.getUnCachedLUPaths(rmiObj, callback, pPort, pHostgroup, -1);
            } catch (Exception th) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
            }
        } else {
            LUPathObject.getLUPaths(rmiObj, callback, pPort, pHostgroup);
        }

        CloseableAddableIterator<LUPathObject> luPaths = callback.getWrappedCloseableAddableIter();
        // Duplicate LUNs collapse in the set, so its size can be smaller than the number of paths
        // read.
        while (luPaths.hasNext()) {
            LUPathObject luPath = luPaths.next();
            ret.add(new Short(luPath.getSLun()));
        }

        return ret;
    }

    /**
     * Used when no RMI object is given: each registered array is queried with its own callback,
     * the results are forwarded to the shared callback, and null mapping entries are logged and
     * skipped.
     */
    private static void getLUPaths(IteratorCallback<LUPathObject> callback, short sPort,
            short sHostgroup, long pDevNum) throws WBEMException {
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();

        for (RMIObjectMapping mapObj : mappings) {
            if (null != mapObj) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<LUPathObject> arrayCallback = new ClosableAddableIteratorCB<LUPathObject>();
                getLUPaths(mapObj.getRMIObject(), arrayCallback, sPort, sHostgroup, pDevNum);
                // A false result from passOn ends the loop, so the remaining arrays are not
                // queried; done is still called once after the loop.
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
     * Device-number lookup. Port -1 turns off the port filter, so the five-argument method reaches
     * its device-number branch.
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            long devNum) throws WBEMException {
        getLUPaths(rmiObj, callback, ((short) -1), devNum);
    }

    /**
     * Port-only lookup with no host group or device filter.
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            short sPort) throws WBEMException {
        getLUPaths(rmiObj, callback, sPort, -1L);
    }

    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            short sPort, long pDevNum) throws WBEMException {
        getLUPaths(rmiObj, callback, sPort, (short) -1, pDevNum);
    }

    /**
     * Port plus host group. The five-argument method ignores the host group when the port is -1,
     * and ignores the device number whenever a port is given.
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            short sPort, short hostGrp) throws WBEMException {
        getLUPaths(rmiObj, callback, sPort, hostGrp, -1);
    }

    /**
     * Filter precedence: a port, narrowed by host group when one is given, wins; then the device
     * number; then all paths. A host group without a port is not applied. A null rmiObj searches
     * every array. From cache, results arrive in a single returnItems call.
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            short sPort, short sHostgroup, long pDevNum) throws WBEMException {
        if (null == rmiObj) {
            getLUPaths(callback, sPort, sHostgroup, pDevNum);
        } else {
            HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
            if (cache.isCached(clz)) {
                LUPathObject[] paths = null;
                String key = null;
                if (sPort != -1) {
                    if (-1 != sHostgroup) {
                        key = CacheLib.getLUPathPortHostgroup(sPort, sHostgroup);
                    } else {
                        key = CacheLib.getLUPathPort(sPort);
                    }
                    paths = cache.getCachedObject(key, clz);
                } else if (pDevNum != -1) {
                    key = CacheLib.getLUPathDevNum(pDevNum);
                    paths = cache.getCachedObject(key, clz);
                } else {
                    paths = cache.getCachedObject(clz);
                }
                // A null lookup means no entry exists for the key. That is a normal empty result,
                // so the callback is simply completed.
                if (paths != null) {
                    callback.returnItems(paths);
                } else {
                    Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                    logger.info("Did not find any LUPaths in cache that matched:" + key
                            + ", this is OK");
                    callback.done();
                }

            } else {
                // Falls back to a live array query. Any Throwable, including a WBEMException, is
                // wrapped as CIM_ERR_FAILED.
                cacheLogger.log(Level.WARNING, "LUPathObject not cached, performance issue");
                try {
                    getUnCachedLUPaths(rmiObj, callback, sPort, sHostgroup, pDevNum);
                } catch (Throwable e) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                            "Exception getting LUPaths: " + e, null, e);
                }
            }
        }

    }

    /**
     * Builds the combined device number from DKC, CU and LDEV and delegates to the device-number
     * lookup.
     */
    public static void getLUPaths(RMIObjectCache rmiObj, IteratorCallback<LUPathObject> callback,
            short dkc, short cu, short ldev) throws WBEMException {
        long devNum = BaseDeviceNumber.makeUniqueDN(dkc, cu, ldev);
        getLUPaths(rmiObj, callback, (short) -1, devNum);
    }

    /**
     * Queries the array directly: by port, then filtered to the host group in memory; by a single
     * device; or, with neither filter, for all LDEVs in chunks of 256. Each returned record
     * becomes one WorkerThread on a new TaskProcessor.
     */
    private static void getUnCachedLUPaths(RMIObjectCache rmiObj,
            IteratorCallback<LUPathObject> callback, short sPort, short sHostGroup, long pDevNum)
            throws RemoteException, SANRmiException, WBEMException {
        Robj_interface_RJiLUPathIndex[] luPaths;
        if (sPort != -1) {
            // The port query returns paths for every host group on that port, so the host group
            // filter is applied locally below.
            Robj_interface_RJiPortIndex portIndex = (Robj_interface_RJiPortIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJIPORTINDEX);
            portIndex.setSPort(sPort);
            luPaths = rmiObj.getLUPathIndex(portIndex);
            if (-1 != sHostGroup) {
                ArrayList<Robj_interface_RJiLUPathIndex> luPathList = new ArrayList<Robj_interface_RJiLUPathIndex>();
                for (Robj_interface_RJiLUPathIndex luPath : luPaths) {
                    if (sHostGroup == luPath.getSHostGroup()) {
                        luPathList.add(luPath);
                    }
                }
                luPaths = luPathList
                        .toArray(new Robj_interface_RJiLUPathIndex[luPathList.size()]);
            }
        } else if (pDevNum != -1) {
            Robj_interface_RJiLDEVIndex ldevIndex = (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(
                    RMIObjectCache.creationObjects.RJILDEVINDEX);
            // The combined device number is split back into three parts, and elements 0, 1 and 2
            // are assigned to DKC, CU and LDEV.
            short[] vals = BaseDeviceNumber.getDevIdStringValues(String.valueOf(pDevNum));
            ldevIndex.setSLDKC(vals[0]);
            ldevIndex.setSCU(vals[1]);
            ldevIndex.setSLDEV(vals[2]);
            Robj_interface_RJiLDEVIndex[] param = new Robj_interface_RJiLDEVIndex[]{ldevIndex};
            luPaths = rmiObj.getLUPathIndex(param);
        } else {
            luPaths = callLUPathInChunks(rmiObj);
        }
        // An empty result completes the callback immediately. Otherwise no worker would run, and
        // done is only signalled from a worker.
        if (luPaths.length > 0) {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            // The processor is created with the record count, which equals the number of workers
            // added below.
            TaskProcessor task = new TaskProcessor("LUPaths - " + serialNum, luPaths.length);
            for (Robj_interface_RJiLUPathIndex luPath : luPaths) {
                WorkerThread worker = new WorkerThread(callback, luPath, task, serialNum);
                task.addTask(worker);
            }
        } else {
            callback.done();
        }
    }

    /**
     * Reports whether a LUN is in use on the port and host group, either on the array or through
     * an earlier reservation. A free number is reserved as a side effect: if LUN 5 is not on the
     * array, the first call reserves it and returns false, and a second call returns true until
     * unassignLunNumber releases it.
     */
    public static boolean isLunUsed(String serialNum, short pPort, short pHostgroup,
            short pLunNumber) throws WBEMException {
        Set<Short> luns = getLunNums(serialNum, pPort, pHostgroup);
        boolean ret = luns.contains(new Short(pLunNumber));
        if (!ret) {
            String portHostgroupString = createPortHostgroupString(serialNum, pPort, pHostgroup);

            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            Set<Short> assignedLunsForPortHostgroup;
            synchronized (assignedLuns) {
                assignedLunsForPortHostgroup = assignedLuns.get(portHostgroupString);
                if (null == assignedLunsForPortHostgroup) {
                    logger.log(Level.FINE, "Creating set for port {0} and hostgroup {1}",
                            new Object[]{pPort, pHostgroup});
                    assignedLunsForPortHostgroup = new HashSet<Short>();
                    assignedLuns.put(portHostgroupString, assignedLunsForPortHostgroup);
                }
            }
            // Doing the check and the add under the set's lock lets only one caller claim a free
            // number.
            synchronized (assignedLunsForPortHostgroup) {
                if (!assignedLunsForPortHostgroup.contains(pLunNumber)) {
                    assignedLunsForPortHostgroup.add(pLunNumber);
                    logger.log(Level.INFO, "LUNNum {0} is available in port {1}", new Object[]{
                                pLunNumber, pPort});
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * @param modifiedPorts
     * @param added
     * @param removed
     * @param affectedDNs
     * @param serialNum
     * @throws WBEMException
     */
    public static void modifyCachedLUPath(List<Short> modifiedPorts, List<LUPathObject> added,
            List<LUPathObject> removed, LinkedList<Short[]> affectedDNs, String serialNum)
            throws WBEMException {
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");

        CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();

        // Make one call to getUnCachedLUPaths and sort all of the responses
        // based on port ID, instead of a call per port

        // ported paths from our smia
        AbstractMap<Short, List<LUPathObject>> sortedPaths;

        logger.log(Level.INFO, "Start processing LUPathObjects on {0}", serialNum);

        try {
            RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
            getUnCachedLUPaths(mapping.getRMIObject(), callback, (short) -1, (short) -1, -1);
            Queue<LUPathObject> realPaths = callback.getReturnValue();

            // get rid of the old objects
            callback = null;

            // And now we will sort the paths
            sortedPaths = sortRelaPathsByPortID(realPaths);

            // sortRelaPathsByPortID drains the queue with poll, so any entry still left was not
            // filed under a port and is logged.
            if (!realPaths.isEmpty()) {
                logger.log(Level.SEVERE, "While modifying LUPaths in cache for {0} we failed to sort out all uncached path information: {1}", new Object[]{serialNum, Arrays.toString(realPaths.toArray())});
            }

        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to get uncached LUPaths from " + serialNum, null, t);
        }

        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();

        logger.log(Level.INFO, "Processing {0} modified LUPathObjects on {1}", new Object[]{
                    modifiedPorts.size(), serialNum});

        for (Short modifiedPort : modifiedPorts) {
            callback = new CommonClassAsList<LUPathObject>();
            try {
                LUPathObject.getLUPaths(rmiObj, callback, modifiedPort);
            } catch (WBEMException we) {
                throw we;
            } catch (Throwable t) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception occurred trying to get cached LUPaths(" + modifiedPort
                        + ") on  " + serialNum, null, t);
            }

            List<LUPathObject> cachedPaths = callback.getReturnValue();
            // get rid of the old objects
            callback = null;

            // remove takes each modified port's live list out of the map. Live paths on ports not
            // listed in modifiedPorts are never compared.
            List<LUPathObject> actualPaths = sortedPaths.remove(modifiedPort);
            // The differences use equals, which compares the serial and all six fields. With live
            // {A, B} and cached {B, C}, added gains A and removed gains C.
            if (cachedPaths != null && actualPaths != null) {
                // We have some and want to check things
                // Remove everything from actual paths that is in cache, these are just new
                // everything left in cached is no longer ported
                added.addAll(actualPaths);
                added.removeAll(cachedPaths);

                cachedPaths.removeAll(actualPaths);
                removed.addAll(cachedPaths);

            } else if (cachedPaths == null && actualPaths != null) {
                // none cached but all are new
                added.addAll(actualPaths);
            } else if (cachedPaths != null & actualPaths == null) {
                // nothing new, but we knock a bunch out
                removed.addAll(cachedPaths);
            }
        }
        // Every entry in added is cached and recorded in affectedDNs, including any the caller
        // placed in the list before this call.
        HashMap<String, List<LUPathObject>> addedMap = new HashMap<String, List<LUPathObject>>();
        for (LUPathObject path : added) {
            addPathToMap(addedMap, path);
            affectedDNs.offer(new Short[]{path.CU, path.LDEV});
        }
        CacheLib.addDataToCache(addedMap, added, clz, serialNum);
        // Removal runs after the additions and uses the same three keys.
        removeItemsFromMap(removed, affectedDNs, serialNum);
        logger.log(Level.INFO, "Done processing LUPathObjects on {0}", serialNum);
    }

    /**
     * This will create a LUPathObject object, based on mInfo, and return it to the passed in callback.
     * 
     * @param serialNumber
     * @param mCallBack
     * @param mInfo
     * @return returns true if more items could be processed, false otherwise
     */
    public static boolean processInfoDetail(String serialNumber,
            IteratorCallback<LUPathObject> mCallBack, Robj_interface_RJiLUPathIndex mInfo) {
        LUPathObject lup = new LUPathObject(serialNumber, mInfo);
        // The callback's boolean is returned as is; WorkerThread treats false as a request to
        // stop.
        return mCallBack.returnItem(lup);
    }

    /**
     * Mirrors the add path: it rebuilds the same three keys for each path so CacheLib can remove
     * it from every list it was stored under, and records each CU/LDEV pair in affectedDNs.
     */
    private static void removeItemsFromMap(List<LUPathObject> theList,
            LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException {
        HashMap<String, List<LUPathObject>> pathMap = new HashMap<String, List<LUPathObject>>();

        for (LUPathObject path : theList) {
            addPathToMap(pathMap, path);
            affectedDNs.offer(new Short[]{path.CU, path.LDEV});
        }
        CacheLib.removeDataFromCache(pathMap, theList.toArray(new LUPathObject[theList.size()]),
                clz, serialNum);
    }

    /**
     * @param removedPorts
     * @param affectedDNs
     * @param serialNum
     * @return the paths that were removed from the cache
     * @throws WBEMException
     */
    public static LUPathObject[] removeLUPathFromCache(List<Short> removedPorts,
            LinkedList<Short[]> affectedDNs, String serialNum) throws WBEMException {
        List<LUPathObject> paths = new ArrayList<LUPathObject>(removedPorts.size());
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = mapping.getRMIObject();

        try {
            for (Short portID : removedPorts) {
                CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
                // Reads each port's paths through the cached lookup, falling back to a live query
                // when the class is not cached, so what gets evicted is what that lookup returns.
                LUPathObject.getLUPaths(rmiObj, callback, portID);
                List<LUPathObject> temp = callback.getReturnValue();
                // Manually cleanup the objects
                callback = null;
                paths.addAll(temp);
            }

            // With no paths found, nothing is evicted and an empty array is returned.
            if (!paths.isEmpty()) {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                logger.info("Processing " + paths.size()
                        + " LUPathObjects being removed from cache");

                removeItemsFromMap(paths, affectedDNs, serialNum);
                logger.info("Done processing LUPathObjects");
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable t) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                    "Exception occurred trying to remove LUPath from cache" + t, null, t);
        }
        return paths.toArray(new LUPathObject[paths.size()]);
    }

    /**
     * This takes an unsorted Queue of LUPathObjects and sorts them by port id. So all the paths with port 1 will end up
     * in the same list.
     * 
     * @param unsorted
     *            the unsorted queue of LUPathObject's
     * @return the sorted version of unsorted, specified as {@code portID => List(LUPathObject)}
     */
    private static AbstractMap<Short, List<LUPathObject>> sortRelaPathsByPortID(
            Queue<LUPathObject> unsorted) {
        // Drains the queue completely. Within each port's list, paths keep the order in which they
        // were polled.
        HashMap<Short, List<LUPathObject>> ret = new HashMap<Short, List<LUPathObject>>();

        LUPathObject path;
        while ((path = unsorted.poll()) != null) {
            List<LUPathObject> qByPort = ret.get(path.getSPort());
            if (qByPort == null) {
                qByPort = new ArrayList<LUPathObject>();
                ret.put(path.getSPort(), qByPort);
            }
            qByPort.add(path);
        }

        return ret;
    }

    /**
     * Releases LUN reservations made by getFreeLunNumber or isLunUsed; numbers that were not
     * reserved are only logged. The per-key set stays in the map even when it becomes empty.
     */
    public static void unassignLunNumber(String pSerialNum, short pPort, short pHostgroup, short[] pLunNums) {
        synchronized (assignedLuns) {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            String portHostgroupString = createPortHostgroupString(pSerialNum, pPort, pHostgroup);
            logger.log(Level.INFO, "Examining assignedLuns for port {0}", portHostgroupString);
            Set<Short> assignedLunsForPort = assignedLuns.get(portHostgroupString);
            if (null != assignedLunsForPort) {
                logger.log(Level.INFO, "assignedLunsForPort: {0}", assignedLunsForPort);
                // The map lock is still held while the set lock is taken, so a concurrent
                // reservation on the same key waits until the removals finish. Each short is boxed
                // to Short so that remove matches the set's Short entries.
                synchronized (assignedLunsForPort) {
                    for (Short lunNum : pLunNums) {
                        if (assignedLunsForPort.remove(lunNum)) {
                            logger.log(Level.INFO, "Removed LUNNum {0} from {1}", new Object[]{lunNum, portHostgroupString});
                        } else {
                            logger.log(Level.INFO, "LUNNum {0} was not listed in for {1}", new Object[]{lunNum, portHostgroupString});
                        }
                    }
                }
            } else {
                logger.log(Level.WARNING, "{0} was not in assignedLuns", portHostgroupString);
            }
        }
    }

    /**
     * DKC, CU and LDEV name the device; SPort, SHostGrp and SLun say where it is presented. All
     * six, along with the superclass comparison, decide equals and hashCode.
     */
    private short DKC;
    private short CU;

    private short LDEV;

    private short SLun;

    private short SPort;

    private short SHostGrp;

    /**
     * Deep copy of the incoming object
     * 
     * @param orig
     */
    LUPathObject(LUPathObject orig) {
        super(orig.getSerialNumber());
        copy(orig);
    }

    /**
     * Copies the six values out of the index record; the record itself is not kept.
     */
    LUPathObject(String serialNum, Robj_interface_RJiLUPathIndex pathInfo) {
        super(serialNum);
        DKC = pathInfo.getSLDKC();
        CU = pathInfo.getSCU();
        LDEV = pathInfo.getSLDEV();
        SLun = pathInfo.getSLUN();
        SPort = pathInfo.getSPort();
        SHostGrp = pathInfo.getSHostGroup();
    }

    private void copy(LUPathObject orig) {
        this.DKC = orig.getDKC();
        this.CU = orig.getCU();
        this.LDEV = orig.getLDEV();
        this.SLun = orig.getSLun();
        this.SPort = orig.getSPort();
        this.SHostGrp = orig.getSHostGrp();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass comparison runs first. The getClass test below means a subclass instance
        // never equals a LUPathObject.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LUPathObject other = (LUPathObject) obj;
        if (CU != other.CU) {
            return false;
        }
        if (DKC != other.DKC) {
            return false;
        }
        if (LDEV != other.LDEV) {
            return false;
        }
        if (SHostGrp != other.SHostGrp) {
            return false;
        }
        if (SLun != other.SLun) {
            return false;
        }
        if (SPort != other.SPort) {
            return false;
        }
        return true;
    }

    public short getCU() {
        return CU;
    }

    /**
     * Decimal string of the same combined number that addPathToMap uses for the device key.
     */
    public String getDeviceID() {
        return String.valueOf(BaseDeviceNumber.makeUniqueDN(DKC, CU, LDEV));
    }

    /**
     * Resolves the device through the RMI object mapped to this path's serial number.
     */
    public DeviceNumber getDeviceNumber() throws WBEMException {

        return DeviceNumber.find(
                this.getDeviceID(),
                RMIObjectMapping.getRMIObjectMapping(
                this.getSerialNumber()).getRMIObject());
    }

    public short getDKC() {
        return DKC;
    }

    public short getLDEV() {
        return LDEV;
    }

    /**
     * Uppercase hex without padding, e.g. LUN 26 gives "1A". A negative LUN is sign-extended
     * first, so -1 gives "FFFFFFFF".
     */
    public String getLunString() {
        return Integer.toHexString(new Short(this.SLun).intValue()).toUpperCase();
    }

    public short getSHostGrp() {
        return SHostGrp;
    }

    public short getSLun() {
        return SLun;
    }

    public short getSPort() {
        return SPort;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields as equals, so equal paths get equal hash codes in hash-based
        // collections.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + CU;
        result = prime * result + DKC;
        result = prime * result + LDEV;
        result = prime * result + SHostGrp;
        result = prime * result + SLun;
        result = prime * result + SPort;
        return result;
    }

    @Override
    public String toString() {
        // Lists the serial number and all six fields; the leftover-path SEVERE log in
        // modifyCachedLUPath prints paths this way.
        StringBuilder ret = new StringBuilder(LUPathObject.class.getSimpleName());
        ret.append(" - ");
        ret.append("serialNumber: ");
        ret.append(this.getSerialNumber());
        ret.append(", ");
        ret.append("DKC: ");
        ret.append(this.getDKC());
        ret.append(", ");
        ret.append("CU: ");
        ret.append(this.getCU());
        ret.append(", ");
        ret.append("LDEV: ");
        ret.append(this.getLDEV());
        ret.append(", ");
        ret.append("sPort: ");
        ret.append(this.getSPort());
        ret.append(", ");
        ret.append("sLUN: ");
        ret.append(this.getSLun());
        ret.append(", ");
        ret.append("SHostGroup: ");
        ret.append(this.getSHostGrp());
        return ret.toString();
    }

}
