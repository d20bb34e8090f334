package lanvivan.serverux.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lanvivan.common.Robj_interface_AOUsetAddVvol_IN;
import lanvivan.common.Robj_interface_BASICVerAllCHA;
import lanvivan.common.Robj_interface_BASICVerAllLDEV;
import lanvivan.common.Robj_interface_BASICVerAllLUPath;
import lanvivan.common.Robj_interface_BASICVerAllLUSE;
import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerLDEV;
import lanvivan.common.Robj_interface_BASICVerLDEVInNormalPG;
import lanvivan.common.Robj_interface_BASICVerLDEVPerCU;
import lanvivan.common.Robj_interface_BASICVerLUPathPerPort;
import lanvivan.common.Robj_interface_BASICVerNormalPG;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_ChangeDataInt;
import lanvivan.common.Robj_interface_ChangeDataObject;
import lanvivan.common.Robj_interface_ChangeDataString;
import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx;
import lanvivan.common.Robj_interface_DISKgetSubsystemInfoEx2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry2;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry3;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry4;
import lanvivan.common.Robj_interface_DKCgetPDEVInfoEntry5;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_OUT;
import lanvivan.common.Robj_interface_HURVerAllJnlg;
import lanvivan.common.Robj_interface_HURVerJnlgPer256Grp;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_MRCFgetQSPairStatus2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo2_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_ODGDVerAllLDEV;
import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_ODGDVerLDEVPerCU;
import lanvivan.common.Robj_interface_ODGDsetGuardRetention_IN;
import lanvivan.common.Robj_interface_POOLIndex;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLInfoDetailSx5;
import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_IN;
import lanvivan.common.Robj_interface_POOLsetAddPoolSx_OUT;
import lanvivan.common.Robj_interface_POOLsetDeletePool_IN;
import lanvivan.common.Robj_interface_POOLsetDeletePool_OUT;
import lanvivan.common.Robj_interface_PoolData;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;
import lanvivan.common.Robj_interface_RJiPortInfoDetailEx;
import lanvivan.common.Robj_interface_RJiResourceName;
import lanvivan.common.Robj_interface_RJiSIgetPairStatus;
import lanvivan.common.Robj_interface_RJiSetResourceNameResult;
import lanvivan.common.Robj_interface_RJiSetResourceName_IN;
import lanvivan.common.Robj_interface_RJiSetResourceName_OUT;
import lanvivan.common.Robj_interface_RMCPVerAllPair;
import lanvivan.common.Robj_interface_RMCPVerPairPerCU;
import lanvivan.common.Robj_interface_SIVerAllPair;
import lanvivan.common.Robj_interface_SIVerPairPerCU;
import lanvivan.common.Robj_interface_VerBranch;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.data.SanRmiClassID_ALL;
import lanvivan.serverux.data.SetRmiException;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG_IN;
import lanvivan.serverux.dataimpl.DKCgetScatteredPGInfo;
import lanvivan.serverux.dataimpl.DKCgetScatteredPGInfo_IN;
import lanvivan.serversx.data.RJiPGIndex;
import stubs.array.ArrayState;

/**
 * Stand-in for the array's management server: the server object
 * ({@link lanvivan.serverux.data.RmiObj_09_00_00}) over {@link ArrayState}. A read returns the
 * elements of its list of the array as objects of the read's data type, those that match the indexes given;
 * changes sent with setMethods between setTransactionStart and setCommit change the array at the
 * commit, those sent with setAllMethods at once, and raise the configuration version. A call it does not serve fails with the call's own exception.
 */
final class ServerObject implements InvocationHandler {

	/** Configuration area of the thin volumes' pools. */
	private static final int AREA_THIN = 0x06010002;

	/** Configuration area of the LDEVs' guards and data retention. */
	private static final int AREA_GUARD = 0x06010004;

	/** Configuration area of local copy (and Thin Image) pairs. */
	private static final int AREA_LOCAL_COPY = 0x06010005;

	/** A pool's page, in KB (42 MB). */
	private static final long PAGE_KB = 43008;

	/** Configuration area of pools. */
	private static final int AREA_POOL = 0x06010003;

	/** Configuration area of the names of LDEVs and pools. */
	private static final int AREA_NICKNAME = 0x0601000B;

	/**
	 * A level of a configuration area's version detail: the type of its nodes and, for a branch,
	 * its children: their number, the base and the values of an element of the array that give
	 * its child's place among them, the array's list whose elements make a child stand (with none,
	 * every child stands) and the children's level.
	 */
	private record Level(Class<?> type, int length, int radix, String list, String[] slot, Level children) {
		/** A leaf. */
		Level(final Class<?> type) {
			this(type, 0, 0, null, new String[0], null);
		}
	}

	/** A branch of a configuration area: its level and the array's lists whose elements it holds. */
	private record Branch(Level level, String... lists) {
	}

	/** The children of a branch per CU (of LDKC 0). */
	private static Level perCU(final Class<?> type, final String list, final Level children) {
		return new Level(type, 256, 256, list, new String[] {"SLDKC", "SCU"}, children);
	}

