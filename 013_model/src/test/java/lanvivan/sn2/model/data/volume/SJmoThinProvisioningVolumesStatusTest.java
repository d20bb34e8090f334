/*
 * Builds one Volume record from a JSON member definition, fills its keys and checks that
 * SJmoThinProvisioningVolumesStatus copies the status, the progress and the async-deleting flag
 * out of it; it also checks that a null record is refused with SJmoException.
 */
package lanvivan.sn2.model.data.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataUtility;

import lanvivan.sn2.model.SJmoException;
import lanvivan.sn2.model.inf.SJmoKeyValueDefine_IF;

/** One volume of a data saving status answer becomes the model's status object. */
public class SJmoThinProvisioningVolumesStatusTest {

	@Test
	public void takesTheValuesOfOneVolume() throws Exception {
		// The definition declares a type for each key that is filled below; the id is an int
		// array, the two statuses are ints and the deleting flag is a boolean.
		String definition = "{\"id\": \"Volume\", \"members\": [{\"key\": \"Id\", \"type\": \"int[]\"},"
				+ " {\"key\": \"DataSavingStatus\", \"type\": \"int\"}, {\"key\": \"DataSavingStatusProgress\", \"type\": \"int\"},"
				+ " {\"key\": \"DataSavingAsyncDeletingStatus\", \"type\": \"boolean\"}]}";
		SanData volume = SanDataUtility.readDataFromJSON(
				new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)), "Volume");
		// The values 3, 40 and true are distinct, so each getter asserted below can only pass by
		// reading its own key.
		volume.putIntArray(SJmoKeyValueDefine_IF.KEY_ID, new int[] { 0, 1, 2 });
		volume.putInt(SJmoKeyValueDefine_IF.KEY_DATASAVINGSTATUS, 3);
		volume.putInt(SJmoKeyValueDefine_IF.KEY_DATASAVINGSTATUSPROGRESS, 40);
		volume.putBoolean(SJmoKeyValueDefine_IF.KEY_DATASAVINGASYNCDELETINGSTATUS, true);

		SJmoThinProvisioningVolumesStatus status = new SJmoThinProvisioningVolumesStatus(volume);

		assertEquals(3, status.getIDataSavingStatus());
		assertEquals(40, status.getIDataSavingStatusProgress());
		assertTrue(status.getBDataSavingAsyncDeletingStatus());
	}

	/**
	 * With no record at all, the constructor has to throw SJmoException instead of making an empty
	 * status.
	 */
	@Test(expected = SJmoException.class)
	public void noVolumeIsRefused() throws Exception {
		new SJmoThinProvisioningVolumesStatus(null);
	}
}
