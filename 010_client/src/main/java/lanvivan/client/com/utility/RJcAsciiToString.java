/*
 * Parses a comma-separated list of decimal codes, trimming each one, and appends each as one char.
 */
package lanvivan.client.com.utility;

/**
 * Turns a start parameter given as ASCII codes into its text.
 */
public final class RJcAsciiToString {

	private RJcAsciiToString() {
	}

	/**
	 * Turns decimal character codes separated by commas into text: "65,98,99" gives "Abc".
	 *
	 * @param codes the codes
	 * @return the text
	 * @throws NumberFormatException when a code is not a number
	 */
	public static String change(String codes) {
		StringBuilder text = new StringBuilder();
		for (String code : codes.split(",")) {
			// The cast keeps the low 16 bits, so 65601 becomes 65, "A"; an empty input or an empty
			// item throws.
			text.append((char) Integer.parseInt(code.trim()));
		}
		return text.toString();
	}
}
