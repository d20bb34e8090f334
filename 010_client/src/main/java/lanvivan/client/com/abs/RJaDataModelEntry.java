/*
 * One table row as a HashMap from column key to value; keys match by equals() and hashCode(), and
 * get() gives null both for unset keys and for null values.
 */
package lanvivan.client.com.abs;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of a table model: its values by column key.
 */
public class RJaDataModelEntry {

	/** The values by column key. */
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	/**
	 * Sets the value of a column.
	 *
	 * @param key column key
	 * @param value the value
	 */
	public void put(Object key, Object value) {
		values.put(key, value);
	}

	/**
	 * Returns the value of a column.
	 *
	 * @param key column key
	 * @return the value, or null when not set
	 */
	public Object get(Object key) {
		return values.get(key);
	}
}
