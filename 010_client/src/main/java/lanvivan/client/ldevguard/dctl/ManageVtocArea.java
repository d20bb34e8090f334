/*
 * Keeps each LDEV's VTOC area as read and as edited; an edit may move only the end, so start and
 * track size always come from the read area. load must run first and replaces everything. Keys
 * come from ManageLdevInfo.key, and every public method holds the object's lock.
 */
package lanvivan.client.ldevguard.dctl;

import java.util.HashMap;
import java.util.Map;

import lanvivan.client.openldevguard.dctl.com.ManageReadWriteDataInterface;
import lanvivan.serverux.dataimpl.ODGDLdevGuard;

/**
 * The LDEVs' VTOC areas: as read, with the end as changed on the screen.
 */
public class ManageVtocArea implements ManageReadWriteDataInterface {

	/** By LDEV: the area as read, then the end as changed. */
	private final Map<Integer, RJDGDVtocArea[]> areas = new HashMap<Integer, RJDGDVtocArea[]>();

	synchronized void load(ODGDLdevGuard[] records) {
		areas.clear();
		for (ODGDLdevGuard r : records) {
			RJDGDVtocArea area = new RJDGDVtocArea(r.nVtocStartCC, r.nVtocStartHH, r.nVtocEndCC, r.nVtocEndHH, r.nTrackSize);
			// Both slots start as the same object. setEnd replaces the second slot with a new area
			// instead of changing it, so the first keeps the values as read.
			areas.put(ManageLdevInfo.key(r.nLDKC, r.nCU, r.nLDEV), new RJDGDVtocArea[] {area, area});
		}
	}

	/**
	 * Not synchronized itself; only synchronized methods call it, and they already hold the lock.
	 * An unknown LDEV gets a fresh area built from zeros, so the getters return its values instead
	 * of failing.
	 */
	private RJDGDVtocArea area(int ldkc, int cu, int ldev) {
		RJDGDVtocArea[] a = areas.get(ManageLdevInfo.key(ldkc, cu, ldev));
		return a == null ? new RJDGDVtocArea(0, 0, 0, 0) : a[1];
	}

	/**
	 * Tells whether the LDEV's VTOC area can be changed: it is known and has one.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return true when it can
	 */
	public synchronized boolean canChgVtocArea(int ldkc, int cu, int ldev) {
		// Reads the edited area, whose track size always equals the one read, because setEnd
		// copies it.
		return area(ldkc, cu, ldev).getTrackSize() > 0;
	}

	/**
	 * Returns the cylinder the area starts at.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the cylinder
	 */
	public synchronized int getStartCC(int ldkc, int cu, int ldev) {
		return area(ldkc, cu, ldev).getStartCC();
	}

	/**
	 * Returns the head the area starts at.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the head
	 */
	public synchronized int getStartHH(int ldkc, int cu, int ldev) {
		return area(ldkc, cu, ldev).getStartHH();
	}

	/**
	 * Returns the cylinder the area ends at, as changed.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the cylinder
	 */
	public synchronized int getEndCC(int ldkc, int cu, int ldev) {
		return area(ldkc, cu, ldev).getEndCC();
	}

	/**
	 * Returns the head the area ends at, as changed.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the head
	 */
	public synchronized int getEndHH(int ldkc, int cu, int ldev) {
		return area(ldkc, cu, ldev).getEndHH();
	}

	/**
	 * Returns the LDEV's track size.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @return the size, 0 for an LDEV without a VTOC area
	 */
	public synchronized int getTrackSize(int ldkc, int cu, int ldev) {
		return area(ldkc, cu, ldev).getTrackSize();
	}

	/**
	 * Changes the end of the LDEV's VTOC area; an LDEV without one is left as it is.
	 *
	 * @param ldkc LDKC number
	 * @param cu CU number
	 * @param ldev LDEV number
	 * @param endCC the end's cylinder
	 * @param endHH the end's head
	 */
	public synchronized void setEnd(int ldkc, int cu, int ldev, int endCC, int endHH) {
		if (canChgVtocArea(ldkc, cu, ldev)) {
			RJDGDVtocArea[] a = areas.get(ManageLdevInfo.key(ldkc, cu, ldev));
			// With start 0/1, end 10/14 as read, setting the end to 11/0 gives start 0/1, end 11/0
			// and the track size as read.
			a[1] = new RJDGDVtocArea(a[0].getStartCC(), a[0].getStartHH(), endCC, endHH, a[0].getTrackSize());
		}
	}

	/** {@inheritDoc} */
	public synchronized boolean isModify(int ldkc, int cu, int ldev) {
		RJDGDVtocArea[] a = areas.get(ManageLdevInfo.key(ldkc, cu, ldev));
		// Only the end is compared, so setting it back to the end as read makes this false again;
		// an unknown LDEV gives false.
		return a != null && (a[0].getEndCC() != a[1].getEndCC() || a[0].getEndHH() != a[1].getEndHH());
	}
}
