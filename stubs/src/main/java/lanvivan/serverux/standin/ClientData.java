package lanvivan.serverux.standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import lanvivan.serverux.dataimpl.EXDExternalPath;
import lanvivan.serverux.dataimpl.EXDgetExternalPath_IN;
import lanvivan.serverux.dataimpl.EXDgetExternalPath_OUT;
import lanvivan.serverux.dataimpl.EXDsetExternalPath;
import lanvivan.serverux.dataimpl.LUNMTargetInfoFCSPClass;
import lanvivan.serverux.dataimpl.LUNMUserInfoFCSPClass;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP_IN;
import lanvivan.serverux.dataimpl.LUNMgetAuthUserInfoFCSP_OUT;
import lanvivan.serverux.dataimpl.ODGDLdevGuard;
import lanvivan.serverux.dataimpl.ODGDgetLdevGuard_IN;
import lanvivan.serverux.dataimpl.ODGDgetLdevGuard_OUT;
import lanvivan.serverux.dataimpl.ODGDsetLdevGuard;
import lanvivan.serverux.dataimpl.PPKget1PPInfo;
import lanvivan.serverux.dataimpl.PPKgetKeyBasic;
import lanvivan.serverux.dataimpl.PPKgetKeyDetail;
import lanvivan.serverux.dataimpl.PPKgetKeyInfo_IN;
import lanvivan.serverux.dataimpl.PPKgetKeyInfo_OUT;
import stubs.array.ArrayState;

/**
 * The management server stand-in's reads and changes of the web console's screens whose data
 * types are classes of lanvivan.serverux.dataimpl: external paths (list "ExternalPaths": product,
 * target WWN, the array's port, status, queue depth, I/O time-out, path watch time), LDEV guard
 * status, VTOC area and emulation type (list "LdevGuards", by LDEV), licence keys (none) and FC-SP user authentication (on the
 * Fibre ports, their host groups and WWNs).
 */
final class ClientData {

	/** Configuration area of the LDEV guard. */
	private static final int AREA_GUARD = 0x06010004;

	/** A user name that is not set. */
	private static final byte[] NO_NAME = new byte[8];

	private final ArrayState state;

	ClientData(final ArrayState state) {
		this.state = state;
	}

	/** Tells whether an object is a read that this class serves. */
	static boolean reads(final Object obj) {
		return obj instanceof EXDgetExternalPath_IN || obj instanceof ODGDgetLdevGuard_IN || obj instanceof PPKgetKeyInfo_IN
				|| obj instanceof LUNMgetAuthUserInfoFCSP_IN;
	}

	/** Tells whether an object is a change that this class applies. */
	static boolean applies(final Object obj) {
		return obj instanceof EXDsetExternalPath || obj instanceof ODGDsetLdevGuard;
	}

