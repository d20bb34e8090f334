/*
 * A table column that shows a preset element's path group name and leaves rows of other element
 * types empty.
 */
package lanvivan.client.exdevice.luoperation;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.Guidance;

/**
 * The column of an external volume operation's path group.
 */
public class PathGroupNameColumnInfo extends AbstractTableColumnInfo {

	/** {@inheritDoc} */
	public Object getCellData(RJcElement element) {
		// Gives null, an empty cell, for rows that are not VolumeOperationPresetDataElement.
		return element instanceof VolumeOperationPresetDataElement
				? ((VolumeOperationPresetDataElement) element).getPathGroupName() : null;
	}

	/** {@inheritDoc} */
	public Guidance getColumnGuidance() {
		return new Guidance("ExDevice/PathGroup");
	}

	/** {@inheritDoc} */
	public int getColumnWidth() {
		return 100;
	}
}
