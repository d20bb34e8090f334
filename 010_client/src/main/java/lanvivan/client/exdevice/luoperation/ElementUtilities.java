/*
 * Static helpers shared by the external device elements: a numeric sort key for external groups,
 * the status check and its guide text, and the product icon.
 */
package lanvivan.client.exdevice.luoperation;

import javax.swing.Icon;

import lanvivan.client.com.RJcGuide;
import lanvivan.client.exdevice.data.ProductInfo;
import lanvivan.client.exdevice.data.TargetPortInfo;
import lanvivan.client.exdevice.icon.IconManager;
import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * Helpers of the external device elements: sort objects, status texts and icons.
 */
public final class ElementUtilities {

	private ElementUtilities() {
	}

	/**
	 * Returns the object an external group sorts by: its frame, then its group number.
	 *
	 * @param vpg the group's index
	 * @return the sort object
	 */
	public static Object getGroupSortObject(Robj_interface_RJiPGIndex vpg) {
		// Puts the frame number in the upper 32 bits and the group number in the lower 32. The
		// mask stops a negative group number from filling the upper bits with its sign. Frame 1,
		// group 5 gives 0x1_0000_0005, which sorts after every group of frame 0.
		return Long.valueOf(((long) vpg.getIFB4() << 32) | (vpg.getIPG() & 0xffffffffL));
	}

	/**
	 * Tells whether a device status is abnormal.
	 *
	 * @param status the status
	 * @return true when it is not normal
	 */
	public static boolean isAbnormalDeviceStatus(int status) {
		// Any non-zero status counts, so statuses 1 and 2 are both abnormal.
		return status != TargetPortInfo.STATUS_NORMAL;
	}

	/**
	 * Returns the text of a device status ("ExDevice/Status/n" of the guide).
	 *
	 * @param status the status
	 * @return the text, the number when the guide has none
	 */
	public static String toStringDeviceStatus(int status) {
		String text = RJcGuide.text("ExDevice/Status/" + status);
		// Status 2 looks up "ExDevice/Status/2" and falls back to the text "2" when the guide has
		// no entry.
		return text == null ? String.valueOf(status) : text;
	}

	/**
	 * Returns the icon of an external product.
	 *
	 * @param productInfo the product
	 * @return the icon
	 */
	public static Icon toProductIcon(ProductInfo productInfo) {
		// The argument is not used; every product gets the same icon.
		return IconManager.getInstance().getIcon("ExternalDevice_Product.gif");
	}
}
