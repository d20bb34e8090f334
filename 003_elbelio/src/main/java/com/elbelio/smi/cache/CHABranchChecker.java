/*
 * Watches one storage system's configuration version tree for changes to the all-CHA branch. When
 * that branch's version number moves, it rebuilds the cached CHA list and reports the additions
 * and removals through CacheUpdater callbacks.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.CHAInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllCHA;
import lanvivan.common.Robj_interface_VerLeaf;

public class CHABranchChecker extends AbstractVersionChecker {

  protected CHABranchChecker(String serialNum) {
    super(serialNum);
    CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
  }

  @Override
  public void checkVersionDetails(
      final Robj_interface_VerLeaf[] currentChildren,
      final Robj_interface_VerLeaf[] prevChildren) {
    // Expects both arrays to hold at least six entries with a BASICVerAllCHA at index 5; otherwise
    // the index or the cast throws.
    CompareAllCHABranch((Robj_interface_BASICVerAllCHA)currentChildren[5],
        (Robj_interface_BASICVerAllCHA)prevChildren[5]);
  }

  private void CompareAllCHABranch(final Robj_interface_BASICVerAllCHA current,
      final Robj_interface_BASICVerAllCHA prior) {
    final long currentNval = current.getNVer();
    final long priorNVal = prior.getNVer();

    if (currentNval != priorNVal) {
      try {
        // The CHA branch has changed but we don't get info which change happened
        // so we have to update everything
        mLogger.info("Change detected in ALL CHA version");
        // Both lists start empty and are handed to modifyCachedCHAInfo; whatever they hold
        // afterwards becomes the ADD and DELETE payloads, sent even when empty, additions first.
        ArrayList<CHAInfo> added = new ArrayList<CHAInfo>();
        ArrayList<CHAInfo> removed = new ArrayList<CHAInfo>();
        CHAInfo.modifyCachedCHAInfo(added, removed, getSerialNumber());
        CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.CHA, (Serializable[]) added.toArray(new CHAInfo[added.size()]));
        CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.CHA, (Serializable[]) removed.toArray(new CHAInfo[removed.size()]));
      } catch (WBEMException e) {
        // The failure is only logged, so no exception reaches the caller and no callbacks are made
        // for this change.
        mLogger.log(Level.SEVERE, "Exception occurred trying update CHAInfo from cache.",e);
      }
    }
  }
}
