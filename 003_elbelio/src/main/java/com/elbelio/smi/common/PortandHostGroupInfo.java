/*
 * Models one host group on one storage port (port, controller, host group ID, host mode, option
 * bits, nickname and host WWNs) and builds, caches and queries these records for each storage
 * array. Reads go through getPortandHostGroupInfo, which serves records from the array's cache
 * under composite keys that addPathToMap builds, or falls back to getUnCachedPortandHostGroupInfo.
 * That fallback runs one WorkerThread per device detail record on a TaskProcessor;
 * processInfoDetail filters and builds records and pushes them to an IteratorCallback, and the
 * task that brings the counter below 1 signals done. The create, delete, add and set methods send
 * nothing themselves; they append configured request objects to the caller's method list and
 * return 0, or return 5 or throw on bad input. cache, addPGHIToCache, removePGHIFromCache and
 * modifyCachedPHGI keep the cache in step with the device, and getFreeHostGroup shares a static
 * table of reserved host group IDs per port.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AddHostgroup;
import lanvivan.common.Robj_interface_AddLUPath;
import lanvivan.common.Robj_interface_AddWWN;
import lanvivan.common.Robj_interface_DelHostgroup;
import lanvivan.common.Robj_interface_DelLUPath;
import lanvivan.common.Robj_interface_DelWWN;
import lanvivan.common.Robj_interface_RJiHostGroup;
import lanvivan.common.Robj_interface_RJiHostGroupInfoDetail;
import lanvivan.common.Robj_interface_RJiPortIndex;
import lanvivan.common.Robj_interface_RJiWWN;
import lanvivan.common.Robj_interface_SetHostMode;
import lanvivan.common.Robj_interface_SetSecuritySwitchInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * compareTo orders only by port, controller and host group ID, while equals and hashCode also
 * compare WWNs, nicknames, host mode, options, client type and system name. Two records can
 * therefore compare as 0 yet be unequal, and modifyCachedPHGI uses exactly that to spot a host
 * group that changed in place.
 */
public class PortandHostGroupInfo extends AbstractBaseCommonObject implements Comparable<PortandHostGroupInfo>{
	private static final long serialVersionUID = 1L;

	/**
	 * One task per device detail record. It carries the caller's filter arguments unchanged into
	 * processInfoDetail and turns that call's outcome into stop and done signals on the shared
	 * TaskProcessor.
	 */
	private static class WorkerThread implements Task {

		private final Robj_interface_RJiHostGroupInfoDetail mInfoDetail;
		private final String mClientType;
		private final String mSystemName;
		private final String mCtrID;
		private final String mPortID;
		private final String mDomainID;
		private final String mHostWWN;
		private final boolean mHostWWNReq;
		private final TaskProcessor mTheTask;
		private final IteratorCallback<PortandHostGroupInfo> mCallback;
		private final boolean mContinueOnError;
		private final String mSerialNumber;

		private WorkerThread(String serialNum, final TaskProcessor theTask, final IteratorCallback<PortandHostGroupInfo> callback, final Robj_interface_RJiHostGroupInfoDetail infoDetail,
				final String systemName, final String ctrID, final String portID, final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType, final boolean continueOnError) {
			mSerialNumber = serialNum;
			mInfoDetail = infoDetail;
			mTheTask = theTask;
			mCallback = callback;
			mSystemName = systemName;
			mCtrID = ctrID;
			mPortID = portID;
			mDomainID = domainID;
			mHostWWNReq = hostWWNReq;
			mContinueOnError = continueOnError;
			mHostWWN = hostWWN;
			mClientType =clientType;

		}

		@Override
		public void doTask() {
			try {
				// A task whose turn comes after another task has requested a stop does no work,
				// but it still counts itself done in the finally block.
				if (!mTheTask.shouldStop()) {
					final boolean ret = processInfoDetail(mSerialNumber, mCallback, mInfoDetail, mSystemName, mCtrID, mPortID, mDomainID, mHostWWN, mHostWWNReq, mClientType, mContinueOnError);
					// processInfoDetail returns false when the callback wants no more items, when
					// a WWN match was returned, or when an error was reported with continueOnError
					// off. In each case the remaining tasks are told to stop.
					if (!ret) {
						/* An item was returned to caller and so the caller stopped the task */
						mTheTask.setStop(true);
					}
				}
			} catch (final Exception e) {
				// An exception that escapes processInfoDetail is handed to the callback as a
				// WBEMException, and every other task is asked to stop.
				WBEMException we;
				if ( e.getClass().isInstance( WBEMException.class)) {
					we = (WBEMException)e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				mCallback.exceptionOccurred(we);
				mTheTask.setStop(true);
			}  finally {
				// This runs in finally, so the count falls even for skipped or failed tasks. Only
				// the call that takes the counter below 1 signals done, which makes done follow
				// the last task to finish rather than the last one queued.
				final int counter = mTheTask.taskDone();
				if ( counter < 1) {
					mCallback.done();
				}
			}
		}

	}

	/**
	 * The array class is the type key this record kind is stored under in the cache, and it is
	 * passed to isCached, getCachedObject, addDataToCache and removeDataFromCache alike.
	 */
	private static Class<PortandHostGroupInfo[]> clz = PortandHostGroupInfo[].class;

	/**
	 * Host group IDs handed out by getFreeHostGroup but not yet seen on the device, keyed by port
	 * number alone. Each set is synchronized, and getFreeHostGroup does its check-and-put on the
	 * table and its search while holding the table's lock.
	 */
	private static Hashtable<Short, Set<Short>> usedHostGrpOnPort = new Hashtable<Short, Set<Short>>();

	/**
	 * Value written into the security switch request by turnOnLunSecurity.
	 */
	private static byte SECURITY_SWITCH_ON=0x01;

	private short mPortID;
	/**
	 * Not supplied by callers; the constructor looks it up from the port through FCPort, and copy
	 * overwrites it.
	 */
	private short mCtrlID;
	private String systemName;
	/**
	 * Hex strings filled by addHostWWNs, kept without duplicates. Order matters to equals, because
	 * ArrayList equality is order-sensitive.
	 */
	private ArrayList<String> mHostWWNs;
	private short mHostGroupID;
	/**
	 * Derived from the host mode byte by setClientType; null for host modes with no mapping.
	 */
	private String clientType;
	private UnsignedInteger16 mHostMode;
	private BitSet mBTOption;
	private String mHostGroupNickName;
	/**
	 * Maps each hex WWN in mHostWWNs to the nickname the device reported for it.
	 */
	private Hashtable <String, String> mWWNNickName;
	
	/**
	 * Converts each device WWN to hex and skips nulls and any value already held. With
	 * hostWWN2Match null it adds every WWN and its nickname and returns false. With a value to
	 * match, it adds nothing until a WWN equals it exactly, then replaces the list with that
	 * single WWN and returns true at once; if none matches, the record gets no WWNs and the result
	 * is false.
	 */
	private static boolean addHostWWNs(final Robj_interface_RJiHostGroup hostGroup,
			final PortandHostGroupInfo phgi, final Robj_interface_RJiWWN[] hostWWNs, final String hostWWN2Match) throws Exception {
		boolean ret = false;
		for (final Robj_interface_RJiWWN hostWWN : hostWWNs) {
			final byte[] wwn = hostWWN.getByWWN();
			final String nick = hostWWN.getStrWWNNickName();
			final String hexString = ProviderLibs.getHexString(wwn);
			if ((null != hexString) && (!phgi.mHostWWNs.contains(hexString))) {
				if (null != hostWWN2Match) {
					if (0 == hexString.compareTo(hostWWN2Match)) {
						// A fresh list is used so the returned record carries only the matched
						// WWN, whatever earlier records in this call had added.
						phgi.mHostWWNs = new ArrayList<String>();
						phgi.mHostWWNs.add(hexString);
						phgi.mWWNNickName.put(hexString, nick);
						ret = true;
						return ret;
					}
				} else {
					phgi.mHostWWNs.add(hexString);
					phgi.mWWNNickName.put(hexString, nick);
				}
			}
		}
		return ret;
	}

