/*
 * Keeps the cached LDEV nicknames and pool nicknames in step with the NICKNAME version tree for
 * one storage system. Slot 0 drives the LDEV nickname update and slot 1 drives the pool nickname
 * update, in that order. Each update fills added, removed and modified lists. It then sends
 * MODIFY, DELETE and ADD callbacks, in that order, for the lists that are not empty. The LDEV path
 * runs whenever both leaves are present, while the pool path also requires their versions to
 * differ.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;

import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

public class NicknameVersionChecker extends AbstractVersionChecker {
    protected NicknameVersionChecker(String serialNum) {
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.NICKNAME, this);
    }
    
    /**
     * No version comparison is made here, so the LDEV nickname cache is refreshed on every call
     * where both leaves are non-null.
     */
    private void checkLDevVersionDetails(Robj_interface_VerLeaf currentChildren,  Robj_interface_VerLeaf prevChildren) {
        if (null != currentChildren && null != prevChildren) {
            LinkedList<LDevNickname> added = new LinkedList<LDevNickname>();
            LinkedList<LDevNickname> removed = new LinkedList<LDevNickname>();
            LinkedList<LDevNickname> modified = new LinkedList<LDevNickname>();
            try {
                // The arguments go in the order added, removed, modified, and the lists start
                // empty so that only this call fills them.
                LDevNickname.modifyCachedNickename(added, removed, modified, this.getSerialNumber());
                if (!modified.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, 
                            modified.toArray(new LDevNickname[modified.size()]));
                    // Clearing the reference after its callback does not affect the later checks,
                    // since each of those tests a different list.
                    modified = null;
                }

                if (!removed.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEVNICKNAME, 
                            removed.toArray(new LDevNickname[removed.size()]));
                    removed = null;
                }       
                if (!added.isEmpty()) {
                    CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEVNICKNAME, 
                            added.toArray(new LDevNickname[added.size()]));
                    added = null;
                }
            } catch (WBEMException we) {
                mLogger.log(Level.SEVERE, "Excpetion occurred trying to update LDEV Nicknames: " + we, we);
            }
        } else {
            // When either leaf is null, nothing is updated and only an informational message is
            // logged.
            mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
        }
    }
    
    private void checkPoolVersionDetails(Robj_interface_VerLeaf currentChildren,  Robj_interface_VerLeaf prevChildren) {
        if (null != currentChildren && null != prevChildren) {
            // An equal version means no cache work and no callbacks for pool nicknames.
            if (currentChildren.getNVer() != prevChildren.getNVer()) {
                LinkedList<PoolNickname> added = new LinkedList<PoolNickname>();
                LinkedList<PoolNickname> removed = new LinkedList<PoolNickname>();
                LinkedList<PoolNickname> modified = new LinkedList<PoolNickname>();
                try {
                    // The argument order matches the LDEV path: added, removed, modified.
                    PoolNickname.modifyCachedNickename(added, removed, modified, this.getSerialNumber());
                    if (!modified.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.POOLNICKNAME, 
                                modified.toArray(new PoolNickname[modified.size()]));
                        modified = null;
                    }

                    if (!removed.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.POOLNICKNAME, 
                                removed.toArray(new PoolNickname[removed.size()]));
                        removed = null;
                    }       
                    if (!added.isEmpty()) {
                        CacheUpdater.doCallback(this.getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.POOLNICKNAME, 
                                added.toArray(new PoolNickname[added.size()]));
                        added = null;
                    }
                } catch (WBEMException we) {
                    mLogger.log(Level.SEVERE, "Excpetion occurred trying to update Pool Nicknames: " + we, we);
                }
            }
        } else {
            mLogger.info("VerLeaf can not be null, current: " + currentChildren + ", prior: " + prevChildren);
        }
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        // Both arrays must have at least two elements. LDEV nicknames are handled before pool
        // nicknames.
        checkLDevVersionDetails(currentChildren[0], prevChildren[0]);
        checkPoolVersionDetails(currentChildren[1], prevChildren[1]);
    }

}
