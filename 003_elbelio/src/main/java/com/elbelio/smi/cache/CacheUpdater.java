/*
 * Keeps one polling daemon thread per storage device serial number. The thread tracks that
 * device's configuration version numbers and sends changes on to registered listeners.
 * Construction registers the updater in a static map and reads a baseline of summary versions and
 * branch details through the device's RMI object. run then loops: at each configured interval it
 * rereads the versions and, for each key whose number changed, passes the new and previous branch
 * children to the version checkers registered for that key. Notifiers subscribe per callback type
 * and device; registrations made before a device's updater exists are held and replayed at the end
 * of its initialization. doCallback queues one task per changed element on ProcessTask, and each
 * task calls the notifiers while the shared running flag holds.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_VerBranch;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.SANRmiException;

/**
 * Each instance belongs to one serial number and owns its own version maps and callback lists. The
 * running and updating flags are static, so they are shared by all instances, and stopping the
 * updaters stops every device's polling loop at once.
 */
public class CacheUpdater extends Thread
{
    /******************************************************************
     * This enumeration represents values that can be passed for 
     * callback identifiers. 
     * 
     ******************************************************************/
 
    public enum CallBackType
    {
        RESOURCEGRP(207),
        LDEV(0),
        PG(1),
        PORT(2),
        LUPATH(3),
        LUSE(4),
        CHA(5),
        LICENSE(6),
        POOL(7),
        THINPOOL(8),
        CACHE(10),
        NICKNAME(11),
        DKAINFO(12),
        MPPCB(13),
        REMOTE_COPY(14),
        REMOTE_COPY_J(15),
        PORTHOSTGROUP(100),
        VDEV(101),
        ECAG(103),
        SNAPSHOT(104),
        LDEVNICKNAME(105),
        POOLNICKNAME(106),
        CACHEINFODATA(200),
        DCRINFO(201),
        PDEVINFO(202),
        PDEVINFOENTRY(203),
        PGNUMBER(204),
        PRMCLASS(205),
        LDEVCAPA(206),
        FCSP(208),
        VIRTUALID(209);
        private int mVal;
        
        CallBackType(int val)
        {
            this.mVal = val;
        }
        public int getValue() { return mVal; }
    };
    
    public enum ConfVerID
    {
        /**
         * Each value is the version id passed to getNVer and getConfVerDetail. Declaration order
         * matters because getVersionInfo walks values() in this order. RESOURCEGRP is declared
         * first, so it is always seen before any key that could trigger the extra RESOURCEGRP
         * check.
         */
        RESOURCEGRP(100794369),
        BASIC(100728833),
        THIN_PROVISION(100728834),
        POOL(100728835),
        RETENTION(100728836),
        LOCAL_COPY(100728837),
        MIGRATION(100728838),
        REMOTE_COPY(100728839),
        REMOTE_COPY_J(100728840),
        PAV(100728841),
        NICKNAME(100728843),
        CACHE(100728842),
        VIRTUALID(100794625),
        FCSP(117440513),
        HIGHAVAILABILITY(134283777);
        
        private int mVal;
        
        ConfVerID(int val)
        {
            this.mVal = val;
        }
        public int getValue() { return mVal; }
    }

