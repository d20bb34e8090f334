/*
 * A single shared manager; setting and reading the model are both synchronized, so a model set on
 * one thread is seen on the others.
 */
package lanvivan.client.status;

import java.awt.Font;

import lanvivan.client.com.RJComFont;

/**
 * Gives the status screens their fonts, from the font model set.
 */
public final class FontManager {

	private static final FontManager INSTANCE = new FontManager();

	/** The font model, or null before one is set. */
	private DataControlFontModel fontModel;

	private FontManager() {
	}

	/**
	 * Returns the manager.
	 *
	 * @return the manager
	 */
	public static FontManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the font model.
	 *
	 * @param fontModel the model
	 */
	public synchronized void setFontModel(DataControlFontModel fontModel) {
		this.fontModel = fontModel;
	}

	/**
	 * Returns the font of the views' labels and tables.
	 *
	 * @return the model's font, or the console's label font without a model
	 */
	public synchronized Font getViewLabelFont() {
		// Without a model, it falls back to RJComFont.labelFont, which is also what a
		// DataControlFontModel returns.
		return fontModel == null ? RJComFont.labelFont : fontModel.getViewLabelFont();
	}
}
