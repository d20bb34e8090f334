package com.elbelio.smi.cache;

import com.elbelio.smi.common.ChassisArrayGroup;
import com.elbelio.smi.common.ExternalChassisArrayGroup;
import com.elbelio.smi.common.PGInfo;
import com.elbelio.smi.common.ResourceGroupInfo;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.Wait4ProcessTasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerLDEVInNormalPG;
import lanvivan.common.Robj_interface_BASICVerLDEVInVirtualPG;
import lanvivan.common.Robj_interface_BASICVerNormalPG;
import lanvivan.common.Robj_interface_BASICVerVirtualPG;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Detects PG and VDEV changes in the BASIC branch by comparing version numbers, and applies them
 * to the cache. It also handles PGs added to or removed from resource groups.
 */
public class PGBranchChecker extends AbstractVersionChecker implements
		ResourceGroupInfoVersionChecker.RSGUpdateCallback {

	/**
	 * The first 2048 children of the All PG branch are treated as normal PGs, and the rest as
	 * virtual PGs. Both child arrays must therefore hold at least this many entries.
	 */
	private static final int MAX_NORMAL_PGS=2048;

	/**
	 * Task comparing one normal or one virtual PG between the current and the
	 * prior version
	 */
	private class CacheCompareThread implements Task {
		/**
		 * Only one pair (normal or virtual) is non-null, as set by the public constructors. The
		 * result maps are shared with every other task and filled concurrently through
		 * addAGorPG2Map.
		 */
		private final Robj_interface_BASICVerNormalPG currentNormal;
		private final Robj_interface_BASICVerNormalPG previousNormal;
		private final Robj_interface_BASICVerVirtualPG currentVirtual;
		private final Robj_interface_BASICVerVirtualPG previousVirtual;
		private final HashMap<Integer, List<Integer>> addedPGs;
		private final HashMap<Integer, List<Integer>> removedPGs;
		private final HashMap<Integer, List<Integer>> modifiedPGs;
		private final Wait4ProcessTasks task;
		private final HashMap<Integer, List<Integer>> addedVDEVS;
		private final HashMap<Integer, List<Integer>> removedVDEVs;
		private final HashMap<Integer, List<Integer>> modifiedVDEVs;

		public CacheCompareThread(Wait4ProcessTasks task,
				Robj_interface_BASICVerNormalPG current,
				Robj_interface_BASICVerNormalPG previous,
				HashMap<Integer, List<Integer>> addedPGs,
				HashMap<Integer, List<Integer>> removedPGs,
				HashMap<Integer, List<Integer>> modifiedPGs,
				HashMap<Integer, List<Integer>> addedVDEVs,
				HashMap<Integer, List<Integer>> removedVDEVs,
				HashMap<Integer, List<Integer>> modifiedVDEVs) {
			// Null virtual PGs mark this task as a normal-PG comparison.
			this(task, current, previous, null, null, addedPGs, removedPGs,
					modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
		}

		private CacheCompareThread(Wait4ProcessTasks task,
				Robj_interface_BASICVerNormalPG currentNormal,
				Robj_interface_BASICVerNormalPG previousNormal,
				Robj_interface_BASICVerVirtualPG currentVirtual,
				Robj_interface_BASICVerVirtualPG previousVirtual,
				HashMap<Integer, List<Integer>> addedPGs,
				HashMap<Integer, List<Integer>> removedPGs,
				HashMap<Integer, List<Integer>> modifiedPGs,
				HashMap<Integer, List<Integer>> addedVDEVs,
				HashMap<Integer, List<Integer>> removedVDEVs,
				HashMap<Integer, List<Integer>> modifiedVDEVs) {
			this.currentNormal = currentNormal;
			this.currentVirtual = currentVirtual;
			this.previousNormal = previousNormal;
			this.previousVirtual = previousVirtual;
			this.addedPGs = addedPGs;
			this.removedPGs = removedPGs;
			this.modifiedPGs = modifiedPGs;
			this.addedVDEVS = addedVDEVs;
			this.removedVDEVs = removedVDEVs;
			this.modifiedVDEVs = modifiedVDEVs;
			this.task = task;
		}

		public CacheCompareThread(Wait4ProcessTasks task,
				Robj_interface_BASICVerVirtualPG current,
				Robj_interface_BASICVerVirtualPG previous,
				HashMap<Integer, List<Integer>> addedPGs,
				HashMap<Integer, List<Integer>> removedPGs,
				HashMap<Integer, List<Integer>> modifiedPGs,
				HashMap<Integer, List<Integer>> addedVDEVs,
				HashMap<Integer, List<Integer>> removedVDEVs,
				HashMap<Integer, List<Integer>> modifiedVDEVs) {
			// Null normal PGs mark this task as a virtual-PG comparison.
			this(task, null, null, current, previous, addedPGs, removedPGs,
					modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
		}

		@Override
		public void doTask() {
			try {
				// Which constructor was used decides the branch, since the unused pair is always
				// null. A slot where both PGs are null does nothing on either branch.
				if (null == currentNormal && null == previousNormal) {
					if (null != currentVirtual || null != previousVirtual) {
						CompareVirtualPG(currentVirtual, previousVirtual,
								addedPGs, removedPGs, modifiedPGs, addedVDEVS,
								removedVDEVs, modifiedVDEVs);
					}
				} else {
					CompareNormalPG(currentNormal, previousNormal, addedPGs,
							removedPGs, modifiedPGs, addedVDEVS, removedVDEVs,
							modifiedVDEVs);
				}
			} catch (Throwable e) {
				// log the root cause
				Throwable t;
				// Walks the cause chain to the innermost exception so the log shows the root
				// failure. The finally block still runs after the return, so the tracker is always
				// notified.
				for (t = e; null != t.getCause(); t = t.getCause()) {
				}
				mLogger.log(Level.SEVERE, "Exception comparing PGs", t);
				return;
			} finally {
				// always let the task tracker know this task is done
				task.taskProcessed();
			}
		}
	}
	
	/**
	 * Creates a new instance of PGBranchChecker 
	 */
	protected PGBranchChecker(String serialNum) {
		// Registration hands this instance to CacheUpdater and ResourceGroupInfoVersionChecker as
		// soon as it is constructed.
		super(serialNum);
		// register for the BASIC version updates
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
		// register for resource group updates
		ResourceGroupInfoVersionChecker.registerForRSGUpdates(
				ResourceGroupInfo.SearchType.PG, this);
	}

	/**
	 * Add an ACG or PG to the provided map. This is used when discovering the
	 * objects in the BASIC branch
	 * 
	 * @param map2Add2
	 *            the map to add the ACG/PG to
	 * @param fb4
	 *            the fb4 the ACG/PG is on
	 * @param pg
	 *            the PG
	 * @param computeAG
	 *            if the ACG should be computed from the PG
	 */
	private void addAGorPG2Map(AbstractMap<Integer, List<Integer>> map2Add2,
			int fb4, int pg, boolean computeAG) {

		// get/create the list to add to
		List<Integer> list;
		synchronized (map2Add2) {
			list = map2Add2.get(fb4);
		}
		// check to see if reference was null before
		if (null == list) {

			// lock the map to assure atomicity without locking other threads
			// adding to this map
			synchronized (map2Add2) {

				// check to see if some other thread added it while waiting for
				// the lock
				list = map2Add2.get(fb4);
				// Checked again under the map lock so only one list is ever created per FB4. The
				// list is created even when the ACG computes negative below, so an FB4 key can map
				// to an empty list.
				if (null == list) {
					list = new ArrayList<Integer>();
					map2Add2.put(fb4, list);
				}
			}
		}

		// compute the ACG, if desired
		int ag = -1;
		// A negative result from makeArrayGroup means no ACG exists for this FB4/PG, and nothing
		// is added.
		if (computeAG)
			ag = ChassisArrayGroup.makeArrayGroup(fb4, pg, 1);

		// add the ACG/PG to the list as appropriate
		if (false == computeAG || ag >= 0) {
			// Lists are not deduplicated. The same ACG is added once per LDEV entry that differs,
			// so consumers may see repeated values.
			synchronized (list) {
				list.add(computeAG ? ag : pg);
			}
		}
	}

	/**
	 * Child 1 of the BASIC version node is the All PG branch; the other children are not examined
	 * here.
	 */
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {

		// Check the All PG branch
		CompareAllPGBranch((Robj_interface_BASICVerAllPG) currentChildren[1],
				(Robj_interface_BASICVerAllPG) prevChildren[1]);
	}

	/**
	 * This method checks the All PG branch ( /basic/version/1 ) to see if any
	 * discernable changes occurred.
	 * 
	 * @param current
	 *            the current version of the All PG branch
	 * @param prior
	 *            the prior version of the All PG branch
	 */
	private void CompareAllPGBranch(Robj_interface_BASICVerAllPG current,
			Robj_interface_BASICVerAllPG prior) {

		// check to see if of interested information in the current version is
		// different than the prior version
		if (current.getNVer() != prior.getNVer() || 
		    current.getNSummaryVer() != prior.getNSummaryVer()) {
			// A change counts only if NVer or NSummaryVer differ. When both match, nothing below
			// runs and no callbacks fire.
			mLogger.info("Detected change in ALL PG version");
			// create changed objects maps
			HashMap<Integer, List<Integer>> addedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> removedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> modifiedPGs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> addedVDEVs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> removedVDEVs = new HashMap<Integer, List<Integer>>();
			HashMap<Integer, List<Integer>> modifiedVDEVs = new HashMap<Integer, List<Integer>>();
			// some helper variables to keep the getObjChildren
			// calls down
			Robj_interface_VerLeaf[] currentPaths = current.getObjChildren();
			Robj_interface_VerLeaf[] priorPaths = prior.getObjChildren();
			// Sized to the child count because exactly one task is queued per child: 2048 normal
			// tasks plus (length - 2048) virtual tasks. priorPaths is indexed up to this bound
			// too, so it must be at least as long as currentPaths.
			int max_pgs=currentPaths.length;
			// create the task tracker
			Wait4ProcessTasks task = new Wait4ProcessTasks(max_pgs);
			// compare all normal PGs
			for (short x = 0; x < MAX_NORMAL_PGS;x++) {
				CacheCompareThread worker = new CacheCompareThread(task,
						(Robj_interface_BASICVerNormalPG) currentPaths[x],
						(Robj_interface_BASICVerNormalPG) priorPaths[x],
						addedPGs, removedPGs, modifiedPGs, addedVDEVs, 
						removedVDEVs, modifiedVDEVs);
				ProcessTask.addTask(worker);
			}

      // compare all virtual PGs
      for (int x = MAX_NORMAL_PGS; x < max_pgs; x++) {
        CacheCompareThread worker = new CacheCompareThread(task,
            (Robj_interface_BASICVerVirtualPG) currentPaths[x],
            (Robj_interface_BASICVerVirtualPG) priorPaths[x], addedPGs,
            removedPGs, modifiedPGs, addedVDEVs, removedVDEVs, modifiedVDEVs);
        ProcessTask.addTask(worker);
      }

			// Every task must be queued before processingDone waits on the tracker.
			if (mLogger.isLoggable(Level.FINE))
				mLogger.fine("Waiting for compare threads to complete");

			// wait for all threads to complete
			task.processingDone();

			if (mLogger.isLoggable(Level.INFO))
				mLogger.fine("Compare threads have completed");

			// process the modified PGs
			if (modifiedPGs != null && !modifiedPGs.isEmpty())
				processModifiedPG(modifiedPGs);

			// process the deleted PGs
			if (removedPGs != null && !removedPGs.isEmpty())
				processRemovedPG(removedPGs);

			// process the added PGs
			if (addedPGs != null && !addedPGs.isEmpty())
				processAddedPG(addedPGs);

			// process the modified VDEVs
			if (modifiedVDEVs != null && !modifiedVDEVs.isEmpty())
				processModifiedVDEV(modifiedVDEVs);

			// process the deleted VDEVs
			if (removedVDEVs != null && !removedVDEVs.isEmpty())
				processRemovedVDEV(removedVDEVs);

			// process the added VDEVs
			if (addedVDEVs != null && !addedVDEVs.isEmpty())
				processAddedVDEV(addedVDEVs);

			mLogger.info("Done with ALL PG version");
		}
	}

	/**
	 * Process a normal PG to find the involved LDEV objects
	 * 
	 * @param pgIndex
	 *            the index of the PG
	 * @param currentLDEVPG
	 *            the current LDEVs of the PG
	 * @param priorLDEVPG
	 *            the prior LDEVs of the PG
	 * @param addedVDEVS
	 *            a map of VDEVs that were added
	 * @param removedVDEVs
	 *            a map of VDEVs that were removed
	 * @param modifiedVDEVs
	 *            a map of VDEVs that were modified
	 */
	private void compareLDEVInNormalPG(
			Robj_interface_RJiPGIndex pgIndex,
			Robj_interface_BASICVerLDEVInNormalPG[] currentLDEVPG,
			Robj_interface_BASICVerLDEVInNormalPG[] priorLDEVPG,
			HashMap<Integer, List<Integer>> addedVDEVS,
			HashMap<Integer, List<Integer>> removedVDEVs,
			HashMap<Integer, List<Integer>> modifiedVDEVs) {

		// Logs the lengths, or "null", of both arrays before any of the early returns below.
		mLogger.log(Level.FINE, "currentLDEVPG: {0}, priorLDEVPG: {1}",
				new Object[] {
						currentLDEVPG != null ? currentLDEVPG.length : "null",
						priorLDEVPG != null ? priorLDEVPG.length : "null" });

		// check to make sure something is here
		if (currentLDEVPG == null && priorLDEVPG == null)
			return;

		// check to see if the LDEV information has been removed from the
		// current version of the PG
		if (currentLDEVPG == null && priorLDEVPG != null)
			addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(),
					true);
		// check to see if LDEV information has been added
		else if (currentLDEVPG != null && priorLDEVPG == null)
			addAGorPG2Map(addedVDEVS, pgIndex.getIFB4(), pgIndex.getIPG(), true);
		// both current and prior verisons have LDEV information
		else if (currentLDEVPG != null && priorLDEVPG != null) {
			// loop thru the current and prior LDEV information
			for (int index = 0; index < currentLDEVPG.length; index++) {

				// The loop runs over the current array's length and indexes the prior array the
				// same way. The prior array must be at least as long.
				mLogger.severe("currentLDEVPG[" + index
						+ "] == "
						+ (null == currentLDEVPG[index] ? "null"
								: currentLDEVPG[index].getNVer())
						+ ", priorLDEVPG["
						+ index
						+ "] == "
						+ (null == priorLDEVPG[index] ? "null"
								: priorLDEVPG[index].getNVer()));

				// test that both versions aren't null
				if (currentLDEVPG[index] != null
						|| priorLDEVPG[index] != null) {
					// test if the current version is null, indicating deleted
					// LDEV
					if (currentLDEVPG[index] == null
							&& priorLDEVPG[index] != null)
						addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
					// test if current version is added to entry
					else if (currentLDEVPG[index] != null
							&& priorLDEVPG[index] == null)
						addAGorPG2Map(addedVDEVS, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
					// both current and previous verisons have entries...check
					// if the version numbers match
					else if ((currentLDEVPG[index].getNVer()) != (priorLDEVPG[index]
							.getNVer()))
						addAGorPG2Map(modifiedVDEVs, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
				}
			}
		}
	}

	/**
	 * Process a virtual PG to find the involved LDEV objects
	 * 
	 * @param pgIndex
	 *            the index of the PG
	 * @param currentLDEVPG
	 *            the current LDEVs of the PG
	 * @param priorLDEVPG
	 *            the prior LDEVs of the PG
	 * @param addedVDEVs
	 *            a map of VDEVs that were added
	 * @param removedVDEVs
	 *            a map of VDEVs that were removed
	 * @param modifiedVDEVs
	 *            a map of VDEVs that were modified
	 */
	private void compareLDEVInVirtualPG(
			Robj_interface_RJiPGIndex pgIndex,
			Robj_interface_BASICVerLDEVInVirtualPG[] currentLDEVPG,
			Robj_interface_BASICVerLDEVInVirtualPG[] priorLDEVPG,
			HashMap<Integer, List<Integer>> addedVDEVs,
			HashMap<Integer, List<Integer>> removedVDEVs,
			HashMap<Integer, List<Integer>> modifiedVDEVs) {

		// check to make sure something is here
		if (currentLDEVPG == null && priorLDEVPG == null)
			return;

		// check to see if the LDEV information has been removed from the
		// current version of the PG
		if (currentLDEVPG == null && priorLDEVPG != null)
			addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(),
					true);
		// check to see if LDEV information has been added
		else if (currentLDEVPG != null && priorLDEVPG == null)
			addAGorPG2Map(addedVDEVs, pgIndex.getIFB4(), pgIndex.getIPG(), true);
		// both current and prior verisons have LDEV information
		else if (currentLDEVPG != null && priorLDEVPG != null) {
			// loop thru the current and prior LDEV information
			for (int index = 0; index < currentLDEVPG.length; index++) {
				// test that both versions aren't null
				if (currentLDEVPG[index] != null
						|| priorLDEVPG[index] != null) {
					// test if the current version is null, indicating deleted
					// LDEV
					if (currentLDEVPG[index] == null
							&& priorLDEVPG[index] != null)
						addAGorPG2Map(removedVDEVs, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
					// test if current version is added to entry
					else if (currentLDEVPG[index] != null
							&& priorLDEVPG[index] == null)
						addAGorPG2Map(addedVDEVs, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
					// both current and previous verisons have entries...check
					// if the version numbers match
					else if ((currentLDEVPG[index].getNVer()) != (priorLDEVPG[index].getNVer()))
						addAGorPG2Map(modifiedVDEVs, pgIndex.getIFB4(),
								pgIndex.getIPG(), true);
				}
			}
		}
	}

	/**
	 * Compare the current normal PG Version with the prior version
	 * 
	 * @param currentPGVer
	 *            the current version of the normal PG
	 * @param priorPGVer
	 *            the prior version of the normal PG
	 * @param addedPGs
	 *            a map of PGs that were added the specified FB4s
	 * @param removedPGs
	 *            a map of PGs that were removed from the specified FB4s
	 * @param modifiedPGs
	 *            a map of PGs that were modified for the specified FB4s
	 * @param addedVDEVS
	 *            a map of VDEVs that were added to the specified FB4s
	 * @param removedVDEVs
	 *            a map of VDEVs that were removed to the specified FB4s
	 * @param modifiedVDEVs
	 *            a map of VDEVs that were modified for the specified FB4s
	 */
	private void CompareNormalPG(Robj_interface_BASICVerNormalPG currentPGVer,
			Robj_interface_BASICVerNormalPG priorPGVer,
			HashMap<Integer, List<Integer>> addedPGs,
			HashMap<Integer, List<Integer>> removedPGs,
			HashMap<Integer, List<Integer>> modifiedPGs,
			HashMap<Integer, List<Integer>> addedVDEVS,
			HashMap<Integer, List<Integer>> removedVDEVs,
			HashMap<Integer, List<Integer>> modifiedVDEVs) {

		// These stay null when both versions exist with equal version numbers.
		// compareLDEVInNormalPG then returns at once, so an unchanged PG costs no subtree walk.
		Robj_interface_RJiPGIndex pgIndex = null;
		Robj_interface_BASICVerLDEVInNormalPG[] currentLDEVPG = null;
		Robj_interface_BASICVerLDEVInNormalPG[] priorLDEVPG = null;

		// check for an empty condition
		if (currentPGVer == null && priorPGVer == null) {
			// do nothing
			return;
		}

		// check for a removal condition
		else if (currentPGVer == null && priorPGVer != null) {

			// Only the prior LDEV array is loaded, so the subtree compare records the PG's ACG as
			// removed.
			mLogger.info("Detected removal in Normal PG version");

			// grab the index from the prior version
			pgIndex = priorPGVer.getIndex();

			// grab the prior LDEV information
			priorLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) priorPGVer
					.getObjChildren();

			// add the PG to the removed map
			addAGorPG2Map(removedPGs, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}

		// check for an added condition
		else if (currentPGVer != null && priorPGVer == null) {

			// Only the current LDEV array is loaded, so the subtree compare records the PG's ACG
			// as added.
			mLogger.info("Detected addition in Normal PG version");

			// grab the index from the current version
			pgIndex = currentPGVer.getIndex();

			// grab the current LDEV information
			currentLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) currentPGVer
					.getObjChildren();

			// add the PG to the added map
			addAGorPG2Map(addedPGs, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}

		// check for a modified condition
		else if ((currentPGVer.getNVer() != priorPGVer.getNVer()) ||
		    (currentPGVer.getNSummaryVer() != priorPGVer.getNSummaryVer())) {

			mLogger.info("Detected modify in Normal PG version");

			// grab the index from the current version
			pgIndex = currentPGVer.getIndex();

			// grab the current PG information
			currentLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) currentPGVer
					.getObjChildren();

			// grab the prior PG information
			priorLDEVPG = (Robj_interface_BASICVerLDEVInNormalPG[]) priorPGVer
					.getObjChildren();

			// add the PG to the modified map
			addAGorPG2Map(modifiedPGs, pgIndex.getIFB4(), pgIndex.getIPG(),
					false);
		}

		// check to see if something in the sub tree changed
		compareLDEVInNormalPG(pgIndex, currentLDEVPG, priorLDEVPG, addedVDEVS,
				removedVDEVs, modifiedVDEVs);
	}

	/**
	 * Compare the current virtual PG Version with the prior version
	 * 
	 * @param currentPaths
	 *            the current version of the virtual PG
	 * @param priorPaths
	 *            the prior version of the virtual PG
	 * @param added
	 *            a map of PGs that were added the specified FB4s
	 * @param removed
	 *            a map of PGs that were removed from the specified FB4s
	 * @param modified
	 *            a map of PGs that were modified for the specified FB4s
	 * @param addedVDEVs
	 *            a map of VDEVs that were added to the specified FB4s
	 * @param removedVDEVs
	 *            a map of VDEVs that were removed to the specified FB4s
	 * @param modifiedVDEVs
	 *            a map of VDEVs that were modified for the specified FB4s
	 */
	private void CompareVirtualPG(Robj_interface_BASICVerVirtualPG currentPaths,
			Robj_interface_BASICVerVirtualPG priorPaths,
			HashMap<Integer, List<Integer>> added,
			HashMap<Integer, List<Integer>> removed,
			HashMap<Integer, List<Integer>> modified,
			HashMap<Integer, List<Integer>> addedVDEVs,
			HashMap<Integer, List<Integer>> removedVDEVs,
			HashMap<Integer, List<Integer>> modifiedVDEVs) {

		// Left null for an unchanged virtual PG, so the subtree compare below returns early.
		Robj_interface_RJiPGIndex pgIndex = null;
		Robj_interface_BASICVerLDEVInVirtualPG[] currentLDEVPG = null;
		Robj_interface_BASICVerLDEVInVirtualPG[] priorLDEVPG = null;

		// check for empty condition
		if (null == currentPaths && null == priorPaths)
			// do nothing
			return;

		// check for removal condition
		else if (currentPaths == null && priorPaths != null) {

			// Only the prior LDEV array is loaded, so the subtree compare records this PG's ACG as
			// removed.
			mLogger.info("Detected removal in Virtual PG version");

			// grab the index from the prior version
			pgIndex = priorPaths.getIndex();

			// grab the prior LDEV information
			priorLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) priorPaths
					.getObjChildren();

			// add the PG to the removed map
			addAGorPG2Map(removed, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}

		// check for an added condition
		else if (currentPaths != null && priorPaths == null) {

			// Only the current LDEV array is loaded, so the subtree compare records this PG's ACG
			// as added.
			mLogger.info("Detected addition in Virtual PG version");

			// grab the index from the current version
			pgIndex = currentPaths.getIndex();

			// grab the current LDEV information
			currentLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) currentPaths
					.getObjChildren();

			// add the PG to the added map
			addAGorPG2Map(added, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}

		// check for a modified condition
		else if ((currentPaths.getNVer() != priorPaths.getNVer()) ||
		    (currentPaths.getNSummaryVer() != priorPaths.getNSummaryVer())) {

			mLogger.info("Detected modify in Virtual PG version");

			// grab the index from the current version
			pgIndex = currentPaths.getIndex();

			// grab the current PG information
			currentLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) currentPaths
					.getObjChildren();

			// grab the prior PG information
			priorLDEVPG = (Robj_interface_BASICVerLDEVInVirtualPG[]) priorPaths
					.getObjChildren();

			// add the PG to the modified map
			addAGorPG2Map(modified, pgIndex.getIFB4(), pgIndex.getIPG(), false);
		}

		// check to see if something in the sub tree changed
		compareLDEVInVirtualPG(pgIndex, currentLDEVPG, priorLDEVPG, addedVDEVs,
				removedVDEVs, modifiedVDEVs);
	}

	/**
	 * Converts a map of PGs into a map of ACGs
	 * 
	 * @param map2Convert
	 *            PG map to convert
	 * @return the converted map
	 */
	private AbstractMap<Integer, List<Integer>> convertPGMap2AGMap(
			HashMap<Integer, List<Integer>> map2Convert) {

		// Each FB4/PG pair is turned into an ACG under the same FB4 key. Pairs with no ACG are
		// dropped, but their FB4 key may remain with an empty list.
		AbstractMap<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();

		Set<Integer> keys = map2Convert.keySet();

		// parse the keys to get the FB4s
		if (null != keys) {
			for (Integer key : keys) {
				List<Integer> pgVals = map2Convert.get(key);
				for (Integer pg : pgVals) {
					// convert the key/value to ACG key/value
					addAGorPG2Map(map, key, pg, true);
				}
			}
		}

		return map;
	}

	/**
	 * Parses a tree set of "fb4-pg" strings into a map of PGs keyed by FB4
	 * 
	 * @param elements
	 *            the tree set of PGs that need to be converted
	 * @param map
	 *            the map to add the parsed PGs to
	 */
	private void parseTreeSet(TreeSet<String> elements,
			HashMap<Integer, List<Integer>> map) {

		// parse the values
		for (String aPG : elements) {
			// Expects decimal "fb4-pg", for example "3-17" gives FB4 3 and PG 17. A negative part
			// such as "-1-2" splits into three pieces and is logged, not parsed. Non-numeric parts
			// throw NumberFormatException out of this method.
			String[] fb4PG = aPG.split("-");

			if (2 == fb4PG.length) {
				Integer fb4 = Integer.parseInt(fb4PG[0]);
				Integer pg = Integer.parseInt(fb4PG[1]);
				List<Integer> list;
				// The map lock only guards creating the per-FB4 list. Repeated PGs are appended
				// again, with no check for duplicates.
				synchronized (map) {
				if (!map.containsKey(fb4)) {
					list = new ArrayList<Integer>();
					map.put(fb4, list);
				} else {
					list = map.get(fb4);
				}
				}
				list.add(pg);
			} else {
				mLogger.log(Level.SEVERE, "{0} could not be parsed properly: {1}", 
						new Object[] { aPG, Arrays.toString(fb4PG)});
			}
		}

	}

	/**
	 * Process the added PG
	 * 
	 * @param added
	 *            the PG/s to process
	 */
	private void processAddedPG(HashMap<Integer, List<Integer>> added) {

		// The PG callback is issued before the external ACG cache update. Both use the same
		// FB4-to-PG map.
		if (!added.isEmpty()) {
			PGInfo[] paths = PGInfo.addPGInfoToCache(added,
					this.getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(),
					CacheUpdateType.ADD, 
					CacheUpdater.CallBackType.PG, paths);	
				paths = null;
				
				ExternalChassisArrayGroup[] ecags = 
					ExternalChassisArrayGroup.addExternalCAGFromCache(added, 
							getSerialNumber());
			
				CacheUpdater.doCallback(this.getSerialNumber(),
						CacheUpdateType.ADD, 
						CacheUpdater.CallBackType.ECAG, ecags);	
					ecags = null;				
		}
	}

	/**
	 * Process the VDEVs that have been added
	 * 
	 * @param added
	 *            the VDEVs that need to be processed
	 */
	private void processAddedVDEV(AbstractMap<Integer, List<Integer>> added) {

		// Failures are logged and not propagated, so the remaining update steps still run.
		try {
			// add the Array Group to cache
			ChassisArrayGroup[] cags = ChassisArrayGroup.addCAGToCache(added,
					this.getSerialNumber());

			// do the callback
			CacheUpdater.doCallback(this.getSerialNumber(),
					CacheUpdateType.ADD, CacheUpdater.CallBackType.VDEV, cags);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying add CAG to cache.", e);
		}
	}

	/**
	 * Process a PG that has been modified
	 * 
	 * @param modified
	 *            the PG/s to process
	 */
	private void processModifiedPG(AbstractMap<Integer, List<Integer>> modified) {

		// modify the PG in cache
		PGInfo[] paths = PGInfo.modifyPGInfoInCache(modified,
				this.getSerialNumber());

		// do the callback
		CacheUpdater.doCallback(this.getSerialNumber(),
				CacheUpdateType.MODIFY, 
				CacheUpdater.CallBackType.PG, paths);
		
		// This method has no catch, so an exception here or in the PG update above propagates to
		// CompareAllPGBranch. All later processing steps are then skipped.
		ExternalChassisArrayGroup[] ecags = 
				ExternalChassisArrayGroup.modifyECAGInCache(modified,
						this.getSerialNumber());

			// do the callback
			CacheUpdater.doCallback(this.getSerialNumber(),
					CacheUpdateType.MODIFY, 
					CacheUpdater.CallBackType.ECAG, ecags);
	}

	/**
	 * Process the VDEVs that have been modified
	 * 
	 * @param modified
	 *            the modified VDEVs that need to be processed
	 */
	private void processModifiedVDEV(AbstractMap<Integer, List<Integer>> modified) {

		// Failures are logged, not rethrown, so later VDEV steps still run.
		try {
			
			// modify the Array Group in cache
			ChassisArrayGroup[] cags = ChassisArrayGroup
					.modifyCAGInCache(modified, this.getSerialNumber());

			// do the callback
			CacheUpdater.doCallback(this.getSerialNumber(),
					CacheUpdateType.MODIFY, CacheUpdater.CallBackType.VDEV,
					cags);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify CAG from cache.", e);
		}
	}

	/**
	 * Process a PG that has been removed
	 * 
	 * @param removed
	 *            the PG/s to process
	 */
	private void processRemovedPG(HashMap<Integer, List<Integer>> removed) {

		// The PG removal callback is issued before the external ACG removal.
		if (!removed.isEmpty()) {
			PGInfo[] paths = PGInfo.removePGInfoFromCache(removed,
					this.getSerialNumber());
			CacheUpdater.doCallback(this.getSerialNumber(),
					CacheUpdateType.DELETE, 
					CacheUpdater.CallBackType.PG, paths);
			
			ExternalChassisArrayGroup[] ecags = ExternalChassisArrayGroup.removeExternalCAGFromCache(removed, 
						getSerialNumber());
			
				CacheUpdater.doCallback(this.getSerialNumber(),
						CacheUpdateType.DELETE, 
						CacheUpdater.CallBackType.ECAG, ecags);
		}
	}

	/**
	 * Process the VDEVs that have been removed
	 * 
	 * @param removed
	 *            the removed VDEVs that need to be processed
	 */
	private void processRemovedVDEV(AbstractMap<Integer, List<Integer>> removed) {

		if (!removed.isEmpty()) {
			// Failures are logged and swallowed so the add step that follows can still run.
			try {
				// remove the Array Group from cache
				ChassisArrayGroup[] cags = ChassisArrayGroup.removeCAGFromCache(
						removed, this.getSerialNumber());

				// do the callback
				CacheUpdater.doCallback(this.getSerialNumber(),
						CacheUpdateType.DELETE, CacheUpdater.CallBackType.VDEV,
						cags);
			} catch (Exception e) {
				mLogger.log(Level.SEVERE, "Exception occurred trying modify CAG in cache.", e);
			}
		}
	}

	/**
	 * Process the VDEVs
	 * 
	 * @param added
	 *            a map containing the FB4s/PGs that have been added
	 * @param removed
	 *            a map containing the FB4s/PGs that have been removed
	 */
	private void processVDEVs(HashMap<Integer, List<Integer>> added,
			HashMap<Integer, List<Integer>> removed) {

		// convert the added and removed maps into ACG maps
		AbstractMap<Integer, List<Integer>> addedVDEVs = convertPGMap2AGMap(added);
		// The resource-group maps are keyed by FB4 with PG values. They must be converted to ACG
		// values before the ChassisArrayGroup cache calls.
		AbstractMap<Integer, List<Integer>> removedVDEVs = convertPGMap2AGMap(removed);

		// first process any VDEVs that may have been removed
		if (null != removedVDEVs && !removedVDEVs.isEmpty())
			processRemovedVDEV(removedVDEVs);

		// add any new VDEVs
		if (null != addedVDEVs && !addedVDEVs.isEmpty())
			processAddedVDEV(addedVDEVs);
	}

	/**
	 * The resource group maps have been updated, process the updates
	 * 
	 * @param type
	 *            the resource group type to process
	 * @param addedElements
	 *            the elements added to the resource group
	 * @param removedElements
	 *            the elements removed from the resource group
	 */
	@Override
	public void RSGUpdated(ResourceGroupInfo.SearchType type,
			TreeSet<String> addedElements, TreeSet<String> removedElements) {

		HashMap<Integer, List<Integer>> added = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, List<Integer>> removed = new HashMap<Integer, List<Integer>>();

		// drop the objects that are in both added & removed from both sets
		Iterator<String> iter = addedElements.iterator();
		// Cancels entries present in both sets, removing them from the caller's TreeSets in place.
		// For example, added {"1-2","1-3"} and removed {"1-3"} become added {"1-2"} and removed
		// {}.
		while (iter.hasNext()) {
			String thisVal = iter.next();
			if (removedElements.remove(thisVal))
				iter.remove();
		}

		// parse the added values
		parseTreeSet(addedElements, added);

		// parse the removed values
		parseTreeSet(removedElements, removed);

		// process the ACG/PG values
		processAddedPG(added);
		// processAddedPG and processRemovedPG check for an empty map themselves, so they are
		// called unconditionally.
		processRemovedPG(removed);

		// process the VDEV values
		processVDEVs(added, removed);
	}
}
