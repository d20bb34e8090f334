/*
 * A type-safe constant, with FIBRE as its only instance, plus one static current value shared by
 * all screens and read and written under the class lock.
 */
package lanvivan.client.exdevice.pathoperation;

/**
 * The kind of target ports the path screen shows.
 */
public final class ViewType {

	/** Fibre Channel target ports. */
	public static final ViewType FIBRE = new ViewType();

	private static ViewType currentViewType;

	private ViewType() {
	}

	/**
	 * Returns the kind shown now.
	 *
	 * @return the kind, null before a screen sets one
	 */
	public static synchronized ViewType getCurrentViewType() {
		return currentViewType;
	}

	/**
	 * Sets the kind shown now.
	 *
	 * @param viewType the kind
	 */
	public static synchronized void setCurrentViewType(ViewType viewType) {
		currentViewType = viewType;
	}

	/**
	 * Tells whether the kind is Fibre Channel.
	 *
	 * @return true for {@link #FIBRE}
	 */
	public boolean isFibreType() {
		// Comparing by identity is enough, because the private constructor allows no other
		// instances.
		return this == FIBRE;
	}
}
