/*
 * Combo box entry for a folder of the PG status screen. It is labelled with the guide's folder
 * text and the number, or with the guide's none text.
 */
package lanvivan.client.baseinfo.pg;

import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.com.RJcGuide;

/**
 * An item of the folder combo box of the PG status: folder n holds the parity groups of frame
 * (FB4) n; folder 0 selects none.
 */
public class RJBaseInfoItemFolder extends RJBaseInfoItem {

	/**
	 * Creates the item.
	 *
	 * @param folder the folder's number, 0 for none
	 */
	public RJBaseInfoItemFolder(int folder) {
		// Folder 0 becomes a null value, so isValidity is false and it equals every other folder-0
		// item.
		super(folder == 0 ? null : Integer.valueOf(folder));
	}

	/**
	 * Returns the folder's number.
	 *
	 * @return the number, or null for none
	 */
	public Integer getFolder() {
		// Returns null for the none item, so callers must check before unboxing.
		return (Integer) value;
	}

	public String toString() {
		return value == null ? RJcGuide.text("BasicInfo/CBOX_NONE") : RJcGuide.text("BasicInfo/CBOX_FOLDER") + value;
	}
}
