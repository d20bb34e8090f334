/*
 * Combo box entry for a CU on the LDEV screen. It is labelled with the guide's CU text and the CU
 * number in hexadecimal, or with the guide's none text when its value is null.
 */
package lanvivan.client.baseinfo.ldev;

import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.common.Robj_interface_RJiCUIndex;

/**
 * An item of the CU combo box: a CU, shown by its number in hexadecimal, or none.
 */
public class RJBaseInfoItemCU extends RJBaseInfoItem {

	/**
	 * Creates the item.
	 *
	 * @param cu the CU, a comparable {@link Robj_interface_RJiCUIndex}, or null for none
	 */
	public RJBaseInfoItemCU(Comparable cu) {
		super(cu);
	}

	public String toString() {
		// The cast needs a Robj_interface_RJiCUIndex, so any other non-null value fails here
		// rather than at construction.
		return value == null ? RJcGuide.text("BasicInfo/CBOX_NONE")
				: RJcGuide.text("BasicInfo/CBOX_CU") + RJcElement.toHexString(((Robj_interface_RJiCUIndex) value).getSCU(), 2);
	}
}
