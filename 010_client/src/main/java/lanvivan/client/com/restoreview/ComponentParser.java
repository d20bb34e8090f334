package lanvivan.client.com.restoreview;

import java.awt.Component;

/**
 * Finds in the component it analyses the parts that match those of another component.
 */
public interface ComponentParser {

	/**
	 * Sets the component to analyse.
	 *
	 * @param component the component
	 * @throws UnsupportedComponentException when the parser does not handle its kind
	 */
	void setAnalysisComponent(Component component) throws UnsupportedComponentException;

	/**
	 * Returns the component analysed.
	 *
	 * @return the component, or null
	 */
	Component getAnalysisComponent();
}
