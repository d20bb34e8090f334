package com.elbelio.smi.cache;

import java.util.LinkedList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_ODGDVerAllLDEV;
import lanvivan.common.Robj_interface_ODGDVerLDEVPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

/*
 * Version checker for the Retention branch. When the overall or summary version
 * changes, each CU is compared and the LDEVs of a changed CU are processed as modified.
 */

public class RetentionBranchChecker extends AbstractVersionChecker {

    /**
     * Registering under RETENTION is what routes this branch's version changes to
     * checkVersionDetails, so every instance is live as soon as it is constructed.
     */
    protected RetentionBranchChecker(String aSerialNum){
    super(aSerialNum);
         
         CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RETENTION, this);
    }
    @Override
    public void checkVersionDetails(final Robj_interface_VerLeaf[] currentChildren, final Robj_interface_VerLeaf[] prevChildren) {
        // Only the first child of each array is compared. Both are cast to the all-LDEV version
        // type, so a child of any other type throws ClassCastException here.
        compareAllRetentionBranch((Robj_interface_ODGDVerAllLDEV) currentChildren[0], 
                (Robj_interface_ODGDVerAllLDEV) prevChildren[0]);
        
    }
    
    /**
     * Compare the Children First and if There is any Change Found Drill down to next Level..
     * @param aCurrentChildren
     * @param aPriorChildren 
     */
    private void compareAllRetentionBranch(
            final Robj_interface_ODGDVerAllLDEV aCurrentChildren,
            final Robj_interface_ODGDVerAllLDEV aPriorChildren) {
         // The drill-down runs only when the summary or the overall version differs. If both
         // match, no CU is examined.
         if ((aCurrentChildren.getNSummaryVer() != aPriorChildren.getNSummaryVer())
                || (aCurrentChildren.getNVer() != aPriorChildren.getNVer())) {
             mLogger.info("Change detected in RETENTION version");
            final Robj_interface_ODGDVerLDEVPerCU[] currentPerCU =
                    (Robj_interface_ODGDVerLDEVPerCU[])aCurrentChildren.getObjChildren();
            final Robj_interface_ODGDVerLDEVPerCU[] priorPerCU =
                    (Robj_interface_ODGDVerLDEVPerCU[])aPriorChildren.getObjChildren();
            // The prior array is read at the same index as the current one, so it must hold at
            // least as many CU entries.
            for(short x = 0; x < currentPerCU.length; x++)
                compareLDEVPerCU(x,currentPerCU[x], priorPerCU[x]);
         }
    }
        
    /*
    * This is similar to handling in LDEV Version check as we do not have 
    * check on per LDEV basis.
    */   

    private void compareLDEVPerCU(short cuIndex,Robj_interface_ODGDVerLDEVPerCU aCurrentChild, 
            Robj_interface_ODGDVerLDEVPerCU aPriorChild)
    {
        // Any Throwable is logged here rather than propagated, so a failure in one CU does not
        // stop the loop over the remaining CUs.
        try {
            final LinkedList<Short[]> modifiedDNs = new LinkedList<>();
            // If either side is null, the CU is skipped with a warning and nothing is marked
            // modified.
            if (aCurrentChild != null && aPriorChild != null) {
                if (aCurrentChild.getNVer() != aPriorChild.getNVer()) {
                    mLogger.info("Detected change in CU - "+cuIndex);
                    // Only the CU index is recorded, with -1 in the LDEV position, because the
                    // change is known per CU and not per LDEV.
                    LDEVBranchChecker.addModifiedDN2List(cuIndex, (short) -1,
                           modifiedDNs);
                    
                    LDEVBranchChecker.processAffectedDNs(null, modifiedDNs, null, getSerialNumber());
                }
            } else {
                mLogger.warning("Retention check found null chiled.\nCurrent: "+
                        aCurrentChild+"Prior: "+ aPriorChild);
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Error getting modified LDEVs from device: " + t.toString(), t);
        }
    }
}