    /******************************************************************
     * This inner class is used to hold information about what callbacks 
     * need to be done on a {@link CacheUpdateNotifier} for a device, but 
     * the provider can not find the devices updating thread.
     * 
     ******************************************************************/
    private static class UpdateCallbackHolder
    {
        /**
         * The pending callback type and notifier, replayed through registerUpdateCallback by
         * doDelayedRegisterUpdateCallback once the device's updater finishes initializing.
         */
        final CallBackType pCBT;
        final CacheUpdateNotifier p2BeCalled;
        protected UpdateCallbackHolder(CallBackType pCBT, CacheUpdateNotifier p2BeCalled)
        {
            super();
            this.pCBT = pCBT;
            this.p2BeCalled = p2BeCalled;
        }
        protected CacheUpdateNotifier getP2BeCalled()
        {
            return p2BeCalled;
        }
        protected CallBackType getpCBT()
        {
            return pCBT;
        }
        
    }
    /******************************************************************
     * This inner class is used to perform {@link CacheUpdateNotifier} call backs
     * on different threads
     * 
     ******************************************************************/
    private static class NotifyThread<T extends Serializable> implements Task
    {
        /**
         * Captured when the task is queued, so doTask delivers exactly one element with this
         * update type, callback type and updater.
         */
        private final CacheUpdateType mUpdateType;
        private final CallBackType mCallBackType;
        private final T mChanged;
        private final CacheUpdater mUpdater;
        private NotifyThread(CacheUpdater updater, CacheUpdateType pUpdateType, CallBackType pCallBackType, T pChanged)
        {
            this.mUpdateType = pUpdateType;
            this.mCallBackType = pCallBackType;
            this.mChanged = pChanged;
            this.mUpdater = updater;
        }
        @Override
        public void doTask()
        {
            // The static doCallback reads the updater's notifier list when the task actually runs,
            // so notifiers registered or removed after queuing are taken into account.
            CacheUpdater.doCallback(mUpdater, mUpdateType, mCallBackType, mChanged);

        }
        
    };
    
    /**
     * Registry keyed by serial number. The constructor adds to it and run's finally block removes
     * from it. getDeviceUpdaters treats a null serial as meaning all entries.
     */
    private static final Map<String, CacheUpdater> updaters = new HashMap<String, CacheUpdater>();
    /**
     * Registrations waiting for an updater, keyed by serial number, with entries made for all
     * devices stored under the null key. Access is guarded by synchronizing on this map. Entries
     * under null are read but never removed, so every device initialized later picks them up.
     */
    private static final HashMap<String,List<UpdateCallbackHolder>> updateCallbackHolder = new HashMap<String,List<UpdateCallbackHolder>>();
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    /**
     * Set true by run and cleared by stopUpdaterThread, or by isRunning once the cache manager
     * service reports shutdown. It is read by the polling loop and before each notifier call.
     */
    private static boolean mRunning = false;
    /**
     * True while getVersionInfo is polling a device; cleared in that method's finally block.
     */
    private static boolean updating = false;
    
    /**
     * Last summary version number seen per key. initialize fills every key, which getVersionInfo
     * relies on when it unboxes previousVer.
     */
    private final EnumMap<ConfVerID, Integer> masterVers;
    /**
     * Last branch detail stored per key. Its children are passed to checkers as the previous
     * state.
     */
    private final EnumMap<ConfVerID, Robj_interface_VerBranch> verDetails;
    /**
     * Checkers per key, filled by registerVersionChecker and walked by checkVersionDetail.
     */
    private final EnumMap<ConfVerID, List<VersionCheckerIF>> versionCheckCallbacks;
    /**
     * Notifiers per callback type. Each list is created on first use by getUpdateCallbackList.
     */
    private final EnumMap<CallBackType, ArrayList<CacheUpdateNotifier>> mUpdateCallbackList;
    
    private final String deviceSerialNum;
    /**
     * When true, the next poll reruns initialize instead of comparing against the stored versions.
     */
    private boolean firstCall; 
    
    /**
     * The instance is put in updaters before initialize runs. This lets lookups by this serial
     * number during initialize, including the replay in doDelayedRegisterUpdateCallback, already
     * find it. A WBEMException from initialize propagates out of the constructor.
     */
    protected CacheUpdater(String serialNumber) throws WBEMException
    {
        super("Hitachi_Cache_Update_thread for " + serialNumber);
        // Daemon, so this polling thread does not keep the JVM alive on its own.
        this.setDaemon(true);
        this.deviceSerialNum = serialNumber;
      
        this.masterVers = new EnumMap<ConfVerID, Integer>(ConfVerID.class);
        this.verDetails = new EnumMap<ConfVerID, Robj_interface_VerBranch>(ConfVerID.class);
        this.versionCheckCallbacks = new EnumMap<ConfVerID, List<VersionCheckerIF>>(ConfVerID.class);
        this.mUpdateCallbackList = new EnumMap<CallBackType, ArrayList<CacheUpdateNotifier>>(CallBackType.class);
        // With firstCall false, the first poll compares against the baseline that initialize is
        // about to record instead of initializing a second time.
        setFirstCall(false);
        updaters.put(serialNumber, this);
        initialize();
    }

