/*
 * SnapshotInfo holds one snapshot pair record read from a storage array: its primary and secondary
 * volumes, pool, pair status, pool usage and snapshot time. Lookups are answered from a per-array
 * cache, where each record is filed under keys for all records, its P-VOL, its S-VOL and its pool.
 * When that cache is not filled, the array is read over RMI, and each returned pair entry becomes
 * a WorkerThread task that builds a record and pushes it to an IteratorCallback. cache() fills the
 * cache for one array, and modifyCache() compares the cached records with a fresh read to report
 * and apply added, modified and removed pairs. The ordering in compareTo (serial, pool, S-VOL,
 * P-VOL) is what modifyCache's binary search relies on to match records.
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeAbsolute;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_MRCFgetQSPairParam;
import lanvivan.common.Robj_interface_MRCFgetQSPairStatus2;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * compareTo matches records by identity (serial, pool, S-VOL, P-VOL), while equals and hashCode
 * compare every field. So two records can sort as the same pair yet be unequal, which is how
 * modifyCache detects a changed pair.
 */
public class SnapshotInfo extends AbstractBaseCommonObject implements Comparable<SnapshotInfo> {
    /**
     * A task run by a TaskProcessor that turns one raw pair entry into a SnapshotInfo and hands it
     * to the shared callback. All workers for one read share the same callback and TaskProcessor,
     * so a stop flag set by one worker is seen by the others.
     */
    private static class WorkerThread implements Task {
        private final IteratorCallback<SnapshotInfo> callback;
        private final TaskProcessor theTask;
        private final Robj_interface_MRCFgetQSPairLdev2 qsPair;
        private final short poolID;
        private final String serialNum;

        protected WorkerThread(String serial, IteratorCallback<SnapshotInfo> callback, TaskProcessor theTask, Robj_interface_MRCFgetQSPairLdev2 qsPair, short poolID) {
            this.serialNum = serial;
            this.callback = callback;
            this.theTask = theTask;
            this.qsPair = qsPair;
            this.poolID = poolID;
        }

