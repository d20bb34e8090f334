/*
 * Base table model of the basic information: it keeps the data supplier and a private copy of the
 * rows selected in its table.
 */
package lanvivan.client.baseinfo.com;

import lanvivan.client.com.RJcTableModel;

/**
 * Table model of the basic information: it is filled between {@link #beginSetting()} and
 * {@link #completeSetting()}, and knows the rows selected in its table.
 */
public abstract class RJBaseInfoTableModel extends RJcTableModel {

	/** The data supplier. */
	protected final RJBaseInfoDataSupplier supplier;

	/** The rows selected in the table. */
	private int[] selectedRows = new int[0];

	/**
	 * Creates the model.
	 *
	 * @param supplier the data supplier
	 */
	public RJBaseInfoTableModel(RJBaseInfoDataSupplier supplier) {
		this.supplier = supplier;
	}

	/**
	 * Begins filling the model: its rows are removed.
	 */
	public void beginSetting() {
		// Callers fill the model between this and completeSetting, so every fill rebuilds the
		// whole list.
		removeAll();
	}

	/**
	 * Ends filling the model: its table shows the rows.
	 */
	public void completeSetting() {
		// One full data-changed event after the fill tells the table to reread every row.
		fireTableDataChanged();
	}

	/**
	 * Returns the rows selected in the table.
	 *
	 * @return their indexes
	 */
	public int[] getSelectedRows() {
		// Arrays are copied both in and out, so no caller can change the stored selection through
		// a shared array; the empty default means no selection before the first event.
		return selectedRows.clone();
	}

	/**
	 * Takes the rows selected in the table.
	 *
	 * @param rows their indexes
	 */
	public void setSelectedRows(int[] rows) {
		// A null array throws a NullPointerException here.
		selectedRows = rows.clone();
	}
}
