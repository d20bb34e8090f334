/*
 * Loads screen icons by file name relative to this class's package and keeps them in a map for the
 * life of the program. createPilesupImageIcon builds overlays from those cached icons but does not
 * cache the overlays it makes.
 */
package lanvivan.client.exdevice.icon;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the external device screens, read from lanvivan/client/exdevice/icon; an icon
 * that is not there is a blank 16x16 placeholder.
 */
public final class IconManager {

	private static final IconManager INSTANCE = new IconManager();

	private final Map<String, Icon> icons = new HashMap<String, Icon>();

	private IconManager() {
	}

	/**
	 * Returns the icon manager.
	 *
	 * @return the manager
	 */
	public static IconManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns an icon.
	 *
	 * @param name the image's file name
	 * @return the icon
	 */
	public synchronized Icon getIcon(String name) {
		Icon icon = icons.get(name);
		if (icon == null) {
			// A name without a leading slash resolves against this class's package.
			URL url = IconManager.class.getResource(name);
			icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
			// The blank placeholder is cached too, so a missing file is looked up only once.
			icons.put(name, icon);
		}
		return icon;
	}

	/**
	 * Returns an icon with another drawn over it.
	 *
	 * @param base the lower image's file name
	 * @param sub the upper image's file name
	 * @return the icon
	 */
	public Icon createPilesupImageIcon(String base, String sub) {
		Icon lower = getIcon(base);
		Icon upper = getIcon(sub);
		// The overlay is as large as the larger icon in each direction: a 16x16 icon under an 8x8
		// one gives 16x16. Both are drawn at the top left, the lower one first so the upper one
		// covers it.
		BufferedImage image = new BufferedImage(Math.max(lower.getIconWidth(), upper.getIconWidth()),
				Math.max(lower.getIconHeight(), upper.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics();
		lower.paintIcon(null, g, 0, 0);
		upper.paintIcon(null, g, 0, 0);
		// Frees the graphics context once both images are drawn; the image keeps what was painted.
		g.dispose();
		return new ImageIcon(image);
	}
}
