package lanvivan.client.com;

import java.awt.Font;

/**
 * Constants of the client's framework.
 */
public interface RJcConst {

	/** Font of menus and buttons. */
	Font normalFont = new Font("Dialog", Font.PLAIN, 12);

	/** Bold font. */
	Font boldFont = new Font("Dialog", Font.BOLD, 12);
}
