/*
 * Represents a resource group of a storage array, identified by serial number, as an id, a
 * nickname and four sorted sets of string keys: device numbers, parity groups written "fb4-pg",
 * host groups written "port:id" and port numbers. Groups are read from the remote back end as one
 * raw record per group, and each record goes to a WorkerThread on a task processor that turns it
 * into a ResourceGroupInfo, optionally keeping only groups that hold a given device, parity group,
 * host group, iSCSI target or port. cache stores the full list per serial number, and
 * getResourceInfo and the find overloads search that cached array with one worker per group,
 * falling back to the back end when nothing is cached. Workers share a TaskProcessor whose stop
 * flag ends a search after a match, and the worker whose taskDone count drops below one calls done
 * on the callback. compareCachedResourceGroup2Backend diffs the cached and back-end lists by id
 * and reports the groups and member keys that were added or removed.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.ProcessTask;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RSGHostGroupIndex;
import lanvivan.common.Robj_interface_RSGInfo;
import lanvivan.common.Robj_interface_RSGgetRsg;
import lanvivan.common.Robj_interface_RSGgetRsgs_IN;
import lanvivan.common.Robj_interface_RSGgetRsgs_OUT;

/**
 * Equality covers superclass state, the id, the nickname and all four key sets, while ordering
 * uses the id alone, so a cached and a back-end copy of the same group sort together and can be
 * paired by binary search even when their members differ.
 */
