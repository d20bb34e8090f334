/*
 * Holds one JTable set by setAnalysisComponent() and rejects any other component. searchTableRow()
 * scans the model rows for one whose cells equal the given values, and findColumn() scans the
 * column model for an identifier. Until a table is set, both report nothing found, -1 or null.
 */
package lanvivan.client.com.restoreview;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Finds in a table the row whose cell values equal those given, and the column of an
 * identifier.
 */
public class DefaultTableComponentParser implements TableComponentParser {

	private JTable table;

	public synchronized void setAnalysisComponent(Component component) throws UnsupportedComponentException {
		if (!(component instanceof JTable)) {
			throw new UnsupportedComponentException("Any components other than 'javax.swing.JTable' are not supported.");
		}
		table = (JTable) component;
	}

	public Component getAnalysisComponent() {
		return table;
	}

	/**
	 * Returns the first row whose cells all equal the values.
	 *
	 * @param values the row's values by model column
	 * @return the row's view index, or -1
	 */
	public int searchTableRow(Object[] values) {
		if (table == null) {
			return -1;
		}
		TableModel model = table.getModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			if (matches(model, row, values)) {
				// Rows are matched in model order and the index is then converted for the view;
				// when a sorter filters that row out, the result is -1.
				return table.convertRowIndexToView(row);
			}
		}
		return -1;
	}

	private static boolean matches(TableModel model, int row, Object[] values) {
		// A values array whose length differs from the model's column count never matches; a null
		// cell equals only a null value.
		if (values.length != model.getColumnCount()) {
			return false;
		}
		for (int column = 0; column < values.length; column++) {
			Object value = model.getValueAt(row, column);
			if (value == null ? values[column] != null : !value.equals(values[column])) {
				return false;
			}
		}
		return true;
	}

	public TableColumn findColumn(Object identifier) {
		if (table == null || identifier == null) {
			return null;
		}
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			if (identifier.equals(column.getIdentifier())) {
				return column;
			}
		}
		return null;
	}
}
