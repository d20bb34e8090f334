/*
 * Right-aligned row of dialog buttons; addComponent() inserts at a position, where 0 puts the
 * component first and an index past the end throws.
 */
package lanvivan.client.com;

import java.awt.Component;
import java.awt.FlowLayout;

/**
 * The buttons' row at the bottom of a dialog.
 */
public class RJcSouthPanel extends RJcPanel {

	/**
	 * Creates the row.
	 */
	public RJcSouthPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
	}

	/**
	 * Adds a component at a place of the row.
	 *
	 * @param component the component
	 * @param index its place, 0 first
	 */
	public void addComponent(Component component, int index) {
		add(component, index);
	}
}
