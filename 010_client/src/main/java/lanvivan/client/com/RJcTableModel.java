/*
 * Table model whose columns are Object[] entries in ColumnNames and whose rows are
 * RJaDataModelEntry maps from column key to value. Subclasses declare columns in defineTable(). In
 * addRow() they build an entry, pass it to availEntry() and fill the row it returns, so a row with
 * a known search key value is updated in place. getValueAt() maps a column index to its key and
 * falls back to the column's default.
 */
package lanvivan.client.com;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lanvivan.client.com.abs.RJaDataModelEntry;

/**
 * Table model of rows of values by column key. A subclass defines its columns in
 * {@link #defineTable()}, which the constructor calls, and turns elements into rows in
 * {@link #addRow(RJcElement)}; a row whose search key value is already in the table is filled
 * again instead of added.
 */
public abstract class RJcTableModel extends AbstractTableModel {

	/** The columns. */
	protected final ColumnNames columnNames = new ColumnNames();

	/** The rows. */
	private final List<RJaDataModelEntry> rows = new ArrayList<RJaDataModelEntry>();

	/** Resize mode of the table that shows the model. */
	private int autoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;

	/**
	 * Creates the model and defines its columns.
	 */
	public RJcTableModel() {
		// Runs from the constructor before subclass fields are initialized, so an override may use
		// columnNames but not the subclass's own fields.
		defineTable();
	}

	/**
	 * Defines the columns with {@link #addColumnInfo}.
	 */
	protected void defineTable() {
	}

	/**
	 * Adds the row of an element.
	 *
	 * @param element the element
	 */
	public abstract void addRow(RJcElement element);

	/**
	 * Adds a column.
	 *
	 * @param key column key
	 * @param title title of its header
	 * @param width its width
	 * @param defaultValue value of a row that has none
	 * @param editable whether its cells can be edited
	 * @param alignment JLabel alignment of its cells
	 */
	protected void addColumnInfo(String key, String title, int width, Object defaultValue, boolean editable,
			int alignment) {
		// Array positions are fixed: 0 key, 1 title, 2 width, 3 default, 4 editable, 5 alignment.
		// getColumnName and isCellEditable read positions 1 and 4 by cast.
		columnNames.columns.add(new Object[] {key, title, Integer.valueOf(width), defaultValue,
				Boolean.valueOf(editable), Integer.valueOf(alignment)});
	}

	/**
	 * Sets the resize mode of the table that shows the model.
	 *
	 * @param mode a JTable AUTO_RESIZE_ mode
	 */
	public void setAutoResizeMode(int mode) {
		autoResizeMode = mode;
	}

	/**
	 * Returns the resize mode of the table that shows the model.
	 *
	 * @return a JTable AUTO_RESIZE_ mode
	 */
	public int getAutoResizeMode() {
		return autoResizeMode;
	}

	/**
	 * Creates an empty row, not yet in the table.
	 *
	 * @return the row
	 */
	protected RJaDataModelEntry newEntry() {
		return new RJaDataModelEntry();
	}

	/**
	 * Returns the row of the table with the probe's search key value, or adds the probe.
	 *
	 * @param probe a row with the search key's value
	 * @return the row to fill
	 */
	protected RJaDataModelEntry availEntry(RJaDataModelEntry probe) {
		// With no search key set, or when the probe has no value for it, no row matches and the
		// probe is always appended.
		Object value = columnNames.searchKey == null ? null : probe.get(columnNames.searchKey);
		for (RJaDataModelEntry row : rows) {
			if (value != null && value.equals(row.get(columnNames.searchKey))) {
				return row;
			}
		}
		// A matched row is returned as it is and the probe is dropped; only an append fires an
		// event, for the single new last index.
		rows.add(probe);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		return probe;
	}

	/**
	 * Returns a row.
	 *
	 * @param row its index
	 * @return the row
	 */
	public RJaDataModelEntry getRow(int row) {
		return rows.get(row);
	}

	/**
	 * Removes every row.
	 */
	public void removeAll() {
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * Returns the value of a cell, or the column's default value when the row has none.
	 *
	 * @param row row index
	 * @param column column key
	 * @return the value
	 */
	public Object getValueAt(int row, Object column) {
		Object value = rows.get(row).get(column);
		// A stored null and a missing value both take the column default; e.g. a row with no
		// "size" value reads the default declared for "size". The loop does not stop at a match,
		// so with duplicate keys the last column wins.
		if (value == null) {
			for (Object[] info : columnNames.columns) {
				if (info[0].equals(column)) {
					value = info[3];
				}
			}
		}
		return value;
	}

	public Object getValueAt(int row, int column) {
		// The column index is a model index into declaration order, and entry 0 of that column is
		// its key.
		return getValueAt(row, columnNames.columns.get(column)[0]);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.columns.size();
	}

	public String getColumnName(int column) {
		return (String) columnNames.columns.get(column)[1];
	}

	public boolean isCellEditable(int row, int column) {
		return ((Boolean) columnNames.columns.get(column)[4]).booleanValue();
	}

	/**
	 * The columns: key, title, width, default value, editable, alignment; and the search key.
	 */
	public static class ColumnNames {

		/** The columns. */
		final List<Object[]> columns = new ArrayList<Object[]>();

		/** Key of the column that tells rows apart. */
		Object searchKey;

		/**
		 * Sets the key of the column that tells rows apart.
		 *
		 * @param key the column key
		 */
		public void setSearchKey(Object key) {
			searchKey = key;
		}
	}
}
