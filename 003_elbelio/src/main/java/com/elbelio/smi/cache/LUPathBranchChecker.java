/*
 * Finds LU path changes per port by comparing version trees, then updates the LU-path and
 * port/host-group caches and sends callbacks. Each instance registers at construction for BASIC
 * version checks and PHGI resource-group updates. A version check reads child 3 of each tree. If
 * both of its versions match, nothing happens; otherwise each port is sorted as removed, added or
 * modified. For each group in that order, path processing runs and then host-group processing. The
 * path steps collect affected [cu, ldev] pairs in one shared list, which ends up in
 * LDEVBranchChecker.processAffectedDNs as modifications. Resource-group updates become a port list
 * handled as host-group modifications only.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllLUPath;
import lanvivan.common.Robj_interface_BASICVerLUPathPerPort;
import lanvivan.common.Robj_interface_VerLeaf;

public class LUPathBranchChecker extends AbstractVersionChecker implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {

	
	/**
	 * Registration here means each new instance receives BASIC version comparisons and PHGI
	 * resource-group changes.
	 */
	protected LUPathBranchChecker(String serialNum) {
		super(serialNum);

		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);

		ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PHGI, this);

	}


	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {

		// Index 3 of each child array must hold the all-LU-path node; any other type fails the
		// cast.
		CompareAllLUPathBranch(
			(Robj_interface_BASICVerAllLUPath) currentChildren[3],
			(Robj_interface_BASICVerAllLUPath) prevChildren[3]);

	}

	private void CompareAllLUPathBranch(Robj_interface_BASICVerAllLUPath current, Robj_interface_BASICVerAllLUPath prior) {

		Robj_interface_VerLeaf[] currentChildren;
		Robj_interface_VerLeaf[] priorChildren;
		Robj_interface_BASICVerLUPathPerPort[] currentPaths;
		Robj_interface_BASICVerLUPathPerPort[] priorPaths;

		// Weed out the early exits
		if ((current.getNVer() == prior.getNVer()) && (current.getNSummaryVer() == prior.getNSummaryVer())) {

		} else {
			mLogger.info("Detected change in ALLLUPath version");

			currentChildren = current.getObjChildren();
			priorChildren = prior.getObjChildren();
			currentPaths = (Robj_interface_BASICVerLUPathPerPort[]) currentChildren;
			priorPaths = (Robj_interface_BASICVerLUPathPerPort[]) priorChildren;
			ComparePathPerPort(currentPaths, priorPaths);
		}

	}

	/**
	 * Sorts ports by index over the current array's length, reading the prior array at the same
	 * index. Example: port 2 present before and null now goes to removedPorts, and port 4 with
	 * nVer 10 then 11 goes to modifiedPorts. Only nVer is compared at port level.
	 */
	private void ComparePathPerPort(Robj_interface_BASICVerLUPathPerPort[] currentPaths,
			Robj_interface_BASICVerLUPathPerPort[] priorPaths) {
		List<Short> addedPorts = new ArrayList<>();
		List<Short> removedPorts = new ArrayList<>();
		List<Short> modifiedPorts = new ArrayList<>();

		// Shared by all three path steps, which append to it the device numbers their LU-path
		// changes touch.
		LinkedList<Short[]> affectedDNs = new LinkedList<>();

		for (short portID = 0; portID < currentPaths.length; portID++) {
			// Weed out the early exits
			// what to do if the whole port is gone or not, might as well be full refresh.
			if (currentPaths[portID] == null && priorPaths[portID] == null) {
				continue;
			} else if (currentPaths[portID] == null && priorPaths[portID] != null) {
				//LUPath was removed
				removedPorts.add(Short.valueOf(portID));
			} else if (currentPaths[portID] != null && priorPaths[portID] == null) {
				//LUPath was added
				addedPorts.add(Short.valueOf(portID));
			} else if (currentPaths[portID].getNVer() != priorPaths[portID].getNVer()) {
				modifiedPorts.add(Short.valueOf(portID));
			}
		}

		// Removals are handled before additions and modifications. For each group, the LU-path
		// cache is updated before the host-group cache.
		if ( (removedPorts != null) && (!removedPorts.isEmpty()) ){
			processRemovedPath(removedPorts,affectedDNs);
			processRemovedPGHI(removedPorts);
		}

		if ( (addedPorts != null) && (!addedPorts.isEmpty()) ){
			processAddedPath(addedPorts,affectedDNs);
			processAddedPGHI(addedPorts);
		}

		if ( (modifiedPorts != null) && (!modifiedPorts.isEmpty()) ){
			processModifiedPath(modifiedPorts,affectedDNs);
			processModifiedPGHI(modifiedPorts);
		}


		// Update the device numbers affected by the LUPath changes
		if ( (affectedDNs != null) && (!affectedDNs.isEmpty()) ) {
			// Passed as the modified queue only, so affected device numbers produce a MODIFY
			// callback; the callee clears the list.
			LDEVBranchChecker.processAffectedDNs(null, affectedDNs, null, getSerialNumber());
		}

	}


	/**
	 * LUPathObject.addLUPathToCache updates the cache for the added ports and may append affected
	 * pairs. A null or empty result means no callback; a WBEMException is logged, and the caller
	 * still goes on to the host-group step.
	 */
	private void processAddedPath(List<Short> addedPorts, LinkedList<Short[]> affectedDNs){

        try{

			LUPathObject[] paths = LUPathObject.addLUPathToCache(addedPorts, affectedDNs, getSerialNumber());

			if(null==paths || paths.length==0){
				return;
			}
			else{
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH,
					paths);
			}
		}
		catch(WBEMException e){

		    mLogger.log(Level.SEVERE,
	    		"Exception occurred trying add LUPath(" + addedPorts + ") to "
			+ getSerialNumber(),
	    		e);
		}

	}

	/**
	 * Adds host-group info for the given ports to the cache and sends one ADD callback, but only
	 * if something came back; a WBEMException is only logged.
	 */
	private void processAddedPGHI(List<Short> addedPorts){

        try{

				PortandHostGroupInfo[] pghis = PortandHostGroupInfo.addPGHIToCache(addedPorts, getSerialNumber());

				// skip the callback if there are no changed pghis
				if(null==pghis || pghis.length ==0){
					return;
				}
				else{
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP,
						pghis);
				}
        }
		catch(WBEMException e){

	    mLogger.log(Level.SEVERE,
	    		"Exception occurred trying add PGHI(" + addedPorts + ") to "
			+ getSerialNumber(),
	    		e);
		}

     }

	/**
	 * LUPathObject.modifyCachedLUPath fills two lists and may append affected pairs. The first
	 * list goes out as ADD and the second as DELETE, each only when it is non-empty.
	 */
	private void processModifiedPath(List<Short> modifiedPorts, LinkedList<Short[]> affectedDNs){

		try{

        // create lists of added and removed paths based on changed LUN paths
			ArrayList<LUPathObject> paths4LDEV = new ArrayList<>();
			ArrayList<LUPathObject> paths4HostGroup = new ArrayList<>();

        LUPathObject.modifyCachedLUPath(modifiedPorts, paths4LDEV, paths4HostGroup, affectedDNs, getSerialNumber());

        // send callback for added paths
        if(null != paths4LDEV && !paths4LDEV.isEmpty()){
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.LUPATH,
					paths4LDEV.toArray(new LUPathObject[paths4LDEV.size()]));
        }

        // send callback for removed paths
        if(null != paths4HostGroup && !paths4HostGroup.isEmpty()){
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH,
					paths4HostGroup.toArray(new LUPathObject[paths4HostGroup.size()]));
        }
		}
		catch(WBEMException e){

	    mLogger.log(Level.SEVERE,
	    		"Exception occurred trying remove LUPath from "
			+ getSerialNumber(),
	    		e);
		}

	}

	/**
	 * PortandHostGroupInfo.modifyCachedPHGI fills three lists, which go out as MODIFY (third
	 * list), ADD (first) and DELETE (second), each only when it is non-empty. RSGUpdated also
	 * calls this with its port list.
	 */
	private void processModifiedPGHI(List<Short> modifiedPorts){

		try{

        // create lists of added, removed and modified host groups for the changed ports
			ArrayList<PortandHostGroupInfo> paths4LDEV = new ArrayList<>();
			ArrayList<PortandHostGroupInfo> paths4HostGroup = new ArrayList<>();
			ArrayList<PortandHostGroupInfo> paths4CacheChange = new ArrayList<>();

        PortandHostGroupInfo.modifyCachedPHGI(modifiedPorts, paths4LDEV, paths4HostGroup, paths4CacheChange, getSerialNumber());

        // send callback for modified host groups
        if(null != paths4CacheChange && !paths4CacheChange.isEmpty()){
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PORTHOSTGROUP,
					paths4CacheChange.toArray(new PortandHostGroupInfo[paths4CacheChange.size()]));
        }

        // send callback for added host groups
        if(null != paths4LDEV && !paths4LDEV.isEmpty()){
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORTHOSTGROUP,
					paths4LDEV.toArray(new PortandHostGroupInfo[paths4LDEV.size()]));
        }

        // send callback for removed host groups
        if(null != paths4HostGroup && !paths4HostGroup.isEmpty()){
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP,
					paths4HostGroup.toArray(new PortandHostGroupInfo[paths4HostGroup.size()]));
        }
		}
		catch(WBEMException e){

	    mLogger.log(Level.SEVERE,
	    		"Exception occurred trying remove LUPath from "
			+ getSerialNumber(),
	    		e);
		}

	}


	/**
	 * Removes the ports' LU paths from the cache, collecting affected pairs, and sends a DELETE
	 * callback unless the result is null or empty.
	 */
	private void processRemovedPath(List<Short> removedPorts, LinkedList<Short[]> affectedDNs){

		try{
			LUPathObject[] paths = LUPathObject.removeLUPathFromCache(removedPorts, affectedDNs, getSerialNumber());

	        // skip the callback if there are no changed paths
			if(null==paths || paths.length ==0){
				return;
			}
			else{
				// send callback
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.LUPATH,
						paths);
			}
		}
		catch(WBEMException e){

		mLogger.log(Level.SEVERE,
	    		"Exception occurred trying remove LUPath(" + removedPorts + ") from "
			+ getSerialNumber(),
	    		e);
		}

	}

	/**
	 * Removes the ports' host-group info from the cache and sends a DELETE callback only when
	 * something was removed.
	 */
	private void processRemovedPGHI(List<Short> removedPorts){

		try{
			PortandHostGroupInfo[] pghis = PortandHostGroupInfo.removePGHIFromCache(removedPorts, getSerialNumber());

	        // skip the callback if there are no changed pghis
			if(null==pghis || pghis.length ==0){
				return;
			}
			else{
				// send callback
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORTHOSTGROUP,
						pghis);
			}

		}
		catch(WBEMException e){

	    mLogger.log(Level.SEVERE,
	    		"Exception occurred trying remove PGHI(" + removedPorts + ") from cache.",
	    		e);

		}

	}


	/**
	 * Takes the port ID as the text before the first colon of each element; for example, "12:3"
	 * gives port 12. Added and removed elements go into one list, so a port can appear more than
	 * once. A NumberFormatException is logged and that element is skipped. The list is handled as
	 * host-group modifications, and the search type is not checked.
	 */
	@Override
	public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements, TreeSet<String> removedElements) {
        // convert changes to a port list
        // send the list to the event processor method

        int aSize = addedElements.size();
        int rSize = removedElements.size();
        // Figure out roughly how many elements we will have in our list.
        List<Short> changed = new ArrayList<Short>(((int)((rSize+aSize)*1.5)));

        String tStr;

        for(Iterator<String> iter = addedElements.iterator(); iter.hasNext();){
           tStr=iter.next();
           try{
               int colon = tStr.indexOf(':');
               // First part of the RSG is the port ID.
               changed.add(Short.valueOf(Short.parseShort(tStr.substring(0, colon))));
           }
           catch(NumberFormatException nfe){
               mLogger.log(Level.SEVERE, nfe + " converting " + tStr,
                       nfe);
           }
        }

        for(Iterator<String> iter = removedElements.iterator(); iter.hasNext();){
           tStr=iter.next();
           try{
               int colon = tStr.indexOf(':');
               // First part of the RSG is the port ID.
               changed.add(Short.valueOf(Short.parseShort(tStr.substring(0, colon))));
           }
           catch(NumberFormatException nfe){
               mLogger.log(Level.SEVERE, nfe + " converting " + tStr,
                       nfe);
           }
        }


		// send to local method to manage
		processModifiedPGHI(changed);

	}

}
