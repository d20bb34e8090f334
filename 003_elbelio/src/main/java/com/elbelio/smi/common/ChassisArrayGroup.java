/*
 * Builds one ChassisArrayGroup for each PGInfo the array reports and works out its free blocks
 * from the volumes that DeviceNumber.getDNs returns for the same chassis and parity group. The
 * list is kept in the array's cache under the ChassisArrayGroup[] class. Lookups go through
 * getCAGs, which uses the cached list or else a fresh read that is not stored, and then filter by
 * chassis, parity group, VDEV and array group, with -1 as a wildcard. The add, modify and remove
 * methods take maps of chassis to array group numbers and change only those groups in the cache.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * An array group: a parity group of an array, in chassis (FB4) fb4, with the capacity and RAID
 * level of its PGInfo and the volumes (DeviceNumbers) it holds when it is read. Its array group
 * number is its PG number (see makeArrayGroup), so its ID is "fb4.pg". It covers every VDEV of the
 * group (its VDEV is -1). Cached per array, after the volumes; PGBranchChecker reads it again when
 * the group changes.
 */
public class ChassisArrayGroup extends AbstractBaseCommonObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The key under which the groups are cached and looked up.
	 */
	private static final Class<ChassisArrayGroup[]> clz = ChassisArrayGroup[].class;

	/**
	 * An empty, unchangeable key map handed to removeDataFromCache.
	 */
	private static final Map<String, List<ChassisArrayGroup>> NO_KEYS = Collections.emptyMap();

	/**
	 * Chassis IDs a new parity group may take.
	 */
	private static final int MAX_CHASSIS = 44;

	/**
	 * PG numbers a new parity group may take in a chassis.
	 */
	private static final int MAX_PG = 32;

	/**
	 * copyCAG overwrites all of these on a cached object, so everyone holding that object sees the
	 * new values.
	 */
	protected int fb4;
	protected int pg;
	protected int vdev;
	/**
	 * Equal to pg when fb4 and pg are both non-negative, else -1; see makeArrayGroup.
	 */
	protected int arrayGroup;
	/**
	 * Set from arrayGroup at construction, and after that only by copyCAG.
	 */
	protected boolean valid;
	/**
	 * The RAID level code of the group, as PGInfo gives it.
	 */
	protected int seqNum;
	protected String raidLevel;
	/**
	 * Set to numberOfBlocks for groups read from the array, so both hold the group's full LBA
	 * size.
	 */
	protected UnsignedInteger64 numConsumableBlocks;
	protected UnsignedInteger64 numberOfBlocks;
	protected UnsignedInteger64 blockSize;
	private boolean aouVol;
	private boolean externalVol;
	/**
	 * Filled in the order getDNs returns the volumes; equals compares this list in order, so the
	 * same volumes read in a different order make the group count as different.
	 */
	private List<BaseDeviceNumber> containedDNs;
	/**
	 * The consumable blocks less the blocks of every contained volume, never below zero: 1000
	 * blocks with volumes of 300 and 500 give 200, and with volumes of 600 and 700 give 0. Zero
	 * until the group is read from the array.
	 */
	private UnsignedInteger64 largestFreeSpace;

	/**
	 * A group with no capacity yet; valid when fb4 and pg make an array group.
	 * 
	 * @param serialNum
	 *            the array's serial number
	 * @param pFb4
	 *            the chassis
	 * @param pPg
	 *            the parity group
	 */
	protected ChassisArrayGroup(final String serialNum, final int pFb4, final int pPg) {
		super(serialNum);
		fb4 = pFb4;
		pg = pPg;
		// The VDEV is set to -1 before makeArrayGroup runs, so a group always covers every VDEV
		// and its array group depends only on fb4 and pg: fb4 3 and pg 5 give array group 5 and a
		// valid group, while fb4 -1 gives -1 and an invalid one.
		vdev = -1;
		arrayGroup = makeArrayGroup(pFb4, pPg, vdev);
		valid = arrayGroup >= 0;
		raidLevel = "UNKNOWN";
		numberOfBlocks = ProviderConstants.UINT64_ZED;
		numConsumableBlocks = ProviderConstants.UINT64_ZED;
		blockSize = ProviderConstants.UINT64_512;
		containedDNs = new ArrayList<BaseDeviceNumber>();
		largestFreeSpace = ProviderConstants.UINT64_ZED;
	}

	private ChassisArrayGroup(final RMIObjectCache rmiObj, final PGInfo info) throws Exception {
		this(rmiObj.getSMISMappingContainer().getSerialNumber(), info.getFB4(), info.getPG());
		seqNum = info.getRaidLevel();
		raidLevel = ProviderLibs.getRaidLevelAsString(rmiObj, seqNum);
		numberOfBlocks = new UnsignedInteger64(BigInteger.valueOf(info.getLPGLBASize()));
		numConsumableBlocks = numberOfBlocks;
		aouVol = info.isAOUVol();
		externalVol = info.isExternalVolume();
		final CommonClassAsList<DeviceNumber> dns = new CommonClassAsList<DeviceNumber>();
		// Runs on every construction, so reading a group also reads its volumes, and a failure
		// here fails the whole group.
		DeviceNumber.getDNs(rmiObj, dns, false, true, null, fb4, pg, vdev);
		BigInteger free = numConsumableBlocks.bigIntegerValue();
		for (final DeviceNumber dn : dns.getReturnValue()) {
			containedDNs.add(dn);
			free = free.subtract(dn.getNumOfBlocks().bigIntegerValue());
		}
		// free goes negative when the volumes add up to more than the consumable blocks; max
		// clamps it to zero.
		largestFreeSpace = new UnsignedInteger64(free.max(BigInteger.ZERO));
	}

	/**
	 * A copy of other.
	 */
	private ChassisArrayGroup(final ChassisArrayGroup other) {
		this(other.getSerialNumber(), other.fb4, other.pg);
		// copyCAG gives the copy its own volume list, so later changes to the cached group's list
		// do not reach it, but the volumes and size values are the same objects. The copy is
		// always of this class, even when other is a subclass.
		copyCAG(other);
	}

	/**
	 * The array group number of a parity group: its PG number, whatever the VDEV, so that every
	 * VDEV of a group is in the one array group.
	 * 
	 * @param pFb4
	 *            the chassis
	 * @param pPg
	 *            the parity group
	 * @param pVdev
	 *            the VDEV, not checked
	 * @return the array group, or -1 when fb4 or pg is negative
	 */
	public static int makeArrayGroup(final int pFb4, final int pPg, final int pVdev) {
		return makeArrayGroup(pFb4, pPg, pVdev, false);
	}

	/**
	 * As makeArrayGroup(int, int, int), the VDEV checked when asked (as for a volume's VDEV).
	 * 
	 * @param pFb4
	 *            the chassis
	 * @param pPg
	 *            the parity group
	 * @param pVdev
	 *            the VDEV
	 * @param pCheckVdev
	 *            true to give -1 for a negative VDEV too (a volume on no VDEV)
	 * @return the array group, or -1
	 */
	public static int makeArrayGroup(final int pFb4, final int pPg, final int pVdev, final boolean pCheckVdev) {
		// The VDEV counts only when pCheckVdev is set: (3, 5, -1, false) gives 5, (3, 5, -1, true)
		// gives -1, and (3, -1, 0, either) gives -1.
		return (pFb4 < 0 || pPg < 0 || (pCheckVdev && pVdev < 0)) ? -1 : pPg;
	}

	/**
	 * Reads the array's parity groups into its cache, unless they are there already.
	 * 
	 * @param mapping
	 *            the array
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void cache(final RMIObjectMapping mapping) throws WBEMException {
		final RMIObjectCache rmiObj = mapping.getRMIObject();
		final HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		synchronized (ChassisArrayGroup.class) {
			// Checked and filled under one lock shared by all arrays, so two threads cannot both
			// fill the cache.
			if (!cache.isCached(clz)) {
				CacheLib.addItemsToCache(getUnCached(rmiObj, null), clz, mapping.getSerialNumber());
			} else {
				cacheLogger.log(Level.WARNING, "ChassisArrayGroup is already in the cache {0}", mapping.getSerialNumber());
			}
		}
	}

	/**
	 * The array's parity groups, those of the map only when one is given.
	 * 
	 * @param groups
	 *            array groups by chassis, or null for all
	 */
	private static List<ChassisArrayGroup> getUnCached(final RMIObjectCache rmiObj, final Map<Integer, List<Integer>> groups)
			throws WBEMException {
		final CommonClassAsList<PGInfo> pgs = new CommonClassAsList<PGInfo>();
		PGInfo.getPGInfos(rmiObj, pgs);
		final List<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		for (final PGInfo info : pgs.getReturnValue()) {
			// The map lists array group numbers, which equal PG numbers, for each chassis: {3: [5,
			// 7]} picks groups 3.5 and 3.7 and nothing from any other chassis.
			final List<Integer> ags = (null == groups) ? null : groups.get(info.getFB4());
			if (null == groups || (null != ags && ags.contains(makeArrayGroup(info.getFB4(), info.getPG(), -1)))) {
				// A WBEMException is passed on as it is, and any other failure is wrapped with the
				// group's fb4.pg; either way the whole read fails and no partial list is returned.
				try {
					ret.add(new ChassisArrayGroup(rmiObj, info));
				} catch (WBEMException we) {
					throw we;
				} catch (Exception e) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, e + " getting array group " + info.getFB4() + "."
							+ info.getPG(), null, e);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the array groups of the map from the array and puts them into the cache.
	 * 
	 * @param added
	 *            array groups by chassis
	 * @param serialNum
	 *            the array's serial number
	 * @return the groups put in
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static ChassisArrayGroup[] addCAGToCache(final AbstractMap<Integer, List<Integer>> added, final String serialNum)
			throws WBEMException {
		// Groups in the map that the array no longer reports are simply absent from the result and
		// from what is added.
		final List<ChassisArrayGroup> cags = getUnCached(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), added);
		CacheLib.addItemsToCache(cags, clz, serialNum);
		return cags.toArray(new ChassisArrayGroup[cags.size()]);
	}

	/**
	 * Reads the array groups of the map from the array again and updates the cached ones that
	 * changed in place.
	 * 
	 * @param modified
	 *            array groups by chassis
	 * @param serialNum
	 *            the array's serial number
	 * @return the changed groups as they were before
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static ChassisArrayGroup[] modifyCAGInCache(final AbstractMap<Integer, List<Integer>> modified, final String serialNum)
			throws WBEMException {
		final RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
		final List<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		for (final ChassisArrayGroup actual : getUnCached(rmiObj, modified)) {
			// Looked up by chassis and array group the way find matches them, whatever the parity
			// group.
			final ChassisArrayGroup cached = find(rmiObj, null, actual.fb4, actual.arrayGroup, false);
			if (null == cached) {
				cacheLogger.log(Level.INFO, "ChassisArrayGroup {0} was marked modified but it is not in the cache", actual.getChassisArrayID());
			} else if (!cached.equals(actual)) {
				// Only groups that differ by equals get here. The snapshot is taken before
				// copyCAG, so the returned groups hold the old values while the cached object, and
				// everyone holding it, sees the new ones.
				ret.add(new ChassisArrayGroup(cached));
				cached.copyCAG(actual);
			}
		}
		return ret.toArray(new ChassisArrayGroup[ret.size()]);
	}

	/**
	 * Takes the array groups of the map out of the cache.
	 * 
	 * @param removed
	 *            array groups by chassis
	 * @param serialNum
	 *            the array's serial number
	 * @return the groups taken out
	 * @throws WBEMException
	 *             when the cache cannot be read
	 */
	public static ChassisArrayGroup[] removeCAGFromCache(final AbstractMap<Integer, List<Integer>> removed, final String serialNum)
			throws WBEMException {
		final List<ChassisArrayGroup> cags = new ArrayList<ChassisArrayGroup>();
		for (final ChassisArrayGroup cag : getCAGs(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject())) {
			// Groups match on chassis and array group number; the map is looked up per chassis, so
			// a chassis that is not in the map keeps all its groups.
			final List<Integer> ags = removed.get(cag.fb4);
			if (null != ags && ags.contains(cag.arrayGroup)) {
				cags.add(cag);
			}
		}
		final ChassisArrayGroup[] ret = cags.toArray(new ChassisArrayGroup[cags.size()]);
		CacheLib.removeDataFromCache(NO_KEYS, ret, clz, serialNum);
		return ret;
	}

	/**
	 * The groups from the cache, or from the array when they are not cached.
	 */
	private static List<ChassisArrayGroup> getCAGs(final RMIObjectCache rmiObj) throws WBEMException {
		final ChassisArrayGroup[] cached = rmiObj.smisGetHitachiCacheIF().getCachedObject(clz);
		// A null array means nothing is cached for this array.
		if (null != cached) {
			return Arrays.asList(cached);
		}
		cacheLogger.log(Level.WARNING, "ChassisArrayGroup is not cached on {0}, this is a performance issue",
				rmiObj.getSMISMappingContainer().getSerialNumber());
		// This read is not stored, so each call reads the array again until the cache is filled.
		return getUnCached(rmiObj, null);
	}

	/**
	 * Hands all the array's groups to the callback.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the groups
	 * @param isObjectPath
	 *            whether only the groups' paths are wanted
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getChassisArrayGroup(final RMIObjectCache rmiObj, final IteratorCallback<ChassisArrayGroup> callback,
			final boolean isObjectPath) throws WBEMException {
		getChassisArrayGroup(rmiObj, callback, isObjectPath, -1, -1, -1, -1);
	}

	/**
	 * Hands the array's groups that match to the callback; -1 matches any value.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @param callback
	 *            receives the groups
	 * @param isObjectPath
	 *            whether only the groups' paths are wanted
	 * @param pFB4
	 *            the chassis
	 * @param pPG
	 *            the parity group
	 * @param pVdev
	 *            a VDEV the group covers
	 * @param pAG
	 *            the array group
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static void getChassisArrayGroup(final RMIObjectCache rmiObj, final IteratorCallback<ChassisArrayGroup> callback,
			final boolean isObjectPath, final int pFB4, final int pPG, final int pVdev, final int pAG) throws WBEMException {
		final List<ChassisArrayGroup> ret = new ArrayList<ChassisArrayGroup>();
		try {
			for (final ChassisArrayGroup cag : getCAGs(rmiObj)) {
				// A group whose VDEV is -1 matches any wanted VDEV, and the constructors here
				// always give -1, so pVdev does not narrow the search: a query for VDEV 2 still
				// returns the group.
				if ((-1 == pFB4 || pFB4 == cag.fb4) && (-1 == pPG || pPG == cag.pg) && (-1 == pVdev || -1 == cag.vdev || pVdev == cag.vdev)
						&& (-1 == pAG || pAG == cag.arrayGroup)) {
					ret.add(cag);
				}
			}
		} catch (WBEMException we) {
			// On a failed read the callback gets done() instead of returnItems() before the
			// exception is passed on; on success returnItems gets the matches, which may be none.
			callback.done();
			throw we;
		}
		callback.returnItems(ret.toArray(new ChassisArrayGroup[ret.size()]));
	}

	/**
	 * @param rmiObj
	 *            the array's connection
	 * @param chassis
	 *            the chassis
	 * @param pPg
	 *            the parity group
	 * @param isObjectPath
	 *            whether only the group's path is wanted
	 * @return the group, or null
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static ChassisArrayGroup find(final RMIObjectCache rmiObj, final Integer chassis, final Integer pPg, final boolean isObjectPath)
			throws WBEMException {
		final FindMethodCallbackHandler<ChassisArrayGroup> callback = new FindMethodCallbackHandler<ChassisArrayGroup>();
		// chassis and pPg are unboxed, so a null one throws NullPointerException.
		getChassisArrayGroup(rmiObj, callback, isObjectPath, chassis.intValue(), pPg.intValue(), -1, -1);
		return callback.getReturnValue();
	}

	/**
	 * @param rmiObj
	 *            the array's connection
	 * @param sysName
	 *            the storage system name the group must be on, or null for the array's own
	 * @param chassis
	 *            the chassis
	 * @param pArrayGroup
	 *            the array group
	 * @param isObjectPath
	 *            whether only the group's path is wanted
	 * @return the group, or null (also when sysName names another array)
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static ChassisArrayGroup find(final RMIObjectCache rmiObj, final String sysName, final int chassis, final int pArrayGroup,
			final boolean isObjectPath) throws WBEMException {
		// A prefix test: any sysName that begins with the array's storage system name passes, and
		// null skips the test.
		if (null != sysName && !sysName.startsWith(rmiObj.getSMISMappingContainer().getStorageSystemName())) {
			return null;
		}
		final FindMethodCallbackHandler<ChassisArrayGroup> callback = new FindMethodCallbackHandler<ChassisArrayGroup>();
		// The parity group is left free; only the chassis and the array group number narrow the
		// search.
		getChassisArrayGroup(rmiObj, callback, isObjectPath, chassis, -1, -1, pArrayGroup);
		return callback.getReturnValue();
	}

	/**
	 * @param rmiObj
	 *            the array's connection
	 * @param isObjectPath
	 *            whether only the group's path is wanted
	 * @param id
	 *            an ID ending in "chassis.array group", such as a pool's InstanceID
	 * @return the group, or null
	 * @throws WBEMException
	 *             when the ID is not of that form or the array cannot be read
	 */
	public static ChassisArrayGroup find(final RMIObjectCache rmiObj, final boolean isObjectPath, final String id) throws WBEMException {
		final Integer[] ints = ProviderLibs.getInstanceIDInts(id);
		// The first two numbers of the ID are used as the chassis and the array group.
		return find(rmiObj, null, ints[0], ints[1], isObjectPath);
	}

	/**
	 * Finds the ID of a parity group that a new pool can take: the lowest free PG number (1 to 32)
	 * of the lowest chassis (1 to 44) that has one.
	 * 
	 * @param rmiObj
	 *            the array's connection
	 * @return the chassis and the parity group, or null when none is free
	 * @throws WBEMException
	 *             when the array cannot be read
	 */
	public static int[] getAvailableFB4PG(final RMIObjectCache rmiObj) throws WBEMException {
		final Set<String> used = new HashSet<String>();
		// Every known group's ID goes into the set, invalid ones included; their IDs end in -1, so
		// they never hide a candidate.
		for (final ChassisArrayGroup cag : getCAGs(rmiObj)) {
			used.add(cag.getChassisArrayID());
		}
		for (int chassis = 1; chassis <= MAX_CHASSIS; chassis++) {
			for (int group = 1; group <= MAX_PG; group++) {
				// Built the same way as getChassisArrayID, so the strings compare directly: with
				// 1.1 and 1.2 in use this returns {1, 3}, and with all 32 of chassis 1 in use it
				// returns {2, 1}. Chassis 0 and PG 0 are never offered.
				if (!used.contains(chassis + ProviderConstants.ID_SEPERATOR + group)) {
					return new int[] { chassis, group };
				}
			}
		}
		return null;
	}

	/**
	 * Takes over other's values.
	 * 
	 * @param other
	 *            the group to copy
	 */
	protected void copyCAG(final ChassisArrayGroup other) {
		fb4 = other.fb4;
		pg = other.pg;
		vdev = other.vdev;
		arrayGroup = other.arrayGroup;
		valid = other.valid;
		seqNum = other.seqNum;
		raidLevel = other.raidLevel;
		numberOfBlocks = other.numberOfBlocks;
		numConsumableBlocks = other.numConsumableBlocks;
		blockSize = other.blockSize;
		aouVol = other.aouVol;
		externalVol = other.externalVol;
		// Only the volume list is copied; the other values are references shared with other.
		containedDNs = new ArrayList<BaseDeviceNumber>(other.containedDNs);
		largestFreeSpace = other.largestFreeSpace;
	}

	/**
	 * @return the volumes of the group, in a list of the caller's own
	 */
	public List<BaseDeviceNumber> getContainedDNs() {
		// A fresh list on every call, so a caller changing it does not change the group; the
		// volumes in it are the same objects.
		return new ArrayList<BaseDeviceNumber>(containedDNs);
	}

	/**
	 * @return true when every volume of the group is an OPEN volume (also when it has none)
	 */
	public boolean isContainedDNsOpenVolume() {
		for (final BaseDeviceNumber dn : containedDNs) {
			if (!dn.isOpenVolume()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the blocks of the group that no volume takes
	 */
	public UnsignedInteger64 getLargestFreeSpace() {
		return largestFreeSpace;
	}

	/**
	 * @return the ID "chassis.array group"
	 */
	public String getChassisArrayID() {
		// An invalid group gives the chassis followed by -1, such as 3.-1.
		return fb4 + ProviderConstants.ID_SEPERATOR + arrayGroup;
	}

	/**
	 * @return the array group number
	 */
	public int getArrayGroup() {
		return arrayGroup;
	}

	/**
	 * @return the chassis, the same as getFb4
	 */
	public int getChassis() {
		return fb4;
	}

	/**
	 * @return the chassis (FB4)
	 */
	public int getFb4() {
		return fb4;
	}

	/**
	 * @return the parity group
	 */
	public int getPg() {
		return pg;
	}

	/**
	 * @return the VDEV, -1 for all of the group's
	 */
	public int getVdev() {
		return vdev;
	}

	/**
	 * @return the RAID level, such as "RAID5(3D+1P)", or "UNKNOWN"
	 */
	public String getRaidLevel() {
		return raidLevel;
	}

	/**
	 * @return the size of a block in bytes
	 */
	public UnsignedInteger64 getBlockSize() {
		return blockSize;
	}

	/**
	 * @return the blocks of the group
	 */
	public UnsignedInteger64 getNumberOfBlocks() {
		return numberOfBlocks;
	}

	/**
	 * @return the blocks of the group that volumes can take
	 */
	public UnsignedInteger64 getConsumableblocks() {
		return numConsumableBlocks;
	}

	/**
	 * @return whether the group holds pool volumes of AOU (thin) pools
	 */
	public boolean isAouVol() {
		return aouVol;
	}

	/**
	 * @return whether the group is made of external volumes
	 */
	public boolean isExternalVol() {
		// A copy made by the copy constructor is of this class, so for it only the flag from
		// PGInfo counts.
		return externalVol || this instanceof ExternalChassisArrayGroup;
	}

	/**
	 * @return whether the group's chassis is in the FICON DM range
	 */
	public boolean isFICONDMVol() {
		return ProviderLibs.isFICONDM(fb4);
	}

	/**
	 * @return whether fb4 and pg make an array group
	 */
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		final ChassisArrayGroup other = (ChassisArrayGroup) obj;
		// super.equals has required the same class and serial number. raidLevel, valid and
		// largestFreeSpace are not compared, and the volume list is compared in order, each volume
		// by serial number and DN.
		return fb4 == other.fb4 && pg == other.pg && vdev == other.vdev && arrayGroup == other.arrayGroup && seqNum == other.seqNum
				&& aouVol == other.aouVol && externalVol == other.externalVol && numberOfBlocks.equals(other.numberOfBlocks)
				&& numConsumableBlocks.equals(other.numConsumableBlocks) && blockSize.equals(other.blockSize)
				&& containedDNs.equals(other.containedDNs);
	}

	@Override
	public int hashCode() {
		// Built only from fb4, pg and arrayGroup, all of which equals compares, so equal groups
		// hash alike.
		return ((super.hashCode() * 31 + fb4) * 31 + pg) * 31 + arrayGroup;
	}

	@Override
	public String toString() {
		return "ChassisArrayGroup [" + getChassisArrayID() + ", pg=" + pg + ", raidLevel=" + raidLevel + ", blocks=" + numberOfBlocks + "]";
	}
}