	/**
	 * The branches of each configuration area's version detail, in the order the provider reads
	 * them: each node's version is raised when the elements it holds change.
	 */
	private static final Map<Integer, Branch[]> DETAIL = Map.of(
			ArrayState.AREA_BASIC, new Branch[] {
				new Branch(perCU(Robj_interface_BASICVerAllLDEV.class, "Ldevs", new Level(Robj_interface_BASICVerLDEVPerCU.class,
						256, 256, "Ldevs", new String[] {"SLDEV"}, new Level(Robj_interface_BASICVerLDEV.class))), "Ldevs"),
				new Branch(new Level(Robj_interface_BASICVerAllPG.class, 2048, 32, "ParityGroups", new String[] {"IFB4", "IPG"},
						new Level(Robj_interface_BASICVerNormalPG.class, 256, 256, null, new String[] {"SLDEV"},
								new Level(Robj_interface_BASICVerLDEVInNormalPG.class))), "ParityGroups", "Ldevs"),
				new Branch(new Level(Robj_interface_BASICVerAllPort.class, 256, 256, "Ports", new String[] {"SPort"},
						new Level(Robj_interface_BASICVerPort.class)), "Ports"),
				new Branch(new Level(Robj_interface_BASICVerAllLUPath.class, 256, 256, "Ports", new String[] {"SPort"},
						new Level(Robj_interface_BASICVerLUPathPerPort.class)), "Ports", "LuPaths", "HostGroups", "Wwns"),
				new Branch(new Level(Robj_interface_BASICVerAllLUSE.class), "Luses"),
				new Branch(new Level(Robj_interface_BASICVerAllCHA.class), "Chas")},
			AREA_POOL, new Branch[] {new Branch(new Level(Robj_interface_POOLVerAllPool.class, 256, 256, "Pools",
					new String[] {"SPoolId"}, new Level(Robj_interface_POOLVerPool.class)), "Pools", "Ldevs")},
			0x06010004, new Branch[] {new Branch(perCU(Robj_interface_ODGDVerAllLDEV.class, null,
					new Level(Robj_interface_ODGDVerLDEVPerCU.class)), "LdevGuards")},
			0x06010005, new Branch[] {new Branch(perCU(Robj_interface_SIVerAllPair.class, null,
					new Level(Robj_interface_SIVerPairPerCU.class)), "Pairs", "LocalPairs")},
			0x06010007, new Branch[] {new Branch(perCU(Robj_interface_RMCPVerAllPair.class, null,
					new Level(Robj_interface_RMCPVerPairPerCU.class)), "RemotePairs")},
			0x06010008, new Branch[] {new Branch(perCU(Robj_interface_HURVerAllJnlg.class, null,
					new Level(Robj_interface_HURVerJnlgPer256Grp.class)), "HurPairs")},
			AREA_NICKNAME, new Branch[] {new Branch(new Level(Robj_interface_VerLeaf.class), "Ldevs"),
				new Branch(new Level(Robj_interface_VerLeaf.class), "Pools")});

	/** The array's list each read returns. */
	private static final Map<String, String> READS = new HashMap<>();

	/** The array's list each common read (getCmnData) returns, by its input's type. */
	private static final Map<String, String> COMMON = new HashMap<>();

	/**
	 * The parts of the data types that are lists of the array: by property, the list, then the
	 * values a part shares with the object that holds it.
	 */
	private static final Map<String, String[]> PARTS = Map.ofEntries(
			Map.entry("ObjHostGroup", new String[] {"HostGroups", "SPort"}),
			Map.entry("ObjWWN", new String[] {"Wwns", "SPort", "SHostgroupID"}),
			Map.entry("ObjPoolInfo", new String[] {"Pools"}),
			Map.entry("ObjPoolVolLDEVSx", new String[] {"Ldevs", "SPoolId"}),
			Map.entry("ObjSSID", new String[] {"Ssids"}),
			Map.entry("ObjEntry", new String[] {"Pdevs"}),
			Map.entry("PairInfo", new String[] {"HurPairs"}),
			Map.entry("HostGrps", new String[] {"HostGroups", "RsgId"}),
			Map.entry("Ldevs", new String[] {"Ldevs", "RsgId"}),
			Map.entry("Ports", new String[] {"Ports", "RsgId"}),
			Map.entry("Vdevs", new String[] {"ParityGroups", "RsgId"}));

	/** The types that an object of a data type also has, as the provider takes it. */
	private static final Map<Class<?>, Class<?>[]> ALSO = Map.of(
			Robj_interface_ChangeDataObject.class, new Class<?>[] {Robj_interface_ChangeDataInt.class,
				Robj_interface_ChangeDataString.class},
			Robj_interface_DISKgetSubsystemInfoEx.class, new Class<?>[] {Robj_interface_DISKgetSubsystemInfoEx2.class},
			Robj_interface_DKCgetPDEVInfoEntry2.class, new Class<?>[] {Robj_interface_DKCgetPDEVInfoEntry3.class,
				Robj_interface_DKCgetPDEVInfoEntry4.class, Robj_interface_DKCgetPDEVInfoEntry5.class},
			Robj_interface_RJiPortInfoDetail.class, new Class<?>[] {Robj_interface_RJiPortInfoDetailEx.class},
			Robj_interface_MRCFsetQSPairInfo2_OUT.class, new Class<?>[] {Robj_interface_MRCFsetQSPairInfo_OUT.class});

	/** A pool's details as the array hands them over: the pool's index too, as the provider takes them. */
	interface PoolDetail extends Robj_interface_POOLInfoDetailSx, Robj_interface_POOLInfoDetailSx5, Robj_interface_POOLIndex {
	}

	/** The data types whose reads the array hands over as arrays of a type that has more. */
	private static final Map<Class<?>, Class<?>> ARRAYS = Map.of(Robj_interface_POOLInfoDetailSx.class, PoolDetail.class);

	/**
	 * What each change does: the array's list, then "+" to add, "-" to remove or "=" to set,
	 * followed by the ids of the elements it sets.
	 */
	private static final Map<String, String[]> CHANGES = new HashMap<>();

