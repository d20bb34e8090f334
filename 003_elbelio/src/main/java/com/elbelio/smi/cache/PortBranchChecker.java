package com.elbelio.smi.cache;

import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ISCSIreadAllPortInfo;
import com.elbelio.smi.common.ISCSIreadAlliScsiInitiator;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Handles update requests whenever there are changes to configuration data
 * under the BASIC branch of the Version Tree on a subsystem.
 * 
 */
public class PortBranchChecker extends AbstractVersionChecker implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {
		
	/**
	 * Register the class for updates.
	 * @param serialNum The subsystem serial number.
	 */
    protected PortBranchChecker(String serialNum) {
        // Registers this instance both for BASIC version changes and for PORT resource-group
        // changes. processAddedPort and processRemovedPort can therefore run from the updater path
        // and from the "RSG Callback" thread at the same time.
        super(serialNum);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
        ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PORT, this);
    }
    
    /**
     * Starts a daemon thread that diffs the iSCSI initiators and fires PORT callbacks. The thread
     * is returned so ComparePorts can join it. Failures are only logged inside the thread, so a
     * join never sees them.
     */
    private Thread checkiSCSIInitiators() {
    	Runnable checker = new Runnable() {
			public void run() {
				try {
					mLogger.log(Level.INFO, "{0} starting", Thread.currentThread().getName());
					// Initialize lists to be used.
					List<ISCSIreadAlliScsiInitiator> added = new ArrayList<ISCSIreadAlliScsiInitiator>();
					List<ISCSIreadAlliScsiInitiator> modified = new ArrayList<ISCSIreadAlliScsiInitiator>();
					List<ISCSIreadAlliScsiInitiator> removed = new ArrayList<ISCSIreadAlliScsiInitiator>();
		
					//Get the updated initiators.
					ISCSIreadAlliScsiInitiator.update(getSerialNumber(), added, modified, removed);
					mLogger.log(Level.INFO, "ISCSIreadAlliScsiInitiator added: {0}, modified {1}, removed {2}",
							new Object[]{added.size(), modified.size(), removed.size()});
					
					// Process the changes.
					if (!modified.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, 
								CacheUpdater.CallBackType.PORT, 
								modified.toArray(new ISCSIreadAlliScsiInitiator[modified.size()]));
					}
					if (!added.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, 
								CacheUpdater.CallBackType.PORT, 
								added.toArray(new ISCSIreadAlliScsiInitiator[added.size()]));
					}
					if (!removed.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, 
								CacheUpdater.CallBackType.PORT, 
								removed.toArray(new ISCSIreadAlliScsiInitiator[removed.size()]));
					}
				} catch (Throwable t) {
					mLogger.log(Level.SEVERE, "Error updating ISCSIreadAlliScsiInitiator!", t);
				} finally {
					mLogger.log(Level.INFO, "{0} exiting", Thread.currentThread().getName());
				}
			}
    	};
    	
    	Thread t = new Thread(checker);
		// As a daemon, this thread does not keep the JVM alive if shutdown begins while a diff is
		// running.
		t.setDaemon(true);
		t.setName("ISCSIreadAlliScsiInitiator Checker");
		t.start();
    	return t;
    }
    
    /**
     * Same pattern as checkiSCSIInitiators, for iSCSI target ports. The returned thread is joined
     * by ComparePorts.
     */
    private Thread checkiSCSIPorts() {
    	Runnable checker = new Runnable() {
			public void run() {
				try {
					mLogger.log(Level.INFO, "{0} starting", Thread.currentThread().getName());
					// Initialize lists to be used.
					List<ISCSIreadAllPortInfo> added = new ArrayList<ISCSIreadAllPortInfo>();
					List<ISCSIreadAllPortInfo> modified = new ArrayList<ISCSIreadAllPortInfo>();
					List<ISCSIreadAllPortInfo> removed = new ArrayList<ISCSIreadAllPortInfo>();
		
					//Get the updated iSCSI ports.
					ISCSIreadAllPortInfo.update(getSerialNumber(), added, modified, removed);
					mLogger.log(Level.INFO, "ISCSITargISCSIreadAllPortInfo added: {0}, modified {1}, removed {2}",
							new Object[]{added.size(), modified.size(), removed.size()});
					
					// Process the changes.
					if (!modified.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, 
								CacheUpdater.CallBackType.PORT, 
								modified.toArray(new ISCSITargetPort[modified.size()]));
					}
					if (!added.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, 
								CacheUpdater.CallBackType.PORT, 
								added.toArray(new ISCSITargetPort[added.size()]));
					}
					if (!removed.isEmpty()) {
						CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, 
								CacheUpdater.CallBackType.PORT, 
								removed.toArray(new ISCSITargetPort[removed.size()]));
					}
				} catch (Throwable t) {
					mLogger.log(Level.SEVERE, "Error updating ISCSIreadAllPortInfo!", t);
				} finally {
					mLogger.log(Level.INFO, "{0} exiting", Thread.currentThread().getName());
				}
			}
    	};
    	
    	Thread t = new Thread(checker);
		t.setDaemon(true);
		t.setName("ISCSIreadAllPortInfo Checker");
		t.start();
		
		return t;
    }

    
    /**
	 * This method uses the Version Tree events to see what has changed in
	 * the other branches. Here it loops through the AllPort Branch, which will
	 * then loop through the Port Branches.
	 * 
	 * The child elements, will either be added, removed or updated in the cache.
	 * 
	 * @see com.elbelio.smi.cache.AbstractVersionChecker#checkVersionDetails(Robj_interface_VerLeaf[], Robj_interface_VerLeaf[])
	 */
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
		//Loop through the AllPort Branch (child index 2)
		CompareAllPortBranch((Robj_interface_BASICVerAllPort)currentChildren[2],
				 (Robj_interface_BASICVerAllPort)prevChildren[2]);
	}
	
	/**
	 * Loops through the AllPort Branch, which will go on to loop through the
	 * Port Branches.
	 * 
	 * @param current
	 * @param prior
	 */
    private void CompareAllPortBranch(Robj_interface_BASICVerAllPort current, 
    							 Robj_interface_BASICVerAllPort prior){
		//Check the input
		if(current == null || prior == null){
			mLogger.log(Level.FINER, "Version info null, {0} {1}", 
					new Object[]{(null != current) ? "" : "current null", 
								 (null != prior) ? "" : "prior null"});
			return;
		}

		// A change in either counter triggers the full port walk. When both counters are equal, no
		// port children are read and no iSCSI threads start.
		if (current.getNVer() != prior.getNVer() ||
				current.getNSummaryVer() != prior.getNSummaryVer()) {
			mLogger.info("Detected change in ALL Port version");

			//Compare ports
			ComparePorts((Robj_interface_BASICVerPort[])current.getObjChildren(), 
						 (Robj_interface_BASICVerPort[])prior.getObjChildren());
		} // if changed
	} // end method CompareAllPortBranch

    
    /**
     * Method that will actually loop through the Port Branches, processing them
     * in added, modified, or removed.
     * 
     * In addition, 2 threads are started first to update the iSCSI Port and
     * Initiator information; they run alongside the FC Port processing and are
     * waited upon before this method returns.
     * 
     * @param current
     * @param prior
     */
    private void ComparePorts(Robj_interface_BASICVerPort[] current, 
						 Robj_interface_BASICVerPort[] prior){
    	// Both iSCSI threads start before the FC loop so they run alongside it. They are joined
    	// only after the FC changes have been processed.
    	List<Thread> wait4Threads = new ArrayList<Thread>();
    	
    	//Configure ISCSI ports if needed.
		wait4Threads.add(checkiSCSIPorts());
		//Configure the ISCSI Initiators if needed
		wait4Threads.add(checkiSCSIInitiators());
		
		//Process the Port information.
		
		//Create lists to contain more meaningful information for proper processing.
		List<Short> added = new ArrayList<Short>();
		List<Short> modified = new ArrayList<Short>();
		List<Short> removed = new ArrayList<Short>();
		
		// Loop through the data.
		for(short index = 0; index < current.length; index++){
			// The slot index is the port number. Null in both arrays means no port. Null only in
			// current means removed, null only in prior means added, and a differing NVer means
			// modified. Example: current [a, null, c] against prior [a, b, null] gives removed [1]
			// and added [2]. prior must have at least current.length slots.
			if(current[index] != null || prior[index] != null){
				if(current[index] == null && prior[index] != null){
					removed.add(index);
				}
				else if(current[index] != null && prior[index] == null){
					added.add(index);
				}
				else {
					if(current[index].getNVer() != prior[index].getNVer()){
						modified.add(index);
					}
				}
			}
		}
		
		// Modified ports are handled first and also receive the removed and added indexes.
		// Removals are then applied before additions.
		if(!modified.isEmpty()){
			processModifiedPort(modified, removed, added);
		}
		if(!removed.isEmpty()){
			processRemovedPort(removed);
		}
		if (!added.isEmpty()){
			processAddedPort(added);
		}
		
        // wait for the iSCSI threads to complete
        for (Thread t : wait4Threads) {
            // A thread that has already finished is not joined. An interrupt ends the wait only
            // for that thread and is logged at FINE, so the method can return while that thread is
            // still running.
            if (null != t && t.isAlive()) {
                try {
                	mLogger.log(Level.INFO, "Waiting for {0} to complete", t.getName());
                    t.join();
                } catch (InterruptedException e) {
                	mLogger.log(Level.FINE, t.getName() + " interuptted.", e);
                }
            }
        }
		 
    } // End method ComparePorts
    
    /**
     * If addFCPortToCache throws, the error is logged and no ADD callback is sent.
     */
    private void processAddedPort(List<Short> added){
		FCPort [] dns = null;
		 try {
			dns = FCPort.addFCPortToCache(added, getSerialNumber());
		    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.PORT, dns);
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Exception occurred trying to add FCPort to cache.", t);
		}
    }
    
    private void processModifiedPort(List<Short> modified, List<Short> removed, List<Short> added){
		FCPort [] ports = null;
		
		 try {
			ports = FCPort.modifyFCportInCache(getSerialNumber(),modified, removed, added);
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PORT, ports);
		 } catch (Throwable e) {
			 mLogger.log(Level.SEVERE, "Exception occurred trying modify FCPort in cache.", e);
		 }
    }
    
    /**
     * Only WBEMException is caught here. Any other throwable reaches the caller, which is
     * ComparePorts or RSGUpdated.
     */
    private void processRemovedPort(List<Short> removed){
		FCPort[] ports = null;
		try {
			ports = FCPort.removeFCPortFromCache(removed, getSerialNumber());
		    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.PORT, ports);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying remove FCPort from cache.", e);
		}
    }

    /** {@inheritDoc} */
	public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements,
			TreeSet<String> removedElements) {
		
		//Convert the portIDs to shorts.
		if (!removedElements.isEmpty()) {
			// Each ID must parse as a short. A NumberFormatException leaves this method, and the
			// RSG callback loop logs it against this callee. Removals are applied before
			// additions, so an ID present in both sets ends up added.
			List<Short> removed = new ArrayList<Short>(removedElements.size());
			for (String val : removedElements) {
				removed.add(Short.parseShort(val));
			}
			processRemovedPort(removed);
		}
		if(!addedElements.isEmpty()){
			List<Short> added = new ArrayList<Short>(addedElements.size());
			for (String val : addedElements) {
				added.add(Short.parseShort(val));
			}
			processAddedPort(added);
		}
	}
}// End class
