/*
 * Default column base that makes cells centred Strings, leaving the cell value, header and width
 * to each concrete column.
 */
package lanvivan.client.exdevice.com;

import javax.swing.SwingConstants;

/**
 * A column of text cells, centred.
 */
public abstract class AbstractTableColumnInfo implements TableColumnInfo {

	/** {@inheritDoc} */
	public int getColumnAlignment() {
		return SwingConstants.CENTER;
	}

	/** {@inheritDoc} */
	public Class getColumnClass() {
		return String.class;
	}
}