	/** Answers a read. */
	Object read(final Object in) throws Exception {
		if (in instanceof EXDgetExternalPath_IN) {
			List<EXDExternalPath> ret = new ArrayList<>();
			for (Map<String, String> r : state.list("ExternalPaths")) {
				EXDExternalPath p = new EXDExternalPath();
				p.strVendor = r.get("StrVendor");
				p.strProduct = r.get("StrProduct");
				p.strSerial = r.get("StrSerial");
				p.bExtWWN = HexFormat.of().parseHex(r.get("ByExtWWN"));
				p.nPortID = num(r, "SPort");
				p.strPortName = portName(r.get("SPort"));
				p.nStatus = num(r, "NStatus");
				p.nQDepth = num(r, "NQDepth");
				p.nIoTov = num(r, "NIoTov");
				p.nPathWatch = num(r, "NPathWatch");
				ret.add(p);
			}
			return out(new EXDgetExternalPath_OUT(), "dataObject", ret.toArray(new EXDExternalPath[0]));
		} else if (in instanceof ODGDgetLdevGuard_IN) {
			List<ODGDLdevGuard> ret = new ArrayList<>();
			for (Map<String, String> ldev : state.list("Ldevs")) {
				Map<String, String> r = guard(ldev);
				ODGDLdevGuard g = new ODGDLdevGuard();
				g.nLDKC = num(r, "SLDKC");
				g.nCU = num(r, "SCU");
				g.nLDEV = num(r, "SLDEV");
				g.byGuard = (byte) num(r, "ByGuard");
				g.nVtocStartCC = num(r, "NVtocStartCC");
				g.nVtocStartHH = num(r, "NVtocStartHH");
				g.nVtocEndCC = num(r, "NVtocEndCC");
				g.nVtocEndHH = num(r, "NVtocEndHH");
				g.nTrackSize = num(r, "NTrackSize");
				g.lCapacity = Long.decode(ldev.getOrDefault("LLDEVSize", "0")) * 2;
				g.strEmulationType = emulation(ldev);
				g.bExternal = num(r, "BExternal") != 0;
				ret.add(g);
			}
			return out(new ODGDgetLdevGuard_OUT(), "dataObject", ret.toArray(new ODGDLdevGuard[0]));
		} else if (in instanceof PPKgetKeyInfo_IN) {
			// The array's capacities in GB (1048576 KB); the licence-key data holds no key.
			PPKgetKeyBasic basic = new PPKgetKeyBasic();
			for (Map<String, String> r : state.list("Ldevs")) {
				long gb = Long.decode(r.getOrDefault("LLDEVSize", "0")) / 1048576;
				basic.lLDEVSize += gb;
				if (emulation(r).startsWith("3390")) {
					basic.lMFSize += gb;
				} else {
					basic.lOpenSize += gb;
				}
			}
			basic.strPluginVersion = state.list("Subsystem").get(0).get("StrDKCMainVersion");
			PPKgetKeyDetail detail = new PPKgetKeyDetail();
			detail.ppkget1ppinfo = new PPKget1PPInfo[0];
			PPKgetKeyInfo_OUT out = out(new PPKgetKeyInfo_OUT(), "keyBasic", basic);
			return out(out, "keyDetail", detail);
		}
		return out(new LUNMgetAuthUserInfoFCSP_OUT(), "dataObject", authUsers());
	}

	/** The FC-SP settings of the Fibre ports, their host groups (targets) and WWNs (users). */
	private LUNMgetAuthUserInfoFCSP[] authUsers() {
		List<LUNMgetAuthUserInfoFCSP> ret = new ArrayList<>();
		for (Map<String, String> port : state.list("Ports")) {
			if (!"Fibre".equalsIgnoreCase(port.get("StrPortKindName"))) {
				continue;
			}
			LUNMgetAuthUserInfoFCSP a = new LUNMgetAuthUserInfoFCSP();
			a.nPortID = num(port, "SPort");
			a.nAuthTOVTime = num(port, "NAuthTOVTime");
			a.nRejectTime = num(port, "NRejectTime");
			a.nRejectCount = num(port, "NRejectCount");
			a.nFabricSwitch = num(port, "NFabricSwitch");
			a.nInteractive = num(port, "NInteractive");
			a.bUserName = bytes(port.get("ByUserName"));
			a.bSwitchUserName = bytes(port.get("BySwitchUserName"));
			List<LUNMTargetInfoFCSPClass> targets = new ArrayList<>();
			for (Map<String, String> hg : state.list("HostGroups")) {
				if (!hg.get("SPort").equals(port.get("SPort"))) {
					continue;
				}
				LUNMTargetInfoFCSPClass t = new LUNMTargetInfoFCSPClass();
				t.nHostgroupID = num(hg, "SHostgroupID");
				t.strHostgroupName = hg.get("StrHostgroupNickName");
				t.nGroupAuthSwitch = num(hg, "NGroupAuthSwitch");
				t.bTargetUserName = bytes(hg.get("ByTargetUserName"));
				List<LUNMUserInfoFCSPClass> users = new ArrayList<>();
				for (Map<String, String> wwn : state.list("Wwns")) {
					if (wwn.get("SPort").equals(hg.get("SPort")) && wwn.get("SHostgroupID").equals(hg.get("SHostgroupID"))) {
						LUNMUserInfoFCSPClass u = new LUNMUserInfoFCSPClass();
						u.bPortUserName = bytes(wwn.get("ByWWN"));
						users.add(u);
					}
				}
				t.UserInfo = users.toArray(new LUNMUserInfoFCSPClass[0]);
				targets.add(t);
			}
			a.TargetInfo = targets.toArray(new LUNMTargetInfoFCSPClass[0]);
			ret.add(a);
		}
		return ret.toArray(new LUNMgetAuthUserInfoFCSP[0]);
	}

