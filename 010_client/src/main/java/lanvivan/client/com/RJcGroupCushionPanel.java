/*
 * Cushion panel whose margin is wrapped in an etched line.
 */
package lanvivan.client.com;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A cushion panel whose margin is framed by an etched line, grouping its component.
 */
public class RJcGroupCushionPanel extends RJcCushionPanel {

	/**
	 * Creates the panel.
	 *
	 * @param component the component
	 * @param margin the margin inside the line, in pixels
	 */
	public RJcGroupCushionPanel(JComponent component, int margin) {
		super(component, margin);
		// getBorder() returns the empty margin set by the superclass constructor, so the etched
		// line goes outside it and the margin stays inside.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), getBorder()));
	}
}
