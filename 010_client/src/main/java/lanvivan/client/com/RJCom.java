/*
 * Static helpers for the screens: they load icons from the image folder beside this class, read
 * window texts and colors from RJcGuide, write to a java.util.logging logger and switch a window's
 * cursor. The overloads that take an RJDataControl ignore it and delegate to the simpler forms, so
 * the result is the same whichever control is passed.
 */
package lanvivan.client.com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataWndInf;

/**
 * Common services of the screens: images, window texts, the log and the wait cursor.
 */
public final class RJCom {

	/**
	 * One shared logger for the whole client, so its level and handlers decide what every putLog
	 * call writes.
	 */
	private static final Logger LOGGER = Logger.getLogger("lanvivan.client");

	private RJCom() {
	}

	/**
	 * Returns an image of lanvivan/client/com/image, or a blank 16x16 placeholder when there is
	 * no such image.
	 *
	 * @param name file name of the image
	 * @return the icon
	 */
	public static Icon createImgIcon(String name) {
		// getResource resolves "image/" against this class's package; a null name skips the
		// lookup.
		URL url = name == null ? null : RJCom.class.getResource("image/" + name);
		if (url == null) {
			// A blank transparent 16x16 image means callers never get a null icon when a file is
			// missing.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
		return new ImageIcon(url);
	}

	/**
	 * Returns an image of the data control's screens.
	 *
	 * @param dataControl data control
	 * @param name file name of the image
	 * @return the icon, see {@link #createImgIcon(String)}
	 */
	public static Icon createImgIcon(RJDataControl dataControl, String name) {
		return createImgIcon(name);
	}

	/**
	 * Returns a window text of the guide, "section/key".
	 *
	 * @param dataControl data control
	 * @param section section
	 * @param key key
	 * @return the text and its color, or null when the guide has no such text
	 */
	public static RJDataWndInf getWinInf(RJDataControl dataControl, String section, String key) {
		String guidance = RJcGuide.text(section + "/" + key);
		// Text and color are read under the same "section/key" path, and the color may be null.
		return guidance == null ? null : new RJDataWndInf(guidance, RJcGuide.color(section + "/" + key));
	}

	/**
	 * Returns a window text of the guide, or the given text and color where the guide has none.
	 *
	 * @param dataControl data control
	 * @param section section
	 * @param key key
	 * @param guidance text to use when the guide has none
	 * @param color color to use when the guide has none
	 * @return the text and its color
	 */
	public static RJDataWndInf getWinInf(RJDataControl dataControl, String section, String key,
			String guidance, Color color) {
		RJDataWndInf inf = getWinInf(dataControl, section, key);
		// The color is read from the guide on its own, apart from the text. A key with a guide
		// color but no text therefore gives the fallback text in the guide color, and a key with
		// neither gives the fallback text and color.
		Color guideColor = RJcGuide.color(section + "/" + key);
		return new RJDataWndInf(inf == null ? guidance : inf.getGuidance(), guideColor == null ? color : guideColor);
	}

	/**
	 * Logs a line "object title message".
	 *
	 * @param object name of the part that logs
	 * @param title title
	 * @param message message
	 * @param level 0 for a normal line, higher for detail
	 */
	public static void putLog(String object, String title, String message, int level) {
		// Level 0 logs at INFO, and any other value, negative ones included, at FINE, which the
		// default logging setup does not print.
		LOGGER.log(level == 0 ? Level.INFO : Level.FINE, object + " " + title + " " + message);
	}

	/**
	 * Logs a line of a data control's screen.
	 *
	 * @param dataControl data control
	 * @param object name of the part that logs
	 * @param title title
	 * @param message message
	 * @param level 0 for a normal line, higher for detail
	 */
	public static void putLog(RJDataControl dataControl, String object, String title, String message, int level) {
		putLog(object, title, message, level);
	}

	/**
	 * Shows the wait cursor on the window of a component.
	 *
	 * @param component the component
	 */
	public static void waitCursor(Component component) {
		setCursor(component, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Shows the default cursor again on the window of a component.
	 *
	 * @param component the component
	 */
	public static void defCursor(Component component) {
		setCursor(component, Cursor.getDefaultCursor());
	}

	private static void setCursor(Component component, Cursor cursor) {
		// A Window is used as it is; otherwise the nearest window ancestor is used, and a
		// component not yet placed in a window leaves every cursor unchanged.
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		if (window != null) {
			window.setCursor(cursor);
		}
	}
}
