/*
 * Watches the LOCAL_COPY version tree for one storage system. When the all-pair leaf's version or
 * summary version changes, it finds which per-CU children differ. It then fetches LDEV index
 * objects for those CUs and updates the cached pair data and snapshot data. Snapshot changes are
 * reported through callbacks in the order modified, added, removed. Control passes from
 * checkVersionDetails to versionChangeChecker, which calls getLDEVIndexArrayFromChangedCUs.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SIVerAllPair;
import lanvivan.common.Robj_interface_SIVerPairPerCU;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.SANRmiException;

public class LocalCopyBranchChecker extends AbstractVersionChecker {

    protected LocalCopyBranchChecker(String serialNum) {
        super(serialNum);
        // Registering under LOCAL_COPY means this checker receives that tree's child array, and
        // slot 0 of it is what it reads.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.LOCAL_COPY, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Both slot-0 leaves are dereferenced directly below, so they must be non-null all-pair
        // leaves.
        Robj_interface_SIVerAllPair current = (Robj_interface_SIVerAllPair) currentChildren[0];
        Robj_interface_SIVerAllPair prev = (Robj_interface_SIVerAllPair) prevChildren[0];
        // A difference in either the version or the summary version is enough to start the per-CU
        // scan.
        if (current.getNVer() != prev.getNVer() || prev.getNSummaryVer() != current.getNSummaryVer()) {
            mLogger.info("Change detected in LOCAL COPY ALL branch");
            versionChangeChecker(current.getObjChildren(), prev.getObjChildren());
        }
    }
    
    /**
     * Creates one CU index object per changed CU, each set to LDKC 0 and that CU number, and
     * fetches the LDEV indexes for all of them in a single call. The array is sized from the set,
     * and index advances once per element, so every slot is filled. Elements follow HashSet
     * iteration order, not numeric order.
     */
    private Robj_interface_RJiLDEVIndex[]  getLDEVIndexArrayFromChangedCUs(Set<Short> changedCUs)
                                throws WBEMException, RemoteException, SANRmiException {
        // This lookup, and the remote calls after it, can throw the declared exceptions, which
        // versionChangeChecker catches.
        RMIObjectCache objCache = RMIObjectMapping.getRMIObjectMapping(this.getSerialNumber()).getRMIObject();
        Robj_interface_RJiCUIndex[] cuIdxArray = new Robj_interface_RJiCUIndex[changedCUs.size()];
        
        int index = 0;
        for (Short s: changedCUs) {
            short cuNumber = s;
            cuIdxArray[index] = (Robj_interface_RJiCUIndex) 
                    objCache.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
            cuIdxArray[index].setSLDKC((short) 0);
            cuIdxArray[index].setSCU(cuNumber);
            index++;
        }
        return objCache.getLDEVIndex(cuIdxArray);
    }
    
    /**
     * Search through all the children of the All Pair Group and if the current and 
     * new versions are different then we have the difference between them
     * we can then perform the fine level checks on them
     */
    private void versionChangeChecker(Robj_interface_VerLeaf[] current, Robj_interface_VerLeaf[] previous) {
        // An array cast succeeds only if the runtime array really is of the per-CU type; a plain
        // VerLeaf[] would throw ClassCastException here.
        Robj_interface_SIVerPairPerCU[] currentPerCU = (Robj_interface_SIVerPairPerCU[]) current;
        Robj_interface_SIVerPairPerCU[] previousPerCU = (Robj_interface_SIVerPairPerCU[]) previous;
        Set<Short> changedCUs = new HashSet<Short>();
        // The array position is used as the CU number. The previous array is indexed with the
        // current array's length, so it must be at least as long.
        for (short cuNumber=0; cuNumber<currentPerCU.length; cuNumber++) {
            Robj_interface_SIVerPairPerCU curVal = currentPerCU[(int)cuNumber];
            Robj_interface_SIVerPairPerCU prevVal = previousPerCU[(int)cuNumber];
            // There are three change cases: the CU appeared, the CU disappeared, or both are
            // present with different versions. In the last branch both values are non-null,
            // because the one-null cases were handled above.
            if (null != curVal || null != prevVal) {  // if both are null, we can ignore, no difference
                if (null != curVal && null == prevVal) {
                    mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info changed");
                    changedCUs.add(cuNumber);
                }
                else if (null == curVal & null != prevVal) {
                    mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info removed");
                    changedCUs.add(cuNumber);
                }
                //need to check to see if the pairs in the CU has changed
                else if (curVal.getNVer() != prevVal.getNVer()) {
                    mLogger.info("CU " + cuNumber + " has had Pair Info modified");
                        changedCUs.add(cuNumber);
                }
            }           
        }
        
        // When no CU changed, no remote lookup or cache update is made.
        if (!changedCUs.isEmpty()) {
            try {
                Robj_interface_RJiLDEVIndex[] ldevIdxArray = getLDEVIndexArrayFromChangedCUs(changedCUs);
                // The pair cache is updated before the snapshot cache, using the same index array.
                // Only snapshot changes produce callbacks here.
                PairInfo.modifyCache(ldevIdxArray, this.getSerialNumber());
                List<SnapshotInfo> addedSIs = new ArrayList<SnapshotInfo>();
                List<SnapshotInfo> removedSIs = new ArrayList<SnapshotInfo>();
                List<SnapshotInfo> modifiedSIs = new ArrayList<SnapshotInfo>();
                SnapshotInfo.modifyCache(ldevIdxArray, changedCUs, addedSIs, modifiedSIs, removedSIs, this.getSerialNumber());

                // Unlike the LUSE checker, callbacks here are sent only for lists that are not
                // empty.
                if (null != modifiedSIs && !modifiedSIs.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.SNAPSHOT, 
                            modifiedSIs.toArray(new SnapshotInfo[modifiedSIs.size()]));
                } 
                if (null != addedSIs && !addedSIs.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.SNAPSHOT, 
                            addedSIs.toArray(new SnapshotInfo[addedSIs.size()]));
                } 
                if (null != removedSIs && !removedSIs.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.SNAPSHOT, 
                            removedSIs.toArray(new SnapshotInfo[removedSIs.size()]));
                }
            } catch (SANRmiException sre) {
                // SANRmiException is caught before the general handler so that its English error
                // message can be logged.
                mLogger.log(Level.SEVERE, "RMI error while updating SnapshotInfo: " + sre.getErrMsgEn(), sre);
            } catch (Exception e) {
                mLogger.log(Level.SEVERE, "Exception while updating SnapshotInfo", e);
            }
        }
    }
}
