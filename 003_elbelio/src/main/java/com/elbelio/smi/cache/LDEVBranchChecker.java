/*
 * Finds logical-device changes by comparing the current and previous version trees, and turns them
 * into cache updates and LDEV callbacks. Each instance registers at construction for BASIC version
 * checks and for DN resource-group updates. On a version check, checkVersionDetails passes the
 * first child of each tree to CompareAllLDEVBranch. That method flags every control unit whose
 * per-CU entry appeared, vanished or changed version. DeviceNumber.modifyCachedDNs then fills the
 * added, modified and removed lists, and DELETE, MODIFY and ADD callbacks go out. The static
 * helpers let resource-group updates and LUPathBranchChecker push [cu, ldev] pairs through
 * processAffectedDNs, which empties each queue it handles.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllLDEV;
import lanvivan.common.Robj_interface_BASICVerLDEV;
import lanvivan.common.Robj_interface_BASICVerLDEVPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

public class LDEVBranchChecker extends AbstractVersionChecker implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {

	/**
	 * Builds a two-element pair with the CU at index 0 and the LDEV at index 1, and queues it at
	 * the tail. The processing methods below read pairs in this layout. The result is
	 * LinkedList.offer's return value, which is true for a LinkedList.
	 */
	protected static boolean addAddedDN2List(final short cu, final short ldev, final LinkedList<Short[]> addedDNs) {
		boolean ret = false;
		final Short[] modified = new Short[] { Short.valueOf(cu), Short.valueOf(ldev)};
		ret = addedDNs.offer(modified);
		return ret;
	}

	/**
	 * Same [cu, ldev] pair layout as addAddedDN2List, queued for a later MODIFY pass.
	 */
	protected static boolean addModifiedDN2List(final short cu, final short ldev,
			final LinkedList<Short[]> modifiedDNs) {
		boolean ret = false;
		final Short[] modified = new Short[] { Short.valueOf(cu), Short.valueOf(ldev)};
		ret = modifiedDNs.offer(modified);
		return ret;
	}

	/**
	 * Same [cu, ldev] pair layout as addAddedDN2List, queued for a later DELETE pass.
	 */
	protected static boolean addRemovedDN2List(final short cu, final short ldev, final LinkedList<Short[]> removedDNs) {
		boolean ret = false;
		final Short[] modified = new Short[] { Short.valueOf(cu), Short.valueOf(ldev)};
		ret = removedDNs.offer(modified);
		return ret;
	}

	/**
	 * Maps the queued pairs to cached DeviceNumbers with DeviceNumber.add2CachedDNs and sends them
	 * in a single ADD callback. Any Throwable is logged instead of rethrown, so processAffectedDNs
	 * still goes on to the modified queue.
	 */
	private static void processAddedDN(final LinkedList<Short[]> addedDNs, final String serialNum) {
		try {
			if (!addedDNs.isEmpty()) {
				final DeviceNumber[] dns = DeviceNumber.add2CachedDNs(addedDNs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, dns);
			}
		} catch (final Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to add DNs to cache.", t);
		} finally {
			// remove all elements, to prevent duplicate operations
			if (null != addedDNs) {
				// Because the clear sits in finally, the pairs are dropped even when the cache
				// update threw; they are not retried on a later call.
				addedDNs.clear();
			}
		}

	}

	/**
	 * Runs removals first, then additions, then modifications. Each step runs only when its queue
	 * is non-null and non-empty, so callers pass null for kinds they lack: RSGUpdated passes null
	 * for modified, and LUPathBranchChecker passes null for added and removed. Every queue that is
	 * handled is empty on return.
	 */
	protected static void processAffectedDNs(final LinkedList<Short[]> addedDNs, final LinkedList<Short[]> modifiedDNs,
			final LinkedList<Short[]> removedDNs, final String serialNum) {
		if (null != removedDNs && removedDNs.size() > 0) {
			LDEVBranchChecker.processRemovedDN(removedDNs, serialNum);
		}

		if (null != addedDNs && addedDNs.size() > 0) {
			LDEVBranchChecker.processAddedDN(addedDNs, serialNum);
		}

		if (null != modifiedDNs && modifiedDNs.size() > 0) {
			processModifiedDN(modifiedDNs, serialNum);
		}
	}

	/**
	 * Works like processAddedDN, but maps the pairs through DeviceNumber.modifyCachedDN and fires
	 * MODIFY; it is also null-checked itself.
	 */
	private static void processModifiedDN(final LinkedList<Short[]> modifiedDNs, final String serialNum) {
		try {
			if (null != modifiedDNs && !modifiedDNs.isEmpty()) {
				final DeviceNumber[] dns = DeviceNumber.modifyCachedDN(modifiedDNs, serialNum);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV, dns);
			}
		} catch (final Throwable e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify DNs in cache.", e);
		} finally {
			// remove all elements, to prevent duplicate operations
			if (null != modifiedDNs) {
				modifiedDNs.clear();
			}
		}
	}

	/**
	 * Has no emptiness check of its own and depends on processAffectedDNs having made one. Only
	 * WBEMException is caught here, so any other exception reaches the caller after the finally
	 * block has cleared the queue.
	 */
	private static void processRemovedDN(final LinkedList<Short[]> removedDNs, final String serialNum) {
		try {
			final DeviceNumber[] dns = DeviceNumber.removeDNsFromCache(removedDNs, serialNum);
			CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV, dns);
		} catch (final WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying remove DNs from cache.", e);
		} finally {
			// remove all elements, to prevent duplicate operations
			removedDNs.clear();
		}
	}

	/**
	 * From construction onward, the instance gets BASIC version-tree comparisons and DN
	 * resource-group changes from both notifiers.
	 */
	public LDEVBranchChecker(String serialNum){
		super(serialNum);

		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);

		ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.DN, this);

	}


	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {

		// Uses only element 0 of each child array, which must be the all-LDEV node; any other type
		// there fails the cast with ClassCastException.
		CompareAllLDEVBranch(
			(Robj_interface_BASICVerAllLDEV) currentChildren[0],
			(Robj_interface_BASICVerAllLDEV) prevChildren[0]);

	}

	private void CompareAllLDEVBranch(Robj_interface_BASICVerAllLDEV current, Robj_interface_BASICVerAllLDEV prior) {
		boolean oldStyle = false;
		List<DeviceNumber> addedDNs = new ArrayList<>();
		List<DeviceNumber> modifiedDNs = new ArrayList<>();
		List<DeviceNumber> removedDNs = new ArrayList<>();

		// Each marker puts -1 in the LDEV slot, which flags the CU as a unit rather than naming a
		// single LDEV.
		HashSet<Short[]> list = new HashSet<>();

		Robj_interface_BASICVerLDEVPerCU[] currentChildren = (Robj_interface_BASICVerLDEVPerCU[]) current.getObjChildren();
		Robj_interface_BASICVerLDEVPerCU[] priorChildren = (Robj_interface_BASICVerLDEVPerCU[]) prior.getObjChildren();
		Robj_interface_BASICVerLDEVPerCU currentLDEVPerCU = null;
		Robj_interface_BASICVerLDEVPerCU priorLDEVPerCU = null;

		// Loops over the length of the current array and reads the prior array at the same index,
		// so the prior tree needs at least as many CU slots. Example: CU 3 is null before and
		// present now, giving [3,-1]. CU 5 is present in both with nVer 7 then 8, giving [5,-1].
		// Equal versions or two nulls add nothing.
		for (short cuIndex = 0; cuIndex < currentChildren.length; cuIndex++) {
			// Weed out the early exits
			currentLDEVPerCU = currentChildren[cuIndex];
			priorLDEVPerCU = priorChildren[cuIndex];

			// what to do if the whole CU is gone or not, might as well be full refresh.
			if (currentLDEVPerCU == null && priorLDEVPerCU == null) {
				continue;
			} else if (currentLDEVPerCU != null && priorLDEVPerCU == null) {
				//LDEV was added
				mLogger.info("CU " + cuIndex + " has had LDEVs added");
				list.add(new Short[] {Short.valueOf((short) cuIndex), Short.valueOf((short) -1)});
			} else if (currentLDEVPerCU == null && priorLDEVPerCU != null) {
				//LDEV was removed
				mLogger.info("CU " + cuIndex + " has had LDEVs removed");
				list.add(new Short[] {Short.valueOf((short) cuIndex), Short.valueOf((short) -1)});
			} else if ((currentLDEVPerCU.getNVer() != priorLDEVPerCU.getNVer())
					|| (currentLDEVPerCU.getNSummaryVer() != priorLDEVPerCU.getNSummaryVer())) {
				mLogger.info("Detected change in CU - " + String.valueOf(cuIndex));
				list.add(new Short[] {Short.valueOf((short) cuIndex), Short.valueOf((short) -1)});
			}
		}

		if (!list.isEmpty()) {
			// Fills the three lists in place from the flagged CUs. When no CU was flagged they
			// stay empty, and notifyCacheListeners then sends nothing.
			DeviceNumber.modifyCachedDNs(list, addedDNs, modifiedDNs, removedDNs, getSerialNumber());

		}

		// At FINE the full contents of each list are logged; otherwise only the three sizes are
		// logged at INFO.
		if (mLogger.isLoggable(Level.FINE)) {
			mLogger.log(Level.FINE, "Cache update for DeviceNumber{0}" +
					"Added: {1}\n" +
					"Removed: {2}\n" +
					"Modified: {3}",
					new Object[] { System.lineSeparator(), addedDNs.toString(), removedDNs.toString(),
					modifiedDNs.toString() });
		} else {
			mLogger.log(Level.INFO, "Added DNs: {0}, Modified DNs: {1}, Removed in DNs: {2}", new Integer[] {
					Integer.valueOf(addedDNs.size()), Integer.valueOf(modifiedDNs.size()),
					Integer.valueOf(removedDNs.size()) });
		}

		notifyCacheListeners(addedDNs, modifiedDNs, removedDNs);

	}

	/**
	 * Compares one CU's LDEV slots by index. A slot that turned null is queued as removed, one
	 * that turned non-null as added, and one whose nVer differs as modified. Example: slot 9 with
	 * nVer 4 then 5 queues [cu, 9] as modified. Like the CU loop, it reads the prior array up to
	 * the current array's length.
	 */
	private void CompareLDEV(short cuIndex, Robj_interface_BASICVerLDEV[] currentLDEVs, Robj_interface_BASICVerLDEV[] priorLDEVs, LinkedList<Short[]> addedDNs, LinkedList<Short[]> modifiedDNs, LinkedList<Short[]> removedDNs){
		for (short ldevIndex = 0; ldevIndex < currentLDEVs.length; ldevIndex++) {
			if (currentLDEVs[ldevIndex] == null && priorLDEVs[ldevIndex]  == null) {
				continue;
			} else if (currentLDEVs[ldevIndex]  == null && priorLDEVs[ldevIndex]  != null) {
				//LDEV was removed
				mLogger.info("Detected removal of CU:LDEV" + String.valueOf(cuIndex) + ":" + String.valueOf(ldevIndex));

				addRemovedDN2List(cuIndex, ldevIndex, removedDNs);

			} else if (currentLDEVs[ldevIndex] != null && priorLDEVs[ldevIndex]  == null) {
				//LDEV was added
				mLogger.info("Detected addition CU:LDEV" + String.valueOf(cuIndex) + ":" + String.valueOf(ldevIndex));

				addAddedDN2List(cuIndex, ldevIndex, addedDNs);

			} else if (currentLDEVs[ldevIndex].getNVer() != priorLDEVs[ldevIndex] .getNVer()) {
				mLogger.info("Detected possible change in CU:LDEV" + String.valueOf(cuIndex) + ":"
						+ String.valueOf(ldevIndex));

				addModifiedDN2List(cuIndex, ldevIndex, modifiedDNs);
			}
		}
	}

	/**
	 * Uses the same CU-level case split as CompareAllLDEVBranch, but queues [cu,-1] on appearance
	 * or disappearance. When nVer or summary version differs, it descends to per-LDEV comparison.
	 * Any Throwable, including a failed array cast, is logged and stops only this CU.
	 */
	private void CompareLDEVPerCU(short cuIndex, Robj_interface_BASICVerLDEVPerCU currentLDEVPerCU, Robj_interface_BASICVerLDEVPerCU priorLDEVPerCU, LinkedList<Short[]> addedDNs, LinkedList<Short[]> modifiedDNs, LinkedList<Short[]> removedDNs){
		try{
			Robj_interface_VerLeaf[] currentChildren;
			Robj_interface_VerLeaf[] priorChildren;
			Robj_interface_BASICVerLDEV[] currentLDEVs;
			Robj_interface_BASICVerLDEV[] priorLDEVs;

			// what to do if the whole CU is gone or not, might as well be full refresh.
			if (currentLDEVPerCU == null && priorLDEVPerCU == null) {
				;
			} else if (currentLDEVPerCU != null && priorLDEVPerCU == null) {
				//LDEV was added
				mLogger.info("CU " + cuIndex + " has had LDEVs added");

				addAddedDN2List(cuIndex, (short) -1, addedDNs);

			} else if (currentLDEVPerCU == null && priorLDEVPerCU != null) {
				//LDEV was removed
				mLogger.info("CU " + cuIndex + " has had LDEVs removed");

				addRemovedDN2List(cuIndex, (short) -1, removedDNs);

			} else if ((currentLDEVPerCU.getNVer() != priorLDEVPerCU.getNVer())
					|| (currentLDEVPerCU.getNSummaryVer() != priorLDEVPerCU.getNSummaryVer())) {
				mLogger.info("Detected change in CU - " + String.valueOf(cuIndex));
				currentChildren = currentLDEVPerCU.getObjChildren();
				priorChildren = priorLDEVPerCU.getObjChildren();
				currentLDEVs = (Robj_interface_BASICVerLDEV[]) currentChildren;
				priorLDEVs = (Robj_interface_BASICVerLDEV[]) priorChildren;
				CompareLDEV(cuIndex, currentLDEVs, priorLDEVs, addedDNs, modifiedDNs, removedDNs);
			}
		}
		catch (Throwable t){
			mLogger.log(Level.SEVERE, "Error getting modified LDEVs from device: " + t.toString(), t);
		}
	}

	/**
	 * Sends at most three callbacks, in the order DELETE, MODIFY, ADD, skipping any empty list.
	 * This order differs from processAffectedDNs, which handles additions before modifications.
	 */
	private void notifyCacheListeners(final List<DeviceNumber> addedDNs, final List<DeviceNumber> modifiedDNs,
			final List<DeviceNumber> removedDNs) {

	//if we have removed DNs, send a callback
	if (!removedDNs.isEmpty()) {
		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV,
				removedDNs.toArray(new DeviceNumber[removedDNs.size()]));
	}

	// if we have modified DNs, send a callback
	if (!modifiedDNs.isEmpty()) {
		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV,
				modifiedDNs.toArray(new DeviceNumber[modifiedDNs.size()]));
	}

	// if we have added DNs, send a callback
	if (!addedDNs.isEmpty()) {
		CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV,
				addedDNs.toArray(new DeviceNumber[addedDNs.size()]));
	}
	}

	@Override
	public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedDNs, TreeSet<String> removedDNs) {
		// Updates of any other search type are logged and ignored; registration asks only for DN
		// updates.
		if (ResourceGroupInfo.SearchType.DN != type) {
			mLogger.log(Level.WARNING, "Wrong update type, {0} LDEVBranchChecker.RSGUpdated", type);
			return;
		}

		try {
			// Elements 1 and 2 of BaseDeviceNumber.getDevIdStringValues become the CU and LDEV of
			// each pair. Any Throwable, such as a bad string, is logged and abandons the whole
			// update, including strings already parsed.
			if (!addedDNs.isEmpty() || !removedDNs.isEmpty()) {
				LinkedList<Short[]> added = new LinkedList<>();
				for (String dn : addedDNs) {
					short[] vals = BaseDeviceNumber.getDevIdStringValues(dn);
					added.offer(new Short[] { Short.valueOf(vals[1]), Short.valueOf(vals[2]) });
				}

				LinkedList<Short[]> removed = new LinkedList<>();
				for (String dn : removedDNs) {
					short[] vals = BaseDeviceNumber.getDevIdStringValues(dn);
					removed.offer(new Short[] { Short.valueOf(vals[1]), Short.valueOf(vals[2]) });
				}

				// send to local method to manage
				processAffectedDNs(added, null, removed, getSerialNumber());
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Unexpected exception updating RSG elements", t);
		}
	}

}
