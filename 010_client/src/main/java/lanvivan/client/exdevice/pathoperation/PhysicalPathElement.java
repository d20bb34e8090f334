/*
 * A leaf element for one physical path, named after the array's port. Its icon, status text and
 * sort key all come from the PhysicalPathInfo it wraps.
 */
package lanvivan.client.exdevice.pathoperation;

import javax.swing.Icon;

import lanvivan.client.exdevice.com.AbstractElement;
import lanvivan.client.exdevice.data.PhysicalPathInfo;
import lanvivan.client.exdevice.icon.IconManager;
import lanvivan.client.exdevice.luoperation.ElementUtilities;

/**
 * A physical path from a port of the array to an external target port.
 */
public class PhysicalPathElement extends AbstractElement {

	private final transient PhysicalPathInfo pathInfo;

	/**
	 * Creates the element, named after the array's port.
	 *
	 * @param pathInfo the path
	 */
	public PhysicalPathElement(PhysicalPathInfo pathInfo) {
		this.pathInfo = pathInfo;
		setName(pathInfo.getPortName());
	}

	/** {@inheritDoc} */
	public void createChildElements(DetailType details) {
		// a path has no children
	}

	/** {@inheritDoc} */
	public boolean hasDisplayLimitation() {
		return false;
	}

	/** {@inheritDoc} */
	public boolean getAllowsChildren() {
		// Returning false makes the tree, whose model asks each node, show the path as a leaf.
		return false;
	}

	/** {@inheritDoc} */
	public Icon getIcon(boolean expanded) {
		return toPathIcon();
	}

	/**
	 * Returns the path's icon, with the abnormal sub-image when its status is abnormal.
	 *
	 * @return the icon
	 */
	public Icon toPathIcon() {
		IconManager iManager = IconManager.getInstance();
		if (ElementUtilities.isAbnormalDeviceStatus(pathInfo.getStatus())) {
			// Abnormal means any non-zero status. The overlay is built anew on every call, while
			// the plain icon comes from the cache.
			return iManager.createPilesupImageIcon("ExternalDevice_Path.gif", "ExternalDevice_AbnormalSubImage.gif");
		}
		return iManager.getIcon("ExternalDevice_Path.gif");
	}

	/**
	 * Returns the path's status as text.
	 *
	 * @return the text
	 */
	public String toStringPathStatus() {
		// A status the guide has no text for shows as its number.
		return ElementUtilities.toStringDeviceStatus(pathInfo.getStatus());
	}

	/**
	 * Returns the array's port of the path.
	 *
	 * @return its display name
	 */
	public String getExternalPort() {
		return pathInfo.getPortName();
	}

	/**
	 * Returns the object the path's port sorts by.
	 *
	 * @return the port id
	 */
	public Object getPortSortObject() {
		// Sorting by the numeric port id, not the shown name, keeps rows in port id order.
		return Integer.valueOf(pathInfo.getPortId());
	}
}
