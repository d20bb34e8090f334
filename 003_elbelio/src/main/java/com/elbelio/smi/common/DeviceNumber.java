/*
 * Models one LDEV of a storage array as a provider object and keeps a per-array cache of these
 * objects current. Reads go through getDNs and find. A cached array is filtered in memory with a
 * DNComparator and handed to an IteratorCallback. An uncached array is read from the backend on a
 * daemon thread that fetches LDEV index, detail and status records and gives each detail record to
 * a WorkerThread; the worker that finishes last closes the callback. Refresh entry points take
 * {CU, LDEV} pairs, reread them, and compare them with cached copies in ModifyCacheThread workers.
 * Changed DNs are overwritten in place with copyDN, prior-state snapshots are reported, and
 * pool-volume size and consistsOf are computed lazily on first read.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.DNComparator;
import com.elbelio.smi.cache.comparator.HitachiCacheComparator;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_RJSetGettingParamDevice;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail2;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * Cached instances are shared objects: a refresh calls copyDN on the cached DN itself, so anyone
 * holding a reference to a cached DN sees its fields change after a refresh.
 */
public class DeviceNumber extends BaseDeviceNumber {

    private static final long serialVersionUID = 1L;

    /**
     * Callback that collects at most one DN, the one whose identity keys compare equal to the
     * requested device ID.
     */
    private static class FindDNCallback extends FindMethodCallbackHandler<DeviceNumber> {

        private BaseDeviceNumber bdn2Match;