	static {
		for (String m : new String[] {"getLDEVIndex", "getLDEVInfoDetail", "getLDEVInfoDetail2",
				"getLDEVInfoDetail3", "getLDEVInfoDetailSUx", "getCUIndex", "getLDKCIndex"}) {
			READS.put(m, "Ldevs");
		}
		for (String m : new String[] {"getPGIndex", "getPGInfoDetail", "getPGInfoDetail2",
				"getPGInfoDetailEx", "getAllPGNumber"}) {
			READS.put(m, "ParityGroups");
		}
		for (String m : new String[] {"getPortIndex", "getPortInfoDetail", "getPortAttributeInfoDetail",
				"getPortStatisticInfo", "getHostGroupInfoDetail"}) {
			READS.put(m, "Ports");
		}
		READS.put("getLDEVStatus", "Ldevs");
		READS.put("getVDEVIndex", "Ldevs");
		READS.put("getLUSEInfoDetail", "Luses");
		READS.put("getLUPathIndex", "LuPaths");
		READS.put("getAllWWNList", "Wwns");
		READS.put("getMPBladeLocation", "MpBlades");
		READS.put("getSubsystemInfo", "Subsystem");
		READS.put("getSubsystemInfoEx", "Subsystem");
		READS.put("getDKCStatusInfo", "DkcStatusInfo");
		READS.put("getDKUStatusInfo", "DkuStatusInfo");
		READS.put("getSSIDInfoDetail", "SsidInfo");
		READS.put("getPDEVInfo2", "PdevInfo");
		READS.put("getErrorLogInfo", "ErrorLogs");
		READS.put("getAllPoolInfo", "Pools");
		READS.put("getFcoePortInfo", "FcoePorts");
		COMMON.put("DKCgetLDEVInfoDetail_IN", "Ldevs");
		COMMON.put("RJiPGInfoDetail_IN", "ParityGroups");
		COMMON.put("POOLgetAllPoolInfoSx_IN", "PoolInfo");
		COMMON.put("POOLgetPoolVolInfoSx_IN", "Pools");
		COMMON.put("PortStatisticInfo2_IN", "Ports");
		COMMON.put("RSGgetRsgs_IN", "ResourceGroups");
		COMMON.put("HUVMgetVDKCs_IN", "VirtualDkcs");
		COMMON.put("HUVMgetVirtualLDEVs_IN", "VirtualLdevs");
		COMMON.put("EXDgetMappedExternalVolume_Fb4PgSx_IN", "ExternalVolumes");
		COMMON.put("RJiHURgetPairsInfo_IN", "HurPairsInfo");
		READS.put("getRmcpPair", "RemotePairs");
		READS.put("getCHAInfoDetail", "Chas");
		CHANGES.put("AddLUPath", new String[] {"LuPaths", "+"});
		CHANGES.put("DelLUPath", new String[] {"LuPaths", "-"});
		CHANGES.put("AddHostgroup", new String[] {"HostGroups", "+"});
		CHANGES.put("DelHostgroup", new String[] {"HostGroups", "-"});
		CHANGES.put("AddWWN", new String[] {"Wwns", "+"});
		CHANGES.put("DelWWN", new String[] {"Wwns", "-"});
		CHANGES.put("SetHostMode", new String[] {"HostGroups", "=", "SPort", "SHostgroupID"});
		CHANGES.put("SetSecuritySwitchInfo", new String[] {"Ports", "=", "SPort"});
		CHANGES.put("POOLsetDeletePool_IN", new String[] {"Pools", "-"});
		CHANGES.put("ChangeHostgroup", new String[] {"HostGroups", "=", "SPort", "SHostgroupID"});
		CHANGES.put("SetQuickFormat", new String[] {"Ldevs", "=", "SLDKC", "SCU", "SLDEV"});
	}

	/** The array. */
	private final ArrayState state;

	/** Changes sent in the open transaction, or null when none is open. */
	private List<Object> transaction;

	/** Whether the lock is held. */
	private boolean locked;

	/** The reads and changes of the web console's screens of lanvivan.serverux.dataimpl types. */
	private final ClientData clientData;

	/** What {@link #apply(List)} notes for a change that {@link #clientData} applies. */
	private static final String[] CLIENT_CHANGE = new String[0];

	ServerObject(final ArrayState state) {
		this.state = state;
		this.clientData = new ClientData(state);
	}

	@Override
	public synchronized Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Exception {
		String name = method.getName();
		Class<?> type = method.getReturnType();
		switch (name) {
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "RmiObj_09_00_00 stand-in";
		case "getServerTime":
			return new Date();
		case "createObj":
			return create((Integer) args[0], method);
		case "getCloneMaker":
			return new CloneMaker();
		case "getCmnData":
			return common(args[0], method);
		case "getDataChangeTable":
			// Each table asked for: the array's list "ChangeTable." and the table's name.
			ArrayList<Object> tables = new ArrayList<>();
			for (Object table : (List<?>) args[0]) {
				tables.add(read("ChangeTable." + table, Robj_interface_ChangeDataObject.class, null));
			}
			return tables;
		case "getSIPairVolInf":
			return DataObject.make(Robj_interface_RJiSIgetPairStatus.class, Map.of("SIPairLdev", pairs("LocalPairs")));
		case "getConfVerSummary":
			Map<String, Object> summary = new HashMap<>();
			state.versions().forEach((area, ver) -> summary.put("NVer." + area, ver));
			return DataObject.make(Robj_interface_ConfVerSummary.class, summary);
		case "getConfVerDetail":
			Map<String, Object> detail = new HashMap<>();
			Map<Integer, Integer> versions = state.versions();
			for (int area : (int[]) args[0]) {
				Integer ver = versions.getOrDefault(area, 0);
				Branch[] branches = DETAIL.getOrDefault(area, new Branch[0]);
				Robj_interface_VerLeaf[] children = new Robj_interface_VerLeaf[branches.length];
				for (int i = 0; i < branches.length; i++) {
					Map<String, List<Map<String, String>>> elements = new LinkedHashMap<>();
					for (String list : branches[i].lists()) {
						elements.put(list, state.list(list));
					}
					children[i] = (Robj_interface_VerLeaf) node(branches[i].level(), area + "/" + i, elements, Map.of());
				}
				detail.put("ConfVerDetail." + area, DataObject.make(Robj_interface_VerBranch.class,
						Map.of("NVer", ver, "NSummaryVer", ver, "ObjChildren", children)));
			}
			return DataObject.make(Robj_interface_ConfVerDetailList.class, detail);
		case "getKeyLicenseUx":
			// The licence-key data holds no key.
			return DataObject.make(Robj_interface_PPKgetKeyLicenseUx.class, Collections.emptyMap());
		case "getKeyLicenseStatus":
			// Nor is there a licence to have a status.
			return Array.newInstance(type.getComponentType(), 0);
		case "lock":
		case "svpLock":
			int ret = locked ? 2 : 0;
			locked = true;
			return ret;
		case "unlock":
		case "svpUnlock":
			locked = false;
			return 0;
		case "setTransactionStart":
		case "setTransactionStartEx":
			transaction = new ArrayList<>();
			return null;
		case "setMethods":
			if (transaction == null) {
				throw new SetRmiException(1, 0, "No transaction is open.");
			}
			transaction.addAll((List<?>) args[0]);
			return 0;
		case "setAllMethods":
		case "setAllMethodsEx":
			// All the changes at once, in a transaction of their own.
			apply(new ArrayList<>((List<?>) args[0]));
			return 0;
		case "setCommit":
			if (transaction == null) {
				throw new SetRmiException(1, 0, "No transaction is open.");
			}
			List<Object> changes = transaction;
			transaction = null;
			apply(changes);
			return null;
		case "setAllCansel":
			transaction = null;
			return null;
		case "healthCheck":
		case "logOff":
		case "clearAuditInfo":
			return null;
		case "getResourceName":
			return names((Integer) args[0], (int[]) args[1]);
		case "getGuardRetention":
			return retention((Byte) args[0], (int[]) args[1]);
		case "getAOUVolUsedPage":
		case "getAOUVolRelationSx":
			return thinVolumes(type.getComponentType());
		case "refreshUx":
			// The array's state is always current.
			return 0;
		default:
			if (READS.containsKey(name)) {
				return part(type, method.getGenericReturnType(), READS.get(name), args);
			}
			throw failure(method, "The stand-in does not serve " + name + ".");
		}
	}

