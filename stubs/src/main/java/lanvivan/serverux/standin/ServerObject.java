package lanvivan.serverux.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lanvivan.common.Robj_interface_BASICVerAllCHA;
import lanvivan.common.Robj_interface_BASICVerAllLDEV;
import lanvivan.common.Robj_interface_BASICVerAllLUPath;
import lanvivan.common.Robj_interface_BASICVerAllLUSE;
import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_BASICVerAllPort;
import lanvivan.common.Robj_interface_BASICVerLDEVPerCU;
import lanvivan.common.Robj_interface_BASICVerLUPathPerPort;
import lanvivan.common.Robj_interface_BASICVerPort;
import lanvivan.common.Robj_interface_ConfVerDetailList;
import lanvivan.common.Robj_interface_ConfVerSummary;
import lanvivan.common.Robj_interface_HURVerAllJnlg;
import lanvivan.common.Robj_interface_HURVerJnlgPer256Grp;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFgetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFgetQSPairLdev2;
import lanvivan.common.Robj_interface_MRCFgetQSPairStatus2;
import lanvivan.common.Robj_interface_ODGDVerAllLDEV;
import lanvivan.common.Robj_interface_ODGDVerLDEVPerCU;
import lanvivan.common.Robj_interface_POOLInfoDetailSx;
import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_POOLVolLDEVSx;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetAllPoolInfoSx_OUT;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_IN;
import lanvivan.common.Robj_interface_POOLgetPoolVolInfoSx_OUT;
import lanvivan.common.Robj_interface_PPKgetKeyLicenseUx;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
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
import stubs.array.ArrayState;

/**
 * Stand-in for the array's management server: the server object
 * ({@link lanvivan.serverux.data.RmiObj_09_00_00}) over {@link ArrayState}. A read returns the
 * elements of its list of the array as objects of the read's data type, those that match the indexes given;
 * changes sent with setMethods between setTransactionStart and setCommit change the array at the
 * commit, those sent with setAllMethods at once, and raise the configuration version. A call it does not serve fails with the call's own exception.
 */
final class ServerObject implements InvocationHandler {

	/**
	 * The branches of each configuration area's version detail, in the order the provider reads
	 * them, each with the type of its children. The children are left out: a change raises the
	 * versions of its whole area.
	 */
	private static final Map<Integer, Class<?>[][]> DETAIL = Map.of(
			ArrayState.AREA_BASIC, new Class<?>[][] {
				{Robj_interface_BASICVerAllLDEV.class, Robj_interface_BASICVerLDEVPerCU.class},
				{Robj_interface_BASICVerAllPG.class, Robj_interface_VerLeaf.class},
				{Robj_interface_BASICVerAllPort.class, Robj_interface_BASICVerPort.class},
				{Robj_interface_BASICVerAllLUPath.class, Robj_interface_BASICVerLUPathPerPort.class},
				{Robj_interface_BASICVerAllLUSE.class, Robj_interface_VerLeaf.class},
				{Robj_interface_BASICVerAllCHA.class, Robj_interface_VerLeaf.class}},
			0x06010003, new Class<?>[][] {{Robj_interface_POOLVerAllPool.class, Robj_interface_POOLVerPool.class}},
			0x06010004, new Class<?>[][] {{Robj_interface_ODGDVerAllLDEV.class, Robj_interface_ODGDVerLDEVPerCU.class}},
			0x06010005, new Class<?>[][] {{Robj_interface_SIVerAllPair.class, Robj_interface_SIVerPairPerCU.class}},
			0x06010007, new Class<?>[][] {{Robj_interface_RMCPVerAllPair.class, Robj_interface_RMCPVerPairPerCU.class}},
			0x06010008, new Class<?>[][] {{Robj_interface_HURVerAllJnlg.class, Robj_interface_HURVerJnlgPer256Grp.class}});

	/** The array's list each read returns. */
	private static final Map<String, String> READS = new HashMap<>();

