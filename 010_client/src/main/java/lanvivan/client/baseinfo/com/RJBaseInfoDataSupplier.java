/*
 * Wraps the data control's reads for the basic information screens. Every read goes through read,
 * which returns a kept answer when its name has one, or else asks the data control and keeps the
 * answer under its name. Reads of the whole array (parity groups, all LDEVs, resource groups,
 * pools) are named and kept, while reads that depend on a selection pass no name and always reach
 * the server. CUs and logical DKCs are derived from the kept LDEV list and are sorted and
 * deduplicated with TreeSets.
 */
package lanvivan.client.baseinfo.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lanvivan.client.com.RJCom;
import lanvivan.client.data.RJDataControl;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_IN;
import lanvivan.common.Robj_interface_DKCgetLDEVInfoDetail_OUT;
import lanvivan.common.Robj_interface_LUNMgetLDEVStatus;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetail;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_OUT;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiLDEVInfoDetail3;
import lanvivan.common.Robj_interface_RJiLDKCIndex;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.serversx.data.RJiCUIndex;
import lanvivan.serversx.data.RJiLDEVIndex;
import lanvivan.serversx.data.RJiLDKCIndex;
import lanvivan.serversx.data.RJiPGIndex;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG_IN;
import lanvivan.serverux.dataimpl.POOLIndex;
import lanvivan.serverux.dataimpl.POOLgetPoolVolInfo;
import lanvivan.serverux.dataimpl.RJiLDEVInfoDetail3;

/**
 * Reads the data of the basic information's screens from the management server through the
 * data control, and keeps the reads of the whole array until {@link #clearAllCache()}. A read
 * that fails answers no data; the data control's end status tells why.
 */
public class RJBaseInfoDataSupplier {

	/** Class id of the resource groups' common read. */
	private static final int RSG_IN = 0x06020000;

	/** Class id of the LDEV details' common read. */
	private static final int LDEV_DETAIL_IN = 0x06020107;

	/** Class id of the pool volumes' common read. */
	private static final int POOL_VOL_IN = 0x08000015;

	/** The data control. */
	private final RJDataControl dataControl;

	/** The reads of the whole array, by name. */
	private final Map<String, Object> cache = new HashMap<String, Object>();

	/** The LDEVs of each VDEV ("FB4-PG-VDEV") of the last LDEV details shown. */
	private final Map<String, List<RJiLDEVInfoDetail3>> vdevLDEVs = new HashMap<String, List<RJiLDEVInfoDetail3>>();

	/**
	 * Creates the supplier.
	 *
	 * @param dataControl the data control
	 */
	public RJBaseInfoDataSupplier(RJDataControl dataControl) {
		this.dataControl = dataControl;
	}

	/**
	 * Logs a line.
	 *
	 * @param object name of the part that logs
	 * @param title title
	 * @param message message
	 */
	public void putLog(String object, String title, String message) {
		RJCom.putLog(dataControl, object, title, message, 0);
	}

	/**
	 * Forgets the reads kept, so that the next ones read the array again.
	 */
	public void clearAllCache() {
		// Only the named answers are dropped; the VDEV map is left as it is.
		cache.clear();
	}

	/**
	 * Reads through the data control, kept under a name when one is given.
	 *
	 * @param name the name, or null not to keep the answer
	 * @param read the read
	 * @param none the answer when the read fails
	 * @return the answer
	 */
	@SuppressWarnings("unchecked")
	private <T> T read(String name, RJDataControl.Read<T> read, T none) {
		// Failed reads are never stored, so a kept entry always holds an answer the server gave.
		if (name != null && cache.containsKey(name)) {
			return (T) cache.get(name);
		}
		T answer = dataControl.read(read);
		// A null answer counts as failure: the end status is logged and the given empty answer is
		// returned without being kept, so the next call asks the server again.
		if (answer == null) {
			putLog("[BaseInfo]", "[read]", "failed: " + dataControl.getEndStatus());
			return none;
		}
		if (name != null) {
			cache.put(name, answer);
		}
		return answer;
	}

	/**
	 * Returns the parity groups of a folder: those of the frame (FB4) of its number, in order.
	 *
	 * @param folder the folder's number
	 * @return the groups, as {@link RJiPGIndex}es
	 */
	public Robj_interface_RJiPGIndex[] getPGIndex(Integer folder) {
		Robj_interface_RJiPGIndex[] all = read("PGIndex", s -> s.getPGIndex(), new Robj_interface_RJiPGIndex[0]);
		// Each group is packed into one long, with the frame number in the high 32 bits and the
		// group in the low 32, so the TreeSet sorts them and drops duplicates; frame 1, group 3
		// gives 4294967299.
		TreeSet<Long> found = new TreeSet<Long>();
		for (Robj_interface_RJiPGIndex pg : all) {
			if (pg.getIFB4() == folder.intValue()) {
				found.add(Long.valueOf((long) pg.getIFB4() << 32 | pg.getIPG()));
			}
		}
		List<RJiPGIndex> ret = new ArrayList<RJiPGIndex>();
		for (Long key : found) {
			RJiPGIndex pg = new RJiPGIndex();
			// Shifting right by 32 gives back the frame number, and the int cast keeps the low 32
			// bits, the group; 4294967299 gives frame 1 and group 3.
			pg.setIFB4((int) (key.longValue() >> 32));
			pg.setIPG((int) key.longValue());
			ret.add(pg);
		}
		return ret.toArray(new RJiPGIndex[0]);
	}

