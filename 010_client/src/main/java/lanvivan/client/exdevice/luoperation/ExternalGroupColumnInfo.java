/*
 * A table column for preset elements that shows each group's icon and name and sorts by the
 * group's sort object. Rows of other element types get an empty cell.
 */
package lanvivan.client.exdevice.luoperation;

import javax.swing.SwingConstants;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.CustomizableCellData;
import lanvivan.client.exdevice.com.Guidance;

/**
 * The column of an external volume operation's external group: its icon and name, sorted by
 * its index.
 */
public class ExternalGroupColumnInfo extends AbstractTableColumnInfo {

	/** {@inheritDoc} */
	public Object getCellData(RJcElement element) {
		// Stays null for any other element type, which leaves the cell empty.
		CustomizableCellData cellData = null;
		if (element instanceof VolumeOperationPresetDataElement) {
			VolumeOperationPresetDataElement group = (VolumeOperationPresetDataElement) element;
			cellData = new CustomizableCellData();
			cellData.setText(group.getName());
			cellData.setIcon(group.toGroupIcon());
			cellData.setSortableObject(group.getGroupSortObject());
		}
		return cellData;
	}

	/** {@inheritDoc} */
	public Guidance getColumnGuidance() {
		return new Guidance("ExDevice/ExternalGroup");
	}

	/** {@inheritDoc} */
	public int getColumnWidth() {
		return 120;
	}

	/** {@inheritDoc} */
	public int getColumnAlignment() {
		return SwingConstants.LEFT;
	}

	/** {@inheritDoc} */
	public Class getColumnClass() {
		// Declaring CustomizableCellData lets a table use a renderer registered for that class, as
		// PathTreePanel does.
		return CustomizableCellData.class;
	}
}
