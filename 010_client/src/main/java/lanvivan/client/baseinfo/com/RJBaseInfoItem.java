/*
 * Holds the value behind a combo box entry of the basic information screens, and subclasses only
 * decide how that value is shown. A null value marks the entry that selects nothing, so isValidity
 * is false for it, and two such entries of one subclass are equal.
 */
package lanvivan.client.baseinfo.com;

/**
 * An item of a combo box of the basic information: a value, or none for the item that selects
 * nothing. Items are equal when they are of one class and hold equal values.
 */
public abstract class RJBaseInfoItem {

	/** The value, or null. */
	protected final Object value;

	/**
	 * Creates the item.
	 *
	 * @param value the value, or null for none
	 */
	protected RJBaseInfoItem(Object value) {
		this.value = value;
	}

	/**
	 * Returns the value.
	 *
	 * @return the value, or null
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Tells whether the item holds a value.
	 *
	 * @return true when it does
	 */
	public boolean isValidity() {
		return value != null;
	}

	public boolean equals(Object obj) {
		// Comparing classes exactly keeps an empty CU item unequal to an empty LDKC item, though
		// both hold null.
		return obj != null && obj.getClass() == getClass()
				&& (value == null ? ((RJBaseInfoItem) obj).value == null : value.equals(((RJBaseInfoItem) obj).value));
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
