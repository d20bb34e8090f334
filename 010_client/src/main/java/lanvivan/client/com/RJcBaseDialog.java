/*
 * Modal dialog base in which both ways of closing, the window's close box and the Close button,
 * end in windowClosing(). That method hides the dialog unless a subclass overrides it. Subclasses
 * supply the name and the center, call initInstance() once their own fields are ready, and load
 * their data with showPanel() before showing.
 */
package lanvivan.client.com;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Base of the modal dialogs: the title is the guide's text of the dialog's name; the center
 * and the buttons' row (a Close button) are built by {@link #initInstance()}.
 */
public abstract class RJcBaseDialog extends JDialog {

	/**
	 * Creates the dialog.
	 *
	 * @param parent the owner frame
	 */
	public RJcBaseDialog(Frame parent) {
		super(parent, true);
		// Without DO_NOTHING_ON_CLOSE the dialog would hide itself before windowClosing() could
		// decide, so an override could not keep it open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				RJcBaseDialog.this.windowClosing();
			}
		});
	}

	/**
	 * Builds the dialog.
	 */
	protected void initInstance() {
		// Calls the abstract methods, so it must run after the subclass has set what they use; a
		// key missing from the guide passes a null title.
		setTitle(RJcGuide.text(getDialogName()));
		getContentPane().add(createCenterComponent(), BorderLayout.CENTER);
		getContentPane().add(createSouthComponent(), BorderLayout.SOUTH);
	}

	/**
	 * Returns the dialog's name, the guide key of its title.
	 *
	 * @return the name
	 */
	public abstract String getDialogName();

	/**
	 * Creates the center of the dialog.
	 *
	 * @return the center
	 */
	protected abstract JPanel createCenterComponent();

	/**
	 * Creates the buttons' row: a Close button.
	 *
	 * @return an {@link RJcSouthPanel}
	 */
	protected JPanel createSouthComponent() {
		RJcSouthPanel south = new RJcSouthPanel();
		JButton close = newButton("Base/Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				windowClosing();
			}
		});
		// Index 0 puts Close at the front of the right-aligned row.
		south.addComponent(close, 0);
		return south;
	}

	/**
	 * Creates a button of the dialog.
	 *
	 * @param key guide key of its text
	 * @return the button
	 */
	protected JButton newButton(String key) {
		return new RJcButton(key);
	}

	/**
	 * Closes the dialog.
	 */
	protected void windowClosing() {
		setVisible(false);
	}

	/**
	 * Puts the data into the dialog before it is shown.
	 *
	 * @return true when it may be shown
	 */
	public abstract boolean showPanel();
}