	/** Applies a change. */
	void apply(final Object change) {
		if (change instanceof EXDsetExternalPath) {
			EXDsetExternalPath c = (EXDsetExternalPath) change;
			Map<String, String> values = c.nOperation == EXDsetExternalPath.DISCONNECT ? Map.of("NStatus", "1")
					: c.nOperation == EXDsetExternalPath.CHECK ? Map.of("NStatus", "0")
					: Map.of("NQDepth", String.valueOf(c.nQDepth), "NIoTov", String.valueOf(c.nIoTov),
							"NPathWatch", String.valueOf(c.nPathWatch));
			state.set("ExternalPaths", Map.of("ByExtWWN", HexFormat.of().formatHex(c.bExtWWN)), values, ArrayState.AREA_BASIC);
		} else {
			ODGDsetLdevGuard c = (ODGDsetLdevGuard) change;
			Map<String, String> ldev = Map.of("SLDKC", String.valueOf(c.nLDKC), "SCU", String.valueOf(c.nCU),
					"SLDEV", String.valueOf(c.nLDEV));
			if ((c.nOperation & ODGDsetLdevGuard.GUARD_STATUS) != 0) {
				state.set("LdevGuards", ldev, Map.of("ByGuard", String.valueOf(c.byGuard & 0xff)), AREA_GUARD);
			}
			if ((c.nOperation & ODGDsetLdevGuard.VTOC_AREA) != 0) {
				state.set("LdevGuards", ldev, Map.of("NVtocEndCC", String.valueOf(c.nVtocEndCC),
						"NVtocEndHH", String.valueOf(c.nVtocEndHH)), AREA_GUARD);
			}
		}
	}

	/** The guard status, VTOC area and emulation type of an LDEV (list "LdevGuards"), or its numbers alone. */
	private Map<String, String> guard(final Map<String, String> ldev) {
		for (Map<String, String> r : state.list("LdevGuards")) {
			if (r.get("SLDKC").equals(ldev.get("SLDKC")) && r.get("SCU").equals(ldev.get("SCU"))
					&& r.get("SLDEV").equals(ldev.get("SLDEV"))) {
				return r;
			}
		}
		return ldev;
	}

	/**
	 * The emulation type of an LDEV: that of its entry in "LdevGuards", else the name of its number
	 * in the array's table "ChangeTable.EmulationID", "UNKNOWN" when the table has none.
	 */
	private String emulation(final Map<String, String> ldev) {
		String guarded = guard(ldev).get("StrEmulationType");
		if (guarded != null) {
			return guarded;
		}
		for (Map<String, String> r : state.list("ChangeTable.EmulationID")) {
			if (r.get("NMibData").equals(ldev.get("IEmulationType"))) {
				return r.get("StrChangeData1");
			}
		}
		return "UNKNOWN";
	}

	private String portName(final String port) {
		for (Map<String, String> r : state.list("Ports")) {
			if (r.get("SPort").equals(port)) {
				return r.get("StrPortDisplayName");
			}
		}
		return null;
	}

	private static int num(final Map<String, String> record, final String key) {
		return Long.decode(record.getOrDefault(key, "0")).intValue();
	}

	private static byte[] bytes(final String hex) {
		return hex == null ? NO_NAME.clone() : HexFormat.of().parseHex(hex);
	}

	private static <T> T out(final T out, final String field, final Object value) throws Exception {
		Field f = out.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(out, value);
		return out;
	}
}
