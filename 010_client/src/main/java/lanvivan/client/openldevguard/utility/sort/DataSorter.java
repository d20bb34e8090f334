package lanvivan.client.openldevguard.utility.sort;

import java.util.List;

/**
 * Sorts data by keys.
 */
public interface DataSorter {

	/**
	 * Adds a datum with the key it sorts by.
	 *
	 * @param key the key
	 * @param data the datum
	 */
	void put(Object key, Object data);

	/**
	 * Returns the data in the order of their keys; data of equal keys keep the order they were
	 * put in.
	 *
	 * @return a new list of the data
	 */
	List getSortedDataList();
}
