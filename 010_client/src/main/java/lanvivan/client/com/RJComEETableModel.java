/*
 * DefaultTableModel whose cells are all read-only, so tables that use it show data but never open
 * an editor.
 */
package lanvivan.client.com;

import javax.swing.table.DefaultTableModel;

/**
 * Model of the display tables: its cells are shown, not edited.
 */
public class RJComEETableModel extends DefaultTableModel {

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
