/*
 * Defines a two-column RJcTableModel with NAME as its search key and feeds it three entries, where
 * the third entry reuses the name a.
 */
package lanvivan.client.com;

import static org.junit.Assert.assertEquals;

import lanvivan.client.com.abs.RJaDataModelEntry;

import org.junit.Test;

/**
 * A row whose search key value is in the table already is filled again, not added; a missing
 * value reads as the column's default.
 */
public class RJcTableModelTest {

	@Test
	public void rowOfAKnownSearchKeyIsFilledAgain() {
		RJcTableModel model = new RJcTableModel() {
			protected void defineTable() {
				addColumnInfo("NAME", "Name", 100, "", false, 0);
				columnNames.setSearchKey("NAME");
				addColumnInfo("SIZE", "Size", 100, Integer.valueOf(0), false, 0);
			}

			public void addRow(RJcElement element) {
			}
		};
		for (Object[] row : new Object[][] {{"a", 1}, {"b", null}, {"a", 3}}) {
			RJaDataModelEntry entry = model.newEntry();
			entry.put("NAME", row[0]);
			// availEntry returns the row that already holds this NAME, if there is one. So the
			// third entry, a with 3, overwrites row 0's size instead of adding a row, and b's null
			// size reads back as the column default 0.
			model.availEntry(entry).put("SIZE", row[1]);
		}
		assertEquals(2, model.getRowCount());
		assertEquals(3, model.getValueAt(0, 1));
		assertEquals(0, model.getValueAt(1, "SIZE"));
	}
}