	/**
	 * Makes a node of the version detail that holds the given elements of the array, with the
	 * values of its first element that placed it: its version is that of its elements, under its
	 * path; each child holds the elements that its place names.
	 */
	private Object node(final Level level, final String path, final Map<String, List<Map<String, String>>> elements,
			final Map<String, String> values) {
		Object children = Array.newInstance(level.children() == null ? Robj_interface_VerLeaf.class : level.children().type(),
				level.length());
		Map<Integer, Map<String, List<Map<String, String>>>> places = new HashMap<>();
		elements.forEach((list, records) -> {
			for (Map<String, String> record : records) {
				int place = 0;
				for (String name : level.slot()) {
					place = record.containsKey(name) && place >= 0 ? place * level.radix() + Integer.decode(record.get(name)) : -1;
				}
				Map<String, List<Map<String, String>>> held = places.computeIfAbsent(place, k -> new LinkedHashMap<>());
				elements.keySet().forEach(name -> held.putIfAbsent(name, new ArrayList<>()));
				held.get(list).add(record);
			}
		});
		for (int i = 0; i < level.length(); i++) {
			Map<String, List<Map<String, String>>> held = places.get(i);
			if (level.list() == null || held != null && !held.get(level.list()).isEmpty()) {
				held = held == null ? Map.of() : held;
				Array.set(children, i, node(level.children(), path + "/" + i, held, level.list() == null
						? Map.of() : held.get(level.list()).get(0)));
			}
		}
		int ver = state.version(path, elements);
		Map<String, Object> node = new HashMap<>(values);
		node.putAll(Map.of("NVer", ver, "NSummaryVer", ver, "ObjChildren", children));
		return DataObject.make(level.type(), node);
	}

	/**
	 * Answers the common read (getCmnData): the output type of the input's type, its one property
	 * read from the array's list that {@link #COMMON} names for the input, with the indexes the
	 * input holds; or the Thin Image pairs (each with its S-VOL and, from the record's Pair*
	 * values, its P-VOL); or the web console's reads of parity groups ({@link #parityGroups}).
	 */
	private Object common(final Object in, final Method method) throws Exception {
		if (in instanceof DKCgetLDEVStatusByPG_IN || in instanceof DKCgetScatteredPGInfo_IN) {
			return parityGroups(in);
		}
		Class<?> inType = in.getClass().getInterfaces()[0];
		String list = COMMON.get(inType.getSimpleName().replace("Robj_interface_", ""));
		if (list != null) {
			Class<?> outType = Class.forName(inType.getName().replaceFirst("_IN$", "_OUT"));
			Method getter = outType.getMethods()[0];
			Map<String, Object> indexes = DataObject.valuesOf(in);
			Object value = part(getter.getReturnType(), getter.getGenericReturnType(), list,
					indexes == null ? null : indexes.values().toArray());
			return DataObject.make(outType, Map.of(getter.getName().substring(3), value));
		} else if (in instanceof Robj_interface_MRCFgetQSPairInfo_IN) {
			return DataObject.make(Robj_interface_MRCFgetQSPairInfo_OUT.class, Map.of("QSPairStatus",
					DataObject.make(Robj_interface_MRCFgetQSPairStatus2.class, Map.of("QSPairLdev2", pairs("Pairs")))));
		} else if (in instanceof Robj_interface_RJiSetResourceName_IN) {
			return setNames(DataObject.valuesOf(in).get("ObjResourceName"));
		} else if (in instanceof Robj_interface_POOLsetDeletePool_IN) {
			// The pools deleted as the change does it; each pool's result has error code 0.
			apply(new ArrayList<>(List.of(in)));
			return DataObject.make(Robj_interface_POOLsetDeletePool_OUT.class,
					Map.of("ObjPoolData", DataObject.valuesOf(in).getOrDefault("ObjPoolData", new Robj_interface_PoolData[0])));
		} else if (in instanceof Robj_interface_MRCFsetQSPairInfo2_IN || in instanceof Robj_interface_MRCFsetQSPairInfo_IN) {
			return setPairs(in);
		} else if (in instanceof Robj_interface_ODGDsetGuardRetention_IN) {
			for (Object guard : (Object[]) DataObject.valuesOf(in).get("ObjGuardRetention")) {
				// Each LDEV's guard bits and data retention term.
				Map<String, Object> values = DataObject.valuesOf(guard);
				Map<String, String> ids = ids(values);
				state.set("LdevGuards", ids, Map.of("ByGuard", String.valueOf((Byte) values.get("ByGuard") & 0xff)), AREA_GUARD);
				state.set("Ldevs", ids, Map.of("IRetentionTerm", String.valueOf(values.get("IRetentionTerm"))), AREA_GUARD);
			}
			return 0;
		} else if (in instanceof Robj_interface_POOLsetAddPoolSx_IN) {
			return addPools((Object[]) DataObject.valuesOf(in).get("ObjPoolData"));
		} else if (in instanceof Robj_interface_AOUsetAddVvol_IN) {
			return addThinVolume(DataObject.valuesOf(DataObject.valuesOf(in).get("AddVvol")), method);
		} else if (in instanceof Robj_interface_EXDsetAOUReleaseVvol_IN) {
			Object[] operations = (Object[]) DataObject.valuesOf(in).get("AllRobjPGOperation");
			for (Object operation : operations) {
				// Each thin volume released; a result of 1 for an LDEV that is not one.
				Map<String, Object> values = DataObject.valuesOf(operation);
				Map<String, String> ids = ids(values);
				boolean thin = state.list("Ldevs").stream().anyMatch(r -> r.entrySet().containsAll(ids.entrySet()) && r.containsKey("AOUPoolID"));
				if (thin) {
					state.remove("Ldevs", ids, ArrayState.AREA_BASIC);
				}
				values.put("Result", thin ? 0L : 1L);
			}
			return DataObject.make(Robj_interface_EXDsetAOUReleaseVvol_OUT.class, Map.of("AllRobjPGOperation", operations));
		} else if (ClientData.reads(in)) {
			return clientData.read(in);
		}
		throw failure(method, "The stand-in does not serve the common read of " + in + ".");
	}

