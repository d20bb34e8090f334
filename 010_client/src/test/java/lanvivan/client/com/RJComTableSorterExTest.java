/*
 * Builds an RJComEETableModel of RJComCellDat cells whose sort attribute is their column index. It
 * sorts one column at a time with a new RJComTableSorterEx and reads the resulting order from the
 * model. Sorting the same column a second time in a row gives descending order, so the order of
 * the assertions matters.
 */
package lanvivan.client.com;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;

import org.junit.Test;

/**
 * RJComTableSorterEx sorts a table by each kind of column, ascending first, then descending.
 */
public class RJComTableSorterExTest {

	@Test
	public void sortsByEachKindOfColumn() {
		// columns: text (0), number (1), sort value (2), signed number (3)
		Object[][] rows = {{"b", "10", "x", "-5"}, {"C", "9.5", "y", "+3"}, {"a", "100", "z", "0"}};
		long[] sortValues = {2, 3, 1};
		RJComCellDat[][] cells = new RJComCellDat[3][4];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 4; c++) {
				cells[r][c] = new RJComCellDat(rows[r][c], 0);
				cells[r][c].setSortAttr(c);
				cells[r][c].setSortValue(sortValues[r]);
			}
		}
		RJComEETableModel model = new RJComEETableModel();
		model.setDataVector(cells, new Object[] {"text", "number", "value", "signed"});
		JTable table = new JTable(model);

		assertOrder(table, 0, "a", "b", "C");
		assertOrder(table, 0, "C", "b", "a");
		assertOrder(table, 1, "9.5", "10", "100");
		assertOrder(table, 1, "100", "10", "9.5");
		// The value column is ordered by the cells' sort values (1 for z, 2 for x, 3 for y), not
		// by their text.
		assertOrder(table, 2, "z", "x", "y");
		assertOrder(table, 2, "y", "x", "z");
		assertOrder(table, 3, "-5", "0", "+3");
	}

	private static void assertOrder(JTable table, int column, String... expected) {
		new RJComTableSorterEx(table, true).Sort(column);
		for (int r = 0; r < expected.length; r++) {
			assertEquals(expected[r], ((RJComCellDat) table.getModel().getValueAt(r, column)).getUserObject());
		}
	}
}