	/*
	 * SMI-S: SPA_AddLUPath
	 */
	public static int addLUPath(final List<Object> pMethodList,
			final RMIObjectCache rmiObjCache, final short pPort,
			final short pHostGroup, final short ldkcNum, final short pCUNum, final short pLdevNum,
			final short pLun) throws WBEMException, RemoteException, SANRmiException {
		final int ret;
		// Only upper bounds are checked here: port below 256, host group below 255 and LUN below
		// 2048. A failing value throws rather than returning an error code.
		if ((null == pMethodList) || (256 <= pPort) || (255 <= pHostGroup) || (2048 <= pLun)) {
			throw new WBEMException("Invalid params for addLUPath. MethodList: " + pMethodList + ", Port: " + pPort + ", HostGroup: " + pHostGroup + ", Lun: " + pLun);
		} else if ( (256 <= pCUNum) || (256 <= pLdevNum) ) {
			throw new WBEMException("Invalid CU/LDEV for addLUPath. CU #: " + pCUNum + ", LDEV #: " + pLdevNum);
		}
		// The request object comes from the object cache by numeric type code and is only appended
		// to pMethodList; this method does not send anything to the array.
		final Robj_interface_AddLUPath AddLUPath = (Robj_interface_AddLUPath) rmiObjCache.createObj(100728880);
		AddLUPath.setSPort(pPort);
		AddLUPath.setSHostGroup(pHostGroup);
		AddLUPath.setSLUN(pLun);
		AddLUPath.setSLDEV(pLdevNum);
		AddLUPath.setSLDKC(ldkcNum);
		AddLUPath.setSCU(pCUNum);
		pMethodList.add(AddLUPath);
		ret = 0;
		return ret;
	}

	/**
	 * Indexes one record under every key a lookup can use: client type, controller, port, port
	 * plus host group, and port plus host group plus controller. Records holding any WWN also go
	 * under one shared host key, and each WWN is indexed both alone and joined to the port, host
	 * group and controller key. removeItemsFromMapInCache rebuilds these same keys to remove
	 * entries, so a new key added here also needs a matching lookup in getPortandHostGroupInfo.
	 */
	private static void addPathToMap(final HashMap<String, List<PortandHostGroupInfo>> pghiMap, final PortandHostGroupInfo port) {
		String key = null;
		key = CacheLib.getPHGIClientType(port.getClientType());
		CacheLib.addToMap(pghiMap, key, port);
		key =null;
		key = CacheLib.getPHGIControlID(port.getCtrlID());
		CacheLib.addToMap(pghiMap, key, port);
		key = null;
		key = CacheLib.getPHGIPortID(port.getPortID());
		CacheLib.addToMap(pghiMap, key, port);
		key = CacheLib.getPHGIDomain(key, port.getHostgroupID());
		CacheLib.addToMap(pghiMap, key, port);
		key = CacheLib.getPHGIControlID(key, port.getCtrlID());
		CacheLib.addToMap(pghiMap, key, port);
		// Kept so each WWN key below can be joined to it. This key must match the key that
		// getPortandHostGroupInfo builds when portID, domainID and ctrID are all given.
		final String portDomainControlIDKey = key;
		if (!port.mHostWWNs.isEmpty()) {
			key = null;
			key = CacheLib.getPHGIHost();
			CacheLib.addToMap(pghiMap, key, port);
		}
		key = null;
		for (final String wwn : port.getHostWWNs()) {
			key = CacheLib.getPHGIHostWWN(wwn);
			CacheLib.addToMap(pghiMap, key, port);
			key += portDomainControlIDKey;
			CacheLib.addToMap(pghiMap, key, port);
			key = null;
		}
	}

	/**
	 * Reads every record straight from the device, with errors per detail record skipped, keeps
	 * only those on the given ports, indexes them, adds them to the cache and returns them.
	 */
	public static PortandHostGroupInfo[] addPGHIToCache(final List<Short> addedPorts, final String serialNum) throws WBEMException {
		List<PortandHostGroupInfo> ret = new ArrayList<PortandHostGroupInfo>(addedPorts.size());
		try {
			CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
			getUnCachedPortandHostGroupInfo(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), callback, null, null, null, null, false, null, true);
			final Queue<PortandHostGroupInfo> phgiList = callback.getReturnValue();
			callback = null;
			HashMap<String, List<PortandHostGroupInfo>> pathMap = new HashMap<String, List<PortandHostGroupInfo>>();
			// The caller's list is sorted in place because binarySearch below needs sorted input.
			Collections.sort(addedPorts);
			PortandHostGroupInfo phgi;
			while ((phgi = phgiList.poll()) != null) {
				// The short port ID is boxed to Short so binarySearch compares it against the
				// list's Short values.
				if (Collections.binarySearch(addedPorts, (Short) phgi.getPortID()) >= 0) {
					addPathToMap(pathMap, phgi);
					ret.add(phgi);
				}
			}
			CacheLib.addDataToCache(pathMap, ret, clz, serialNum);
		} catch ( final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to add PortandHostGroupInfo to " + serialNum, null, t);
		}
		return ret.toArray(new PortandHostGroupInfo[ ret.size()]);
	}

