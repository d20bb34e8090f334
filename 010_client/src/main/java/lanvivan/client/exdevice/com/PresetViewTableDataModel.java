/*
 * Table model for prepared operations. Subclasses map each PresetData to a row element or reject
 * it with null, and the shared ERROR_CODE column shows the code the operation ended with.
 */
package lanvivan.client.exdevice.com;

import lanvivan.client.com.RJcElement;
import lanvivan.client.exdevice.data.PresetData;

/**
 * A table of prepared (preset) operations, one row an operation's element.
 */
public abstract class PresetViewTableDataModel extends AbstractTableDataModel {

	/** The column of the error code an operation ended with. */
	protected static final TableColumnInfo ERROR_CODE = new AbstractTableColumnInfo() {
		public Object getCellData(RJcElement element) {
			String text = null;
			if (element instanceof PresetDataElement) {
				int code = ((PresetDataElement) element).getPresetData().getErrorCode();
				// A zero code shows an empty cell, and any other code goes through
				// RJcElement.toHexString with 4. Elements that are not PresetDataElements get a
				// null cell.
				text = code == 0 ? "" : RJcElement.toHexString(code, 4);
			}
			return text;
		}

		public Guidance getColumnGuidance() {
			return new Guidance("ExDevice/ErrorCode");
		}

		public int getColumnWidth() {
			return 80;
		}
	};

	/**
	 * Returns the element of an operation.
	 *
	 * @param data the operation
	 * @return its element, null when the table shows no such operation
	 */
	public abstract PresetDataElement convertToElement(PresetData data);

	/**
	 * Adds the row of an operation that the table shows.
	 *
	 * @param data the operation
	 */
	public void addPresetData(PresetData data) {
		PresetDataElement element = convertToElement(data);
		if (element != null) {
			addRow((RJcElement) element);
		}
	}
}
