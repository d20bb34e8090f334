/*
 * Builds a message dialog from an RJDataMsg: its icon and read-only text sit in a GridBag center
 * panel, with OK and Cancel buttons in a flow row below. The constructor stores the message,
 * presets the result and calls jbInit, which sizes the dialog and chooses the initially focused
 * button by the message's error code. Show centers the dialog on the screen, makes it visible and
 * returns m_PushButton, which the button handlers set to a JOptionPane option before hiding the
 * dialog.
 */
package lanvivan.client.com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import lanvivan.client.data.RJDataMsg;

/**
 * This class have dialog for MessageDialog.
 * <p>
 * This class extends <code>JDialog</code> class.
 */
public class RJComSuperMsgDlg extends JDialog
{
	JPanel basePanel = new JPanel();
	BorderLayout baseLayout = new BorderLayout();
	JPanel southPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel centerPanel = new JPanel();
	/**
	 * Result returned by Show: JOptionPane.OK_OPTION (0) or CANCEL_OPTION (2), written only by the
	 * two button handlers.
	 */
	int     m_PushButton;
	RJDataMsg m_DataMsg;
	Border messageFieldBorder;
	Border centerPanelBorder;
	JLabel iconLabel = new JLabel();
	MsgField messageField = new MsgField(this);
	FlowLayout southLayout = new FlowLayout();
	GridBagLayout centerLayout = new GridBagLayout();
	JPanel topDmyPanel = new JPanel();
	JPanel bottomDmyPanel = new JPanel();

	public RJComSuperMsgDlg(Frame frame, boolean modal, RJDataMsg dMsg)
	{
		super(frame, modal);
		try
		{
			m_DataMsg = dMsg;
			// The preset 2 equals JOptionPane.CANCEL_OPTION, so a dialog closed from the title bar
			// without pressing a button reports Cancel.
			m_PushButton = 2;
			jbInit();
		}
		catch(Exception ex)
		{	ex.printStackTrace();	}
	}

	public RJComSuperMsgDlg()
	{
		this(null, false, null);
	}

	void jbInit() throws Exception
	{
		messageFieldBorder = BorderFactory.createEmptyBorder(0,10,0,0);
		centerPanelBorder = BorderFactory.createEmptyBorder(10,10,10,10);
		this.setSize(300, 120);
		basePanel.setLayout(baseLayout);
		okButton.setPreferredSize(new Dimension(120, 24));
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					okButton_actionPerformed(e);
				}
			});
		cancelButton.setPreferredSize(new Dimension(120, 24));
		cancelButton.setText(RJComUty.CAPTION_MSG_CANCEL);
		cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancelButton_actionPerformed(e);
				}
			});
		// Only the error codes 9100 and 9105 make Cancel the focused button; every other code
		// sizes the dialog 465x130 and focuses OK.
		if (m_DataMsg.getErrorCode() == 9100) {
			this.setSize(320, 150);
			// Set the focus the Cancel button that will be set the default.
			if (cancelButton != null) {
			    // The focus request is queued on the event thread so that it runs after the
			    // current event finishes, rather than during construction.
			    EventQueue.invokeLater(new Runnable() {
					public void run() {
						cancelButton.requestFocusInWindow();
					}
			    });
			}
		} else if (m_DataMsg.getErrorCode() == 9105) {
			this.setSize(465, 130);
			// Set the focus the Cancel button that will be set the default.
			if (cancelButton != null) {
			    EventQueue.invokeLater(new Runnable() {
					public void run() {
						cancelButton.requestFocusInWindow();
					}
			    });
			}
		} else {
			this.setSize(465, 130);
			// Set the focus the OK button that will be set the default.
			if (okButton != null) {
			    EventQueue.invokeLater(new Runnable() {
					public void run() {
						okButton.requestFocusInWindow();
					}
			    });
			}
		}
		this.setResizable(false);
		this.setTitle(RJComDef.DlgTitle);
		basePanel.setPreferredSize(new Dimension(300, 80));
		centerPanel.setLayout(centerLayout);
		iconLabel.setIcon(m_DataMsg.getIconClass());
		centerPanel.setBorder(centerPanelBorder);
		// Together with MsgField's isFocusTraversable override, this keeps mouse clicks and
		// keyboard traversal off the text, leaving focus on the buttons.
		messageField.setRequestFocusEnabled(false);
		messageField.setOpaque(false);
		messageField.setEditable(false);
		messageField.setFont(new Font("Dialog", 0, 12));
		messageField.setVerifyInputWhenFocusTarget(false);
		messageField.setBorder(messageFieldBorder);
		messageField.setText(m_DataMsg.getMessage());

		southPanel.setLayout(southLayout);
		this.getContentPane().add(basePanel);
		basePanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(okButton, null);
		southPanel.add(cancelButton, null);
		basePanel.add(centerPanel, BorderLayout.CENTER);
		// The icon spans all three rows of column 0, and the message sits in row 1 of column 1
		// between two empty panels whose weighty of 1.0 splits the spare height, so the text stays
		// vertically centered beside the icon.
		centerPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		centerPanel.add(topDmyPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		centerPanel.add(messageField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		centerPanel.add(bottomDmyPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	void okButton_actionPerformed(ActionEvent e)
	{
		m_PushButton = JOptionPane.OK_OPTION;
		this.setVisible(false);
	}

	void cancelButton_actionPerformed(ActionEvent e)
	{
		m_PushButton = JOptionPane.CANCEL_OPTION;
		this.setVisible(false);
	}

	/**
	 * Show dialog.
	 *
	 * @return	This method displays related to the button pressed
	 */
	public int Show()
	{
		int top = 0, left = 0;
		Component component = getParent();

		Dimension pD = component.getSize();
		Dimension mD;

		// Center the dialog on the screen
		pD = Toolkit.getDefaultToolkit().getScreenSize();

		mD = this.getSize();
		// top receives the horizontal offset and left the vertical one, matching setLocation(x,
		// y); for example, with a 1920x1080 screen and a 465x130 dialog, top = (1920-465)/2 = 727
		// and left = (1080-130)/2 = 475.
		top = (pD.width - mD.width)/2;
		left = (pD.height - mD.height)/2;

		this.setLocation(top, left);
		// For a modal dialog this call blocks until a handler hides the dialog, so the value
		// returned next is that handler's choice; a non-modal dialog returns the current value at
		// once.
		this.setVisible(true);

		return m_PushButton;
	}

	/**
	 * This class extends <code>JTextArea</code> class, and this object is <code>false</code> always for the focus traversable management.
	 */
	protected static class MsgField extends JTextArea
	{
		private final RJComSuperMsgDlg dialog;
		protected MsgField(RJComSuperMsgDlg dialog) {
			this.dialog = dialog;
		}
		/**
		 * This method returns <code>false</code> for the disable of the focus management.
		 *
		 * @return	<code>false</code>  : Target of the focus management does not become
		 */
		public boolean isFocusTraversable() {
			// Returning false tells the focus system to skip the message area, so Tab moves only
			// between the buttons.
			return false;
		}
	}
}
