/*
 * Watches the all-PG leaf at slot 1 of the BASIC version tree for one storage system. When its
 * version or summary version changes, it refreshes the cached PDEVInfo object and its entries,
 * then notifies listeners. It registers under the same BASIC id as the LUSE checker, each reading
 * a different slot. The entry callbacks are sent as DELETE, ADD, MODIFY.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.PDEVInfo;
import com.elbelio.smi.common.PDEVInfoEntry;

import java.util.LinkedList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_VerLeaf;

public class PDEVInfoChecker extends AbstractVersionChecker {
    protected PDEVInfoChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Slot 1 must exist and hold an all-PG leaf in both arrays. Both leaves are dereferenced
        // without a null check.
        comparePDEVInfoEntryBranch((Robj_interface_BASICVerAllPG)currentChildren[1], (Robj_interface_BASICVerAllPG)prevChildren[1]);
    }

    private void comparePDEVInfoEntryBranch(Robj_interface_BASICVerAllPG current,
                    Robj_interface_BASICVerAllPG prior) {
       if (current.getNVer() != prior.getNVer() ||
               current.getNSummaryVer() != prior.getNSummaryVer() ) {
           mLogger.info("Detected change in PDEVInfoEntry");
           updatePDEVInfo();
       }
    }
    
    
    private void updatePDEVInfo() {
        try {
            // A MODIFY callback for the PDEVInfo itself is sent only when this call returns a
            // non-null object.
            PDEVInfo updated = PDEVInfo.modifyCachedPDEVInfoClass(this.getSerialNumber());
            if (null != updated) {
                CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, 
                        CacheUpdater.CallBackType.PDEVINFO, new PDEVInfo[]{updated});

            }
            LinkedList<PDEVInfoEntry> added = new LinkedList<PDEVInfoEntry>();
            LinkedList<PDEVInfoEntry> modified = new LinkedList<PDEVInfoEntry>();
            LinkedList<PDEVInfoEntry> removed = new LinkedList<PDEVInfoEntry>();
            // The argument order here is added, modified, removed, which differs from the nickname
            // classes.
            PDEVInfoEntry.updateCachedEntries(added, modified, removed, this.getSerialNumber());
            mLogger.log(Level.INFO, "PDEVInfoEntry Modified: {0}, Added: {1}, Removed: {2}", 
                            new Object[] {modified.size(), added.size(), removed.size() });
            // These three callbacks are always sent, as zero-length arrays when nothing changed.
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, 
                    CacheUpdater.CallBackType.PDEVINFOENTRY, removed.toArray(new PDEVInfoEntry[removed.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, 
                    CacheUpdater.CallBackType.PDEVINFOENTRY, added.toArray(new PDEVInfoEntry[added.size()]));
            CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, 
                    CacheUpdater.CallBackType.PDEVINFOENTRY, modified.toArray(new PDEVInfoEntry[modified.size()]));
        } catch (Throwable we) {
            // Any failure, including one in the PDEVInfo step, lands here. A failure in that step
            // skips the entry update entirely.
            mLogger.log(Level.SEVERE, "Excpetion occurred trying to update PDEVInfo: " + we, we);
        }
    }
}
