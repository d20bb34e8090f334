/*
 * Plain JPanel that takes its layout at construction; the screens' panels extend it.
 */
package lanvivan.client.com;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Base panel of the client's screens.
 */
public class RJcPanel extends JPanel {

	/**
	 * Creates a panel with a layout.
	 *
	 * @param layout the layout
	 */
	public RJcPanel(LayoutManager layout) {
		super(layout);
	}
}