    /**
     * Calls each notifier registered for the callback type, using the method that matches the
     * update type. isRunning is rechecked before every notifier, so delivery stops partway through
     * the list once shutdown begins. A throw from one notifier is logged and the loop moves on to
     * the next. A null notifier or null element is skipped, and an unknown type has no list, so
     * nothing is called.
     */
    public static <T extends Serializable> void doCallback(CacheUpdater updater, CacheUpdateType pUpdateType, CallBackType pCallBackType, T changed)
    {
        ArrayList<CacheUpdateNotifier> updateList = updater.mUpdateCallbackList.get(pCallBackType);
        for (int i = 0; updateList != null && i < updateList.size() && isRunning(); i++)
        {
            try
            {
                CacheUpdateNotifier notifier = updateList.get(i);
                if ((notifier != null) && (changed != null))
                {
                    switch (pUpdateType)
                    {
                        case ADD:
                            notifier.cacheItemAdded(changed);
                            break;
                        case DELETE:
                            notifier.cacheItemDeleted(changed);
                            break;
                        case MODIFY:
                            notifier.cacheItemModified(changed);
                            break;
                        default:
                            mLogger.log(Level.WARNING,"Unrecognized CacheUpdateType, {0}, on {1}", new Object[]{pUpdateType.toString(), updater.deviceSerialNum});
                            break;
                    }
                }
            } catch (Throwable t)
            {
                mLogger.log(Level.SEVERE, "Exception while performing cache update callback on " + updater.deviceSerialNum, t);
            }
        }
    }
    /**
     * Looks up the updater, then queues one NotifyThread per element on ProcessTask, so each
     * element is delivered by a separate task. The lookup comes first: an unknown serial throws
     * NullPointerException even when the array is null or empty, while a known serial with no
     * elements queues nothing.
     */
    public static <T extends Serializable> void doCallback(String serialNum, CacheUpdateType pUpdateType, CallBackType pCallBackType, T[] elements)
    {
        CacheUpdater updater = updaters.get(serialNum);
        if (null == updater)
        {
            throw new NullPointerException("No cache updater with serial number "+serialNum);
        }
        if ((elements != null) && (elements.length > 0))
        {
            for (T element : elements)
            {
                NotifyThread<T> worker = new NotifyThread<T>(updater, pUpdateType, pCallBackType, element);
                ProcessTask.addTask(worker);
            }
        }
    }
    
    /**
     * A null serial returns the live values view of the static map rather than a copy. An unknown
     * serial is logged and yields an empty list, which registerUpdateCallback takes as the signal
     * to hold the registration for later.
     */
    private static Collection<CacheUpdater> getDeviceUpdaters(String pDevSerial)
    {
        Collection<CacheUpdater> notifiers;
        if (null == pDevSerial)
        {
            //Caller wants to alert all we know about.
            notifiers = updaters.values();
        }
        else
        {
            CacheUpdater updater = updaters.get(pDevSerial);
            if (null != updater)
            {
                notifiers = new ArrayList<CacheUpdater>();
                notifiers.add(updater);
            }
            else
            {
                mLogger.log(Level.SEVERE,"No cache updaters registered for {0}", pDevSerial);
                notifiers = new ArrayList<CacheUpdater>(0);
            }
        }
        return notifiers;
    }
    /**
     * Returns the notifier list for a type, creating it on first use. The key is checked without a
     * lock and then rechecked under the map's monitor. That way two registrations racing on a new
     * type end up sharing one list instead of one replacing the other.
     */
    private static ArrayList<CacheUpdateNotifier> getUpdateCallbackList(CacheUpdater updater, CallBackType pCBT)
    {
        ArrayList<CacheUpdateNotifier> list = null;

        if (!updater.mUpdateCallbackList.containsKey(pCBT))
        {
            synchronized (updater.mUpdateCallbackList)
            {
                if (!updater.mUpdateCallbackList.containsKey(pCBT))
                {
                    //Has to be in this collection, no matter what.
                    list = new ArrayList<CacheUpdateNotifier>();
                    //Just add to collection, guaranteed there won't be an existing key
                    updater.mUpdateCallbackList.put(pCBT, list);
                }
                else
                {
                    list = updater.mUpdateCallbackList.get(pCBT);
                }
            }
        }
        else
        {
            list = updater.mUpdateCallbackList.get(pCBT);
        }
        return list;
    }
    /**
     * The flag latches off: once shutdown is reported, mRunning stays false until
     * setRunning(true), which run calls when a thread starts.
     */
    public synchronized static boolean isRunning()
    {
        if (mRunning && HitachiCacheMangerService.isShuttingDown())
        {
            // Stop once the cache manager service is shutting down
            mRunning = false;
        }
        return mRunning;
    }
    /**
     * Reports the flag that getVersionInfo sets around each poll.
     */
    public synchronized static boolean isUpating()
    {
        return updating;
    }
   
