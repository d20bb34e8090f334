/*
 * Two-column form: each addEntry() puts a label in column 0 and its component, stretched across,
 * in column 1 of the next row. completed() adds a filler that takes the leftover height.
 */
package lanvivan.client.com;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A list of entries, each the guide's text of its key beside a component.
 */
public class RJcListPanel extends RJcPanel {

	/** Number of entries. */
	private int rows;

	/** Least width of the labels. */
	private int minLabelWidth = 100;

	/**
	 * Creates the list.
	 */
	public RJcListPanel() {
		super(new GridBagLayout());
	}

	/**
	 * Sets the least width of the labels of the entries added later.
	 *
	 * @param width the width
	 */
	public void setMinLabelWidth(int width) {
		minLabelWidth = width;
	}

	/**
	 * Adds an entry.
	 *
	 * @param key guide key of its label
	 * @param component its component
	 */
	public void addEntry(String key, JComponent component) {
		JLabel label = new JLabel(String.valueOf(RJcGuide.text(key)));
		label.setFont(RJcConst.normalFont);
		Dimension size = label.getPreferredSize();
		// Widens short labels so the columns line up: with the default minimum a 60-pixel label
		// becomes 100 wide, while a 140-pixel one stays 140.
		label.setPreferredSize(new Dimension(Math.max(size.width, minLabelWidth), size.height));
		add(label, new GridBagConstraints(0, rows, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
		add(component, new GridBagConstraints(1, rows++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
	}

	/**
	 * Ends the list: the space below the entries stays empty.
	 */
	public void completed() {
		// The filler uses the current row index without advancing it, so completed() must be
		// called once, after the last entry.
		add(new JLabel(), new GridBagConstraints(0, rows, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
}
