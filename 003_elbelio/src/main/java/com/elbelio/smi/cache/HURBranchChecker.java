/*
 * Reacts to a change detected in the remote-copy journal branch of an array's configuration
 * version tree by finding the affected pairs and notifying cache listeners. The constructor
 * registers the checker with CacheUpdater, which later calls checkVersionDetails with the current
 * and previous children of that branch. When the branch version or summary version moved,
 * per-group versions are compared to collect the CUs that changed and turn them into LDEV indexes;
 * RmcpPairInfo then diffs the cached pairs against the back end into added, modified and removed
 * lists, and each non-empty list goes out as its own callback.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.RmcpPairInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_HURVerAllJnlg;
import lanvivan.common.Robj_interface_HURVerJnlgPer256Grp;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_VerLeaf;

public class HURBranchChecker extends AbstractVersionChecker
{
    protected HURBranchChecker(String serialNum)
    {
        super(serialNum);
        // Registration happens during construction, so a new checker starts receiving branch
        // changes for its serial number at once.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.REMOTE_COPY_J, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren)
    {
        mLogger.info("Change detected in HUR branch");

        // Only the first child of each array is read, as the journal-wide version record for this
        // branch.
        Robj_interface_HURVerAllJnlg current = (Robj_interface_HURVerAllJnlg) currentChildren[0];
        Robj_interface_HURVerAllJnlg prev = (Robj_interface_HURVerAllJnlg) prevChildren[0];

        if (current.getNVer() != prev.getNVer() || prev.getNSummaryVer() != current.getNSummaryVer())
        {
            ArrayList<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>();
            try
            {
                RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject();
                mLogger.log(Level.INFO, "Detected change in HUR version on {0}", new Object[]
                { getSerialNumber() });
                Robj_interface_HURVerJnlgPer256Grp[] curHURData = ((Robj_interface_HURVerJnlgPer256Grp[]) current.getObjChildren());
                Robj_interface_HURVerJnlgPer256Grp[] prevHURData = ((Robj_interface_HURVerJnlgPer256Grp[]) prev.getObjChildren());
                // The array index doubles as the CU number, so a changed entry at index 5 yields a
                // CU index with SCU 5; current and previous group arrays are matched position by
                // position.
                for (short i = 0; i < curHURData.length; i++)
                {
                    if (curHURData[i].getNVer() != prevHURData[i].getNVer())
                    {
                        mLogger.log(Level.INFO, "Detected change in CU: {0} on {1}", new Object[]
                        { Short.valueOf(i), getSerialNumber() });
                        Robj_interface_RJiCUIndex temp = (Robj_interface_RJiCUIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
                        temp.setSCU(i);
                        // Every CU index is built with LDKC 0.
                        temp.setSLDKC((short) 0x0);
                        cuIndexes.add(temp);
                    }
                }

                // only the LDEVs of changed CUs are checked; null means all of them
                Robj_interface_RJiLDEVIndex[] lDEVIndexes2Get;
                if (cuIndexes.size() > 0)
                {
                    mLogger.log(Level.FINE, "Convert {0} CU indexes", cuIndexes.size());
                    lDEVIndexes2Get = rmiObj.getLDEVIndex(cuIndexes.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
                }
                else
                {
                    mLogger.warning("Cache update looking for all HURPairInfo from back end, informational only");
                    // Reached when the top-level or summary version changed but no group version
                    // did; null tells checkCachedPairs to check every remote-copy pair.
                    lDEVIndexes2Get = null;
                }

                List<RmcpPairInfo> added = new ArrayList<RmcpPairInfo>();
                List<RmcpPairInfo> modified = new ArrayList<RmcpPairInfo>();
                List<RmcpPairInfo> removed = new ArrayList<RmcpPairInfo>();
                // Fills the three lists in place by comparing cached pairs of the HUR type with
                // the back end for the given LDEVs.
                RmcpPairInfo.checkCachedPairs(rmiObj, RmcpPairInfo.PairCheckType.HUR, lDEVIndexes2Get, added, modified, removed);

                // Each change kind is delivered in its own callback, and an empty kind is skipped,
                // so listeners get up to three calls per detected change.
                if (!added.isEmpty())
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.REMOTE_COPY_J, (Serializable[]) added.toArray(new RmcpPairInfo[added.size()]));
                if (!modified.isEmpty())
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.REMOTE_COPY_J, (Serializable[]) modified.toArray(new RmcpPairInfo[modified.size()]));
                if (!removed.isEmpty())
                    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.REMOTE_COPY_J, (Serializable[]) removed.toArray(new RmcpPairInfo[removed.size()]));

            }
            catch (Throwable e)
            {
                // The deepest cause is logged and nothing is rethrown, so a back-end failure here
                // ends this check without reaching the caller.
                Throwable cause = e;
                while (null != cause.getCause())
                {
                    cause = cause.getCause();
                }
                mLogger.log(Level.SEVERE, "Exception updating RmcpPairInfo in cache for  " + getSerialNumber() + " - " + cause, cause);
            }
        }
    }
}