    /**
     * Adds the notifier to the type's list on every matching updater; a notifier already present
     * is not added again. When no updater matches, the lookup is repeated under the
     * updateCallbackHolder lock, the same lock replay holds, so the registration is either applied
     * directly or saved. Example: registering for serial X before X's updater exists stores the
     * type and notifier under X, and X's initialize later replays them.
     */
    public static void registerUpdateCallback(CallBackType pCBT, CacheUpdateNotifier p2BeCalled, String pDevSerial)
    {
        Collection<CacheUpdater> notifiers = getDeviceUpdaters(pDevSerial);
        if (notifiers.isEmpty())
        {
            //Check again while holding the lock on the delayed registrations.
            synchronized (updateCallbackHolder) {
            // An updater that appeared since the first lookup is used directly instead of saving a
            // delayed entry. If the result is still empty, the loop below does nothing.
            notifiers = getDeviceUpdaters(pDevSerial);
            if (notifiers.isEmpty())
            {
                //NO notifiers at all.  Save it.
                mLogger.log(Level.INFO,"Delayed update registration for device {0}, type {1}, notifier {2}", new Object[]{pDevSerial, pCBT, p2BeCalled});
                UpdateCallbackHolder temp = new UpdateCallbackHolder(pCBT, p2BeCalled);
                List<UpdateCallbackHolder> list = CacheUpdater.updateCallbackHolder.get(pDevSerial);
                if (null == list)
                {
                    list = new ArrayList<UpdateCallbackHolder>();
                    updateCallbackHolder.put(pDevSerial, list);
                }
                list.add(temp);
            } //else no longer empty, register with the updaters found.
            }
        }
        for(CacheUpdater updater : notifiers) 
        {
            if(null == updater) 
            {
                mLogger.log(Level.SEVERE,"notifiers contained a null updater: {0}", notifiers);
                continue;
            }
            ArrayList<CacheUpdateNotifier> list = getUpdateCallbackList(updater, pCBT);
            // contains uses equals, so an equal notifier is kept only once per type and device.
            if (!list.contains(p2BeCalled))
            {
                //Ensure the entry is not already there.
                list.add(p2BeCalled);
            }
        }
    }
    
    /**
     * Adds the checker under the key on each updater for its serial number, or on every updater
     * when the serial is null. There is no duplicate check here. When no updater matches,
     * getDeviceUpdaters only logs, and nothing is held for later.
     */
    public static void registerVersionChecker(ConfVerID type, VersionCheckerIF callee)
    {
        Collection<CacheUpdater> notifiers = getDeviceUpdaters(callee.getSerialNumber());
        for(CacheUpdater updater : notifiers) 
        {
            if(null == updater) 
            {
                mLogger.log(Level.SEVERE,"notifiers contains null updater {0} ", notifiers);
                continue;
            }
            if (!updater.versionCheckCallbacks.containsKey(type))
            {
                synchronized (updater.versionCheckCallbacks)
                {
                    if (!updater.versionCheckCallbacks.containsKey(type))
                    {
                        updater.versionCheckCallbacks.put(type, new ArrayList<VersionCheckerIF>());
                    }
                }
            }//else already contains it.
            List<VersionCheckerIF> list = updater.versionCheckCallbacks.get(type);

            list.add(callee);
        }
    }

