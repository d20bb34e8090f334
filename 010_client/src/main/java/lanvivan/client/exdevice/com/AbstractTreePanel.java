package lanvivan.client.exdevice.com;

import javax.swing.JPanel;

import lanvivan.client.exdevice.event.ElementEvent;

/**
 * A panel that shows elements in a tree.
 */
public abstract class AbstractTreePanel extends JPanel {

	/**
	 * Reads the elements anew and shows them.
	 */
	public abstract void refreshTree();

	/**
	 * Takes a change of an element.
	 *
	 * @param event the change
	 */
	public abstract void elementStateChanged(ElementEvent event);
}
