/*
 * Left-aligned, transparent row that starts with a bold label of the guide text for its key;
 * callers add more components after it.
 */
package lanvivan.client.com;

import java.awt.FlowLayout;

import javax.swing.JLabel;

/**
 * The header of a table: the guide's text of its key, then the components added.
 */
public class RJcHeaderPanel extends RJcPanel {

	/**
	 * Creates the header.
	 *
	 * @param key guide key of its text
	 */
	public RJcHeaderPanel(String key) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		setOpaque(false);
		JLabel label = new JLabel(String.valueOf(RJcGuide.text(key)));
		label.setFont(RJcConst.boldFont);
		add(label);
	}
}
