/*
 * Holds one table cell's value with its color number, alignment and sort settings, for table
 * sorters to read. The value and color number are fixed at construction, while alignment, sort
 * kind and sort value can change later. A new cell sorts as text (kind 0) with sort value 0 until
 * these are set.
 */
package lanvivan.client.com;

/**
 * A table cell: its value, color number, alignment (0 left, 16 center, 32 right) and how it
 * sorts (0 as text, 1 as a number, 2 by its sort value, 3 as a signed number).
 */
public class RJComCellDat {

	/** The value. */
	private final Object userObject;

	/** Color number of the guide's "Color/Table/Cell" + number, if any. */
	private final int colorNo;

	/** Alignment. */
	private int attr;

	/** How it sorts. */
	private int sortAttr;

	/** Sort value, for sort kind 2. */
	private long sortValue;

	/**
	 * Creates a left-aligned cell.
	 *
	 * @param userObject value
	 * @param colorNo color number
	 */
	public RJComCellDat(Object userObject, int colorNo) {
		// Delegates with alignment 0, so every cell made this way starts left-aligned.
		this(userObject, colorNo, 0);
	}

	/**
	 * Creates a cell.
	 *
	 * @param userObject value
	 * @param colorNo color number
	 * @param attr alignment
	 */
	public RJComCellDat(Object userObject, int colorNo, int attr) {
		this.userObject = userObject;
		this.colorNo = colorNo;
		this.attr = attr;
	}

	/**
	 * Returns the value.
	 *
	 * @return the value
	 */
	public Object getUserObject() {
		return userObject;
	}

	/**
	 * Returns the color number.
	 *
	 * @return the number
	 */
	public int getColorNo() {
		return colorNo;
	}

	/**
	 * Returns the alignment.
	 *
	 * @return 0 left, 16 center, 32 right
	 */
	public int getAttr() {
		return attr;
	}

	/**
	 * Sets the alignment.
	 *
	 * @param attr 0 left, 16 center, 32 right
	 */
	public void setAttr(int attr) {
		this.attr = attr;
	}

	/**
	 * Returns how the cell sorts.
	 *
	 * @return the sort kind
	 */
	public int getSortAttr() {
		return sortAttr;
	}

	/**
	 * Sets how the cell sorts.
	 *
	 * @param sortAttr the sort kind
	 */
	public void setSortAttr(int sortAttr) {
		this.sortAttr = sortAttr;
	}

	/**
	 * Returns the sort value.
	 *
	 * @return the value
	 */
	public long getSortValue() {
		return sortValue;
	}

	/**
	 * Sets the sort value, by which sort kind 2 sorts.
	 *
	 * @param sortValue the value
	 */
	public void setSortValue(long sortValue) {
		// Stored on its own, apart from the value, so a cell can show one text but sort by another
		// number when the sort kind is 2.
		this.sortValue = sortValue;
	}

	/**
	 * Returns the value's text.
	 *
	 * @return the text
	 */
	public String toString() {
		// String.valueOf makes a null value show as "null" instead of throwing.
		return String.valueOf(userObject);
	}
}