    /**
     * The flag is static, so this value governs the loops and callbacks of every updater.
     */
    public synchronized static void setRunning(boolean pRunning)
    {
        CacheUpdater.mRunning = pRunning;
    }
    private synchronized static void setUpdating(boolean flag)
    {
        CacheUpdater.updating = flag;
    }
    /**
     * Only clears the flag. Each polling loop exits at its next isRunning check, which comes after
     * the current sleep finishes.
     */
    public static void stopUpdaterThread()
    {
        setRunning(false);
    }
    /**
     * list.remove takes out the first equal entry. A missing list or a missing entry is only
     * logged.
     */
    public static void unregisterUpdateCallback(CallBackType pCBT, CacheUpdateNotifier p2BeCalled, String pDevSerial)
    {
        Collection<CacheUpdater> notifiers = getDeviceUpdaters(pDevSerial);
        for(CacheUpdater updater : notifiers)
        {
            if(null == updater) 
            {
                mLogger.log(Level.SEVERE,"notifiers contained a null updater: {0}", notifiers);
                continue;
            }
            ArrayList<CacheUpdateNotifier> list = updater.mUpdateCallbackList.get(pCBT);
            if (null != list)
            {
                if (!list.remove(p2BeCalled))
                {
                    mLogger.log(Level.INFO,"unregisterUpdateCallback was called for device {0} to unregister for a {1}, but the callee, {2}, is not registered.", new Object[]{updater.deviceSerialNum, pCBT, p2BeCalled});
                }
            }
            else
            {
                mLogger.log(Level.INFO,"unregisterUpdateCallback was called to unregister for a {0}, but nothing is registered.", new Object[]{pCBT});
            }
        }
    }

    /**
     * When either version number of the new branch differs from the stored branch, this stores the
     * new branch and hands both child arrays to each checker registered for the key. For the four
     * always-checked keys, the checkers run on every call. Checkers run in sequence on the polling
     * thread, and an exception from one ends this call.
     */
    private void checkVersionDetail(ConfVerID verKey, Robj_interface_ConfVerDetailList confVerDetail)
    {
        Robj_interface_VerBranch currentDetail = confVerDetail.getConfVerDetail(verKey.getValue());
        Robj_interface_VerBranch previousDetail = verDetails.get(verKey);
        //These keys are left out of the detail request, so they are always checked.
        if (verKey == ConfVerID.CACHE || verKey == ConfVerID.RESOURCEGRP || verKey == ConfVerID.VIRTUALID
                || verKey == ConfVerID.FCSP
                || currentDetail.getNVer() != previousDetail.getNVer() || currentDetail.getNSummaryVer() != previousDetail.getNSummaryVer())
        {
            // The new branch is stored before the checkers run, so the next comparison uses it
            // even if a checker throws.
            verDetails.put(verKey, currentDetail);
            // A missing branch yields null children rather than an empty array, and checkers
            // receive them as null.
            Robj_interface_VerLeaf[] currentChildren = (currentDetail != null) ? currentDetail.getObjChildren() : null;
            Robj_interface_VerLeaf[] prevChildren = (previousDetail != null) ? previousDetail.getObjChildren() : null;

            mLogger.log(Level.INFO,"{0} version change detected on {1}", new Object[]{verKey.toString(), deviceSerialNum});
            List<VersionCheckerIF> callees = versionCheckCallbacks.get(verKey);
            if ((callees != null) && (!callees.isEmpty()))
            {
                for(VersionCheckerIF callee : callees)
                {
                    if (callee != null) 
                    {
                        mLogger.log(Level.INFO,"Begin {0} on {1}", new Object[]{callee.getClass().getSimpleName(), deviceSerialNum});
                        callee.checkVersionDetails(currentChildren, prevChildren);
                        mLogger.log(Level.INFO,"End {0} on {1}", new Object[]{callee.getClass().getSimpleName(), deviceSerialNum});
                    } 
                    else
                    {
                        mLogger.log(Level.SEVERE,"null version checker for key {0}, device {1}", new Object[]{verKey.toString(), deviceSerialNum});
                    }                
                }
            }
            else
            {
                mLogger.log(Level.SEVERE,"No version checkers registered for key {0}, device {1}", new Object[]{verKey.toString(), deviceSerialNum});
            }
        }
        // Logged whether or not a change was found.
        mLogger.log(Level.INFO,"Done with {0} version changes on {1}", new Object[]{verKey.toString(), deviceSerialNum});
    }

