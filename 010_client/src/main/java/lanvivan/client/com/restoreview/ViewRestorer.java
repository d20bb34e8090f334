package lanvivan.client.com.restoreview;

import java.awt.Component;

/**
 * Saves the view state of a component (its selection, expansion or column widths) and restores
 * it on the same or another component of the same kind, such as the component rebuilt after a
 * refresh.
 */
public interface ViewRestorer {

	/**
	 * Saves the view state of a component.
	 *
	 * @param comp the component
	 * @throws UnsupportedComponentException when the restorer does not handle its kind
	 */
	void saveViewComponent(Component comp) throws UnsupportedComponentException;

	/**
	 * Restores the saved view state on a component.
	 *
	 * @param comp the component
	 * @throws UnsupportedComponentException when the restorer does not handle its kind
	 */
	void restoreViewComponent(Component comp) throws UnsupportedComponentException;
}
