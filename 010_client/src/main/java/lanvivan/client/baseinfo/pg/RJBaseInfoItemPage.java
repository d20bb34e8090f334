/*
 * Combo box entry for a page of the PG status list, shown as the page and the page count.
 */
package lanvivan.client.baseinfo.pg;

import lanvivan.client.baseinfo.com.RJBaseInfoItem;

/**
 * An item of the page combo box of the PG status: a page number, counted from 1, shown with the
 * number of pages.
 */
public class RJBaseInfoItemPage extends RJBaseInfoItem {

	/** The number of pages. */
	private final int pages;

	/**
	 * Creates the item.
	 *
	 * @param page the page number, from 1 (0 when there is no page)
	 * @param pages the number of pages
	 */
	public RJBaseInfoItemPage(int page, int pages) {
		// Page 0 is still wrapped rather than turned into null, so isValidity is always true.
		super(Integer.valueOf(page));
		this.pages = pages;
	}

	public String toString() {
		// Page 2 of 5 shows "2 / 5"; equals compares only the page, never the count.
		return value + " / " + pages;
	}
}
