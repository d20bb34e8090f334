package lanvivan.client.com;

import java.awt.Font;

/**
 * Fonts of the screens.
 */
public interface RJComFont {

	/** Bold font of status texts. */
	Font BOLD_FONT = RJcConst.boldFont;

	/** Font of buttons. */
	Font buttonFont = RJcConst.normalFont;

	/** Font of dialog titles. */
	Font dlgTitleFont = new Font("Dialog", Font.BOLD, 14);

	/** Font of labels. */
	Font labelFont = RJcConst.normalFont;
}
