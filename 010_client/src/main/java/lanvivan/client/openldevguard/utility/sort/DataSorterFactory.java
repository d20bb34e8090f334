/*
 * Makes a sorter that keeps the key and data pairs in put order and sorts a copy on request, using
 * compareMixture to rank keys of mixed kinds.
 */
package lanvivan.client.openldevguard.utility.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Makes data sorters.
 */
public final class DataSorterFactory {

	private DataSorterFactory() {
	}

	/**
	 * Returns a sorter of keys of mixed kinds: null first, then numbers by value, then the
	 * others by their text.
	 *
	 * @return the sorter
	 */
	public static DataSorter createMixtureDataSorter() {
		return new DataSorter() {
			// Each entry is a pair {key, data}, kept in put order.
			private final List<Object[]> entries = new ArrayList<Object[]>();

			public void put(Object key, Object data) {
				entries.add(new Object[] {key, data});
			}

			public List getSortedDataList() {
				// Sorts a copy, so put order is kept for later calls; List.sort is stable, so data
				// with equal keys stay in put order.
				List<Object[]> sorted = new ArrayList<Object[]>(entries);
				sorted.sort(Comparator.comparing(e -> e[0], DataSorterFactory::compareMixture));
				List<Object> ret = new ArrayList<Object>();
				for (Object[] e : sorted) {
					ret.add(e[1]);
				}
				return ret;
			}
		};
	}

	private static int compareMixture(Object a, Object b) {
		int rankA = a == null ? 0 : a instanceof Number ? 1 : 2;
		int rankB = b == null ? 0 : b instanceof Number ? 1 : 2;
		// Keys of different ranks compare by rank alone, and two null keys are equal.
		if (rankA != rankB || rankA == 0) {
			return rankA - rankB;
		}
		if (rankA == 1) {
			// Numbers of any type compare as doubles: Integer 10 sorts after Double 9.5.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		// Other keys compare by text, so "10" sorts before "9".
		return a.toString().compareTo(b.toString());
	}
}
