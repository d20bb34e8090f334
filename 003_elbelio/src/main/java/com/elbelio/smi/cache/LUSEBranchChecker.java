/*
 * Watches the all-LUSE version leaf of the BASIC configuration tree for one storage system,
 * identified by its serial number. When that leaf changes, it refreshes the cached LUSE records
 * and works out which device numbers were affected. It then reports added and removed LUSEs
 * through CacheUpdater callbacks. CacheUpdater supplies the current and previous child leaves to
 * checkVersionDetails. From there the work runs through CompareAllLUSEBranch: the cache refresh,
 * then updateDNs, then the two callbacks.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LUSEInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllLUSE;
import lanvivan.common.Robj_interface_VerLeaf;

public class LUSEBranchChecker extends AbstractVersionChecker {
    protected LUSEBranchChecker(String serialNum) {
        super(serialNum);
        // Registering under BASIC means this checker receives the BASIC child array, and slot 4 of
        // that array is what it reads.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf currentChildren[], Robj_interface_VerLeaf prevChildren[]) {
        // Both arrays must have at least five elements, and slot 4 must hold an all-LUSE leaf. A
        // failing cast or index here throws before the try block in CompareAllLUSEBranch is
        // reached.
        CompareAllLUSEBranch((Robj_interface_BASICVerAllLUSE)currentChildren[4], (Robj_interface_BASICVerAllLUSE)prevChildren[4]);   
    }

    private void CompareAllLUSEBranch(Robj_interface_BASICVerAllLUSE current, Robj_interface_BASICVerAllLUSE prior) {
        try {
            ArrayList<LUSEInfo> added = new ArrayList<LUSEInfo>();
            ArrayList<LUSEInfo> removed = new ArrayList<LUSEInfo>();
            // If both leaves are null, nothing is done. If only one is null, the || below
            // short-circuits, so the change path is taken without calling getNVer on the null
            // side.
            if (null != current || null != prior) {
                // if either is null, or if they differ we suspect a change
                if ( (null == current) || (null == prior) ||
                        (current.getNVer() != prior.getNVer())) {
                    mLogger.log(Level.INFO, "Detected change in ALL LUSE version on {0}",
                            this.getSerialNumber());
                    // The two lists start empty and are filled by this call as output parameters.
                    LUSEInfo.modifyCachedLUSE(added, removed, this.getSerialNumber());
                    // The device-number update runs before any callback, so listeners are notified
                    // only after that update has finished.
                    updateDNs(added, removed);
                    // The ADD and DELETE callbacks are sent even when the lists are empty, in
                    // which case they carry zero-length arrays.
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUSE, 
                            added.toArray(new LUSEInfo[added.size()]));
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUSE, 
                            removed.toArray(new LUSEInfo[removed.size()]));
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure, including Errors, from propagating back to
            // CacheUpdater; it is only logged.
            mLogger.log(Level.SEVERE, "Exception occurred trying modify DNs in cache.", e);
        }
    }
    /**
     * Sorts every component of the added and removed LUSEs into three device-number lists and
     * hands them over in one batch. Component 0 of each LUSE goes to the modified list. Every
     * later component goes to both the removed and the added list, for added and removed LUSEs
     * alike; only the order of the two calls differs. For example, components [a, b, c] yield a
     * modified entry for a, plus removed and added entries for b and c.
     */
    private void updateDNs(List<LUSEInfo> added, List<LUSEInfo> removed) {
        int index = 0;
        LinkedList<Short[]> addedDNs = new LinkedList<Short[]>();
        LinkedList<Short[]> modifiedDNs = new LinkedList<Short[]>();
        LinkedList<Short[]> removedDNs = new LinkedList<Short[]>();

        for (LUSEInfo luse : added) {
            Long[] componentVals = luse.getComponents();
            for (index = 0; index < componentVals.length; index++) {
                Long componentVal = componentVals[index];
                // Elements 1 and 2 of the returned array are the values passed on. A null
                // component would throw here and be caught by the caller's Throwable handler.
                short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(componentVal.toString());
                if (0 == index) {
                    LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1], CUandLDEV[2],modifiedDNs);
                } else {
                    LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1], CUandLDEV[2], removedDNs);
                    LDEVBranchChecker.addAddedDN2List(CUandLDEV[1], CUandLDEV[2], addedDNs);
                }
            }
        }

        for (LUSEInfo luse : removed) {
            Long[] componentVals = luse.getComponents();
            for (index = 0; index < componentVals.length; index++) {
                Long componentVal = componentVals[index];
                short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(componentVal.toString());
                
                if (0 == index) {
                    LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1], CUandLDEV[2],modifiedDNs);
                } else {
                    LDEVBranchChecker.addAddedDN2List(CUandLDEV[1], CUandLDEV[2], addedDNs);
                    LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1], CUandLDEV[2], removedDNs);
                }
            }
        }
        // This runs once, after both loops, so every affected number is processed in a single
        // call.
        LDEVBranchChecker.processAffectedDNs(addedDNs, modifiedDNs, removedDNs, this.getSerialNumber());

    }    
}
