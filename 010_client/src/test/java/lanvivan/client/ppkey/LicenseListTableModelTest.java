/*
 * Checks that LicenseListTableModel shows the counters wrapped by LicenseCounterWrapperList
 * ordered by capacity and toggles the sort. It also checks that it records a new count per row
 * without touching the current count, and that setLicensesTo copies the edited counts into cloned
 * counters.
 */
package lanvivan.client.ppkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import lanvivan.serverux.dataimpl.PPKLicenseCounter;

import org.junit.Test;

/**
 * The licence count table shows the counters by capacity, sorts them and prepares count changes.
 */
public class LicenseListTableModelTest {

	@Test
	public void showsSortsAndPreparesCounts() {
		// The counters are given as 50 then 10, but the rows come back as 10 then 50, so the model
		// starts in ascending capacity order.
		List<PPKLicenseCounter> counters = Arrays.asList(counter(50, 2), counter(10, 3));
		LicenseCounterWrapperList wrappers = new LicenseCounterWrapperList(counters);
		LicenseListTableModel model = new LicenseListTableModel(new RJPPKeyGuidance(), wrappers);
		assertEquals("Licence Capacity", model.getColumnName(LicenseListTableModel.LICENSE_CAPACITY));
		assertEquals(10, model.getValueAt(0, LicenseListTableModel.LICENSE_CAPACITY));
		assertEquals(50, model.getValueAt(1, LicenseListTableModel.LICENSE_CAPACITY));
		// The total is capacity times current count summed: 50*2 + 10*3 = 130.
		assertEquals(130, wrappers.getTotalCurrentCapacity());

		// After two calls on the same column, row 0 holds capacity 50, so the order ends up
		// descending.
		model.setSortAt(LicenseListTableModel.LICENSE_CAPACITY);
		model.setSortAt(LicenseListTableModel.LICENSE_CAPACITY);
		assertEquals(50, model.getValueAt(0, LicenseListTableModel.LICENSE_CAPACITY));
		// Row 0 (capacity 50) now shows 4 as its total and is marked modified, while its current
		// count stays 2.
		model.updateLicenseCount(0, 4);
		assertTrue(model.isModifiedAt(0));
		assertFalse(model.isModifiedAt(1));
		assertEquals(4, model.getValueAt(0, LicenseListTableModel.TOTAL_NUMBER));
		assertEquals(2, model.getCurrentLicenseCountAt(0));

		List clones = LicenseCounterWrapperList.createCloneCounterList(counters);
		// The edited count 4 goes into the clone of the capacity-50 counter; the source counter
		// keeps 2.
		wrappers.setLicensesTo(clones);
		assertEquals(4, ((PPKLicenseCounter) clones.get(0)).nModifyNum);
		assertEquals(2, counters.get(0).nModifyNum);
	}

	private static PPKLicenseCounter counter(int capacity, int count) {
		PPKLicenseCounter counter = new PPKLicenseCounter();
		counter.nCapaKind = capacity;
		counter.nCurrentNum = count;
		counter.nModifyNum = count;
		return counter;
	}
}
