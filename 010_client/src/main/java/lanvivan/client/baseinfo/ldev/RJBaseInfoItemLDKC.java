/*
 * Combo box entry for a logical DKC. It is labelled with the guide's LDKC text and the DKC number
 * in hexadecimal, or with the guide's none text when its value is null.
 */
package lanvivan.client.baseinfo.ldev;

import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.com.RJcElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.serversx.data.RJiLDKCIndex;

/**
 * An item of the LDKC combo box: a logical DKC, shown by its number in hexadecimal, or none.
 */
public class RJBaseInfoItemLDKC extends RJBaseInfoItem {

	/**
	 * Creates the item.
	 *
	 * @param ldkc the logical DKC, an {@link RJiLDKCIndex}, or null for none
	 */
	public RJBaseInfoItemLDKC(Comparable ldkc) {
		super(ldkc);
	}

	public String toString() {
		// The cast needs an RJiLDKCIndex, so any other non-null value fails here rather than at
		// construction.
		return value == null ? RJcGuide.text("BasicInfo/CBOX_NONE")
				: RJcGuide.text("BasicInfo/CBOX_LDKC") + RJcElement.toHexString(((RJiLDKCIndex) value).getSLDKC(), 2);
	}
}