	/** @return the ids of the LDEV that a data object's values name, under the data types' names */
	private static Map<String, String> ids(final Map<String, ?> values) {
		return Map.of("SLDKC", String.valueOf(values.get("SLDKC")), "SCU", String.valueOf(values.get("SCU")),
				"SLDEV", String.valueOf(values.get("SLDEV")));
	}

	/** @return whether the array's list has an element with the values of match */
	private boolean has(final String list, final Map<String, String> match) {
		return state.list(list).stream().anyMatch(r -> r.entrySet().containsAll(match.entrySet()));
	}

	/**
	 * Changes Thin Image pairs (MRCFsetQSPairInfo2_IN, MRCFsetQSPairInfo_IN), each of its details
	 * by its command: 1 makes the pair of its P-VOL and S-VOL in its pool, with its MU number (PAIR,
	 * the S-VOL's attribute 0x02), 2 splits it (PSUS), 5 deletes it. The main part's result is 0,
	 * or 1 when a command is not known, the pair to make is there or the one to change is not.
	 */
	private Object setPairs(final Object in) throws Exception {
		String mainName = DataObject.valuesOf(in).keySet().iterator().next();
		Object main = DataObject.valuesOf(in).get(mainName);
		Map<String, Object> mainValues = DataObject.valuesOf(main);
		// The details of a MRCFsetQSPairMain2 are also its details as a MRCFsetQSPairMain.
		mainValues.put("QSPairDetail", mainValues.getOrDefault("QSPairDetail2", mainValues.get("QSPairDetail")));
		int result = 0;
		for (Object detail : (Object[]) mainValues.get("QSPairDetail")) {
			Map<String, Object> values = DataObject.valuesOf(detail);
			Map<String, Object> pvol = properties(values.get("RobjPVolIndex"));
			Map<String, Object> svol = properties(values.get("RobjSVolIndex"));
			Map<String, String> pair = new HashMap<>(ids(svol));
			pair.putAll(Map.of("PairSLDKC", String.valueOf(pvol.get("SLDKC")), "PairSCU", String.valueOf(pvol.get("SCU")),
					"PairSLDEV", String.valueOf(pvol.get("SLDEV"))));
			boolean there = has("Pairs", pair);
			short command = (Short) values.get("SCmdKind");
			if (command == 1 && !there) {
				pair.putAll(Map.of("SPoolId", String.valueOf(values.get("SPoolId")), "SMuNum", String.valueOf(values.get("SMuNum")),
						"IPairStatus", String.valueOf(0x0220), "SVolAtrb", "2"));
				state.add("Pairs", pair, AREA_LOCAL_COPY);
			} else if (command == 2 && there) {
				state.set("Pairs", pair, Map.of("IPairStatus", String.valueOf(0x0230)), AREA_LOCAL_COPY);
			} else if (command == 5 && there) {
				state.remove("Pairs", pair, AREA_LOCAL_COPY);
			} else {
				result = 1;
			}
		}
		mainValues.put("IResult", result);
		Class<?> outType = Class.forName(in.getClass().getInterfaces()[0].getName().replaceFirst("_IN$", "_OUT"));
		Map<String, Object> out = new HashMap<>(Map.of("QSPairMain", main));
		out.put(mainName, main);
		return DataObject.make(outType, out, ALSO.getOrDefault(outType, new Class<?>[0]));
	}

	/**
	 * Makes pools of LDEVs (POOLsetAddPoolSx_IN): a pool of the kind asked for, with the capacity
	 * of its volumes, which become its pool volumes. Each pool's result has error code 0, or 1
	 * when its id is taken or one of its volumes is not an LDEV outside the pools.
	 */
	private Object addPools(final Object[] pools) {
		for (Object pool : pools) {
			Map<String, Object> values = DataObject.valuesOf(pool);
			String id = String.valueOf(values.get("SPoolId"));
			boolean made = state.list("Pools").stream().noneMatch(p -> id.equals(p.get("SPoolId")));
			Map<Map<String, String>, Long> volumes = new HashMap<>();
			for (Object volume : (Object[]) values.get("ObjPoolVolData")) {
				Map<String, Object> v = DataObject.valuesOf(volume);
				Map<String, String> ids = ids(v);
				state.list("Ldevs").stream().filter(r -> r.entrySet().containsAll(ids.entrySet()) && !r.containsKey("SPoolId")
						&& !r.containsKey("AOUPoolID")).forEach(ldev -> volumes.put(ids, Long.decode(ldev.get("LLDEVSize"))));
				made &= volumes.containsKey(ids);
			}
			if (made) {
				volumes.forEach((ids, kbytes) -> state.set("Ldevs", ids, Map.of("BPoolVol", "1", "SPoolID", id, "LPoolVolPages",
						String.valueOf(kbytes / PAGE_KB)), ArrayState.AREA_BASIC));
				long megabytes = volumes.values().stream().mapToLong(Long::longValue).sum() / 1024;
				state.add("Pools", Map.of("SPoolId", id, "ByPoolKind", String.valueOf(values.get("ByPoolKind")), "LPoolCapa",
						String.valueOf(megabytes), "LPoolUsed", "0"), AREA_POOL);
			}
			values.put("LErrorCode", made ? 0L : 1L);
		}
		return DataObject.make(Robj_interface_POOLsetAddPoolSx_OUT.class, Map.of("ObjPoolData", pools));
	}

