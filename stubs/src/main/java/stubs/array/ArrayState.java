package stubs.array;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the storage array itself: the one state of the array, in one process, that both
 * array stand-ins work on, the JNI stand-in ({@link NativeMainFunctions}) and the management
 * server stand-in ({@code lanvivan.serverux.standin}). It is loaded from a small JSON data file,
 * the file named by the system property {@value #KEY_DATA}, else the bundled
 * stubs/array/array.json: the array's model and serial number, its status, its users, drive
 * boxes, parity groups, LDEVs, iSCSI ports and targets, the management server's pools, ports,
 * host groups, LU paths, WWNs, pairs, MP blades, subsystem version, DKC/DKU status and SSIDs
 * (values under the data types' property names, bytes as hexadecimal text), the resource groups
 * (LDEVs, parity groups, ports and host groups name theirs as "RsgId", by default 0), an LDEV's
 * volume flag ("ByVolumeFlag", by default 3: an open-system volume), and the
 * configuration versions by area id ("Versions": 0x06010001 basic (LDEV, PG, port, LU path),
 * 0x06010003 pool, 0x06010005 local copy). Locks and audit log handles live in memory; finished
 * audit log entries are appended to the file named by {@value #KEY_AUDITLOG} (default
 * log/auditlog.log).
 */
public final class ArrayState {

    /** System property: the array's data file. */
    public static final String KEY_DATA = "stubs.array.data";
    /** System property: the array's audit log file. */
    public static final String KEY_AUDITLOG = "stubs.array.auditlog";

    /** Configuration area of LDEVs, parity groups, ports, host groups, LU paths and WWNs. */
    public static final int AREA_BASIC = 0x06010001;

    /**
     * The management server's property names of values that the array's functions keep under
     * names of their own, by list: each name with the JSON pointer of its value in an element.
     */
    private static final Map<String, Map<String, String>> ALIASES = Map.of(
            "Ldevs", Map.of("SLDKC", "/Id/0", "SCU", "/Id/1", "SLDEV", "/Id/2", "IFB4", "/ParityGroupId/0",
                "IPG", "/ParityGroupId/1", "LLDEVLBASize", "/Capacity", "SPoolId", "/SPoolID",
                "IEmulationType", "/EmulationType"),
            "ParityGroups", Map.of("IFB4", "/Id/0", "IPG", "/Id/1", "IRaidLevel", "/RaidLevel"),
            "HostGroups", Map.of("SHostGroupId", "/SHostgroupID"),
            "Ports", Map.of("BPortSecuritySwitch", "/BySwitchOnOff"),
            "Pdevs", Map.of("ICDEV", "/Id/0", "IRDEV", "/Id/1"));

    /** The lists of resources that belong to a resource group ("RsgId"), by default group 0. */
    private static final List<String> RESOURCES = List.of("Ldevs", "ParityGroups", "Ports", "HostGroups");

    private static ArrayState instance;

    private final ObjectNode data;
    private Long systemLock;
    private final Map<Long, BitSet> resourceLocks = new HashMap<Long, BitSet>();
    private long nextLockId = 1;
    private final Map<Long, StringBuilder> auditLogs = new HashMap<Long, StringBuilder>();
    private long nextAuditLogHandle = 1;
    /** The versions of the parts of the array, by part: each with the content it was last given. */
    private final Map<String, Object[]> partVersions = new HashMap<String, Object[]>();

    private ArrayState(ObjectNode data) {
        this.data = data;
    }

    /**
     * @return the array, loaded on first use
     */
    public static synchronized ArrayState get() {
        if (instance == null) {
            ObjectMapper mapper = new ObjectMapper();
            String file = System.getProperty(KEY_DATA);
            try (InputStream in = file != null ? new FileInputStream(file)
                    : ArrayState.class.getResourceAsStream("array.json")) {
                instance = new ArrayState((ObjectNode) mapper.readTree(in));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the array's data file", e);
            }
        }
        return instance;
    }

    private static void result(SanObject target, int code, int... messageId) throws SanDataException {
        SanObject errorInfo = target.newObj("ErrorInfo");
        errorInfo.putInt("ErrorCode", code);
        errorInfo.putIntArray("MessageId", messageId.length == 0 ? new int[] {0, 0} : messageId);
    }

    synchronized void authenticate(SanRequest request, SanResponse response) throws SanDataException {
        for (JsonNode user : data.withArray("Users")) {
            if (user.path("UserName").asText().equals(request.getString("UserName"))
                    && user.path("Password").asText().equals(request.getString("Password"))) {
                result(response, 0);
                SanDataUtility.readValueFromJSON(user.get("AccountInfo"), response.newObj("AccountInfo"));
                return;
            }
        }
        result(response, 3000, 20020, 107095);
    }

    synchronized void lockSystem(SanRequest request, SanResponse response) throws SanDataException {
        Long id = (Long) request.getMember("ResourcelockId");
        boolean others = resourceLocks.keySet().stream().anyMatch(k -> !k.equals(id));
        if ((systemLock != null && !systemLock.equals(id)) || others) {
            result(response, 3000, 2, 8006);
            return;
        }
        systemLock = id != null ? id : nextLockId++;
        result(response, 0);
        response.putLong("ResourcelockId", systemLock);
    }

    synchronized void unlockSystem(SanRequest request, SanResponse response, boolean forcibly) throws SanDataException {
        Long id = (Long) request.getMember("ResourcelockId");
        if (!forcibly && (systemLock == null || !systemLock.equals(id))) {
            result(response, 3000, 2, 8005);
            return;
        }
        systemLock = null;
        result(response, 0);
        if (!forcibly) {
            response.putBoolean("LockStatus", resourceLocks.containsKey(id));
        }
    }

    synchronized void lockResource(SanRequest request, SanResponse response) throws SanDataException {
        Long id = (Long) request.getMember("ResourcelockId");
        BitSet groups = request.getBitSet("ResourceGroupBitmap");
        boolean taken = resourceLocks.entrySet().stream().anyMatch(e -> !e.getKey().equals(id) && e.getValue().intersects(groups));
        if ((systemLock != null && !systemLock.equals(id)) || taken) {
            result(response, 3000, 2, 8006);
            return;
        }
        long lockId = id != null ? id : nextLockId++;
        resourceLocks.computeIfAbsent(lockId, k -> new BitSet()).or(groups);
        result(response, 0);
        response.putLong("ResourcelockId", lockId);
    }

    synchronized void unlockResource(SanRequest request, SanResponse response, boolean forcibly) throws SanDataException {
        Long id = (Long) request.getMember("ResourcelockId");
        BitSet groups = request.getBitSet("ResourceGroupBitmap");
        if (!forcibly && !resourceLocks.containsKey(id)) {
            result(response, 3000, 2, 8005);
            return;
        }
        for (Iterator<BitSet> it = resourceLocks.values().iterator(); it.hasNext();) {
            BitSet held = it.next();
            if (forcibly || held == resourceLocks.get(id)) {
                held.andNot(groups);
            }
            if (held.isEmpty()) {
                it.remove();
            }
        }
        result(response, 0);
        response.putBitSet("ResourceGroupBitmap", (BitSet) resourceLocks.getOrDefault(id, new BitSet()).clone());
    }

    synchronized void unlockAll(SanResponse response) throws SanDataException {
        systemLock = null;
        resourceLocks.clear();
        result(response, 0);
    }

    synchronized void createAuditLogHandle(SanResponse response) throws SanDataException {
        long handle = nextAuditLogHandle++;
        auditLogs.put(handle, new StringBuilder());
        result(response, 0);
        response.putLong("AuditLogHandle", handle);
    }

    synchronized void setAuditLogDetail(SanRequest request, SanResponse response) throws SanDataException {
        StringBuilder detail = auditLogs.get(request.getLong("AuditLogHandle"));
        if (detail == null) {
            result(response, 3000, 2, 8010);
            return;
        }
        if (request.getBoolean("FirstFlg")) {
            detail.setLength(0);
        }
        detail.append(request.getString("Parameter"));
        result(response, 0);
    }

    synchronized void writeAuditLog(SanRequest request, SanResponse response) throws SanDataException, IOException {
        StringBuilder detail = auditLogs.get(request.getLong("AuditLogHandle"));
        if (detail == null) {
            result(response, 3000, 2, 8010);
            return;
        }
        File file = new File(System.getProperty(KEY_AUDITLOG, "log" + File.separator + "auditlog.log"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, true)) {
            out.write(String.format("%tF %<tT %s %s %s %s%n", new Date(), request.getString("FunctionName"),
                    request.getString("OperationName"), request.getString("Result"), detail));
        }
        result(response, 0);
    }

    synchronized void closeAuditLogHandle(SanRequest request, SanResponse response) throws SanDataException {
        auditLogs.remove(request.getLong("AuditLogHandle"));
        result(response, 0);
    }

    synchronized void readStatus(String name, SanResponse response) throws SanDataException {
        result(response, 0);
        response.putInt(name, data.path(name).asInt());
    }

    synchronized void readStorageManagementServer(SanRequest request, SanResponse response) throws SanDataException {
        if (!isThisArray(request)) {
            result(response, 3000, 2, 8001);
            return;
        }
        result(response, 0);
        response.putString("RmiControlObjBindName", SanRmiMultiDKCUtility.makeLookupPath(""));
    }

    private boolean isThisArray(SanObject request) throws SanDataException {
        return Integer.valueOf(data.path("Model").asInt()).equals(request.getMember("Model"))
                && Integer.valueOf(data.path("SerialNumber").asInt()).equals(request.getMember("SerialNumber"));
    }

    synchronized void readStorageInfo(SanResponse response) throws SanDataException {
        result(response, 0);
        response.putInt("Model", data.path("Model").asInt());
        response.putInt("SerialNumber", data.path("SerialNumber").asInt());
    }

    /** Answers the list stateKey of the array's data as the response's list responseKey. */
    synchronized void read(String stateKey, String responseKey, SanResponse response) throws SanDataException {
        result(response, 0);
        ObjectNode value = data.objectNode();
        ArrayNode list = data.withArray(stateKey).deepCopy();
        // A drive's capacity (LHDDCapa) is read from the management server; the key-value reads have none.
        list.findParents("LHDDCapa").forEach(drive -> ((ObjectNode) drive).remove("LHDDCapa"));
        value.set(responseKey, list);
        SanDataUtility.readValueFromJSON(value, response);
    }

    /**
     * Answers the iSCSI ports, each with its iSCSI targets (the port's id left out of them; a
     * target made without a host mode has the default, 0).
     */
    synchronized void readiScsiTargets(SanResponse response) throws SanDataException {
        result(response, 0);
        ObjectNode value = data.objectNode();
        ArrayNode ports = value.putArray("iScsiPorts");
        for (JsonNode port : data.withArray("iScsiPorts")) {
            ArrayNode targets = ports.addObject().put("Id", port.path("Id").asInt()).putArray("iScsiTargets");
            for (JsonNode target : data.withArray("iScsiTargets")) {
                if (target.path("PortId").asInt() == port.path("Id").asInt()) {
                    ObjectNode copy = targets.addObject().setAll((ObjectNode) target.deepCopy());
                    copy.remove("PortId");
                    copy.putIfAbsent("HostModeId", copy.numberNode(0));
                }
            }
        }
        SanDataUtility.readValueFromJSON(value, response);
    }

    synchronized void createLdevs(SanRequest request, SanResponse response) throws SanDataException {
        SanList results = response.newList("Ldevs");
        ArrayNode ldevs = data.withArray("Ldevs");
        for (SanObject ldev : request.getList("Ldevs")) {
            SanObject r = results.addObj();
            r.putIntArray("Id", ldev.getIntArray("Id"));
            if (find(data.withArray("ParityGroups"), ldev.getIntArray("ParityGroupId")) < 0) {
                result(r, 3000, 1, 6001);
            } else if (find(ldevs, ldev.getIntArray("Id")) >= 0) {
                result(r, 3000, 1, 6002);
            } else {
                ldevs.add(SanDataUtility.writeValueToJSON(ldev));
                raise(AREA_BASIC);
                result(r, 0);
            }
        }
        result(response, 0);
    }

    /** Deletes the request's LDEVs that no LU path reaches. */
    synchronized void deleteLdevs(SanRequest request, SanResponse response) throws SanDataException {
        SanList results = response.newList("Ldevs");
        ArrayNode ldevs = data.withArray("Ldevs");
        for (SanObject ldev : request.getList("Ldevs")) {
            SanObject r = results.addObj();
            int[] id = ldev.getIntArray("Id");
            r.putIntArray("Id", id);
            int index = find(ldevs, id);
            boolean used = false;
            for (JsonNode path : data.withArray("LuPaths")) {
                used |= path.path("SLDKC").asInt() == id[0] && path.path("SCU").asInt() == id[1] && path.path("SLDEV").asInt() == id[2];
            }
            if (index < 0) {
                result(r, 3000, 1, 6031);
            } else if (used) {
                result(r, 3000, 1, 6032);
            } else {
                ldevs.remove(index);
                raise(AREA_BASIC);
                result(r, 0);
            }
        }
        result(response, 0);
    }

    synchronized void createParityGroups(SanRequest request, SanResponse response) throws SanDataException {
        SanList results = response.newList("ParityGroups");
        ArrayNode groups = data.withArray("ParityGroups");
        for (SanObject pg : request.getList("ParityGroups")) {
            SanObject r = results.addObj();
            r.putIntArray("Id", pg.getIntArray("Id"));
            if (find(groups, pg.getIntArray("Id")) >= 0) {
                result(r, 3000, 1, 6011);
                continue;
            }
            boolean usable = true;
            for (SanObject drive : pg.getList("Drives")) {
                usable &= isFreeDrive(drive.getIntArray("Id"));
            }
            if (usable) {
                groups.add(SanDataUtility.writeValueToJSON(pg));
                raise(AREA_BASIC);
                result(r, 0);
            } else {
                result(r, 3000, 1, 6012);
            }
        }
        result(response, 0);
    }

    private boolean isFreeDrive(int[] id) {
        boolean exists = false;
        for (JsonNode box : data.withArray("DriveBoxes")) {
            exists |= find(box.path("Drives"), id) >= 0;
        }
        for (JsonNode pg : data.withArray("ParityGroups")) {
            exists &= find(pg.path("Drives"), id) < 0;
        }
        return exists;
    }

    synchronized void deleteParityGroups(SanRequest request, SanResponse response) throws SanDataException {
        SanList results = response.newList("ParityGroups");
        ArrayNode groups = data.withArray("ParityGroups");
        for (SanObject pg : request.getList("ParityGroups")) {
            SanObject r = results.addObj();
            int[] id = pg.getIntArray("Id");
            r.putIntArray("Id", id);
            int index = find(groups, id);
            boolean used = false;
            for (JsonNode ldev : data.withArray("Ldevs")) {
                used |= sameId(ldev.path("ParityGroupId"), id);
            }
            if (index < 0) {
                result(r, 3000, 1, 6021);
            } else if (used) {
                result(r, 3000, 1, 6022);
            } else {
                groups.remove(index);
                raise(AREA_BASIC);
                result(r, 0);
            }
        }
        result(response, 0);
    }

    /**
     * Creates or deletes the request's iSCSI targets, or with names, adds or removes their remote
     * iSCSI names: all of them, or none when one is refused.
     */
    synchronized void changeiScsiTargets(SanRequest request, SanResponse response, boolean create, boolean names) throws SanDataException {
        ArrayNode targets = data.withArray("iScsiTargets");
        for (int pass = 0; pass < 2; pass++) {
            for (SanObject port : request.getList("iScsiPorts")) {
                int portId = port.getInt("Id");
                for (SanObject target : port.getList("iScsiTargets")) {
                    int index = -1;
                    for (int i = 0; i < targets.size(); i++) {
                        if (targets.get(i).path("PortId").asInt() == portId && targets.get(i).path("Id").asInt() == target.getInt("Id")) {
                            index = i;
                        }
                    }
                    boolean refused = names ? index < 0 : create == (index >= 0) || (create && !hasPort(portId));
                    if (names && !refused) {
                        ArrayNode remote = ((ObjectNode) targets.get(index)).withArray("RemoteiScsiNames");
                        for (SanObject name : target.getList("RemoteiScsiNames")) {
                            int at = -1;
                            for (int i = 0; i < remote.size(); i++) {
                                at = remote.get(i).path("Name").asText().equals(name.getString("Name")) ? i : at;
                            }
                            refused |= create == (at >= 0);
                            if (pass == 1 && create) {
                                remote.addObject().put("Name", name.getString("Name"));
                            } else if (pass == 1) {
                                remote.remove(at);
                            }
                        }
                    } else if (pass == 1 && create) {
                        ObjectNode created = SanDataUtility.writeValueToJSON(target).put("PortId", portId);
                        created.putArray("RemoteiScsiNames");
                        targets.add(created);
                    } else if (pass == 1) {
                        targets.remove(index);
                    }
                    if (refused) {
                        result(response, 3000, 1, 6031);
                        return;
                    }
                }
            }
        }
        result(response, 0);
    }

    private boolean hasPort(int portId) {
        for (JsonNode port : data.withArray("iScsiPorts")) {
            if (port.path("Id").asInt() == portId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the elements of a list as the management server reads them.
     *
     * @param list the list, e.g. Ldevs (with their number of LU paths), Pools (with their number
     *        of volumes); "Pdevs" gives the drives of the drive boxes
     * @return each element's plain values by name, with the management server's names of its
     *         ids and sizes
     */
    public synchronized List<Map<String, String>> list(String list) {
        List<Map<String, String>> ret = new ArrayList<>();
        if (list.equals("Pdevs")) {
            // The drives of the drive boxes, each with the parity group that holds it.
            for (JsonNode box : data.withArray("DriveBoxes")) {
                for (JsonNode drive : box.path("Drives")) {
                    Map<String, String> record = record("Pdevs", drive);
                    for (JsonNode pg : data.withArray("ParityGroups")) {
                        if (find(pg.path("Drives"), new int[] {drive.at("/Id/0").asInt(), drive.at("/Id/1").asInt()}) >= 0) {
                            record.putAll(record("ParityGroups", pg));
                        }
                    }
                    ret.add(record);
                }
            }
            return ret;
        }
        data.withArray(list).forEach(element -> ret.add(record(list, element)));
        if (list.equals("Ldevs")) {
            // An LDEV's number of LU paths is that of the LU paths to it; its size in KB is half its
            // capacity in blocks of 512 bytes.
            List<Map<String, String>> paths = list("LuPaths");
            for (Map<String, String> ldev : ret) {
                if (ldev.containsKey("LLDEVLBASize")) {
                    ldev.put("LLDEVSize", String.valueOf(Long.parseLong(ldev.get("LLDEVLBASize")) / 2));
                }
                ldev.put("ILUPathNumber", String.valueOf(paths.stream().filter(path -> ldev.get("SLDKC").equals(path.get("SLDKC"))
                        && ldev.get("SCU").equals(path.get("SCU")) && ldev.get("SLDEV").equals(path.get("SLDEV"))).count()));
            }
        } else if (list.equals("ParityGroups")) {
            // A parity group's size, in blocks of 512 bytes, is that of its drives.
            for (int i = 0; i < ret.size(); i++) {
                long bytes = 0;
                for (JsonNode drive : data.withArray("ParityGroups").get(i).path("Drives")) {
                    for (JsonNode box : data.withArray("DriveBoxes")) {
                        int index = find(box.path("Drives"), new int[] {drive.at("/Id/0").asInt(), drive.at("/Id/1").asInt()});
                        bytes += index < 0 ? 0 : box.path("Drives").get(index).path("LHDDCapa").asLong() * 1000000;
                    }
                }
                ret.get(i).put("LPGLBASize", String.valueOf(bytes / 512));
            }
        } else if (list.equals("Pools")) {
            // A pool's number of volumes is that of the LDEVs in it.
            List<Map<String, String>> ldevs = list("Ldevs");
            for (Map<String, String> pool : ret) {
                pool.put("IPoolVolNum", String.valueOf(ldevs.stream().filter(ldev -> pool.get("SPoolId").equals(ldev.get("SPoolId"))).count()));
            }
        }
        return ret;
    }

    private static Map<String, String> record(String list, JsonNode element) {
        Map<String, String> record = new LinkedHashMap<>();
        element.properties().stream().filter(e -> e.getValue().isValueNode())
                .forEach(e -> record.put(e.getKey(), e.getValue().asText()));
        ALIASES.getOrDefault(list, Map.of()).forEach((name, pointer) -> {
            if (!element.at(pointer).isMissingNode()) {
                record.put(name, element.at(pointer).asText());
            }
        });
        if (RESOURCES.contains(list)) {
            record.putIfAbsent("RsgId", "0");
        }
        if (list.equals("Ldevs")) {
            record.putIfAbsent("ByVolumeFlag", "3");
        }
        return record;
    }

    /**
     * Adds an element to a list and raises the version of its area.
     *
     * @param list the list
     * @param record the element's values
     * @param area the configuration area it belongs to
     */
    public synchronized void add(String list, Map<String, String> record, int area) {
        ObjectNode element = data.withArray(list).addObject();
        record.forEach(element::put);
        raise(area);
    }

    /**
     * Removes the elements of a list that hold all the given values and raises the version of
     * their area.
     *
     * @param list the list
     * @param match the values
     * @param area the configuration area they belong to
     */
    public synchronized void remove(String list, Map<String, String> match, int area) {
        ArrayNode elements = data.withArray(list);
        int before = elements.size();
        elements.removeIf(element -> record(list, element).entrySet().containsAll(match.entrySet()));
        if (elements.size() != before) {
            raise(area);
        }
    }

    /**
     * Sets values of the elements of a list that hold all the given values and raises the version
     * of their area.
     *
     * @param list the list
     * @param match the values
     * @param values the values to set
     * @param area the configuration area they belong to
     */
    public synchronized void set(String list, Map<String, String> match, Map<String, String> values, int area) {
        boolean changed = false;
        for (JsonNode element : data.withArray(list)) {
            if (record(list, element).entrySet().containsAll(match.entrySet())) {
                values.forEach(((ObjectNode) element)::put);
                changed = true;
            }
        }
        if (changed) {
            raise(area);
        }
    }

    /**
     * @return the configuration versions by area id
     */
    public synchronized Map<Integer, Integer> versions() {
        Map<Integer, Integer> ret = new HashMap<>();
        data.withObjectProperty("Versions").properties().forEach(e -> ret.put(Integer.decode(e.getKey()), e.getValue().asInt()));
        return ret;
    }

    /**
     * Returns the version of a part of the array (e.g. the LDEVs of a CU, the LU paths of a port):
     * 1 when first asked for, raised each time its content differs from the content last given.
     *
     * @param part the part's name
     * @param content the part's content now
     * @return its version
     */
    public synchronized int version(String part, Object content) {
        Object[] seen = partVersions.computeIfAbsent(part, k -> new Object[] {0, null});
        if (!content.equals(seen[1])) {
            seen[0] = (Integer) seen[0] + 1;
            seen[1] = content;
        }
        return (Integer) seen[0];
    }

    private void raise(int area) {
        String key = String.format("0x%08x", area);
        ObjectNode versions = data.withObjectProperty("Versions");
        versions.put(key, versions.path(key).asInt() + 1);
    }

    /** @return the index of the element whose "Id" is id, or -1 */
    private static int find(JsonNode list, int[] id) {
        for (int i = 0; i < list.size(); i++) {
            if (sameId(list.get(i).path("Id"), id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameId(JsonNode node, int[] id) {
        if (id == null || node.size() != id.length) {
            return false;
        }
        for (int i = 0; i < id.length; i++) {
            if (node.get(i).asInt() != id[i]) {
                return false;
            }
        }
        return true;
    }
}
