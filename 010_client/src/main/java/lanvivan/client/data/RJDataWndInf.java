/*
 * Immutable pair of a guide text and an optional color; a null color leaves the component its own
 * color.
 */
package lanvivan.client.data;

import java.awt.Color;

/**
 * A window text: the guidance shown and its color.
 */
public class RJDataWndInf {

	/** Guidance text. */
	private final String guidance;

	/** Color, or null for the component's own. */
	private final Color color;

	/**
	 * Creates the window text.
	 *
	 * @param guidance guidance text
	 * @param color color, or null
	 */
	public RJDataWndInf(String guidance, Color color) {
		this.guidance = guidance;
		this.color = color;
	}

	/**
	 * Returns the guidance text.
	 *
	 * @return the text
	 */
	public String getGuidance() {
		return guidance;
	}

	/**
	 * Returns the color.
	 *
	 * @return the color, or null
	 */
	public Color getColor() {
		return color;
	}
}
