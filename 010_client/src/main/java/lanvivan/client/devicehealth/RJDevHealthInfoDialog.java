/*
 * Shows the details of chosen device history entries as plain text in a read-only, scrolling text
 * area, closed by one button that only hides the dialog. Callers set the texts with setGuidance
 * and place the dialog with setupCenterOfComponent. They then call errorHistoryDetail, which
 * builds one block of labelled lines per entry and makes the dialog visible.
 */
package lanvivan.client.devicehealth;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lanvivan.client.com.RJComFont;
import lanvivan.client.com.RJComModalDialog;

/**
 * The detail dialog of the device status history: for each selected entry its REF code, error
 * level, status and date, and the fault's section, detail and location.
 */
public class RJDevHealthInfoDialog extends RJComModalDialog {

	private static final long serialVersionUID = 1L;

	/** The texts shown. */
	private final JTextArea text = new JTextArea();

	/** The close button. */
	private final JButton okButton = new JButton();

	/**
	 * Creates the dialog.
	 *
	 * @param owner the frame that owns it
	 * @param modal whether it blocks the frame
	 */
	public RJDevHealthInfoDialog(Frame owner, boolean modal) {
		super(owner, modal);
		text.setEditable(false);
		text.setFont(RJComFont.labelFont);
		text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(480, 300));
		okButton.setFont(RJComFont.buttonFont);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
		south.add(okButton);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		// pack sizes the dialog from the scroll pane's preferred 480 by 300 pixels plus the button
		// row, so later text does not resize it.
		pack();
	}

	/**
	 * Takes the texts of the dialog's title and button.
	 *
	 * @param guidance the device health's texts
	 */
	public void setGuidance(RJDevHealthGetData guidance) {
		setTitle(RJDevHealthGetData.dialogTitleGuidance.getGuidance());
		okButton.setText(RJDevHealthGetData.btnOKGuidance.getGuidance());
	}

	/**
	 * Places the dialog at the center of a component.
	 *
	 * @param component the component, or null for the owner (the screen without one)
	 */
	public void setupCenterOfComponent(Component component) {
		setLocationRelativeTo(component != null ? component : getOwner());
	}

	/**
	 * Shows the details of the selected entries and waits until the dialog is closed.
	 *
	 * @param rows each entry's column texts: REF code, error level, status, date
	 * @param refCodes each entry's fault texts: section, detail, location
	 */
	public void errorHistoryDetail(ArrayList rows, ArrayList refCodes) {
		// The labels are read on every call and follow the order of each entry's values, so the
		// i-th label pairs with the i-th item of the entry's list.
		String[] columns = {RJDevHealthGetData.REFCODE.getGuidance(), RJDevHealthGetData.ERRLEVEL.getGuidance(),
			RJDevHealthGetData.STATUS.getGuidance(), RJDevHealthGetData.DATE.getGuidance()};
		String[] faults = {RJDevHealthGetData.lblSectionGuidance.getGuidance(),
			RJDevHealthGetData.lblDetailGuidance.getGuidance(), RJDevHealthGetData.lblLocationGuidance.getGuidance()};
		StringBuffer buf = new StringBuffer();
		// A null rows list gives an empty text. refCodes must hold at least as many lists as rows,
		// because each entry takes the list at the same index.
		for (int i = 0; rows != null && i < rows.size(); i++) {
			append(buf, columns, (ArrayList) rows.get(i));
			append(buf, faults, (ArrayList) refCodes.get(i));
			// The blank line separates one entry's block from the next.
			buf.append('\n');
		}
		text.setText(buf.toString());
		// Moves the caret back to the start so the scroll pane shows the first entry, not the end
		// of the appended text.
		text.setCaretPosition(0);
		setVisible(true);
	}

	/**
	 * Writes one line per label as the label, a colon and the value. It pads with two spaces
	 * unless the value's text already starts with two spaces, so "Status" with "Normal" gives
	 * "Status:  Normal". Each value list needs at least as many items as there are labels, and a
	 * null item prints as "null".
	 */
	private static void append(StringBuffer buf, String[] labels, ArrayList values) {
		for (int i = 0; i < labels.length; i++) {
			buf.append(labels[i]).append(":").append(String.valueOf(values.get(i)).startsWith("  ") ? "" : "  ")
					.append(values.get(i)).append('\n');
		}
	}
}