	/**
	 * Makes a thin volume (AOUsetAddVvol_IN): an LDEV of the size asked for (in blocks) that takes
	 * its pages from a pool, which raises the thin volumes' version too. It fails when the LDEV
	 * is taken or the pool is not there.
	 */
	private Object addThinVolume(final Map<String, Object> values, final Method method) throws Exception {
		Map<String, String> ids = ids(values);
		String pool = String.valueOf(values.get("PoolID"));
		if (has("Ldevs", ids) || !has("Pools", Map.of("SPoolId", pool))) {
			throw failure(method, "No thin volume " + ids + " in pool " + pool + ".");
		}
		Map<String, String> ldev = new HashMap<>(ids);
		ldev.putAll(Map.of("EmulationType", String.valueOf(values.get("EmulationType")), "Capacity",
				String.valueOf(values.get("LLDEVLBASize")), "ByVolumeType", "3", "AOUVvol", "1"));
		state.add("Ldevs", ldev, ArrayState.AREA_BASIC);
		state.set("Ldevs", ids, Map.of("AOUPoolID", pool), AREA_THIN);
		return 0;
	}

	/** Returns the thin volumes as objects of a data type, each with the pool that it takes its pages from. */
	private Object thinVolumes(final Class<?> type) throws Exception {
		List<Object> ret = new ArrayList<>();
		for (Map<String, String> ldev : state.list("Ldevs")) {
			if (ldev.containsKey("AOUPoolID")) {
				Map<String, String> values = new HashMap<>(ldev);
				values.put("SPoolID", ldev.get("AOUPoolID"));
				ret.add(object(type, values));
			}
		}
		return ret.toArray((Object[]) Array.newInstance(type, 0));
	}

	/**
	 * Answers the web console's common reads of parity groups: the status of the LDEVs of each
	 * group (0 when it has none, 1 when all are normal (0), else the status of the first that is
	 * not, 127 for a 1 or 9, which a group's status reads as no warning), or the groups
	 * concatenated with a group: the others of its group in the array's "PGConcatenations".
	 */
	private Object parityGroups(final Object in) {
		if (in instanceof DKCgetLDEVStatusByPG_IN) {
			List<Map<String, String>> ldevs = state.list("Ldevs");
			Robj_interface_RJiPGIndex[] pgs = ((DKCgetLDEVStatusByPG_IN) in).getObjPGIndex();
			DKCgetLDEVStatusByPG[] ret = new DKCgetLDEVStatusByPG[pgs.length];
			for (int i = 0; i < pgs.length; i++) {
				byte status = 0;
				for (Map<String, String> ldev : ldevs) {
					byte s = Byte.decode(ldev.getOrDefault("ByLDEVStatus", "0"));
					if (inGroup(ldev, pgs[i]) && (status == 0 || status == 1)) {
						status = s == 0 ? 1 : s == 1 || s == 9 ? 127 : s;
					}
				}
				ret[i] = new DKCgetLDEVStatusByPG();
				ret[i].setObjPGIndex(pgs[i]);
				ret[i].setByLDEVStatus(status);
			}
			return ret;
		}
		Robj_interface_RJiPGIndex pg = ((DKCgetScatteredPGInfo_IN) in).getObjPGIndex();
		List<Map<String, String>> concatenations = state.list("PGConcatenations");
		String group = null;
		for (Map<String, String> member : concatenations) {
			group = inGroup(member, pg) ? member.get("Group") : group;
		}
		List<Robj_interface_RJiPGIndex> others = new ArrayList<>();
		for (Map<String, String> member : concatenations) {
			if (member.get("Group").equals(group) && !inGroup(member, pg)) {
				RJiPGIndex other = new RJiPGIndex();
				other.setIFB4(Integer.decode(member.get("IFB4")));
				other.setIPG(Integer.decode(member.get("IPG")));
				others.add(other);
			}
		}
		DKCgetScatteredPGInfo ret = new DKCgetScatteredPGInfo();
		ret.setIFB4(pg.getIFB4());
		ret.setIPG(pg.getIPG());
		ret.setObjPGIndex(others.toArray(new Robj_interface_RJiPGIndex[0]));
		return ret;
	}

	private static boolean inGroup(final Map<String, String> record, final Robj_interface_RJiPGIndex pg) {
		return String.valueOf(pg.getIFB4()).equals(record.get("IFB4")) && String.valueOf(pg.getIPG()).equals(record.get("IPG"));
	}

	/**
	 * Returns the pairs of a list of the array (Thin Image pairs, or local copy pairs), each with
	 * its S-VOL and, from the record's Pair* values, its P-VOL.
	 */
	private Robj_interface_MRCFgetQSPairLdev2[] pairs(final String list) {
		List<Map<String, String>> records = state.list(list);
		Robj_interface_MRCFgetQSPairLdev2[] pairs = new Robj_interface_MRCFgetQSPairLdev2[records.size()];
		for (int i = 0; i < pairs.length; i++) {
			Map<String, Object> values = new HashMap<>(records.get(i));
			values.put("RobjPairLdevIndex", DataObject.make(Robj_interface_RJiLDEVIndex.class, Map.of(
					"SLDKC", values.get("PairSLDKC"), "SCU", values.get("PairSCU"), "SLDEV", values.get("PairSLDEV"))));
			pairs[i] = DataObject.make(Robj_interface_MRCFgetQSPairLdev2.class, values);
		}
		return pairs;
	}

	private Object create(final int classId, final Method method) throws Exception {
		String name = new SanRmiClassID_ALL().get(classId);
		if (name == null) {
			throw failure(method, "Unknown class id " + classId + ".");
		}
		Class<?> cls = Class.forName(name);
		return cls.isInterface() ? DataObject.make(cls, Collections.emptyMap())
				: cls.getDeclaredConstructor().newInstance();
	}