	/*
	 * SMI-S: SPA_AddWWN
	 */
	public static int addWWN(final List<Object> pMethodList,
			final RMIObjectCache rmiObjCache, final short pPort, final short pHostGroup,
			final String[] pHostWWNs) throws WBEMException {
		final int ret;
		if ((null == pMethodList) || (null == pHostWWNs) || (256 <= pPort)
				|| (255 <= pHostGroup)) {
			throw new WBEMException("addWWN invalid parameter: methodList: " + pMethodList + ", HostWWNs: " + Arrays.toString(pHostWWNs) + ", Ports: " + pPort + ", HostGroup: " + pHostGroup);
		} else {
			final Robj_interface_RJiWWN[] objWWNs = getObjWWN(rmiObjCache,
					pPort, pHostGroup, pHostWWNs);
			// Null values were rejected above, so a null here comes from an empty WWN array. A
			// malformed WWN string makes getObjWWN throw instead.
			if (null == objWWNs) {
				throw new WBEMException("getObjWWN returned null, port: " + pPort + ", HostGroup: " + pHostGroup + ", HostWWNs: " + Arrays.toString(pHostWWNs));
			} else {
				try {
					final Robj_interface_AddWWN addWWN = (Robj_interface_AddWWN) rmiObjCache.createObj(100728893);
					addWWN.setSPort(pPort);
					addWWN.setSHostgroupID(pHostGroup);
					addWWN.setObjWWN(objWWNs);
					pMethodList.add(addWWN);
					ret = 0;
				} catch ( final RemoteException re) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.getMessage(), null, re);
				} catch ( final SANRmiException sre) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
				}
			}
		}
		return ret;
	}

	/**
	 * Loads every record of one array into its cache once. The isCached check is repeated inside a
	 * lock on the class, so concurrent callers do not load twice; the lock is shared by all
	 * arrays, so loads for different arrays also run one at a time.
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		if (!cache.isCached(clz)) {
			synchronized(PortandHostGroupInfo.class) {
				if (!cache.isCached(clz)) {
					@SuppressWarnings("unchecked")
					final
					ClosableAddableIteratorCB<PortandHostGroupInfo> callback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
					// continueOnError is true, so a detail record that fails is left out rather
					// than aborting the whole load.
					getUnCachedPortandHostGroupInfo(rmiObj, callback, null, null, null, null, false, null, 
							true);
					final CloseableAddableIterator<PortandHostGroupInfo> cbIter = callback.getWrappedCloseableAddableIter();
					final List<PortandHostGroupInfo> ports = new ArrayList<PortandHostGroupInfo>();
					final HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
					// Records are consumed through the iterator as the worker tasks produce them,
					// and each one is indexed under all its keys before the whole set is handed to
					// the cache.
					while (cbIter.hasNext()) {
						final PortandHostGroupInfo port = cbIter.next();
						ports.add(port);
						addPathToMap(pghiMap, port);
					}
					logger.log(Level.INFO, "Created {0} Port&HostGroups for {1}", new Object[]{Integer.valueOf(ports.size()), mapping.getSerialNumber()});
					CacheLib.addDataToCache(pghiMap, ports, clz, mapping.getSerialNumber());
				} else {
					logger.log(Level.WARNING, "PortandHostGroupInfo was cached for {0}", mapping.getSerialNumber());
				}
			}
		} else {
			logger.log(Level.WARNING, "PortandHostGroupInfo is already cached for {0}", mapping.getSerialNumber());
		}
	}

	/*
	 * SMI-S: SPA_SetHostMode
	 * SPA_SetSecuritySwitch
	 * SPA_AddHostgroup
	 */
	public static int createNewHostGroup(final List<Object> pMethodList,
			final PortandHostGroupInfo[] returnPortInfo, final RMIObjectMapping rmiMap, final FCPort pFCPort, 
			final short hostGrp, final int hostMode, final String elementName, final Logger pLogger) throws WBEMException {
		// Result 5 means rejected input or no free host group, and 0 means the requests were
		// queued. Requests are appended in order: security switch on for the port, add host group,
		// then set host mode.
		int ret = 5;
		final short portNum = pFCPort.getPort();
		if ((null == pMethodList) || (null == returnPortInfo)
				|| (returnPortInfo.length <= 0) || (256 <= portNum)) {
			return ret;
		} else {
			try {
				final RMIObjectCache rmiObjCache = rmiMap.getRMIObject();
				turnOnLunSecurity(pMethodList, pFCPort, rmiObjCache);
				final Robj_interface_AddHostgroup addHostGroup = (Robj_interface_AddHostgroup) rmiObjCache
						.createObj(100728892);
				addHostGroup.setSPort(portNum);
				short hGrpID = hostGrp;
				// Host group -1 asks for the lowest free ID. Any ID that getFreeHostGroup hands
				// out stays reserved in usedHostGrpOnPort even if the rest of this method fails.
				if (hostGrp == -1) {
					hGrpID = getFreeHostGroup(rmiObjCache, portNum, pLogger);;			
				}
				if (hGrpID > -1) {
					addHostGroup.setSHostgroupID(hGrpID);
					if (null != elementName) {
						addHostGroup.setStrHostgroupNickName(elementName);
					} else {
						// Without an element name the nickname is port and group joined by a dot;
						// port 3 and group 7 give "3.7".
						addHostGroup.setStrHostgroupNickName(portNum + "." + hGrpID);
					}
					pMethodList.add(addHostGroup);
					setHostMode(pMethodList, rmiObjCache, portNum, hGrpID, hostMode);
					// The returned record is built locally with host mode 0, no option bits and no
					// nickname. It is not read back from the device.
					returnPortInfo[0] = new PortandHostGroupInfo(rmiMap.getSerialNumber(), portNum, addHostGroup.getSHostgroupID(), (byte)0, rmiMap.getStorageSystemName(), (BitSet)null, (String)null);
					ret = 0;
				}
			} catch (final Throwable e) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
		}
		return ret;
	}

	/*
	 * SMI-S: SPA_DelHostgroup
	 */
	public static int deleteHostGroup(final List<Object> pMethodList,
			final RMIObjectMapping rmiobj, final short pPort, final short pHostGroup, final Logger pLogger) throws WBEMException {
		// Bad input is logged and returns 5 instead of throwing. Host group 0 is refused outright,
		// and the port and host group limits used here differ from those in the add methods.
		int ret = 5;
		if (256 < pPort) {
			pLogger.warning("deleteHostGroup:The specified port, " + pPort + ", is greater then the maximum port number, " + 256);
		} else if (255 < pHostGroup) {
			pLogger.warning("deleteHostGroup:The specified hostgroup, " + pHostGroup + ", is greater then the maximum host number, " + 255);
		} else if (0 == pHostGroup) {
			pLogger.warning("deleteHostGroup:Cannot delete hostgroup number 0");
		} else if (null == pMethodList) {
			pLogger.warning("deleteHostGroup:methodlist is null");
		} else {
			try {
				final RMIObjectCache rmiObjCache = rmiobj.getRMIObject();
				final Robj_interface_DelHostgroup delHostGroup = 
					(Robj_interface_DelHostgroup) rmiObjCache.createObj(100728896);
				delHostGroup.setSPort(pPort);
				delHostGroup.setSHostgroupID(pHostGroup);
				pMethodList.add(delHostGroup);
				ret = 0;
			} catch ( final RemoteException re) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.toString(), null, re);
			} catch ( final SANRmiException sre) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.toString(), null, sre);
			}
		}
		return ret;
	}

	/*
	 * SMI-S: SPA_DelLUPath
	 */
	public static int deleteLUPath(final List<Object> pMethodList,
			final RMIObjectCache rmiObjCache, final short pPort,
			final short pHostGroup, final short pLun) throws Exception {
		int ret = 5;
		// !(x < n) is the same as x >= n, so the bounds match addLUPath, but a failure returns 5
		// instead of throwing.
		if ((null == pMethodList) || (!(pPort < 256)) || (!(pHostGroup < 255))
				|| (!(pLun < 2048))) {
			return ret;
		} else {
			final Robj_interface_DelLUPath delLUPath = (Robj_interface_DelLUPath) rmiObjCache
					.createObj(100728881);
			delLUPath.setSPort(pPort);
			delLUPath.setSHostGroup(pHostGroup);
			delLUPath.setSLUN(pLun);
			pMethodList.add(delLUPath);
			ret = 0;
		}
		return ret;
	}

	/*
	 * SMI-S: SPA_DelWWN
	 */
	public static int deleteWWN(final List<Object> pMethodList,
			final RMIObjectCache rmiObjCache, final short pPort, final short pHostGroup,
			final String[] pHostWWNs) throws Exception {
		final int ret;
		if ((null == pMethodList) || (null == pHostWWNs) || (256 <= pPort)
				|| (255 <= pHostGroup)) {
			// Unlike addWWN, bad input here, including an empty WWN array that makes getObjWWN
			// return null, yields 5 rather than an exception.
			ret = 5;
		} else {
			final Robj_interface_RJiWWN[] objWWNs = getObjWWN(rmiObjCache,
					pPort, pHostGroup, pHostWWNs);
			if (null == objWWNs) {
				ret = 5;
			} else {
				final Robj_interface_DelWWN DelWWN = (Robj_interface_DelWWN) rmiObjCache
						.createObj(100728897);
				DelWWN.setSPort(pPort);
				DelWWN.setSHostgroupID(pHostGroup);
				DelWWN.setObjWWN(objWWNs);
				pMethodList.add(DelWWN);
				ret = 0;
			}
		}
		return ret;
	}

	public static PortandHostGroupInfo find(final String serialNumber,
			final String systemName, final String ctrlID, final String portID,
			final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType) throws WBEMException {
		final PortandHostGroupInfo ret;
		// A portID is required, together with either a host group ID (domainID) or a host WWN;
		// without them the search would not narrow to one port and group.
		if ((null == serialNumber)
				|| ((domainID == null) && (hostWWN == null))
				|| (portID == null)) {
			throw new WBEMException("Must pass device serial #, portID along with either a domainID or a hostWWN to find function.");
		} else {
			try {
				final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
				final FindMethodCallbackHandler<PortandHostGroupInfo> callback = new FindMethodCallbackHandler<PortandHostGroupInfo>();
				// Passing the RMI object of the serial number's mapping restricts the search to
				// that array. continueOnError is false, so the first detail error reaches the
				// callback.
				getPortandHostGroupInfo(rmiObj, callback, systemName, ctrlID,
						portID, domainID, hostWWN, hostWWNReq, clientType, false);
				ret = callback.getReturnValue();
			} catch (final WBEMException we) {
				throw we;
			} catch (final Throwable e) {
				throw new WBEMException (WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
		}
		return ret;
	}

	public static short getCtrIDUsingPortID(final short portID, final String serialNum) throws WBEMException {
		// The constructor calls this, so every record built triggers one controller lookup for its
		// port.
		return FCPort.getCtrlID(portID, serialNum);
	}

	/**
	 * Picks the lowest host group ID from 1 to 254 that is neither on the device nor already
	 * reserved, reserves it and returns it. It returns -1 when the port already has 255 or more
	 * groups counting reservations, or when no ID is free.
	 */
	public static short getFreeHostGroup(final RMIObjectCache rmiObj, final short pPort, final Logger pLogger) throws Exception {
		short ret = -1 ;
		final Set<Short> set = new HashSet<Short>();
		int numHostGroups = 0;
		CommonClassAsList<PortandHostGroupInfo>callback = new CommonClassAsList<PortandHostGroupInfo>();
		// The port is passed as a decimal string because the lookup takes string filters. The
		// query goes through the cache when the array is cached.
		getPortandHostGroupInfo(rmiObj, callback, rmiObj.getSMISMappingContainer().getStorageSystemName(), null, Short
				.toString(pPort), null, null, false, null, false);
		LinkedList<PortandHostGroupInfo>phgis = callback.getReturnValue();
		callback = null;
		// The table stays locked from the reservation check through the search, so two concurrent
		// callers for one port cannot pick the same ID.
		synchronized (usedHostGrpOnPort) {
		Set<Short> usedHostGrp = usedHostGrpOnPort.get(pPort);
		if (null == usedHostGrp) {
			usedHostGrp = Collections.synchronizedSet(new HashSet<Short>());
			usedHostGrpOnPort.put(pPort, usedHostGrp);
		}
		PortandHostGroupInfo phgi;
		while ((phgi = phgis.poll()) != null) {
			final short hostGrp = phgi.getHostgroupID();
			// Once an ID shows up on the device, its reservation is dropped, because the device
			// list now counts it and counting it twice would lower the limit.
			if (usedHostGrp.contains(hostGrp)) {
				usedHostGrp.remove(hostGrp);
			}
			set.add(hostGrp);
			numHostGroups++;
		}
		// For example, 250 groups on the device plus 4 reserved IDs gives 254, still below 255, so
		// the search runs; one more reservation blocks it.
		numHostGroups += usedHostGrp.size();

		if (255 > numHostGroups) {
			// The loop starts at 1, so host group 0 is never handed out, and it stops at the first
			// free ID because ret is then no longer -1.
			for (short i = 1; (i < 255)
					&& (-1 == ret); i++) {
				if (!set.contains(i) && !usedHostGrp.contains(i)) {
					ret = i;
					usedHostGrp.add(i);
				}
			}
		} else {
			pLogger.info("CreateNewHostGroup:There are already " + numHostGroups + " hostgroups on port " + pPort + " but the maximum allowed hostgroups per port is " + 255);
		}
		}
		return ret;
	}

	/**
	 * Expects exactly 16 hex characters and turns each pair into one byte. A pair above 7F wraps
	 * to a negative byte, for example "C9" gives 201, which becomes -55. A non-hex pair throws
	 * NumberFormatException.
	 */
	private static byte[] getHostWWNsBytes(final String hostWWN) throws Exception {
		final byte[] ret = new byte[8];
		if (null == hostWWN || hostWWN.length() != 16) {
			throw new IllegalArgumentException("hostWWN is invalid: " + hostWWN);
		}
			for (int i = 0; i < 8; i++) {
				final String hexVal = hostWWN.substring(i * 2, (i * 2) + 2);
				ret[i] = new Integer(Integer.parseInt(hexVal, 16)).byteValue();
			}
		return ret;
	}

	/**
	 * Returns null for a null or empty array. Otherwise it builds one WWN object per string, with
	 * the nickname set to the WWN string itself. Any failure, including a malformed string,
	 * becomes a WBEMException.
	 */
	private static Robj_interface_RJiWWN[] getObjWWN(final RMIObjectCache rmiObjCache,
			final short pPort, final short pHostGroup, final String[] pHostWWNs) throws WBEMException {
		Robj_interface_RJiWWN[] ret = null;
		if ((null != pHostWWNs) && (pHostWWNs.length > 0)) {
			try {
				ret = new Robj_interface_RJiWWN[pHostWWNs.length];
				Robj_interface_RJiWWN objWWN;
				for (int i = 0; i < pHostWWNs.length; i++) {
					objWWN = (Robj_interface_RJiWWN) rmiObjCache
							.createObj(100728856);
					objWWN.setByWWN(getHostWWNsBytes(pHostWWNs[i]));
					objWWN.setStrWWNNickName(pHostWWNs[i]);
					ret[i] = objWWN;
				}
			} catch ( final RemoteException re) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, re.getMessage(), null, re);
			} catch ( final SANRmiException sre) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, sre.getErrMsgEn(), null, sre);
			} catch (final Throwable t) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString(), null, t);
			}
		}
		return ret;
	}

	/**
	 * Used when no array is named: each known array is searched in turn with its own collecting
	 * callback, and the results are passed to the caller's callback.
	 */
	private static void getPortandHostGroupInfo (final IteratorCallback<PortandHostGroupInfo> callback, final String systemName, final String ctrID,
			final String portID, final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType, final boolean continueOnError) throws WBEMException {
		final Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
		for (final RMIObjectMapping mapObj : mappings) {
			if (null != mapObj) {
				final RMIObjectCache rmiObj = mapObj.getRMIObject();
				// Each array signals done on its own callback; the shared callback hears done once.
				final ClosableAddableIteratorCB<PortandHostGroupInfo> arrayCallback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
				getPortandHostGroupInfo(rmiObj, arrayCallback, systemName, ctrID, portID, domainID, hostWWN, hostWWNReq, clientType, continueOnError);
				// When passOn returns false, the remaining arrays are not searched. done is still
				// signalled once after the loop.
				if (!arrayCallback.passOn(callback)) {
					break;
				}
			} else {
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the objects returned from getAllMappings is null");
			}
		}
		callback.done();
	}

	/**
	 * Convenience form with no controller, port, host group, WWN or client type filter.
	 */
	public static void getPortandHostGroupInfo(final RMIObjectCache rmiObj, 
			final IteratorCallback<PortandHostGroupInfo> callback, 
			final String systemName, final boolean hostWWNReq, final boolean continueOnError)  {
		getPortandHostGroupInfo(rmiObj, 
				callback, 
				systemName, null , null, null, null, hostWWNReq, null, continueOnError);
	}

	public static void getPortandHostGroupInfo(final RMIObjectCache rmiObj, 
			final IteratorCallback<PortandHostGroupInfo> callback, 
			final String systemName, final String ctrID,
			final String portID, final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType, 
			final boolean continueOnError)  {
		try {
			// A null RMI object means no particular array, so the search spans every known array.
			if (null == rmiObj) {
				getPortandHostGroupInfo(callback, systemName, ctrID, portID,
						domainID, hostWWN, hostWWNReq, clientType, continueOnError);
			} else {
				final RMIObjectMapping rmiMap = rmiObj.getSMISMappingContainer();
				// systemName is matched as a prefix of the array's storage system name. An array
				// that does not match signals done with no items.
				if ((systemName == null) || (systemName.startsWith(rmiMap.getStorageSystemName()))) {
					final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
					if (cache.isCached(clz)) {
						PortandHostGroupInfo[] ports = null;
						String key = null;
						// Key precedence: client type wins over all other filters; then port with
						// host group (plus controller and optionally WWN); port with host group;
						// port alone; controller alone; hostWWNReq alone; WWN alone. Any other
						// mix, such as a host group without a port, throws, and no filter at all
						// takes the whole cached array. domainID is the host group ID, matching
						// the getPHGIDomain key in addPathToMap.
						if (clientType != null) {
							key = CacheLib.getPHGIClientType(clientType);
						} else if ((portID != null) && (domainID != null) && (ctrID != null)) {
							key = CacheLib.getPHGIPortID(Short.parseShort(portID));
							key = CacheLib.getPHGIDomain(key, Short.parseShort(domainID));
							key = CacheLib.getPHGIControlID(key, Short.parseShort(ctrID));
							if (hostWWN != null) {
								key = CacheLib.getPHGIHostWWN(hostWWN) + key;
							}
						} else if ((portID != null) && (domainID != null)) {
							key = CacheLib.getPHGIPortID(Short.parseShort(portID));
							key = CacheLib.getPHGIDomain(key, Short.parseShort(domainID));
						} else if (portID != null) {
							// With only a port key, any ctrID is not applied; a given hostWWN is
							// still applied by the filter below.
							key = CacheLib.getPHGIPortID(Short.parseShort(portID));
						} else if ((portID == null) && (domainID == null)
								&& (ctrID != null) && (hostWWN == null)) {
							key = CacheLib.getPHGIControlID(Short.parseShort(ctrID));
						} else if ((portID == null) && (domainID == null)
								&& (ctrID == null) && (hostWWN == null) && (hostWWNReq)) {
							key = CacheLib.getPHGIHost();
						} else if ((portID == null) && (domainID == null)
								&& (ctrID == null) && (hostWWN != null)) {
							key = CacheLib.getPHGIHostWWN(hostWWN);
						} else if ((portID != null) || (domainID != null)
								|| (ctrID != null) || (hostWWN != null)) {
							throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unexpected key combination for PortandHostGroupInfo(" + systemName +
									", " + ctrID + ", " + portID + ", " + domainID + ", " + hostWWN + ", " + hostWWNReq + ", " + clientType + ") on " + 
									rmiMap.getSerialNumber());
						} else {
							ports = cache.getCachedObject(clz);
							// A null key marks that the whole cached array was already fetched, so
							// no keyed lookup follows.
							key = null;
						}
						if (key != null) {
							ports = cache.getCachedObject(key, clz);
						}		

						if (ports != null) {
							// With hostWWNReq set or a hostWWN given, only entries holding at
							// least one WWN are returned, and when hostWWN is given only entries
							// containing that exact string.
							if (hostWWNReq || hostWWN != null) {
								for (final PortandHostGroupInfo port : ports) {
									if (!port.mHostWWNs.isEmpty()) {
										if (hostWWN == null) {
											callback.returnItem(port);
										} else if (port.mHostWWNs.contains(hostWWN)) {
											callback.returnItem(port);
										}
									}
								}
								callback.done();
							} else {
								callback.returnItems(ports);
							}
						} else {
							final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
							logger.log(Level.INFO, "No PortandHostGroupInfo for {0} for key {1}", new Object[]{rmiMap.getSerialNumber(), key});
							callback.done();
						}
					} else {
						/* Data was not cached */
						final LogRecord record = new LogRecord(Level.WARNING, "Object not cached on {0}, performance issue");
						record.setParameters(new Object[]{rmiMap.getSerialNumber()});
						record.setThrown(new Exception(record.getMessage()));
						cacheLogger.log(record);
						// The system name check already passed above, so only the remaining
						// filters go to the device read.
						getUnCachedPortandHostGroupInfo(rmiObj, callback, ctrID, portID, domainID, hostWWN, hostWWNReq, clientType, continueOnError);
					}
				} else {
					callback.done();
				}
			}
		} catch (final WBEMException we) {
			callback.exceptionOccurred(we);
			callback.done();
		}
		catch(final Throwable e) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Error while processing PGHI", null, e);
			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Reads the port index and the host group detail records from the array object, then queues
	 * one WorkerThread per detail record. Results reach the callback from those tasks as they run.
	 */
	public static void getUnCachedPortandHostGroupInfo  (final RMIObjectCache rmiobj, 
			final IteratorCallback<PortandHostGroupInfo> callback,final String ctrID, 
			final String portID, final String domainID, final String hostWWN, final boolean hostWWNReq, 
			final String clientType, final boolean continueOnError) {
		try {
			final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			final Robj_interface_RJiPortIndex[] portIndexes = rmiobj.getPortIndex();
			final Robj_interface_RJiHostGroupInfoDetail[] infoDetails = rmiobj.getHostGroupInfoDetail(portIndexes);
			final String serial = rmiobj.getSMISMappingContainer().getSerialNumber();
			logger.log(Level.INFO, "Found {0} RJiHostGroupInfoDetail on {1}", new Object[]{infoDetails.length, serial});
			// With no detail records no task would ever call done, so it is signalled here.
			if (infoDetails.length > 0) {
				/*
				 * Each host group info detail is processed as a separate task;
				 * the last finished task signals done on the callback.
				 */
				final TaskProcessor task = new TaskProcessor("PortHost - " + serial, infoDetails.length);
				for (final Robj_interface_RJiHostGroupInfoDetail infoDetail : infoDetails) {
					if (task.shouldStop()) {
						callback.done();
						return;
					}
					// The mapping supplies the storage system name placed in each record built by
					// the worker.
					final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serial);
					final WorkerThread worker = new WorkerThread(serial, task, callback, infoDetail, mapping.getStorageSystemName(), 
							ctrID, portID, domainID, hostWWN, hostWWNReq, clientType, continueOnError);
					task.addTask(worker);
				}
			} else {
				callback.done();
			}
		} catch(final Throwable e) {
			final WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);			callback.exceptionOccurred(we);
			callback.done();
		}
	}

	/**
	 * Compares the device's records with the cached ones by compareTo position (port, controller,
	 * host group). Device records with no cached match are added, and cached records left
	 * unmatched are removed. Matched records on modified ports that differ are recorded in
	 * modified as a copy of the old cached values, then updated in the cache. Records on other
	 * ports are left as they are.
	 */
	public static void modifyCachedPHGI(final List<Short> modifiedPorts, 
			final List<PortandHostGroupInfo> added, 
			final List<PortandHostGroupInfo> removed, 
			final List<PortandHostGroupInfo> modified, 
			final String serialNum) throws WBEMException {
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		@SuppressWarnings("unchecked")
		ClosableAddableIteratorCB<PortandHostGroupInfo> callback = new ClosableAddableIteratorCB<PortandHostGroupInfo>();
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		try {
			final HashMap<String, List<PortandHostGroupInfo>> addedMap = new HashMap<String, List<PortandHostGroupInfo>>();
			final HashMap<String, List<PortandHostGroupInfo>> removedMap = new HashMap<String, List<PortandHostGroupInfo>>();
			getUnCachedPortandHostGroupInfo(mapping.getRMIObject(), callback, null, null, null, null, false, null, 
					true);
			CommonClassAsList<PortandHostGroupInfo> cachedCallback = new CommonClassAsList<PortandHostGroupInfo>();
			getPortandHostGroupInfo(mapping.getRMIObject(), cachedCallback, null, false, false);
			LinkedList<PortandHostGroupInfo> cachedElements = cachedCallback.getReturnValue();
			// binarySearch needs the list sorted by the same compareTo it searches with.
			Collections.sort(cachedElements);
			PortandHostGroupInfo cachedElement;
			final CloseableAddableIterator<PortandHostGroupInfo> backEndIter = callback.getWrappedCloseableAddableIter();
			while(backEndIter.hasNext()) {
				final PortandHostGroupInfo backendElement = backEndIter.next();
				int x;
				if ((x = Collections.binarySearch(cachedElements, backendElement)) >= 0) {
					// Each match is taken out of the list, so whatever remains after the loop
					// exists only in the cache.
					cachedElement = cachedElements.remove(x);
					if (modifiedPorts.contains(cachedElement.getPortID()) && !cachedElement.equals(backendElement)) {
						// The copy is taken before the cached record is changed, so modified holds
						// the old values.
						final PortandHostGroupInfo copyOfCached = new PortandHostGroupInfo(cachedElement);
						modified.add(copyOfCached);
						/*
						 * Same host WWNs and client type: update in place; otherwise re-index the cache entries.
						 */
						if (cachedElement.mHostWWNs.size() == backendElement.mHostWWNs.size() && 
								cachedElement.mHostWWNs.containsAll(backendElement.mHostWWNs) &&
								String.valueOf(cachedElement.getClientType()).equals(String.valueOf(backendElement.getClientType()))) {
							cachedElement.copy(backendElement);
						} else {
							// Otherwise the old record is removed under its old keys and the new
							// one indexed under its new keys. A host mode change that alters the
							// client type takes this path.
							final HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
							List<PortandHostGroupInfo> theList = new ArrayList<PortandHostGroupInfo>();
							theList.add(cachedElement);
							removeItemsFromMapInCache(pghiMap, theList, serialNum);
							pghiMap.clear();
							addPathToMap(pghiMap, backendElement);
							theList.clear();
							theList.add(backendElement);
							CacheLib.addDataToCache(pghiMap, theList, clz, serialNum);
						}
					}
				} else {
					addPathToMap(addedMap, backendElement);
					added.add(backendElement);
				}
			}
			if (!addedMap.isEmpty()) {
				CacheLib.addDataToCache(addedMap, added, clz, serialNum);
			}
			if (!cachedElements.isEmpty()) {
				removed.addAll(cachedElements);
				removeItemsFromMapInCache(removedMap, removed, serialNum);
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred getting PGHI's from " + serialNum, null, t);
		}
		return;
	}

	/**
	 * Port-level variant. For each modified port, records on the device but not in the cache go to
	 * added, and records in the cache but not on the device go to removed. Equality here is full
	 * equals, so a record changed in place appears in both lists.
	 */
	public static void modifyCachedPHGI(final List<Short> modifiedPorts, final List<PortandHostGroupInfo> added, final List<PortandHostGroupInfo> removed, final String serialNum) throws WBEMException {
		final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
		CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
		final RMIObjectMapping mapping = RMIObjectMapping.getRMIObjectMapping(serialNum);
		AbstractMap<Short, List<PortandHostGroupInfo>> sortedPGHI;
		try {
			getUnCachedPortandHostGroupInfo(mapping.getRMIObject(), callback, null, null, null, null, false, null, 
					true);
			final Queue<PortandHostGroupInfo> actualPGHI = callback.getReturnValue();
			sortedPGHI = sortRelaPHGIByPortID(actualPGHI);
			if (!actualPGHI.isEmpty()) {
				// sortRelaPHGIByPortID polls the queue until it is empty, so anything still in it
				// here was not grouped by port and is only logged.
				logger.log(Level.SEVERE, "While modifying cached PHGI on {0} we failed to sort out all uncached information: {1}", new Object[]{serialNum, Arrays.toString(actualPGHI.toArray())});
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred getting PGHI's from " + serialNum, null, t);
		}
		callback = null;
		logger.log(Level.INFO, "Processing {0} modified PortandHostGroupInfos for {1}", new Object[]{modifiedPorts.size(), serialNum});
		for (final Short modifiedPort : modifiedPorts) {
			callback = new CommonClassAsList<PortandHostGroupInfo>();
			try{
				getPortandHostGroupInfo(mapping.getRMIObject(), callback, null, null, modifiedPort.toString(), null, null, false, null, false);
			}catch (final Throwable t) { 
				// A port whose cached records cannot be read is skipped, and the other ports are
				// still processed.
				logger.log(Level.SEVERE, "Exception occurred getting PGHI(" + modifiedPort + ") from cache " + t, t);
				continue;
			}
			final LinkedList<PortandHostGroupInfo> cachedPHGI = callback.getReturnValue();
			callback = null;
			final List<PortandHostGroupInfo> actualPGHI = sortedPGHI.get(modifiedPort);
			if (cachedPHGI != null && actualPGHI != null) {
				added.addAll(actualPGHI);
				// removeAll scans the whole added list, so it also drops equal records added for
				// earlier ports.
				added.removeAll(cachedPHGI);
				cachedPHGI.removeAll(actualPGHI);
				removed.addAll(cachedPHGI);
			} else if (cachedPHGI == null && actualPGHI != null) {
				added.addAll(actualPGHI);
			} else if (cachedPHGI != null & actualPGHI == null) {
				removed.addAll(cachedPHGI);
			}
		}
		final HashMap<String, List<PortandHostGroupInfo>> pathMap = new HashMap<String, List<PortandHostGroupInfo>>();
		for (final PortandHostGroupInfo path : added) {
			addPathToMap(pathMap, path);
		}
		// All added records are indexed and cached before the removed ones are taken out, with the
		// map cleared in between so the removal keys come only from removed records.
		CacheLib.addDataToCache(pathMap, added, clz, serialNum);
		pathMap.clear();
		removeItemsFromMapInCache(pathMap, removed, serialNum);
	}

	/**
	 * Splits an instance ID into five parts. The first part runs to the second separator, the next
	 * three are single fields, and the last is the rest of the string. Were the separator '+',
	 * "a+b+c+d+e+f+g" would give "a+b", "c", "d", "e", "f+g". Fewer separators make indexOf return
	 * -1 and substring throw.
	 */
	public static String[] parseInstanceID(final String instID) {
		final String[] ret = new String[5];
		int currentSepIdx = 0;
		for (int counter = 0; counter < ret.length; counter ++) {
			int idx;
			if (counter < 4) {
				idx = instID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR, currentSepIdx);
				// Only the first pass starts at 0, so only the first part skips one separator and
				// keeps two fields.
				if (0 == currentSepIdx) {
					idx = instID.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR, idx + 1);
				}
			} else {
				idx = instID.length();
			}
			ret[counter] = instID.substring(currentSepIdx, idx);
			idx++;
			currentSepIdx = idx;
		}
		return ret;
	}

	/**
	 * Returns true to keep processing and false to stop the run. Host groups pass only if
	 * controller, port, host group, hostWWNReq, resource restriction, client type and WWN filters
	 * all match; a null filter accepts everything.
	 */
	private static boolean processInfoDetail(final String serialNumber, final IteratorCallback<PortandHostGroupInfo> callback, final Robj_interface_RJiHostGroupInfoDetail infoDetail,
			final String systemName, final String ctrID, final String portID, final String domainID, final String hostWWN, final boolean hostWWNReq, final String clientType, final boolean continueOnError) {
		boolean ret = true;
		try {
			final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
			final short sPort = infoDetail.getSPort();
			// The controller lookup runs only when ctrID is given, because the null test
			// short-circuits it.
			if ((null == ctrID || ctrID.equals(String.valueOf(getCtrIDUsingPortID(sPort, serialNumber)))) && (null == portID || portID.equals(String.valueOf(sPort)))) {
				final Robj_interface_RJiHostGroup[] hostGroups = infoDetail.getObjHostGroup();
				logger.log(Level.INFO, "Found {0} RJiHostGroup for port {1} on {2}", new Object[]{hostGroups.length, Short.valueOf(sPort), serialNumber});
				// The loop ends as soon as ret turns false, so no further host groups of this
				// detail are built.
				for (int idx = 0; idx < hostGroups.length && ret; idx++) {
					final Robj_interface_RJiHostGroup hostGroup = hostGroups[idx];
					final short groupID = hostGroup.getSHostgroupID();
					if ((null == domainID || domainID.equals(String.valueOf(groupID)))) {
						final Robj_interface_RJiWWN[] hostWWNs = hostGroup.getObjWWN();
						// With hostWWNReq set, host groups with a null or empty WWN array are
						// skipped.
						if (!hostWWNReq || (!( null == hostWWNs || hostWWNs.length == 0))) {
							final byte hostMode = hostGroup.getByHostMode();
							final PortandHostGroupInfo phgi = new PortandHostGroupInfo(serialNumber, sPort,
									groupID, hostMode, systemName, hostGroup.getBtOption(), hostGroup.getStrHostgroupNickName());
							if (ResourceRestriction.isPHGIUsable(phgi)) {
								if (clientType != null && !clientType.equals(phgi.getClientType())) {
									logger.log(Level.FINEST, "clietType, {0}, not matched on port {1} for {2}", new Object[]{clientType, phgi.toString(), serialNumber});
								} else if (hostWWN != null) {
									// In WWN mode the first matching host group is returned and
									// the whole run stops, whatever the callback answers.
									final boolean matchedHostWWN = addHostWWNs(hostGroup, phgi, hostWWNs, hostWWN);
									if (true == matchedHostWWN) {
										logger.info("found match for host WWN: " + hostWWN + ", port: " + phgi.toString());
										callback.returnItem(phgi);
										ret = false;
									}
								} else {
									addHostWWNs(hostGroup, phgi, hostWWNs, null);
									// The callback's answer decides whether to go on; false stops
									// this loop and, through doTask, the other tasks.
									ret = callback.returnItem(phgi);
								}
							} else {
								cacheLogger.log(Level.FINE, "Skipping PHGI {0}", phgi);
							}
						}
					}
				}
			}
		} catch (final Throwable e) {
			final WBEMException we;
			if (e instanceof WBEMException) {
				we = (WBEMException)e;
			} else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
			}
			// With continueOnError, the error is dropped and ret keeps its value, so the remaining
			// tasks go on.
			if (!continueOnError) {
				callback.exceptionOccurred(we);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Rebuilds every key addPathToMap would give these records so the cache can remove them from
	 * each key. Callers pass an empty or cleared map.
	 */
	private static void removeItemsFromMapInCache (final HashMap<String, List<PortandHostGroupInfo>> pghiMap, 
			final List<PortandHostGroupInfo> theList, 
			final String serialNum ) throws WBEMException {
		for (final PortandHostGroupInfo path : theList) {
			addPathToMap(pghiMap, path);
		}
		CacheLib.removeDataFromCache(pghiMap, theList.toArray(new PortandHostGroupInfo[theList.size()]), clz, serialNum);
	}

	/**
	 * Finds the cached records of each given port, removes them from the cache under all their
	 * keys, and returns them. An empty result touches the cache not at all.
	 */
	public static PortandHostGroupInfo[] removePGHIFromCache(final List<Short> removedPorts, final String serialNum) throws WBEMException {
		List<PortandHostGroupInfo>pghis = new ArrayList<PortandHostGroupInfo>(removedPorts.size());
		try {
			final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			for (final Short portID : removedPorts) {
				CommonClassAsList<PortandHostGroupInfo> callback = new CommonClassAsList<PortandHostGroupInfo>();
				getPortandHostGroupInfo(rmiObj, callback, null, null, portID.toString(), null, null, false, null, false);
				List<PortandHostGroupInfo> temp = callback.getReturnValue();
				pghis.addAll(temp);
			}
			if (!pghis.isEmpty()) {
				final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
				logger.log(Level.INFO, "Processing {0} PortandHostGroupInfo being removed from {1}", new Object[]{pghis.size(), serialNum});
				final HashMap<String, List<PortandHostGroupInfo>> pghiMap = new HashMap<String, List<PortandHostGroupInfo>>();
				removeItemsFromMapInCache(pghiMap, pghis, serialNum);
				logger.info("Done processing PortandHostGroupinfo");
			}
		} catch (final WBEMException we) {
			throw we;
		} catch (final Throwable t) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception occurred trying to remove LUPath from cache" + t, null, t);
		}
		return pghis.toArray(new PortandHostGroupInfo[pghis.size()]);
	}

	/*
	 * Maps a host mode to its client type value; unknown host modes give null.
	 */
	public static String setClientType(final byte hostMode ) {
		String ret = null;
		// Any host mode without a case, for example 0x02, leaves null, and processInfoDetail then
		// skips the record whenever a clientType filter is given.
		switch (hostMode){
		case 0x00:
			ret = "2";
			break;
		case 0x0c:
			ret = "15";
			break;
		case 0x05:
			ret = "5";
			break;
		case 0x07:
			ret = "6";
			break;
		case 0x0f:
			ret = "9";
			break;
		case 0x09:
			ret = "3";
			break;
		case 0x0a:
			ret = "7";
			break;
		case 0x21:
			ret = "32773";
			break;
		case 0x4c:
			ret = "32771";
			break;
		case 0x2c:
			ret = "32815";
			break;
		case 0x01:
			ret = "32772";
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Queues a set-host-mode request for one port and host group. -1 sends host mode 0; any other
	 * int is cut to its low byte, so 0x121 is sent as 0x21.
	 */
	private static void setHostMode(final List<Object> pMethodList,
			final RMIObjectCache rmiObjCache, final short portNum, final short hostGroup,
			final int hostMode) throws Exception {
		final Robj_interface_SetHostMode setHostmode = (Robj_interface_SetHostMode) rmiObjCache
				.createObj(100728889);
		setHostmode.setSPort(portNum);
		setHostmode.setSHostgroupID(hostGroup);
		if (-1 != hostMode) {
			setHostmode.setByHostMode((byte)hostMode);
		} else {
			setHostmode.setByHostMode((byte)0);
		}
		// The option bit set is sent with every bit zero.
		final BitSet bt = new BitSet(256);
		bt.clear();
		setHostmode.setBtOption(bt);
		pMethodList.add(setHostmode);
	}

	/**
	 * Drains the queue into lists keyed by port, keeping arrival order within each port; the queue
	 * is empty afterwards.
	 */
	private static AbstractMap<Short, List<PortandHostGroupInfo>> sortRelaPHGIByPortID(final Queue<PortandHostGroupInfo> unsorted) {
		final HashMap<Short, List<PortandHostGroupInfo>> ret = new HashMap<Short, List<PortandHostGroupInfo>>();
		PortandHostGroupInfo phgi;
		while ((phgi = unsorted.poll()) != null) {
			List<PortandHostGroupInfo> qByPort = ret.get(phgi.getPortID());
			if( qByPort == null) {
				qByPort = new ArrayList<PortandHostGroupInfo>();
				ret.put(phgi.getPortID(), qByPort);
			}
			qByPort.add(phgi);
		}
		return ret;
	}

	private static void turnOnLunSecurity(
			final List<Object> pMethodList, final FCPort pFCPort, 
			final RMIObjectCache rmiObjCache) throws Exception {
		// If any argument is null, nothing is queued and no error is raised.
		if (null != pMethodList && null != rmiObjCache && null != pFCPort) {
			final Robj_interface_SetSecuritySwitchInfo setSecuritySwitchInfo = (Robj_interface_SetSecuritySwitchInfo)rmiObjCache.createObj( 100728899);
			setSecuritySwitchInfo.setBySwitchOnOff(SECURITY_SWITCH_ON);
			setSecuritySwitchInfo.setSPort(pFCPort.getPort());
			pMethodList.add(setSecuritySwitchInfo);
		}
	}

	/**
	 * Builds through the main constructor, so the controller ID and client type are recomputed
	 * from port and host mode. It then copies the WWN list and nicknames; the option bit set
	 * object is the same one the other record holds.
	 */
	public PortandHostGroupInfo (final PortandHostGroupInfo other) throws WBEMException {
		this(other.getSerialNumber(), other.getPortID(), other.getHostgroupID(), other.getHostMode().byteValue(), other.getSystemName(), other.getBTOption(), other.getHostGroupNickName());
		this.mHostWWNs.addAll(other.mHostWWNs);
		this.mWWNNickName.putAll(other.mWWNNickName);
	}

	/**
	 * The controller ID lookup happens here and can fail. Any failure that is not already a
	 * WBEMException is wrapped into one.
	 */
	public PortandHostGroupInfo( final String serialNumber, final short portID, final short hostGroupID, final byte hostMode,
			final String storageSystemName, final BitSet btOption, final String strHostgroupNickName) throws WBEMException {
		super(serialNumber);
		try {
			mPortID = portID;
			mCtrlID = getCtrIDUsingPortID(portID, serialNumber);
			systemName = storageSystemName;
			mHostMode = new UnsignedInteger16(hostMode);
			clientType = setClientType(hostMode);
			mHostGroupID = hostGroupID;
			mHostWWNs = new ArrayList<String>();
			mBTOption = btOption;
			mHostGroupNickName = strHostgroupNickName;
			mWWNNickName = new Hashtable<String, String>();
		} catch (final Throwable th) {
			if (WBEMException.class.isInstance(th)) { 
				throw (WBEMException)th;
			} 
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}
	}

	/**
	 * For example, port 2, controller 1, group 5 against port 2, controller 1, group 9 gives -1.
	 * WWNs and other fields are ignored, which is why modifyCachedPHGI can match a changed record.
	 */
	@Override
	public int compareTo(final PortandHostGroupInfo other) {
		int ret;
		if (this.getPortID() == other.getPortID()) {
			if (this.getCtrlID() == other.getCtrlID()) {
				if (this.getHostgroupID() == other.getHostgroupID()) {
					ret = 0;
				} else {
					ret = this.getHostgroupID() < other.getHostgroupID() ? -1 : 1;
				}
			} else {
				ret = this.getCtrlID() < other.getCtrlID() ? -1 : 1;
			}
		} else {
			ret = this.getPortID() < other.getPortID() ? -1 : 1;
		}
		return ret;
	}

	/**
	 * Overwrites every field but the serial number. The WWN list and nickname table are cleared
	 * and refilled rather than replaced, so references to them stay valid; the option bit set is
	 * shared with other.
	 */
	private void copy(final PortandHostGroupInfo other) {
		this.clientType = other.getClientType();
		this.mBTOption = other.getBTOption();
		this.mCtrlID = other.getCtrlID();
		this.mHostGroupID = other.getHostgroupID();
		this.mHostGroupNickName = other.getHostGroupNickName();
		this.mHostMode = other.getHostMode();
		this.mHostWWNs.clear();
		this.mHostWWNs.addAll(other.mHostWWNs);
		this.mPortID = other.getPortID();
		this.mWWNNickName.clear();
		this.mWWNNickName.putAll(other.mWWNNickName);
		this.systemName = other.systemName;
	}

	@Override
	public boolean equals(final Object obj) {
		// The superclass comparison runs first and also guards against null, so obj is non-null
		// once the class check below is reached.
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PortandHostGroupInfo other = (PortandHostGroupInfo) obj;
		if (clientType == null) {
			if (other.clientType != null)
				return false;
		} else if (!clientType.equals(other.clientType))
			return false;
		if (mBTOption == null) {
			if (other.mBTOption != null)
				return false;
		} else if (!mBTOption.equals(other.mBTOption))
			return false;
		if (mCtrlID != other.mCtrlID)
			return false;
		if (mHostGroupID != other.mHostGroupID)
			return false;
		if (mHostGroupNickName == null) {
			if (other.mHostGroupNickName != null)
				return false;
		} else if (!mHostGroupNickName.equals(other.mHostGroupNickName))
			return false;
		if (mHostMode == null) {
			if (other.mHostMode != null)
				return false;
		} else if (!mHostMode.equals(other.mHostMode))
			return false;
		// List equality is order-sensitive, so the same WWNs in a different order make two records
		// unequal.
		if (mHostWWNs == null) {
			if (other.mHostWWNs != null)
				return false;
		} else if (!mHostWWNs.equals(other.mHostWWNs))
			return false;
		if (mPortID != other.mPortID)
			return false;
		if (mWWNNickName == null) {
			if (other.mWWNNickName != null)
				return false;
		} else if (!mWWNNickName.equals(other.mWWNNickName))
			return false;
		if (systemName == null) {
			if (other.systemName != null)
				return false;
		} else if (!systemName.equals(other.systemName))
			return false;
		return true;
	}

	public BitSet getBTOption() {
		return mBTOption;
	}

	public String getClientType() {
		return clientType;
	}

	public short getCtrlID() {
		return mCtrlID;
	}

	public short getHostgroupID() {
		return mHostGroupID;
	}

	public String getHostGroupNickName() {
		return mHostGroupNickName;
	}

	public UnsignedInteger16 getHostMode() {
		return mHostMode;
	}

	/*
	 *  SMI-S: host_mode_option: one value per set bit of the option bit set.
	 */
	public UnsignedInteger16[] getHostModeOption() {
		// For example, with bits 3 and 40 set the result is [3, 40]; an empty bit set gives an
		// empty array.
		final ArrayList<UnsignedInteger16> bitSetArray = new ArrayList<UnsignedInteger16>();
		final BitSet bs = this.getBTOption();
		for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
			bitSetArray.add(new  UnsignedInteger16(i));
		}
		return bitSetArray.toArray( new UnsignedInteger16[bitSetArray.size()]);
	}

	/**
	 * A new array is returned, so changing it does not change the record.
	 */
	public String[] getHostWWNs() {
		return mHostWWNs.toArray(new String[mHostWWNs.size()]);
	}

	public short getPortID() {
		return mPortID;
	}

	public String getSystemName() {
		return systemName;
	}

	/**
	 * Null for a WWN this record does not hold.
	 */
	public String getWWNNickName(final String wwn) {
		return mWWNNickName.get(wwn);
	}

	/**
	 * Uses the same fields as equals, so equal records give equal hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((clientType == null) ? 0 : clientType.hashCode());
		result = prime * result + ((mBTOption == null) ? 0 : mBTOption.hashCode());
		result = prime * result + mCtrlID;
		result = prime * result + mHostGroupID;
		result = prime * result + ((mHostGroupNickName == null) ? 0 : mHostGroupNickName.hashCode());
		result = prime * result + ((mHostMode == null) ? 0 : mHostMode.hashCode());
		result = prime * result + ((mHostWWNs == null) ? 0 : mHostWWNs.hashCode());
		result = prime * result + mPortID;
		result = prime * result + ((mWWNNickName == null) ? 0 : mWWNNickName.hashCode());
		result = prime * result + ((systemName == null) ? 0 : systemName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PortandHostGroupInfo [serialNumber=");
		builder.append(this.getSerialNumber());
		builder.append(", mPortID=");
		builder.append(mPortID);
		builder.append(", mCtrlID=");
		builder.append(mCtrlID);
		builder.append(", systemName=");
		builder.append(systemName);
		builder.append(", mHostWWNs=");
		builder.append(mHostWWNs);
		builder.append(", mHostGroupID=");
		builder.append(mHostGroupID);
		builder.append(", clientType=");
		builder.append(clientType);
		builder.append(", mHostMode=");
		builder.append(mHostMode);
		builder.append(", mBTOption=");
		builder.append(mBTOption);
		builder.append(", mHostGroupNickName=");
		builder.append(mHostGroupNickName);
		builder.append(", mWWNNickName=");
		builder.append(mWWNNickName);
		builder.append("]");
		return builder.toString();
	}

}
