/*
 * Keeps a process-wide record of storage hardware IDs per array serial number. IDs created but not
 * yet assigned live in a map that is serialized to a file in the data directory on every change
 * and reloaded when the single instance is built. Assigned IDs are not cached: each query asks the
 * device for host WWNs from its port and host-group data and for remote iSCSI names from its iSCSI
 * ports, then filters them. Each query also records the nickname of every ID it sees, for later
 * lookup through getWWNNickName.
 */
package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/*
 * Overview:  Singleton class used to manage StorageHardwareID.
 * What does it do: 
 *  Caches information on all ids in existence.
 *  Persists ids which have been created but not assigned.
 *  Provides logic for checking an id.
 */
public class StorageHardwareIDs {	
	private static volatile StorageHardwareIDs theOne = null;
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	public static final UnsignedInteger16 CPV_IDTYPE = ProviderConstants.UINT16_TWO;
	public static final UnsignedInteger16 CPV_iSCSIIDTYPE = ProviderConstants.UINT16_FIVE;
	private static final String UNASSIGNED_HARDWARE_IDS_MAP_SER = "unassignedStorageHardwareIDMap.ser";
	
	/**
	 * Double-checked locking on the volatile field hands out a fully built instance, and the class
	 * lock is taken only while the field is still null.
	 */
	public static StorageHardwareIDs getStorageHardwareIDs() {
		StorageHardwareIDs ret = theOne;
		if (null == ret) {
			synchronized(StorageHardwareIDs.class) {
				ret = theOne;
				if (null == ret) {
					ret = new StorageHardwareIDs();
					theOne = ret;
				}
			}
		}
		return ret;
	}
	public static boolean isIDHostWWN(String id) {
		boolean ret = false;
		
		try {
			// Accepts exactly 16 characters with no lowercase letters that also parse as a base-16
			// number. For example, 50060160ABCD0001 passes, 50060160abcd0001 fails the uppercase
			// check, and 50060160ABCD000G fails in BigInteger, whose exception is swallowed so the
			// method returns false.
			if (null != id && id.length() == 16 && id.toUpperCase().equals(id)) {
				new BigInteger(id, 16);
				ret = true;
			}
		} catch(NumberFormatException nfe) {			
		}
		return ret;
	}
	private static final String[] iqnVals = { "iqn.", "naa.", "eui.", };
	public static boolean isIDiSCSIName(String idValue) {
		boolean ret = false;
		// The first separator must sit at index 3, so the four-character prefix ends with it. That
		// prefix must then equal one of iqnVals exactly.
		int idx = idValue.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR);
		if (3 == idx) {
			String start = idValue.substring(0, 4);
			for(String val:iqnVals) {
				if (start.equals(val)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	/**
	 * Maps an array serial number to the IDs created on it but not yet assigned. It is not final
	 * because loadUnassignedIDs swaps in the deserialized map, and add and remove lock on the map
	 * object itself.
	 */
	private Map<String, Set<String>> unasignedStorageHardwareIDMap = new Hashtable<String, Set<String>>();
	/**
	 * Maps an ID to its nickname and is filled as a side effect of each device query below, so a
	 * nickname is known only for IDs seen in some earlier query.
	 */
	private final Hashtable<String, String> mWWNNickname = new Hashtable<>();
	
	private StorageHardwareIDs() {

		// Runs before the instance is published, so the replacement map is in place before any
		// caller can lock on it.
		loadUnassignedIDs();
	}
	public boolean addUnassignedStorageHardwareID(String serialNum, String id) throws WBEMException {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			// The lock makes the get-or-create of the per-serial set and the file write atomic
			// with respect to removeUnassignedStorageHardwareID.
			synchronized(unasignedStorageHardwareIDMap) {
				Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
				if (null == idList) {
					idList = new HashSet<String>();
					unasignedStorageHardwareIDMap.put(serialNum, idList);
				}
				// HashSet.add returns false for a duplicate, so the file is rewritten only when
				// the set really changed.
				ret = idList.add(id);
				if (ret) {
					writeUnassignedIDs();
				}
			}
		}
		return ret;
	}
	public Set<String> getAllStorageHardwareIDs(RMIObjectMapping device, String expCtrID, String expPortID, String expDomainID, 
			String expHostWWN, String expClientType, ArrayList<String> expIncluded, ArrayList<String> expExcluded) throws WBEMException {
		Set<String> storageHardwareIDs = getAssignedStorageHardwareIDs(
	    		device,
	    		expCtrID,
	    		expPortID,
	    		expDomainID,
	    		expHostWWN,
	    		expClientType,
	    		expIncluded,
	    		expExcluded);
		// Unassigned IDs join the result only when no controller, port or client-type filter is
		// given. A domain filter does not exclude them, while the host WWN, include and exclude
		// tests still apply to each one.
		if (null == expCtrID && null == expPortID && null == expClientType) { 
			Set<String> idList = unasignedStorageHardwareIDMap.get(device.getSerialNumber());
			Iterator<String> unassignedIter = null;
			if (null != idList) {
				unassignedIter = idList.iterator();
			} else {
				unassignedIter = Collections.<String>emptySet().iterator();
			}
			while (unassignedIter.hasNext()) {
				String id = unassignedIter.next();
				if((null == expHostWWN || (null != expHostWWN && expHostWWN.equals(id))) &&
						(null == expIncluded || (null != expIncluded && expIncluded.contains(id))) &&
						(null == expExcluded || (null != expExcluded && !expExcluded.contains(id)))) {
					storageHardwareIDs.add(id);
				}
			}
		}		
		return storageHardwareIDs;
	}
	private Set<String> getAssignedStorageHardwareIDs(RMIObjectMapping device) throws WBEMException {
		return getAssignedStorageHardwareIDs(device, null, null, null, null, null, null, null);
	}
	/**
	 * Every filter is optional and null means no restriction. Both sources add into one HashSet,
	 * so an ID reported by both appears once.
	 */
	private Set<String> getAssignedStorageHardwareIDs(RMIObjectMapping device, 
			String ctrlID, 
		    	String portID, 
		    	String domainID, 
		    	String expHostWWN, 
		    	String clientType, 
			ArrayList<String> expIncluded, 
			ArrayList<String> expExcluded) throws WBEMException {
		HashSet<String> ret = new HashSet<String>(); 
		getFCHostGroupIDs(ret, device, ctrlID, portID, domainID, expHostWWN, clientType, expIncluded, expExcluded);
		getiSCSINames(ret, device, ctrlID, portID, domainID, expHostWWN, clientType, expIncluded, expExcluded);		
		return ret;
	}
	
	private void getFCHostGroupIDs(Set<String> idDestination, RMIObjectMapping device,
			String ctrlID, 
		    	String portID, 
		    	String domainID, 
		    	String expHostWWN, 
		    	String clientType, 
			ArrayList<String> expIncluded, 
			ArrayList<String> expExcluded) throws WBEMException
	{
		ClosableAddableIteratorCB<PortandHostGroupInfo> callback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
		PortandHostGroupInfo.getPortandHostGroupInfo(device.getRMIObject(), callback, null, ctrlID, portID, domainID, expHostWWN, true, null, false);
		CloseableAddableIterator<PortandHostGroupInfo> phgiIter = callback.getWrappedCloseableAddableIter();
		while (phgiIter.hasNext()) {
			PortandHostGroupInfo phgi = phgiIter.next();
			// Each returned host group lists its host WWNs, and only those passing the WWN,
			// include and exclude tests are kept.
			for (String hostWWN : phgi.getHostWWNs()) {
				if((null == expHostWWN || (null != expHostWWN && expHostWWN.equals(hostWWN))) && 
						(null == expIncluded || (null != expIncluded && expIncluded.contains(hostWWN))) && 
						(null == expExcluded || (null != expExcluded && !expExcluded.contains(hostWWN)))) {
					idDestination.add(hostWWN);
				} 
				// Recorded for every host WWN, including ones the filters dropped.
				mWWNNickname.put(hostWWN,phgi.getWWNNickName(hostWWN));					
            		}
		}
	}
	private void getiSCSINames(Set<String> ret, RMIObjectMapping device,
			String ctrlID, 
		    	String portID, 
		    	String domainID, 
		    	String expHostWWN, 
		    	String clientType, 
			ArrayList<String> expIncluded, 
			ArrayList<String> expExcluded
			) throws WBEMException {		
		ClosableAddableIteratorCB<ISCSITargetPort> iSCSIcb = new ClosableAddableIteratorCB<ISCSITargetPort>();
		ISCSITargetPort.getISCSIPorts(
	    		device.getRMIObject(),
	    		iSCSIcb, null == portID ? -1 : Integer.parseInt(portID));
		CloseableAddableIterator<ISCSITargetPort> iSCSIIter = iSCSIcb.getWrappedCloseableAddableIter();
		int expDomainID =  null == domainID ? -1 : Integer.parseInt(domainID); 
		short expCtrID = null == ctrlID ? -1 : Short.parseShort(ctrlID); 		
		while(iSCSIIter.hasNext()) {
			ISCSITargetPort port = iSCSIIter.next();
			List<ISCSITargetPort.ISCSITarget> targets = port.getTargets();
			for(ISCSITargetPort.ISCSITarget target : targets) {
				List<ISCSITargetPort.RemoteiSCSIName> rNames = target.getRemoteNames();
				for(ISCSITargetPort.RemoteiSCSIName rName : rNames) {
					// byteValue keeps only the low eight bits of the host mode, so 261 becomes 5,
					// before it is mapped to a client-type string for comparison.
					byte client = new Integer(target.getHostModeID()).byteValue();
					// -1 or null means that filter was not requested and passes. The controller is
					// derived from the port ID and the target serial number.
					if((-1 == expDomainID || target.getId() == expDomainID) &&
							(-1 == expCtrID || expCtrID == FCPort.getCtrlID((short)port.getPortId(), target.getSerialNumber())) && 
							(null == clientType || (null != clientType && clientType.equals(PortandHostGroupInfo.setClientType(client)))) &&
							(null == expHostWWN || expHostWWN.equals(rName.getName())) &&
							(null == expIncluded || expIncluded.contains(rName.getName())) &&
							(null == expExcluded || !expExcluded.contains(rName.getName()))) {
						ret.add(rName.getName());
					}
					mWWNNickname.put(rName.getName(), rName.getNickName());					
				}
			}
		}
	}
	public Set<String> getUnasignedStorageHardwareIDs(String serialNumber) {
		Set<String> unassigned = unasignedStorageHardwareIDMap.get(serialNumber);
		// Returns the stored set itself, or an immutable empty set when the serial is unknown.
		return unassigned != null ? unassigned : Collections.<String>emptySet();
	}
	public String getWWNNickName(String id) {
		String ret = null;
		if (null != id) {
			ret = mWWNNickname.get(id);			
		}
		return ret;
	}
	public boolean isIDAssigned(RMIObjectMapping device, String id) {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			try {
				// Queries the device with no filters on every call. A WBEMException is swallowed,
				// so a failed query reports the ID as not assigned.
				ret = getAssignedStorageHardwareIDs(device).contains(id);
			} catch(WBEMException we) {				
			}
		}
		return ret;
	}
	public boolean isIDCreated(RMIObjectMapping device, String id) throws WBEMException {
		boolean ret = false;
		Set<String> t = unasignedStorageHardwareIDMap.get(device.getSerialNumber());
		Set<String> idList = null != t ? t : Collections.<String>emptySet();
		// The local set is checked first, so the device is queried only for IDs not found among
		// the unassigned ones.
		if (idList.contains(id)) {
			ret = true;
		} else {
			ret = isIDAssigned(device, id);
		}
		return ret;
	}
	@SuppressWarnings("unchecked")
	private void loadUnassignedIDs() {
		try {
            String dirName  = ProviderConstants.getDatDirectory();
            String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_MAP_SER;
            File test = new File(settingsFile);
            // When the file is missing, the empty Hashtable from the field initializer stays in
            // use.
            if (test.exists()) {
	            try (FileInputStream fin = new FileInputStream(test); ObjectInputStream in = new ObjectInputStream(fin);) {
				// The cast is unchecked, so only a wrong top-level type raises ClassCastException
				// here, and wrong element types surface later at use.
				Map<String, Set<String>> temp = (Map<String, Set<String>>) in.readObject();
				unasignedStorageHardwareIDMap = temp;
			} catch (ClassCastException cce) {
	                mLogger.log(Level.SEVERE,"The file, " + UNASSIGNED_HARDWARE_IDS_MAP_SER + 
	                    " doesn't appear to contain the proper data", cce);					
			} catch (ClassNotFoundException cnfe) {
            	mLogger.log(Level.SEVERE,"Exception attempting to read serialized hardwareIDs", cnfe);
			}
            }
		} catch (IOException ex) {
			// An IOException, including one from a corrupt stream, is logged and leaves the map as
			// it was.
			mLogger.log(Level.SEVERE,"Error trying to read " + UNASSIGNED_HARDWARE_IDS_MAP_SER, ex);
		}
	    	
	}
	public boolean removeUnassignedStorageHardwareID(String serialNum, String id) {
		boolean ret = false;
		if (null != id && id.length() > 0) {
			synchronized(unasignedStorageHardwareIDMap) {
				Set<String> idList = unasignedStorageHardwareIDMap.get(serialNum);
				// An unknown serial returns false, and a set emptied by removal stays in the map
				// and is written out as empty.
				if (null != idList) {
					ret = idList.remove(id);
					if (ret) {
						writeUnassignedIDs();
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Called only while the caller holds the map's lock, so the serialized snapshot matches the
	 * change just made.
	 */
	private void writeUnassignedIDs() {
		String dirName  = ProviderConstants.getDatDirectory();
		String settingsFile = dirName + UNASSIGNED_HARDWARE_IDS_MAP_SER;
		File test = new File(settingsFile);
		// The file is created when missing. Write errors are logged, not thrown, so the in-memory
		// map and the file can drift apart.
		try (FileOutputStream fOut = new FileOutputStream(test); ObjectOutputStream out = new ObjectOutputStream(fOut);) {
			try {
				out.writeObject(unasignedStorageHardwareIDMap);
			} catch (IOException ioe) {
				mLogger.log(Level.SEVERE,"Error trying to write " + UNASSIGNED_HARDWARE_IDS_MAP_SER, ioe);
			}
	    	} catch (IOException ioe) {
		mLogger.log(Level.SEVERE,"Error trying to open " + UNASSIGNED_HARDWARE_IDS_MAP_SER, ioe);
	    	}			
	}
} // class StorageHardwareIDs