    /**
     * Each checker is built with the serial number and then discarded, so any lasting effect comes
     * from its own constructor. This runs after the baseline maps are filled and after this
     * updater is already in updaters.
     */
    private void CreateCacheUpdaters() 
    {
        //Creates all VersionCheckerIF objects; their checkVersionDetails methods are called
        //when there is a change in the version data.
        new LDEVBranchChecker(deviceSerialNum);
        new LUPathBranchChecker(deviceSerialNum);
        new PGBranchChecker(deviceSerialNum);
        new PortBranchChecker(deviceSerialNum);
        new CHABranchChecker(deviceSerialNum);
        new NicknameVersionChecker(deviceSerialNum);
        new LocalCopyBranchChecker(deviceSerialNum);
        new PoolBranchChecker(deviceSerialNum);
        new RCMPBranchChecker(deviceSerialNum);
        new LicenseBranchChecker(deviceSerialNum);
        new RetentionBranchChecker(deviceSerialNum);
        new PDEVInfoChecker(deviceSerialNum);
        new VirtualIDBranchChecker(deviceSerialNum);
        new ResourceGroupInfoVersionChecker(deviceSerialNum);
        new HURBranchChecker(deviceSerialNum);
        new AOUVolInfoVersionChecker(deviceSerialNum);
    }    
    /**
     * Replays the saved registrations for this device and for all devices into this updater. The
     * device entry is removed from the map, while the entry under null stays so later updaters
     * receive it too. Replay goes through registerUpdateCallback with this serial, which now finds
     * this updater, so nothing is saved again. The lock on updateCallbackHolder is reentrant, so
     * nested locking in that method cannot block.
     */
    private void doDelayedRegisterUpdateCallback()
    {
        synchronized (updateCallbackHolder)
        {
            //Hold the lock on the entire collection while processing the
            //registrations waiting in it.
            if (!updateCallbackHolder.isEmpty())
            {
                // Copies the held entries into a new list, so the stored lists are not iterated
                // while registering.
                LinkedList<UpdateCallbackHolder> list = new LinkedList<UpdateCallbackHolder>();
                /*
                 * Add these in; these can exist in either area.  Null means the addition was waiting on
                 * all updaters, non-NULL means it was waiting on a particular device.
                 */
                List<UpdateCallbackHolder>  tList = CacheUpdater.updateCallbackHolder.get(null);
                if (null != tList)
                {
                    list.addAll(tList);
                }
                tList = CacheUpdater.updateCallbackHolder.remove(deviceSerialNum);
                if (null != tList)
                {
                    list.addAll(tList);
                }
                mLogger.log(Level.INFO,"Delayed update registration for {0} callbacks for device {1}", new Object[]{list.size(), deviceSerialNum});
                UpdateCallbackHolder t;
                while (null != (t = list.poll()))
                {
                    registerUpdateCallback(t.getpCBT(), t.getP2BeCalled(), this.deviceSerialNum);
                }
            }
        }
    }
    /**
     * Polls first and then sleeps, so one poll happens before the first running check; an
     * interrupt only cuts the sleep short. The interval in seconds is multiplied by 1000 for
     * Thread.sleep. Example: with a 30 second interval, a change is picked up within about 30
     * seconds plus the poll time.
     */
    private void doUpdating() 
    {

        do {
            getVersionInfo();
            try
            {
                Thread.sleep(ProviderProperties.getVersionCheckIntervalSeconds() * 1000);
            }
            catch (InterruptedException ignore)
            {
            }
        } while (isRunning());
    }
    /**
     * Builds the id array for the detail request from every key except the four listed. The array
     * size assumes exactly those four are present in verKeys. With all 15 ConfVerID values passed,
     * 11 ids are filled and sent.
     */
    private Robj_interface_ConfVerDetailList getVersionDetail(RMIObjectCache rmiobj, Robj_interface_ConfVerSummary ver, ConfVerID[] verKeys) throws RemoteException, SANRmiException
    {
        int[] vals = new int[verKeys.length-4];
        int index = 0;
        
        // Leave out the Cache, Resource Group, FCSP and Virtual ID keys
        for(ConfVerID verKey : verKeys){
            if (!(verKey == ConfVerID.CACHE)
                && !(verKey == ConfVerID.RESOURCEGRP)
                && !(verKey == ConfVerID.FCSP) 
                && !(verKey == ConfVerID.VIRTUALID)) {
                vals[index++] = verKey.getValue();
            }
        }

        // Return the details for the requested versions
        return rmiobj.getConfVerDetail(vals);
    }
    /**
     * Performs one poll: reads the summary and details, runs the iSCSI port check, then walks the
     * keys in declaration order. For each key whose number differs from masterVers, it records the
     * new number and runs checkVersionDetail. The first changed key other than RESOURCEGRP also
     * triggers a RESOURCEGRP check, unless RESOURCEGRP already changed. Example: if only POOL
     * changed, RESOURCEGRP is checked first (it always notifies) and then POOL.
     */
    private void getVersionInfo(){
        Robj_interface_ConfVerDetailList confVerDetail;
        int currentVer;
        Integer previousVer;
        ConfVerID[] verKeys;
        
        if (isRunning())
        {//Only use the RMI object if things are still running.
            try
            {
                if (isFirstCall())
                {
                    initialize();
                }
                else
                {
                    // The flag is set only on this path, and the finally block clears it on both
                    // paths.
                    setUpdating(true);
                    RMIObjectMapping mappingObj = RMIObjectMapping.getRMIObjectMapping(deviceSerialNum);
                    RMIObjectCache rmiobj = mappingObj.getRMIObject();
                    verKeys = ConfVerID.values();
            
                    // Get list of all versions
                    Robj_interface_ConfVerSummary ver = rmiobj.getConfVerSummary();
                    
                    // Get the detail list of all the versions
                    confVerDetail = getVersionDetail(rmiobj, ver, verKeys);
                    
                    mLogger.log(Level.INFO,"Checking for version updates on {0}", deviceSerialNum);
                    long begin = System.currentTimeMillis();

                    // Check for iSCSI target port changes.
                    ISCSITargetPortChecker.getISCSITargetPortChecker(deviceSerialNum).checkVersionDetails(null, null);
     
                    boolean rsgChecked = false;

                    int verKeysLength = verKeys.length;
                    for(int i = 0; i < verKeysLength; i++)
                    {
                        ConfVerID verKey = verKeys[i];
                        // compareTo unboxes previousVer and boxes currentVer; a difference in
                        // either direction counts as a change.
                        previousVer = masterVers.get(verKey);
                        currentVer = ver.getNVer(verKey.getValue());
                        if (previousVer.compareTo(currentVer) != 0)
                        {
                            //Not the same, something changed!
                            if (verKey == ConfVerID.RESOURCEGRP)
                            {
                                rsgChecked = true;
                            }
                            else if (!rsgChecked) 
                            {
                                //Check RESOURCEGRP as well, but only once.
                                checkVersionDetail(ConfVerID.RESOURCEGRP, confVerDetail);
                                rsgChecked = true;
                            }
                            
                            //Update with the new number
                            masterVers.put(verKey, new Integer(currentVer));
                            try
                            {
                                checkVersionDetail(verKey, confVerDetail);
                            } 
                            catch (Throwable t)
                            {
                                mLogger.log(Level.SEVERE, "Unexpected exception checking " + verKey.toString() + ": " + t + " on " + deviceSerialNum, t);
                                ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning, ProviderStatusUtils.ProviderStatusDetailCode.UNEXPECTED);
                            }
                        }
                    }
                    long end = System.currentTimeMillis();
                    // The elapsed milliseconds are split for the log; for example, 2345 ms logs as
                    // "2 seconds, 345 millis".
                    mLogger.info("Done checking for version updates on " + deviceSerialNum 
                                 + ", time elapsed: " + ((end - begin)/1000) 
                                 + " seconds, " + ((end - begin)%1000) + " millis");
                    // Ready is set after a pass over all keys completes without an exception
                    // reaching the outer catch.
                    ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Ready, ProviderStatusUtils.ProviderStatusDetailCode.NONE);
                }
            } 
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE, "Unexpected exception getting version data on " + deviceSerialNum, t);
                // A failure outside the per-key catch, such as an RMI error, ends this poll with a
                // TIMEOUT warning. Keys not yet reached keep their old numbers in masterVers, so
                // the next poll sees them as changed again.
                ProviderStatusUtils.setProviderStatus(ProviderStatusUtils.ProviderStatus.Warning, ProviderStatusUtils.ProviderStatusDetailCode.TIMEOUT);
            } 
            finally
            {
                setUpdating(false);
            }
        }
    }
    /**
     * Records the baseline: it forces UX info into the cache with refreshUx(0), stores every key's
     * summary number and branch detail, then creates the checkers and replays held registrations.
     * Any failure becomes a WBEMException with CIM_ERR_FAILED, using the SANRmiException's English
     * message when that is the cause, and the later steps do not run.
     */
    private void initialize() throws WBEMException 
    {
        try {
            mLogger.log(Level.INFO, "Getting version info for first time for {0}", deviceSerialNum);
            RMIObjectMapping mappingObj = RMIObjectMapping.getRMIObjectMapping(deviceSerialNum);
            RMIObjectCache rmiobj = mappingObj.getRMIObject();

            // Force UX level info to be cached
            rmiobj.refreshUx(0);

            // Get list of all versions
            Robj_interface_ConfVerSummary ver = rmiobj.getConfVerSummary();
            ConfVerID[] verKeys = ConfVerID.values();
    
            // Get the detail list of all the versions
            Robj_interface_ConfVerDetailList confVerDetail = getVersionDetail(rmiobj, ver, verKeys);
    
            int verKeysLength = verKeys.length;
            for(int i = 0; i < verKeysLength; i++) 
            {
                ConfVerID verKey = verKeys[i];
                masterVers.put(verKey, new Integer(ver.getNVer(verKey.getValue())));
    
                // Get the details for each version key
                Robj_interface_VerBranch curVerDetail = confVerDetail.getConfVerDetail(verKey.getValue());
                verDetails.put(verKey, curVerDetail);
            }
           
            setFirstCall(false);
            // Create the version checkers
            CreateCacheUpdaters();
            //Want this done last, and there might be delayed update registrations waiting for this to complete.
            doDelayedRegisterUpdateCallback();
        }
        catch (Throwable t)
        {
            if (t instanceof SANRmiException)
            {
                SANRmiException sre = (SANRmiException) t;
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected exception getting version data: " + sre.getErrMsgEn(), null, t);
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected exception getting version data: " + t, null, t);
        }
    }
    
    
    /**
     * Synchronized on the same monitor as setFirstCall, so the polling thread sees the value
     * another thread last wrote.
     */
    private final synchronized boolean isFirstCall()
    {
        return firstCall;
    }
    
    /**
     * Sets the shared running flag, dumps cache data if the DUMPCACHE system property has any
     * value, and polls until stopped. On any exit, this updater is dropped from updaters. The
     * checker and detail maps are cleared only when doUpdating returns normally.
     */
    @Override
    public void run()
    {
        CacheUpdater.setRunning(true);
        if(null != System.getProperty("DUMPCACHE"))
        {
            CacheLib.printCacheData();
        }
        try {
            doUpdating();

            versionCheckCallbacks.clear();
            verDetails.clear();
        } catch (Throwable t)
        {
            mLogger.log(Level.SEVERE, "Unexpected exception in cache updating thread on " + deviceSerialNum, t);
        } finally
        {
            mLogger.log(Level.INFO,"Cache updating thread is exiting for {0}", deviceSerialNum);
            updaters.remove(deviceSerialNum);
        }
    }
    
    private final synchronized void setFirstCall(boolean firstCall)
    {
        this.firstCall = firstCall;
    }
    
}
