/*
 * Transparent panel that centers one component inside an empty border of equal width on every
 * side, one pixel unless given.
 */
package lanvivan.client.com;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Holds a component in its center with a margin around it.
 */
public class RJcCushionPanel extends RJcPanel {

	/**
	 * Creates the panel with a margin of 1.
	 *
	 * @param component the component
	 */
	public RJcCushionPanel(JComponent component) {
		this(component, 1);
	}

	/**
	 * Creates the panel.
	 *
	 * @param component the component
	 * @param margin the margin in pixels
	 */
	public RJcCushionPanel(JComponent component, int margin) {
		super(new BorderLayout());
		// Not opaque, so the parent's background shows through the margin.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));
		add(component, BorderLayout.CENTER);
	}
}
