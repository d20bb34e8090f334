/*
 * Represents one port of a device, identified by serial number, built from the port detail record
 * that RMIObjectCache returns, and keeps a per-device cache of these ports under several lookup
 * keys. An uncached read queues one WorkerThread per detail record on a TaskProcessor. Each task
 * runs processInfoDetail, which builds the port, filters it by WWN, control ID or port number, and
 * passes it to an IteratorCallback. getFCPorts serves from the cache when it is present, using a
 * key built from the same filters, and otherwise falls back to the uncached read. cache,
 * addFCPortToCache, modifyFCportInCache and removeFCPortFromCache keep the cache in step with the
 * device, and addPathToMap builds the keys they all use. Two static maps, shared by every device,
 * translate port numbers to display names and display names to control IDs.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;
import com.ws.wbem.CloseableAddableIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.common.Robj_interface_RJiPortInfoDetailEx;

/**
 * Each instance holds raw values copied from the detail record plus values derived from them:
 * speed, restriction, role, port type and element type. equals and hashCode cover both kinds of
 * value, so a freshly read port matches a cached one only when every field agrees.
 */
public class FCPort extends AbstractBaseCommonObject {

    /**
     * Specified by Java.Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * One task per port read from the device during modifyFCportInCache. It checks whether the
     * port's ID is among those flagged as possibly modified, then compares the port with the
     * cached copy and overwrites the cached object when they differ.
     */
    private static class ModifyCacheThread implements Task {

        final FCPort backendPort;
        final RMIObjectCache rmiObj;
        final Wait4ProcessTasks theTask;
        /**
         * Receives copies of cached ports taken before they are overwritten; modifyFCportInCache
         * returns these as the previous state.
         */
        final List<FCPort> modifiedPorts;
        /**
         * Shared by every worker of one modify run and sorted by the caller. Each worker removes
         * its own ID, so IDs still present after all workers finish belong to ports the device no
         * longer reports.
         */
        final List<Short> potentiallyModifiedPorts;
        /**
         * Receives IDs that were flagged but have no cached port yet.
         */
        private final List<Short> added;

        public ModifyCacheThread(List<Short> potentiallyModifiedPorts, FCPort backendPort, List<FCPort> modifiedPorts,
                List<Short> added, Wait4ProcessTasks task, RMIObjectCache rmiObj) {
            super();
            this.rmiObj = rmiObj;
            this.backendPort = backendPort;
            this.theTask = task;
            this.potentiallyModifiedPorts = potentiallyModifiedPorts;
            this.modifiedPorts = Collections.synchronizedList(modifiedPorts);
            this.added = Collections.synchronizedList(added);
        }

        @Override
        public void doTask() {
            // Does nothing once the shared Wait4ProcessTasks reports that processing should stop.
            if (!theTask.shouldStop()) {
                try {
                    // Only ports whose IDs were flagged are compared. Removing the ID here is what
                    // lets the caller treat leftover IDs as removed ports.
                    if (findPortInListandRemove()) {
                        // A null result means the ID was flagged but never cached, so it is
                        // reported as added rather than modified.
                        FCPort cachedFCPort = find(backendPort.getPort(), PortTypeRequested.ALL, rmiObj);
                        if (cachedFCPort == null) {
                            added.add(backendPort.getPort());
                        } else if (!cachedFCPort.isSame(backendPort)) {
                            cacheLogger
                                    .log(java.util.logging.Level.INFO,
                                            "FCPort ({0}) has been modified, updating {1}.",
                                            new Object[] { backendPort.getPort(), rmiObj.getSMISMappingContainer() });
                            // The copy must be taken before copyFCPort, because copyFCPort
                            // overwrites cachedFCPort field by field and the old values would
                            // otherwise be lost.
                            modifiedPorts.add(new FCPort(cachedFCPort));
                            // The cached object itself is overwritten; nothing is put back into
                            // the cache here.
                            cachedFCPort.copyFCPort(backendPort);
                        }
                    }
                } catch (Throwable t) {
                    cacheLogger.log(java.util.logging.Level.SEVERE,
                            "Exception trying to modify port " + backendPort.getPort() + " on "
                                    + rmiObj.getSMISMappingContainer(), t);

                } finally {
                    // Runs even when the lookup or copy threw, so the count kept by
                    // Wait4ProcessTasks advances once for every worker that got past the stop
                    // check.
                    theTask.taskProcessed();
                }
            }
        }

        /**
         * Collections.binarySearch needs potentiallyModifiedPorts sorted ascending, which
         * modifyFCportInCache ensures before creating workers. Search and removal happen under the
         * list's own lock so that two workers cannot shift indexes under each other. For example,
         * with list [3, 7, 12] and port 7, the index is 1, the list becomes [3, 12] and the result
         * is true; for port 5 the index is negative and the result is false.
         */
        private boolean findPortInListandRemove() {
            boolean result;
            synchronized (potentiallyModifiedPorts) {
                int idx = Collections.binarySearch(potentiallyModifiedPorts, backendPort.getPort());
                boolean ret;
                if (idx >= 0) {
                    potentiallyModifiedPorts.remove(idx);
                    ret = true;
                } else {
                    ret = false;
                }
                result = ret;
            }
            return result;
        }
    }

    /**
     * isRequestedType matches ALL to every port, OPEN to kind number 2 and iSCSI to kind number 5,
     * using the raw kind number rather than the port kind table.
     */
    public enum PortTypeRequested {
        ALL, OPEN, iSCSI
    }

    /**
     * One task per detail record in an uncached read. All tasks of a read share one TaskProcessor
     * and one callback, and the last task to finish closes the callback.
     */
    private static class WorkerThread implements Task {

        private final IteratorCallback<FCPort> mCallBack;
        private final Hashtable<Short, Byte> mPortKindHashtable;
        private final Robj_interface_RJiPortInfoDetail mInfo;
        private final boolean hasProperties;
        private final boolean isObjectPath;
        private final TaskProcessor mTheTask;
        private final String fcPortWWN;
        private final String expSysName;
        private final short expSPort;
        private final String mSerialNum;

        public WorkerThread(String serialNum, IteratorCallback<FCPort> callback,
                Robj_interface_RJiPortInfoDetail pInfo, Hashtable<Short, Byte> portKind, boolean isObjectPath,
                boolean hasProperties, TaskProcessor theTask, String fcPortWWN, String expSysName, Short expSPort) {
            this.mSerialNum = serialNum;
            this.mCallBack = callback;
            this.mPortKindHashtable = portKind;
            this.mInfo = pInfo;
            this.mTheTask = theTask;
            this.isObjectPath = isObjectPath;
            this.hasProperties = hasProperties;
            this.fcPortWWN = fcPortWWN;
            this.expSysName = expSysName;
            // A null port filter becomes -1, which processInfoDetail reads as "no port filter".
            this.expSPort = (expSPort == null) ? -1 : expSPort;
        }