public class ResourceGroupInfo extends AbstractBaseCommonObject implements
        Comparable<ResourceGroupInfo> {

	/**
	 * One unit of parallel work: in search mode it checks a single cached group for a key,
	 * otherwise it converts one raw back-end record and applies the filter arguments it was given.
	 * Returning false from either path sets the shared stop flag.
	 */
	private static class WorkerThread implements Task {
		private Robj_interface_RSGgetRsg mInfoDetail;
		private BaseDeviceNumber mDN ;
		private PGInfo mPGInfo;
		private PortandHostGroupInfo mPHGI;
		private FCPort mPort;
		private ISCSITargetPort.ISCSITarget mTarget;
		private Short mPortID;
		private final TaskProcessor mTheTask;
		private final IteratorCallback<ResourceGroupInfo> mCallback;
		private final boolean mContinueOnError;
		private ResourceGroupInfo mRSG;
		private String mKey;
		/**
		 * Chooses the path taken in doTask; only the search constructor sets it true.
		 */
		private boolean mSearch;
		private SearchType mSearchType;
		private final  String serialNum;

		/**
		 * Base constructor for the other two: every filter field starts null and the search type
		 * NONE, which the other constructors then overwrite as needed.
		 */
		private WorkerThread(String serialNumber,
				TaskProcessor task,
				IteratorCallback<ResourceGroupInfo> callback,
				boolean continueOnError) {
			serialNum = serialNumber;
			mTheTask = task;
			mCallback = callback;
			mContinueOnError = continueOnError;
			mInfoDetail = null;
			mDN = null;
			mPGInfo = null;
			mPHGI= null;
			mPort = null;
			mRSG = null;
			mKey = null;
			mSearch = false;
			mSearchType = SearchType.NONE;
		}

		/**
		 * Search-mode worker: the key must be in the same form as the entries of the set that
		 * searchType selects, for example "5:2" for PHGI.
		 */
		public WorkerThread(String serialNumber,
				TaskProcessor task,
				IteratorCallback<ResourceGroupInfo> callback,
				ResourceGroupInfo rsg,
				String key,
				SearchType searchType,
				boolean continueOnError) {
			this(serialNumber, task,callback, continueOnError);
			mRSG = rsg;
			mKey = key;
			mSearch = true;
			mSearchType = searchType;
		}

		/**
		 * Process-mode worker: whichever filter arguments are non-null decide which of the
		 * record's member lists processRsgInfo checks.
		 */
		private WorkerThread(String serialNumber, TaskProcessor theTask,
				IteratorCallback<ResourceGroupInfo> callback,
				Robj_interface_RSGgetRsg infoDetail, BaseDeviceNumber dn,
				PGInfo pgInfo, PortandHostGroupInfo phgi, ISCSITargetPort.ISCSITarget target, FCPort port, Short portID,
				boolean continueOnError) {
			this(serialNumber, theTask, callback, continueOnError);
			mInfoDetail = infoDetail;
			mPort = port;
			mTarget = target;
			mPortID = portID;
			mDN = dn;
			mPGInfo = pgInfo;
			mPHGI = phgi;
		}

		/**
		 * The stop flag is checked only before starting, so a worker already running when another
		 * sets it still finishes and may still return an item. taskDone runs in finally on every
		 * path, including the early return after an exception, so a failing worker still counts
		 * toward the completion signal.
		 */
		@Override
		public void doTask() {						
			try {
				if (! mTheTask.shouldStop()) {
					boolean ret;
					if (! mSearch) {
						ret = processRsgInfo(serialNum,
								mCallback,
								mInfoDetail,
								mDN,
								mPGInfo,
								mPHGI,
								mTarget,
								mPort,
								mPortID,
								mContinueOnError);						
					} else {
						ret = searchForResourceGroupInfo();
					}
					// A false result means a filtered match was found, so workers that have not
					// started yet skip their work.
					if (! ret) {
						mTheTask.setStop(true);
					} 
				}
			} catch (Exception e) {
				// Any failure is reported to the callback as a CIM_ERR_FAILED WBEMException
				// wrapping the cause, and the whole task set is stopped.
				WBEMException we = new WBEMException
						(
								WBEMException.CIM_ERR_FAILED,
								"Exception while processing items",
								null,
								e
								);
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
				return;
			} finally {
				// taskDone yields the remaining count; the worker that takes it below one tells
				// the callback the results are complete.
				int counter = mTheTask.taskDone();
				if (counter<1)
					mCallback.done();
			}			
		}

		/**
		 * Returns false on a match so the remaining workers stop, and true when the key is absent
		 * or the search type is NONE, in which case nothing is reported. Example: with PORT and
		 * key "5", a group whose ports set holds "5" is returned.
		 */
		private boolean searchForResourceGroupInfo() {
			boolean ret = true;
			TreeSet<String> set2Search;
			switch (mSearchType) {
			case DN:
				set2Search = mRSG.dns;
				break;
			case PG:
				set2Search = mRSG.pgs;
				break;
			case PHGI:
				set2Search = mRSG.hostGrps;
				break;
			case PORT:
				set2Search = mRSG.ports;
				break;
			default:
				set2Search = null;
			}

			if (null != set2Search) {
				boolean match = set2Search.contains(mKey);
				if (match) {
					mCallback.returnItem(mRSG);
					ret = false;
				} else {
					ret = true;
				}	
			}
			return ret;
		}
	}

	/**
	 * Selects which member set a key is matched against; NONE means no filter and is skipped when
	 * diffing.
	 */
	public enum SearchType {NONE, DN, PG, PHGI, PORT};

	/**
	 * Array class used as the cache key under which the full ResourceGroupInfo[] for a serial
	 * number is stored.
	 */
	private static final Class<ResourceGroupInfo[]> clz = ResourceGroupInfo[].class;
	private static final long serialVersionUID = 1L;

	/**
	 * Ignores its argument and returns the shared immutable empty map from Collections, so callers
	 * pass the cache library an empty keyed index alongside the list.
	 */
	private static Map<String, List<ResourceGroupInfo>> addResourceInfoToMap(
			List<ResourceGroupInfo> infos) {
		Map<String, List<ResourceGroupInfo>> ret = Collections.emptyMap();
		return ret;
	}

	/**
	 * Creates a cache to the list of existing resource group information.
	 * @param rmiMapping Mapping object to a RMI server     
	 * @throws WBEMException thrown if unable to gather information about resource groups.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// Double-checked: the unsynchronized test avoids the lock once cached, and the repeat
		// inside the lock keeps two threads from both loading and adding the list.
		if (!cache.isCached(clz)) {
			synchronized (ResourceGroupInfo.class) {
				if (!cache.isCached(clz)) {
					CommonClassAsList<ResourceGroupInfo> callback = new CommonClassAsList<ResourceGroupInfo>();
					// All filter arguments are null, so every worker returns its group and the
					// callback collects the complete list from the back end.
					getUnCachedResourceInfo(rmiMapping.getSerialNumber(),
							callback,
							null, null, null,
							null, null, null, //ISCSI, FCPort, port ID
							false);					
					List<ResourceGroupInfo> infos = callback.getReturnValue();
					callback = null;
					cacheLogger.info("Created " + infos.size() + " ResourceGroups");
					Map<String, List<ResourceGroupInfo>> map = ResourceGroupInfo.addResourceInfoToMap(infos);	
					CacheLib.addDataToCache(map,infos, clz, rmiMapping.getSerialNumber());	
				} else {
					cacheLogger.warning("ResourceGroupInfo is already in the cache");
				}
			}
		} else {
			cacheLogger.warning("ResourceGroupInfo is already in the cache");
		}
	}
	
	/**
	 * Fills the three caller-supplied lists with groups added, changed or removed on the back end
	 * relative to the cache, and adds each changed member key to the set for its SearchType in
	 * addedElements or removedElements; both maps need a set for DN, PG, PHGI and PORT. Cached
	 * groups that changed have their member sets overwritten with the back-end contents. Any
	 * Throwable is logged and swallowed, so the caller keeps only what was gathered before the
	 * failure.
	 */
	public static void compareCachedResourceGroup2Backend(List<ResourceGroupInfo> addedRSGs,
			List<ResourceGroupInfo> modifiedRSGs, 
			List<ResourceGroupInfo> removedRSGs,
			String serialNumber,
			Map<SearchType, TreeSet<String>> addedElements,
			Map<SearchType, TreeSet<String>> removedElements) {
		cacheLogger.info("Entering ResourceGroupInfo.compareCachedResourceGroup2Backend");
		try {				
			List<ResourceGroupInfo> cachedList;
			List<ResourceGroupInfo> newList;
			CommonClassAsList<ResourceGroupInfo> callback;
			cacheLogger.fine("Getting cached ResourceGroupInfo");
			callback = new CommonClassAsList<>();
			// Unfiltered read, from the cached array when present; otherwise this list also comes
			// from the back end.
			ResourceGroupInfo.getResourceInfo(serialNumber, callback, 
					null, null,
					null,
					null, //FCPort
					false);	
			cachedList = callback.getReturnValue();
			callback = null;
			cacheLogger.fine("Getting back-end ResourceGroupInfo");
			callback = new CommonClassAsList<>();
			ResourceGroupInfo.getUnCachedResourceInfo(serialNumber, callback, 
					null, null,
					null,
					null, null, null, //ISCSI, FCPort, port ID
					false);	
			newList = callback.getReturnValue();			
			callback = null;
			if (cacheLogger.isLoggable(Level.FINE)) {
				cacheLogger.fine("Found " + cachedList.size() + " cached and " + newList.size() + " back-end");
			}
			cacheLogger.fine("Sorting lists");
			// Both lists must be sorted by id for the binary search below; compareTo ignores
			// members, so matching is by id only.
			Collections.sort(cachedList);
			Collections.sort(newList);
			cacheLogger.fine("Comparing RSG lists");
			ListIterator<ResourceGroupInfo> cachedIter =  cachedList.listIterator();
			while (cachedIter.hasNext()) {
				ResourceGroupInfo cached = cachedIter.next();
				// Each cached entry is taken off its list as it is visited, so cachedList ends
				// empty.
				cachedIter.remove();
				int index = Collections.binarySearch(newList, cached);
				if (index < 0) {					
					removedRSGs.add(cached);
					// A group missing from the back end is diffed against an empty group with the
					// same serial, id and nickname, so every member it held is counted as removed.
					processChanges(cached, 
							new ResourceGroupInfo(cached.getSerialNumber(), cached.getId(), cached.getNickName()),
							addedElements, 
							removedElements);
				} else {					
					// Removing the match leaves newList holding only ids that the cache does not
					// have.
					ResourceGroupInfo backend = newList.remove(index);
					if (! cached.equals(backend)) {					
						// The copy is taken before processChanges, which overwrites cached's
						// member sets with the back-end ones, so modifiedRSGs records the group as
						// it was cached.
						modifiedRSGs.add(new ResourceGroupInfo(cached));
						processChanges(cached, backend, addedElements, removedElements);
					}
				}
			}			
			// Whatever remains is new, and diffing an empty group against it counts every member
			// as added. Example: cached ids 1 and 2 against back-end ids 2 and 3 give 1 removed, 3
			// added, and 2 modified only if its contents differ.
			for (int x = 0; x < newList.size(); x++) {
				ResourceGroupInfo newRSG = newList.get(x);
				addedRSGs.add(newRSG);
				processChanges(new ResourceGroupInfo(newRSG.getSerialNumber(), newRSG.getId(), newRSG.getNickName()),
						newRSG,
						addedElements,
						removedElements);
			}
			cacheLogger.log(Level.INFO, "ResourceGroupInfo: Modifying {0}, Removing {1}, Adding {2}",
					new Integer[]{modifiedRSGs.size(), removedRSGs.size(), addedRSGs.size()});
			if (cacheLogger.isLoggable(Level.FINE)) {
				cacheLogger.log(Level.FINE, "Modified elements:{0}Modified RSGs: {1}"
						+ "{0}Added RSGs {2}"
						+ "{0}Removed RSGs {3}"
						+ "{0}Modified RSG elements:{0}{4}", 
						new Object[]{System.lineSeparator(), modifiedRSGs, addedRSGs, removedRSGs, addedElements});
			}
			// Only removed and added groups are passed to the cache library; modified groups are
			// not passed here.
			CacheLib.removeDataFromCache(addResourceInfoToMap(removedRSGs), 
					removedRSGs.toArray(new ResourceGroupInfo[removedRSGs.size()]),
					clz, serialNumber);
			CacheLib.addDataToCache(addResourceInfoToMap(addedRSGs), 
					addedRSGs,
					clz, serialNumber);						
		} catch (Throwable e) {
			cacheLogger.log(Level.SEVERE, "Exception occurred while in" 
					+ "ResourceGroupInfo.compareCachedResourceGroup2Backend: " + e.toString(), e);
		}
		cacheLogger.info("Exiting ResourceGroupInfo.compareCachedResourceGroup2Backend");	
	}
	
	/**
	 * Computes two set differences for one member type and merges them into added and removed.
	 * Example: cached {"1","2"} and back-end {"2","3"} give removed {"1"} and added {"3"}, after
	 * which cached's set becomes {"2","3"}. The cached set is updated whenever anything differs,
	 * but the differences are reported only when ResourceRestriction deems the group usable; a
	 * failure in that step is logged and the differences are dropped.
	 */
	private static void determineWhatChanged(SearchType type, 
			ResourceGroupInfo cached, 
			ResourceGroupInfo backend,
			Set<String> added,
			Set<String> removed) {
		Set<String> cachedSet;
		Set<String> backendSet;
		
		switch (type) {
		case DN:
			cachedSet = cached.dns;
			backendSet = backend.dns;
			break;
		case PG:
			cachedSet = cached.pgs;
			backendSet = backend.pgs;
			break;
		case PHGI:
			cachedSet = cached.hostGrps;
			backendSet = backend.hostGrps;
			break;
		case PORT:
			cachedSet = cached.ports;
			backendSet = backend.ports;
			break;
		// NONE leaves both sets null, so nothing is compared or changed.
		default:
			cachedSet = null;
			backendSet = null;
		}
		Set<String> tmpRemoved = new TreeSet<>();
		Set<String> tmpAdded = new TreeSet<>();
		if (null != cachedSet && null != backendSet) {
			tmpRemoved.addAll(cachedSet);
			tmpRemoved.removeAll(backendSet);
			tmpAdded.addAll(backendSet);
			tmpAdded.removeAll(cachedSet);
			if (!tmpRemoved.isEmpty() || !tmpAdded.isEmpty()) {
				cachedSet.clear();
				cachedSet.addAll(backendSet);
				try {
					if (ResourceRestriction.isResourceGroupUsable(cached)) {
						removed.addAll(tmpRemoved);
						added.addAll(tmpAdded);
					} 
				} catch (Throwable t) {
					cacheLogger.log(Level.SEVERE, "Exception finding resource group "
							+ cached.getId(), t);
				}
			}
		}

	}

	/**
	 * Find if this Base Device Number belongs to any resource group and return that group
	 * @param dn - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(BaseDeviceNumber dn) throws WBEMException {
		// Builds its key from dn.getDn(); the handler's return value is null when no group holds
		// the device number.
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(dn.getSerialNumber(), callback, dn, null, 
				null, null, //PHGI, FCPort
				false);
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Find if this Chassis Array Group belongs to any resource group and return that group
	 * @param cag - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(ChassisArrayGroup cag) throws WBEMException {
		ResourceGroupInfo ret = null;
		// Resolves the array group to its parity group first; when no parity group matches, no
		// resource group search is made and null is returned.
		PGInfo pg = PGInfo.find(cag.getSerialNumber(), cag.getFb4(), cag.getPg());		
		if (null != pg) {
			ret = find(pg);
		}		
		return ret;
	} 

	/**
	 * Find if this FCPort belongs to any resource group and return that group
	 * @param port - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(FCPort port) throws WBEMException {
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(port.getSerialNumber(), callback, null, null,
				null, port,  //PHGI, FCPort
				false);
		ret = callback.getReturnValue();
		return ret;
	}
	
	/**
	 * An iSCSI target is looked up as a host group, using its port ID and target ID in the same
	 * "port:id" form.
	 */
	public static ResourceGroupInfo find(ISCSITargetPort.ISCSITarget target) throws WBEMException {
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(target.getSerialNumber(), callback, null,null, null, 
				target, null, //ISCSI, FCPort
				null,
				false);
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Find if this PGInfo belongs to any resource group and return that group
	 * @param pgInfo - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(PGInfo pgInfo) throws WBEMException {
		// Unlike the other overloads, this one rejects a null argument with a WBEMException before
		// using it.
		if (null == pgInfo) {
			throw new WBEMException("PGInfo parameter can not be null");
		}
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(pgInfo.getSerialNumber(), callback, null, pgInfo, null, 
				null, //FCPort
				false);
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Find if this Port and Host Group belongs to any resource group and return that group
	 * @param phgi - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(PortandHostGroupInfo phgi) throws WBEMException {
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(phgi.getSerialNumber(), callback, null, null, phgi, 
				null, //FCPort
				false);
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Find if this Port belongs to any resource group and return that group
	 * @param portID - Object to find--cannot be null
	 * @return ResourceGroupInfo or null if not found
	 * @throws WBEMException
	 */
	public static ResourceGroupInfo find(String serialNumber, Short portID) throws WBEMException {
		// Searches by port number alone; the key is the decimal form of portID, matched against
		// each group's ports set.
		ResourceGroupInfo ret = null;
		FindMethodCallbackHandler<ResourceGroupInfo> callback = new FindMethodCallbackHandler<ResourceGroupInfo>();
		getResourceInfo(serialNumber, callback, 
			null, null, null,
			null, //ISCSI
			null, portID, //FCPort, port ID
			false);
		ret = callback.getReturnValue();
		return ret;
	}

	/**
	 * Starts one search worker per cached group on a new task processor sized to the array, and
	 * the workers deliver results and the done signal to the callback. The loop stops adding
	 * workers once a started worker has found a match.
	 */
	private static void findSpecificResourceGroupInfo(ResourceGroupInfo[] rsgInfos,
			String key,
			IteratorCallback<ResourceGroupInfo> callback,
			SearchType searchType,
			boolean continueOnError) {
		providerLogger.log(Level.INFO,  "Searching {0}  ResourceGroupInfo for a {1} with ID: {2}",
				new Object[]{rsgInfos.length, searchType, key});
		TaskProcessor task = new TaskProcessor("RSG Find", rsgInfos.length);
		String serialNum = null;
		for (ResourceGroupInfo rsg : rsgInfos) {
			// Every worker is given the serial number of the first group in the array.
			if (null == serialNum) {
				serialNum = rsg.getSerialNumber();
			}
			if (task.shouldStop()) {
				callback.done();
				break;
			}
			final WorkerThread worker = new WorkerThread(serialNum, task,
					callback,
					rsg,
					key,
					searchType,
					continueOnError);
			task.addTask(worker);
		}		
	}

	/**
	 * Encodes an LDEV index as the decimal string of BaseDeviceNumber.makeUniqueDN over its LDKC,
	 * CU and LDEV; for cached DN searches to match, this must equal what getDNStringStr produces
	 * from a device's getDn.
	 */
	private static String getDNString(
			Robj_interface_RJiLDEVIndex ldev) {
		long dn = BaseDeviceNumber.makeUniqueDN(ldev.getSLDKC(), ldev.getSCU(), ldev.getSLDEV());
		return Long.toString(dn);		
	}

	private static String getDNStringStr(
			long dn) {
		return Long.toString(dn);		
	}

	private static String getHostGrpStr(ISCSITargetPort.ISCSITarget target) {
		// Host-group keys are "port:id", for example port 5 and id 2 give "5:2"; all three
		// overloads must produce the same form for searches and diffs to line up.
		String ret = String.format("%d:%d", target.getPortID(), target.getId());
		return ret;
	}
	
	private static String getHostGrpStr(PortandHostGroupInfo phgi) {
		String ret = String.format("%d:%d", phgi.getPortID(), phgi.getHostgroupID());
		return ret;
	}

	private static String getHostGrpStr(Robj_interface_RSGHostGroupIndex hostGrp) {
		String ret = String.format("%d:%d", hostGrp.getSPort(), hostGrp.getSHostGroupId());
		return ret;
	}

	private static String getPGString(PGInfo pgInfo) {
		// Parity-group keys are "fb4-pg", for example fb4 1 and pg 3 give "1-3"; this and the
		// overload below must agree.
		String ret = String.format("%d-%d", pgInfo.getFB4(), pgInfo.getPG());
		return ret;
	}

	private static String getPGString(Robj_interface_RJiPGIndex vdev) {
		String pg = String.format("%d-%d", vdev.getIFB4(), vdev.getIPG());
		return pg;		
	}

	/**
	 * Port keys are plain decimal shorts, in the same form as the Short.toString keys built in
	 * getResourceInfo.
	 */
	private static String getPortIDStr(Robj_interface_RJiPortIndex rsgPort) {
		return Short.toString(rsgPort.getSPort());
	}

	/**
	 * Helper method to find information about resource group
	 * @param deviceSerial - Serial number of RMI object
	 * @param callback - callback to send back found elements
	 * @param dn - see if the dn belongs to a resource group, or null
	 * @param pgInfo - see if the PG belongs to a resource group, or null
	 * @param phgi - see if the port and host group belongs to a resource group, or null
	 * @param continueOnError - indicates if we should keep getting information even if there is a
	 * find or callback that returns false.
	 * @throws WBEMException
	 */
	public static void getResourceInfo(String deviceSerial,
			IteratorCallback<ResourceGroupInfo> callback,
			BaseDeviceNumber dn,
			PGInfo pgInfo,
			PortandHostGroupInfo phgi,
			FCPort port,
		 	boolean continueOnError)
		throws WBEMException {
		// Delegates with no iSCSI target and no port ID.
		getResourceInfo(deviceSerial, callback, dn, pgInfo, phgi, 
				null, //ISCSI
				port, null, //FCPort, port ID
				continueOnError);
	}
	
		public static void getResourceInfo(String deviceSerial,
				IteratorCallback<ResourceGroupInfo> callback,
				BaseDeviceNumber dn,
				PGInfo pgInfo,
				PortandHostGroupInfo phgi,				
				ISCSITargetPort.ISCSITarget target,
				FCPort port,
				boolean continueOnError)
			throws WBEMException {
			// Delegates with no port ID.
			getResourceInfo(deviceSerial, callback, dn, pgInfo, phgi, target,
					port,
					null,
					continueOnError);
		}


	/**
	 * Helper method to find information about resource group
	 * @param deviceSerial - Serial number of RMI object
	 * @param callback - callback to send back found elements
	 * @param dn - see if the dn belongs to a resource group, or null
	 * @param pgInfo - see if the PG belongs to a resource group, or null
	 * @param phgi - see if the port and host group belongs to a resource group, or null
	 * @param port - see if this port belongs to a resource group, or null
	 * @param portID - see if this port belongs to a resource group, or null
	 * @param continueOnError - indicates if we should keep getting information even if there is a
	 * find or callback that returns false.
	 * @throws WBEMException
	 */
	public static void getResourceInfo(String deviceSerial,
			IteratorCallback<ResourceGroupInfo> callback,
			BaseDeviceNumber dn,
			PGInfo pgInfo,
			PortandHostGroupInfo phgi,
			ISCSITargetPort.ISCSITarget target,
			FCPort port,
			Short portID,
		 	boolean continueOnError)
		throws WBEMException {
		// Finds the cache of the array's RMI object by serial number; when it holds the groups the
		// search runs against them, otherwise against the back end.
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(deviceSerial).getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			ResourceGroupInfo[] rsgInfos = cache.getCachedObject(null, clz);
			if (rsgInfos != null && rsgInfos.length > 0) {
				String key = null;
				SearchType searchType = SearchType.NONE;
				// Only the first non-null argument in the order dn, pgInfo, phgi, target, port,
				// portID becomes the key, and the rest are ignored on this cached path.
				if (null != dn) {
					key = getDNStringStr(dn.getDn());
					searchType =  SearchType.DN;
				} else if (pgInfo != null) {
					key = getPGString(pgInfo);
					searchType = SearchType.PG;
				} else if (phgi != null) {
					key = getHostGrpStr(phgi);
					searchType = SearchType.PHGI;
				} else if (target != null) {
					key = getHostGrpStr(target);
					searchType = SearchType.PHGI;
				} else if (null != port) {
					key = Short.toString(port.getPort());					
					searchType = SearchType.PORT;
				} else if (null != portID) {
					key = Short.toString(portID);					
					searchType = SearchType.PORT;
				}
				// With no filter, every cached group is returned in one call to returnItems,
				// without starting workers.
				if (key == null) {
					callback.returnItems(rsgInfos);
				} else {
					findSpecificResourceGroupInfo(rsgInfos, key, callback, searchType, continueOnError);
				}					
			} else {
				// An empty or null cached array still ends the request by calling done.
				providerLogger.warning("No ResourceGroupInfo in cache.");
				callback.done();
			}
		} else {
			// The warning is logged with a fresh Exception so the log shows the call stack that
			// reached the uncached path.
			String msg = String.format("ResourceGroupInfo class is not cached on %s", deviceSerial);
			cacheLogger.log(Level.WARNING, msg, new Exception(msg));
			getUnCachedResourceInfo(deviceSerial, callback, dn, pgInfo, phgi, target, port, portID, continueOnError);
		}
	}

	private static void getUnCachedResourceInfo(String devSerial,
			IteratorCallback<ResourceGroupInfo> callback,
			BaseDeviceNumber dn,
			PGInfo pgInfo,
			PortandHostGroupInfo phgi,
			ISCSITargetPort.ISCSITarget target,
			FCPort port,
			Short portID,
			boolean continueOnError)
	{
		// Fetches every group record from the back end in one request and starts one worker per
		// record; the callback receives matches from the workers and done from the one that
		// finishes the count.
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(devSerial).getRMIObject();				
			Robj_interface_RSGgetRsgs_IN rsgIN = (Robj_interface_RSGgetRsgs_IN) rmiObj.
					smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RSGGETRSGS_IN);
			Robj_interface_RSGgetRsgs_OUT rsgOUT =
					(Robj_interface_RSGgetRsgs_OUT) rmiObj.getCmnData(rsgIN);
			ArrayList<Robj_interface_RSGgetRsg> rsgs = rsgOUT.getRsgs();
			cacheLogger.info("Found " + rsgs.size() + " Robj_interface_RSGgetRsg");
			if (rsgs.size() > 0) {
				TaskProcessor task = new TaskProcessor("RSG Process", rsgs.size());
				for (Robj_interface_RSGgetRsg rsg : rsgs) {
					if (task.shouldStop()) {
						callback.done();
						break;
					}
					WorkerThread worker = new WorkerThread(devSerial, task, callback,
							rsg, dn, pgInfo, phgi, target, port, portID, continueOnError);
					// Workers are queued through the static ProcessTask.addTask rather than
					// task.addTask as in findSpecificResourceGroupInfo; task still carries their
					// count and stop flag.
					ProcessTask.addTask(worker);	
				}
			} else {
				// No records means no workers, so done is called here or the callback would never
				// be told the list is complete.
				callback.done();
			}
		} catch (Throwable e) {
			// A failure while fetching the records is reported as CIM_ERR_FAILED carrying the
			// cause's text, followed by done.
			WBEMException we = new WBEMException
					(
							WBEMException.CIM_ERR_FAILED,
							e.toString(),
							null,
							e
							);
			callback.exceptionOccurred(we);	
			callback.done();
		}
	}
	
	/**
	 * Runs determineWhatChanged for each member type except NONE, collecting changes into the
	 * matching set of each map.
	 */
	private static void processChanges(ResourceGroupInfo cached,
			ResourceGroupInfo backend, 
			Map<SearchType, TreeSet<String>> addedElements,
			Map<SearchType, TreeSet<String>> removedElements) {
		for (SearchType type : SearchType.values()) {
			if (SearchType.NONE != type) {
				Set<String> added = addedElements.get(type);
				Set<String> removed = removedElements.get(type);	
				determineWhatChanged(type, cached, backend, added, removed);		
			}			
		}
	}

	/**
	 * Returns false only when a filter was given and matched, which stops the other workers, and
	 * true both when no filter was given and when the filter missed. The group is reported
	 * whenever it matched, and every group matches when no filter argument is set.
	 */
	private static boolean processRsgInfo(String serialNum, 
			IteratorCallback<ResourceGroupInfo> callback,
			Robj_interface_RSGgetRsg infoDetail, 
			BaseDeviceNumber mDN, 
			PGInfo pgInfo, PortandHostGroupInfo phgi, 
			ISCSITargetPort.ISCSITarget target,
			FCPort portID,
			Short portNumber,
			boolean continueOnError) {
		boolean matched = false;
		boolean filter = false;
		ArrayList<Robj_interface_RJiLDEVIndex> ldevs = infoDetail.getLdevs();
		ArrayList<Robj_interface_RJiPGIndex> vdevs = infoDetail.getVdevs();
		ArrayList<Robj_interface_RSGHostGroupIndex> hostGrps = infoDetail.getHostGrps();
		ArrayList<Robj_interface_RJiPortIndex> ports = infoDetail.getPorts();
		// dn takes precedence over pgInfo; a device number matches an LDEV with equal LDKC, CU and
		// LDEV.
		if (null !=  mDN) {
			filter = true;
			for (Robj_interface_RJiLDEVIndex ldev : ldevs) {
				if ((ldev.getSLDKC() == mDN.getLdkc())
						&& (ldev.getSCU() == mDN.getCu())
						&& (ldev.getSLDEV() == mDN.getLdev())) {
					matched = true;
					break;
				}
			}					
		} else if (pgInfo != null) {
			filter = true;
			for (Robj_interface_RJiPGIndex vdev : vdevs) {
				if ((pgInfo.getFB4() == vdev.getIFB4())
						&& (pgInfo.getPG() == vdev.getIPG())) {
					matched = true;
					break;
				}					
			}
		}
		// This test is not chained to the one above, so a host group or target can set matched
		// even when dn or pgInfo was also given; phgi takes precedence over target when both are
		// set.
		if (phgi != null || target != null) {
			filter = true;
			// An iSCSI target is matched as a host group, by its port and ID.
			final int hostGrpPort = null != phgi ? phgi.getPortID() : target.getPortID();
			final int hostGrpID = null != phgi ? phgi.getHostgroupID() : target.getId();
			for (Robj_interface_RSGHostGroupIndex hostGrp : hostGrps) {
				if ((hostGrpPort == hostGrp.getSPort())
						&& (hostGrpID == hostGrp.getSHostGroupId())) {
					matched = true;
					break;
				}
			}
		} else if (null !=  portID || null != portNumber) {
			filter = true;
			for (Robj_interface_RJiPortIndex port : ports) {
				if (port.getSPort() == (null != portID ? portID.getPort() : portNumber)) {
					matched = true;
					break; 
				}
			}
		} else if (!filter) {
			matched = true; 
			filter = false;
		}
		if (matched) {
			ResourceGroupInfo t = new ResourceGroupInfo(serialNum, infoDetail.getRsg(),
					ldevs,
					vdevs,
					ports,
					hostGrps);
			callback.returnItem(t);
		}
		// Example: a dn filter that finds its LDEV makes filter and matched true, so false is
		// returned; with no filters, matched is true but filter false, so true is returned.
		return !(filter && matched);
	}

	private int id;
	private String nickName;
	/**
	 * Member keys in the string forms built by the helpers above; TreeSet keeps them sorted and
	 * free of duplicates, and equals compares them as sets.
	 */
	private final TreeSet<String> dns;
	private final TreeSet<String> pgs;
	private final TreeSet<String> hostGrps;
	private final TreeSet<String> ports;

		
	/**
	 * Copy constructor giving independent sets, so later changes to other's sets do not show in
	 * the copy.
	 */
	private ResourceGroupInfo(ResourceGroupInfo other) {
		this(other.getSerialNumber(), other.getId(), other.getNickName());
		copy(other);
	}

	/**
	 * Starts with empty member sets; also used as the empty side when diffing a group that exists
	 * on only one side.
	 */
	private ResourceGroupInfo(String serialNumber, int id, String nickName) {
		super(serialNumber);
		this.id = id;
		this.nickName = nickName;
		this.dns = new TreeSet<String>();
		this.pgs = new TreeSet<String>();
		this.ports = new TreeSet<String>();
		this.hostGrps = new TreeSet<String>();
	}

	/**
	 * Converts each raw member list into its string keys; duplicate entries collapse in the sets.
	 */
	private ResourceGroupInfo(String serialNum, Robj_interface_RSGInfo rsgInfo,
			ArrayList<Robj_interface_RJiLDEVIndex> rsgLDEVs, 
			ArrayList<Robj_interface_RJiPGIndex> rsgVDEVs, 
			ArrayList<Robj_interface_RJiPortIndex> rsgPorts,
			ArrayList<Robj_interface_RSGHostGroupIndex> rsgHostGrps) {
		this(serialNum, rsgInfo.getRsgId(), rsgInfo.getNickname());
		for (Robj_interface_RJiLDEVIndex ldev : rsgLDEVs) {					
			String dnStr = getDNString(ldev);
			dns.add(dnStr);					
		}
		for (Robj_interface_RJiPGIndex vdev : rsgVDEVs) {
			String pg = getPGString(vdev);
			pgs.add(pg);								
		}
		for (Robj_interface_RJiPortIndex rsgPort : rsgPorts) {
			String port = getPortIDStr(rsgPort);
			ports.add(port);					
		}
		for (Robj_interface_RSGHostGroupIndex hostGrp : rsgHostGrps) {
			String hostGrpStr = getHostGrpStr(hostGrp);
			hostGrps.add(hostGrpStr);
		}
	}

	/**
	 * Used internally for sorting/comparing.
	 */
	@Override
	public int compareTo(ResourceGroupInfo o) {
		// Orders by id only, so groups with the same id compare as equal even when their members
		// differ.
		Integer first = new Integer(id);
		Integer second = new Integer(o.getId());
		return first.compareTo(second);
	}

	/**
	 * Replaces every field with other's values; the sets are cleared and refilled because the
	 * fields are final.
	 */
	private void copy(ResourceGroupInfo other) {
		id = other.getId();		
		nickName = new String(other.getNickName());
		dns.clear();
		dns.addAll(other.dns);
		pgs.clear();
		pgs.addAll(other.pgs);
		ports.clear();
		ports.addAll(other.ports);
		hostGrps.clear();
		hostGrps.addAll(other.hostGrps);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Superclass state is compared before the class check and the group fields.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ResourceGroupInfo other = (ResourceGroupInfo) obj;
		if (id != other.id) {
			return false;
		}
		if (nickName == null) {
			if (other.nickName != null) {
				return false;
			}
		} else if (!nickName.equals(other.nickName)) {
			return false;
		}
		if (!dns.equals(other.dns)) {
			return false;
		}
		if (!hostGrps.equals(other.hostGrps)) {
			return false;
		}
		if (!pgs.equals(other.pgs)) {
			return false;
		}
		if (!ports.equals(other.ports)) {
			return false;
		}
		return true;
	}

	/**
	 * Get the resource group's ID.
	 * @return the resource group's ID
	 */
	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares apart from superclass state, so equal groups
		// share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dns == null) ? 0 : dns.hashCode());
		result = prime * result + ((hostGrps == null) ? 0 : hostGrps.hashCode());
		result = prime * result + id;
		result = prime * result + ((nickName == null) ? 0 : nickName.hashCode());
		result = prime * result + ((pgs == null) ? 0 : pgs.hashCode());
		result = prime * result + ((ports == null) ? 0 : ports.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows only id and nickname, not the member sets, so the FINE diff log in
		// compareCachedResourceGroup2Backend lists groups in this short form.
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceGroupInfo [id=");
		builder.append(id);
		builder.append(", nickName=");
		builder.append(nickName);
		builder.append("]");
		return builder.toString();
	}	
}