        /**
         * Splits the device ID into its DKC, CU and LDEV parts and builds a probe for the binary
         * search. The arguments go in serial, LDKC, LDEV, CU order, the same order the private
         * DeviceNumber constructor passes to the base class, which is why vals[2] comes before
         * vals[1]. Both RMI failure types are rethrown as CIM_ERR_FAILED.
         */
        public FindDNCallback(String serialNum, String deviceIDKeyVal) throws WBEMException {
            super();
            short[] vals = BaseDeviceNumber.getDevIdStringValues(deviceIDKeyVal);
            try {
                bdn2Match = new BaseDeviceNumber(serialNum, vals[0], vals[2], vals[1], 0x271);
            } catch (RemoteException re) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed creating BaseDeviceNumber", null, re);
            } catch (GetRmiException we) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Failed creating BaseDeviceNumber", null, we);
            }
        }

        /**
         * Ignores the comparator it is given. It sorts the array it is handed in place into
         * natural order, because binarySearch needs sorted input. A hit is delivered through
         * returnItem; a miss only marks the callback completed, with no item returned.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void returnItems(DeviceNumber[] items, HitachiCacheComparator<DeviceNumber> comparator) {
            Arrays.sort(items);
            int found = Arrays.binarySearch(items, bdn2Match);
            if (found >= 0) {
                this.returnItem(items[found]);
            } else {
                this.setCompleted(true);
            }
        }
    }

    /**
     * Orders records by the single number makeUniqueDN builds from LDKC, CU and LDEV. The
     * comparator is declared for the index interface but is also used to sort LUNMgetLDEVStatus
     * arrays; that compiles only because the status type is a subtype of the index interface.
     * processInfoDetail searches those sorted arrays with a plain index key built from the same
     * three fields.
     */
    private static class HealthStatusComparator implements Comparator<Robj_interface_RJiLDEVIndex> {

        public int compare(Robj_interface_RJiLDEVIndex o1, Robj_interface_RJiLDEVIndex o2) {
            long o1Val = BaseDeviceNumber.makeUniqueDN(o1.getSLDKC(), o1.getSCU(), o1.getSLDEV());
            long o2Val = BaseDeviceNumber.makeUniqueDN(o2.getSLDKC(), o2.getSCU(), o2.getSLDEV());
            // An explicit three-way result on the longs is used instead of returning a cast
            // difference, which could overflow int and flip the sign.
            return o1Val < o2Val ? -1 : (o1Val == o2Val ? 0 : 1);
        }
    }

    /**
     * One comparison job in a cache refresh: it takes a DN freshly read from the backend and
     * reconciles it with the cached copy. The constructor used selects the mode; a non-null added
     * list makes doTask run newStyleModify, otherwise doOldStyleModify runs. cachedDNs, modified
     * and added are shared by all workers of one refresh and are locked on every access.
     */
    private static class ModifyCacheThread implements Task {

        DeviceNumber actualDN;
        Wait4ProcessTasks theTask;
        /**
         * Old style: the result list that receives snapshots of changed DNs. New style: the sorted
         * list of every cached DN, which the workers shrink as they match entries.
         */
        List<DeviceNumber> cachedDNs;
        private List<DeviceNumber> modified;
        private List<DeviceNumber> added;
        private final Logger logger;

        /**
         * Constructor for the new-style comparison; it stores the added and modified lists, which
         * makes doTask choose newStyleModify.
         */
        public ModifyCacheThread(DeviceNumber dnFrmBackEnd, List<DeviceNumber> cached, List<DeviceNumber> modified, List<DeviceNumber> added, HashMap<String, List<DeviceNumber>> addedMap, Wait4ProcessTasks task, Logger logger) {
            this(dnFrmBackEnd, cached, task, logger);
            this.modified = modified;
            this.added = added;
        }

        /**
         * @param actualDN
         * @param previousDNs
         * @param task
         * @param logger
         */
        public ModifyCacheThread(DeviceNumber actualDN, List<DeviceNumber> previousDNs, Wait4ProcessTasks task, Logger logger) {
            this.actualDN = actualDN;
            this.theTask = task;
            this.cachedDNs = previousDNs;
            this.logger = logger;
            // Leaving added and modified null is what selects the old-style path in doTask.
            this.added = null;
            this.modified = null;
        }

        /**
         * @throws WBEMException
         * @throws RemoteException
         * @throws GetRmiException
         */
        private void doOldStyleModify() throws WBEMException, RemoteException, GetRmiException {
            // Looks the DN up with find by its device ID on the array named by its serial number.
            // find reads the backend on its own if that array is not cached yet.
            DeviceNumber cachedDN = DeviceNumber.find(this.actualDN.getDNAsString(), false, RMIObjectMapping.getRMIObjectMapping(this.actualDN.getSerialNumber()).getRMIObject());
            if (cachedDN != null) {
                if (!cachedDN.isSame(this.actualDN)) {
                    this.logger.log(Level.INFO, "DN ({0}) has been modified, updating cache {1}", new Object[] { this.actualDN.getDNAsString(),
                            this.actualDN.getSerialNumber() });
                    // The snapshot is taken before copyDN so the list keeps the values the cache
                    // held before the change. Swapping the two steps would record the new values
                    // instead.
                    synchronized (this.cachedDNs) {
                        this.cachedDNs.add(new DeviceNumber(cachedDN));
                    }
                    cachedDN.copyDN(this.actualDN);
                }
            } else {
                // A DN that find does not return is only logged; nothing is added to the result
                // list.
                this.logger.log(Level.SEVERE, "DN({0}) was marked modified but is not cached {1}",
                        new Object[] { this.actualDN.getDNAsString(), this.actualDN.getSerialNumber() });
            }
        }

        /**
         * Any Throwable is logged and swallowed so one failing DN does not stop the other workers.
         * taskProcessed in finally counts the job toward the total the Wait4ProcessTasks was
         * created with, even after an error.
         */
        public void doTask() {
            if ((null != this.actualDN) && !this.theTask.shouldStop()) {
                try {
                    if (null == this.added) {
                        this.doOldStyleModify();
                    } else {
                        this.newStyleModify();
                    }
                } catch (Throwable t) {
                    this.logger.log(Level.SEVERE, "Can not modify DN(" + this.actualDN.getDNAsString() + ") - error copying: "
                            + this.actualDN.getSerialNumber(), t);
                } finally {
                    this.theTask.taskProcessed();
                }
            }
        }

        /**
         * @throws RemoteException
         * @throws GetRmiException
         * @throws WBEMException
         */
        private void newStyleModify() throws RemoteException, GetRmiException, WBEMException {
            // Search and removal run under one lock on cachedDNs because the other workers remove
            // from the same list. Removing an element keeps the list sorted, so later binary
            // searches stay valid. What remains after every worker has run are the cached DNs the
            // backend did not return, which modifyCachedDNs then checks for removal.
            DeviceNumber cachedDN = null;
            synchronized (this.cachedDNs) {
                // A hit means compareTo reports the two as equal; isSame then compares the full
                // field set through equals to decide whether anything changed.
                int indexInCache = Collections.binarySearch(this.cachedDNs, this.actualDN);
                if (indexInCache >= 0) {
                    cachedDN = this.cachedDNs.remove(indexInCache);
                }
            }
            if (null != cachedDN) {
                if (!cachedDN.isSame(this.actualDN)) {
                    this.logger.log(Level.INFO, "DN ({0}) has been modified, updating cache {1}", new Object[] { this.actualDN.getDNAsString(),
                            this.actualDN.getSerialNumber() });
                    // As in the old style, the snapshot is taken before copyDN, so modified holds
                    // prior values while the cached object takes the new ones.
                    synchronized (this.modified) {
                        this.modified.add(new DeviceNumber(cachedDN));
                    }
                    cachedDN.copyDN(this.actualDN);
                }
            } else {
                // No cached counterpart exists, so the backend DN itself goes into added, which
                // modifyCachedDNs passes to addDataToCache.
                this.logger.log(Level.INFO, "DN ({0}) has been added to {1}", new Object[] { this.actualDN.getDNAsString(),
                        this.actualDN.getSerialNumber() });
                synchronized (this.added) {
                    this.added.add(this.actualDN);
                }
            }
        }

    }

    /**
     * Body of the background reader that getUncachedDNs starts. It chooses which LDEV indexes to
     * read from the filters, fetches their detail and status records, and queues one WorkerThread
     * per detail record. Every outcome reaches the caller only through the callback.
     */
    @SuppressWarnings("rawtypes")
    private static class ThreadedGetUnCachedDNs implements Runnable {

        RMIObjectCache rmiObj;
        IteratorCallback<DeviceNumber> callback;
        boolean isObjectPath;
        boolean hasProperties;
        String deviceIDKeyVal;
        /**
         * A pFB4 of -1 means no VDEV filter, and a pCLPRNum of -1 means no CLPR filter;
         * processInfoDetail applies the CLPR and device-ID filters per record.
         */
        int pFB4;
        int pPG;
        int pVdev;
        boolean pCompositeOnly;
        short pCLPRNum;
        private final String serialNum;

        @SuppressWarnings("unchecked")
        public ThreadedGetUnCachedDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
                String deviceIDKeyVal, int pFB4, int pPG, int pVdev, boolean pCompositeOnly, short pCLPRNum) throws WBEMException {

            this.serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            this.rmiObj = rmiObj;
            this.callback = callback;
            this.isObjectPath = isObjectPath;
            this.hasProperties = hasProperties;
            this.deviceIDKeyVal = deviceIDKeyVal;
            this.pFB4 = pFB4;
            this.pPG = pPG;
            this.pVdev = pVdev;
            this.pCompositeOnly = pCompositeOnly;
            this.pCLPRNum = pCLPRNum;
        }

        public void run() {
            try {
                AbstractBaseCommonObject.providerLogger.log(Level.INFO, "entered ThreadedGetUnCachedDNs for {0}", this.serialNum);
                // SSID info is refreshed on a separate daemon thread
                final String serialNum = this.rmiObj.getSMISMappingContainer().getSerialNumber();
                Thread t = new Thread("Get SSID Info") {

                    @Override
                    public void run() {
                        try {
                            ProviderLibs.getSSIDInfo(rmiObj);
                        } catch (Throwable t) {
                            AbstractBaseCommonObject.providerLogger.log(Level.SEVERE, "WBEM exception updating SSIDs on" + serialNum, t);
                        }

                    }

                };
                t.setDaemon(true);
                t.start();
                Hashtable<Integer, String> raidLevels = ProviderLibs.getSupportedRaidLevels();
                Robj_interface_RJiLDEVIndex[] indexes = null;
                // Index selection: a device ID narrows the read to every LDEV in that ID's CU, and
                // processInfoDetail later picks out the one LDEV. Otherwise a pFB4 other than -1
                // reads by VDEV, and otherwise every LDEV on the array is read. Example: a device
                // ID together with pFB4 5 uses only the CU path, because the device ID is tested
                // first.
                if (null != this.deviceIDKeyVal) {
                    indexes = getLDEVIndexesByCU(deviceIDKeyVal, this.rmiObj);
                } else if (this.pFB4 != -1) {
                    indexes = getLDEVIndexesByVDEV(this.pFB4, this.pPG, this.pVdev, this.rmiObj);
                } else {
                    indexes = this.rmiObj.getLDEVIndex();
                }
                Robj_interface_RJiLDEVInfoDetail3[] infoDetails = this.rmiObj.smisGetLDEVInfoDetail3(indexes);
                // With no detail records the callback is closed at once. Otherwise status records
                // are fetched for the same indexes and sorted, so each worker can binary search
                // for its own record.
                if (infoDetails.length > 0) {
                    Robj_interface_LUNMgetLDEVStatus[] statusDetails = this.rmiObj.getLDEVStatus(indexes);
                    Arrays.sort(statusDetails, new HealthStatusComparator());
                    // Sized to the number of detail records; the worker whose taskDone brings this
                    // count below 1 closes the callback.
                    TaskProcessor task = new TaskProcessor("DevNum:" + serialNum, infoDetails.length);
                    for (Robj_interface_RJiLDEVInfoDetail3 infoDetail : infoDetails) {
                        // A stop raised by an earlier worker (device found, callback refused or
                        // error) ends queuing, and the callback is closed here.
                        if (task.shouldStop()) {
                            this.callback.done();
                            break;
                        }
                        WorkerThread worker = new WorkerThread(this.callback, this.rmiObj.getSMISMappingContainer().getSerialNumber(), infoDetail,
                                statusDetails, raidLevels, this.isObjectPath, this.deviceIDKeyVal, this.pCLPRNum, this.hasProperties, this.pCompositeOnly,
                                task);
                        task.addTask(worker);
                    }
                } else {
                    this.callback.done();
                }
            } catch (WBEMException we) {
                this.callback.exceptionOccurred(we);
            } catch (Throwable t) {
                this.callback.exceptionOccurred(new WBEMException(WBEMException.CIM_ERR_FAILED, "Error: " + t.toString(), null, t));
            } finally {
                AbstractBaseCommonObject.providerLogger.log(Level.INFO, "Exiting ThreadedGetUnCachedDNs for {0}", this.serialNum);
            }
        }
    }

    /**
     * Builds and delivers one DN from one detail record. It shares the sorted status array, the
     * RAID level table and the TaskProcessor with every sibling worker of the same read.
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<DeviceNumber> callback;
        private final boolean compositeOnly;
        private final String deviceIDKeyVal;
        private final boolean hasProperties;
        private final boolean isObjectPath;
        private final Hashtable<Integer, String> raidLevels;
        private final TaskProcessor theTask;
        private Robj_interface_RJiLDEVInfoDetail3 theVal = null;
        private final short clprNum;
        private final String serialNum;
        private final Robj_interface_LUNMgetLDEVStatus[] statusDetail;

        /**
         * @param callback
         * @param serialNum
         * @param val
         * @param statusDetail
         * @param raidLevels
         * @param isObjectPath
         * @param deviceIDKeyVal
         * @param pCLPRNum
         * @param hasProperties
         * @param compositeOnly
         * @param pTheTask
         */
        public WorkerThread(IteratorCallback<DeviceNumber> callback, String serialNum, Robj_interface_RJiLDEVInfoDetail3 val,
                Robj_interface_LUNMgetLDEVStatus[] statusDetail, Hashtable<Integer, String> raidLevels, boolean isObjectPath, String deviceIDKeyVal,
                short pCLPRNum, boolean hasProperties, boolean compositeOnly, TaskProcessor pTheTask) {
            this.callback = callback;
            this.serialNum = serialNum;
            this.theVal = val;
            this.statusDetail = statusDetail;
            this.raidLevels = raidLevels;
            this.isObjectPath = isObjectPath;
            this.deviceIDKeyVal = deviceIDKeyVal;
            this.hasProperties = hasProperties;
            this.compositeOnly = compositeOnly;
            this.theTask = pTheTask;
            this.clprNum = pCLPRNum;
        }

        /**
         * The stop flag is shared: once one worker sets it, workers that start later skip
         * processinfoDetail but still count down in finally, so the count still reaches zero.
         */
        public void doTask() {
            try {
                if (!this.theTask.shouldStop()) {
                    boolean ret = DeviceNumber.processInfoDetail(callback, this.serialNum, this.theVal, statusDetail, raidLevels, this.isObjectPath,
                            this.deviceIDKeyVal, this.clprNum, this.hasProperties, this.compositeOnly);
                    if (!ret) {
                        // stop: either the condition has been met or the callback won't continue
                        this.theTask.setStop(true);
                    }
                }
            } catch (Exception e) {
                // Non-WBEM exceptions are wrapped as CIM_ERR_FAILED so the callback always
                // receives a WBEMException.
                WBEMException we = null;
                if (e instanceof WBEMException) {
                    we = (WBEMException) e;
                } else {
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
                }
                this.callback.exceptionOccurred(we);
                // if the callback isn't in a good state don't proceed
                this.theTask.setStop(true);
            } finally {
                // Runs for processed, skipped and failed tasks alike; only the worker that sees a
                // count below 1 signals done.
                int counter = this.theTask.taskDone();
                if (counter < 1) {
                    this.callback.done();
                }
            }
        }
    }

    /**
     * Class name of DeviceNumber[]. It is the base key every DN is filed under in addDN2Map and
     * the value getCacheKeyName returns.
     */
    private static final String clzName = DeviceNumber[].class.getName();

    /**
     * Type token passed to every cache call here: isCached, getCachedObject, addDataToCache and
     * removeDataFromCache.
     */
    private static final Class<DeviceNumber[]> clz = DeviceNumber[].class;

    private static Hashtable<String, Short> volAtrbHash = null;

    /**
     * These four texts are what getVolTypeAsString returns for volType 3, 2, 1 and 0.
     */
    private static final String VOL_TYPE_DYNAMIC = "Dynamic Provisioning";

    private static final String VOL_TYPE_COW_SNAPSHOT = "COW Snapshot";

    private static final String VOL_TYPE_EXTERNAL = "External";

    private static final String VOL_TYPE_BASIC = "Basic";
    /**
     * True until calculateNumKBytes settles numOfKBytes. It stays true after a failed pool lookup,
     * so the next read retries.
     */
    private boolean need2CalcKBytes;
    /**
     * Raw status byte from the backend, 0 when no status record was found; getHealthState maps it
     * to the reported value.
     */
    private byte healthState;
    private UnsignedInteger64 blockSize;
    private boolean BLUPathCmdDev;
    private boolean BSystemLU;
    /**
     * Never null: the private constructor and copyDN always assign a list, and
     * getCompositeComponents and getNumOfBlocksAsLong rely on that.
     */
    private ArrayList<Long> compositeComponents;
    /**
     * Set at creation and filled lazily by getConsistsOf while it is still null.
     */
    private UnsignedInteger16 consistsOf;
    private UnsignedInteger16 dataOrganization;
    private boolean external;
    private int fb4;
    /**
     * Null when the guard status sets no mode; otherwise holds the one or two entries chosen in
     * setGuardMode.
     */
    private UnsignedInteger16[] guardMode;
    private boolean migrationServices;
    /**
     * A stored -1 is reported as 0 by getNumOfKBytes.
     */
    private long numOfKBytes;
    /**
     * Stays -1 from the constructor for open volumes; for other volumes it holds the backend LDEV
     * size.
     */
    private long numOfCylinders;
    private int pg;
    private String raidLevel;
    /**
     * 0 means not composite. addDN2Map files any non-zero count under the extra composite keys,
     * and the compositeOnly filter in processInfoDetail lets it through.
     */
    private short SLUSEElmCount;
    private boolean systemDisk;
    private int vdev;
    private byte volType;
    /**
     * Backend volume flag. A value of 2 makes getUsageValue return its starting value, and
     * setDataOrganization derives dataOrganization from the same flag.
     */
    private byte volumeFlag;
    private boolean volumeIsPool;
    private boolean mProtected;
    /**
     * Set by setGuardMode. It keeps the constructor's 0 for guard status -120 and for unknown
     * values, whose cases do not assign it.
     */
    private int mVolumeAccess;
    private boolean mLUNMaskingAllowed;
    private boolean AOUVol;
    private boolean BJNLVolume;
    private boolean externalMFVolume;
    private boolean blockVolume;
    /**
     * Port of the first LU path found by getLUPaths, or -1 when the record reports no paths or the
     * lookup fails.
     */
    private short mFirstLUNPortID;
    private short SSLPR;
    private short SCLPR;
    private boolean MFVolume;
    private boolean middleVolume;
    private boolean internalVolume;
    private boolean QSVvol;
    private byte byDriveType;
    private boolean normalDrive;
    private boolean SATADrive;
    private boolean SSDDrive;
    private boolean BCacheMode;
    private boolean BRmtCmdDev;
    private boolean BCvsVolume;
    private boolean BEncrypt;
    private byte ByEncryptKey;
    private byte ByProtectionLevel;
    private byte ByCurrentMPBladeID;
    private byte ByUserMPBladeID;
    private int ILUPathNumber;
    private boolean BLUPathCmdDevSec;
    private boolean BCmdDevAuth;
    private boolean BDevGrpDefine;
    private short SPoolID;
    private byte ByExtDriveType;
    private byte[] extWWN;
    private boolean ExtNormalDrive;
    private boolean ExtSATADrive;
    private boolean ExtSSDDrive;
    /**
     * True when the block, migration, journal or system-disk flag is set; assigned once in
     * createDeviceNumberFromInfoDetail.
     */
    private boolean mReserved;
    private boolean mVVol;
    /**
     * A single label chosen in createDeviceNumberFromInfoDetail, where the command-device flags
     * take precedence over all others.
     */
    private String mAttribute;

    /**
     * Reads the listed CUs and LDEVs from the backend and inserts them into the array's cache.
     * Each entry is {CU, LDEV}, where an LDEV of -1 means every LDEV in the CU. The list is
     * drained by polling, so it is empty on return. Returns the DNs that were added, or an empty
     * array when none were found.
     */
    public static DeviceNumber[] add2CachedDNs(LinkedList<Short[]> pList, String serialNum) throws RemoteException, SANRmiException, WBEMException,
            GetRmiException {
        DeviceNumber[] ret = null;
        cacheLogger.log(Level.INFO, "Processing {0} added DNs on {1}", new Object[] { pList.size(), serialNum });
        List<DeviceNumber> dns = getDNsBasedOnCUnLDEV(serialNum, pList);
        HashMap<String, List<DeviceNumber>> dnMap = new HashMap<String, List<DeviceNumber>>();
        cacheLogger.log(Level.INFO, "Adding {0} DNs to cache from {1}", new Object[] { dns.size(), serialNum });
        CacheLib.addDataToCache(dnMap, dns, clz, serialNum);
        ret = dns.toArray(new DeviceNumber[dns.size()]);

        cacheLogger.log(Level.INFO, "Done adding DNs to cache from {0}", serialNum);
        return ret;
    }

    /**
     * @param dn
     * @param dnMap
     */
    public static void addDN2Map(DeviceNumber dn, AbstractMap<String, List<DeviceNumber>> dnMap) {
        // cache the basic DN structure
        boolean isComposite = dn.getSLUSEElmCount() != 0;
        // Files one DN under every lookup key the getDNs filters use, so a later lookup reads one
        // list instead of scanning all DNs. Each key with a composite twin also gets the DN under
        // key + "composite" when SLUSEElmCount is non-zero. Example: a non-composite, non-thin DN
        // with volType 0, fb4 1, pg 2 and vdev 3 lands under seven keys: the base key, three
        // nested FB4/PG/VDEV keys, the DKC+CU+LDEV key, the CU key and the CU+LDEV key.
        String dnKeyStr = clzName;
        CacheLib.addToMap(dnMap, dnKeyStr, dn);
        if (isComposite) {
            CacheLib.addToMap(dnMap, dnKeyStr + "composite", dn);
        }
        // AOU and QS volumes get four more keys: the shared AOU/QS key, the key that separates AOU
        // from QS, and the pool keys with and without that split. getThinPoolID returns -1 when
        // there is no AOU info, so such DNs are filed under pool -1.
        if (dn.isAOUVol() || dn.isQSVvol()) {
            String dnThinStr = CacheLib.getDevNumAOUQSString();
            CacheLib.addToMap(dnMap, dnThinStr, dn);
            String key = CacheLib.getDevNumAOUString(dn.isAOUVol());
            CacheLib.addToMap(dnMap, key, dn);
            String key2 = CacheLib.getDevNumThinPoolIDString(dn.getThinPoolID(), dn.isAOUVol());
            CacheLib.addToMap(dnMap, key2, dn);
            String dnThinPoolIDStr = CacheLib.getDevNumAOUQSThinPoolIDString(dn.getThinPoolID());
            CacheLib.addToMap(dnMap, dnThinPoolIDStr, dn);
            if (isComposite) {
                CacheLib.addToMap(dnMap, dnThinStr + "composite", dn);
                CacheLib.addToMap(dnMap, dnThinPoolIDStr + "composite", dn);
                CacheLib.addToMap(dnMap, key + "composite", dn);

                key2 = CacheLib.getDevNumThinPoolIDCompositeString(dn.getThinPoolID(), dn.isAOUVol());
                CacheLib.addToMap(dnMap, key2, dn);
            }

        }
        // The FB4, PG and VDEV keys nest: each longer key is the shorter one plus the next part,
        // so a filter on FB4 alone, on FB4+PG, or on all three each hits its own list.
        String fb4Str = CacheLib.getDevNumFB4String(dn.getFb4());
        CacheLib.addToMap(dnMap, fb4Str, dn);
        if (isComposite) {
            CacheLib.addToMap(dnMap, fb4Str + "composite", dn);
        }

        String dnPGStr = CacheLib.getDevNumPGString(dn.getPg());
        String dnFB4PgStr = fb4Str + dnPGStr;
        CacheLib.addToMap(dnMap, dnFB4PgStr, dn);
        if (isComposite) {
            CacheLib.addToMap(dnMap, dnFB4PgStr + "composite", dn);
        }
        String dnVDEVStr = CacheLib.getDevNumVDEVString(dn.getVdev());
        String dnFB4PgVdevStr = fb4Str + dnPGStr + dnVDEVStr;
        CacheLib.addToMap(dnMap, dnFB4PgVdevStr, dn);
        if (isComposite) {
            CacheLib.addToMap(dnMap, dnFB4PgVdevStr + "composite", dn);
        }

        // Device-ID parts: vals[0] is the DKC, vals[1] the CU and vals[2] the LDEV, the same order
        // FindDNCallback and getDNs use.
        short[] vals = BaseDeviceNumber.getDevIdStringValues(dn.getDNAsString());

        String dkcStr = CacheLib.getDKCString(vals[0]);
        String cuStr = CacheLib.getCUString(vals[1]);
        String ldevStr = CacheLib.getLDEVIndexLDEVString(vals[2]);
        String dkcCULDevStr = "DN:" + dkcStr + cuStr + ldevStr;
        CacheLib.addToMap(dnMap, dkcCULDevStr, dn);
        if (isComposite) {
            CacheLib.addToMap(dnMap, dkcCULDevStr + "composite", dn);
        }
        // The CU and CU+LDEV keys omit the DKC and have no composite twins, so DNs with the same
        // CU on different DKCs share one list.
        String tCUStr = "DN:" + cuStr;
        CacheLib.addToMap(dnMap, tCUStr, dn);
        String cuLDevStr = tCUStr + ldevStr;
        CacheLib.addToMap(dnMap, cuLDevStr, dn);
        // Only volType 2 and 3, which getVolTypeAsString names COW Snapshot and Dynamic
        // Provisioning, are filed by CLPR.
        if (dn.volType == 2 || dn.volType == 3) {
            String clprKey = CacheLib.getDevNumAOUCLPR(dn.getSCLPR());
            CacheLib.addToMap(dnMap, clprKey, dn);
        }
    }

    /**
     * Caches all DeviceNumbers of the device; synchronized on the DeviceNumber class.
     * @param rmiMapping
     * @throws WBEMException
     * @throws RemoteException
     * @throws GetRmiException
     * @throws SANRmiException
     */
    public static void cache(RMIObjectMapping rmiMapping) throws WBEMException, RemoteException, GetRmiException, SANRmiException {
        RMIObjectCache rmiObj = rmiMapping.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        // Double-checked locking. The outer test avoids the lock when the array is already cached;
        // the inner test stops a thread that waited on the lock from reading the array a second
        // time. The lock is on DeviceNumber.class, so caching two different arrays also runs one
        // at a time.
        if (!cache.isCached(clz)) {
            // synchronize on this class so we don't cache it in two
            // different places at once
            synchronized (DeviceNumber.class) {
                if (!cache.isCached(clz)) {
                    // AOU data is cached first, ahead of the LDEV read and the cache insert;
                    // modifyCachedDN and modifyCachedDNs keep the same order.
                    DeviceNumberAOUProcessor.cache(rmiMapping);
                    try {
                        ConcurrentHashMap<String, List<DeviceNumber>> dnMap = new ConcurrentHashMap<String, List<DeviceNumber>>();
                        ClosableAddableIteratorCB<DeviceNumber> callback = new ClosableAddableIteratorCB<DeviceNumber>();
                        // No filters are set (null device ID, -1 for FB4, PG, VDEV and CLPR), so
                        // the reader delivers every usable LDEV. The call returns once the thread
                        // has started, and the loop below then consumes the callback's iterator.
                        getUncachedDNs(rmiObj, callback, false, true, null, -1, -1, -1, false, (short) -1);
                        CloseableAddableIterator<DeviceNumber> iter = callback.getWrappedCloseableAddableIter();
                        List<DeviceNumber> dns = new ArrayList<DeviceNumber>();
                        while (iter.hasNext()) {
                            DeviceNumber dn = (DeviceNumber) iter.next();
                            // Keeps dns sorted while inserting. binarySearch returns -(insertion
                            // point) - 1 on a miss, so Math.abs(idx) - 1 is the insertion point.
                            // Example: idx -3 inserts at 2, and a hit at idx 4 inserts the
                            // duplicate at 4, ahead of the equal entry.
                            int idx = Collections.binarySearch(dns, dn);
                            dns.add((idx < 0 ? Math.abs(idx) - 1 : idx), dn);
                        }
                        CacheLib.addDataToCache(dnMap, dns, clz, rmiMapping.getSerialNumber());
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    cacheLogger.log(Level.WARNING, "DeviceNumber is already in the cache {0}", rmiMapping);
                }
            }
        }
    }

    /**
     * @param serialNum
     * @param infoDetail
     * @param statusDetail
     * @param raidLevels
     * @return
     * @throws RemoteException
     * @throws GetRmiException
     * @throws SANRmiException
     * @throws WBEMException
     */
    public static DeviceNumber createDeviceNumberFromInfoDetail(String serialNum, Robj_interface_RJiLDEVInfoDetail3 infoDetail,
            Robj_interface_LUNMgetLDEVStatus statusDetail, Hashtable<Integer, String> raidLevels) throws RemoteException, GetRmiException,
            SANRmiException, WBEMException {
        // Copies one backend detail record into a new DN and derives the fields the record does
        // not hold directly. statusDetail may be null, which leaves healthState at 0, and an
        // unknown RAID level code becomes "UNKNOWN". Building a DN also makes further backend
        // calls: an LU path lookup when the record reports paths, and ProviderLibs.consistsOf for
        // the FB4/PG pair.
        DeviceNumber dn = null;
        dn = new DeviceNumber(serialNum, infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV(), infoDetail.getLLDEVLBASize(),
                infoDetail.getIEmulationType());
        dn.healthState = ((null != statusDetail) ? statusDetail.getByLDEVStatus() : 0);
        dn.fb4 = infoDetail.getIFB4();
        dn.pg = infoDetail.getIPG();
        dn.vdev = infoDetail.getIVDEV();
        String rl = raidLevels.get(infoDetail.getIRaidLevel());
        dn.raidLevel = (null == rl) ? "UNKNOWN" : rl;
        dn.BLUPathCmdDev = infoDetail.isBLUPathCmdDev();
        dn.BSystemLU = infoDetail.isBSystemLU();
        dn.volumeFlag = infoDetail.getByVolumeFlag();
        // Every backend-built DN gets the same fixed block size; getNumOfBlocksAsLong divides by
        // it and getSpaceConsumed multiplies by it.
        dn.blockSize = ProviderConstants.UINT64_512;
        dn.volType = infoDetail.getByVolumeType();
        dn.ILUPathNumber = infoDetail.getILUPathNumber();
        // The path lookup runs only when the record reports at least one path; otherwise the port
        // is set to -1 without a backend call.
        if (dn.ILUPathNumber > 0) {
            dn.mFirstLUNPortID = getLUPaths(dn);
        } else {
            dn.mFirstLUNPortID = -1;
        }

        dn.AOUVol = infoDetail.isAOUVvol();
        dn.BJNLVolume = infoDetail.isBJNLVolume();
        dn.externalMFVolume = infoDetail.isExternalMFVolume();
        dn.blockVolume = infoDetail.isBLockVolume();
        dn.SSLPR = infoDetail.getSSLPR();
        dn.SCLPR = infoDetail.getSCLPR();
        dn.MFVolume = infoDetail.isMFVolume();
        dn.middleVolume = infoDetail.isMiddleVolume();
        dn.internalVolume = infoDetail.isInternalVolume();
        dn.QSVvol = infoDetail.isQSVvol();
        dn.byDriveType = infoDetail.getByDriveType();
        dn.normalDrive = infoDetail.isNormalDrive();
        dn.SATADrive = infoDetail.isSATADrive();
        dn.SSDDrive = infoDetail.isSSDDrive();
        dn.BCacheMode = infoDetail.isBCacheMode();
        dn.BRmtCmdDev = infoDetail.isBRmtCmdDev();
        dn.BCvsVolume = infoDetail.isBCvsVolume();
        dn.BEncrypt = infoDetail.isBEncrypt();
        dn.ByEncryptKey = infoDetail.getByEncryptKey();
        dn.ByProtectionLevel = infoDetail.getByProtectionLevel();
        dn.ByCurrentMPBladeID = infoDetail.getByCurrentMPBladeID();
        dn.ByUserMPBladeID = infoDetail.getByUserMPBladeID();
        dn.BLUPathCmdDevSec = infoDetail.isBLUPathCmdDevSec();
        dn.BCmdDevAuth = infoDetail.isBCmdDevAuth();
        dn.BDevGrpDefine = infoDetail.isBDevGrpDefine();
        dn.SPoolID = infoDetail.getSPoolID();
        dn.ByExtDriveType = infoDetail.getByExtDriveType();
        dn.extWWN = infoDetail.getByExtWWN();
        dn.ExtNormalDrive = infoDetail.isExtNormalDrive();
        dn.ExtSATADrive = infoDetail.isExtSATADrive();
        dn.ExtSSDDrive = infoDetail.isExtSSDDrive();
        dn.systemDisk = infoDetail.isBSystemDisk();
        dn.migrationServices = infoDetail.isBHIHSMReserve();
        dn.volumeIsPool = infoDetail.isBPoolVol();
        dn.mVVol = infoDetail.isVvol();
        dn.external = infoDetail.isExternalVolume();
        // Open volumes take their size straight from getLLDEVSize and keep numOfCylinders at the
        // constructor's -1.
        if (dn.isOpenVolume()) {
            dn.numOfKBytes = infoDetail.getLLDEVSize();
        } else {
            // non-open volumes: size comes from the LBA size, LDEV size is in cylinders
            long ldevSize = infoDetail.getLLDEVLBASize();
            dn.numOfKBytes = ProviderLibs.toKBytes(ldevSize);
            dn.numOfCylinders = infoDetail.getLLDEVSize();
        }
        dn.SLUSEElmCount = 1;
        if (dn.SLUSEElmCount > 1) {
            try {
                RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
                RMIObjectCache rmiObj = mapping.getRMIObject();
                CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
                LUSEInfo.getLUSEInfo(rmiObj, callback, infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV());
                LinkedList<LUSEInfo> elements = callback.getReturnValue();
                callback = null;
                for (LUSEInfo index = elements.poll(); null != index; index = elements.poll()) {
                    List<Long> theComponents = Arrays.asList(index.getComponents());
                    dn.compositeComponents.addAll(theComponents);
                }
            } catch (WBEMException we) {
                providerLogger.log(Level.SEVERE, "Error creating DeviceNumber for " + serialNum, we);
            }
        }

        dn.consistsOf = ProviderLibs.consistsOf(serialNum, dn.fb4, dn.pg);
        setGuardMode(dn, infoDetail.getByLDEVGuardStatus());
        setDataOrganization(dn, infoDetail.getByVolumeFlag());
        // Must stay after the four flags it reads, all of which are assigned above.
        dn.mReserved = dn.isBlockVolume() || dn.isMigrationServices() || dn.isBJNLVolume() || dn.isSystemDisk();
        // Label precedence: command-device flags first, then system disk, reserve, journal,
        // blockVolume as "Quorum Disk", then pool volume. A DN with several flags gets only the
        // first matching label; for example, a system disk that is also a pool volume is labelled
        // "System Disk".
        if ((dn.isBLUPathCmdDev()) || (dn.isBRmtCmdDev())) {
            dn.mAttribute = "CMDDEV";
        } else {
            if (dn.isSystemDisk()) {
                dn.mAttribute = "System Disk";
            } else if (dn.isMigrationServices()) {
                dn.mAttribute = "Reserve";
            } else if (dn.isBJNLVolume()) {
                dn.mAttribute = "Journal";
            } else if (dn.isBlockVolume()) {
                dn.mAttribute = "Quorum Disk";
            } else if (dn.isVolumeIsPool()) {
                dn.mAttribute = "Pool Volume";
            } else {
                dn.mAttribute = "Regular";
            }
        }
        return dn;
    }

    /**
     * @param infoDetail
     * @param deviceIDKeyVal
     * @return
     */
    private static boolean deviceIDMatchesInfo(Robj_interface_RJiLDEVInfoDetail2 infoDetail, String deviceIDKeyVal) {
        // Compares the numeric device ID with the makeUniqueDN value of the record. Long.parseLong
        // throws NumberFormatException for a non-numeric ID, and that exception reaches the caller
        // unwrapped.
        boolean ret = false;
        long devNum = BaseDeviceNumber.makeUniqueDN(infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV());
        if (Long.parseLong(deviceIDKeyVal) == devNum) {
            ret = true;
        }
        return ret;
    }

    /**
     * Converts the index into the numeric device-ID string and defers to the string form. A null
     * index or a null cache object yields null here instead of the exception the string form
     * throws for a null cache object.
     */
    public static final DeviceNumber find(Robj_interface_RJiLDEVIndex lDevIndex, RMIObjectCache rmiObject) throws WBEMException {
        DeviceNumber ret = null;
        if ((null != lDevIndex) && (null != rmiObject)) {
            long dn = BaseDeviceNumber.makeUniqueDN(lDevIndex.getSLDKC(), lDevIndex.getSCU(), lDevIndex.getSLDEV());
            ret = find(String.valueOf(dn), false, rmiObject);
        }
        return ret;
    }

    /**
     * Returns the single DN whose device ID matches, or null for a null or empty ID or when
     * nothing matches; a null cache object is rejected with CIM_ERR_NOT_FOUND. When the array is
     * cached, the search runs on the caller's thread. Otherwise getUncachedDNs starts the
     * background reader and the result comes back through the callback from that thread.
     */
    public static final DeviceNumber find(String deviceIDKeyVal, boolean compositeOnly, RMIObjectCache rmiObject) throws WBEMException {
        if (null == rmiObject) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Cache object must be passed to 'find' functions");
        }
        DeviceNumber ret = null;
        if ((null != deviceIDKeyVal) && (deviceIDKeyVal.length() > 0)) {
            FindDNCallback callback = new FindDNCallback(rmiObject.getSMISMappingContainer().getSerialNumber(), deviceIDKeyVal);
            HitachiCacheInterface cache = rmiObject.smisGetHitachiCacheIF();
            if (cache.isCached(clz)) {
                getDNs(rmiObject, callback, false, true, deviceIDKeyVal, -1, -1, -1, compositeOnly);
                ret = callback.getReturnValue();
            } else {
                try {
                    getUncachedDNs(rmiObject, callback, false, true, deviceIDKeyVal, -1, -1, -1, compositeOnly, (short) -1);
                    ret = callback.getReturnValue();
                } catch (WBEMException we) {
                    // WBEMExceptions pass through unchanged; anything else is wrapped as
                    // CIM_ERR_FAILED.
                    throw we;
                } catch (Throwable e) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                }
            }
        }
        return ret;
    }

    public static final DeviceNumber find(String deviceIDKeyVal, RMIObjectCache rmiObject) throws WBEMException {
        return find(deviceIDKeyVal, false, rmiObject);
    }

    /**
     * Returns the DN itself when its SLUSEElmCount is non-zero. Otherwise it scans every LUSE info
     * record on the array for one that names a head for this ID and returns that head's DN.
     * Returns null when the ID is unknown or no record names a head. Because the catch takes every
     * Exception, WBEMExceptions from find are wrapped again as CIM_ERR_FAILED.
     */
    public static DeviceNumber findHeadLUSE(String deviceIDKeyVal, RMIObjectCache rmiObj) throws WBEMException {
        DeviceNumber ret = null;
        try {
            if ((null != deviceIDKeyVal) && (null != rmiObj)) {
                DeviceNumber dn = find(deviceIDKeyVal, rmiObj);
                if (null != dn) {
                    if (dn.getSLUSEElmCount() != 0) {
                        return dn;
                    }
                    CommonClassAsList<LUSEInfo> callback = new CommonClassAsList<LUSEInfo>();
                    LUSEInfo.getLUSEInfo(rmiObj, callback);
                    LinkedList<LUSEInfo> luseInfos = callback.getReturnValue();
                    callback = null;
                    LUSEInfo luseInfo;
                    for (luseInfo = luseInfos.poll(); null != luseInfo; luseInfo = luseInfos.poll()) {
                        Long headDN = luseInfo.findHeadLuse(deviceIDKeyVal);
                        // findHeadLuse answers -1 for "not in this record"; the first other value
                        // ends the scan.
                        if (-1 != headDN) {
                            // there only should be one with this value so clear them.
                            luseInfos.clear();
                            ret = DeviceNumber.find(headDN.toString(), rmiObj);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        }
        return ret;
    }

    /**
     * Same string as the base map key used in addDN2Map.
     */
    public static String getCacheKeyName() {
        return clzName;
    }

    /**
     * @param callback
     * @param deviceIDKeyVal
     * @throws WBEMException
     */
    private static final void getDNs(IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties, String deviceIDKeyVal,
            int pFB4, int pPG, int pVdev, boolean pCompositeOnly) throws WBEMException {

        // Runs the filtered lookup on every registered array in turn, each into a private callback
        // that is then replayed into the shared one. When passOn returns false, the remaining
        // arrays are skipped. Null mappings are logged and skipped.
        Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping map : maps) {
            if (null != map) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<DeviceNumber> arrayCallback = new ClosableAddableIteratorCB<DeviceNumber>();
                getDNs(map.getRMIObject(), arrayCallback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly);
                if (!arrayCallback.passOn(callback)) {
                    break;
                }
            } else {
                providerLogger.severe("One of the mappings is null.");
            }
        }
        callback.done();
    }

    /**
     * Same per-array pattern as the overload above, filtering by CLPR; -1 means no CLPR filter.
     */
    private static void getDNs(IteratorCallback<DeviceNumber> callback, short pCLPRNum) throws WBEMException {
        Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping map : maps) {
            if (null != map) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<DeviceNumber> arrayCallback = new ClosableAddableIteratorCB<DeviceNumber>();
                getDNs(map.getRMIObject(), arrayCallback, pCLPRNum);
                if (!arrayCallback.passOn(callback)) {
                    break;
                }
            } else {
                providerLogger.severe("One of the mappings is null.");
            }
        }
        callback.done();
    }

    /**
     * Same per-array pattern, filtering by pool ID and volume type; an invalid volType fails
     * inside each per-array call.
     */
    private static final void getDNs(IteratorCallback<DeviceNumber> callback, short pPoolID, boolean compositeOnly, VolumeTypeEnum volType)
            throws WBEMException {

        Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
        for (RMIObjectMapping map : maps) {
            if (null != map) {
                // Each array signals done on its own callback; the shared callback hears done once.
                final ClosableAddableIteratorCB<DeviceNumber> arrayCallback = new ClosableAddableIteratorCB<DeviceNumber>();
                getDNs(map.getRMIObject(), arrayCallback, pPoolID, compositeOnly, volType);
                if (!arrayCallback.passOn(callback)) {
                    break;
                }
            } else {
                providerLogger.severe("One of the mappings is null.");
            }
        }
        callback.done();
    }

    /**
     * @param rmiObj
     * @param callback
     * @param isObjectPath
     * @param hasProperties
     * @param deviceIDKeyVal
     * @throws WBEMException
     */
    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
            String deviceIDKeyVal) throws WBEMException {
        // Defaults: no FB4, PG or VDEV filter (-1) and the composite filter off.
        getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, -1, -1, -1, false);
    }

    /**
     * @param rmiObj
     * @param callback
     * @param isObjectPath
     * @param hasProperties
     * @param deviceIDKeyVal
     * @param compositeOnly
     * @throws WBEMException
     */
    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
            String deviceIDKeyVal, boolean compositeOnly) throws WBEMException {
        // Same defaults as above, but with the caller's composite flag.
        getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, -1, -1, -1, compositeOnly);
    }

    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
            String deviceIDKeyVal, int pFB4, int pPG, int pVdev) throws WBEMException {
        // Composite filter off.
        getDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, false);
    }

    /**
     * @param rmiObj
     * @param callback
     * @param isObjectPath
     * @param hasProperties
     * @param deviceIDKeyVal
     * @param pFB4
     * @param pPG
     * @param pVdev
     * @param pCompositeOnly
     * @throws WBEMException
     */
    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
            String deviceIDKeyVal, int pFB4, int pPG, int pVdev, boolean pCompositeOnly) throws WBEMException {
        // A null cache object means search every array. Otherwise a cached array is filtered by a
        // DNComparator built from FB4, PG, VDEV and the device-ID parts and handed to
        // callback.returnItems. An uncached array falls back to the background reader, which reads
        // from the backend. Any Throwable is logged, reported as CIM_ERR_FAILED, and the callback
        // is closed.
        if (null == rmiObj) {
            getDNs(callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly);
        } else {
            try {
                HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                if (cache.isCached(clz)) {
                    DeviceNumber[] devNums = cache.getCachedObject(clz);
                    if (devNums != null) {
                        // The device-ID parts go to the comparator in DKC, CU, LDEV order.
                        short[] vals = BaseDeviceNumber.getDevIdStringValues(deviceIDKeyVal);
                        DNComparator<DeviceNumber> comparator = new DNComparator<DeviceNumber>(false, false, (short) -1, pFB4, pPG, pVdev, vals[0],
                                vals[1], vals[2], (short) -1, true);
                        callback.returnItems(devNums, comparator);
                    } else {
                        callback.done();
                    }
                } else {
                    providerLogger.log(Level.WARNING, "DeviceNumber not cached on {0}, performance issue", rmiObj.getSMISMappingContainer());
                    DeviceNumber.getUncachedDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev, pCompositeOnly,
                            (short) -1);
                }
            } catch (Throwable e) {
                providerLogger.log(Level.SEVERE,
                        "WBEMException caught from " + rmiObj.getSMISMappingContainer() + " looking for ThinPool with DeviceID:" + deviceIDKeyVal
                                + ", FB4 #:" + pFB4 + ", PG #: " + pPG + ", VDEV #: " + pVdev + ", Composite: " + pCompositeOnly, e);
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                callback.exceptionOccurred(we);
                callback.done();
            }
        }
    }

    /**
     * @param rmiObj
     * @param callback
     * @param pCLPRNum
     * @throws WBEMException
     */
    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short pCLPRNum) throws WBEMException {
        // A CLPR other than -1 sets both boolean flags of the comparator along with the CLPR
        // number; -1 leaves both false. On an uncached array, every LDEV is read with the CLPR
        // filter applied in processInfoDetail and then replayed with passOn. The callback is
        // closed in finally on every path, including after an error.
        if (null == rmiObj) {
            getDNs(callback, pCLPRNum);
        } else {
            try {
                HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                if (cache.isCached(clz)) {
                    DeviceNumber[] dns = cache.getCachedObject(clz);
                    if (null != dns) {
                        boolean aouqs = -1 != pCLPRNum;
                        DNComparator<DeviceNumber> comparator = new DNComparator<DeviceNumber>(aouqs, aouqs, (short) -1, -1, -1, -1, (short) -1,
                                (short) -1, (short) -1, pCLPRNum, true);
                        callback.returnItems(dns, comparator);
                        dns = null;
                    } else {
                        providerLogger.log(Level.INFO, "No DeviceNumbers in cache for {0}", new Object[] { rmiObj.getSMISMappingContainer() });
                    }
                } else {
                    providerLogger.log(Level.WARNING, "getDNs: DeviceNumber is not cached for {0}, this is a serious performance issue",
                            rmiObj.getSMISMappingContainer());
                    ClosableAddableIteratorCB<DeviceNumber> allDNs = new ClosableAddableIteratorCB<DeviceNumber>();
                    getUncachedDNs(rmiObj, allDNs, false, true, null, -1, -1, -1, false, pCLPRNum);
                    allDNs.passOn(callback);
                }
            } catch (Throwable e) {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                callback.exceptionOccurred(we);

            } finally {
                callback.done();
            }
        }
    }

    /**
     * @param rmiObj
     * @param callback
     * @param pPoolID
     * @param compositeOnly
     * @param volType
     * @throws WBEMException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static final void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short pPoolID, boolean compositeOnly,
            VolumeTypeEnum volType) throws WBEMException {
        // Maps volType onto the two comparator flags. AOUVOL and NON_QSVVOL select AOU only,
        // QSVVOL and NON_AOUVOL select QS only, and AOUVOL_OR_QSVVOL selects both. Any other
        // value, null included, throws; the catch turns that into exceptionOccurred, followed by
        // done in finally.
        if (null == rmiObj) {
            getDNs(callback, pPoolID, compositeOnly, volType);
        } else {
            try {
                HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                boolean aouOnly;
                boolean qsOnly;
                if ((volType == VolumeTypeEnum.AOUVOL) || (volType == VolumeTypeEnum.NON_QSVVOL)) {
                    aouOnly = true;
                    qsOnly = false;
                } else if ((volType == VolumeTypeEnum.QSVVOL) || (volType == VolumeTypeEnum.NON_AOUVOL)) {
                    aouOnly = false;
                    qsOnly = true;
                } else if (volType == VolumeTypeEnum.AOUVOL_OR_QSVVOL) {
                    aouOnly = true;
                    qsOnly = true;
                } else {
                    providerLogger.log(Level.INFO, "Type of AOU/QS volume must be specified, {0} is an invalid option. Device: {1}", new Object[] {
                            volType, rmiObj.getSMISMappingContainer() });
                    throw new WBEMException("Invalid VolumeType");
                }
                DNComparator<DeviceNumber> comparator = new DNComparator<DeviceNumber>(aouOnly, qsOnly, pPoolID);
                if (cache.isCached(clz)) {
                    DeviceNumber[] dns = (DeviceNumber[]) cache.getCachedObject(clz);
                    if (null != dns) {
                        callback.returnItems(dns, comparator);
                    } else {
                        providerLogger.log(Level.FINE, "No DeviceNumbers (LDEVs) found in cache for {0}", rmiObj.getSMISMappingContainer());
                        callback.done();
                    }
                } else {
                    // The log record carries a fresh exception so the log shows the stack of the
                    // caller that triggered the uncached read.
                    LogRecord record = new LogRecord(Level.WARNING, "DeviceNumber not cached on {0}, performance issue");
                    record.setParameters(new Object[] { rmiObj.getSMISMappingContainer().getSerialNumber() });
                    record.setThrown(new Exception(record.getMessage()));
                    cacheLogger.log(record);
                    ClosableAddableIteratorCB<DeviceNumber> allDNs = new ClosableAddableIteratorCB<DeviceNumber>();
                    // Reads every LDEV without filters, then applies the pool and type comparator
                    // here with isMatch before returning each match.
                    DeviceNumber.getUncachedDNs(rmiObj, allDNs, false, true, null, -1, -1, -1, false, (short) -1);
                    CloseableAddableIterator<DeviceNumber> iter = allDNs.getWrappedCloseableAddableIter();
                    while (iter.hasNext()) {
                        DeviceNumber dn = (DeviceNumber) iter.next();
                        if (null == comparator || comparator.isMatch(dn)) {
                            callback.returnItem(dn);
                        }
                    }
                }
            } catch (Throwable e) {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                callback.exceptionOccurred(we);
            } finally {
                callback.done();
            }
        }
    }

    /**
     * @param rmiObj
     * @param callback
     * @param pList
     * @throws WBEMException
     * @throws RemoteException
     * @throws SANRmiException
     * @throws GetRmiException
     */
    private static void getDNsBasedOnCUnLDEV(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, LinkedList<Short[]> pList)
            throws WBEMException, RemoteException, SANRmiException, GetRmiException {
        // Reads the DNs named by {CU, LDEV} pairs from the backend, draining pList. An LDEV of -1
        // asks for the whole CU, which becomes a CU index and is expanded to LDEV indexes below;
        // any other LDEV is read directly. Both kinds of index are built with LDKC 0. Example: {5,
        // -1} and {6, 10} read every LDEV of CU 5 plus LDEV 10 of CU 6.
        boolean needToCloseCallback = true;
        try {
            LinkedList<Robj_interface_RJiCUIndex> addedCU = null;
            LinkedList<Robj_interface_RJiLDEVIndex> addedLDEV = new LinkedList<Robj_interface_RJiLDEVIndex>();
            cacheLogger.log(Level.INFO, "Getting DNs based on CU and LDEV for {0}", rmiObj.getSMISMappingContainer());
            for (Short[] cuLdevVals = pList.poll(); null != cuLdevVals; cuLdevVals = pList.poll()) {
                short cuIndex = cuLdevVals[0];
                short ldevIndex = cuLdevVals[1];
                if (-1 == ldevIndex) {
                    if (null == addedCU) {
                        addedCU = new LinkedList<Robj_interface_RJiCUIndex>();
                    }
                    cacheLogger.log(Level.FINE, "Creating RJiCUIndex: {0} on {1} ", new Object[] { cuIndex, rmiObj.getSMISMappingContainer() });
                    Robj_interface_RJiCUIndex index = (Robj_interface_RJiCUIndex) rmiObj
                            .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
                    index.setSLDKC((short) 0);
                    index.setSCU(cuIndex);
                    addedCU.offer(index);
                } else {
                    cacheLogger.log(Level.FINE, "Creating RJiLDEVindex({0}, {1}) on {2}", new Object[] { cuIndex, ldevIndex,
                            rmiObj.getSMISMappingContainer() });
                    Robj_interface_RJiLDEVIndex index = (Robj_interface_RJiLDEVIndex) rmiObj
                            .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
                    index.setSLDKC((short) 0);
                    index.setSLDEV(ldevIndex);
                    index.setSCU(cuIndex);
                    addedLDEV.offer(index);
                }
            }

            // All CU requests are expanded in one backend call, and the results are appended after
            // the directly requested LDEVs.
            if ((null != addedCU) && !addedCU.isEmpty()) {
                cacheLogger.log(Level.INFO, "Looking up {0} RJiCUIndexes on {1}", new Object[] { addedCU.size(), rmiObj.getSMISMappingContainer() });
                Robj_interface_RJiLDEVIndex[] indexes = rmiObj.getLDEVIndex(addedCU.toArray(new Robj_interface_RJiCUIndex[addedCU.size()]));
                addedLDEV.addAll(Arrays.asList(indexes));
            }
            if (!addedLDEV.isEmpty()) {
                Robj_interface_RJiLDEVIndex[] indexes = addedLDEV.toArray(new Robj_interface_RJiLDEVIndex[addedLDEV.size()]);
                // Status and detail records are fetched for the same index array. The inline path
                // below pairs them by position, so it relies on both calls returning records in
                // that array's order.
                Robj_interface_LUNMgetLDEVStatus[] status = rmiObj.getLDEVStatus(indexes);
                Robj_interface_RJiLDEVInfoDetail3[] infoDetails = rmiObj.smisGetLDEVInfoDetail3(indexes);
                Hashtable<Integer, String> raidLevels = ProviderLibs.getSupportedRaidLevels();
                TaskProcessor task = null;
                // More than three records go to parallel workers, which binary search the status
                // array; three or fewer are built inline, one by one. Example: 4 changed LDEVs use
                // the TaskProcessor, 3 do not.
                if (infoDetails.length > 3) {
                    task = new TaskProcessor("DevNum-update - " + rmiObj.getSMISMappingContainer(), infoDetails.length);
                    // Workers binary-search the status array with this comparator.
                    Arrays.sort(status, new HealthStatusComparator());
                }

                for (int idx = 0; idx < infoDetails.length; idx++) {
                    if (task != null) {
                        if (task.shouldStop()) {
                            callback.done();
                            break;
                        }
                        // Worker settings: no object paths, no device-ID or CLPR filter,
                        // properties wanted and the composite filter off, so only isVolumeUsable
                        // can drop a DN on this path.
                        WorkerThread worker = new WorkerThread(callback, rmiObj.getSMISMappingContainer().getSerialNumber(), infoDetails[idx], status,
                                raidLevels, false, null, (short) -1, true, false, task);
                        ProcessTask.addTask(worker);
                        // Once a worker is queued, closing the callback falls to the worker that
                        // finishes last, so the finally block must not also call done.
                        needToCloseCallback = false;
                    } else {
                        callback.returnItem(createDeviceNumberFromInfoDetail(rmiObj.getSMISMappingContainer().getSerialNumber(), infoDetails[idx],
                                status[idx], raidLevels));
                    }
                }
            } else {
                cacheLogger.log(Level.INFO, "Did not find any changed CU and LDEVs on {0}", rmiObj.getSMISMappingContainer());
            }
        } finally {
            cacheLogger.log(Level.INFO, "Done getting DNs based on CU and LDEV on {0}", rmiObj.getSMISMappingContainer());
            if (needToCloseCallback) {
                callback.done();
            }
        }
    }

    /**
     * @param serialNum
     * @param pList
     * @return a LinkedList of raw DeviceNumber objects from the backend
     * @throws WBEMException
     * @throws RemoteException
     * @throws SANRmiException
     * @throws GetRmiException
     */
    private static LinkedList<DeviceNumber> getDNsBasedOnCUnLDEV(String serialNum, LinkedList<Short[]> pList) throws WBEMException, RemoteException,
            SANRmiException, GetRmiException {
        // List-returning wrapper around the callback variant above; pList is drained the same way.
        CommonClassAsList<DeviceNumber> callback = new CommonClassAsList<DeviceNumber>();
        DeviceNumber.getDNsBasedOnCUnLDEV(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, pList);
        return callback.getReturnValue();
    }

    /**
     * @param deviceIDKeyVal
     * @param rmiObj
     * @return the LDEV indexes of the matching CU
     * @throws SANRmiException
     * @throws RemoteException
     */
    private static Robj_interface_RJiLDEVIndex[] getLDEVIndexesByCU(String deviceIDKeyVal, RMIObjectCache rmiObj) throws RemoteException, SANRmiException {
        // Returns the LDEV indexes of the CU named in the device ID. The LDEV part is ignored, so
        // the whole CU is read. Example: for LDKC 0 and CU 5, CUs (0,4) are skipped, (0,5) is
        // kept, and (0,6) ends the scan.
        short[] vals = BaseDeviceNumber.getDevIdStringValues(deviceIDKeyVal);

        ArrayList<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>();
        Robj_interface_RJiLDKCIndex[] dkcs = rmiObj.getLDKCIndex();
        Robj_interface_RJiCUIndex[] cus = rmiObj.getCUIndex(dkcs);
        // The scan stops at the first CU past the target in (LDKC, CU) order, so cus must
        // arrive in ascending order.
        for (Robj_interface_RJiCUIndex cu : cus) {
            if ((cu.getSLDKC() == vals[0]) && (cu.getSCU() == vals[1])) {
                cuIndexes.add(cu);
            } else if ((cu.getSLDKC() > vals[0]) || ((cu.getSLDKC() == vals[0]) && (cu.getSCU() > vals[1]))) {
                break;
            }
        }
        return rmiObj.getLDEVIndex(cuIndexes.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
    }

    /**
     * @param pFB4
     * @param pPG
     * @param pVdev
     * @param rmiObj
     * @return
     * @throws RemoteException
     * @throws SANRmiException
     */
    private static Robj_interface_RJiLDEVIndex[] getLDEVIndexesByVDEV(int pFB4, int pPG, int pVdev, RMIObjectCache rmiObj) throws RemoteException,
            SANRmiException {
        // Lists every VDEV and keeps those whose FB4 equals pFB4, with pPG and pVdev of -1 acting
        // as wildcards. Example: pFB4 1, pPG 2, pVdev -1 keeps every VDEV of FB4 1 in PG 2,
        // whatever its VDEV number.
        Robj_interface_RJSetGettingParamDevice param = (Robj_interface_RJSetGettingParamDevice) rmiObj
                .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.SetGettingParam);
        param.setBAllDevice(true);
        Robj_interface_RJiVDEVIndex[] vdevs = rmiObj.getVDEVIndex(param);
        ArrayList<Robj_interface_RJiVDEVIndex> vDevIndexes = new ArrayList<Robj_interface_RJiVDEVIndex>();
        for (Robj_interface_RJiVDEVIndex vdev : vdevs) {
            if ((vdev.getIFB4() == pFB4) && ((-1 == pPG) || (vdev.getIPG() == pPG)) && ((-1 == pVdev) || (vdev.getIVDEV() == pVdev))) {
                vDevIndexes.add(vdev);
            } else if ((vdev.getIFB4() > pFB4) && (pPG != -1) && (vdev.getIPG() > pPG)) {
                break;
            }

        }
        return rmiObj.getLDEVIndex(vDevIndexes.toArray(new Robj_interface_RJiVDEVIndex[vDevIndexes.size()]));
    }

    protected static short getLUPaths(DeviceNumber dn) throws WBEMException {
        // Returns the port of the first LU path for the DN, or -1 when it has none or the lookup
        // fails. A lookup failure is logged, not thrown, so building a DN does not fail over its
        // path data.
        short ret = -1;
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(dn.getSerialNumber());
        RMIObjectCache rmiObj = mapping.getRMIObject();
        CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
        try {
            LUPathObject.getLUPaths(rmiObj, callback, dn.getDn());
            List<LUPathObject> paths = callback.getReturnValue();
            callback = null;
            if (paths.size() > 0) {
                ret = paths.get(0).getSPort();
            } else {
                ret = -1;
            }
            paths.clear();
        } catch (WBEMException e) {
            ret = -1;
            providerLogger.log(Level.SEVERE, "Error occured trying to determine if DN(" + dn + ") has LU Paths", e);
        }
        return ret;
    }

    /**
     * Starts a daemon thread that reads the DNs from the backend and passes them to the callback.
     * @param rmiObj
     * @param callback
     * @param isObjectPath
     * @param hasProperties
     * @param deviceIDKeyVal
     * @param pCLPRNum
     * @throws RemoteException
     * @throws GetRmiException
     * @throws SANRmiException
     * @throws WBEMException
     */
    private static void getUncachedDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean hasProperties,
            String deviceIDKeyVal, int pFB4, int pPG, int pVdev, boolean pCompositeOnly, short pCLPRNum) throws RemoteException, GetRmiException,
            SANRmiException, WBEMException {
        // Returns as soon as the thread starts; results, errors and the done signal all arrive on
        // the callback from that thread. As a daemon, the thread does not keep the JVM running.
        Thread t = new Thread(new ThreadedGetUnCachedDNs(rmiObj, callback, isObjectPath, hasProperties, deviceIDKeyVal, pFB4, pPG, pVdev,
                pCompositeOnly, pCLPRNum));
        t.setDaemon(true);
        t.setName("getUncachedDNs");
        t.start();

    }

    /**
     * @param volType
     * @return
     */
    public static String getVolTypeAsString(byte volType) {
        // Unknown values yield an empty string, not null.
        String ret = null;
        switch (volType) { // translate the volType
        case 0: // basic
            ret = VOL_TYPE_BASIC;
            break;
        case 1: // external
            ret = VOL_TYPE_EXTERNAL;
            break;
        case 2: // COW snapshot
            ret = VOL_TYPE_COW_SNAPSHOT;
            break;
        case 3: // dynamic provisioning
            ret = VOL_TYPE_DYNAMIC;
            break;
        default:
            ret = "";
            break;
        }
        return ret;
    }

    /**
     * @param pList
     * @param serialNum
     * @throws WBEMException
     */
    public static DeviceNumber[] modifyCachedDN(LinkedList<Short[]> pList, String serialNum) throws WBEMException {
        // Old-style refresh: rereads the listed CUs and LDEVs, then one ModifyCacheThread per DN
        // updates the matching cached object in place. ret is shared by all workers and receives a
        // snapshot of each changed DN's prior state. processingDone is called once every worker is
        // queued, and then ret is returned as an array. The three backend exception types are
        // rethrown as CIM_ERR_FAILED, with their type named in the message.
        List<DeviceNumber> ret = new ArrayList<DeviceNumber>(pList.size());
        cacheLogger.log(Level.INFO, "Processing {0} Modified DNs on {1}", new Object[] { pList.size(), serialNum });
        LinkedList<DeviceNumber> newDNs = null;
        try {
            RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
            DeviceNumberAOUProcessor.cache(rmiMapping);
            newDNs = getDNsBasedOnCUnLDEV(serialNum, pList);
        } catch (RemoteException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "RemoteException getting LDEV info from " + serialNum, null, e);
        } catch (SANRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "SANRmiException getting LDEV info from " + serialNum, null, e);
        } catch (GetRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "GetRmiException getting LDEV info from " + serialNum, null, e);
        }
        // One count for each DN read, matching the one worker queued per DN below.
        Wait4ProcessTasks task = new Wait4ProcessTasks(newDNs.size());
        for (DeviceNumber newDN = newDNs.poll(); null != newDN; newDN = newDNs.poll()) {
            ModifyCacheThread worker = new ModifyCacheThread(newDN, ret, task, cacheLogger);
            ProcessTask.addTask(worker);
        }
        task.processingDone();
        cacheLogger.log(Level.INFO, "Done processing modified DNs on {0}", serialNum);
        return ret.toArray(new DeviceNumber[ret.size()]);
    }

    /**
     * @param changeIndicated the changeIndicated to set
     * @param added the cacheAdditions to set
     * @param modified the cacheModifications to set
     * @param removed the cacheRemovals to set
     * @param serialNum
     */
    public static void modifyCachedDNs(HashSet<Short[]> changeIndicated, List<DeviceNumber> added, List<DeviceNumber> modified,
            List<DeviceNumber> removed, String serialNum) {
        // New-style refresh driven by a set of {CU, LDEV} pairs. It reads those pairs from the
        // backend and lists every cached DN. ModifyCacheThread workers then sort each backend DN
        // into modified (updated in place, with prior state snapshotted) or added, removing
        // matched entries from the cached list. Cached DNs still unmatched whose CU appears in
        // changeIndicated go to removed, and then additions and removals are applied to the cache.
        // The three lists belong to the caller and are filled here.
        try {
            RMIObjectMapping rmiMapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache rmiObj = rmiMapping.getRMIObject();
            DeviceNumberAOUProcessor.cache(rmiMapping);
            CommonClassAsList<DeviceNumber> callbackBE = new CommonClassAsList<DeviceNumber>();
            CommonClassAsList<DeviceNumber> cacheCB = new CommonClassAsList<DeviceNumber>();
            cacheLogger.log(Level.INFO, "Processing {0} Modified CUs for {1}", new Object[] { changeIndicated.size(), serialNum });
            // get the DNs of the changed CUs/LDEVs from the backend
            DeviceNumber.getDNsBasedOnCUnLDEV(rmiObj, callbackBE, new LinkedList<Short[]>(changeIndicated));
            cacheLogger.log(Level.INFO, "Get all DeviceNumbers from cache {0}", serialNum);
            // get all the previously cached DeviceNumbers
            DeviceNumber.getDNs(rmiObj, cacheCB, (short) -1);
            List<DeviceNumber> cached = cacheCB.getReturnValue();
            cacheCB = null;
            cacheLogger.log(Level.INFO, "Got {0} DNs from cache {1}", new Object[] { cached.size(), serialNum });
            // Sorted because the workers binary search this list and remove from it.
            Collections.sort(cached);

            LinkedList<DeviceNumber> actual = callbackBE.getReturnValue();

            cacheLogger.log(Level.INFO, "Got {0} DNs from the backend {1}", new Object[] { actual.size(), serialNum });
            /**
             * Sort contents so we can use binary search
             */
            Collections.sort(actual);
            HashMap<String, List<DeviceNumber>> map = new HashMap<String, List<DeviceNumber>>();
            DeviceNumber dnFrmBackEnd;
            // One count for each backend DN; processingDone is called after every worker has been
            // queued.
            Wait4ProcessTasks task = new Wait4ProcessTasks(actual.size());
            while (null != (dnFrmBackEnd = actual.poll())) {
                ModifyCacheThread worker = new ModifyCacheThread(dnFrmBackEnd, cached, modified, added, map, task, cacheLogger);
                ProcessTask.addTask(worker);
            }
            cacheLogger.log(Level.FINE, "waiting for comparison of  backend, {0} to cached DNs", serialNum);
            task.processingDone();

            cacheLogger.log(Level.FINE, "threads completed comparison of DNs for {0}", serialNum);

            // extract the CUs
            List<Short> changedCUs = new ArrayList<Short>(changeIndicated.size());
            Iterator<Short[]> cuIter = changeIndicated.iterator();
            while (cuIter.hasNext()) {
                Short[] cuLDEV = cuIter.next();
                changedCUs.add(cuLDEV[0]);
            }
            Collections.sort(changedCUs);
            // see if any of the remaining cached DNs are in the modified CUs
            for (DeviceNumber dn : cached) {
                if (Collections.binarySearch(changedCUs, dn.getCu()) >= 0) {
                    removed.add(dn);
                }
            }

            if (!added.isEmpty()) {
                cacheLogger.log(Level.INFO, "Adding {0} DNs to {1} cache", new Object[] { added.size(), serialNum });
                CacheLib.addDataToCache(map, added, clz, serialNum);
            }
            if (!removed.isEmpty()) {
                int numRemoved = removed.size();
                map = map.isEmpty() ? map : new HashMap<String, List<DeviceNumber>>(numRemoved);
                cacheLogger.log(Level.INFO, "Removing {0} DNs from {1} cache", new Object[] { removed.size(), serialNum });
                CacheLib.removeDataFromCache(map, removed.toArray(new DeviceNumber[numRemoved]), clz, serialNum);
            }
        } catch (Throwable e) {
            // Errors are not propagated: the innermost cause is logged and the method returns
            // normally, so added, modified and removed may hold partial results.
            Throwable t;
            for (t = e; null != t.getCause(); t = t.getCause()) {
                // do nothing - get the inner most exception
            }
            cacheLogger.log(Level.SEVERE, "Exception trying to update DeviceNumber on " + serialNum, t);
        }
        cacheLogger.log(Level.INFO, "Done updating DNs in cache for {0}", serialNum);
    }

    /**
     * Method processInfoDetail this method will process each LDEV Info Detail and create the respective DN using the
     * callback provided.
     * @param callback
     * @param serialNum
     * @param infoDetail
     * @param statusDetails
     * @param raidLevels
     * @param isObjectPath
     * @param deviceIDKeyVal
     * @param clprNum
     * @param hasProperties
     * @param compositeOnly
     * @return true if the iteration should continue
     * @throws RemoteException
     * @throws GetRmiException
     * @throws SANRmiException
     * @throws WBEMException
     */
    private static boolean processInfoDetail(IteratorCallback<DeviceNumber> callback, String serialNum,
            Robj_interface_RJiLDEVInfoDetail3 infoDetail, Robj_interface_LUNMgetLDEVStatus[] statusDetails, Hashtable<Integer, String> raidLevels,
            boolean isObjectPath, String deviceIDKeyVal, short clprNum, boolean hasProperties, boolean compositeOnly) throws RemoteException,
            GetRmiException, SANRmiException, WBEMException {
        short ret = 0; // 0 process, 1 return this one and stop, 2 skip
        // A device ID turns this into a point lookup. The matching record gets ret 1: it is
        // delivered, and then the method returns false so WorkerThread raises stop. Every other
        // record gets ret 2, is skipped, and the method returns true.
        if (null != deviceIDKeyVal) {
            if (deviceIDMatchesInfo(infoDetail, deviceIDKeyVal)) {
                ret = 1;
            } else {
                ret = 2;// skip it
            }
        }
        // A CLPR mismatch turns even a device-ID match into a skip.
        if ((-1 != clprNum)) {
            if (infoDetail.getSCLPR() != clprNum) {
                ret = 2;
            }
        }
        if (2 != ret) {
            RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache rmiObj = device.getRMIObject();
            // The search key carries only LDKC, CU and LDEV, the fields HealthStatusComparator
            // compares; statusDetails must already be sorted with that same comparator.
            Robj_interface_RJiLDEVIndex key = (Robj_interface_RJiLDEVIndex) rmiObj
                    .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
            key.setSCU(infoDetail.getSCU());
            key.setSLDKC(infoDetail.getSLDKC());
            key.setSLDEV(infoDetail.getSLDEV());
            int idx = Arrays.binarySearch(statusDetails, key, new HealthStatusComparator());
            Robj_interface_LUNMgetLDEVStatus statusDetail;
            if (idx >= 0) {
                statusDetail = statusDetails[idx];
            } else {
                // With no status record, healthState stays 0, which getHealthState reports as
                // UINT16_FIVE.
                statusDetail = null;
                cacheLogger.log(Level.SEVERE, "Unable to find health status for DN {0}, default to \"OK\"", BaseDeviceNumber.makeUniqueDN(
                        infoDetail.getSLDKC(), infoDetail.getSCU(), infoDetail.getSLDEV()));
            }
            DeviceNumber dn = createDeviceNumberFromInfoDetail(serialNum, infoDetail, statusDetail, raidLevels);
            // compositeOnly keeps only DNs with a non-zero SLUSEElmCount;
            // ResourceRestriction.isVolumeUsable then decides whether the DN is delivered at all.
            if ((null != dn) && ((false == compositeOnly) || (dn.SLUSEElmCount != 0))) {
                if (ResourceRestriction.isVolumeUsable(dn)) {
                    if (!callback.returnItem(dn)) {
                        // if the callback won't continue..then neither will we
                        ret = -1;
                    }
                } else {
                    cacheLogger.log(Level.FINE, "Skipping DN {0}", dn.getDn());
                }
            }
        } else {
            // Skipped records report true so that processing of the other records continues.
            ret = 0;
        }
        // ret 0 (delivered or filtered out) continues; ret 1 (device found) and ret -1 (callback
        // refused) stop.
        return (ret == 0);
    }

    /**
     * @param pList
     * @param serialNum
     * @return
     * @throws WBEMException
     */
    public static DeviceNumber[] removeDNsFromCache(LinkedList<Short[]> pList, String serialNum) throws WBEMException {
        // For each {CU, LDEV} pair, scans the cached array for DNs the comparator matches and
        // collects them, then removes them all with one call. The list is drained. The cached
        // array is fetched again for every pair, and a null array contributes nothing. Returns the
        // removed DNs, or an empty array when none matched.
        ArrayList<DeviceNumber> dns = new ArrayList<DeviceNumber>(pList.size());
        cacheLogger.log(Level.INFO, "Processing {0} removed DNs for {1}", new Object[] { pList.size(), serialNum });
        for (Short[] cuLdevVals = pList.poll(); null != cuLdevVals; cuLdevVals = pList.poll()) {
            short cuIndex = cuLdevVals[0];
            short ldevIndex = cuLdevVals[1];
            DNComparator<DeviceNumber> comparator = new DNComparator<DeviceNumber>((short) -1, cuIndex, ldevIndex);
            HitachiCacheInterface cache = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject().smisGetHitachiCacheIF();
            cacheLogger.log(Level.INFO, "Looking up {0} in cache {1}", new Object[] { comparator, serialNum });
            DeviceNumber[] temp = (DeviceNumber[]) cache.getCachedObject(clz);

            cacheLogger.log(Level.INFO, "Cache {0} returned {1} items ", new Object[] { serialNum, null == temp ? "null" : temp.length });
            if (null != temp) {
                for (DeviceNumber dn : temp) {
                    if (comparator.isMatch(dn)) {
                        dns.add(dn);
                    }
                }
            }
        }
        DeviceNumber[] ret = new DeviceNumber[0];

        cacheLogger.log(Level.INFO, "Removing {0} DNs from cache {1}", new Object[] { dns.size(), serialNum });
        if ((null != dns) && (dns.size() > 0)) {
            HashMap<String, List<DeviceNumber>> dnMap = new HashMap<String, List<DeviceNumber>>();
            ret = dns.toArray(new DeviceNumber[dns.size()]);
            CacheLib.removeDataFromCache(dnMap, ret, clz, serialNum);
            cacheLogger.log(Level.INFO, "Done removing DNs from cache {0}", serialNum);
        }
        cacheLogger.log(Level.INFO, "Done processing removed DNs for cache {0}", serialNum);
        return ret;
    }

    /**
     * @param dn
     * @param volumeFlag
     */
    private static final void setDataOrganization(DeviceNumber dn, byte volumeFlag) {
        // Called with the same flag that is stored in volumeFlag, so for a backend-built DN the
        // dataOrganization and volumeFlag fields are derived from one value.
        switch (volumeFlag) {
        case 1:
        case 2:
            dn.dataOrganization = ProviderConstants.UINT16_FOUR;
            break;
        case 3:
            dn.dataOrganization = ProviderConstants.UINT16_TWO;
            break;
        default:
            providerLogger.severe("setDataOrganization - unknown volumeFlag: " + volumeFlag);
            // unknown flag, fall back to a default value
            dn.dataOrganization = ProviderConstants.UINT16_ONE;
            break;
        }
    }

    /**
     * @param dn
     * @param gs the LDEV guard status
     */
    private static final void setGuardMode(DeviceNumber dn, byte gs) {
        // Sets guardMode, mVolumeAccess, mProtected and mLUNMaskingAllowed from the guard status
        // byte. Each case assigns only the fields it lists, so the others keep the constructor
        // defaults; for example, -120 only allows LUN masking and leaves guardMode null and
        // mVolumeAccess 0. The two boolean flags are only ever set to true here, never cleared.
        switch (gs) {
        case 0:
        case -128:
            dn.mVolumeAccess = 1;
            dn.guardMode = null;
            break;
        case -127:
            dn.guardMode = new UnsignedInteger16[1];
            dn.guardMode[0] = ProviderConstants.UINT16_ZED;
            dn.mVolumeAccess = 4;
            break;
        case -126:
            dn.guardMode = new UnsignedInteger16[1];
            dn.guardMode[0] = ProviderConstants.UINT16_ONE;
            dn.mVolumeAccess = 2;
            break;
        case -120:
            dn.mLUNMaskingAllowed = true;
            break;
        case -119:
            dn.mProtected = true;
            dn.guardMode = new UnsignedInteger16[1];
            dn.guardMode[0] = ProviderConstants.UINT16_ZED;
            dn.mVolumeAccess = 4;
            dn.mLUNMaskingAllowed = true;
            break;
        case -118:
            dn.guardMode = new UnsignedInteger16[1];
            dn.guardMode[0] = ProviderConstants.UINT16_ONE;
            dn.mVolumeAccess = 2;
            dn.mLUNMaskingAllowed = true;
            break;
        case -64:
            dn.guardMode = new UnsignedInteger16[1];
            dn.guardMode[0] = ProviderConstants.UINT16_EIGHT;
            dn.mVolumeAccess = 1;
            break;
        case -63:
            dn.guardMode = new UnsignedInteger16[2];
            dn.guardMode[0] = ProviderConstants.UINT16_ZED;
            dn.guardMode[1] = ProviderConstants.UINT16_EIGHT;
            dn.mProtected = true;
            dn.mVolumeAccess = 4;
            break;
        case -62:
            dn.guardMode = new UnsignedInteger16[2];
            dn.guardMode[0] = ProviderConstants.UINT16_ONE;
            dn.guardMode[1] = ProviderConstants.UINT16_EIGHT;
            dn.mVolumeAccess = 2;
            break;
        default:
            providerLogger.log(Level.WARNING, "guardMode is null for DN({0}) on {2} value is {1} radix 10",
                    new Object[] { dn.getDNAsString(), ProviderLibs.getHexString(new byte[] { gs }), dn.getSerialNumber() });
            dn.guardMode = null;
            break;
        }

    }

    /**
     * @param dn
     * @throws RemoteException
     * @throws GetRmiException
     * @throws WBEMException
     */
    private DeviceNumber(DeviceNumber dn) throws RemoteException, GetRmiException, WBEMException {
        // Used to snapshot a cached DN before it is overwritten. The base constructor takes
        // serial, LDKC, LDEV, CU and emulation in that order, and copyDN then copies every field,
        // giving the snapshot its own arrays and component list.
        super(dn.getSerialNumber(), dn.getLdkc(), dn.getLdev(), dn.getCu(), dn.getEmulationTypeVal());
        copyDN(dn);
    }

    /**
     * @throws RemoteException
     * @throws GetRmiException
     * @throws WBEMException
     */
    private DeviceNumber(String serialNum, short ldkc, short cu, short ldev, long spaceConsumed, int iEmulationType) throws RemoteException,
            GetRmiException, WBEMException {
        // Only backend data builds a DN this way: createDeviceNumberFromInfoDetail calls this
        // constructor and then fills the fields. The defaults here are what a field keeps when the
        // record or a helper does not set it, such as numOfCylinders -1 and need2CalcKBytes true.
        super(serialNum, ldkc, ldev, cu, iEmulationType);
        this.fb4 = 0;
        this.pg = 0;
        this.vdev = 0;
        this.compositeComponents = new ArrayList<Long>(0);
        this.BLUPathCmdDev = false;
        this.BSystemLU = false;
        this.consistsOf = null;
        this.external = false;
        this.guardMode = null;
        this.mProtected = false;
        this.mVolumeAccess = 0;
        this.mLUNMaskingAllowed = false;
        this.migrationServices = false;
        this.need2CalcKBytes = true;
        this.numOfKBytes = 0l;
        this.SLUSEElmCount = 0;
        this.systemDisk = false;
        this.volType = 0;
        this.volumeFlag = 0;
        this.volumeIsPool = false;
        this.mReserved = false;
        this.mVVol = false;
        this.numOfCylinders = -1l;

    }

    /**
     * Method calculateNumKBytes
     */
    private synchronized void calculateNumKBytes() {
        // Only AOU and QS pool volumes need a computed size; for all others the flag is simply
        // cleared and numOfKBytes keeps its backend value. For an open pool volume, the size is
        // this LDEV's volPages in its thin pool times THINPOOL_METADATASPACE_CONSTANT, divided by
        // 1024. If the pool or its entry is missing, or the volume is not open, the flag stays
        // set, so each later getNumOfKBytes retries the lookups.
        if (!(this.isAOUPoolVol() || this.isQSPoolVol())) {
            this.need2CalcKBytes = false;
        } else {
            Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
            if (this.isOpenVolume()) {
                ThinPool tp;
                try {
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber());
                    RMIObjectCache rmiObj = device.getRMIObject();
                    tp = ThinPool.find(rmiObj, this.getSPoolID(), ThinPool.ThinPoolType.ALL);
                } catch (WBEMException we) {
                    tp = null;
                    logger.log(Level.SEVERE, "Unable to get number of kBytes for DeviceNumber " + this.getDNAsString(), we);
                }
                if (null != tp) {
                    ThinPool.PoolVolLDEVInfo ldevInfo = tp.getContainedLDEVInfo(this.getDNAsString());
                    if (null != ldevInfo) {
                        this.numOfKBytes = ((ldevInfo.getVolPages() * ProviderConstants.THINPOOL_METADATASPACE_CONSTANT) / 1024l);
                        this.need2CalcKBytes = false;
                    } else {
                        logger.severe("DN(" + this.getDNAsString() + ") is not contained by ThinPool " + this.getSPoolID());
                    }
                } else {
                    logger.severe("DN(" + this.getDNAsString() + ") says it is contained by ThinPool " + this.getSPoolID()
                            + " but no such ThinPool exists");
                }
            } else {
                logger.severe("DN(" + this.getDNAsString() + ") is not OPEN");
            }
        }
    }

    /**
     * @param checkAOU
     * @return
     */
    private boolean checkAOUorQSPoolVol(boolean checkAOU) {
        // Only pool volumes are checked: the DN's pool ID is looked up as an AOU or QS pool, and
        // the pool's own type test decides. Every call does a ThinPool.find; errors are logged and
        // read as false.
        boolean ret = false;
        try {
            if (isVolumeIsPool()) {
                RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber());
                RMIObjectCache rmiObj = mapping.getRMIObject();
                short tpID = this.getSPoolID();
                ThinPool.ThinPoolType tpType = checkAOU ? ThinPool.ThinPoolType.AOU : ThinPool.ThinPoolType.QS;
                ThinPool tp = ThinPool.find(rmiObj, tpID, tpType);
                if (null != tp) {
                    if (checkAOU) {
                        if (tp.isAOUPool()) {
                            ret = true;
                        }
                    } else {
                        if (tp.isSnapShotPool()) {
                            ret = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            providerLogger.log(Level.SEVERE, "ThinPool on " + this.getSerialNumber() + " failed find op with exception: " + t.toString(), t);
        }
        return ret;
    }

    /**
     * @param newDN
     */
    private void copyDN(DeviceNumber newDN) {
        // Overwrites every field of this DN with those of newDN, with base-class fields copied
        // through copyBDN. blockSize, extWWN, guardMode and the component list get fresh copies,
        // so the two DNs share none of them. newDN's blockSize and compositeComponents must not be
        // null.
        cacheLogger.info("Copying DN");
        super.copyBDN(newDN);
        this.fb4 = newDN.fb4;
        this.pg = newDN.pg;
        this.vdev = newDN.vdev;
        this.healthState = newDN.healthState;
        this.BLUPathCmdDev = newDN.BLUPathCmdDev;
        this.BSystemLU = newDN.BSystemLU;
        this.consistsOf = newDN.consistsOf;
        this.external = newDN.external;
        this.mProtected = newDN.mProtected;
        this.mVolumeAccess = newDN.mVolumeAccess;
        this.mLUNMaskingAllowed = newDN.mLUNMaskingAllowed;
        this.migrationServices = newDN.migrationServices;
        this.numOfKBytes = newDN.numOfKBytes;
        this.SLUSEElmCount = newDN.SLUSEElmCount;
        this.systemDisk = newDN.systemDisk;
        this.volType = newDN.volType;
        this.volumeFlag = newDN.volumeFlag;
        this.volumeIsPool = newDN.volumeIsPool;
        this.mReserved = newDN.mReserved;
        this.mAttribute = newDN.mAttribute;
        this.mVVol = newDN.mVVol;
        this.numOfCylinders = newDN.numOfCylinders;

        this.AOUVol = newDN.isAOUVol();
        this.BJNLVolume = newDN.isBJNLVolume();
        this.blockVolume = newDN.isBlockVolume();
        this.externalMFVolume = newDN.isExternalMFVolume();
        this.raidLevel = newDN.getRaidLevel();
        this.dataOrganization = newDN.getDataOrganization();
        this.guardMode = newDN.getGuardMode();
        this.blockSize = new UnsignedInteger64(newDN.getBlockSize().bigIntegerValue());
        this.mFirstLUNPortID = newDN.mFirstLUNPortID;
        this.SSLPR = newDN.getSSLPR();
        this.SCLPR = newDN.getSCLPR();
        this.MFVolume = newDN.isMFVolume();
        this.middleVolume = newDN.isMiddleVolume();
        this.internalVolume = newDN.isInternalVolume();
        this.QSVvol = newDN.isQSVvol();
        this.byDriveType = newDN.getByDriveType();
        this.normalDrive = newDN.isNormalDrive();
        this.SATADrive = newDN.isSATADrive();
        this.SSDDrive = newDN.isSSDDrive();
        this.BCacheMode = newDN.isBCacheMode();
        this.BRmtCmdDev = newDN.isBRmtCmdDev();
        this.BCvsVolume = newDN.isBCvsVolume();
        this.BEncrypt = newDN.isBEncrypt();
        this.ByEncryptKey = newDN.getByEncryptKey();
        this.ByProtectionLevel = newDN.getByProtectionLevel();
        this.ByCurrentMPBladeID = newDN.getByCurrentMPBladeID();
        this.ByUserMPBladeID = newDN.getByUserMPBladeID();
        this.ILUPathNumber = newDN.getILUPathNumber();
        this.BLUPathCmdDevSec = newDN.isBLUPathCmdDevSec();
        this.BCmdDevAuth = newDN.isBCmdDevAuth();
        this.BDevGrpDefine = newDN.isBDevGrpDefine();
        this.SPoolID = newDN.getSPoolID();
        this.ByExtDriveType = newDN.getByExtDriveType();
        byte[] wwns = newDN.getExtWWN();
        if (null != wwns) {
            this.extWWN = new byte[wwns.length];
            for (int x = 0; x < wwns.length; x++) {
                this.extWWN[x] = wwns[x];
            }
        } else {
            this.extWWN = null;
        }
        this.ExtNormalDrive = newDN.isExtNormalDrive();
        this.ExtSATADrive = newDN.isExtSATADrive();
        this.ExtSSDDrive = newDN.isExtSSDDrive();

        // Replaces the reference copied earlier with a fresh array whose elements are new
        // UnsignedInteger16 values.
        this.guardMode = (null == newDN.guardMode) ? null : new UnsignedInteger16[newDN.guardMode.length];
        for (int index = 0; (null != this.guardMode) && (index < newDN.guardMode.length); index++) {
            this.guardMode[index] = new UnsignedInteger16(newDN.guardMode[index].intValue());
        }
        int size = newDN.compositeComponents.size();
        this.compositeComponents = new ArrayList<Long>(size);
        for (Long val : newDN.compositeComponents) {
            this.compositeComponents.add(new Long(val.longValue()));
        }
        cacheLogger.info("Done copying DN");
    }

    public boolean denyAsCopyTarget() {
        // True when any guardMode entry has an int value of 8; a null guardMode and null entries
        // count as false.
        boolean ret = false;
        if (null != this.guardMode) {
            for (UnsignedInteger16 gm : this.guardMode) {
                if ((null != gm) && (gm.intValue() == 8)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Field-by-field comparison after the base-class check; isSame uses it to decide whether a
     * refresh must overwrite a cached DN. numOfCylinders, mReserved, mAttribute and mVVol are not
     * compared, so a change confined to those fields is not treated as a modification. Size is
     * read through getNumOfKBytes on both sides, which may run calculateNumKBytes and its pool
     * lookups.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // DeviceNumber.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceNumber other = (DeviceNumber) obj;
        if (AOUVol != other.AOUVol) {
            return false;
        }
        if (BCacheMode != other.BCacheMode) {
            return false;
        }
        if (BCmdDevAuth != other.BCmdDevAuth) {
            return false;
        }
        if (BCvsVolume != other.BCvsVolume) {
            return false;
        }
        if (BDevGrpDefine != other.BDevGrpDefine) {
            return false;
        }
        if (BEncrypt != other.BEncrypt) {
            return false;
        }
        if (BJNLVolume != other.BJNLVolume) {
            return false;
        }
        if (BLUPathCmdDev != other.BLUPathCmdDev) {
            return false;
        }
        if (BLUPathCmdDevSec != other.BLUPathCmdDevSec) {
            return false;
        }
        if (BRmtCmdDev != other.BRmtCmdDev) {
            return false;
        }
        if (BSystemLU != other.BSystemLU) {
            return false;
        }
        if (ByCurrentMPBladeID != other.ByCurrentMPBladeID) {
            return false;
        }
        if (ByEncryptKey != other.ByEncryptKey) {
            return false;
        }
        if (ByExtDriveType != other.ByExtDriveType) {
            return false;
        }
        if (ByProtectionLevel != other.ByProtectionLevel) {
            return false;
        }
        if (ByUserMPBladeID != other.ByUserMPBladeID) {
            return false;
        }
        if (ExtNormalDrive != other.ExtNormalDrive) {
            return false;
        }
        if (ExtSATADrive != other.ExtSATADrive) {
            return false;
        }
        if (ExtSSDDrive != other.ExtSSDDrive) {
            return false;
        }
        if (ILUPathNumber != other.ILUPathNumber) {
            return false;
        }
        if (MFVolume != other.MFVolume) {
            return false;
        }
        if (QSVvol != other.QSVvol) {
            return false;
        }
        if (SATADrive != other.SATADrive) {
            return false;
        }
        if (SCLPR != other.SCLPR) {
            return false;
        }
        if (SLUSEElmCount != other.SLUSEElmCount) {
            return false;
        }
        if (SPoolID != other.SPoolID) {
            return false;
        }
        if (SSDDrive != other.SSDDrive) {
            return false;
        }
        if (SSLPR != other.SSLPR) {
            return false;
        }
        if (blockSize == null) {
            if (other.blockSize != null) {
                return false;
            }
        } else if (!blockSize.equals(other.blockSize)) {
            return false;
        }
        if (blockVolume != other.blockVolume) {
            return false;
        }
        if (byDriveType != other.byDriveType) {
            return false;
        }
        if (compositeComponents == null) {
            if (other.compositeComponents != null) {
                return false;
            }
        } else if (!compositeComponents.equals(other.compositeComponents)) {
            return false;
        }
        if (consistsOf == null) {
            if (other.consistsOf != null) {
                return false;
            }
        } else if (!consistsOf.equals(other.consistsOf)) {
            return false;
        }
        if (dataOrganization == null) {
            if (other.dataOrganization != null) {
                return false;
            }
        } else if (!dataOrganization.equals(other.dataOrganization)) {
            return false;
        }
        if (!Arrays.equals(extWWN, other.extWWN)) {
            return false;
        }
        if (external != other.external) {
            return false;
        }
        if (externalMFVolume != other.externalMFVolume) {
            return false;
        }
        if (fb4 != other.fb4) {
            return false;
        }
        if (!Arrays.equals(guardMode, other.guardMode)) {
            return false;
        }
        if (internalVolume != other.internalVolume) {
            return false;
        }
        if (mFirstLUNPortID != other.mFirstLUNPortID) {
            return false;
        }
        if (mLUNMaskingAllowed != other.mLUNMaskingAllowed) {
            return false;
        }
        if (mProtected != other.mProtected) {
            return false;
        }
        if (mVolumeAccess != other.mVolumeAccess) {
            return false;
        }
        if (middleVolume != other.middleVolume) {
            return false;
        }
        if (migrationServices != other.migrationServices) {
            return false;
        }
        if (normalDrive != other.normalDrive) {
            return false;
        }
        if (getNumOfKBytes() != other.getNumOfKBytes()) {
            return false;
        }
        if (pg != other.pg) {
            return false;
        }
        if (raidLevel == null) {
            if (other.raidLevel != null) {
                return false;
            }
        } else if (!raidLevel.equals(other.raidLevel)) {
            return false;
        }
        if (systemDisk != other.systemDisk) {
            return false;
        }
        if (vdev != other.vdev) {
            return false;
        }
        if (volType != other.volType) {
            return false;
        }
        if (volumeFlag != other.volumeFlag) {
            return false;
        }
        if (volumeIsPool != other.volumeIsPool) {
            return false;
        }
        if (healthState != other.healthState) {
            return false;
        }
        return true;
    }

    /**
     * @return the attribute
     */
    public String getAttribute() {
        return this.mAttribute;
    }

    /**
     * @return the blockSize
     */
    public UnsignedInteger64 getBlockSize() {
        return this.blockSize;
    }

    /**
     * @return the byCurrentMPBladeID
     */
    public byte getByCurrentMPBladeID() {
        return this.ByCurrentMPBladeID;
    }

    /**
     * @return the byDriveType
     */
    public byte getByDriveType() {
        return this.byDriveType;
    }

    /**
     * @return the byEncryptKey
     */
    public byte getByEncryptKey() {
        return this.ByEncryptKey;
    }

    /**
     * @return the byExtDriveType
     */
    public byte getByExtDriveType() {
        return this.ByExtDriveType;
    }

    /**
     * @return the byProtectionLevel
     */
    public byte getByProtectionLevel() {
        return this.ByProtectionLevel;
    }

    /**
     * @return the byUserMPBladeID
     */
    public byte getByUserMPBladeID() {
        return this.ByUserMPBladeID;
    }

    /**
     * @return the compositeComponents
     */
    public Long[] getCompositeComponents() {
        // Returns a fresh array on each call, empty (never null) for a non-composite DN.
        return this.compositeComponents.toArray(new Long[this.compositeComponents.size()]);
    }

    /**
     * @param rmiobj
     * @return the consistsOf
     * @throws SANRmiException
     * @throws RemoteException
     */
    public UnsignedInteger16 getConsistsOf(RMIObjectCache rmiobj) throws RemoteException, SANRmiException {
        // Returns the stored value, or computes and stores it from FB4 and PG when it is null and
        // a cache object is given. Without a cache object it returns UINT16_ZED without storing
        // it, so a later call with a cache object can still compute the real value.
        UnsignedInteger16 ret = this.consistsOf;
        if (null == ret) {
            if (null != rmiobj) {
                this.consistsOf = ProviderLibs.consistsOf(rmiobj, this.getFb4(), this.getPg());
                ret = this.consistsOf;
            } else {
                ret = ProviderConstants.UINT16_ZED;
            }
        }
        return ret;
    }

    /**
     * @return the dataOrganization
     */
    public UnsignedInteger16 getDataOrganization() {
        return this.dataOrganization;
    }

    /**
     * @return the extWWN
     */
    public byte[] getExtWWN() {
        return this.extWWN;
    }

    /**
     * @return the fb4
     */
    public int getFb4() {
        return this.fb4;
    }

    /**
     * @return the firstLUNPort
     */
    public short getFirstLUNPort() {
        return this.mFirstLUNPortID;
    }

    /**
     * @return the guardMode
     */
    public UnsignedInteger16[] getGuardMode() {
        return this.guardMode;
    }

    /**
     * @return the healthState
     */
    public UnsignedInteger16 getHealthState() {
        // Maps the raw status: 2 gives 20, 6 gives UINT16_ZED, and any other value gives
        // UINT16_FIVE. A DN built without a status record has raw 0 and therefore reports
        // UINT16_FIVE.
        UnsignedInteger16 ret;
        switch (healthState) {
        case 2:
            ret = new UnsignedInteger16(20);
            break;
        case 6:
            ret = ProviderConstants.UINT16_ZED;
            break;
        default:
            ret = ProviderConstants.UINT16_FIVE;
            break;
        }
        return ret;
    }

    /**
     * @return the iLUPathNumber
     */
    public int getILUPathNumber() {
        return this.ILUPathNumber;
    }

    /**
     * @return the numOfBlocks
     */
    public UnsignedInteger64 getNumOfBlocks() {
        // Same count as getNumOfBlocksAsLong, wrapped as a CIM unsigned 64-bit value.
        return new UnsignedInteger64(BigInteger.valueOf(getNumOfBlocksAsLong()));
    }

    public long getNumOfBlocksAsLong() {
        // A non-composite DN divides its byte size by blockSize: with a block size of 512, 2048 KB
        // gives 2048 * 1024 / 512 = 4096 blocks. A composite DN sums each component's bytes
        // divided by this DN's block size, finding each component by its device ID. A component
        // that cannot be found is logged and adds nothing.
        Long[] compLDevNums = this.getCompositeComponents();
        long numOfBlocks = 0l;
        if (compLDevNums.length == 0) {

            numOfBlocks = (this.getNumOfKBytes() * 1024l) / this.blockSize.longValue();
        } else {
            WBEMException we = null;
            DeviceNumber compLDev;
            for (Long compLDevNum : compLDevNums) {
                try {
                    compLDev = find(compLDevNum.toString(),
                            RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber()).getRMIObject());
                } catch (WBEMException e) {
                    we = e;
                    compLDev = null;
                }
                if (null != compLDev) {
                    numOfBlocks += (compLDev.getNumOfBytes() / this.blockSize.longValue());
                } else {
                    providerLogger.log(Level.SEVERE, "Unable to get # of blocks for component DN: " + compLDevNum + "on " + this.getSerialNumber(),
                            we);
                }
            }
        }
        return numOfBlocks;
    }

    public long getNumOfBytes() {
        // Kilobytes times 1024, read through getNumOfKBytes so any pending pool-size calculation
        // runs first.
        return new Long(this.getNumOfKBytes() * 1024);
    }

    /**
     * @return the numOfCylinders
     */
    public long getNumOfCylinders() {
        return this.numOfCylinders;
    }

    /**
     * @return the numOfKBytes
     */
    public long getNumOfKBytes() {
        // Double-checked on need2CalcKBytes: the unlocked test skips the lock once the size is
        // settled, and the locked test stops two threads from computing it twice.
        // calculateNumKBytes is itself synchronized on this object, and because Java monitors are
        // reentrant the nested lock does not block.
        if (this.need2CalcKBytes) {
            synchronized (this) {
                if (this.need2CalcKBytes) {
                    this.calculateNumKBytes();
                }
            }
        }
        return (-1l == this.numOfKBytes) ? 0 : this.numOfKBytes;
    }

    /**
     * @return the pg
     */
    public int getPg() {
        return this.pg;
    }

    /**
     * @return the raidLevel
     */
    public String getRaidLevel() {
        return this.raidLevel;
    }

    /**
     * @return the rawHealthState
     */
    public byte getRawHealthState() {
        return this.healthState;
    }

    /**
     * @return the sCLPR
     */
    public short getSCLPR() {
        return this.SCLPR;
    }

    /**
     * @return the sLUSEElmCount
     */
    public short getSLUSEElmCount() {
        return this.SLUSEElmCount;
    }

    public long getSpaceConsumed() {
        // volType 3 reports the AOU used space from the AOU info, or 0 without it. AOU and QS pool
        // volumes report 0, and anything else reports full capacity as blocks times block size.
        // Example: 4096 blocks of 512 give 2097152.
        long ret = 0l;
        if (3 == this.volType) {
            DeviceNumberAOUProcessor.DeviceNumberAOUInfo aouInfo = DeviceNumberAOUProcessor.findAOUInfo(this);
            if (null != aouInfo) {
                ret = aouInfo.getAouVolUsed();
            } else {
                providerLogger.log(Level.FINE, "unable to find AOUVolInf for DN {0}, this is OK. Default space consumed to \"0\"", this.getDn());
                ret = 0l;
            }
        } else {
            if (this.isAOUPoolVol() || this.isQSPoolVol()) {
                ret = 0l;
            } else {
                ret = (this.getNumOfBlocksAsLong() * this.blockSize.longValue());
            }
        }
        return ret;
    }

    /**
     * @return the sPoolID
     */
    public short getSPoolID() {
        return this.SPoolID;
    }

    /**
     * @return the sSLPR
     */
    public short getSSLPR() {
        return this.SSLPR;
    }

    /**
     * @return the thinPoolID
     */
    public short getThinPoolID() {
        // Returns -1 when DeviceNumberAOUProcessor has no AOU info for this DN.
        DeviceNumberAOUProcessor.DeviceNumberAOUInfo aouInfo = DeviceNumberAOUProcessor.findAOUInfo(this);
        return (null == aouInfo) ? -1 : aouInfo.getPoolID();
    }

    public UnsignedInteger16 getUsageValue() {
        // Starts at UINT16_ONE and returns that unchanged when volumeFlag is 2. Otherwise later
        // checks override earlier ones in turn. First TWO, then the command-device, migration or
        // volType 2 value, then the AOU pool and QS pool values. Finally, volType 3 replaces
        // everything with a value from 32768 to 32772, while other types are replaced only when
        // the DN is a local or remote replica. Example: volType 3, local replica, source candidate
        // only gives 32770.
        boolean targetCandidate, sourceCandidate, localReplica, remoteReplica;
        boolean deltaReplica;
        UnsignedInteger16 ret = ProviderConstants.UINT16_ONE;
        sourceCandidate = this.isSourceCandidate();
        targetCandidate = this.isTargetCandidate();
        byte volFlag = this.getVolumeFlag();

        providerLogger.fine("DN(" + this.getDNAsString() + ") volFlag: " + volFlag);

        // The candidacy checks above run on every call; the pair lookups and the two pool lookups
        // run only on this branch.
        if (volFlag != 2) {
            ret = ProviderConstants.UINT16_TWO;
            remoteReplica = RmcpPairInfo.isRemoteReplica(this);
            deltaReplica = (this.volType == 2);
            localReplica = this.isLocalReplica();
            if (isCommandDevice() || isSystemDisk()) {
                providerLogger.fine("DN(" + this.getDNAsString() + ") is commandDevice(" + this.isCommandDevice() + ") or" + "systemDisk("
                        + this.isSystemDisk() + ")");
                ret = ProviderConstants.UINT16_THREE;
            } else if (isMigrationServices()) {
                providerLogger.fine("DN(" + this.getDNAsString() + ") Migration srvc");
                ret = ProviderConstants.UINT16_FIVE;
            } else if (deltaReplica) {
                providerLogger.fine("DN(" + this.getDNAsString() + ") is Delta replica");
                ret = ProviderConstants.UINT16_TWELVE;
            }
            if (isAOUPoolVol()) {
                providerLogger.fine("DN(" + this.getDNAsString() + ") is AOUPoolVol");
                ret = ProviderConstants.UINT16_32769;
            }
            if (isQSPoolVol()) {
                providerLogger.fine("DN(" + this.getDNAsString() + ") is QSPoolVol");
                ret = ProviderConstants.UINT16_ONE;
            }
            // Example for other types: a local replica that is both source and target candidate
            // gets UINT16_TEN even if it is also a system disk, because this block runs last.
            if (this.volType == 3) {// Vendor specific usage
                providerLogger.fine("DN(" + this.getDNAsString() + ") is thin provisioned");
                if (localReplica && sourceCandidate && targetCandidate) {
                    ret = new UnsignedInteger16(32772);
                } else if (localReplica && sourceCandidate) {
                    ret = new UnsignedInteger16(32770);
                } else if (localReplica && targetCandidate) {
                    ret = new UnsignedInteger16(32771);
                } else {
                    ret = ProviderConstants.UINT16_32768;
                }
            } else {
                if (localReplica) {
                    if (sourceCandidate && targetCandidate) {
                        ret = ProviderConstants.UINT16_TEN;
                    } else if (sourceCandidate) {
                        ret = ProviderConstants.UINT16_SIX;
                    } else if (targetCandidate) {
                        ret = ProviderConstants.UINT16_EIGHT;
                    } else {
                        ret = ProviderConstants.UINT16_FOUR;
                    }
                } else if (remoteReplica) {
                    if (sourceCandidate) {
                        ret = ProviderConstants.UINT16_SEVEN;
                    } else if (targetCandidate) {
                        ret = ProviderConstants.UINT16_NINE;
                    } else {
                        ret = ProviderConstants.UINT16_FOUR;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @return the vdev
     */
    public int getVdev() {
        return this.vdev;
    }

    public int getVolAccess() {
        return this.mVolumeAccess;
    }

    /**
     * @return the volAtrbHash
     */
    public Hashtable<String, Short> getVolAtrbHash() {
        return volAtrbHash;
    }

    /**
     * @return the volType
     */
    public byte getVolType() {
        return this.volType;
    }

    /**
     * @return the LDEV ID as LDKC:CU:LDEV, two hex digits each, e.g. "00:01:0A"
     */
    public String getLDEVIDString() {
        // %02X pads each part to at least two digits; a part above 0xFF prints with more digits.
        return String.format("%02X:%02X:%02X", getLdkc(), getCu(), getLdev());
    }

    public String getVolTypeAsString() {
        return DeviceNumber.getVolTypeAsString(this.volType);
    }

    /**
     * @return the volumeFlag
     */
    public byte getVolumeFlag() {
        return this.volumeFlag;
    }

    /**
     * Mixes in every field equals compares except healthState; leaving a field out is allowed
     * because equal objects still hash the same. Booleans use 1231/1237 and the size is folded as
     * (kBytes ^ kBytes >>> 32), the same formulas as Boolean.hashCode and Long.hashCode. Like
     * equals, it reads the size through getNumOfKBytes, so hashing a pool volume can trigger its
     * size lookup.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (AOUVol ? 1231 : 1237);
        result = prime * result + (BCacheMode ? 1231 : 1237);
        result = prime * result + (BCmdDevAuth ? 1231 : 1237);
        result = prime * result + (BCvsVolume ? 1231 : 1237);
        result = prime * result + (BDevGrpDefine ? 1231 : 1237);
        result = prime * result + (BEncrypt ? 1231 : 1237);
        result = prime * result + (BJNLVolume ? 1231 : 1237);
        result = prime * result + (BLUPathCmdDev ? 1231 : 1237);
        result = prime * result + (BLUPathCmdDevSec ? 1231 : 1237);
        result = prime * result + (BRmtCmdDev ? 1231 : 1237);
        result = prime * result + (BSystemLU ? 1231 : 1237);
        result = prime * result + this.ByCurrentMPBladeID;
        result = prime * result + this.ByEncryptKey;
        result = prime * result + this.ByExtDriveType;
        result = prime * result + this.ByProtectionLevel;
        result = prime * result + this.ByUserMPBladeID;
        result = prime * result + (this.ExtNormalDrive ? 1231 : 1237);
        result = prime * result + (this.ExtSATADrive ? 1231 : 1237);
        result = prime * result + (this.ExtSSDDrive ? 1231 : 1237);
        result = prime * result + this.ILUPathNumber;
        result = prime * result + (MFVolume ? 1231 : 1237);
        result = prime * result + (QSVvol ? 1231 : 1237);
        result = prime * result + (SATADrive ? 1231 : 1237);
        result = prime * result + SCLPR;
        result = prime * result + SLUSEElmCount;
        result = prime * result + SPoolID;
        result = prime * result + (SSDDrive ? 1231 : 1237);
        result = prime * result + SSLPR;
        result = prime * result + ((blockSize == null) ? 0 : blockSize.hashCode());
        result = prime * result + (blockVolume ? 1231 : 1237);
        result = prime * result + byDriveType;
        result = prime * result + ((compositeComponents == null) ? 0 : compositeComponents.hashCode());
        result = prime * result + ((consistsOf == null) ? 0 : consistsOf.hashCode());
        result = prime * result + ((dataOrganization == null) ? 0 : dataOrganization.hashCode());
        result = prime * result + Arrays.hashCode(extWWN);
        result = prime * result + (external ? 1231 : 1237);
        result = prime * result + (externalMFVolume ? 1231 : 1237);
        result = prime * result + fb4;
        result = prime * result + Arrays.hashCode(guardMode);
        result = prime * result + (internalVolume ? 1231 : 1237);
        result = prime * result + mFirstLUNPortID;
        result = prime * result + (mLUNMaskingAllowed ? 1231 : 1237);
        result = prime * result + (mProtected ? 1231 : 1237);
        result = prime * result + mVolumeAccess;
        result = prime * result + (middleVolume ? 1231 : 1237);
        result = prime * result + (migrationServices ? 1231 : 1237);
        result = prime * result + (normalDrive ? 1231 : 1237);
        long kBytes = getNumOfKBytes();
        result = prime * result + (int) (kBytes ^ (kBytes >>> 32));
        result = prime * result + pg;
        result = prime * result + ((raidLevel == null) ? 0 : raidLevel.hashCode());
        result = prime * result + (systemDisk ? 1231 : 1237);
        result = prime * result + vdev;
        result = prime * result + volType;
        result = prime * result + volumeFlag;
        result = prime * result + (volumeIsPool ? 1231 : 1237);
        return result;
    }

    /**
     * True when the LU path lookup for this DN returns at least one path; unlike getLUPaths,
     * lookup errors are thrown to the caller.
     */
    public boolean hasPaths() throws WBEMException {
        boolean ret = false;
        CommonClassAsList<LUPathObject> callback = new CommonClassAsList<LUPathObject>();
        RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(getSerialNumber());
        RMIObjectCache rmiObj = mapping.getRMIObject();
        LUPathObject.getLUPaths(rmiObj, callback, this.getDn());
        LinkedList<LUPathObject> pathInfo = callback.getReturnValue();
        callback = null;
        if ((null != pathInfo) && (pathInfo.size() > 0)) {
            ret = true;
        }
        return ret;
    }

    /**
     * @return the AOUPoolVol
     */
    public boolean isAOUPoolVol() {
        // Not a stored flag: each call runs the pool lookup in checkAOUorQSPoolVol.
        return checkAOUorQSPoolVol(true);
    }

    /**
     * @return the AOUVol
     */
    public boolean isAOUVol() {
        return this.AOUVol;
    }

    /**
     * @return the bCacheMode
     */
    public boolean isBCacheMode() {
        return this.BCacheMode;
    }

    /**
     * @return the bCmdDevAuth
     */
    public boolean isBCmdDevAuth() {
        return this.BCmdDevAuth;
    }

    /**
     * @return the bCvsVolume
     */
    public boolean isBCvsVolume() {
        return this.BCvsVolume;
    }

    /**
     * @return the bDevGrpDefine
     */
    public boolean isBDevGrpDefine() {
        return this.BDevGrpDefine;
    }

    /**
     * @return the bEncrypt
     */
    public boolean isBEncrypt() {
        return this.BEncrypt;
    }

    /**
     * @return the bJNLVolume
     */
    public boolean isBJNLVolume() {
        return this.BJNLVolume;
    }

    /**
     * @return the blockVolume
     */
    public boolean isBlockVolume() {
        return this.blockVolume;
    }

    /**
     * @return the bLUPathCmdDev
     */
    public boolean isBLUPathCmdDev() {
        return this.BLUPathCmdDev;
    }

    /**
     * @return the bLUPathCmdDevSec
     */
    public boolean isBLUPathCmdDevSec() {
        return this.BLUPathCmdDevSec;
    }

    /**
     * @return the bRmtCmdDev
     */
    public boolean isBRmtCmdDev() {
        return this.BRmtCmdDev;
    }

    /**
     * @return the bSystemLU
     */
    public boolean isBSystemLU() {
        return this.BSystemLU;
    }

    public boolean isCommandDevice() {
        // Only the LU-path command-device flag counts here, whereas
        // createDeviceNumberFromInfoDetail also treats BRmtCmdDev as a command device when
        // choosing mAttribute.
        return isBLUPathCmdDev();
    }

    /**
     * @return the compressed
     */
    public Boolean isCompressed(RMIObjectCache rmiObj) {
        // Only AOU volumes can report compression. A non-AOU DN gives FALSE, and so does an AOU DN
        // without AOU info, which is also logged as severe.
        Boolean ret = Boolean.FALSE;
        if (isAOUVol()) {
            DeviceNumberAOUProcessor.DeviceNumberAOUInfo aouInf = DeviceNumberAOUProcessor.findAOUInfo(this);
            if (null != aouInf) {
                ret = aouInf.isCompressed();
            } else {
                providerLogger.log(Level.SEVERE, "DeviceNumber {0} is thin but there is no AOU info", this.getDn());
            }
        }
        return ret;
    }

    /**
     * @return the external
     */
    public boolean isExternal() {
        return this.external;
    }

    /**
     * @return the externalMFVolume
     */
    public boolean isExternalMFVolume() {
        return this.externalMFVolume;
    }

    /**
     * @return the extNormalDrive
     */
    public boolean isExtNormalDrive() {
        return this.ExtNormalDrive;
    }

    /**
     * @return the extSATADrive
     */
    public boolean isExtSATADrive() {
        return this.ExtSATADrive;
    }

    /**
     * @return the extSSDDrive
     */
    public boolean isExtSSDDrive() {
        return this.ExtSSDDrive;
    }

    /**
     * @return the internalVolume
     */
    public boolean isInternalVolume() {
        return this.internalVolume;
    }

    public boolean isLocalReplica() {
        // Asks PairInfo on every call; nothing is stored on the DN.
        return PairInfo.isLocalReplica(this);
    }

    /**
     * @return the lUNMaskingAllowed
     */
    public boolean isLUNMaskingAllowed() {
        return this.mLUNMaskingAllowed;
    }

    /**
     * @return the mFVolume
     */
    public boolean isMFVolume() {
        return this.MFVolume;
    }

    /**
     * @return the middleVolume
     */
    public boolean isMiddleVolume() {
        return this.middleVolume;
    }

    /**
     * @return the migrationServices
     */
    public boolean isMigrationServices() {
        return this.migrationServices;
    }

    /**
     * @return the normalDrive
     */
    public boolean isNormalDrive() {
        return this.normalDrive;
    }

    /**
     * @return the protected
     */
    public boolean isProtected() {
        return this.mProtected;
    }

    /**
     * @return the QSPoolVol
     */
    public boolean isQSPoolVol() {
        // Same per-call pool lookup as isAOUPoolVol, testing for a QS pool instead.
        return checkAOUorQSPoolVol(false);
    }

    /**
     * @return the qSVvol
     */
    public boolean isQSVvol() {
        return this.QSVvol;
    }

    /**
     * @return the reserved
     */
    public boolean isReserved() {
        return this.mReserved;
    }

    /**
     * @param newDN
     * @return
     */
    private boolean isSame(DeviceNumber newDN) {
        // The refresh workers call this to decide whether a cached DN must be overwritten; it
        // gives the same answer as equals.
        boolean ret = true;
        ret = equals(newDN);
        return ret;
    }

    /**
     * @return the sATADrive
     */
    public boolean isSATADrive() {
        return this.SATADrive;
    }

    public boolean isSourceCandidate() {
        // A null answer from PairInfo counts as false.
        Boolean isSource = PairInfo.isSourceCandidate(this);
        return (null != isSource) && isSource;
    }

    /**
     * @return the sSDDrive
     */
    public boolean isSSDDrive() {
        return this.SSDDrive;
    }

    /**
     * @return the systemDisk
     */
    public boolean isSystemDisk() {
        return this.systemDisk;
    }

    public boolean isTargetCandidate() {
        // A null answer from PairInfo counts as false.
        Boolean isTarget = PairInfo.isTargetCandidate(this);
        return (null != isTarget) && isTarget;
    }

    /**
     * @return true if tier relocation is frozen for this DN
     */
    public boolean isTierRelocationFrozen() {
        // False when no AOU info exists for this DN.
        DeviceNumberAOUProcessor.DeviceNumberAOUInfo aouInfo = DeviceNumberAOUProcessor.findAOUInfo(this);
        return (null != aouInfo) && aouInfo.isTierRelocationFrozen();
    }

    public boolean isVirtualVolume() {
        return this.mVVol;
    }

    /**
     * @return the volumeIsPool
     */
    public boolean isVolumeIsPool() {
        return this.volumeIsPool;
    }

    @Override
    public String toString() {
        // Reuses the base class text minus its first four characters and its final character, then
        // appends this class's fields and closes with its own bracket. The "numOfBytes=" entry
        // prints the stored numOfKBytes field, so building the string never triggers
        // calculateNumKBytes.
        StringBuilder builder = new StringBuilder(super.toString());
        builder.delete(0, 4);
        builder.deleteCharAt(builder.length() - 1);
        builder.append(", blockSize=");
        builder.append(this.blockSize);
        builder.append(", BLUPathCmdDev=");
        builder.append(this.BLUPathCmdDev);
        builder.append(", BSystemLU=");
        builder.append(this.BSystemLU);
        builder.append(", compositeComponents=");
        builder.append(this.compositeComponents);
        builder.append(", consistsOf=");
        builder.append(this.consistsOf);
        builder.append(", dataOrganization=");
        builder.append(this.dataOrganization);
        builder.append(", external=");
        builder.append(this.external);
        builder.append(", fb4=");
        builder.append(this.fb4);
        builder.append(", guardMode=");
        builder.append(Arrays.toString(this.guardMode));
        builder.append(", migrationServices=");
        builder.append(this.migrationServices);
        builder.append(", numOfBytes=");
        builder.append(this.numOfKBytes);
        builder.append(", pg=");
        builder.append(this.pg);
        builder.append(", raidLevel=");
        builder.append(this.raidLevel);
        builder.append(", SLUSEElmCount=");
        builder.append(this.SLUSEElmCount);
        builder.append(", systemDisk=");
        builder.append(this.systemDisk);
        builder.append(", vdev=");
        builder.append(this.vdev);
        builder.append(", volType=");
        builder.append(this.volType);
        builder.append(", volumeFlag=");
        builder.append(this.volumeFlag);
        builder.append(", volumeIsPool=");
        builder.append(this.volumeIsPool);
        builder.append(", mProtected=");
        builder.append(this.mProtected);
        builder.append(", mVolumeAccess=");
        builder.append(this.mVolumeAccess);
        builder.append(", mLUNMaskingAllowed=");
        builder.append(this.mLUNMaskingAllowed);
        builder.append(", AOUVol=");
        builder.append(this.AOUVol);
        // For AOU volumes, the AOU info, or null when none exists, is appended directly after the
        // flag.
        if (this.AOUVol) {
            DeviceNumberAOUProcessor.DeviceNumberAOUInfo aouInfo = DeviceNumberAOUProcessor.findAOUInfo(this);
            builder.append(aouInfo);
        }
        builder.append(", BJNLVolume=");
        builder.append(this.BJNLVolume);
        builder.append(", externalMFVolume=");
        builder.append(this.externalMFVolume);
        builder.append(", blockVolume=");
        builder.append(this.blockVolume);
        builder.append(", mFirstLUNPortID=");
        builder.append(this.mFirstLUNPortID);
        builder.append(", SSLPR=");
        builder.append(this.SSLPR);
        builder.append(", SCPLR=");
        builder.append(this.SCLPR);
        builder.append(", MFVolume=");
        builder.append(this.MFVolume);
        builder.append(", middleVolume=");
        builder.append(this.middleVolume);
        builder.append(", internalVolume=");
        builder.append(this.internalVolume);
        builder.append(", QSVvol=");
        builder.append(this.QSVvol);
        builder.append(", byDriveType=");
        builder.append(this.byDriveType);
        builder.append(", normalDrive=");
        builder.append(this.normalDrive);
        builder.append(", SATADrive=");
        builder.append(this.SATADrive);
        builder.append(", SSDDrive=");
        builder.append(this.SSDDrive);
        builder.append(", BCacheMode=");
        builder.append(this.BCacheMode);
        builder.append(", BRmtCmdDev=");
        builder.append(this.BRmtCmdDev);
        builder.append(", BCvsVolume=");
        builder.append(this.BCvsVolume);
        builder.append(", BEncrypt=");
        builder.append(this.BEncrypt);
        builder.append(", ByEncryptKey=");
        builder.append(this.ByEncryptKey);
        builder.append(", ByProtectionLevel=");
        builder.append(this.ByProtectionLevel);
        builder.append(", ByCurrentMPBladeID=");
        builder.append(this.ByCurrentMPBladeID);
        builder.append(", ByUserMPBladeID=");
        builder.append(this.ByUserMPBladeID);
        builder.append(", ILUPathNumber=");
        builder.append(this.ILUPathNumber);
        builder.append(", BLUPathCmdDevSec=");
        builder.append(this.BLUPathCmdDevSec);
        builder.append(", BCmdDevAuth=");
        builder.append(this.BCmdDevAuth);
        builder.append(", BDevGrpDefine=");
        builder.append(this.BDevGrpDefine);
        builder.append(", SPoolID=");
        builder.append(this.SPoolID);
        builder.append(", ByExtDriveType=");
        builder.append(this.ByExtDriveType);
        builder.append(", extWWN=");
        builder.append(Arrays.toString(this.extWWN));
        builder.append(", ExtNormalDrive=");
        builder.append(this.ExtNormalDrive);
        builder.append(", ExtSATADrive=");
        builder.append(this.ExtSATADrive);
        builder.append(", ExtSSDDrive=");
        builder.append(this.ExtSSDDrive);
        builder.append("]");
        return builder.toString();
    }

}
