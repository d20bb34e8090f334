/*
 * Loads LDEV nicknames from storage devices, keeps them in each device's Hitachi cache, and looks
 * them up by device number. Uncached reads go through getUnCachedLDevNicknames, which turns device
 * numbers into integer indexes, asks the RMI object for resource names, and hands each name to a
 * WorkerThread on a TaskProcessor. Results flow to an IteratorCallback, which the worker whose
 * taskDone count drops below 1 closes with done. Cached entries are keyed by
 * CacheLib.getLDEVNicknameByDN and stored under the array class clz. modifyCachedNickename diffs
 * the cache against the device and applies only the changes.
 */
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

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiResourceName;

public class LDevNickname extends AbstractNickName implements Comparable<LDevNickname>{

    /**
     * Array class used as the type key for every cache lookup, store and removal of nicknames in
     * this class.
     */
    private final static Class<LDevNickname[]> clz = LDevNickname[].class;

    private static final long serialVersionUID = -8551378405965267479L;

    /**
     * Drains the callback's wrapped iterator, collecting each nickname into the caller's list and
     * into a new map keyed by device number, so both can be handed to CacheLib.addDataToCache
     * together.
     */
    private static HashMap<String, List<LDevNickname>> addLDevNicknameToMap(
            ClosableAddableIteratorCB<LDevNickname> callback,
            List<LDevNickname> nicknames){
        HashMap<String, List<LDevNickname>> map = new HashMap<>();
        CloseableAddableIterator<LDevNickname> wrappedIter = callback.getWrappedCloseableAddableIter();
        while(wrappedIter.hasNext()){
            LDevNickname nickname = wrappedIter.next();
            addLDevNicknameToMap(map, nickname);
            nicknames.add(nickname);
        }
        return map;
    }

    /**
     * Files a nickname in the map under the cache key derived from its device number, so a later
     * lookup by that device number finds it.
     */
    private static void addLDevNicknameToMap(HashMap<String, List<LDevNickname>> map,
            LDevNickname nickname){
        String key = CacheLib.getLDEVNicknameByDN(nickname.getDeviceNumber());
        CacheLib.addToMap(map, key, nickname);
    }
    /**
     * Reads every nickname from the device behind this mapping and stores them in that device's
     * cache. It uses double-checked locking on the class: the second isCached test inside the lock
     * stops a thread that waited on the lock from caching the same data again.
     */
    public static void cache(RMIObjectMapping mapping) throws WBEMException{
        // Get the cache of the RMI object
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // If it is already cached only log a warning
        if(!cache.isCached(clz)){
            // Guard against two threads caching the same array at once
            synchronized(LDevNickname.class){
                // Check a second time in case another thread grabbed the lock
                // before we did.
                if(!cache.isCached(clz)){
                    // Grab all nicknames
                    ClosableAddableIteratorCB<LDevNickname> callback = new ClosableAddableIteratorCB<>();
                    // A null device number asks for every LDEV rather than one.
                    getUnCachedLDevNicknames(rmiObj, callback, null);

                    // Store the nicknames and add them to a map
                    List<LDevNickname> nicknames = new ArrayList<>();
                    HashMap<String, List<LDevNickname>> map =
                            addLDevNicknameToMap(callback, nicknames);

                    // Add the nicknames to the cache
                    CacheLib.addDataToCache(map, nicknames, clz,
                            mapping.getSerialNumber());
                }else{
                    cacheLogger.warning("LDevNickname is already in the cache");
                }
            }
        }else{
            cacheLogger.warning("LDevNickname is already in the cache");
        }
    }

    /**
     * Resolves the mapping from the device number's serial number, then delegates to the lookup by
     * RMI object.
     */
    public static final LDevNickname find(DeviceNumber deviceNumber) throws WBEMException{
        RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(
                deviceNumber.getSerialNumber()).getRMIObject();
        return find(rmiObj, deviceNumber.getDNAsString());
    }

