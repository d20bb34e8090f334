/*
 * A childless element for an array port in a status table; it holds a status fixed at creation and
 * gives that status's guide text.
 */
package lanvivan.client.exdevice.pathoperation;

import javax.swing.Icon;

import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.icon.IconManager;
import lanvivan.client.exdevice.luoperation.ElementUtilities;

/**
 * A port of the array with the status of its external paths.
 */
public class PortElement extends AbstractElement {

	private final int status;

	/**
	 * Creates the element.
	 *
	 * @param name the port's display name
	 * @param status the worst status of its paths
	 */
	public PortElement(String name, int status) {
		this.status = status;
		setName(name);
	}

	/** {@inheritDoc} */
	public void createChildElements(DetailType details) {
		// a port of the status table has no children
	}

	/** {@inheritDoc} */
	public boolean hasDisplayLimitation() {
		return false;
	}

	/** {@inheritDoc} */
	public Icon getIcon(boolean expanded) {
		// Every port gets the same icon whatever its status, unlike a path, whose icon shows an
		// abnormal status.
		return IconManager.getInstance().getIcon("ExternalDevice_Port.gif");
	}

	/**
	 * Returns the port's status as text.
	 *
	 * @return the text
	 */
	public String toStringPortStatus() {
		// A status of 1 shows the guide's "ExDevice/Status/1" text, or "1" when the guide has
		// none.
		return ElementUtilities.toStringDeviceStatus(status);
	}
}
