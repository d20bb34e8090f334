/*
 * Table model whose columns come from TableColumnInfo objects. defineTable registers one column
 * per info, keyed by its index as a string. addRow stores each element together with the cell
 * value each column derives from it. addRow and getColumnClass need defineTable to have run first,
 * since they read the stored columns.
 */
package lanvivan.client.exdevice.com;

import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcTableModel;
import lanvivan.client.com.abs.RJaDataModelEntry;

/**
 * A table of elements, one row an element, whose columns are {@link TableColumnInfo}s.
 */
public abstract class AbstractTableDataModel extends RJcTableModel {

	/** Key of a row's element. */
	private static final Object ELEMENT = new Object();

	/** The columns, set while the super class defines the table. */
	private TableColumnInfo[] columnInfos;

	/**
	 * Returns the columns in their order on screen.
	 *
	 * @return the columns
	 */
	public abstract TableColumnInfo[] getColumnInfos();

	/** Defines the columns of {@link #getColumnInfos()}. */
	protected void defineTable() {
		columnInfos = getColumnInfos();
		for (int i = 0; i < columnInfos.length; i++) {
			TableColumnInfo info = columnInfos[i];
			// Column i is keyed "i", so the first column is "0"; addRow uses the same keys to put
			// its cells.
			addColumnInfo(String.valueOf(i), info.getColumnGuidance().getText(), info.getColumnWidth(), null, false,
					info.getColumnAlignment());
		}
	}

	/**
	 * Adds an element's row, its cells read from the columns.
	 *
	 * @param element the element
	 */
	public void addRow(RJcElement element) {
		RJaDataModelEntry entry = newEntry();
		// The row keeps its element under a private object key that no column's string key can
		// equal, so getElementAt can get the element back without it showing as a cell.
		entry.put(ELEMENT, element);
		for (int i = 0; i < columnInfos.length; i++) {
			entry.put(String.valueOf(i), columnInfos[i].getCellData(element));
		}
		availEntry(entry);
	}

	/**
	 * Returns the element of a row.
	 *
	 * @param row the row
	 * @return the element
	 */
	public RJcElement getElementAt(int row) {
		return (RJcElement) getRow(row).get(ELEMENT);
	}

	/** {@inheritDoc} */
	public Class getColumnClass(int column) {
		return columnInfos[column].getColumnClass();
	}
}
