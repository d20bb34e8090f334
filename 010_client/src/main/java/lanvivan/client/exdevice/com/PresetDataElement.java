package lanvivan.client.exdevice.com;

import lanvivan.client.exdevice.data.PresetData;

/**
 * An element that shows a prepared (preset) operation.
 */
public interface PresetDataElement {

	/**
	 * Returns the prepared operation.
	 *
	 * @return the operation's data
	 */
	PresetData getPresetData();
}
