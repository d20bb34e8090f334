package com.elbelio.smi.cache;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.RmcpPairInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RMCPVerAllPair;
import lanvivan.common.Robj_interface_RMCPVerPairPerCU;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Handles update requests whenever there are changes to configuration data
 * under the REMOTE_COPY branch of the Version Tree on a subsystem.
 */
public class RCMPBranchChecker extends AbstractVersionChecker {
	
	/** The logger for this class. */
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    /**
     * Register the class for updates.
     * @param serialNum The subsystem serial number.
     */
    protected RCMPBranchChecker(String serialNum) {
        super(serialNum);
        // Receives version changes for the REMOTE_COPY branch of this subsystem.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.REMOTE_COPY, this);
    }

    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        mLogger.info("Change detected in REMOTE COPY branch");
        // go directly to the ALLPair version of REMOTE COPY
        Robj_interface_RMCPVerAllPair current = (Robj_interface_RMCPVerAllPair)currentChildren[0];
        Robj_interface_RMCPVerAllPair prev = (Robj_interface_RMCPVerAllPair)prevChildren[0];
        if (current.getNVer() != prev.getNVer() || prev.getNSummaryVer() != current.getNSummaryVer()) {
            List<Robj_interface_RJiCUIndex> cuIndexes = new ArrayList<Robj_interface_RJiCUIndex>();
            try{
            	
	        	RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject();
	        	
	            mLogger.log(Level.INFO,"Detected change in RMCP version on {0}", new Object[]{getSerialNumber()});
	            // get the pairs per CU
	            Robj_interface_RMCPVerPairPerCU[] curRMCPData = (Robj_interface_RMCPVerPairPerCU[])current.getObjChildren();
	            Robj_interface_RMCPVerPairPerCU[] prevRMCPData = (Robj_interface_RMCPVerPairPerCU[])prev.getObjChildren();
	            // The loop index serves as the CU number. prevRMCPData must be at least as long as
	            // curRMCPData.
	            for (short i = 0; i < curRMCPData.length; i++) {
	                if (curRMCPData[i].getNVer() != prevRMCPData[i].getNVer() ) {
	                    // CU level has changed in some way, we need to do some deeper checks
	                	mLogger.log(Level.INFO,"Detected change in CU: {0} on {1}", new Object[]{i, getSerialNumber()});
	                	Robj_interface_RJiCUIndex temp = (Robj_interface_RJiCUIndex)rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
	                    	temp.setSCU(i);
	                    	temp.setSLDKC((short)0);
	                    	cuIndexes.add(temp);
	                }
	            }
	            // Stays null when no CU changed, and that null is what checkCachedPairs then
	            // receives.
	            Robj_interface_RJiLDEVIndex[] lDEVIndexes2Get = null;
	            // we have a CU that needs to be checked for pairs
	            if (cuIndexes.size() > 0) {
	            	mLogger.log(Level.FINE, "Convert {0} CU indexes", cuIndexes.size());
	            	lDEVIndexes2Get = rmiObj.getLDEVIndex(cuIndexes.toArray(new Robj_interface_RJiCUIndex[cuIndexes.size()]));
	            } else {
	                // we don't have any CUs, but the RCMP version changed.
	                // We will just scan ALL the pairs to make sure we have a copy.
	            	mLogger.warning("Cache update looking for all RmcpPairInfo from back end, informational only");
	            }
	            
	            List<RmcpPairInfo> added = new ArrayList<RmcpPairInfo>();
	    		 List<RmcpPairInfo> modified = new ArrayList<RmcpPairInfo>();
	    		 List<RmcpPairInfo> removed = new ArrayList<RmcpPairInfo>();
	
	    		 // Only the TC pair type is compared here.
	    		 RmcpPairInfo.checkCachedPairs(rmiObj, RmcpPairInfo.PairCheckType.TC, lDEVIndexes2Get, added, modified, removed);
	    		 
	    		if (!added.isEmpty()) {
	    			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, CacheUpdater.CallBackType.REMOTE_COPY, 
	    					added.toArray(new RmcpPairInfo[added.size()]));
	    		}
	    		if (!modified.isEmpty()) {
	    			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, CacheUpdater.CallBackType.REMOTE_COPY, 
	    					modified.toArray(new RmcpPairInfo[modified.size()]));
	    		}
	    		if (!removed.isEmpty()) {
	    			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, CacheUpdater.CallBackType.REMOTE_COPY, 
	    					removed.toArray(new RmcpPairInfo[removed.size()]));
	    		}
                
    		} catch (Throwable e) {
    			// The cause chain is followed to its root. Only the innermost throwable is logged,
    			// so outer wrappers' traces do not appear.
    			Throwable t = e;
    			while (null != t.getCause()) {
    				t = t.getCause();
    			}
    			mLogger.log(Level.SEVERE, "Exception updating RmcpPairInfo in cache for  " + getSerialNumber() + " - " + t, t);
    		}
        }
    }
}
