/*
 * Title row with the label pinned west and a transparent, right-flowing holder pinned east for
 * extras such as the partition box.
 */
package lanvivan.client.com;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The title row of a tab: the title at the left, extra components at the right.
 */
public class RJcMainTitlePanel extends RJcPanel {

	/** The extra components. */
	private final JPanel extra = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

	/**
	 * Creates the title row.
	 *
	 * @param title the title
	 */
	public RJcMainTitlePanel(String title) {
		super(new BorderLayout());
		JLabel label = new JLabel(title);
		label.setFont(RJComFont.dlgTitleFont);
		extra.setOpaque(false);
		add(label, BorderLayout.WEST);
		add(extra, BorderLayout.EAST);
	}

	/**
	 * Adds a component at the right.
	 *
	 * @param component the component
	 */
	public void addExtra(JComponent component) {
		// Extras go into the holder, not the row itself, so they stay to the right of the title in
		// the order they were added.
		extra.add(component);
	}
}