	/**
	 * Returns the elements of the array's list that match the indexes among the arguments (data objects but
	 * the getting parameters, or maps of values), as objects of the given type, each once: an
	 * element whose values of the type's properties were seen before is left out (of a type with
	 * no properties, one whose values were).
	 */
	@SuppressWarnings("unchecked")
	private Object read(final String list, final Class<?> type, final Object[] args) throws Exception {
		List<Map<String, Object>> indexes = new ArrayList<>();
		for (Object arg : args == null ? new Object[0] : args) {
			Object[] items = arg != null && arg.getClass().isArray() && !arg.getClass().getComponentType().isPrimitive()
					? (Object[]) arg : new Object[] {arg};
			for (Object item : items) {
				if (item instanceof Map) {
					indexes.add((Map<String, Object>) item);
				} else if (item != null && (DataObject.valuesOf(item) != null
						? !item.getClass().getInterfaces()[0].getSimpleName().contains("GettingParam")
						: item.getClass().getName().startsWith("lanvivan."))) {
					indexes.add(properties(item));
				}
			}
		}
		Set<String> names = new LinkedHashSet<>();
		for (Method m : type.getMethods()) {
			if (m.getParameterCount() == 0 && (m.getName().startsWith("get") || m.getName().startsWith("is"))) {
				names.add(m.getName().substring(m.getName().startsWith("is") ? 2 : 3));
			}
		}
		// Each view once, with the first element it was seen in.
		Map<Map<String, String>, Map<String, String>> found = new LinkedHashMap<>();
		for (Map<String, String> record : state.list(list)) {
			if (indexes.isEmpty() || indexes.stream().anyMatch(index -> matches(record, index))) {
				Map<String, String> view = new LinkedHashMap<>(record);
				if (!names.isEmpty()) {
					view.keySet().retainAll(names);
				}
				found.putIfAbsent(view, record);
			}
		}
		Object ret = Array.newInstance(ARRAYS.getOrDefault(type, type), found.size());
		int i = 0;
		for (Map.Entry<Map<String, String>, Map<String, String>> e : found.entrySet()) {
			Array.set(ret, i++, object(ARRAYS.getOrDefault(type, type), e.getValue()));
		}
		return ret;
	}

	/**
	 * Reads a list of the array as a value of a type: an array, a list, or one object (the list's
	 * first element, else an object with no values of its own).
	 */
	private Object part(final Class<?> type, final Type generic, final String list, final Object[] args)
			throws Exception {
		if (type.isArray()) {
			return read(list, type.getComponentType(), args);
		} else if (List.class.isAssignableFrom(type)) {
			Class<?> element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
			return new ArrayList<>(Arrays.asList((Object[]) read(list, element, args)));
		}
		Object found = read(list, type, args);
		return Array.getLength(found) > 0 ? Array.get(found, 0) : object(type, Map.of());
	}

	/**
	 * Makes an object of a data type from an element's values, with its parts that are lists of
	 * the array ({@link #PARTS}): the elements that share the given element's values.
	 */
	private Object object(final Class<?> type, final Map<String, String> element) throws Exception {
		Map<String, Object> values = new LinkedHashMap<>(element);
		for (Method m : type.getMethods()) {
			String[] part = PARTS.get(m.getName().substring(3));
			if (part != null && m.getParameterCount() == 0) {
				Map<String, Object> shared = new HashMap<>();
				for (int k = 1; k < part.length; k++) {
					shared.put(part[k], element.containsKey(part[k]) ? Long.decode(element.get(part[k])) : null);
				}
				// Without the values to share, the part matches nothing.
				values.put(m.getName().substring(3), part(m.getReturnType(), m.getGenericReturnType(),
						shared.containsValue(null) ? "" : part[0], shared.isEmpty() ? null : new Object[] {shared}));
			}
		}
		return DataObject.make(type, values, ALSO.getOrDefault(type, new Class<?>[0]));
	}

	/**
	 * Returns the data retention terms of the LDEVs of each CU of an LDKC that the bitmap names
	 * (CU 0 is the highest bit of its first word), by LDEV number.
	 */
	private Object retention(final byte ldkc, final int[] cus) {
		List<Robj_interface_ODGDgetGuardRetention> ret = new ArrayList<>();
		for (int cu = 0; cu < cus.length * 32; cu++) {
			if ((cus[cu / 32] & 1 << (31 - cu % 32)) != 0) {
				Map<String, Object> terms = new HashMap<>();
				for (Map<String, String> ldev : state.list("Ldevs")) {
					if (Long.decode(ldev.get("SLDKC")) == ldkc && Long.decode(ldev.get("SCU")) == cu) {
						terms.put("IRetentionTerm." + ldev.get("SLDEV"), ldev.getOrDefault("IRetentionTerm", "0"));
					}
				}
				ret.add(DataObject.make(Robj_interface_ODGDgetGuardRetention.class, terms));
			}
		}
		return ret.toArray(new Robj_interface_ODGDgetGuardRetention[0]);
	}

	/**
	 * Names LDEVs (kind 1, by LDKC, CU and LDEV number) and pools (kind 2); each result's error
	 * codes are 0 for a named element, 1 for one the array does not have. A name set raises the
	 * version of the names' area, whose children hold the LDEVs and the pools.
	 */
	private Object setNames(final Object names) {
		List<Robj_interface_RJiSetResourceNameResult> results = new ArrayList<>();
		for (Object name : names == null ? new Object[0] : (Object[]) names) {
			Map<String, Object> values = DataObject.valuesOf(name);
			int kind = ((Number) values.get("IResourceType")).intValue();
			long number = ((Number) values.get("Number")).longValue();
			Map<String, String> match = kind == 1 ? Map.of("SLDKC", String.valueOf(number >> 16), "SCU", String.valueOf(number >> 8 & 0xFF),
					"SLDEV", String.valueOf(number & 0xFF)) : Map.of("SPoolId", String.valueOf(number));
			String list = kind == 1 ? "Ldevs" : "Pools";
			boolean known = (kind == 1 || kind == 2) && has(list, match);
			if (known) {
				state.set(list, match, Map.of("Name", String.valueOf(values.get("Name"))), AREA_NICKNAME);
			}
			results.add(DataObject.make(Robj_interface_RJiSetResourceNameResult.class, Map.of("Error", known ? new int[] {0, 0} : new int[] {1, 1})));
		}
		return DataObject.make(Robj_interface_RJiSetResourceName_OUT.class,
				Map.of("Result", results.toArray(new Robj_interface_RJiSetResourceNameResult[0])));
	}

