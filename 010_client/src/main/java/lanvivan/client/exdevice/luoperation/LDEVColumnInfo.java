/*
 * A table column that shows a preset element's LDEV summary text and leaves rows of other element
 * types empty.
 */
package lanvivan.client.exdevice.luoperation;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.com.AbstractTableColumnInfo;
import lanvivan.client.exdevice.com.Guidance;

/**
 * The column of an external volume operation's LDEVs.
 */
public class LDEVColumnInfo extends AbstractTableColumnInfo {

	/** {@inheritDoc} */
	public Object getCellData(RJcElement element) {
		// Gives null, an empty cell, for rows that are not VolumeOperationPresetDataElement.
		return element instanceof VolumeOperationPresetDataElement
				? ((VolumeOperationPresetDataElement) element).getLDEVSummary() : null;
	}

	/** {@inheritDoc} */
	public Guidance getColumnGuidance() {
		return new Guidance("ExDevice/LDEV");
	}

	/** {@inheritDoc} */
	public int getColumnWidth() {
		return 160;
	}
}