        public void doTask() {
            try {
                // if this is a request to quit, get out now
                if (!theTask.shouldStop() && qsPair.getSVolAtrb() != 0 && (-1 == poolID || poolID == qsPair.getSPoolId())) {
                    SnapshotInfo si = new SnapshotInfo(this.serialNum, this.qsPair);
                    callback.returnItem(si);
                }
            } catch (Exception e) {
                // Any failure is passed to the callback as a WBEMException, with non-WBEM
                // exceptions wrapped so the original stays attached as the cause.
                WBEMException we;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(1, "Exception while processing PairData", null, e);
                }
                callback.exceptionOccurred(we);
                // Setting stop makes the remaining workers skip their entries through the
                // shouldStop check, and makes the queuing loop in getUncachedSnapshotInfo stop
                // adding tasks.
                theTask.setStop(true);
                return;
            } finally {
                // This finally block runs on every path, including the return in the catch block,
                // so each worker reports to taskDone exactly once. The worker that sees the
                // returned counter fall below 1 is the one that signals done to the callback.
                int counter = theTask.taskDone();
                if (counter < 1) {
                    callback.done();
                }
            }
        }
    }

    private static final long serialVersionUID = 48999381550898438L;
    /**
     * Used as the map key under which every record is listed, next to the per-P-VOL, per-S-VOL and
     * per-pool keys.
     */
    private static final String clzName = SnapshotInfo[].class.getName();
    /**
     * Identifies this record type to the cache: for isCached checks, typed reads, and adding or
     * removing data.
     */
    private static final Class<SnapshotInfo[]> clz = SnapshotInfo[].class;

    private DeviceNumber mPVol;
    private DeviceNumber mSVol;
    private int mPairStatus;
    private short mPoolID;
    private short muNum;
    private short mSVolAtrb;
    private long mSVolUsedPool;
    private long mPVolUsedPool;
    private short mCtgID;
    private short mPairKind;
    private short mPairRate;
    private short mPoolStatus;
    private short mSVolHide;
    private short mWriteHist;
    private CIMDateTimeAbsolute mSnapshotDate;

    /**
     * Files one record under four keys in siMap: the key for all records, its P-VOL string, its
     * S-VOL string and its pool id. For example, a pair in pool 3 can later be found by any of
     * these keys. The same map shape is built both for adding data to the cache and for removing
     * it.
     */
    private static void addSnapshotInfo2Map(SnapshotInfo si, AbstractMap<String, List<SnapshotInfo>> siMap) {
        CacheLib.addToMap(siMap, clzName, si);
        String key = CacheLib.getPairDataByPVol(si.getPVolDNString());
        CacheLib.addToMap(siMap, key, si);
        key = CacheLib.getPairDataBySVol(si.getSVolDNString());
        CacheLib.addToMap(siMap, key, si);
        key = CacheLib.getPairDataByPoolID(si.getPoolID());
        CacheLib.addToMap(siMap, key, si);
    }

    /**
     * Plugin to populate the cache, can be slow
     * 
     * @param mapping
     * @throws WBEMException
     * @throws RemoteException 
     * @throws GetRmiException 
     * @throws SANRmiException 
     */
    public static void cache(RMIObjectMapping mapping) throws WBEMException, RemoteException, GetRmiException, SANRmiException {
        // Reads every pair on the array behind mapping, with any pool and no volume filter, and
        // stores the result as this array's cached data.
        RMIObjectCache rmiObj = mapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

        // The cache state is checked again inside the class lock, so two threads racing to fill it
        // do not both read the array. The one that loses only logs a warning.
        if (!cache.isCached(clz)) {
            synchronized (SnapshotInfo.class) {
                if (!cache.isCached(clz)) {
                    ClosableAddableIteratorCB<SnapshotInfo> callback = new ClosableAddableIteratorCB<SnapshotInfo>();
                    getUncachedSnapshotInfo(rmiObj, callback, (short) -1, null, null, false);
                    CloseableAddableIterator<SnapshotInfo> cbIter = callback.getWrappedCloseableAddableIter();
                    List<SnapshotInfo> sis = new ArrayList<SnapshotInfo>();
                    ConcurrentHashMap<String, List<SnapshotInfo>> siMap = new ConcurrentHashMap<String, List<SnapshotInfo>>();
                    // Drains the iterator that the callback exposes and builds both the flat list
                    // and the keyed map from the same records, so the two cache views hold the
                    // same objects.
                    while (cbIter.hasNext()) {
                        SnapshotInfo si = cbIter.next();
                        sis.add(si);
                        addSnapshotInfo2Map(si, siMap);
                    }
                    CacheLib.addDataToCache(siMap, sis, clz, mapping.getSerialNumber());
                } else {
                    Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
                    logger.log(Level.WARNING, "PairData was cached in {0}", mapping.getSerialNumber());
                }
            }
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
            logger.log(Level.WARNING, "PairData is already in cache {0}", mapping.getSerialNumber());
        }
    }

    /**
     * Looks up the pair whose S-VOL is sVol on sVol's own array and returns the value the find
     * callback captured, or null when sVol is null. Checked exceptions other than WBEMException,
     * and errors, are wrapped into a WBEMException.
     */
    public static SnapshotInfo find(DeviceNumber sVol) throws WBEMException {
        SnapshotInfo ret = null;
        if (sVol != null) {
            try {
                RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(sVol.getSerialNumber());
                RMIObjectCache rmiObj = rmiMap.getRMIObject();
                FindMethodCallbackHandler<SnapshotInfo> callback = new FindMethodCallbackHandler<SnapshotInfo>();
                SnapshotInfo.getSnapshotInfo(rmiObj, callback, (short) -1, sVol, true);
                ret = callback.getReturnValue();
            } catch (WBEMException we) {
                throw we;
            } catch (Throwable e) {
                throw new WBEMException(1, e.toString(), null, e);
            }
        }
        return ret;
    }

    /**
     * All pairs of one array, unfiltered by pool or volume, reported as S-VOL lookups. When rmiObj
     * is null, pairs from every array are reported.
     */
    public static void getAllSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback) throws WBEMException {
        SnapshotInfo.getSnapshotInfo(rmiObj, callback, (short) -1, null, true);
    }

    /**
     * Walks every array mapping in turn. Each array fills its own iterator callback, and passOn
     * forwards that array's results to the shared callback.
     */
    private static void getSnapshotInfo(IteratorCallback<SnapshotInfo> callback, short poolID, DeviceNumber dn, boolean isSVols) throws WBEMException {
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping mapObj : mappings) {
            if (null != mapObj) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<SnapshotInfo> arrayCallback = new ClosableAddableIteratorCB<SnapshotInfo>();
                getSnapshotInfo(mapObj.getRMIObject(), arrayCallback, poolID, dn, isSVols);
                // When passOn reports false, no further arrays are read. The loop still falls
                // through to the single done() below.
                if (!arrayCallback.passOn(callback)) {
                    break;
                }
            } else {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                // A null mapping is logged and skipped, so the other arrays are still read.
                logger.severe("One of the objects returned from getAllMappings is null");
            }
        }
        callback.done();
    }
    
    /**
     * Finds pairs for a list of volumes in a single read. The array is taken from the first
     * DeviceNumber only, so every listed volume is expected to be on that array. An empty or null
     * list returns an empty array.
     */
    public static SnapshotInfo[] getSnapshotInfo(List <DeviceNumber> vVolDNList, boolean isSVols) throws WBEMException {
    	List <SnapshotInfo> retSnapshotList = new ArrayList <SnapshotInfo>();
    	
    	if ((null != vVolDNList) && (!vVolDNList.isEmpty())) {
    	    RMIObjectCache rmiObj = null;
    	    Set<String> vVolMap = new HashSet<String>();
    	    
    	    for (DeviceNumber dnVVol : vVolDNList) {
    		    if (null == rmiObj) {
    		        RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(dnVVol.getSerialNumber());
    			    rmiObj = rmiMap.getRMIObject();
    		    }
    		    // Volumes are matched by their DN string, so duplicates in the list collapse into
    		    // one set entry.
    		    vVolMap.add(dnVVol.getDNAsString());
    		}
    	    
    	    if (null == rmiObj) {
        		throw new WBEMException("Unable to ascertain the device ID");
        	}
    	    
    	    CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList <SnapshotInfo>();
    	    // Requests every pair on the array with no pool or volume filter, then keeps only
    	    // those whose S-VOL (or P-VOL when isSVols is false) string is in the set. For
    	    // example, with the set {A, B} and records whose S-VOLs are A and C, only the A record
    	    // is returned.
    	    getSnapshotInfo(rmiObj, callback, (short) -1, null, isSVols);
    	    List <SnapshotInfo> snapshotList =  callback.getReturnValue();
    	    for (SnapshotInfo snapshotInfo : snapshotList) {
    	    	String snapshotVVol =  isSVols ? snapshotInfo.getSVolDNString() : snapshotInfo.getPVolDNString();
    	    	if (vVolMap.contains(snapshotVVol)) {
    	    		retSnapshotList.add(snapshotInfo);
    	    	}
    	    }
    	}    	    
    	return retSnapshotList.toArray(new SnapshotInfo[retSnapshotList.size()]);
    }

    public static void getSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback, DeviceNumber vVol, boolean isSVols) throws WBEMException {
        SnapshotInfo.getSnapshotInfo(rmiObj, callback, (short) -1, vVol, isSVols);
    }

    public static void getSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback, short poolID, boolean isSVol) throws WBEMException {
        SnapshotInfo.getSnapshotInfo(rmiObj, callback, poolID, null, isSVol);
    }

    /**
     * The central lookup. A null rmiObj fans out to all arrays. Otherwise a filled cache is
     * queried by one key, and an unfilled cache triggers a direct read of the array.
     */
    public static void getSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback, short poolID, DeviceNumber dn, boolean isSVols) throws WBEMException {
        if (null == rmiObj) {
            // if no provider get all from all arrays
            SnapshotInfo.getSnapshotInfo(callback, poolID, dn, isSVols);
        } else {
            // Records whether the uncached read took over the done() signal, so the finally block
            // does not signal a second time.
            boolean uncachedSignalsDone = false;
            try {
                Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
                HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                if (cache.isCached(clz)) {
                    String key = null;
                    // A pool id other than -1 takes precedence over dn. With neither given, the
                    // key stays null and the cache is queried with a null key.
                    if (-1 != poolID) {
                        key = CacheLib.getPairDataByPoolID(poolID);
                    } else if (null != dn) {
                        if (isSVols) {
                        	key = CacheLib.getPairDataBySVol(dn.getDNAsString());
                        } else {
                        	key = CacheLib.getPairDataByPVol(dn.getDNAsString());
                        }
                    }

                    SnapshotInfo[] sis = cache.getCachedObject(key, clz);
                    if (sis != null) {
                        callback.returnItems(sis);
                        sis = null;
                    } else {
                        logger.log(Level.INFO, "No PairData in {0} that have key {1} ", new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber(), key });
                    }
                } else {
                    // The log record carries a fresh Exception so the stack trace in the log shows
                    // which caller hit the uncached path.
                    LogRecord record = new LogRecord(Level.WARNING, "getPairData: PairData is not cached for {0}, this is a serious performance issue");
                    record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
                    record.setThrown(new Exception(record.getMessage()));
                    logger.log(record);
                    
                    List<BaseDeviceNumber> dnList = null;
                    
                    // A single volume is wrapped in a one-element list, because the uncached read
                    // accepts only a list of device numbers or an LDEV index array.
                    if (null != dn) {
                        dnList = new ArrayList<BaseDeviceNumber>(1);
                        dnList.add(dn);
                    }

                    SnapshotInfo.getUncachedSnapshotInfo(rmiObj, callback, poolID, dnList, null, isSVols);
                    uncachedSignalsDone = true;
                }
            } catch (WBEMException we) {
                callback.exceptionOccurred(we);
            } catch (Throwable e) {
                // Reports the deepest cause in the chain, since wrappers such as RMI exceptions
                // tend to hide the real error message.
                Throwable t = e;
                while (null != t.getCause()) {
                    t = t.getCause();
                }

                WBEMException we = new WBEMException(1, t.toString(), null, t);
                callback.exceptionOccurred(we);
            } finally {
                // Completion is signalled here on the cached and failure paths; the uncached read
                // signals it itself.
                if (!uncachedSignalsDone) {
                    callback.done();
                }
            }
        }
    }

    /**
     * Looks up the DeviceNumber for a DN id string on one array, then runs the normal lookup with
     * any pool. Unlike the other overloads, a null rmiObj here throws instead of searching all
     * arrays.
     */
    public static void getSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback, String dnIDStr, boolean isSVols) throws WBEMException {

        if ((null == rmiObj) || (null == dnIDStr)) {
            throw new WBEMException("Must pass in both RMIObjectCache and Device Number ID");
        } else {
            DeviceNumber vVol = DeviceNumber.find(dnIDStr, rmiObj);
            if (null == vVol) {
                throw new WBEMException(6, "No DeviceNumber with ID: " + dnIDStr + " on " + rmiObj.getSMISMappingContainer().getSerialNumber());
            }

            SnapshotInfo.getSnapshotInfo(rmiObj, callback, (short) -1, vVol, isSVols);
        }
    }

    /**
     * Wraps the calls Robj_interface_MRCFgetQSPairInfo tree-walking to gather QuickShadow Pair Information
     * 
     * @param rmiObj
     *            RMI object corresponding to specific array
     * @param callback
     * @param poolID
     * @param dnList
     *            DeviceNumbers to restrict lookup to; if neither list is given, all for the array referenced in rmiObj are retrieved
     * @param ldevIndexArray
     *            Array of Robj_interface_RJiLDEVIndex to restrict lookup to; if neither list is given, all for the array referenced in rmiObj are retrieved
     * @throws WBEMException
     * @throws SANRmiException 
     * @throws RemoteException 
     */
    private static void getUncachedSnapshotInfo(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo> callback, short poolID, List<BaseDeviceNumber> dnList,
    		Robj_interface_RJiLDEVIndex[] ldevIndexArray, boolean isSVols) throws WBEMException, RemoteException, SANRmiException {
        // build a list of all the volumes to check for quickshadow mirrors
        Robj_interface_MRCFgetQSPairParam getQSPairParam = (Robj_interface_MRCFgetQSPairParam) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFGETQSPAIRPARAM);
        // When neither dnList nor ldevIndexArray is given, every LDEV on the array is read.
        // dnList takes precedence over ldevIndexArray.
        List<? extends BaseDeviceNumber> dns = null;
        // A given dnList is converted to LDEV indexes and takes precedence over ldevIndexArray.
        // When only ldevIndexArray is given, it is used as is. When neither is given, the array's
        // full LDEV index is fetched here.
        if ((null != dnList) || (null != ldevIndexArray)) {
            if (null != dnList) {
                dns = dnList;
            }
        } else {
            // this is all of them
            ldevIndexArray = rmiObj.getLDEVIndex();
        }

        if (null != dns) {
            getQSPairParam.setRobjLDEVIndex(ProviderLibs.deviceNumbersToLDEVIndexArray(rmiObj, dns));
        } else {
            getQSPairParam.setRobjLDEVIndex(ldevIndexArray);
        }
       
        getQSPairParam.setSVolEnable();

        Robj_interface_MRCFgetQSPairInfo_IN qsPairInfoIn = (Robj_interface_MRCFgetQSPairInfo_IN) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFGETQSPAIRINFO_IN);
        qsPairInfoIn.setQSPairParam(getQSPairParam);

        Robj_interface_MRCFgetQSPairInfo_OUT qsPairInfoOut;
        // A single getCmnData call sends the request and returns every matching pair in one
        // response, which is then unpacked below.
        qsPairInfoOut = (Robj_interface_MRCFgetQSPairInfo_OUT) rmiObj.getCmnData(qsPairInfoIn);

        // get to the first level of how data is returned in a kinda CORBA
        // list
        Robj_interface_MRCFgetQSPairStatus2 qsPairStatus = (Robj_interface_MRCFgetQSPairStatus2) qsPairInfoOut.getQSPairStatus();
        Robj_interface_MRCFgetQSPairLdev2[] qsPairLdevs = qsPairStatus.getQSPairLdev2();
        // An empty result signals done at once, because with no tasks queued no worker would ever
        // call done.
        if (qsPairLdevs.length > 0) {
            String serial = rmiObj.getSMISMappingContainer().getSerialNumber();
            // The processor is sized with the entry count, which is the counter each worker's
            // taskDone call counts down.
            TaskProcessor task = new TaskProcessor("PairData - " + serial, qsPairLdevs.length);

            for (Robj_interface_MRCFgetQSPairLdev2 qsPairLdev : qsPairLdevs) {
                // A worker that has already failed stops further tasks from being queued. The
                // callback is then told done directly.
                if (task.shouldStop()) {
                    callback.done();
                    return;
                }

                WorkerThread worker = new WorkerThread(serial, callback, task, qsPairLdev, poolID);
                task.addTask(worker);
            }
        } else {
            callback.done();
        }
    }

    /**
     * check to see if the volume is a target of another volume.
     * 
     * @param svolDN
     * @return
     */
    public static boolean isUnpairedSVol(DeviceNumber svolDN) throws WBEMException {
        // Returns true when no pair has svolDN as its S-VOL, or when the first matching pair has a
        // pair status of 0. Returns false when a pair with a non-zero status is found, when svolDN
        // is null, or when any error occurs during the lookup.
        boolean ret = false;
        if (null != svolDN) {
            // check if the volume is paired as an S-VOL
            SnapshotInfo snapInfo = null;
            try {
                RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(svolDN.getSerialNumber());
                CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
                getSnapshotInfo(device.getRMIObject(), callback, (short) -1, svolDN, true);
                List<SnapshotInfo> listSnapshotInfo = callback.getReturnValue();
                callback = null;
                if (!listSnapshotInfo.isEmpty()) {
                    snapInfo = listSnapshotInfo.get(0);
                }
                // Only the first record returned is examined. With a status of 3, for example, the
                // volume is logged as a target of that record's P-VOL and false is returned.
                if ((null != snapInfo) && (0 != snapInfo.mPairStatus)) {
                    providerLogger.log(Level.FINE, "Volume, {0}, is a target of {1}", 
                            new Object[] { svolDN.getDn(), snapInfo.mPVol.getDn() });
                    ret = false;
                } else {
                    ret = true;
                }
            } catch (Throwable e) {
                providerLogger.log(Level.SEVERE, "Unexpected error checking target volume " + e, e);
                ret = false;
            }
        } else {
            providerLogger.log(Level.SEVERE, "Target volume is null");
            ret = false;
        }
        return ret;
    }
    
    /**
     * Reconciles the cached pairs of one array with a fresh read of the given LDEVs. It fills the
     * caller-supplied added, modified and removed lists and applies the same changes to the cache.
     * Every argument must be non-null and changedCUs must not be empty, or a WBEMException
     * describing the arguments is thrown.
     */
    public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevIndexArray, Set<Short> changedCUs, 
            List<SnapshotInfo> added, List<SnapshotInfo> modified, List<SnapshotInfo> removed, String serialNum) throws WBEMException{
        Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");

        if ((null == ldevIndexArray) || (null == changedCUs) || (changedCUs.size() < 1) 
                || (null == added) || (null == modified) || (null == removed)
                || (null == serialNum)) {
            String msg = String.format("A passed in paremeter is null or the changedCU size is less then 1\n" 
                            + "ldevIndexArray  is %s null, changedCUs %s, added is %s null, modified is %s null, " 
                            + "removed is %s null, serialNum %s null",
                (null == ldevIndexArray) ? "" : "not",
                (null == changedCUs) ? "is null" : "has " + changedCUs.size() + " elements",
                (null == added) ? "" : "not",
                (null == modified) ? "" : "not",
                (null == removed) ? "" : "not",
                (null == serialNum) ? "" : "not");

            throw new WBEMException(msg);
        }

        logger.log(Level.INFO, "SnapshotInfo processing {0} potentially modified LDEVs on {1}",
                new Object[] { ldevIndexArray.length, serialNum });

        RMIObjectMapping rmiMap = RMIObjectMapping.getRMIObjectMapping(serialNum);
        RMIObjectCache rmiObj = rmiMap.getRMIObject();

        // get the cached ones
        CommonClassAsList<SnapshotInfo> callback = new CommonClassAsList<SnapshotInfo>();
        // Both lists are sorted by compareTo so that binarySearch can match each cached record
        // against the fresh read by serial, pool, S-VOL and P-VOL.
        SnapshotInfo.getAllSnapshotInfo(rmiObj, callback);
        LinkedList<SnapshotInfo> cached = callback.getReturnValue();
        callback = null;
        Collections.sort(cached);
        logger.log(Level.FINE, "Found {0} cached SnapshotInfo(s)", cached.size());

        // get the current status
        callback = new CommonClassAsList<SnapshotInfo>();
        try {
            // Reads the current state of only the LDEVs in ldevIndexArray, for any pool. Its RMI
            // and SAN exceptions are rethrown as WBEMExceptions.
            SnapshotInfo.getUncachedSnapshotInfo(rmiObj, callback, (short) -1, null, ldevIndexArray, true);
        } catch (RemoteException e) {
            throw new WBEMException(1, "RemoteException getting LDEV info: " + e, null, e);
        } catch (SANRmiException e) {
            throw new WBEMException(1, "SANRmiException getting LDEV info: " + e.getErrMsgEn(), null, e);
        }
        List<SnapshotInfo> uncached = callback.getReturnValue();
        callback = null;
        Collections.sort(uncached);
        logger.log(Level.FINE, "Found {0} SnapshotInfo(s) on backend", uncached.size());

        SnapshotInfo cachedSI;
        // Each cached record is taken in turn. A match is removed from uncached, so whatever
        // remains in uncached after the loop are new pairs. For example, with cached [A, B, C] and
        // fresh [A', C, D]: A is modified, C is unchanged, B is checked for removal, and D is
        // added.
        while (null != (cachedSI = cached.poll())) {
            int idx = Collections.binarySearch(uncached, cachedSI);
            if (idx >= 0) {
                SnapshotInfo unCachedSI = uncached.remove(idx);
                // A match by identity that differs in any field counts as modified. A copy holding
                // the old values goes to the modified list, and the cached object is overwritten
                // in place with the fresh values.
                if (!unCachedSI.equals(cachedSI)) {
                    SnapshotInfo origSI = new SnapshotInfo(cachedSI);
                    modified.add(origSI);
                    cachedSI.copySnapshotInfo(unCachedSI);
                }
            } else {
                // A cached pair missing from the backend read is dropped only if its S-VOL's CU
                // was among the changed ones. Pairs on other CUs, or without an S-VOL, are kept
                // untouched.
                if ((null != cachedSI.getSVol()) && changedCUs.contains(cachedSI.getSVol().getCu())) {
                    removed.add(cachedSI);
                }
            }
        }

        logger.log(Level.INFO, "Modified {0} SnapshotInfos in cache", modified.size());

        logger.log(Level.INFO, "Removing {0} SnapshotInfos from cache", removed.size());
        HashMap<String, List<SnapshotInfo>> siMap = new HashMap<String, List<SnapshotInfo>>();
        // Removed records are filed under the same four keys used when they were added, so each
        // keyed entry in the cache can drop them.
        if (removed.size() > 0) {
            for (SnapshotInfo removedSI : removed) {
                SnapshotInfo.addSnapshotInfo2Map(removedSI, siMap);
            }

            CacheLib.removeDataFromCache(siMap, removed.toArray(new SnapshotInfo[removed.size()]), clz, serialNum);
        }

        logger.log(Level.INFO, "Adding {0} SnapshotInfos in to cache", uncached.size());
        // The leftover fresh records are returned to the caller as added and filed into the cache
        // under the same four keys, using the map cleared of the removed entries.
        if (uncached.size() > 0) {
            added.addAll(uncached);

            siMap.clear();
            for (SnapshotInfo si : uncached) {
                SnapshotInfo.addSnapshotInfo2Map(si, siMap);
            }

            CacheLib.addDataToCache(siMap, uncached, clz, serialNum);
        }

        logger.log(Level.INFO, "Done processing SnapshotInfos for {0}", serialNum);
    }

    /**
     * Builds a detached copy with the same serial number and field values, used to keep a record's
     * previous state when reporting modifications.
     */
    private SnapshotInfo(SnapshotInfo other) {
        super(other.getSerialNumber());
        this.copySnapshotInfo(other);
    }

    /**
     * Builds a record from one raw pair entry. The P-VOL is resolved from the pair's partner LDEV
     * index and the S-VOL from the entry's own LDEV index, both on the array named by serialNum. A
     * null entry throws a WBEMException.
     */
    private SnapshotInfo(String serialNum, Robj_interface_MRCFgetQSPairLdev2 qsPair) throws WBEMException {
        super(serialNum);
        if (null != qsPair) {
            RMIObjectCache rmiObject = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
            this.mPVol = DeviceNumber.find(qsPair.getRobjPairLdevIndex(), rmiObject);
            this.mSVol = DeviceNumber.find(qsPair.getRobjLDEVIndex(), rmiObject);
            this.mPairStatus = qsPair.getIPairStatus();
            this.mPoolID = qsPair.getSPoolId();
            this.muNum = qsPair.getSMuNum();
            this.mSVolAtrb = qsPair.getSVolAtrb();
            this.mSVolUsedPool = qsPair.getLSVolUsedPool();
            this.mPVolUsedPool = qsPair.getLPVolUsedPool();
            this.mCtgID = qsPair.getSCtgId();
            this.mPairKind = qsPair.getSPairKind();
            this.mPairRate = qsPair.getSPairRate();
            this.mPoolStatus = qsPair.getSPoolStatus();
            this.mSVolHide = qsPair.getSSvolHide();
            this.mWriteHist = qsPair.getSWriteHist();

            // The snapshot time is converted from Date through a Calendar in the default time zone
            // into a CIM datetime. A missing date leaves the field null.
            Date qsDate = qsPair.getSnapshotDate();
            if (null != qsDate) {
                Calendar temp = Calendar.getInstance();
                temp.setTime(qsDate);
                this.mSnapshotDate = new CIMDateTimeAbsolute(temp);
            } else {
                this.mSnapshotDate = null;
            }
        } else {
            throw new WBEMException("qsPair must have a value.");
        }
    }

    /**
     * Orders by serial number ignoring case, then pool id, then S-VOL, then P-VOL. For example,
     * serial "ab" and serial "AB" compare equal at the first step, so the pool ids decide.
     */
    public int compareTo(SnapshotInfo other) {
        int ret = 0;

        // device serial number first
        // pool id second
        // svol is third
        // pvol is fourth
        if (!this.getSerialNumber().equalsIgnoreCase(other.getSerialNumber())) {
            ret = this.getSerialNumber().compareToIgnoreCase(other.getSerialNumber());
        } else if (this.getPoolID() != other.getPoolID()) {
            short thisVal = this.getPoolID();
            short otherVal = other.getPoolID();
            ret = (thisVal < otherVal) ? -1 : ((thisVal == otherVal) ? 0 : 1);
        } else {
            if ((null == this.mSVol) || (null == other.getSVol())) {
                // A null S-VOL sorts before any non-null one, and two null S-VOLs tie, which
                // leaves the P-VOL to decide the order.
                ret = (this.mSVol == other.getSVol()) ? 0 : ((null == this.mSVol) ? -1 : 1);
            } else {
                ret = this.mSVol.compareTo(other.getSVol());
            }
            if (0 == ret) {
                ret = this.mPVol.compareTo(other.getPVol());
            }
        }

        return ret;
    }

    /**
     * Copies every field except the serial number, which is held by the base object. The volume
     * and date objects are shared with other rather than duplicated.
     */
    private void copySnapshotInfo(SnapshotInfo other) {
        this.mPairStatus = other.getPairStatus();
        this.mPoolID = other.getPoolID();
        this.mSVol = other.getSVol();
        this.mPVol = other.getPVol();
        this.muNum = other.getMuNum();
        this.mSVolAtrb = other.getSVolAtrb();
        this.mSVolUsedPool = other.getSVolUsedPool();
        this.mPVolUsedPool = other.getPVolUsedPool();
        this.mCtgID = other.getCtgID();
        this.mPairKind = other.getPairKind();
        this.mPairRate = other.getPairRate();
        this.mPoolStatus = other.getPoolStatus();
        this.mSVolHide = other.getSVolHide();
        this.mWriteHist = other.getWriteHist();
        this.mSnapshotDate = other.getSnapshotDate();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base class comparison runs first, so records from different arrays are never equal
        // even when all pair fields match.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SnapshotInfo other = (SnapshotInfo) obj;
        if (mCtgID != other.mCtgID) {
            return false;
        }
        if (mPVol == null) {
            if (other.mPVol != null) {
                return false;
            }
        } else if (!mPVol.equals(other.mPVol)) {
            return false;
        }
        if (mPVolUsedPool != other.mPVolUsedPool) {
            return false;
        }
        if (mPairKind != other.mPairKind) {
            return false;
        }
        if (mPairRate != other.mPairRate) {
            return false;
        }
        if (mPairStatus != other.mPairStatus) {
            return false;
        }
        if (mPoolID != other.mPoolID) {
            return false;
        }
        if (mPoolStatus != other.mPoolStatus) {
            return false;
        }
        if (mSVol == null) {
            if (other.mSVol != null) {
                return false;
            }
        } else if (!mSVol.equals(other.mSVol)) {
            return false;
        }
        if (mSVolAtrb != other.mSVolAtrb) {
            return false;
        }
        if (mSVolHide != other.mSVolHide) {
            return false;
        }
        if (mSVolUsedPool != other.mSVolUsedPool) {
            return false;
        }
        if (mSnapshotDate == null) {
            if (other.mSnapshotDate != null) {
                return false;
            }
        } else if (!mSnapshotDate.equals(other.mSnapshotDate)) {
            return false;
        }
        if (mWriteHist != other.mWriteHist) {
            return false;
        }
        if (muNum != other.muNum) {
            return false;
        }
        return true;
    }

    public short getCtgID() {
        return this.mCtgID;
    }

    public short getMuNum() {
        return this.muNum;
    }

    public short getPairKind() {
        return this.mPairKind;
    }

    public short getPairRate() {
        return this.mPairRate;
    }

    public int getPairStatus() {
        return this.mPairStatus;
    }

    public short getPoolID() {
        return this.mPoolID;
    }

    public short getPoolStatus() {
        return this.mPoolStatus;
    }

    public DeviceNumber getPVol() {
        return this.mPVol;
    }

    /**
     * Returns null when there is no P-VOL. This string is the value used in the cache's P-VOL key
     * and in the volume set matching of getSnapshotInfo(List, boolean).
     */
    public String getPVolDNString() {
        String ret = null;

        if (null != this.mPVol) {
            return this.mPVol.getDNAsString();
        }

        return ret;
    }

    public long getPVolUsedPool() {
        return this.mPVolUsedPool;
    }

    public CIMDateTimeAbsolute getSnapshotDate() {
        return this.mSnapshotDate;
    }

    public DeviceNumber getSVol() {
        return this.mSVol;
    }

    public short getSVolAtrb() {
        return this.mSVolAtrb;
    }

    /**
     * Returns null when there is no S-VOL. This string is used for the cache's S-VOL key and for
     * matching S-VOLs by DN string.
     */
    public String getSVolDNString() {
        String ret = null;

        if (null != this.mSVol) {
            return this.mSVol.getDNAsString();
        }

        return ret;
    }

    public short getSVolHide() {
        return this.mSVolHide;
    }

    public long getSVolUsedPool() {
        return this.mSVolUsedPool;
    }

    public short getWriteHist() {
        return this.mWriteHist;
    }

    /**
     * Combines the same fields that equals compares, folding each long counter to an int by XOR of
     * its upper and lower halves, so equal records always give the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mCtgID;
        result = prime * result + ((mPVol == null) ? 0 : mPVol.hashCode());
        result = prime * result + (int) (mPVolUsedPool ^ (mPVolUsedPool >>> 32));
        result = prime * result + mPairKind;
        result = prime * result + mPairRate;
        result = prime * result + mPairStatus;
        result = prime * result + mPoolID;
        result = prime * result + mPoolStatus;
        result = prime * result + ((mSVol == null) ? 0 : mSVol.hashCode());
        result = prime * result + mSVolAtrb;
        result = prime * result + mSVolHide;
        result = prime * result + (int) (mSVolUsedPool ^ (mSVolUsedPool >>> 32));
        result = prime * result + ((mSnapshotDate == null) ? 0 : mSnapshotDate.hashCode());
        result = prime * result + mWriteHist;
        result = prime * result + muNum;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SnapshotInfo [serialNumber=");
        builder.append(getSerialNumber());
        builder.append(", mPVol=");
        builder.append(mPVol);
        builder.append(", mSVol=");
        builder.append(mSVol);
        builder.append(", mPairStatus=");
        builder.append(mPairStatus);
        builder.append(", mPoolID=");
        builder.append(mPoolID);
        builder.append(", muNum=");
        builder.append(muNum);
        builder.append(", mSVolAtrb=");
        builder.append(mSVolAtrb);
        builder.append(", mSVolUsedPool=");
        builder.append(mSVolUsedPool);
        builder.append(", mPVolUsedPool=");
        builder.append(mPVolUsedPool);
        builder.append(", mCtgID=");
        builder.append(mCtgID);
        builder.append(", mPairKind=");
        builder.append(mPairKind);
        builder.append(", mPairRate=");
        builder.append(mPairRate);
        builder.append(", mPoolStatus=");
        builder.append(mPoolStatus);
        builder.append(", mSVolHide=");
        builder.append(mSVolHide);
        builder.append(", mWriteHist=");
        builder.append(mWriteHist);
        builder.append(", mSnapshotDate=");
        builder.append(mSnapshotDate);
        builder.append("]");
        return builder.toString();
    }
}