        @Override
        public void doTask() {
            boolean ret;
            try {
                if (!mTheTask.shouldStop()) {
                    ret = processInfoDetail(mSerialNum, mCallBack, mInfo, mPortKindHashtable, isObjectPath,
                            hasProperties, fcPortWWN, expSysName, expSPort);
                    // processInfoDetail returns false only when callback.returnItem returned
                    // false. That asks the processor to stop, so tasks not yet started skip their
                    // work.
                    if (!ret) {
                        mTheTask.setStop(true);
                    }
                }
            } catch (Exception e) {
                // Any exception, including an IllegalArgumentException thrown by the constructor
                // for an unmapped display name, is wrapped as CIM_ERR_FAILED and handed to the
                // callback. The remaining tasks are then stopped.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items on "
                        + mSerialNum, null, e);
                mCallBack.exceptionOccurred(we);
                mTheTask.setStop(true);
            } finally {
                // taskDone returns the count still outstanding. The task that sees it fall below
                // one calls done, and this runs in finally so it happens whether this task worked,
                // failed or was skipped by the stop check.
                int counter = mTheTask.taskDone();
                if (counter < 1) {
                    mCallBack.done();
                }
            }
        }
    }

    /**
     * Shared values returned by getSpeed for channel speed codes 1, 2, 3, 5 and 7, so every port
     * hands out the same instances.
     */
    private static final UnsignedInteger64 UINT64_10625 = new UnsignedInteger64("1062500000");
    private static final UnsignedInteger64 UINT64_21250 = new UnsignedInteger64("2125000000");
    private static final UnsignedInteger64 UINT64_42500 = new UnsignedInteger64("4250000000");
    private static final UnsignedInteger64 UINT64_85000 = new UnsignedInteger64("8500000000");

    /**
     * Values returned by getSpeed for codes 10, 16 and 32.
     */
    private static final UnsignedInteger64 UINT64_10Gps = new UnsignedInteger64("10518750000");
    private static final UnsignedInteger64 UINT64_16Gps = new UnsignedInteger64("14025000000");
    private static final UnsignedInteger64 UINT64_32Gps = new UnsignedInteger64("28500000000");

    /**
     * Row index i becomes the control ID of every display name in row i when
     * getCtrlIdDisplaynamesHash builds its map. For example, "CL4-B" sits in row 3 of this table,
     * so its control ID is 3. This table is chosen when the model name contains "100" or "200".
     */
    private static final String[][] CRTLID_DISPLAY_NAMES_S_MODEL = {
            new String[] { "CL1-A", "CL3-A", "CL5-A", "CL7-A" }, new String[] { "CL1-B", "CL3-B", "CL5-B", "CL7-B" },
            new String[] { "CL2-A", "CL4-A", "CL6-A", "CL8-A" }, new String[] { "CL2-B", "CL4-B", "CL6-B", "CL8-B" } };

    /**
     * Sixteen rows give control IDs 0 to 15. Letters A to H pair with CL1/3/5/7 in rows 0 to 7 and
     * with CL2/4/6/8 in rows 8 to 15, so "CL6-C" maps to 10. This table is chosen for model names
     * containing "400" or "600".
     */
    private static final String[][] CRTLID_DISPLAY_NAMES_M_MODEL = {
            new String[] { "CL1-A", "CL3-A", "CL5-A", "CL7-A" }, new String[] { "CL1-B", "CL3-B", "CL5-B", "CL7-B" },
            new String[] { "CL1-C", "CL3-C", "CL5-C", "CL7-C" }, new String[] { "CL1-D", "CL3-D", "CL5-D", "CL7-D" },
            new String[] { "CL1-E", "CL3-E", "CL5-E", "CL7-E" }, new String[] { "CL1-F", "CL3-F", "CL5-F", "CL7-F" },
            new String[] { "CL1-G", "CL3-G", "CL5-G", "CL7-G" }, new String[] { "CL1-H", "CL3-H", "CL5-H", "CL7-H" },
            new String[] { "CL2-A", "CL4-A", "CL6-A", "CL8-A" }, new String[] { "CL2-B", "CL4-B", "CL6-B", "CL8-B" },
            new String[] { "CL2-C", "CL4-C", "CL6-C", "CL8-C" }, new String[] { "CL2-D", "CL4-D", "CL6-D", "CL8-D" },
            new String[] { "CL2-E", "CL4-E", "CL6-E", "CL8-E" }, new String[] { "CL2-F", "CL4-F", "CL6-F", "CL8-F" },
            new String[] { "CL2-G", "CL4-G", "CL6-G", "CL8-G" }, new String[] { "CL2-H", "CL4-H", "CL6-H", "CL8-H" } };

    private static final String[][] CRTLID_DISPLAY_NAMES_H_MODEL = {
            new String[] { "CL1-A", "CL3-A", "CL5-A", "CL7-A" }, new String[] { "CL1-B", "CL3-B", "CL5-B", "CL7-B" },
            new String[] { "CL1-C", "CL3-C", "CL5-C", "CL7-C" }, new String[] { "CL1-D", "CL3-D", "CL5-D", "CL7-D" },
            new String[] { "CL1-E", "CL3-E", "CL5-E", "CL7-E" }, new String[] { "CL1-F", "CL3-F", "CL5-F", "CL7-F" },
            new String[] { "CL1-G", "CL3-G", "CL5-G", "CL7-G" }, new String[] { "CL1-H", "CL3-H", "CL5-H", "CL7-H" },
            new String[] { "CL1-J", "CL3-J", "CL5-J", "CL7-J" }, new String[] { "CL1-K", "CL3-K", "CL5-K", "CL7-K" },
            new String[] { "CL1-L", "CL3-L", "CL5-L", "CL7-L" }, new String[] { "CL1-M", "CL3-M", "CL5-M", "CL7-M" },
            new String[] { "CL1-N", "CL3-N", "CL5-N", "CL7-N" }, new String[] { "CL1-P", "CL3-P", "CL5-P", "CL7-P" },
            new String[] { "CL1-Q", "CL3-Q", "CL5-Q", "CL7-Q" }, new String[] { "CL1-R", "CL3-R", "CL5-R", "CL7-R" },
            new String[] { "CL2-A", "CL4-A", "CL6-A", "CL8-A" }, new String[] { "CL2-B", "CL4-B", "CL6-B", "CL8-B" },
            new String[] { "CL2-C", "CL4-C", "CL6-C", "CL8-C" }, new String[] { "CL2-D", "CL4-D", "CL6-D", "CL8-D" },
            new String[] { "CL2-E", "CL4-E", "CL6-E", "CL8-E" }, new String[] { "CL2-F", "CL4-F", "CL6-F", "CL8-F" },
            new String[] { "CL2-G", "CL4-G", "CL6-G", "CL8-G" }, new String[] { "CL2-H", "CL4-H", "CL6-H", "CL8-H" },
            new String[] { "CL2-J", "CL4-J", "CL6-J", "CL8-J" }, new String[] { "CL2-K", "CL4-K", "CL6-K", "CL8-K" },
            new String[] { "CL2-L", "CL4-L", "CL6-L", "CL8-L" }, new String[] { "CL2-M", "CL4-M", "CL6-M", "CL8-M" },
            new String[] { "CL2-N", "CL4-N", "CL6-N", "CL8-N" }, new String[] { "CL2-P", "CL4-P", "CL6-P", "CL8-P" },
            new String[] { "CL2-Q", "CL4-Q", "CL6-Q", "CL8-Q" }, new String[] { "CL2-R", "CL4-R", "CL6-R", "CL8-R" } };

    /**
     * Display name to control ID. It starts empty and is replaced once, by a fully built map, on
     * the first request. It is not keyed by serial number, so the table picked from the first
     * device's model name is the one every later caller sees.
     */
    private static volatile Map<String, Short> mCtrlIDDisplayNamesHash = new HashMap<String, Short>();

    /**
     * Maps "serial.port" to the port's display name, for example "<serial>.16" to "CL2-A".
     * processInfoDetail writes an entry for every detail record it sees, whether or not the port
     * passes its filters.
     */
    private static final Map<String, String> mPortNumHash = new ConcurrentHashMap<String, String>();

    /**
     * Type key under which the port arrays are stored in each device's cache.
     */
    private static Class<FCPort[]> clz = FCPort[].class;

    /**
     * Reads every port from the device without using the cache and keeps those whose IDs appear in
     * addedPortIDs, then adds them to the cache under the addPathToMap keys. The caller's list is
     * sorted and consumed: found IDs are removed, and any left over are logged as not found.
     * Failures are only logged, and whatever ports were collected before a failure are still
     * returned.
     */
    public static FCPort[] addFCPortToCache(List<Short> addedPortIDs, String serialNum) {
        List<FCPort> ret = new ArrayList<FCPort>(addedPortIDs.size());
        try {
            // Required by the binarySearch below.
            Collections.sort(addedPortIDs);

            ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
            // The ports arrive through the callback's wrapped iterator rather than as a return
            // value.
            getUnCachedFCPorts(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, false, true,
                    null, null, null);

            CloseableAddableIterator<FCPort> backEndPortIter = callback.getWrappedCloseableAddableIter();

            HashMap<String, List<FCPort>> pathMap = new HashMap<String, List<FCPort>>(addedPortIDs.size());

            // Stops as soon as every requested ID has been found, which can leave the iterator
            // unfinished.
            while (!addedPortIDs.isEmpty() && backEndPortIter.hasNext()) {
                FCPort backEndPort = backEndPortIter.next();
                // Example: with addedPortIDs [4, 9], a device port 9 is found at index 1 and
                // removed, leaving [4]; port 5 gives a negative index and is skipped.
                int index = Collections.binarySearch(addedPortIDs, backEndPort.getPort());
                if (index >= 0) {
                    addedPortIDs.remove(index);
                    ret.add(backEndPort);
                    addPathToMap(pathMap, backEndPort);
                }
            }

            // Closes the iterator when the loop above left before the end.
            if (!backEndPortIter.isDone()) {
                backEndPortIter.done();
            }
            // Called even when nothing matched; the same keys must be built by addPathToMap for
            // any later removal to find these entries.
            CacheLib.addDataToCache(pathMap, ret, clz, serialNum);

            if (addedPortIDs.size() > 0) {
                cacheLogger
                        .log(java.util.logging.Level.SEVERE,
                                "Port IDs {0} where suppose to be added to {1} but they were not found",
                                new Object[] { addedPortIDs, serialNum });
            }
        } catch (WBEMException we) {
            cacheLogger.log(java.util.logging.Level.SEVERE, "Exception trying to get added FCPort from " + serialNum, we);
        } catch (Throwable t) {
            cacheLogger.log(java.util.logging.Level.SEVERE, "Unexpected exception adding ports from " + serialNum, t);
        }
        cacheLogger.log(java.util.logging.Level.INFO, "Done adding {0}  FCPorts on {1}", new Object[] { ret.size(),
                serialNum });
        return ret.toArray(new FCPort[ret.size()]);
    }

    /**
     * Files the port under five keys: WWN, WWN plus control ID, control ID, port number, and
     * control ID plus port number. These are exactly the keys getFCPorts builds for its filter
     * combinations, so changing one side means changing the other. For example, a port with
     * control ID 2 and port 16 is filed under the control ID 2 key, the port 16 key, and their
     * concatenation. A control ID key collects every port of that controller, which is why each
     * key maps to a list.
     */
    private static void addPathToMap(HashMap<String, List<FCPort>> pathMap, FCPort port) throws WBEMException {
        // getPortWWN returns the iSCSI MAC string for ports of kind number 5, and "UNKNOWN" for
        // kinds other than 2 and 5, so those ports are keyed by that text.
        String key = CacheLib.getPortWWNString(port.getPortWWN());
        CacheLib.addToMap(pathMap, key, port);

        String ctrlKey = CacheLib.getPortCtrlIDString(port.getControlID());
        CacheLib.addToMap(pathMap, key + ctrlKey, port);
        CacheLib.addToMap(pathMap, ctrlKey, port);

        key = CacheLib.getPortString(port.getPort());
        CacheLib.addToMap(pathMap, key, port);

        CacheLib.addToMap(pathMap, ctrlKey + key, port);
    }

    /**
     * Fills the device's cache with every port, once. The check is repeated under a lock on
     * FCPort.class, so only one thread reads the ports. That lock is shared by all devices, so one
     * device's fill holds up another's. A warning is logged if the cache already exists, and
     * nothing is read.
     */
    public static void cache(RMIObjectMapping device) throws WBEMException {
        final RMIObjectCache rmiObj = device.getRMIObject();
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        final Class<FCPort[]> clz = FCPort[].class;
        if (!cache.isCached(clz)) {
            synchronized (FCPort.class) {
                if (!cache.isCached(clz)) {
                    final ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
                    // The read runs on its own daemon thread while this thread drains the
                    // callback's iterator. Errors on that thread are handed to the callback's
                    // exceptionOccurred instead of being thrown.
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                cacheLogger.info("FCPort processor starting");
                                getUnCachedFCPorts(rmiObj, callback, false, true, null, null, null);
                            } catch (WBEMException e) {
                                callback.exceptionOccurred(e);
                            } catch (Throwable e) {
                                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                                callback.exceptionOccurred(we);
                            }
                            cacheLogger.info("FCPort processor exiting");
                        }
                    };
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    t.setName("FCPort Processor");
                    t.start();
                    CloseableAddableIterator<FCPort> portIter = callback.getWrappedCloseableAddableIter();
                    HashMap<String, List<FCPort>> portMap = new HashMap<String, List<FCPort>>();
                    // Only an initial capacity; the list grows for devices with more ports.
                    List<FCPort> ports = new ArrayList<FCPort>(36);
                    while (portIter.hasNext()) {
                        FCPort port = portIter.next();
                        ports.add(port);
                        addPathToMap(portMap, port);
                    }

                    // Cached in a single call after every port has been read, so a lookup never
                    // sees a partly filled set through this path.
                    CacheLib.addDataToCache(portMap, ports, clz, device.getSerialNumber());
                } else {
                    cacheLogger.log(java.util.logging.Level.WARNING, "FCPorts were cached on {0}",
                            device.getSerialNumber());
                }
            }
        } else {
            cacheLogger.log(java.util.logging.Level.WARNING, "FCPort is already in the cache {0}",
                    device.getSerialNumber());
        }
    }

    /**
     * Looks a port up by number through getFCPorts, which uses the port-number key when cached and
     * the port filter when not. A port of another kind than requestedType yields null, just like a
     * missing port. Unexpected errors are rethrown as CIM_ERR_FAILED.
     */
    public static FCPort find(short expSPort, PortTypeRequested requestedType, RMIObjectCache rmiObj)
            throws WBEMException {
        FCPort ret = null;

        if (null == rmiObj) {
            throw new WBEMException(6,
                    "Cache object must be passed to 'find' functions");
        }
        try {
            FindMethodCallbackHandler<FCPort> callback = new FindMethodCallbackHandler<FCPort>();
            getFCPorts(rmiObj, callback, false, true, null, null, new Short(expSPort));
            ret = callback.getReturnValue();
            if (null != ret) {
                if (!ret.isRequestedType(requestedType)) {
                    ret = null;
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
        }
        return ret;
    }

    /**
     * Same as the port-number find, but keyed by WWN. A null or empty WWN returns null without any
     * lookup. On the uncached path, the WWN must equal the hex string of the record's WWN bytes.
     */
    public static FCPort find(String fcPortWWN, PortTypeRequested requestedType, RMIObjectCache rmiObj)
            throws WBEMException {
        FCPort ret = null;

        if (null == rmiObj) {
            throw new WBEMException(6,
                    "Cache object must be passed to 'find' functions");
        }

        if ((fcPortWWN != null) && (fcPortWWN.length() > 0)) {
            try {
                FindMethodCallbackHandler<FCPort> callback = new FindMethodCallbackHandler<FCPort>();
                getFCPorts(rmiObj, callback, false, true, fcPortWWN, null, null);
                ret = callback.getReturnValue();
                if (null != ret) {
                    if (!ret.isRequestedType(requestedType)) {
                        ret = null;
                    }
                }
            } catch (WBEMException we) {
                throw we;
            } catch (Throwable e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
            }
        }

        return ret;
    }

    /**
     * Two lookups give the result: port number to display name through mPortNumHash, then display
     * name to row index through the display name table. If mPortNumHash is entirely empty, every
     * port of this device is read first, because processInfoDetail fills the map as it goes. For
     * example, port 16 with display name "CL2-A" on a device using the first table gives control
     * ID 2.
     */
    public static short getCtrlID(short portID, String serialNumber) throws WBEMException {

        synchronized (mPortNumHash) {

            if (mPortNumHash.isEmpty()) {
                CommonClassAsList<FCPort> callback = new CommonClassAsList<FCPort>();
                getUnCachedFCPorts(RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject(), callback, false,
                        true, null, null, null);
                // The list is read and discarded; the call matters only for the entries
                // processInfoDetail puts into mPortNumHash.
                callback.getReturnValue();
                callback = null; // fills empty hash
            }
        }

        // Read outside the lock; mPortNumHash is a ConcurrentHashMap.
        String displayName = mPortNumHash.get(serialNumber + "." + portID);

        if (null != displayName) {

            Short ctrlID = getCtrlIdDisplaynamesHash(serialNumber).get(displayName);

            if (null != ctrlID) {
                return ctrlID;
            }
        }

        // Reached both when the port number is unknown and when its display name is not in the
        // table.
        throw new WBEMException("Could not find FCPort with CtrlID: " + portID + " on device " + serialNumber);
    }

    /**
     * Any WBEMException from building the table is logged, and that case and an unknown name both
     * end in IllegalArgumentException. The constructor calls this, so a record with an unmapped
     * display name fails construction, and WorkerThread reports the failure to the callback.
     */
    protected static short getCtrlID(String portDisplayName, String serialNumber) throws IllegalArgumentException {

        Short ctrVal;
        try {

            ctrVal = getCtrlIdDisplaynamesHash(serialNumber).get(portDisplayName);

        } catch (WBEMException e) {
            providerLogger.log(Level.SEVERE, "Device, {0}, does not have a control ID for {1}", new Object[] {
                    serialNumber, portDisplayName });
            ctrVal = null;
        }

        if (null != ctrVal) {
            return ctrVal.shortValue();
        }

        throw new IllegalArgumentException("Could not map port display name \"" + portDisplayName
                + "\" to a CtrlID value for device: " + serialNumber);
    }

    /**
     * Builds the table on first use with double-checked locking. The volatile field is read first
     * without the lock, then again inside it.
     */
    protected static Map<String, Short> getCtrlIdDisplaynamesHash(String serialNumber) throws WBEMException {

        Map<String, Short> ret = mCtrlIDDisplayNamesHash;

        if (ret.isEmpty()) {
            synchronized (mCtrlIDDisplayNamesHash) {

                ret = mCtrlIDDisplayNamesHash;
                if (ret.isEmpty()) {
                    RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(serialNumber);

                    if (null == device) {
                        throw new WBEMException("Unable to find RMI device for serial #: " + serialNumber);
                    }

                    device.getRMIObject();

                    String[][] displayNamesStr;

                    String modelName = device.getRMIObject().getSMIHm800ModelName();
                    // The substrings are tested in this order, so a name containing both "200" and
                    // "800" gets the first table. A name containing "600" gets the sixteen-row
                    // table, and any name with none of these substrings is rejected.
                    if (modelName.contains("100") || modelName.contains("200")) {
                        displayNamesStr = CRTLID_DISPLAY_NAMES_S_MODEL;
                    } else if (modelName.contains("400") || modelName.contains("600")) {
                        displayNamesStr = CRTLID_DISPLAY_NAMES_M_MODEL;
                    } else if (modelName.contains("800")) {
                        displayNamesStr = CRTLID_DISPLAY_NAMES_H_MODEL;
                    } else {
                        throw new WBEMException("Invalid model : " + modelName);
                    }

                    // Filled in a fresh map and only then published through the volatile field, so
                    // unlocked readers see either the empty map or a complete one.
                    ret = new HashMap<String, Short>();
                    for (int i = 0; i < displayNamesStr.length; i++) {
                        for (int j = 0; j < displayNamesStr[i].length; j++) {
                            ret.put(displayNamesStr[i][j], new Short((short) i));
                        }
                    }
                }

                mCtrlIDDisplayNamesHash = ret;
            }
        }

        return ret;
    }

    /**
     * Same lookup with no port-number filter.
     */
    public static void getFCPorts(RMIObjectCache rmiObj, IteratorCallback<FCPort> callback, boolean isObjectPath,
            boolean hasProperties, String fcPortWWN, String expSysName) throws WBEMException {
        getFCPorts(rmiObj, callback, isObjectPath, hasProperties, fcPortWWN, expSysName, null);
    }

    /**
     * Sends matching ports to callback, from the cache when this device has one. If expSysName
     * does not start with this device's storage system name, done is called and nothing is
     * returned. The control ID is parsed from the part of expSysName after the last separator. A
     * non-numeric part throws NumberFormatException, which is rethrown as CIM_ERR_FAILED.
     */
    public static void getFCPorts(RMIObjectCache rmiObj, IteratorCallback<FCPort> callback, boolean isObjectPath,
            boolean hasProperties, String fcPortWWN, String expSysName, Short expSPort) throws WBEMException {
        try {
            RMIObjectMapping rmiMap = rmiObj.getSMISMappingContainer();
            if ((expSysName != null) && !expSysName.startsWith(rmiMap.getStorageSystemName())) {
                // Not ours don't bother continuing
                callback.done();
            } else {
                HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
                final Class<FCPort[]> clz = FCPort[].class;
                if (cache.isCached(clz)) {
                    // Cache exists
                    /*
                     * Optimize useful cases, make sure to change the
                     * ModifyFCPortCache & delete when changing these cases
                     */
                    FCPort[] ports = null;
                    String key = null;
                    // Key precedence: WWN with system name, then WWN alone, then system name with
                    // port, then system name alone, then port alone. When a WWN is given, expSPort
                    // does not affect the key, on either of the first two branches.
                    if ((fcPortWWN != null) && (expSysName != null)) {
                        String ctrlID = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        key = CacheLib.getPortWWNString(fcPortWWN);
                        key = key + CacheLib.getPortCtrlIDString(Short.parseShort(ctrlID));
                    } else if (fcPortWWN != null) {
                        key = CacheLib.getPortWWNString(fcPortWWN);
                    } else if ((expSysName != null) && (null != expSPort)) {
                        String ctrlID = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        key = CacheLib.getPortCtrlIDString(Short.parseShort(ctrlID));
                        key = key + CacheLib.getPortString(expSPort.shortValue());
                    } else if (expSysName != null) {
                        String ctrlID = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                        key = CacheLib.getPortCtrlIDString(Short.parseShort(ctrlID));
                    } else if (expSPort != null) {
                        key = CacheLib.getPortString(expSPort);
                    }

                    ports = cache.getCachedObject(key, clz);
                    if (ports != null) {
                        // Returns every port filed under the key, for example all ports of one
                        // controller when only a system name was given.
                        callback.returnItems(ports);
                    } else {
                        providerLogger.log(java.util.logging.Level.WARNING,
                                "Did not find any FCPorts with key {0}, in {1}", new Object[] { key,
                                        rmiMap.getSerialNumber() });
                        callback.done();
                    }
                } else {
                    // Cache is not there, do the set
                    LogRecord record = new LogRecord(java.util.logging.Level.WARNING,
                            "FCPort is not cached on {0}, this is a performance issue");
                    record.setParameters(new Object[] { rmiMap.getSerialNumber() });
                    record.setThrown(new Exception(record.getMessage()));
                    cacheLogger.log(record);
                    // The fallback is given the same filters, so processInfoDetail applies them
                    // while building ports.
                    getUnCachedFCPorts(rmiObj, callback, isObjectPath, hasProperties, fcPortWWN, expSysName, expSPort);
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception getting FCPorts on "
                    + rmiObj.getSMISMappingContainer().getSerialNumber(), null, th);
        }
    }

    private static void getUnCachedFCPorts(RMIObjectCache rmiObj, IteratorCallback<FCPort> callback,
            boolean isObjectPath, boolean hasProperties, String fcPortWWN, String expSysName, Short expSPort)
            throws WBEMException {
        /*
         * If the expected system name does not belong to this device, the
         * input is ignored and nothing is sent to the callback.
         */
        try {
            RMIObjectMapping mapping = rmiObj.getSMISMappingContainer();
            // A null expSysName means any system.
            if ((expSysName == null) || expSysName.startsWith(mapping.getStorageSystemName())) {
                Robj_interface_RJiPortInfoDetail[] infoDetails = rmiObj.getPortInfoDetail();
                if (infoDetails.length > 0) {
                    // Read once per call and shared by every port built in this read.
                    Hashtable<Short, Byte> portKind = ProviderLibs.getPortKindHash(rmiObj);
                    String serial = mapping.getSerialNumber();
                    // Sized to the record count so that the last task to finish can tell it is
                    // last.
                    TaskProcessor task = new TaskProcessor("FCPort - " + serial, infoDetails.length);
                    for (Robj_interface_RJiPortInfoDetail infoDetail : infoDetails) {
                        WorkerThread worker = new WorkerThread(serial, callback, infoDetail, portKind, isObjectPath,
                                hasProperties, task, fcPortWWN, expSysName, expSPort);
                        task.addTask(worker);
                    }
                } else {
                    // With no records no task runs, so the callback has to be closed here.
                    callback.done();
                }
            }
        } catch (WBEMException we) {
            throw we;
        } catch (Throwable e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected exception processing FC ports on  "
                    + rmiObj.getSMISMappingContainer().getSerialNumber(), null, e);
        }
    }

    /**
     * Updates the cached ports whose IDs are in modifiedPortIDs. IDs not found
     * on the device are added to removed, ports not yet cached are added to
     * added.
     * 
     * @return copies of the ports as they were before the update
     */
    public static FCPort[] modifyFCportInCache(String serialNum, List<Short> modifiedPortIDs, List<Short> removed,
            List<Short> added) {
        // Reads every port from the device and queues one ModifyCacheThread per port on
        // ProcessTask. After processingDone, any flagged IDs that no worker claimed are passed
        // back through removed. Errors are only logged, and the copies gathered so far are still
        // returned.
        List<FCPort> ret = Collections.synchronizedList(new ArrayList<FCPort>(modifiedPortIDs.size()));
        try {
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();

            // The workers run binarySearch on this list.
            Collections.sort(modifiedPortIDs);
            CommonClassAsList<FCPort> callback = new CommonClassAsList<FCPort>();
            getUnCachedFCPorts(rmiObj, callback, false, true, null, null, null);
            // Fully read before workers are created, so the count given to Wait4ProcessTasks below
            // matches the number of workers.
            Queue<FCPort> backEndPorts = callback.getReturnValue();
            callback = null;

            Wait4ProcessTasks task = new Wait4ProcessTasks(backEndPorts.size());
            FCPort backEndPort;
            while ((backEndPort = backEndPorts.poll()) != null) {
                ModifyCacheThread worker = new ModifyCacheThread(modifiedPortIDs, backEndPort, ret, added, task, rmiObj);

                ProcessTask.addTask(worker);
            }
            // The removal check below is only meaningful once every worker has taken its ID out of
            // modifiedPortIDs.
            task.processingDone();

            if (!modifiedPortIDs.isEmpty()) {
                // Example: with flagged IDs [3, 7, 12] and a device that reports ports 3 and 12,
                // only 7 remains and is added to removed.
                removed.addAll(modifiedPortIDs);
            }
        } catch (WBEMException we) {
            cacheLogger.log(java.util.logging.Level.SEVERE, "Exception trying to get new FCPort from " + serialNum, we);
        } catch (Throwable t) {
            cacheLogger.log(java.util.logging.Level.SEVERE, "Unexpected exception modifying ports from " + serialNum, t);
        }
        cacheLogger.log(java.util.logging.Level.INFO, "Done processing {0} modified FCPorts on {1}", new Object[] {
                ret.size(), serialNum });
        return ret.toArray(new FCPort[ret.size()]);

    }

    /**
     * Builds one port from a detail record and passes it to the callback if it passes the filters.
     * It returns the callback's answer, or true when the port was filtered out or skipped, so a
     * filtered port never stops the other tasks. When expSysName is set, only the control ID is
     * matched and expSPort is ignored.
     */
    private static boolean processInfoDetail(String serialNum, IteratorCallback<FCPort> callback,
            Robj_interface_RJiPortInfoDetail mInfo, Hashtable<Short, Byte> portKindHash, boolean isObjectPath,
            boolean hasProperties, String fcPortWWN, String expSysName, short expSPort) throws WBEMException {
        boolean ret = true;

        // The port number to display name map is filled while the ports are processed
        mPortNumHash.put(serialNum + "." + mInfo.getSPort(), mInfo.getStrPortDisplayName());
        // The WWN filter is an exact string comparison against the hex string of the record's WWN
        // bytes.
        String currentPortWWN = ProviderLibs.getHexString(mInfo.getByPortWWN());
        if ((fcPortWWN == null) || (fcPortWWN.compareTo(currentPortWWN) == 0)) {
            FCPort item = new FCPort(serialNum, mInfo, portKindHash);
            try {
                // Ports that ResourceRestriction rejects are skipped. So are ports whose check
                // throws, which are only logged, and the read goes on.
                if (!ResourceRestriction.isFCPortUsable(item)) {
                    cacheLogger.log(java.util.logging.Level.FINE, "Skipping FCPort with WWN {0}", item.getPortWWN());
                    return ret;
                }
            } catch (WBEMException we) {
                cacheLogger.log(java.util.logging.Level.SEVERE, "Exception finding port, "
                        + item.getPort() + ", resource group, will be skipped", we);
                return ret;
            }

            item.dkcEmulation = ((Robj_interface_RJiPortInfoDetailEx) mInfo).getStrDkcEmulation();

            if (expSysName != null) {
                String end = ProviderLibs.getEndString(expSysName, ProviderConstants.ID_SEPERATOR_AS_CHAR);
                try {
                    // The control ID is compared with the number after the last separator in
                    // expSysName. A non-numeric value is logged and the port is skipped, with ret
                    // still true.
                    if (item.getControlID() == Short.parseShort(end)) {
                        ret = callback.returnItem(item);
                    }
                } catch (NumberFormatException nfe) {
                    providerLogger.log(java.util.logging.Level.SEVERE,
                            "Invalid expected system name: " + expSysName, nfe);
                }
            } else if ((-1) != expSPort) {
                if (expSPort == item.mPort) {
                    ret = callback.returnItem(item);
                }
            } else {
                ret = callback.returnItem(item);
            }
        }

        return ret;
    }

    /**
     * Looks up each ID with find, which reads from the cache when one exists, files every port
     * found under the same keys addPathToMap used when adding, and removes them in one call. A
     * failed lookup is logged and that ID skipped. If anything else throws before the array is
     * built, the method returns null.
     */
    public static FCPort[] removeFCPortFromCache(List<Short> removedPortIDs, String serialNum) throws WBEMException {
        FCPort ret[] = null;
        try {
            List<FCPort> removedPorts = new ArrayList<FCPort>(removedPortIDs.size());
            HashMap<String, List<FCPort>> pathMap = new HashMap<String, List<FCPort>>();
            for (Short removedPortID : removedPortIDs) {
                FCPort cached = null;
                try {
                    // ALL, so ports of every kind are removed.
                    cached = find(removedPortID.shortValue(), PortTypeRequested.ALL,
                            RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject());
                } catch (WBEMException we) {
                    cacheLogger.log(java.util.logging.Level.SEVERE, "Exception trying to get FCPort (" + removedPortID
                            + ") from " + serialNum, we);
                }
                if (cached != null) {
                    removedPorts.add(cached);
                    addPathToMap(pathMap, cached);
                }
            }
            ret = removedPorts.toArray(new FCPort[removedPorts.size()]);
            // Uses the same key set addPathToMap built when the port was added, so both must stay
            // in step.
            CacheLib.removeDataFromCache(pathMap, ret, clz, serialNum);

        } catch (Throwable t) {
            cacheLogger.log(java.util.logging.Level.SEVERE, "Unexpected exception removing ports from " + serialNum, t);
        }
        cacheLogger.log(java.util.logging.Level.INFO, "Done removing {0}  FCPorts on {1}", new Object[] {
                null == ret ? 0 : ret.length, serialNum });
        return ret;
    }

    /**
     * mPortKindHash is still null when copyFCPort runs, so the copy gets its own table with the
     * same entries. It also copies the iSCSI info rather than sharing it.
     */
    public FCPort(FCPort other) throws WBEMException {
        super(other.getSerialNumber());
        copyFCPort(other);
    }

    /**
     * Order matters. The raw fields and mPortKindHash must be set before the derived values:
     * setPortSpeed reads the user channel speed, setPortRestrictionRoleType reads mPort and the
     * table, and setPortType reads the topology. getCtrlID throws IllegalArgumentException for a
     * display name missing from the table, which aborts construction.
     */
    private FCPort(String serialNum, Robj_interface_RJiPortInfoDetail pInfo, Hashtable<Short, Byte> pPortkind)
            throws WBEMException {
        super(serialNum);
        mPort = pInfo.getSPort();
        mByDKCChannelSpeed = pInfo.getByDKCChannelSpeed();
        mByPortFibreTopology = pInfo.getByPortFibreTopology();
        mByPortKindNo = pInfo.getByPortKindNo();
        mIscsiInfo = null; // DO not set this until it is requested.
        // There is a performance hit in retrieving this data. So it should be
        // set the first time it is
        // needed.
        mByPortWWN = pInfo.getByPortWWN();
        // Same conversion processInfoDetail uses for its WWN filter.
        mPortWWN = ProviderLibs.getHexString(mByPortWWN);
        mByUserChannelSpeed = pInfo.getByUserChannelSpeed();
        mPortFibreAddress = pInfo.getSPortFibreAddress();
        mSslpr = pInfo.getSSLPR();
        mStrPortKindName = pInfo.getStrPortKindName();
        mPortSecuritySwitch = pInfo.isBPortSecuritySwitch();
        mStrPortDisplayName = pInfo.getStrPortDisplayName();

        mControlID = FCPort.getCtrlID(pInfo.getStrPortDisplayName(), serialNum);

        mPortKindHash = pPortkind;

        // The record must also implement the Ex interface, or this cast throws ClassCastException.
        dkcEmulation = ((Robj_interface_RJiPortInfoDetailEx) pInfo).getStrDkcEmulation();

        setPortSpeed();
        setPortRestrictionRoleType();
        setPortType();
    }

    /**
     * Overwrites every field with comp's values. The port kind table is cleared and refilled
     * rather than replaced. Ports built from one read share the table passed to their constructor,
     * so refilling it here changes it for all of them. comp must have element type, restriction,
     * role and type set, because each is unboxed here; a null speed is copied as null.
     */
    private void copyFCPort(FCPort comp) throws WBEMException {
        this.mByDKCChannelSpeed = comp.getByDKCChannelSpeed();
        this.mByPortFibreTopology = comp.getByPortFibreTopology();
        this.mByPortKindNo = comp.getByPortKindNo();
        this.mByUserChannelSpeed = comp.getByUserChannelSpeed();
        this.mControlID = comp.mControlID;
        this.mElementType = new UnsignedInteger16(comp.getElementType().intValue());
        this.mPort = comp.getPort();
        this.mPortFibreAddress = comp.getPortFibreAddress();
        this.mPortRestriction = new UnsignedInteger16(comp.getPortRestriction().intValue());
        this.mPortRole = new UnsignedInteger16(comp.getPortRole().intValue());
        this.mPortSecuritySwitch = comp.isPortSecuritySwitch();
        this.mPortSpeed = (null != comp.getPortSpeed()) ? new UnsignedInteger64(BigInteger.valueOf(comp.getPortSpeed().longValue())) : null;
        this.mPortType = new UnsignedInteger16(comp.getPortType().intValue());
        this.mPortWWN = comp.getPortWWN();
        this.mSslpr = comp.getSslpr();
        this.mStrPortDisplayName = comp.getStrPortDisplayName();
        this.mStrPortKindName = comp.getStrPortKindName();
        this.mByPortWWN = comp.getByPortWWN();
        this.dkcEmulation = comp.getDKCEmulation();

        if (null == this.mPortKindHash) {
            this.mPortKindHash = new Hashtable<Short, Byte>();
        } else {
            this.mPortKindHash.clear();
        }

        Set<Short> keys = comp.mPortKindHash.keySet();

        for (Short key : keys) {
            this.mPortKindHash.put(key, comp.mPortKindHash.get(key));
        }

        // A null source leaves this copy null too, so getISCSIInfo fetches the data again on first
        // use.
        if (null != comp.mIscsiInfo) {
            mIscsiInfo = new ISCSIreadPortNetworkConditions(comp.mIscsiInfo);
        } else {
            mIscsiInfo = null;
        }

    }

    /**
     * Compares every field except mPortKindHash, and delegates the serial number to the
     * superclass. mIscsiInfo takes part, so a port whose iSCSI details were loaded by getISCSIInfo
     * is unequal to one where they were not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        FCPort other = (FCPort) obj;
        if (mControlID != other.mControlID)
            return false;
        if (mPort != other.mPort)
            return false;
        if (mIscsiInfo == null) {
            if (other.mIscsiInfo != null)
                return false;
        } else if (!mIscsiInfo.equals(other.mIscsiInfo))
            return false;
        if (dkcEmulation == null) {
            if (other.dkcEmulation != null)
                return false;
        } else if (!dkcEmulation.equals(other.dkcEmulation))
            return false;
        if (mByDKCChannelSpeed != other.mByDKCChannelSpeed)
            return false;
        if (mByPortFibreTopology != other.mByPortFibreTopology)
            return false;
        if (mByPortKindNo != other.mByPortKindNo)
            return false;
        if (!Arrays.equals(mByPortWWN, other.mByPortWWN))
            return false;
        if (mPortWWN == null) {
            if (other.mPortWWN != null)
                return false;
        } else if (!mPortWWN.equals(other.mPortWWN))
            return false;
        if (mByUserChannelSpeed != other.mByUserChannelSpeed)
            return false;
        if (mElementType == null) {
            if (other.mElementType != null)
                return false;
        } else if (!mElementType.equals(other.mElementType))
            return false;
        if (mPortFibreAddress != other.mPortFibreAddress)
            return false;
        if (mPortRestriction == null) {
            if (other.mPortRestriction != null)
                return false;
        } else if (!mPortRestriction.equals(other.mPortRestriction))
            return false;
        if (mPortRole == null) {
            if (other.mPortRole != null)
                return false;
        } else if (!mPortRole.equals(other.mPortRole))
            return false;
        if (mPortSecuritySwitch != other.mPortSecuritySwitch)
            return false;
        if (mPortSpeed == null) {
            if (other.mPortSpeed != null)
                return false;
        } else if (!mPortSpeed.equals(other.mPortSpeed))
            return false;
        if (mPortType == null) {
            if (other.mPortType != null)
                return false;
        } else if (!mPortType.equals(other.mPortType))
            return false;
        if (mSslpr != other.mSslpr)
            return false;
        if (mStrPortDisplayName == null) {
            if (other.mStrPortDisplayName != null)
                return false;
        } else if (!mStrPortDisplayName.equals(other.mStrPortDisplayName))
            return false;
        if (mStrPortKindName == null) {
            if (other.mStrPortKindName != null)
                return false;
        } else if (!mStrPortKindName.equals(other.mStrPortKindName))
            return false;
        return true;
    }

    public byte getByDKCChannelSpeed() {
        return mByDKCChannelSpeed;
    }

    /**
     * Converts the DKC channel speed code, whereas mPortSpeed is derived from the user channel
     * speed code.
     */
    public UnsignedInteger64 getByDKCChannelSpeedAsUInt64() {
        return getSpeed(mByDKCChannelSpeed);
    }

    public byte getByPortFibreTopology() {
        return mByPortFibreTopology;
    }

    public byte getByPortKindNo() {
        return mByPortKindNo;
    }

    public byte[] getByPortWWN() {
        return mByPortWWN;
    }

    public byte getByUserChannelSpeed() {
        return mByUserChannelSpeed;
    }

    public short getControlID() {
        return mControlID;
    }

    public String getDKCEmulation() {
        return dkcEmulation;
    }

    public UnsignedInteger16 getElementType() {
        return mElementType;
    }

    /**
     * Topology codes 1 to 4 give fixed pairs. For example, 3 gives ["On", "Point to Point"], and
     * any other code gives ["UNKNOWN", "UNKNOWN"].
     */
    public String[] getFabricAndPort() {
        byte fibreTopology = getByPortFibreTopology();
        String fabric = "UNKNOWN";
        String connection = "UNKNOWN";
        if (fibreTopology == 1) {
            fabric = "On";
            connection = "FC-AL";
        } else if (fibreTopology == 2) {
            fabric = "Off";
            connection = "FC-AL";
        } else if (fibreTopology == 3) {
            fabric = "On";
            connection = "Point to Point";
        } else if (fibreTopology == 4) {
            fabric = "Off";
            connection = "Point to Point";
        }
        return new String[] { fabric, connection };
    }

    /**
     * Loaded lazily and only for ports of kind number 5; every other kind always gets null. The
     * volatile field and the second check under the lock let only one thread do the lookup.
     */
    public ISCSIreadPortNetworkConditions getISCSIInfo() throws WBEMException {

        // If iscsi data has not been set, then set it.
        if (null == mIscsiInfo) {
            if (5 == getByPortKindNo()) {
                synchronized (this) {
                    // Here we double check to ensure that the data has
                    // not been set by another thread while blocking.
                    if (null == mIscsiInfo) {
                        RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(getSerialNumber());
                        RMIObjectCache rmiObj = device.getRMIObject();
                        mIscsiInfo = ISCSIreadPortNetworkConditions.find(rmiObj, mPort);
                    }
                }
            }
        }
        return mIscsiInfo;
    }

    /**
     * Non-null only when setPortType gave type 1, which happens for topology code 5, and the kind
     * number is 1, 3 or 5. In that case the kind name is returned.
     */
    public String getOtherPortType() {

        String ret = null;
        if (1 == mPortType.intValue()) {

            switch (mByPortKindNo) {
            case 1:
            case 3:
            case 5:
                ret = getStrPortKindName();
                break;
            default:
                ret = null;
            }
        }

        return ret;
    }

    public short getPort() {
        return mPort;
    }

    public short getPortFibreAddress() {
        return mPortFibreAddress;
    }

    /**
     * Reads the shared port kind table, not mByPortKindNo. Returns null when this port has no
     * entry.
     */
    public Byte getPortkind() {
        return mPortKindHash.get(mPort);
    }

    /**
     * Labels the table entry for this port. For example, 3 gives "Target", and values outside 1 to
     * 8 give "UNKNOWN".
     */
    public String getPortKindAsString() {
        Byte kind = mPortKindHash.get(mPort);
        String ret;
        switch (kind) {
        case 1:
            ret = "LCP";
            break;
        case 2:
            ret = "RCP";
            break;
        case 3:
            ret = "Target";
            break;
        case 4:
            ret = "RCUTarget";
            break;
        case 5:
            ret = "Inititiator";
            break;
        case 6:
            ret = "External";
            break;
        case 7:
            ret = "HTP";
            break;
        case 8:
            ret = "FNP";
            break;
        default:
            ret = "UNKNOWN";
        }
        return ret;
    }

    public UnsignedInteger16 getPortRestriction() {
        return mPortRestriction;
    }

    public UnsignedInteger16 getPortRole() {
        return mPortRole;
    }

    public UnsignedInteger64 getPortSpeed() {
        return mPortSpeed;
    }

    /**
     * Label for the user channel speed code. Codes without a case, such as 6 or 8, give "UNKNOWN".
     * getSpeed gives the numeric value for the same codes.
     */
    public String getPortSpeedString() {
        String channelSpeed = "UNKNOWN";
        byte speed = getByUserChannelSpeed();
        switch (speed) {
        case 1:
            channelSpeed = "1 Gbps";
            break;
        case 2:
            channelSpeed = "2 Gbps";
            break;
        case 3:
            channelSpeed = "Auto";
            break;
        case 4:
            channelSpeed = "Not Fibre";
            break;
        case 5:
            channelSpeed = "4 Gbps";
            break;
        case 7:
            channelSpeed = "8 Gbps";
            break;
        case 10:
            channelSpeed = "10 Gbps";
            break;
        case 16:
            channelSpeed = "16Gbps";
            break;
        case 32:
            channelSpeed = "32Gbps";
            break;
        default:
            channelSpeed = "UNKNOWN";
        }
        return channelSpeed;
    }

    public UnsignedInteger16 getPortType() {
        return mPortType;
    }

    /**
     * Kind number 2 returns the stored hex WWN. Any other kind returns the MAC address string from
     * the iSCSI info, which only kind 5 loads, so other kinds get "UNKNOWN". For a kind-5 port,
     * the first call can therefore trigger the iSCSI lookup, including when addPathToMap files the
     * port.
     */
    public String getPortWWN() throws WBEMException {

        String ret;
        if (isRequestedType(PortTypeRequested.OPEN)) {
            ret = mPortWWN;
        } else {
            ISCSIreadPortNetworkConditions tIscsiInfo = getISCSIInfo();
            if (null != tIscsiInfo) {
                ret = tIscsiInfo.getMacAddressAsString();
            } else {
                ret = "UNKNOWN";
            }
        }

        return ret;
    }

    /**
     * Joins the characters on either side of the first '-', so "CL1-A" gives "1A". Returns null
     * when there is no dash or it is the first or last character.
     */
    public String getShortName() {
        String ret = null;
        if (null != mStrPortDisplayName) {
            int index = mStrPortDisplayName.indexOf('-');
            if ((index > 0) && (index < (mStrPortDisplayName.length() - 1))) {
                StringBuilder buf = new StringBuilder();
                buf.append(mStrPortDisplayName.charAt(index - 1));
                buf.append(mStrPortDisplayName.charAt(index + 1));
                ret = buf.toString();
            }
        }

        return ret;
    }

    /**
     * Code 3 shares the value of code 2. Code 4 gives null quietly, while unlisted codes log a
     * warning and also give null.
     */
    private UnsignedInteger64 getSpeed(byte val) {
        UnsignedInteger64 ret = null;
        switch (val) {
        case 1:
            ret = UINT64_10625;
            break;
        case 2:
            ret = UINT64_21250;
            break;
        case 3: // Auto
            ret = UINT64_21250;
            break;
        case 4: // not fibre
            ret = null;
            break;
        case 5:
            ret = UINT64_42500;
            break;
        case 7:
            ret = UINT64_85000;
            break;
        case 10:
            ret = UINT64_10Gps;
            break;
        case 16:
            ret = UINT64_16Gps;
            break;
        case 32:
            ret = UINT64_32Gps;
            break;
        default:
            providerLogger.log(java.util.logging.Level.WARNING,
                    "FCPort ({0}) on {1} has an invalid port speed: {2}", new Object[] { getPort(),
                            getSerialNumber(), val });
            ret = null;
        }
        return ret;
    }

    public short getSslpr() {
        return mSslpr;
    }

    public String getStrPortDisplayName() {
        return mStrPortDisplayName;
    }

    public String getStrPortKindName() {
        return mStrPortKindName;
    }

    /**
     * Combines the same fields equals compares, so equal ports hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((dkcEmulation == null) ? 0 : dkcEmulation.hashCode());
        result = prime * result + mByDKCChannelSpeed;
        result = prime * result + mByPortFibreTopology;
        result = prime * result + mByPortKindNo;
        result = prime * result + Arrays.hashCode(mByPortWWN);
        result = prime * result + mByUserChannelSpeed;
        result = prime * result + mControlID;
        result = prime * result + ((mElementType == null) ? 0 : mElementType.hashCode());
        result = prime * result + ((mIscsiInfo == null) ? 0 : mIscsiInfo.hashCode());
        result = prime * result + mPort;
        result = prime * result + mPortFibreAddress;
        result = prime * result + ((mPortRestriction == null) ? 0 : mPortRestriction.hashCode());
        result = prime * result + ((mPortRole == null) ? 0 : mPortRole.hashCode());
        result = prime * result + (mPortSecuritySwitch ? 1231 : 1237);
        result = prime * result + ((mPortSpeed == null) ? 0 : mPortSpeed.hashCode());
        result = prime * result + ((mPortType == null) ? 0 : mPortType.hashCode());
        result = prime * result + ((mPortWWN == null) ? 0 : mPortWWN.hashCode());
        result = prime * result + mSslpr;
        result = prime * result + ((mStrPortDisplayName == null) ? 0 : mStrPortDisplayName.hashCode());
        result = prime * result + ((mStrPortKindName == null) ? 0 : mStrPortKindName.hashCode());
        return result;
    }

    public boolean isPortSecuritySwitch() {
        return mPortSecuritySwitch;
    }

    /**
     * An unrecognised requested type logs an error and returns false.
     */
    public boolean isRequestedType(PortTypeRequested requestedType) {
        byte type = getByPortKindNo();
        boolean ret;
        switch (requestedType) {
        case iSCSI:
            ret = (5 == type);
            break;
        case OPEN:
            ret = (2 == type);
            break;
        case ALL:
            ret = true;
            break;
        default:
            providerLogger.log(java.util.logging.Level.SEVERE, "Unknown requested port type: {0}", type);
            ret = false;
            break;
        }
        return ret;
    }

    /**
     * A full field comparison through equals, used by ModifyCacheThread to decide whether the
     * cached port must be overwritten.
     */
    private boolean isSame(FCPort comp) {
        return this.equals(comp);
    }

    public void setPortFibreAddress(short portFibreAddress) {
        mPortFibreAddress = portFibreAddress;
    }

    /**
     * Derives restriction, role and element type from this port's entry in the port kind table.
     * For example, kind 3 or 4 gives the TWO, THREE and SIX constants. When the port has no entry,
     * all three stay unset, and copyFCPort cannot copy from such a port. With no table at all,
     * only the restriction is set, and role and element type stay unset.
     */
    private void setPortRestrictionRoleType() {
        if (mPortKindHash != null) {

            Byte portKind = mPortKindHash.get(mPort);

            if (null != portKind) {
                switch (portKind) {
                case 0:
                    mPortRestriction = mPortRole = ProviderConstants.UINT16_ZED;
                    mElementType = ProviderConstants.UINT16_32768;
                    break;
                case 3:
                case 4:
                    mPortRestriction = ProviderConstants.UINT16_TWO;
                    mPortRole = ProviderConstants.UINT16_THREE;
                    mElementType = ProviderConstants.UINT16_SIX;
                    break;
                case 5:
                case 6:
                    mPortRestriction = ProviderConstants.UINT16_THREE;
                    mPortRole = ProviderConstants.UINT16_TWO;
                    mElementType = ProviderConstants.UINT16_SEVEN;
                    break;
                case 9:
                    mPortRestriction = ProviderConstants.UINT16_FOUR;
                    mPortRole = ProviderConstants.UINT16_FOUR;
                    mElementType = ProviderConstants.UINT16_32769;
                    break;
                default:
                    providerLogger.log(java.util.logging.Level.WARNING, "Unrecoginzed PortKind: {0}",
                            Integer.valueOf(portKind.intValue()));
                    mPortRestriction = mPortRole = ProviderConstants.UINT16_ZED;
                    mElementType = ProviderConstants.UINT16_32768;
                }
            }
        } else {
            providerLogger.log(java.util.logging.Level.SEVERE,
                    "PortKindHash is null, defaulting portRestriction & portRole to '0'");
            mPortRestriction = ProviderConstants.UINT16_ZED;
        }
    }

    /**
     * Uses the user channel speed code, not the DKC one.
     */
    private void setPortSpeed() {
        mPortSpeed = getSpeed(mByUserChannelSpeed);
    }

    /**
     * Example: topology code 2 gives port type 11, and code 4 gives 10.
     */
    private void setPortType() {
        int portType = 0;
        switch (mByPortFibreTopology) {
        case 1: // FC-AL, ON
        case 2: // FC-AL, OFF
            portType = 11;
            break;
        case 3: // P-TO-P, ON
        case 4: // P-TO-P, OFF
            portType = 10;
            break;
        case 5:
            portType = 1; // Other
            break;
        default:
            cacheLogger.log(java.util.logging.Level.SEVERE, "FCPort ({0} has unknown ByPortFibreTopology: {1})",
                    new Object[] { getPort(), mByPortFibreTopology });
            portType = 0; // Unknown
        }
        mPortType = new UnsignedInteger16(portType);
    }

    /**
     * Reference fields that are null are left out, and the port kind table is never printed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FCPort [mPort=");
        builder.append(mPort);
        builder.append(", mControlID=");
        builder.append(mControlID);
        builder.append(", mByPortKindNo=");
        builder.append(mByPortKindNo);
        builder.append(", ");
        if (mByPortWWN != null) {
            builder.append("mByPortWWN=");
            builder.append(Arrays.toString(mByPortWWN));
            builder.append(", ");
        }
        if (mPortWWN != null) {
            builder.append("mPortWWN=");
            builder.append(mPortWWN);
            builder.append(", ");
        }
        if (mPortType != null) {
            builder.append("mPortType=");
            builder.append(mPortType);
            builder.append(", ");
        }
        builder.append("mByDKCChannelSpeed=");
        builder.append(mByDKCChannelSpeed);
        builder.append(", mByPortFibreTopology=");
        builder.append(mByPortFibreTopology);
        builder.append(", mByUserChannelSpeed=");
        builder.append(mByUserChannelSpeed);
        builder.append(", mPortFibreAddress=");
        builder.append(mPortFibreAddress);
        builder.append(", mSslpr=");
        builder.append(mSslpr);
        builder.append(", ");
        if (mStrPortKindName != null) {
            builder.append("mStrPortKindName=");
            builder.append(mStrPortKindName);
            builder.append(", ");
        }
        builder.append("mPortSecuritySwitch=");
        builder.append(mPortSecuritySwitch);
        builder.append(", ");
        if (mStrPortDisplayName != null) {
            builder.append("mStrPortDisplayName=");
            builder.append(mStrPortDisplayName);
            builder.append(", ");
        }
        if (mPortSpeed != null) {
            builder.append("mPortSpeed=");
            builder.append(mPortSpeed);
            builder.append(", ");
        }
        if (mPortRole != null) {
            builder.append("mPortRole=");
            builder.append(mPortRole);
            builder.append(", ");
        }
        if (mPortRestriction != null) {
            builder.append("mPortRestriction=");
            builder.append(mPortRestriction);
            builder.append(", ");
        }
        if (mElementType != null) {
            builder.append("mElementType=");
            builder.append(mElementType);
            builder.append(", ");
        }
        if (dkcEmulation != null) {
            builder.append("dkcEmulation=");
            builder.append(dkcEmulation);
            builder.append(", ");
        }
        if (mIscsiInfo != null) {
            builder.append("mIscsiInfo=");
            builder.append(mIscsiInfo);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Raw values copied from the detail record by the constructor.
     */
    private byte mByDKCChannelSpeed;
    private byte mByPortFibreTopology;
    private byte mByPortKindNo;
    private byte[] mByPortWWN;
    private byte mByUserChannelSpeed;
    private short mPort;
    private short mControlID;
    private String mPortWWN;
    private short mPortFibreAddress;
    private short mSslpr;
    private String mStrPortKindName;
    private boolean mPortSecuritySwitch;
    private String mStrPortDisplayName;

    // values below are calculated
    private UnsignedInteger64 mPortSpeed;
    private UnsignedInteger16 mPortRole;
    private UnsignedInteger16 mPortRestriction;
    private UnsignedInteger16 mPortType;
    private UnsignedInteger16 mElementType;
    private String dkcEmulation;
    // This is an optimization. It will not always be cached. It shall only be
    // cached for a port being used as
    // an iSCSI port, i.e. getByPortKindNo() == 5;
    private volatile ISCSIreadPortNetworkConditions mIscsiInfo;

    /**
     * Port number to kind byte. Every port built in one uncached read holds the same table
     * instance, and setPortRestrictionRoleType, getPortkind and getPortKindAsString look up mPort
     * in it.
     */
    Hashtable<Short, Byte> mPortKindHash;
}
