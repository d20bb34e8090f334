/*
 * Models an array's iSCSI ports, each with its targets sorted by port and then ID, and the remote
 * names each target lets in. It reads them all in one key-value call and keeps only the ports that
 * ResourceRestriction allows. cache() fills the per-array cache once. getISCSIPorts() and find()
 * serve from the cache, or read the array when nothing is cached. update() reads the array again,
 * works out which ports were added, changed or removed, and swaps them in the cache. All cache
 * checks and changes hold the class lock, so cache() and update() never interleave.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.KeyValuePairConstants;
import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.wbem.WBEMException;

/**
 * An iSCSI port of an array with its iSCSI targets and the remote iSCSI names each target lets
 * in, read through the key-value API (LUNMreadAllPortiScsiInfo). Cached per array.
 */
public class ISCSITargetPort extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	private static final Class<ISCSITargetPort[]> clz = ISCSITargetPort[].class;

	/**
	 * An empty key map, handed to CacheLib when removing ports in update().
	 */
	private static final Map<String, List<ISCSITargetPort>> NO_KEYS = Collections.emptyMap();

	/**
	 * A remote iSCSI name (an initiator) that a target lets in.
	 */
	public static class RemoteiSCSIName implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String mName;
		private final String mNickName;

		RemoteiSCSIName(final String name, final String nickName) {
			mName = name;
			mNickName = nickName;
		}

		/**
		 * @return the iSCSI name
		 */
		public String getName() {
			return mName;
		}

		/**
		 * @return its nickname, or null
		 */
		public String getNickName() {
			return mNickName;
		}

		@Override
		public boolean equals(final Object obj) {
			// Equal only when both name and nickname match, while hashCode uses the name alone, so
			// equal objects still hash alike.
			return obj instanceof RemoteiSCSIName && Objects.equals(mName, ((RemoteiSCSIName) obj).mName)
					&& Objects.equals(mNickName, ((RemoteiSCSIName) obj).mNickName);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mName);
		}
	}

	/**
	 * An iSCSI target of a port: the iSCSI counterpart of a host group.
	 */
	public static class ISCSITarget extends AbstractBaseCommonObject {

		private static final long serialVersionUID = 1L;

		private final int mPortID;
		private final int mId;
		private final String mName;
		private final String mAlias;
		private final int mHostModeID;
		/**
		 * Filled only by the enclosing port's constructor, in the order the array lists the names.
		 */
		private final List<RemoteiSCSIName> mRemoteNames = new ArrayList<RemoteiSCSIName>();

		ISCSITarget(final String serialNum, final int portID, final int id, final String name, final String alias, final int hostModeID) {
			super(serialNum);
			mPortID = portID;
			mId = id;
			mName = name;
			mAlias = alias;
			mHostModeID = hostModeID;
		}

		/**
		 * @return the port number
		 */
		public int getPortID() {
			return mPortID;
		}

		/**
		 * @return the target's ID on its port
		 */
		public int getId() {
			return mId;
		}

		/**
		 * @return the target's iSCSI name
		 */
		public String getName() {
			return mName;
		}

		/**
		 * @return the target's alias
		 */
		public String getAlias() {
			return mAlias;
		}

		/**
		 * @return the host mode
		 */
		public int getHostModeID() {
			return mHostModeID;
		}

		/**
		 * @return the remote iSCSI names the target lets in
		 */
		public List<RemoteiSCSIName> getRemoteNames() {
			// A copy, so callers cannot change the target's name list.
			return new ArrayList<RemoteiSCSIName>(mRemoteNames);
		}

		@Override
		public boolean equals(final Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			final ISCSITarget other = (ISCSITarget) obj;
			// Compares the remote names in order, so the same names in another order make the
			// targets unequal and the port counts as modified in update().
			return mPortID == other.mPortID && mId == other.mId && mHostModeID == other.mHostModeID
					&& Objects.equals(mName, other.mName) && Objects.equals(mAlias, other.mAlias)
					&& mRemoteNames.equals(other.mRemoteNames);
		}

		@Override
		public int hashCode() {
			return (super.hashCode() * 31 + mPortID) * 31 + mId;
		}

		@Override
		public String toString() {
			return "ISCSITarget [port=" + mPortID + ", id=" + mId + ", name=" + mName + ", alias=" + mAlias + "]";
		}
	}

	/**
	 * Orders targets by port, then by ID.
	 */
	public static class ISCSITargetComparator implements Comparator<ISCSITarget>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final ISCSITarget o1, final ISCSITarget o2) {
			// Integer.compare is used instead of subtraction, so extreme IDs cannot overflow into
			// the wrong sign.
			return (o1.mPortID != o2.mPortID) ? Integer.compare(o1.mPortID, o2.mPortID) : Integer.compare(o1.mId, o2.mId);
		}
	}

	private final int mPortId;
	/**
	 * Always sorted by the comparator; since every target here has this port's ID, the order is
	 * effectively by target ID.
	 */
	private final List<ISCSITarget> mTargets = new ArrayList<ISCSITarget>();

	/**
	 * Any failure to read a field propagates as a plain Exception, which getUnCached wraps into a
	 * WBEMException.
	 */
	private ISCSITargetPort(final String serialNum, final SanObject port) throws Exception {
		super(serialNum);
		mPortId = port.getInt(KeyValuePairConstants.PN_ID);
		for (final SanObject target : port.getList(KeyValuePairConstants.PN_I_SCSI_TARGETS)) {
			final ISCSITarget item = new ISCSITarget(serialNum, mPortId, target.getInt(KeyValuePairConstants.PN_ID),
					target.getString(KeyValuePairConstants.PN_NAME), target.getString(KeyValuePairConstants.PN_ALIAS),
					target.getInt(KeyValuePairConstants.PN_HOST_MODE_ID));
			for (final SanObject name : target.getList(KeyValuePairConstants.PN_REMOTEI_SCSI_NAMES)) {
				item.mRemoteNames.add(new RemoteiSCSIName(name.getString(KeyValuePairConstants.PN_NAME),
						name.getString(KeyValuePairConstants.PN_NICK_NAME)));
			}
			mTargets.add(item);
		}
		// Sorting makes equals() independent of the order the array reports targets in, so an
		// unchanged port is not reported as modified.
		Collections.sort(mTargets, new ISCSITargetComparator());
	}

	/**
	 * Reads the array's iSCSI ports into its cache, unless they are there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		// The check and the add happen under one lock, so two concurrent calls cannot both find
		// the cache empty and add the ports twice.
		synchronized (ISCSITargetPort.class) {
			if (!cache.isCached(clz)) {
				CacheLib.addItemsToCache(getUnCached(rmiObj), clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "ISCSITargetPort is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * @param rmiObj
	 *            the array's connection
	 * @param portID
	 *            the port number
	 * @return the iSCSI port, or null
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static ISCSITargetPort find(final RMIObjectCache rmiObj, final int portID) throws WBEMException {
		final FindMethodCallbackHandler<ISCSITargetPort> callback = new FindMethodCallbackHandler<ISCSITargetPort>();
		getISCSIPorts(rmiObj, callback, portID);
		return callback.getReturnValue();
	}

	/**
	 * Hands the array's iSCSI ports to the callback, from the cache when it holds them.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the ports
	 * @param portID
	 *            the port number, or -1 for all
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getISCSIPorts(final RMIObjectCache rmiObj, final IteratorCallback<ISCSITargetPort> callback, final int portID)
			throws WBEMException {
		List<ISCSITargetPort> ports;
		try {
			// Cache hit: the cached array is used directly; otherwise the array is read on every
			// call, which the warning flags.
			final ISCSITargetPort[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
			if (null != cached) {
				ports = Arrays.asList(cached);
			} else {
				cacheLogger.log(Level.WARNING, "ISCSITargetPort is not cached on {0}, this is a performance issue",
						rmiObj.getSMISMappingContainer().getSerialNumber());
				ports = getUnCached(rmiObj);
			}
		} catch (WBEMException we) {
			// The callback is ended before rethrowing, so whoever waits on it is not left hanging.
			callback.done();
			throw we;
		}
		final List<ISCSITargetPort> ret = new ArrayList<ISCSITargetPort>();
		for (final ISCSITargetPort port : ports) {
			// -1 selects every port. For example, portID 3 keeps only the port whose mPortId is 3,
			// so find() gets at most one port for a unique ID.
			if (-1 == portID || portID == port.mPortId) {
				ret.add(port);
			}
		}
		// returnItems also calls done(), so this is the normal end of the search.
		callback.returnItems(ret.toArray(new ISCSITargetPort[ret.size()]));
	}

	private static List<ISCSITargetPort> getUnCached(final RMIObjectCache rmiObj) throws WBEMException {
		final String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		try {
			// Reads every iSCSI port in one call. Exceptions other than WBEMException are wrapped,
			// with the array's serial number in the message.
			final SanResponse response = rmiObj.keyValueAPI_InvokeKeyValueAPI(KeyValuePairConstants.FN_LUN_MREAD_ALL_PORTI_SCSI_INFO, true);
			final List<ISCSITargetPort> ret = new ArrayList<ISCSITargetPort>();
			for (final SanObject port : response.getList(KeyValuePairConstants.PN_I_SCSI_PORTS)) {
				// Ports that ResourceRestriction rejects are left out, so neither the cache nor
				// callers ever see them.
				if (ResourceRestriction.isPortUsable(serialNum, (short) port.getInt(KeyValuePairConstants.PN_ID))) {
					ret.add(new ISCSITargetPort(serialNum, port));
				}
			}
			return ret;
		} catch (WBEMException we) {
			throw we;
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " getting the iSCSI targets of " + serialNum, null, e);
		}
	}

	/**
	 * Reads the array's iSCSI ports again and brings the cache up to date.
	 * 
	 * @param serialNumber
	 *            the array's serial number
	 * @param added
	 *            receives the new ports
	 * @param modified
	 *            receives the changed ports as they were before
	 * @param removed
	 *            receives the ports the array no longer has
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void update(final String serialNumber, final List<ISCSITargetPort> added, final List<ISCSITargetPort> modified,
			final List<ISCSITargetPort> removed) throws WBEMException {
		// The array is read before taking the lock, so a slow read does not block cache() or other
		// updates; only the comparison and the cache swap are locked.
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNumber).getRMIObject();
		// Keyed by port ID; if the array listed an ID twice, the later port would replace the
		// earlier.
		final HashMap<Integer, ISCSITargetPort> actual = new HashMap<Integer, ISCSITargetPort>();
		for (final ISCSITargetPort port : getUnCached(rmiObj)) {
			actual.put(port.mPortId, port);
		}
		synchronized (ISCSITargetPort.class) {
			final ISCSITargetPort[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
			final List<ISCSITargetPort> toAdd = new ArrayList<ISCSITargetPort>();
			// Each cached port is matched with the fresh one by ID and taken out of the map, so
			// whatever is left afterwards is new.
			for (final ISCSITargetPort port : (null == cached) ? new ISCSITargetPort[0] : cached) {
				final ISCSITargetPort now = actual.remove(port.mPortId);
				if (null == now) {
					removed.add(port);
				} else if (!now.equals(port)) {
					modified.add(port);
					toAdd.add(now);
				}
			}
			// Example: cache holds ports 1, 2 and 3, and the array now has 2 (changed), 3 (same)
			// and 4. Then removed=[1], modified=[old 2], added=[4], and toAdd=[new 2, 4].
			added.addAll(actual.values());
			toAdd.addAll(actual.values());
			// The caller's lists are appended to, not cleared. toRemove is built from them after
			// the loop, so anything already in removed or modified is also removed from the cache.
			final List<ISCSITargetPort> toRemove = new ArrayList<ISCSITargetPort>(removed);
			toRemove.addAll(modified);
			// Removal comes before adding, so a changed port's old and new objects are never
			// cached together.
			CacheLib.removeDataFromCache(NO_KEYS, toRemove.toArray(new ISCSITargetPort[toRemove.size()]), clz, serialNumber);
			CacheLib.addItemsToCache(toAdd, clz, serialNumber);
		}
	}

	/**
	 * @return the port number
	 */
	public int getPortId() {
		return mPortId;
	}

	/**
	 * @return the port's targets, ordered by ID, in a list of the caller's own
	 */
	public List<ISCSITarget> getTargets() {
		return new ArrayList<ISCSITarget>(mTargets);
	}

	/**
	 * @param id
	 *            a target ID
	 * @return the port's target with that ID, or null
	 */
	public ISCSITarget getTarget(final short id) {
		// Linear scan; the int/short comparison widens the short, so any ID above 32767 never
		// matches.
		for (final ISCSITarget target : mTargets) {
			if (target.mId == id) {
				return target;
			}
		}
		return null;
	}

	/**
	 * @return the lowest target ID from 1 to 254 that the port does not use, or -1 when all are
	 *         used
	 */
	public short getAvailableTargetID() {
		// Example: with targets 1, 2 and 4 it returns 3; with an empty port it returns 1. Each
		// step rescans the targets, at most 254 times.
		for (short id = 1; id < 255; id++) {
			if (null == getTarget(id)) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Makes the iSCSI name of a new target on this port: the name of the port's first target up to
	 * its last ':', then the port's display name and the target ID, as "CL1-A.5".
	 * 
	 * @param portDisplayName
	 *            the port's display name
	 * @param targetID
	 *            the new target's ID
	 * @param outArg
	 *            its element 0 receives the new target, with the default alias "CL1-A.5"
	 * @return the name
	 */
	public String createNewTargetName(final String portDisplayName, final short targetID, final ISCSITarget[] outArg) {
		String prefix = "iqn." + getSerialNumber() + ":";
		// The first target's name gives the prefix only when it contains a ':' after its first
		// character; otherwise "iqn.", the serial number and ':' are used.
		if (!mTargets.isEmpty() && null != mTargets.get(0).mName && mTargets.get(0).mName.indexOf(':') > 0) {
			// The prefix keeps everything up to and including the last ':'.
			prefix = mTargets.get(0).mName.substring(0, mTargets.get(0).mName.lastIndexOf(':') + 1);
		}
		// The suffix joins the display name and the ID with ProviderConstants' separator. The name
		// uses it in lower case, while the alias keeps its case.
		final String suffix = portDisplayName + ProviderConstants.ID_SEPERATOR + targetID;
		final String name = prefix + suffix.toLowerCase();
		// The new target has host mode 0 and no remote names, and it is not added to this port's
		// target list.
		outArg[0] = new ISCSITarget(getSerialNumber(), mPortId, targetID, name, suffix, 0);
		return name;
	}

	@Override
	public boolean equals(final Object obj) {
		// The targets are compared in their sorted order.
		return super.equals(obj) && mPortId == ((ISCSITargetPort) obj).mPortId && mTargets.equals(((ISCSITargetPort) obj).mTargets);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + mPortId;
	}

	@Override
	public String toString() {
		return "ISCSITargetPort [port=" + mPortId + ", targets=" + mTargets + "]";
	}
}
