package lanvivan.client.exdevice.com;

import lanvivan.client.com.RJcElement;

/**
 * A column of a table of elements.
 */
public interface TableColumnInfo {

	/**
	 * Returns the column's cell of an element.
	 *
	 * @param element the element of the row
	 * @return the cell's value, null for none
	 */
	Object getCellData(RJcElement element);

	/**
	 * Returns the column's header.
	 *
	 * @return the header's text
	 */
	Guidance getColumnGuidance();

	/**
	 * Returns the column's width.
	 *
	 * @return the width in pixels
	 */
	int getColumnWidth();

	/**
	 * Returns the alignment of the column's cells.
	 *
	 * @return a SwingConstants alignment
	 */
	int getColumnAlignment();

	/**
	 * Returns the type of the column's cells.
	 *
	 * @return the type
	 */
	Class getColumnClass();
}
