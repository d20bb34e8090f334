/*
 * Ignores its data control, and getViewLabelFont returns RJComFont.labelFont each time it is
 * called, so every model gives the same font.
 */
package lanvivan.client.status;

import java.awt.Font;

import lanvivan.client.com.RJComFont;
import lanvivan.client.data.RJDataControl;

/**
 * The fonts of the status screens of a data control's console.
 */
public class DataControlFontModel {

	/**
	 * Creates the model.
	 *
	 * @param dataControl the data control, whose console's fonts are the same for each user
	 */
	public DataControlFontModel(RJDataControl dataControl) {
	}

	/**
	 * Returns the font of the views' labels and tables.
	 *
	 * @return the console's label font
	 */
	public Font getViewLabelFont() {
		return RJComFont.labelFont;
	}
}
