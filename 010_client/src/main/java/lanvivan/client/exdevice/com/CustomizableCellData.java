/*
 * Table cell value that shows a text and an icon but can sort by a separate object, so a column
 * can display formatted text while ordering by, say, a number.
 */
package lanvivan.client.exdevice.com;

import javax.swing.Icon;

/**
 * A table cell with a text, an icon and the object it sorts by (else its text).
 */
public class CustomizableCellData implements Comparable {

	private String text;
	private Icon icon;
	private Object sortableObject;

	/**
	 * Returns the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text.
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the icon.
	 *
	 * @return the icon
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Sets the icon.
	 *
	 * @param icon the icon
	 */
	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Sets the object the cell sorts by.
	 *
	 * @param sortableObject the object
	 */
	public void setSortableObject(Object sortableObject) {
		this.sortableObject = sortableObject;
	}

	/**
	 * Returns the text.
	 *
	 * @return the text
	 */
	public String toString() {
		return text;
	}

	/**
	 * Compares the cells' sort objects, else their texts.
	 *
	 * @param o another cell
	 * @return the order
	 */
	public int compareTo(Object o) {
		CustomizableCellData other = (CustomizableCellData) o;
		// Sorts by the objects only when this cell's object is Comparable and the other cell has
		// one; otherwise the texts are compared, a null text counting as "null". Cells with and
		// without sort objects are therefore compared by different keys. A
		// non-CustomizableCellData argument throws ClassCastException.
		if (sortableObject instanceof Comparable && other.sortableObject != null) {
			return ((Comparable) sortableObject).compareTo(other.sortableObject);
		}
		return String.valueOf(text).compareTo(String.valueOf(other.text));
	}
}
