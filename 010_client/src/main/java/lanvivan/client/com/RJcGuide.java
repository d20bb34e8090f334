/*
 * Looks up screen texts and colors in one resource bundle, loaded when the class is first used;
 * color() reads its value through text().
 */
package lanvivan.client.com;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The guide: the texts and colors of the screens, read from the bundle
 * lanvivan/client/com/RJcGuide.properties. A text's key is "Section/Name"; a color is the text
 * of "Color/" + its key, "red,green,blue".
 */
public final class RJcGuide {

	/**
	 * A missing bundle fails class initialization, so every later use of this class fails too.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lanvivan.client.com.RJcGuide");

	private RJcGuide() {
	}

	/**
	 * Returns the text of a key.
	 *
	 * @param key key, "Section/Name"
	 * @return the text, or null when the key is not defined
	 */
	public static String text(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the color of a key.
	 *
	 * @param key key
	 * @return the color, or null when the key has none
	 */
	public static Color color(String key) {
		String rgb = text("Color/" + key);
		if (rgb == null) {
			return null;
		}
		// Each part is trimmed, so "255, 128, 0" works. Fewer than three parts or a non-number
		// throws, and Color rejects values outside 0..255.
		String[] parts = rgb.split(",");
		return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()));
	}
}
