/*
 * Runs one shared checker that asks ISCSITargetPort.update to sort the iSCSI target ports for its
 * serial number into added, modified and removed lists. Each non-empty list is sent to
 * CacheUpdater as a PORTHOSTGROUP callback. At construction the checker registers for PHGI
 * resource group updates, and RSGUpdated starts a check whenever such an update adds or removes
 * anything. A static flag lets only one check run at a time.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Checks the iSCSI target ports for changes and notifies the cache listeners.
 */
public class ISCSITargetPortChecker extends AbstractVersionChecker implements  ResourceGroupInfoVersionChecker.RSGUpdateCallback{

    /**
     * Volatile, so the first unlocked read in checkVersionDetails can skip the lock when a check
     * is already running.
     */
    static volatile boolean isCheckRunning = false;
    static volatile ISCSITargetPortChecker singleton = null;

    /**
     * Retrieve the shared instance of the ISCSITargetPortChecker
     * @param serialNum must not be null
     * @return the shared ISCSITargetPortChecker
     */
    protected static ISCSITargetPortChecker getISCSITargetPortChecker(String serialNum){
        // Double-checked creation under the class lock. The first caller's serial number is kept:
        // a call with "A" creates the checker for "A", and a later call with "B" still returns
        // that same checker.
        ISCSITargetPortChecker ret = singleton;
        if(null == ret){
            synchronized(ISCSITargetPortChecker.class){
                ret = singleton;
                if(null == ret){
                    ret = new ISCSITargetPortChecker(serialNum);
                    singleton = ret;
                }
            }
        }
        return ret;
    }

    /**
     * Create a new instance of a ISCSITargetPortChecker
     *
     * @param serialNum the serial number associated with this task
     */
    private ISCSITargetPortChecker(String serialNum) {
        super (serialNum);
        // Registration happens once, because the constructor runs only through the single creation
        // path above.
        ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PHGI, this);
    }

    @Override
    public void checkVersionDetails (Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // The child arrays are never read, which is why RSGUpdated can pass null for both.
        boolean checkIsRunning = isCheckRunning;
        if(!checkIsRunning){
            synchronized(this) {
                checkIsRunning = isCheckRunning;
                if(checkIsRunning)
                    return;

                // The flag is tested again and set inside the lock, so two callers that both read
                // false cannot both start a run.
                isCheckRunning = checkIsRunning = true;
            }

            try {
                mLogger.log(Level.INFO, "{0} starting", this.getClass().getName());

                List<ISCSITargetPort> added = new ArrayList<ISCSITargetPort>();
                List<ISCSITargetPort> modified = new ArrayList<ISCSITargetPort>();
                List<ISCSITargetPort> removed = new ArrayList<ISCSITargetPort>();
                ISCSITargetPort.update(getSerialNumber(), added, modified, removed);
                mLogger.log(Level.INFO, "ISCSITargetPort added: {0}, modified {1}, removed {2}", new Object[]{added.size(),modified.size(),removed.size()});

                // Callbacks go in the order modify, add, delete, and an empty list sends no
                // callback.
                if(!modified.isEmpty())
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PORTHOSTGROUP, modified.toArray( new ISCSITargetPort[ modified.size() ] ));
                if(!added.isEmpty())
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP, added.toArray( new ISCSITargetPort[ added.size() ] ));
                if(!removed.isEmpty())
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP, removed.toArray( new ISCSITargetPort[ removed.size() ] ));

            }catch(Throwable t){
                // Catching Throwable lets the finally block run and log, rather than the error
                // leaving the method.
                mLogger.log(Level.SEVERE, "Error updating ISCSIPort!", t);
            }finally{
                synchronized(this){
                    // Cleared in finally, so a failed run does not block later checks.
                    isCheckRunning = false;
                }
                mLogger.log(Level.INFO, "{0} exiting", this.getClass().getName());
            }
        }
    }

    @Override
    public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements, TreeSet<String> removedElements){
        // Both sets must be non-null. A check starts only when at least one of them has elements.
        if(!addedElements.isEmpty() || !removedElements.isEmpty()){
            checkVersionDetails (null, null);
        }
    }

}
