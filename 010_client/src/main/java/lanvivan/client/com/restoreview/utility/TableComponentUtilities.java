/*
 * Builds a detached snapshot of a JTable to compare against later. The model's cells go into a new
 * DefaultTableModel, and the view columns are rebuilt by hand so that the copy keeps the
 * original's column order and widths.
 */
package lanvivan.client.com.restoreview.utility;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Helpers of the table view restorers.
 */
public final class TableComponentUtilities {

	private TableComponentUtilities() {
	}

	/**
	 * Copies a table as it is now: its model's values and its columns in their view order, with
	 * their model indexes, identifiers, titles and widths. Later changes of the table do not reach
	 * the copy.
	 *
	 * @param table the table
	 * @return the copy, with no row selected
	 */
	public static JTable createCopyTable(JTable table) {
		TableModel model = table.getModel();
		// Cells are copied by reference, so the copy shares the value objects with the source; an
		// empty model gives a copy with no rows.
		Object[][] values = new Object[model.getRowCount()][model.getColumnCount()];
		Object[] names = new Object[model.getColumnCount()];
		for (int column = 0; column < names.length; column++) {
			names[column] = model.getColumnName(column);
			for (int row = 0; row < values.length; row++) {
				values[row][column] = model.getValueAt(row, column);
			}
		}
		JTable copy = new JTable(new DefaultTableModel(values, names));
		// Without this the model could rebuild the columns in model order, losing the copied order
		// and widths.
		copy.setAutoCreateColumnsFromModel(false);
		TableColumnModel columns = copy.getColumnModel();
		// Removes the columns the constructor created in model order before the source's
		// view-ordered ones are added.
		while (columns.getColumnCount() > 0) {
			columns.removeColumn(columns.getColumn(0));
		}
		TableColumnModel source = table.getColumnModel();
		for (int i = 0; i < source.getColumnCount(); i++) {
			TableColumn column = source.getColumn(i);
			// Keeping the model index lets a moved column, such as view column 0 showing model
			// column 2, still read the right cells.
			TableColumn copied = new TableColumn(column.getModelIndex(), column.getWidth());
			copied.setIdentifier(column.getIdentifier());
			copied.setHeaderValue(column.getHeaderValue());
			copied.setPreferredWidth(column.getPreferredWidth());
			columns.addColumn(copied);
		}
		copy.setSelectionMode(table.getSelectionModel().getSelectionMode());
		return copy;
	}
}
