package lanvivan.serverux.standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the storage array itself: its configuration held in memory, one state for the
 * whole process, so that every stand-in reaching the array sees the same array. Loaded from a
 * data file (system property lanvivan.standin.array, else the resource standin-array.txt), whose
 * lines are "KIND Name=value ..." records (LDEV, PG, POOL, PORT, HOSTGROUP, LUPATH, WWN, PAIR,
 * with the data types' property names) and "VERSION area=value" configuration versions.
 */
public final class ArrayState {

	/** The one state of this process. */
	private static ArrayState state;

	/** Records by kind. */
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();

	/** Configuration versions by area id. */
	private final Map<Integer, Integer> versions = new HashMap<>();

	/**
	 * Returns the array of this process, loading it on first use.
	 *
	 * @return the array
	 * @throws IOException when the data file cannot be read
	 */
	public static synchronized ArrayState get() throws IOException {
		if (state == null) {
			String file = System.getProperty("lanvivan.standin.array");
			try (InputStream in = file != null ? new FileInputStream(file)
					: ArrayState.class.getResourceAsStream("/standin-array.txt")) {
				state = new ArrayState(in);
			}
		}
		return state;
	}

	private ArrayState(final InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			Map<String, String> record = new LinkedHashMap<>();
			for (int i = 1; i < words.length; i++) {
				String[] pair = words[i].split("=", 2);
				record.put(pair[0], pair[1]);
			}
			if (words[0].equals("VERSION")) {
				record.forEach((area, ver) -> versions.put(Integer.decode(area), Integer.decode(ver)));
			} else {
				records.computeIfAbsent(words[0], k -> new ArrayList<>()).add(record);
			}
		}
	}

	/**
	 * Returns a copy of the records of a kind.
	 *
	 * @param kind the kind, e.g. LDEV
	 * @return its records
	 */
	public synchronized List<Map<String, String>> list(final String kind) {
		List<Map<String, String>> ret = new ArrayList<>();
		records.getOrDefault(kind, new ArrayList<>()).forEach(r -> ret.add(new LinkedHashMap<>(r)));
		return ret;
	}

	/**
	 * Adds a record and raises the version of its area.
	 *
	 * @param kind the kind
	 * @param record the record
	 * @param area the configuration area it belongs to
	 */
	public synchronized void add(final String kind, final Map<String, String> record, final int area) {
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(record));
		versions.merge(area, 1, Integer::sum);
	}

	/**
	 * Removes the records that hold all the given values and raises the version of their area.
	 *
	 * @param kind the kind
	 * @param match the values
	 * @param area the configuration area they belong to
	 * @return the number removed
	 */
	public synchronized int remove(final String kind, final Map<String, String> match, final int area) {
		List<Map<String, String>> list = records.getOrDefault(kind, new ArrayList<>());
		int before = list.size();
		list.removeIf(r -> r.entrySet().containsAll(match.entrySet()));
		if (list.size() != before) {
			versions.merge(area, 1, Integer::sum);
		}
		return before - list.size();
	}

	/**
	 * Returns the configuration version of an area.
	 *
	 * @param area the area id
	 * @return its version
	 */
	public synchronized int version(final int area) {
		return versions.getOrDefault(area, 0);
	}

	/**
	 * Returns all configuration versions.
	 *
	 * @return versions by area id
	 */
	public synchronized Map<Integer, Integer> versions() {
		return new HashMap<>(versions);
	}
}