    /**
     * Returns the single nickname for lDevID, or null when the cache holds none for it. A cached
     * key that maps to more than one nickname fails with CIM_ERR_FAILED. When nothing is cached,
     * the device is queried for just that LDEV.
     */
    public static final LDevNickname find(RMIObjectCache rmiObj, String lDevID)
            throws WBEMException{
        LDevNickname ret = null;
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if(cache.isCached(clz)){
            String key = CacheLib.getLDEVNicknameByDN(lDevID);
            LDevNickname [] nicknames = cache.getCachedObject(key, clz);
            if(nicknames !=null){
                if(nicknames.length != 1){
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                            rmiObj.getSMISMappingContainer().getSerialNumber()+
                            " has "+nicknames.length+" nicknames "+
                            " for DeviceID: "+lDevID+" but there should only be one.");
                }
                ret = nicknames[0];
            }
        }else {
            providerLogger.log(Level.WARNING, "LDevNickname not cached on "
                    + "{0} this will affect performance",
                    rmiObj.getSMISMappingContainer().getSerialNumber());
            // Grab directly from the device
            try{
                FindMethodCallbackHandler<LDevNickname> callback =
                        new FindMethodCallbackHandler<>();
                getUnCachedLDevNicknames(rmiObj, callback, lDevID);
                ret = callback.getReturnValue();
            }catch(WBEMException we){
                // WBEMExceptions pass through unchanged, and any other throwable is wrapped so
                // callers see only WBEMException.
                throw we;
            }catch(Throwable e){
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * Covers every known mapping when no RMI object is given. Each device fills its own callback,
     * which is then passed on to the shared one. A false result from passOn ends the loop early.
     * done is called on the shared callback exactly once, after the loop.
     */
    private static final void getNicknames(IteratorCallback<LDevNickname> callback,
            String deviceNumber) throws WBEMException{
        // Get all the mapping objects
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping mapObj : mappings){

            // Get all of the nicknames from the devices
            if (null != mapObj){
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<LDevNickname> arrayCallback = new ClosableAddableIteratorCB<LDevNickname>();
                getNicknames(mapObj.getRMIObject(), arrayCallback, deviceNumber);
                if (!arrayCallback.passOn(callback)){
                    break;
                }
            }
            else providerLogger.severe("One of the objects returned from getAllMappings is null");
        }
        callback.done();
    }

    public static final void getNicknames(RMIObjectCache rmiObj,
            IteratorCallback<LDevNickname> callback, String deviceNumber) throws
            WBEMException{
        // A null RMI object means search all devices.
        if (null == rmiObj){
            getNicknames(callback, deviceNumber);
            return;
        }
        // Get the cache
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if(cache.isCached(clz)){
            LDevNickname [] nicknames = null;
            String key = null;
            // With no device number, the whole cached array is returned. Otherwise only the entry
            // under that device's key is returned.
            if(null == deviceNumber){
                nicknames = cache.getCachedObject(clz);
            }else{
                key = CacheLib.getLDEVNicknameByDN(deviceNumber);
                nicknames = cache.getCachedObject(key, clz);
            }
            if(nicknames !=null){
                callback.returnItems(nicknames);
            }else{
                providerLogger.log(Level.WARNING, "No LDevNicknames in {0}",
                        rmiObj.getSMISMappingContainer().getSerialNumber());
                // An empty cache result still ends the iteration so the consumer does not wait.
                callback.done();
            }
        }else{
            // Log a warning message then go get the nicknames
            LogRecord record = new LogRecord(Level.WARNING, "LDEVNickName not cached on {0}, performance issue");
            record.setParameters(new Object[] {rmiObj.getSMISMappingContainer().getSerialNumber()});
            record.setThrown(new Exception(record.getMessage()));

            cacheLogger.log(record);

            getUnCachedLDevNicknames(rmiObj, callback, deviceNumber);
        }
    }

    /**
     * Errors are never thrown from here. They are passed to callback.exceptionOccurred and
     * followed by done. On success the workers, not this method, finish the callback.
     */
    private static void getUnCachedLDevNicknames(RMIObjectCache rmiObj,
            IteratorCallback<LDevNickname> callback, String deviceNum) {
        try{
            // Get the device numbers
            CommonClassAsList<DeviceNumber> dnCallback = new CommonClassAsList<>();
            // deviceNum restricts the result to one LDEV when it is not null.
            DeviceNumber.getDNs(rmiObj, dnCallback, false, false, deviceNum);
            LinkedList<DeviceNumber> dns = dnCallback.getReturnValue();
            // Clears the reference once the list is obtained. The loop below also drains the list
            // with poll while filling the index array.
            dnCallback = null;
            int numLDEVs = dns.size();
            if(numLDEVs>0){
                // Create an array to store the ldevs we are interested in
                int [] ldevIndexes = new int[numLDEVs];

                // Retrieve all the device numbers and store as integer index
                int count = 0;
                for(DeviceNumber dn; (dn = dns.poll()) != null;){
                    // Device numbers must parse as decimal integers, so "10" and "11" give indexes
                    // {10, 11}. A non-numeric value throws, and the catch block reports it.
                    ldevIndexes[count++] = Integer.parseInt(dn.getDNAsString());
                }

                Robj_interface_RJiResourceName [] resourceNames =
                        rmiObj.getResourceName(1, ldevIndexes);
                if (null != resourceNames && resourceNames.length > 0
                        ){
                    String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
                    TaskProcessor task = new TaskProcessor("LDevNickname - "+serialNum, resourceNames.length);
                    for (Robj_interface_RJiResourceName resourceName : resourceNames) {
                        // Stops queuing workers once a worker has signalled stop, for example
                        // because the consumer refused an item.
                        if (task.shouldStop()) {
                            callback.done();
                            return; // Don't continue processing nicknames if our task is stopped
                        }
                        WorkerThread worker = new WorkerThread(serialNum,callback, resourceName, task);
                        task.addTask(worker);
                    }
                }else{
                    callback.done();
                }
            }else{
                // Return empty list
                callback.done();
            }
        }catch (Exception e){
            WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            callback.exceptionOccurred(we);
            callback.done();
        }
    }

    /**
     * Appends the differences between the cached and the device nicknames to the caller's three
     * lists, then updates the cache to match. The modified list receives copies holding the old
     * names, while the cached objects themselves are updated in place.
     */
    public static void modifyCachedNickename(List<LDevNickname> added,
            List<LDevNickname> removed, List<LDevNickname> modified,
            String serialNum)throws WBEMException{
        try{
            // Get the cached nicknames.
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
            CommonClassAsList<LDevNickname> callback = new CommonClassAsList<LDevNickname>();
            getNicknames(rmiObj, callback, null);
            LinkedList<LDevNickname> cachedList = callback.getReturnValue();
            callback = null;
            cacheLogger.log(Level.INFO, "Found {0} cached LDevNicknames on {1}", new Object[] {cachedList.size(), serialNum});

            // Get the LDEV Nicknames directly from the device.
            callback = new CommonClassAsList<LDevNickname>();
            getUnCachedLDevNicknames(rmiObj, callback, null);
            List<LDevNickname> newList = callback.getReturnValue();
            callback = null;
            cacheLogger.log(Level.INFO, "Found {0} LDevNicknames on {1}", new Object[] {newList.size(), serialNum});

            // Compare the two lists
            Collections.sort(newList);
            Collections.sort(cachedList);
            LDevNickname cached = null;
            // Worked example: cached {1:"a", 2:"b"} against device {2:"c", 3:"d"} puts 1 in
            // removed and a copy of 2:"b" in modified, renames the cached 2 to "c", and leaves 3
            // to be added.
            while((cached = cachedList.poll()) != null){ // Find the items which have been modified or removed
                int index = Collections.binarySearch(newList, cached);
                if(index >= 0){
                    // Removing each matched entry leaves only device numbers that are not cached,
                    // and those become the added list.
                    LDevNickname newNick = newList.remove(index);
                    if(!cached.equals(newNick)){
                        modified.add(new LDevNickname(cached));
                        cached.setNickname(newNick.getNickname());
                    }
                }else{
                    removed.add(cached);
                }
            }
            // Add the remaining elements from the new list
            added.addAll(newList);

            cacheLogger.log(Level.INFO, "Found that {0} LDevNicknames have been modified, {1}"
                    + "  removed and {2} added on {3}", new Object[] {modified.size(), removed.size(), added.size(), serialNum});

            // Remove the removed elements from the cache and add the added ones
            HashMap<String, List<LDevNickname>> nicknameMap = new HashMap<>();

            if(!removed.isEmpty()){
                removeItemsFromMap(nicknameMap, removed, serialNum);
                // The map is reused for the additions, so the keys of removed items must not reach
                // addDataToCache.
                nicknameMap.clear(); // empty the map
            }
            if(!added.isEmpty()){
                for(LDevNickname nickname : added){
                    addLDevNicknameToMap(nicknameMap, nickname);
                }
                CacheLib.addDataToCache(nicknameMap, added, clz, serialNum);
            }
        }catch (WBEMException we){
            throw we;
        }catch (Throwable t){
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to modify LDevNickname in cache"+t, null, t);
        }
        cacheLogger.info("Done modifiying cached LDevNickname");
    }

    /**
     * Returns true to keep processing. A null or empty name is skipped and also returns true.
     * Otherwise the callback's answer decides, and false asks the workers to stop.
     */
    public static boolean processResourceName(IteratorCallback<LDevNickname> mCallback, Robj_interface_RJiResourceName resourceName, String serialNum) {
        boolean ret = true;
        String nickName = resourceName.getName();
        if(null != nickName && 0 != nickName.length()){
            LDevNickname nickname = new LDevNickname(resourceName.getNumber(), resourceName.getName(), serialNum);
            ret = mCallback.returnItem(nickname);
        }
        return ret;
    }

    private static void removeItemsFromMap(HashMap<String, List<LDevNickname>> nickNameMap,
            List<LDevNickname> theList, String serialNum) throws WBEMException{
        for(LDevNickname nickName: theList){
            addLDevNicknameToMap(nickNameMap, nickName);
        }
        CacheLib.removeDataFromCache(nickNameMap, theList.toArray(new LDevNickname[0]), clz, serialNum);
    }

    /**
     * Stores the integer device number as its decimal string, which is the form compareTo and the
     * cache keys use.
     */
    private LDevNickname(int deviceNumber, String name, String serialNum) {
        super(String.valueOf(deviceNumber), serialNum, name);
    }

    /**
     * Copy constructor that duplicates all three strings. It is used to keep the old values before
     * the cached object is renamed.
     */
    public LDevNickname(LDevNickname cached){
        super(new String(cached.getDeviceNumber()),
                new String(cached.getSerialNumber()),
                new String(cached.getNickname()));
    }

    @Override
    public int compareTo(LDevNickname other) {
        // The comparison is by string, not by number, ignoring case. This gives "10" before "9",
        // which is the ordering the sort and binarySearch above rely on.
        return getDeviceNumber().compareToIgnoreCase(other.getDeviceNumber());
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("LDevNickname ");
        builder.append(super.toString());
        return builder.toString();
    }

    /**
     * One queued unit of work that turns a single resource name into a nickname for the shared
     * callback.
     */
    private static class WorkerThread implements Task{

        private final IteratorCallback<LDevNickname> mCallback;
        private final TaskProcessor mTheTask;
        private final Robj_interface_RJiResourceName mTheVal;
        private final String mSerialNum;

        public WorkerThread(String serialNum, IteratorCallback<LDevNickname>callback,
                Robj_interface_RJiResourceName val, TaskProcessor pTheTask){
            this.mSerialNum = serialNum;
            this.mCallback = callback;
            this.mTheVal = val;
            this.mTheTask = pTheTask;
        }
        @Override
        public void doTask() {
            try{
                // Workers that start after a stop was signalled skip their item but still count
                // themselves as done in finally.
                if(!mTheTask.shouldStop()){
                    boolean ret = LDevNickname.processResourceName(mCallback, mTheVal, mSerialNum);
                    if(!ret){
                        mTheTask.setStop(true); // Signal to other threads to stop
                    }
                }
            }catch(Throwable e){
                WBEMException we;
                if(e.getClass().isInstance(WBEMException.class)){
                    we = (WBEMException) e;
                } else{
                    // Any failure is reported to the callback as a WBEMException and then stops
                    // the remaining workers.
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                mCallback.exceptionOccurred(we);
                mTheTask.setStop(true); // Signal to other threads to stop
            }finally{
                // taskDone runs for every worker, including failed and skipped ones. The worker
                // for which the returned count drops below 1 calls done, so the callback is closed
                // only after all the queued workers have finished.
                int counter = mTheTask.taskDone();
                if(counter < 1){
                    mCallback.done();
                }
            }
        }
    }
}
