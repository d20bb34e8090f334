/*
 * Static helpers for the screen tests. find walks a component tree depth first, and rows flattens
 * a JTable into strings that tests compare with expected lists.
 */
package lanvivan.client.baseinfo;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/**
 * Finds the components of a screen and reads its tables, as a user sees them.
 */
final class BaseInfoScreens {

	private BaseInfoScreens() {
	}

	/** Returns the shown components of a type in a container, in the order they are laid out. */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			// A hidden component is skipped together with everything inside it, so components on a
			// hidden panel are never returned.
			if (!c.isVisible()) {
				continue;
			}
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** Returns a table's rows, each its cells' texts joined by " | ". */
	static List<String> rows(JTable table) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++) {
			StringBuilder row = new StringBuilder();
			for (int c = 0; c < table.getColumnCount(); c++) {
				// Cells are read through the table's getValueAt, so they come in view order and
				// are printed with String.valueOf. A null cell therefore shows as "null".
				row.append(c == 0 ? "" : " | ").append(table.getValueAt(r, c));
			}
			rows.add(row.toString());
		}
		return rows;
	}
}
