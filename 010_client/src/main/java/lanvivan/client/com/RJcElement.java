/*
 * Holds a helper that writes numbers as zero-padded upper-case hex.
 */
package lanvivan.client.com;

/**
 * An element shown by the screens' tables and trees.
 */
public class RJcElement {

	/**
	 * Writes a number in upper-case hexadecimal with at least a number of digits: 10 and 2
	 * give "0A".
	 *
	 * @param value the number
	 * @param length least number of digits
	 * @return the digits
	 */
	public static String toHexString(int value, int length) {
		StringBuilder text = new StringBuilder(Integer.toHexString(value).toUpperCase());
		// Pads only and never cuts: 300 with length 2 gives "12C", and a negative number gives its
		// eight two's-complement digits.
		while (text.length() < length) {
			text.insert(0, '0');
		}
		return text.toString();
	}
}
