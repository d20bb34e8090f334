/*
 * Makes one full pass over the table model when the table is set, so that later row lookups are
 * constant-time. setAnalysisComponent stores each row's view index under its key in a hash map,
 * and searchTableRow looks up the key of the given values there instead of scanning. The map
 * reflects the table at the moment it was set, so the component has to be set again after its
 * rows, sort or filter change.
 */
package lanvivan.client.com.restoreview.light;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import lanvivan.client.com.restoreview.DefaultTableComponentParser;
import lanvivan.client.com.restoreview.UnsupportedComponentException;

/**
 * A table parser for large tables: it keys each row of the analysed table once, when the table
 * is set, and finds a row by its key. A subclass chooses the key with
 * {@link #createRowMapKey(Object[])}.
 */
public class LightTableComponentParser extends DefaultTableComponentParser {

	/** The view index of each row by its key. */
	private final Map<String, Integer> rows = new HashMap<String, Integer>();

	public synchronized void setAnalysisComponent(Component component) throws UnsupportedComponentException {
		super.setAnalysisComponent(component);
		// Drops the keys of the previously analysed table so that its rows cannot be found in this
		// one.
		rows.clear();
		JTable table = (JTable) component;
		TableModel model = table.getModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object[] values = new Object[model.getColumnCount()];
			for (int column = 0; column < values.length; column++) {
				values[column] = model.getValueAt(row, column);
			}
			String key = createRowMapKey(values);
			// A null key leaves the row out, and with duplicate keys the first row in model order
			// keeps its place.
			if (key != null && !rows.containsKey(key)) {
				// Stores the view index, so a row hidden by a filter maps to -1, the same value
				// that a miss returns.
				rows.put(key, Integer.valueOf(table.convertRowIndexToView(row)));
			}
		}
	}

	/**
	 * Returns the row of the values' key; without a key, the first row whose cells all equal
	 * them.
	 *
	 * @param values the row's values by model column
	 * @return the row's view index, or -1
	 */
	public int searchTableRow(Object[] values) {
		String key = createRowMapKey(values);
		if (key == null) {
			return super.searchTableRow(values);
		}
		Integer row = rows.get(key);
		return row == null ? -1 : row.intValue();
	}

	/**
	 * Returns the key of a row: its values' texts, each followed by ", ".
	 *
	 * @param values the row's values by model column
	 * @return the key, or null for none
	 */
	protected String createRowMapKey(Object[] values) {
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			// append(Object) writes null cells as "null"; the values {"a", 3} give the key "a, 3,
			// ".
			key.append(values[i]).append(", ");
		}
		return key.toString();
	}
}