	/** What each change does: the array's list, then "+" to add or "-" to remove. */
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
		READS.put("getPortIndex", "Ports");
		READS.put("getPortInfoDetail", "Ports");
		READS.put("getHostGroupInfoDetail", "HostGroups");
		READS.put("getLUPathIndex", "LuPaths");
		READS.put("getAllWWNList", "Wwns");
		CHANGES.put("AddLUPath", new String[] {"LuPaths", "+"});
		CHANGES.put("DelLUPath", new String[] {"LuPaths", "-"});
		CHANGES.put("AddHostgroup", new String[] {"HostGroups", "+"});
		CHANGES.put("DelHostgroup", new String[] {"HostGroups", "-"});
		CHANGES.put("AddWWN", new String[] {"Wwns", "+"});
		CHANGES.put("DelWWN", new String[] {"Wwns", "-"});
	}

	/** The array. */
	private final ArrayState state;

	/** Changes sent in the open transaction, or null when none is open. */
	private List<Object> transaction;

	/** Whether the lock is held. */
	private boolean locked;

	ServerObject(final ArrayState state) {
		this.state = state;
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
		case "getConfVerSummary":
			Map<String, Object> summary = new HashMap<>();
			state.versions().forEach((area, ver) -> summary.put("NVer." + area, ver));
			return DataObject.make(Robj_interface_ConfVerSummary.class, summary);
		case "getConfVerDetail":
			Map<String, Object> detail = new HashMap<>();
			Map<Integer, Integer> versions = state.versions();
			for (int area : (int[]) args[0]) {
				Integer ver = versions.getOrDefault(area, 0);
				Class<?>[][] branches = DETAIL.getOrDefault(area, new Class<?>[0][]);
				Robj_interface_VerLeaf[] children = new Robj_interface_VerLeaf[branches.length];
				for (int i = 0; i < branches.length; i++) {
					children[i] = (Robj_interface_VerLeaf) DataObject.make(branches[i][0], Map.of("NVer", ver,
							"NSummaryVer", ver, "ObjChildren", Array.newInstance(branches[i][1], 0)));
				}
				detail.put("ConfVerDetail." + area, DataObject.make(Robj_interface_VerBranch.class,
						Map.of("NVer", ver, "NSummaryVer", ver, "ObjChildren", children)));
			}
			return DataObject.make(Robj_interface_ConfVerDetailList.class, detail);
		case "getKeyLicenseUx":
			// The licence-key data holds no key.
			return DataObject.make(Robj_interface_PPKgetKeyLicenseUx.class, Collections.emptyMap());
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
		default:
			if (READS.containsKey(name) && type.isArray()) {
				return read(READS.get(name), type.getComponentType(), args);
			}
			throw failure(method, "The stand-in does not serve " + name + ".");
		}
	}

	/**
	 * Answers the common read: the pools, the pools with their volumes, or the Thin Image pairs
	 * (each with its S-VOL and, from the record's Pair* values, its P-VOL).
	 */
	private Object common(final Object in, final Method method) throws Exception {
		if (in instanceof Robj_interface_POOLgetAllPoolInfoSx_IN) {
			Object pools = read("Pools", Robj_interface_POOLInfoDetailSx.class, null);
			return DataObject.make(Robj_interface_POOLgetAllPoolInfoSx_OUT.class, Map.of("DataObject",
					DataObject.make(Robj_interface_POOLgetAllPoolInfoSx.class, Map.of("ObjPoolInfo", pools))));
		} else if (in instanceof Robj_interface_POOLgetPoolVolInfoSx_IN) {
			List<Object> pools = new ArrayList<>();
			for (Map<String, String> pool : state.list("Pools")) {
				// An LDEV names its pool SPoolID, a pool itself SPoolId.
				Map<String, Object> id = Map.of("SPoolID", Short.decode(pool.get("SPoolId")));
				pools.add(DataObject.make(Robj_interface_POOLgetPoolVolInfoSx.class, Map.of("SPoolId",
						pool.get("SPoolId"), "ObjPoolVolLDEVSx", read("Ldevs", Robj_interface_POOLVolLDEVSx.class,
								new Object[] {id}))));
			}
			return DataObject.make(Robj_interface_POOLgetPoolVolInfoSx_OUT.class, Map.of("DataObjectSx",
					pools.toArray(new Robj_interface_POOLgetPoolVolInfoSx[0])));
		} else if (in instanceof Robj_interface_MRCFgetQSPairInfo_IN) {
			List<Map<String, String>> records = state.list("Pairs");
			Robj_interface_MRCFgetQSPairLdev2[] pairs = new Robj_interface_MRCFgetQSPairLdev2[records.size()];
			for (int i = 0; i < pairs.length; i++) {
				Map<String, Object> values = new HashMap<>(records.get(i));
				values.put("RobjPairLdevIndex", DataObject.make(Robj_interface_RJiLDEVIndex.class, Map.of(
						"SLDKC", values.get("PairSLDKC"), "SCU", values.get("PairSCU"), "SLDEV", values.get("PairSLDEV"))));
				pairs[i] = DataObject.make(Robj_interface_MRCFgetQSPairLdev2.class, values);
			}
			return DataObject.make(Robj_interface_MRCFgetQSPairInfo_OUT.class, Map.of("QSPairStatus",
					DataObject.make(Robj_interface_MRCFgetQSPairStatus2.class, Map.of("QSPairLdev2", pairs))));
		}
		throw failure(method, "The stand-in does not serve the common read of " + in + ".");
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
	 * the getting parameters, or maps of values), as objects of the given type holding only that
	 * type's properties, each once.
	 */
	@SuppressWarnings("unchecked")
	private Object read(final String list, final Class<?> type, final Object[] args) throws Exception {
		List<Map<String, Object>> indexes = new ArrayList<>();
		for (Object arg : args == null ? new Object[0] : args) {
			Object[] items = arg != null && arg.getClass().isArray() ? (Object[]) arg : new Object[] {arg};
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
		Set<Map<String, String>> found = new LinkedHashSet<>();
		for (Map<String, String> record : state.list(list)) {
			if (indexes.isEmpty() || indexes.stream().anyMatch(index -> matches(record, index))) {
				Map<String, String> view = new LinkedHashMap<>(record);
				view.keySet().retainAll(names);
				found.add(view);
			}
		}
		Object ret = Array.newInstance(type, found.size());
		int i = 0;
		for (Map<String, String> view : found) {
			Array.set(ret, i++, DataObject.make(type, view));
		}
		return ret;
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

	/** Applies changes to the array. */
	private void apply(final List<Object> changes) throws Exception {
		for (Object change : changes) {
			String[] what = CHANGES.get(change.getClass().getInterfaces()[0].getSimpleName()
					.replace("Robj_interface_", ""));
			if (what == null) {
				throw new SetRmiException(3, 0, "The stand-in does not apply " + change + ".");
			}
			Map<String, String> record = new LinkedHashMap<>();
			flatten(DataObject.valuesOf(change), record);
			if (what[1].equals("+")) {
				state.add(what[0], record, ArrayState.AREA_BASIC);
			} else {
				state.remove(what[0], record, ArrayState.AREA_BASIC);
			}
		}
	}

	/** Copies a data object's values into a record, those of its parts too. */
	private static void flatten(final Map<String, Object> values, final Map<String, String> record) {
		values.forEach((k, v) -> {
			Map<String, Object> part = DataObject.valuesOf(v);
			if (part != null) {
				flatten(part, record);
			} else if (v != null) {
				record.put(k, String.valueOf(v));
			}
		});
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
