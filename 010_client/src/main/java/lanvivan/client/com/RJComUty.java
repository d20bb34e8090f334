/*
 * Static helpers for the screens: finding a component's frame, writing bytes as hex digits and
 * naming a parity group.
 */
package lanvivan.client.com;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Helpers of the screens.
 */
public final class RJComUty {

	/** Caption of a message dialog's cancel button. */
	public static final String CAPTION_MSG_CANCEL = "Cancel";

	/**
	 * Creates the helpers' holder; every helper is static.
	 */
	public RJComUty() {
	}

	/**
	 * Returns the frame that holds a component.
	 *
	 * @param component the component
	 * @return its frame, or null when it is in none
	 */
	public static Frame getTopFrame(Component component) {
		// A Frame passed in is its own answer, because getAncestorOfClass searches only the
		// parents and would return an enclosing frame or null.
		return component instanceof Frame ? (Frame) component
				: (Frame) SwingUtilities.getAncestorOfClass(Frame.class, component);
	}

	/**
	 * Writes bytes as hexadecimal digits, two a byte: {0x0a, 0xff} gives "0AFF".
	 *
	 * @param bytes the bytes
	 * @return the digits
	 */
	public static String btos(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns the signed byte into 0..255, so -1 gives "FF"; an empty
			// array gives an empty string.
			text.append(String.format("%02X", b & 0xff));
		}
		return text.toString();
	}

	/**
	 * Returns the display name of a parity group, "frame-group", e.g. "1-3".
	 *
	 * @param fb4 frame number
	 * @param pg group number
	 * @return the name
	 */
	public static String getPGDsplayName(int fb4, int pg) {
		return fb4 + "-" + pg;
	}
}