	/**
	 * Returns the status of the LDEVs of parity groups, an entry a group.
	 *
	 * @param pgIndexes the groups
	 * @return the entries
	 */
	public DKCgetLDEVStatusByPG[] getLDEVStatusByPG(Robj_interface_RJiPGIndex[] pgIndexes) {
		// This answer is not kept, since the groups vary with the selection; it is cast to the
		// status array.
		return read(null, s -> (DKCgetLDEVStatusByPG[]) s.getCmnData(new DKCgetLDEVStatusByPG_IN(pgIndexes)),
				new DKCgetLDEVStatusByPG[0]);
	}

	/**
	 * Returns the resource groups.
	 *
	 * @return the answer of their common read
	 */
	public Object getAllRSGInfo() {
		return read("RSG", s -> s.getCmnData(s.createObj(RSG_IN)), null);
	}

	/**
	 * Returns the LDEVs of a parity group.
	 *
	 * @param pgIndex the group
	 * @return the LDEVs
	 */
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiPGIndex pgIndex) {
		return read(null, s -> s.getLDEVIndex(new Robj_interface_RJiPGIndex[] {pgIndex}), new Robj_interface_RJiLDEVIndex[0]);
	}

	/**
	 * Returns the LDEVs of a CU.
	 *
	 * @param cuIndex the CU
	 * @return the LDEVs
	 */
	public Robj_interface_RJiLDEVIndex[] getLDEVIndex(Robj_interface_RJiCUIndex cuIndex) {
		return read(null, s -> s.getLDEVIndex(cuIndex), new Robj_interface_RJiLDEVIndex[0]);
	}

	/**
	 * Returns the status of LDEVs.
	 *
	 * @param ldevIndexes the LDEVs
	 * @return their status
	 */
	public Robj_interface_LUNMgetLDEVStatus[] getLDEVStatus(Robj_interface_RJiLDEVIndex[] ldevIndexes) {
		// The LDEVs are copied into the concrete index class before they are sent.
		return read(null, s -> s.getLDEVStatus(copy(ldevIndexes)), new Robj_interface_LUNMgetLDEVStatus[0]);
	}

	/**
	 * Returns the details of LDEVs.
	 *
	 * @param ldevIndexes the LDEVs
	 * @return their details, sorted as the LDEVs
	 */
	public RJiLDEVInfoDetail3[] getLDEVInfoDetail(Robj_interface_RJiLDEVIndex[] ldevIndexes) {
		Robj_interface_RJiLDEVInfoDetail3[] details = read(null, s -> {
			// The request object is created from its class id, given copies of the LDEV indexes
			// and sent as a common read; the answer's detail array is returned.
			Robj_interface_DKCgetLDEVInfoDetail_IN in = (Robj_interface_DKCgetLDEVInfoDetail_IN) s.createObj(LDEV_DETAIL_IN);
			in.setRJiLDEVIndex(copy(ldevIndexes));
			return ((Robj_interface_DKCgetLDEVInfoDetail_OUT) s.getCmnData(in)).getLDEVInfoDetail();
		}, new Robj_interface_RJiLDEVInfoDetail3[0]);
		// Each detail is wrapped in the concrete class and sorted by its natural order, and
		// entries that compare equal are kept once.
		TreeSet<RJiLDEVInfoDetail3> ret = new TreeSet<RJiLDEVInfoDetail3>();
		for (Robj_interface_RJiLDEVInfoDetail3 detail : details) {
			ret.add(new RJiLDEVInfoDetail3(detail));
		}
		return ret.toArray(new RJiLDEVInfoDetail3[0]);
	}

	/**
	 * Keeps which LDEVs of details belong to each VDEV.
	 *
	 * @param details the details
	 */
	public void creatVDEVLDEVInfoMap(RJiLDEVInfoDetail3[] details) {
		// The map is cleared first, so it holds only the last details given; frame 1, group 3,
		// VDEV 2 is keyed "1-3-2".
		vdevLDEVs.clear();
		for (RJiLDEVInfoDetail3 detail : details) {
			vdevLDEVs.computeIfAbsent(detail.getIFB4() + "-" + detail.getIPG() + "-" + detail.getIVDEV(),
					k -> new ArrayList<RJiLDEVInfoDetail3>()).add(detail);
		}
	}

	/**
	 * Returns the logical DKCs that hold LDEVs.
	 *
	 * @return them, as {@link RJiLDKCIndex}es in order
	 */
	public Robj_interface_RJiLDKCIndex[] getLDKCIndex() {
		// Derived from the kept CU list rather than from a server read; the TreeSet keeps one
		// entry per logical DKC.
		TreeSet<RJiLDKCIndex> ret = new TreeSet<RJiLDKCIndex>();
		for (Robj_interface_RJiCUIndex cu : getCUIndex()) {
			ret.add(new RJiLDKCIndex(cu.getSLDKC()));
		}
		return ret.toArray(new RJiLDKCIndex[0]);
	}

	/**
	 * Returns the CUs that hold LDEVs.
	 *
	 * @return them, as {@link RJiCUIndex}es in order
	 */
	public Robj_interface_RJiCUIndex[] getCUIndex() {
		// One LDEV read of the whole array is kept, and every CU list is derived from it, so no
		// further server read happens until clearAllCache.
		Robj_interface_RJiLDEVIndex[] ldevs = read("LDEVIndex", s -> s.getLDEVIndex(), new Robj_interface_RJiLDEVIndex[0]);
		// One CU is made per LDEV and the TreeSet drops repeats, so three LDEVs of logical DKC 0,
		// CU 1 give one CU entry.
		TreeSet<RJiCUIndex> ret = new TreeSet<RJiCUIndex>();
		for (Robj_interface_RJiLDEVIndex ldev : ldevs) {
			RJiCUIndex cu = new RJiCUIndex();
			cu.setSLDKC(ldev.getSLDKC());
			cu.setSCU(ldev.getSCU());
			ret.add(cu);
		}
		return ret.toArray(new RJiCUIndex[0]);
	}

	/**
	 * Returns the CUs of a logical DKC that hold LDEVs.
	 *
	 * @param ldkcIndex the logical DKC, an {@link RJiLDKCIndex}
	 * @return them, in order
	 */
	public Robj_interface_RJiCUIndex[] getCUIndex(Robj_interface_RJiLDKCIndex ldkcIndex) {
		List<Robj_interface_RJiCUIndex> ret = new ArrayList<Robj_interface_RJiCUIndex>();
		for (Robj_interface_RJiCUIndex cu : getCUIndex()) {
			// The argument must be an RJiLDKCIndex for this cast; the CUs keep the order of the
			// full list.
			if (cu.getSLDKC() == ((RJiLDKCIndex) ldkcIndex).getSLDKC()) {
				ret.add(cu);
			}
		}
		return ret.toArray(new RJiCUIndex[0]);
	}

	/**
	 * Returns the pools.
	 *
	 * @return the pools
	 */
	public Robj_interface_POOLInfoDetail[] getPoolList() {
		// Kept under a name, so later calls return the same pool list until clearAllCache.
		return read("PoolList", s -> s.getAllPoolInfo().getObjPoolInfo(), new Robj_interface_POOLInfoDetail[0]);
	}

	/**
	 * Returns the volumes of a pool.
	 *
	 * @param poolIndex the pool
	 * @return its volumes
	 */
	public POOLgetPoolVolInfo getPoolVolInfo(POOLIndex poolIndex) {
		POOLgetPoolVolInfo ret = new POOLgetPoolVolInfo();
		// The empty volume list is set first, so a failed read or an empty answer still returns an
		// object with an empty array.
		ret.setObjPoolVolLDEV(new Robj_interface_RJiLDEVIndex[0]);
		Robj_interface_POOLgetPoolVolInfoSx[] pools = read(null, s -> {
			Robj_interface_POOLgetPoolVolInfoSx_IN in = (Robj_interface_POOLgetPoolVolInfoSx_IN) s.createObj(POOL_VOL_IN);
			in.setPoolInfo(new Robj_interface_POOLIndex[] {poolIndex});
			return ((Robj_interface_POOLgetPoolVolInfoSx_OUT) s.getCmnData(in)).getDataObjectSx();
		}, new Robj_interface_POOLgetPoolVolInfoSx[0]);
		// Only one pool is asked for, so only the first entry of the answer is used.
		if (pools.length > 0) {
			ret.setObjPoolVolLDEV(copy(pools[0].getObjPoolVolLDEVSx()));
		}
		return ret;
	}

	/**
	 * Copies LDEV indexes into {@link RJiLDEVIndex}es, which the server reads by their numbers.
	 */
	private static RJiLDEVIndex[] copy(Robj_interface_RJiLDEVIndex[] ldevIndexes) {
		// The copy has the same length and order and carries only the logical DKC, CU and LDEV
		// numbers.
		RJiLDEVIndex[] ret = new RJiLDEVIndex[ldevIndexes.length];
		for (int i = 0; i < ret.length; i++) {
			Robj_interface_RJiLDEVIndex ldev = ldevIndexes[i];
			ret[i] = new RJiLDEVIndex();
			ret[i].setSLDKC(ldev.getSLDKC());
			ret[i].setSCU(ldev.getSCU());
			ret[i].setSLDEV(ldev.getSLDEV());
		}
		return ret;
	}
}
