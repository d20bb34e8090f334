/*
 * A JMenuItem that takes its font from FontManager once, at construction, so a font model set
 * later does not change items that already exist.
 */
package lanvivan.client.status;

import javax.swing.JMenuItem;

/**
 * Menu item of the status screens' popup menus, in the font of their views.
 */
public class BaseMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the item.
	 *
	 * @param text its text
	 */
	public BaseMenuItem(String text) {
		super(text);
		setFont(FontManager.getInstance().getViewLabelFont());
	}
}
