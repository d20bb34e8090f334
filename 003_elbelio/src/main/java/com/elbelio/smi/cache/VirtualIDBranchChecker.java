/*
 * Keeps the cached virtual LDEV data for one device serial number in step with the backend. It
 * registers as the VIRTUALID version checker and also listens for LDEV additions, and both paths
 * run the same full comparison. Entries found removed, added and modified are then passed to the
 * VIRTUALID callbacks in that order. The version leaves given to checkVersionDetails are not read,
 * so changes are found by the comparison itself.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.VirtualLDEV;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

public class VirtualIDBranchChecker extends AbstractVersionChecker {
    /**
     * Re-runs the virtual data check when an LDEV is added to the cache; deletions and
     * modifications are left to the regular version check.
     */
    private class LDEVUpdateListener implements CacheUpdateNotifier {
        
        /**
         * Prevents overlapping runs: an LDEV addition that arrives while a check is already
         * running is dropped, not queued.
         */
        final AtomicBoolean checking = new AtomicBoolean(false);
        
        @Override
        public <T extends Serializable> void cacheItemAdded(T pObj) {
            if(checking.compareAndSet(false, true)) {
                mLogger.info("LDEV added, forcing update of Virtual data");
                // Null arguments work because checkVersionDetails ignores both arrays.
                checkVersionDetails(null, null);
                // Reached even when the check fails, since checkVersionDetails catches every
                // Throwable itself.
                checking.set(false);
            }
        }
        @Override
        public <T extends Serializable> void cacheItemDeleted(T pObj) {
            // Version Checker will pick up any changes
        }
        @Override
        public <T extends Serializable> void cacheItemModified(T pObj) {
            // Version Checker will pick up any changes
        }
    }
    protected VirtualIDBranchChecker(String aSerialNumber) {
        super(aSerialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.VIRTUALID, this);
        CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LDEV, new LDEVUpdateListener(), 
                aSerialNumber);
    }
    @Override
    public void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, 
            final Robj_interface_VerLeaf[] prevChildren) {
        try {
            mLogger.info("Checking VirtualID version");
            final List<VirtualLDEV> added = new ArrayList<>();
            final List<VirtualLDEV> modified = new ArrayList<>();
            final List<VirtualLDEV> removed = new ArrayList<>();

            // Fills the three lists by comparing the cached entries with the backend for this
            // serial number.
            VirtualLDEV.compareCached2Backend(added, modified, removed, getSerialNumber());
            if(mLogger.isLoggable(Level.FINE))
                mLogger.log(Level.FINE,"Cache update for VirtualLDEV{0}\tAdded: {1}{0}\t" +
                        "Removed: {2}{0}\tModified: {3}", 
                new Object[]{System.lineSeparator(), added.toString(), removed.toString(), 
                    modified.toString()});
            else
                mLogger.log(Level.INFO,"Cache update for VirtualLDEV, Added: {0}, " +
                        "Modified: {1}, Removed: {2}",
                new Object[]{added.size(), modified.size(), removed.size()});
            
            // Deletions go out first, then additions, then modifications, each as one array per
            // callback type.
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.VIRTUALID, removed.toArray(new VirtualLDEV[removed.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.VIRTUALID, added.toArray(new VirtualLDEV[added.size()]));
            CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, 
                    CacheUpdater.CallBackType.VIRTUALID, modified.toArray(new VirtualLDEV[modified.size()]));
        } catch (Throwable cce) {
            // Any failure, including an Error, is logged here and not rethrown to the caller.
            mLogger.log(Level.SEVERE, "Unexpected exception updating VirtualID cache: " +
                    cce, cce);
        }

    }
    
}
