/*
 * Keeps the cached ThinPool objects in step with the POOL version tree for one storage system.
 * When the all-pool leaf's version or summary version changes, it compares the per-pool children
 * by array position. Each position is sorted into an added, deleted or modified index list. The
 * lists are processed in the order deletions, additions, modifications. Each step updates the
 * ThinPool cache, sends a callback, and clears its list in a finally block.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_VerLeaf;

public class PoolBranchChecker extends AbstractVersionChecker {
    /**
     * Static, with the serial number passed explicitly, so it can be called without an instance.
     * The modify call returns the modified pools and may also fill the added and removed lists.
     * The MODIFY callback always carries the returned array, while ADD and DELETE are sent only
     * when non-empty. The finally block clears the caller's list even when an exception occurs.
     */
    protected static void processModifiedTPs(String serialNum, LinkedList<Short> modifiedTPs) {
        try {
            ArrayList<ThinPool> addedTPs = new ArrayList<ThinPool>();
            ArrayList<ThinPool> removedTPs = new ArrayList<ThinPool>();
            ThinPool[] tps = ThinPool.modifyThinPoolsInCache(modifiedTPs, addedTPs, removedTPs, serialNum);
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.THINPOOL, tps);
            if (!addedTPs.isEmpty()) {
                tps = addedTPs.toArray(new ThinPool[addedTPs.size()]);
                CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
            } 
            if (!removedTPs.isEmpty()) {
                tps = removedTPs.toArray(new ThinPool[removedTPs.size()]);
                CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
            }
        } catch (WBEMException e) {
            // Because this is used from a static method, mLogger must be reachable without an
            // instance.
            mLogger.log(Level.SEVERE, "Exception occurred trying modify thinPools in " + serialNum, e);
        }finally {
            modifiedTPs.clear();
        }
    }

    protected PoolBranchChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.POOL, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        Robj_interface_POOLVerAllPool current = (Robj_interface_POOLVerAllPool)currentChildren[0];
        Robj_interface_POOLVerAllPool prev = (Robj_interface_POOLVerAllPool) prevChildren[0];
        if (current.getNVer() != prev.getNVer() || prev.getNSummaryVer() != current.getNSummaryVer()) {
            mLogger.info("Change detected in AllPool branch");
            versionChangeChecker(current.getObjChildren(), prev.getObjChildren());
        }
    }

    /**
     * The array position is used as the pool number. This applies the same three cases as the
     * local-copy scan: created, removed, or both present with different versions.
     */
    private void ComparePoolVerPool(Robj_interface_POOLVerPool current, Robj_interface_POOLVerPool previous, short index,
            LinkedList<Short> addedTPs, LinkedList<Short> modifiedTPs, LinkedList<Short> deletedTPs) {
        if (null != current || null != previous) {
            if (null != current && null == previous) {
                mLogger.info("thinPool: " + index + ", has has been created");
                addedTPs.offer(index);
            } else if (null == current & null != previous) {
                mLogger.info("ThinPool: " + index + ", has been removed");
                deletedTPs.offer(index);
            } else if (current.getNVer() != previous.getNVer()) {
                mLogger.info("Possible change to ThinPool: " + index);
                modifiedTPs.offer(index);
            }
        }
    }

    /**
     * The list is cleared in finally whether or not the cache update succeeds, so indexes are
     * never processed twice.
     */
    private void processAddedTPs(LinkedList<Short> addedTPs) {
        try {
            mLogger.info("Adding " + addedTPs.size() + " ThinPools to cache");
            ThinPool[] tps = ThinPool.addThinPoolsToCache(addedTPs, this.getSerialNumber());
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.THINPOOL, tps);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying add ThinPools to " + this.getSerialNumber(), e);
        }finally {
            addedTPs.clear();
        }
    }

    /**
     * Each list is processed only when it is non-null and non-empty. Deletions run first, then
     * additions, then modifications.
     */
    private void processAffectedTPs(LinkedList<Short> addedTPs, LinkedList<Short> deletedTPs, LinkedList<Short> modifiedTPs) {
        if (null != deletedTPs && deletedTPs.size() > 0) {
            processDeletedTPs(deletedTPs);
        }
        if (null != addedTPs && addedTPs.size() > 0) {
            processAddedTPs(addedTPs);
        }

        if (null != modifiedTPs && modifiedTPs.size() > 0) {
            processModifiedTPs(this.getSerialNumber(), modifiedTPs);
        }
    }


    /**
     * The DELETE callback carries the objects that this removal call returns.
     */
    private void processDeletedTPs(LinkedList<Short> deletedTPs) {
        try {
            mLogger.info("Removing " + deletedTPs.size() + " ThinPools from cache");
            ThinPool[] tps = ThinPool.removeThinPoolsFromCache(deletedTPs, this.getSerialNumber());
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.THINPOOL, tps);
        } catch (WBEMException e) {
            mLogger.log(Level.SEVERE, "Exception occurred trying remove ThinPools from " + this.getSerialNumber(), e);
        }finally {
            deletedTPs.clear();
        }
    }

    /**
     * Go through all the ThinPools, use the AllPool information to determine if there is any difference
     * if so, then add the index to the appropriate LinkedList. The affected ThinPools will then be
     * processed after checking each of the indexes.
     */
    private void versionChangeChecker(Robj_interface_VerLeaf[] current, Robj_interface_VerLeaf[] previous) {
        Robj_interface_POOLVerPool[] currentPoolVer = (Robj_interface_POOLVerPool[]) current;
        Robj_interface_POOLVerPool[] previousPoolVer = (Robj_interface_POOLVerPool[]) previous;
        LinkedList<Short> modifiedTPs = new LinkedList<Short>();
        LinkedList<Short> deletedTPs = new LinkedList<Short>();
        LinkedList<Short> addedTPs = new LinkedList<Short>();
        // The previous array is indexed with the current array's length, so it must be at least as
        // long.
        for (short index = 0; index < current.length; index++) {
            ComparePoolVerPool(currentPoolVer[index],
                    previousPoolVer[index], index, addedTPs, modifiedTPs, deletedTPs);
        }

        // All comparisons finish before any cache update, so each category is handled as a single
        // batch.
        processAffectedTPs(addedTPs, deletedTPs, modifiedTPs);
    }
}
