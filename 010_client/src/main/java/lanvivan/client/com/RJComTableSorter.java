/*
 * Base of the sorters for tables backed by a DefaultTableModel: Sort chooses the direction, and
 * SortEx in the subclass reorders the rows. Because old_col and sort_mode are static, the toggle
 * is shared by every table, so sorting column 2 in one table and then column 2 in another sorts
 * the second table descending.
 */
package lanvivan.client.com;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Sorts the rows of a table of {@link RJComCellDat} cells. A sorter is made for each click; the
 * column and direction of the last sort are shared, so sorting a column again reverses it.
 */
public abstract class RJComTableSorter {

	/** Column of the last sort, -1 before any. */
	protected static int old_col = -1;

	/** Direction of the next sort of that column: 0 ascending, 1 descending. */
	protected static int sort_mode = 0;

	/** The table. */
	protected JTable tbl;

	/** Its model. */
	protected DefaultTableModel model;

	/** Its rows, each a Vector of cells. */
	protected Vector vect;

	/** The cells while sorting. */
	protected RJComCellDat[][] cd;

	/** The column names while sorting. */
	protected String[] hed;

	/** Renderer of the sorted columns. */
	protected RJComTblCRenderer cellr;

	/**
	 * Creates the sorter of a table whose model is a DefaultTableModel.
	 *
	 * @param tbl the table
	 */
	public RJComTableSorter(JTable tbl) {
		this.tbl = tbl;
		// Any model other than a DefaultTableModel throws a ClassCastException here.
		this.model = (DefaultTableModel) tbl.getModel();
		// getDataVector returns the model's own row vector, not a copy, so reordering it reorders
		// the model.
		this.vect = model.getDataVector();
	}

	/**
	 * Sorts by a column: ascending at the first sort of a column, then in turn.
	 *
	 * @param col model index of the column
	 */
	public void Sort(int col) {
		// A new column resets to ascending. Three clicks on column 1 sort ascending, descending
		// and ascending again, while column 1 and then column 3 both sort ascending.
		if (col != old_col) {
			sort_mode = 0;
			old_col = col;
		}
		SortEx(col, sort_mode);
		// The flip comes after the sort, so sort_mode always names the direction of the next sort
		// of old_col.
		sort_mode = sort_mode == 0 ? 1 : 0;
	}

	/**
	 * Sorts by a column in a direction.
	 *
	 * @param c model index of the column
	 * @param order 0 ascending, 1 descending
	 */
	public abstract void SortEx(int c, int order);
}
