/*
 * Checks that RJDGDDataControl reads volumes through the control and exposes each one's emulation,
 * capacity, guard and VTOC end. It also checks that the operation state gates guard and VTOC
 * changes, and that applyData writes a changed guard and VTOC area so a freshly built RJDGDLdev
 * reports them as its original values. The test treats the {0, 0} result of readData and applyData
 * as success.
 */
package lanvivan.client.ldevguard.dctl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanvivan.client.data.StandInControl;
import lanvivan.client.ldevguard.gui.RJDGDDefine;

import org.junit.Test;

/**
 * The LDEV guard reads and sets a volume's guard status and VTOC area on the array.
 */
public class RJDGDLdevTest {

	@Test
	public void readsAndSetsGuardStatusAndVtocArea() throws Exception {
		try (StandInControl standIn = new StandInControl()) {
			RJDGDDataControl control = new RJDGDDataControl(standIn.getControl());
			assertArrayEquals(new int[] {0, 0}, control.readData());
			RJDGDLdev[] ldevs = control.getLdevs();
			RJDGDLdev ldev = ldevs[1];
			assertEquals("00:00:01", ldev.toString());
			assertEquals("3390-V", ldev.getEmulation());
			assertEquals("OPEN-V", ldevs[3].getEmulation());
			assertEquals(8388608, ldev.getCapacity());
			assertEquals(RJDGDDefine.GUARD_RW, ldev.getGuard());
			assertEquals(14, ldev.getEndHH());
			assertFalse(ldev.canChgAttribute());
			// Before this call canChgAttribute is false; the two operation flags are OR-ed into
			// one value, which enables both kinds of change for ldevs[1].
			control.getOperationState().setOperation(VrmOperation.OPERATION_GUARD_STATUS | VrmOperation.OPERATION_VTOC_AREA);
			assertTrue(ldev.canChgAttribute() && ldev.canChgVtoc());
			// Enabling the operations does not unlock every volume: ldevs[0] still refuses VTOC
			// changes and ldevs[2] still refuses attribute changes.
			assertFalse(ldevs[0].canChgVtoc());
			assertFalse(ldevs[2].canChgAttribute());

			ldev.setGuard(RJDGDDefine.GUARD_RO);
			ldev.setVtocArea(2, 5);
			assertTrue(ldev.isModify());
			assertEquals(RJDGDDefine.GUARD_RW, ldev.getOriginalGuard());
			assertArrayEquals(new int[] {0, 0}, control.applyData());
			// A new object for 0, 0, 1 (shown as "00:00:01") re-reads the volume, so the values
			// written by applyData now count as the originals and nothing is modified.
			ldev = new RJDGDLdev(control, 0, 0, 1);
			assertFalse(ldev.isModify());
			assertEquals(RJDGDDefine.GUARD_RO, ldev.getOriginalGuard());
			assertEquals(2, ldev.getEndCC());
			assertEquals(5, ldev.getEndHH());

			// Puts back RW and the VTOC end of 0/14 read at the start.
			ldev.setGuard(RJDGDDefine.GUARD_RW);
			ldev.setVtocArea(0, 14);
			assertArrayEquals(new int[] {0, 0}, control.applyData());
		}
	}
}
