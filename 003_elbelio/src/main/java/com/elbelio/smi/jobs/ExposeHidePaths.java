package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/** 
 * This class contains the logic to perform the Expose and Hide Paths methods of the
 * HTNM SPC 
 */
public class ExposeHidePaths extends AbstractJobImpl implements HitachiJobCallbackIF, CacheUpdateNotifier {
	
	private static String EXPOSE_METHOD_NAME = "ExposePaths";
	private static String HIDE_METHOD_NAME   = "HidePaths";
	
	/**
	 * True for ExposePaths, false for HidePaths; the cache callbacks and every verification check
	 * branch on this flag.
	 */
	private final boolean exposePaths;
	
    /**
     * This object is used to capture the list of Lun Numbers still awaiting a cache update
     */
    private final List<Short> luNums;
	/**
	 * This flag is read without a lock and then re-checked under the lock on this object in
	 * setLuNums and processResult. That way the LUPath callback is registered at most once, and
	 * unregistered at most once. Volatile makes the unlocked read see the latest write.
	 */
	private volatile boolean registeredLUPathCallback;
	
	public ExposeHidePaths(String pSerialNumber, String pUserName, String pIPAddress, 
								CIMObjectPath pOwningSrvc, 
								FCPort fcPort, short portNum, short hostGrp, String[] initiatorPorts,
								short[][] luVals, short[] sLunNum, CIMObjectPath[] protocolControllers,
								String elementName, int hostMode, boolean exposePaths) throws WBEMException {
		super(pSerialNumber, (exposePaths ? EXPOSE_METHOD_NAME : HIDE_METHOD_NAME), pUserName, pIPAddress, 
				pOwningSrvc, 
				"HITACHI_AffectedJobElementSCSIProtocolController", 
				"HITACHI_ControllerCSOwningJobElement", 
				null);
		this.exposePaths = exposePaths;
		
		boolean isFC;
		// With no FCPort given, the port is looked up by number among all port types. Only an OPEN
		// port counts as Fibre Channel; anything else is verified later as an iSCSI target.
		if (null != fcPort) {
			isFC = fcPort.isRequestedType(FCPort.PortTypeRequested.OPEN);
		} else {
			// First try to find the port on the top array
			FCPort localFCPort = FCPort.find(portNum, FCPort.PortTypeRequested.ALL,
					RMIObjectMapping.getRMIObjectMapping(pSerialNumber).getRMIObject());
			if (null == localFCPort) {
				throw new WBEMException("Specified Port and Host are invalid" + portNum);
			}
			isFC = localFCPort.isRequestedType(FCPort.PortTypeRequested.OPEN);
		}
		
		ExposeHidePathsData data = new ExposeHidePathsData(fcPort, portNum, hostGrp, initiatorPorts, 
										luVals, sLunNum, isFC, elementName, hostMode);
		this.setActionItem(data);
		// The list starts empty whatever sLunNum holds; the size only presets capacity. Entries
		// are added through setLuNums and removed by the cache callbacks.
		this.luNums = new ArrayList<Short>((null != sLunNum ? sLunNum.length : 0));
		this.registeredLUPathCallback = false;
		this.setCallback(this);
		// Affected elements stay unset when no protocol controllers are given.
		if ( (null != protocolControllers) && (protocolControllers.length > 0) ) {
			this.setAffectedElements(protocolControllers);				
		} // end if we have some protocol controllers
	}
	
	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemAdded(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
	    // This job registers only for LUPATH callbacks, so the cached object is cast to
	    // LUPathObject.
	    LUPathObject lu = (LUPathObject) pObj;
	    
	    // Check the Lun Numbers
	    ExposeHidePathsData data = this.getActionItem();
	    // An expose job only counts additions; a hide job only counts deletions, in
	    // cacheItemDeleted.
	    if(this.exposePaths) {
	    	mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been added",
	    	new Object[] {this.getJobID(), pObj});
	        checkLunNumList(lu, data);
	    } // end check that we got a new LUPath
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemDeleted(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
	    LUPathObject lu = (LUPathObject) pObj;
	    ExposeHidePathsData data = this.getActionItem();
	    if(!this.exposePaths) {
	    	mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been deleted",
    		new Object[] {this.getJobID(), pObj});
	    	checkLunNumList(lu, data);
	    } // end check that we got a removed LUPath
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.cache.CacheUpdateNotifier#cacheItemModified(java.io.Serializable)
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		// We do nothing
		mLogger.log(Level.FINE, "Job: {0}: cache indicates {1} has been modified",
    	new Object[] {this.getJobID(), pObj});
	}

	/**
	 * Returns true when the iSCSI target is in the requested state. For expose this only means the
	 * target was found. For hide it is true when there is no target or no initiators were
	 * requested, and false as soon as one remote name is still among the requested initiators.
	 */
	private boolean checkiSCSIRemoteNames(final ISCSITargetPort.ISCSITarget target) {
		boolean ret = (null != target);
		mLogger.log(Level.INFO, "Job: {0}: Target: {1}", new Object[]{this.getJobID(), target});
        if (false == exposePaths) {
            if (null != target) {
                ExposeHidePathsData data = this.getActionItem();
                String[] initiators = data.getInitiatorPorts();
                
                // Did we specify any initiators? If not then this test passes
                if ((null != initiators) && (initiators.length > 0)) {
                    // The list is backed by the job's initiator array, so sorting it also reorders
                    // that array in place. The binary search below needs it sorted.
                    final List<String> removedInitPorts = Arrays.asList(initiators);
                    Collections.sort(removedInitPorts);
                    
                    // We got an initial list of remote names, they should have been removed
                    mLogger.log(Level.INFO, "Job: {0}: Verifying that iSCSI Names have been removed: {1}",
                    new Object[] {this.getJobID(), removedInitPorts});
                    final List<ISCSITargetPort.RemoteiSCSIName> remoteNames = target.getRemoteNames();
                    Iterator<ISCSITargetPort.RemoteiSCSIName> remoteNameIterator = remoteNames.iterator();
                    while (remoteNameIterator.hasNext()) {
                        final ISCSITargetPort.RemoteiSCSIName remoteName = remoteNameIterator.next();
                        int index = Collections.binarySearch(removedInitPorts, remoteName.getName());
                        
                        mLogger.log(Level.INFO, "Job: {0}: Binary search returned: {1}", new Object[]{this.getJobID(), index});
                        if (0 <= index) {
                            // Did NOT remove it
                            ret = false;
                            break;
                        } // end if it is still there
                    } // end for each remoteName
                } else {
                	mLogger.log(Level.WARNING, "Job: {0}: has no iSCSI Names specified", this.getJobID());
                    ret = true;
                } // end else no iSCSI Names were specified
            } else {
                ret = true;
            } // end else there is no target
        } // end if this request was for hide paths
        mLogger.log(Level.INFO, "Job: {0}: checkTargetPort returning: {1}", 
        	new Object[]{this.getJobID(), ret});
		return ret;
	}
	
	/**
	 * Check if the Lun Number from the LUPath came from this job, and if so remove
	 * it from the list
	 * @param lu the LUPath the callback added (or removed)
	 * @param data the data of this job
	 */
	private void checkLunNumList(LUPathObject lu, final ExposeHidePathsData data) {
		// check portNum
		// check hostGrp
		// check DKC/CU/LDEV value
		if( (data.portNum == lu.getSPort()) &&
			(data.getHostGrp() == lu.getSHostGrp()) &&
			checkLUVals(lu, data.getLuVals())) {
			mLogger.log(Level.INFO, "Job: {0}: checking if LUPath has been updated: {1}",
					new Object[]{this.getJobID(), lu.toString()});
			mLogger.log(Level.INFO, "Job: {0}: ExposeHidePaths.luNums: {1}", 
					new Object[]{this.getJobID(), luNums});
			// now check to see if this is a Lun Number we added
			short sLunNum = lu.getSLun();
			mLogger.log(Level.INFO, "Job: {0}: checking if {1} is in luNums({2})", 
					new Object[]{this.getJobID(), sLunNum, luNums});
			// The binary search assumes luNums is sorted, which getCoalescableObject ensures. This
			// lookup is unlocked, so it is repeated under the lock before removing, because
			// another callback may have removed the same number meanwhile.
			int index = Collections.binarySearch(luNums, sLunNum);
	    	if(index >= 0){
	    		// The update to the cache is for us
	    		mLogger.log(Level.INFO, "Job: {0}: {1} is in luNums ({2}), at index {3}", 
	    				new Object[]{this.getJobID(), lu, luNums, index});

				try{
					// Sync on luNums so two "cacheUpdateCallbacks" are not trying to remove
					// the same number at the same time
					synchronized( luNums ){
			    		// double check
			    		index = Collections.binarySearch(luNums, sLunNum);
			    		if(index >= 0){
			    			mLogger.log(Level.INFO, "Job: {0}: {1} still in luNums ({2}), at index {3}", 
					    				new Object[]{this.getJobID(), lu, luNums, index});
			    			// Remove this index
			    			luNums.remove(index);
			    			mLogger.log(Level.INFO, "Job: {0}: Index removed, luNums has {1} elements", 
				    				new Object[]{this.getJobID(), luNums.size()});
			    		} // end if we found an index for this
			    		else {
			    			mLogger.log(Level.INFO, "Job: {0}: {1} was removed from luNums ({2})", 
					    				new Object[]{this.getJobID(), lu, luNums});
			    		} // end else index went away
					} // end synchronized on luNums
				} catch (IndexOutOfBoundsException iobe) {
					// If we end up with an IndexOutOfBounds Exception, we will just let the job
					// 		finish and return info that will allow us to research the root cause
					mLogger.log(Level.SEVERE, 
							"Job: {0}: While checking {1} we got an IndexOutOfBoundsException, index is {2} and luNums has {3} elements which are {4}", 
							new Object[] {this.getJobID(), lu, index, luNums.size(), luNums.toString()});
				} // end catch IndexOutOfBounds
	    	} // end if luNum in list
		} // end if expected portNumber, Host Group, and LDKC - CU - Number came back
	} // end checkNumList()
	
	/**
	 * In hide mode this returns true without reading luVals, so any LUPath on the job's port and
	 * host group matches. In expose mode each row must hold DKC, CU and LDEV at indexes 0 to 2,
	 * and one matching row is enough. An empty luVals gives false.
	 */
	private boolean checkLUVals(LUPathObject lu, short[][] luVals) {
		boolean ret = (false == exposePaths);
		for(int x = 0; !ret && (x < luVals.length); x++) {
			short[] vals = luVals[x];
			//luVal[0] is DKC Number
			//luVal[1] is CU Number
			//luVal[2] is LDEV Number
			if(lu.getDKC() == vals[0] &&
			   lu.getCU() == vals[1] &&
			   lu.getLDEV() == vals[2]) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns true when the FC host group is in the requested state. For expose this only means it
	 * was found. For hide it is true when the group is gone, has no WWNs, or no initiators were
	 * requested. It is false if any remaining WWN is still among the requested initiators.
	 */
	private boolean checkPHGIStatus(PortandHostGroupInfo phgi) {
	    // When hiding the paths it could be easier to just delete ths Host Group
		// if it is the last Host in the Host Group. But we leave that choice up
		// to other methods. First make sure we found a port group
		boolean phgiTest = (null != phgi);
		mLogger.log(Level.INFO, "Job: {0}: Initial phgiTest: {1}", 
    	           new Object[]{this.getJobID(),  phgiTest});
		if (false == exposePaths) {
			// if we do not have wwns we are getting somewhere
			String [] wwns = (phgiTest ? phgi.getHostWWNs() : null);
			if (false == phgiTest || null == wwns || wwns.length <= 0) {
				phgiTest = true;
			} else {
				ExposeHidePathsData data = this.getActionItem();
				String[] initiators = data.getInitiatorPorts();
				
				// Did we specify any initiators? If not then this test passes
				if ((null != initiators) && (initiators.length > 0)) {
					// Sorting this view reorders the job's initiator array in place; the binary
					// search needs it sorted.
					final List<String> removedInitPorts = Arrays.asList(initiators);
					Collections.sort(removedInitPorts);
					// We got an initial list of WWN Names, they should have been removed
					mLogger.log(Level.INFO, "Job: {0}: Verifying that initiators have been removed: {1}",
                	           new Object[]{this.getJobID(), removedInitPorts});
					mLogger.log(Level.INFO, "Job: {0}: Current PHGI: {1}",
               	           new Object[]{this.getJobID(), phgi});
					for(String wwn : wwns) {
						int index = Collections.binarySearch(removedInitPorts, wwn);
						mLogger.log(Level.INFO, "Job: {0}: Binary search returned: {1}",
                		           new Object[]{this.getJobID(), index});
						if (0 <= index) {
							phgiTest = false;
							break;
						}
					}
				} 
			} // end else we have a list of wwns
		} // end if this request was for hide paths
		mLogger.log(Level.INFO, "Job: {0}: checkPHGIStatus returning: {1}", 
	           new Object[]{this.getJobID(),  phgiTest});
		return phgiTest;
	}
	
	/**
	 * This method is overridden to return the action item as ExposeHidePathsData
	 */
	@Override
	protected ExposeHidePathsData getActionItem() {
		return (ExposeHidePathsData)super.getActionItem();
	}

	/**
	 * Sorts luNums as a side effect, because setLuNums only appends. The binary searches in
	 * checkLunNumList rely on this order.
	 */
	@Override
	protected Coalescable getCoalescableObject() {
		// We must sort the LunNum list when we build the coalesable object
		//	because it is modified due to the callback update
		Collections.sort(luNums);
		return new CoalescableExposePathsJob(this.exposePaths);
	}
	
	
	@Override
	public void jobStateCallback(HitachiJobCallbackIF.CallBackType type) throws WBEMException {
		switch(type) {
			case BEFORE_TRANSACTION:
				this.getHitachiJobServiceObject().markServerJobStarted(5);
				break;
			case AFTER_TRANSACTION:
				// Verify cache has been updated
				this.processResult();
				break;
			default:
				// do nothing
				break;
		}
		// Update the client - this may trigger a bunch of CIMIndications
		if (type != HitachiJobCallbackIF.CallBackType.AFTER_JOB_COMPLETE) {
			this.getHitachiJobServiceObject().updateJob(this.getJob().getCIMInstance(this.getOwningElement()));
		}
	}
	
    /**
     * Verify that the cache reflects the exposed or hidden paths
     */
    private void processResult() {
    	WBEMException we = null;
    	
    	try {
    		// No failure escapes these steps. A WBEMException is kept, and any other Throwable,
    		// such as a NumberFormatException from a non-numeric DeviceID part, is wrapped with
    		// code 1. So markServerJobDone is always reached.
    		getRMIResult();
    		this.verifyAffectedElementUpdated();
    		this.verifyLUPathsUpdated();
    	} catch (WBEMException e) {
    		we = e;
    	} catch (Throwable t) {
    		we = new WBEMException(1, t.toString(), null, t);
    	}

		// The LUPath callback is unregistered whether or not verification succeeded. The flag is
		// re-read under the same lock setLuNums uses for registration.
		boolean temp = this.registeredLUPathCallback;
		if (temp) {
			synchronized (this) {
				temp = this.registeredLUPathCallback;
				if(temp){
					CacheUpdater.unregisterUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null );
					this.registeredLUPathCallback = false;
					temp = false;
				}
			}
		}
		
		// unassign the Lun Numbers which were assigned
		if ( this.exposePaths ) {
			ExposeHidePathsData exposePathData = this.getActionItem();
			if (null != exposePathData) {
				LUPathObject.unassignLunNumber(this.getDeviceSerial(), exposePathData.portNum, 
						exposePathData.getHostGrp(), exposePathData.getsLunNums());
			}
		}

    	// we stays null only when every step above succeeded.
    	this.getHitachiJobServiceObject().markServerJobDone(we);	
    } // end processResult()
    
    /**
     * Records a Lun Number this job waits for and, on the first call, registers for LUPath cache
     * callbacks. Cache updates that arrive before that registration are not seen.
     */
    protected void setLuNums(final short luNum) {
    	// sync on the luNums list when we add numbers to it
    	synchronized(luNums){
    		this.luNums.add(luNum);
    	}
    	if( false == this.registeredLUPathCallback){
			synchronized(this){
				if( false == this.registeredLUPathCallback ){
    	    		CacheUpdater.registerUpdateCallback(CacheUpdater.CallBackType.LUPATH, this, null );
					this.registeredLUPathCallback = true;
				}
			}
    	}
    }
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(this.getMethodName());
		ret.append("\n");
		ret.append(this.getActionItem().toString());
		return ret.toString();
	}
    
    /**
     * Polls the cache until the protocol controller named among the affected elements reflects the
     * request. Only the first HITACHI_SCSIProtocolController element is used. For iSCSI, its
     * DeviceID parts must parse as shorts.
     */
    private void verifyAffectedElementUpdated() throws WBEMException {
        // Verify that protocol controller exists
        // first find the protocol controller key among the affected elements
        CIMObjectPath[] affectedElems = this.getAffectedElements();
        String pcDevID = null;
        for(CIMObjectPath affectedElem : affectedElems ){
        	String objName = affectedElem.getObjectName();
            if("HITACHI_SCSIProtocolController".equals(objName)){
                pcDevID = (String)affectedElem.getKey("DeviceID").getValue();
                break;
            }
        } // now we have the deviceID of the ProtocolController

        // Starting at -1 allows up to 21 waits of 30 seconds, about ten and a half minutes.
        int retryCount = -1;
        
	    // Split the Device ID of the protocolController into port and domain
		String portID = ProviderLibs.getAllButEndString(pcDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
		String domainID = ProviderLibs.getEndString(pcDevID, ProviderConstants.ID_SEPERATOR_AS_CHAR);

		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(this.getDeviceSerial());
		ISCSITargetPort.ISCSITarget target = null;
		PortandHostGroupInfo phgi = null;
		// Exactly one of phgi and target is looked up, chosen by the port type fixed in the
		// constructor.
		if (this.getActionItem().isFC()) {
			// Try to find the particular host based on the DN Ids
			phgi = PortandHostGroupInfo.find(device.getSerialNumber(), null, null, 
					portID, domainID, null, false, null);
		} else {
			ISCSITargetPort targetPort = ISCSITargetPort.find(device.getRMIObject(), Short.parseShort(portID));
			target = targetPort.getTarget(Short.parseShort(domainID));
		} // end else assume an iscsi port
		// if the check for the looked-up port type is true we leave because we have 
		//	verified that the SCSI Protocol controller has been added
		while ( false == (this.getActionItem().isFC() ? this.checkPHGIStatus(phgi) : this.checkiSCSIRemoteNames(target)) &&
							retryCount < 20) {
		    // An interrupted sleep is not fatal, but it still counts as one retry.
		    try {
		        this.getHitachiJobServiceObject().updateElapsedTime();
			    mLogger.log(Level.FINE, "Job: {0}: SCSIProtocolController({1}) {2} in cache, will retry in {3} seconds.",
			    		new Object[]{this.getJobID(), pcDevID, 
					    			 (this.exposePaths ? "not" : "still"), 30});
			    Thread.sleep(30000);
		    } catch (InterruptedException ie) {
			    mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
		    }
		    
		    // Try to find it again
		    retryCount++;
			if ( this.getActionItem().isFC() ) {
				// Try to find the particular host based on the DN Ids
				phgi = PortandHostGroupInfo.find(device.getSerialNumber(), null, null, 
						portID, domainID, null, false, null);
			} else {
				ISCSITargetPort targetPort = ISCSITargetPort.find(device.getRMIObject(), Short.parseShort(portID));
				target = targetPort.getTarget(Short.parseShort(domainID));
			} // end else assume an iscsi port
		} // end while it wasn't returned to us
		if (retryCount >= 20) {
		    throw new WBEMException("SCSIProtocolController("+pcDevID+") was not "+
		                (this.exposePaths ? "added to" : "removed from") + " cache");
		}
	}
    
    /**
     * This method will check all the Lun Numbers assigned by this request, and check
     * them against the LUPaths in cache, if not all LUPaths are updated in cache, this
     * method will throw an exception 
     * 
     * @throws WBEMException if cache is not updated in the allotted polling time
     */
    private void verifyLUPathsUpdated() throws WBEMException {
        // Callbacks drain luNums while this loops, for up to 20 waits of 30 seconds, ten minutes
        // in all. An empty list returns at once without waiting.
        int retryCount = 0;
    	
        mLogger.log(Level.INFO, "Job: {0}, {1}, waiting for {2} LUPaths to be updated", 
        		new Object[]{this.getJob().getInstanceID(), this.getMethodName(), luNums.size()});
		while( (this.luNums.size() > 0) && (retryCount < 20)) {
		    try {
		        this.getHitachiJobServiceObject().updateElapsedTime();
			    mLogger.log(Level.FINE, "Job: {0}: Not all LUPaths {1} cache, will wait {2} seconds.",
			    		new Object[]{this.getJob().getInstanceID(), 
			    		             (this.exposePaths ? "added to" : "removed from"), 30});
			    Thread.sleep(30000);
		    } catch (InterruptedException ie) {
			    mLogger.log(Level.FINEST, "transaction sleep interrupted - this is OK", ie);
		    }
		    retryCount++;
		}

		// Any Lun Number still listed fails the job.
		if (this.luNums.size() > 0) {
			mLogger.log(Level.SEVERE, "Job: {0}, {1}, not all LUPaths have been updated: {2}",
            		new Object[]{this.getJob().getInstanceID(), this.getMethodName(), 
							     luNums.toString()});
		    throw new WBEMException("Job: " + this.getJob().getInstanceID() + ", LUPaths not updated in allowed time.");
		} else {
		    mLogger.log(Level.INFO, "Job: {0}, {1}, all LUPaths have been updated",
            		new Object[]{this.getJob().getInstanceID(), this.getMethodName()});
		}
    } // end verifyLUPathsUpdated()
}
