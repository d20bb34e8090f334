/*
 * Header and label text looked up by key on every getText call. It falls back to the key itself,
 * so a missing guide entry still shows some text.
 */
package lanvivan.client.exdevice.com;

import lanvivan.client.com.RJcGuide;

/**
 * A text of the external device screens, read from the guide.
 */
public class Guidance {

	private final String key;

	/**
	 * Creates the text of a key.
	 *
	 * @param key the guide's key, "Section/Name"
	 */
	public Guidance(String key) {
		this.key = key;
	}

	/**
	 * Returns the text.
	 *
	 * @return the text, the key when the guide has none
	 */
	public String getText() {
		String text = RJcGuide.text(key);
		return text == null ? key : text;
	}
}