	/** Returns the names of the LDEVs (kind 1, by LDKC, CU and LDEV number) or pools (kind 2) that have one. */
	private Object names(final int kind, final int[] numbers) {
		List<Robj_interface_RJiResourceName> ret = new ArrayList<>();
		for (Map<String, String> record : state.list(kind == 1 ? "Ldevs" : kind == 2 ? "Pools" : "")) {
			long number = kind == 1 ? Long.decode(record.get("SLDKC")) << 16 | Long.decode(record.get("SCU")) << 8
					| Long.decode(record.get("SLDEV")) : Long.decode(record.get("SPoolId"));
			if (record.containsKey("Name") && Arrays.stream(numbers).anyMatch(n -> n == number)) {
				ret.add(DataObject.make(Robj_interface_RJiResourceName.class, Map.of("Number",
						String.valueOf(number), "Name", record.get("Name"))));
			}
		}
		return ret.toArray(new Robj_interface_RJiResourceName[0]);
	}

	private static boolean matches(final Map<String, String> record, final Map<String, Object> index) {
		for (Map.Entry<String, Object> e : index.entrySet()) {
			String value = record.get(e.getKey());
			if (value == null || Long.decode(value) != ((Number) e.getValue()).longValue()) {
				return false;
			}
		}
		return true;
	}

	/** Returns the number properties of a data object: stored ones, or its getters' values. */
	private static Map<String, Object> properties(final Object obj) throws Exception {
		Map<String, Object> ret = new HashMap<>();
		Map<String, Object> values = DataObject.valuesOf(obj);
		if (values != null) {
			values.forEach((k, v) -> {
				if (v instanceof Number) {
					ret.put(k, v);
				}
			});
			return ret;
		}
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0
					&& Number.class.isAssignableFrom(boxed(m.getReturnType()))) {
				ret.put(m.getName().substring(3), m.invoke(obj));
			}
		}
		return ret;
	}

	private static Class<?> boxed(final Class<?> type) {
		return type == short.class ? Short.class : type == int.class ? Integer.class
				: type == long.class ? Long.class : type == byte.class ? Byte.class : type;
	}

	/**
	 * Applies changes to the array, all of them or, when one is not known, none: one element for
	 * each of a change's parts in a list (e.g. the WWNs of an AddWWN). A removal matches the
	 * change's values but its texts (Str*), so a WWN is deleted by its bytes whatever its
	 * nickname; a setting sets its other values on the elements that hold its ids.
	 */
	private void apply(final List<Object> changes) throws Exception {
		List<String[]> whats = new ArrayList<>();
		for (Object change : changes) {
			String[] what = CHANGES.get(change.getClass().getInterfaces()[0].getSimpleName()
					.replace("Robj_interface_", ""));
			if (what == null && ClientData.applies(change)) {
				what = CLIENT_CHANGE;
			} else if (what == null) {
				throw new SetRmiException(3, 0, "The stand-in does not apply " + change + ".");
			}
			whats.add(what);
		}
		for (int i = 0; i < whats.size(); i++) {
			String[] what = whats.get(i);
			if (what == CLIENT_CHANGE) {
				clientData.apply(changes.get(i));
				continue;
			}
			for (Map<String, String> record : records(DataObject.valuesOf(changes.get(i)))) {
				if (what[1].equals("+")) {
					state.add(what[0], record, area(what[0]));
				} else if (what[1].equals("-")) {
					record.keySet().removeIf(k -> k.startsWith("Str"));
					state.remove(what[0], record, area(what[0]));
				} else {
					Map<String, String> ids = new HashMap<>();
					for (int k = 2; k < what.length; k++) {
						ids.put(what[k], record.remove(what[k]));
					}
					state.set(what[0], ids, record, area(what[0]));
				}
			}
		}
	}

	/** Returns the configuration area of a list of the array: pools, or basic. */
	private static int area(final String list) {
		return list.equals("Pools") ? AREA_POOL : ArrayState.AREA_BASIC;
	}

	/**
	 * Copies a data object's values into records, those of its parts too: one record for each
	 * element of a list of parts; bytes and bits as hexadecimal text.
	 */
	private static List<Map<String, String>> records(final Map<String, Object> values) {
		List<Map<String, String>> ret = new ArrayList<>();
		ret.add(new LinkedHashMap<>());
		for (Map.Entry<String, Object> e : values == null ? Set.<Map.Entry<String, Object>>of() : values.entrySet()) {
			Object v = e.getValue();
			Object[] parts = v instanceof Object[] ? (Object[]) v : DataObject.valuesOf(v) != null ? new Object[] {v} : null;
			if (parts != null) {
				List<Map<String, String>> joined = new ArrayList<>();
				for (Map<String, String> record : ret) {
					for (Object part : parts) {
						for (Map<String, String> partRecord : records(DataObject.valuesOf(part))) {
							Map<String, String> r = new LinkedHashMap<>(record);
							r.putAll(partRecord);
							joined.add(r);
						}
					}
				}
				ret = joined;
			} else if (v != null) {
				ret.forEach(r -> r.put(e.getKey(), v instanceof byte[] ? HexFormat.of().formatHex((byte[]) v)
						: v instanceof BitSet ? HexFormat.of().formatHex(((BitSet) v).toByteArray()) : String.valueOf(v)));
			}
		}
		return ret;
	}

	/** Makes the failure a call declares: GetRmiException, SetRmiException or SANRmiException. */
	private static Exception failure(final Method method, final String message) {
		for (Class<?> e : method.getExceptionTypes()) {
			if (e == GetRmiException.class) {
				return new GetRmiException(3, 0, message);
			} else if (e == SetRmiException.class) {
				return new SetRmiException(3, 0, message);
			}
		}
		return new SANRmiException(3, 0, message);
	}
}
