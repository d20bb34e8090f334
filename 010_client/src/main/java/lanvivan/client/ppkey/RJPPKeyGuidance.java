/*
 * Holds one Text for each licence key screen string. The guide is looked up on each getGuidance
 * call, not at construction.
 */
package lanvivan.client.ppkey;

import lanvivan.client.com.RJcGuide;

/**
 * The texts of the licence key screens, read from the guide ("PPKey/...").
 */
public class RJPPKeyGuidance {

	/** Header of the licence capacity column. */
	public final Text licenseCapacityHeader = new Text("PPKey/LicenseCapacity");

	/** Header of the current number column. */
	public final Text currentNumberHeader = new Text("PPKey/CurrentNumber");

	/** Header of the total number column. */
	public final Text totalNumberHeader = new Text("PPKey/TotalNumber");

	/** The key list holds no installed key. */
	public final Text noKeyInstalled = new Text("PPKey/NoKeyInstalled");

	/**
	 * A text of the guide.
	 */
	public static final class Text {

		private final String key;

		/**
		 * Package-private, so only this package makes texts.
		 */
		Text(String key) {
			this.key = key;
		}

		/**
		 * Returns the text.
		 *
		 * @return the text, the key when the guide has none
		 */
		public String getGuidance() {
			String text = RJcGuide.text(key);
			// When the guide has no entry, the key itself is shown, for example
			// "PPKey/NoKeyInstalled".
			return text == null ? key : text;
		}
	}
}
