/*
 * Wraps the details of one LDEV for a basic information table row and formats its columns. The
 * getters read the details directly. The static toPGString and toCapacityString take what
 * getVDEVIndex, getVolumeFlag and getCapacity return, so a table model can build the parity group
 * and capacity texts from them.
 */
package lanvivan.client.baseinfo.com;

import lanvivan.client.com.RJcElement;
import lanvivan.common.Robj_interface_RJiVDEVIndex;
import lanvivan.serverux.dataimpl.RJiLDEVInfoDetail3;

/**
 * An LDEV shown in a row of a table of the basic information: its number "LDKC:CU:LDEV", its
 * emulation type, capacity and parity group.
 */
public class RJBaseInfoLDEVElement extends RJBaseInfoElement {

	/** Volume flag of an open-system volume, whose capacity is shown in MB. */
	private static final int OPEN_VOLUME = 3;

	/** The LDEV's details. */
	protected final RJiLDEVInfoDetail3 ldevDetail;

	/** Whether the LDEV is a virtual volume, which has no parity group of its own. */
	private final boolean virtual;

	/**
	 * Creates the element.
	 *
	 * @param ldevDetail3 the LDEV's details
	 * @param supplier the data supplier
	 * @param virtual whether the LDEV is a virtual volume
	 */
	public RJBaseInfoLDEVElement(RJiLDEVInfoDetail3 ldevDetail3, RJBaseInfoDataSupplier supplier, boolean virtual) {
		super(supplier);
		this.ldevDetail = ldevDetail3;
		this.virtual = virtual;
	}

	/**
	 * Returns the LDEV's details.
	 *
	 * @return the details
	 */
	public RJiLDEVInfoDetail3 getLDEVDetail() {
		return ldevDetail;
	}

	/**
	 * Returns the emulation type.
	 *
	 * @return its number as text
	 */
	public String getEmulationType() {
		return String.valueOf(ldevDetail.getIEmulationType());
	}

	/**
	 * Returns the capacity.
	 *
	 * @return the size in KB
	 */
	public Long getCapacity() {
		return Long.valueOf(ldevDetail.getLLDEVSize());
	}

	/**
	 * Returns the VDEV that holds the LDEV.
	 *
	 * @return the VDEV, or null for a virtual volume
	 */
	public Robj_interface_RJiVDEVIndex getVDEVIndex() {
		// The details object serves as the VDEV index itself, and a virtual volume returns null so
		// that toPGString writes "-".
		return virtual ? null : ldevDetail;
	}

	/**
	 * Returns the volume flag.
	 *
	 * @return the flag, 3 for an open-system volume
	 */
	public int getVolumeFlag() {
		return ldevDetail.getByVolumeFlag();
	}

	/**
	 * Writes a VDEV's parity group as "FB4-PG".
	 *
	 * @param vdev the VDEV, or null
	 * @return the text, "-" for none
	 */
	public static String toPGString(Robj_interface_RJiVDEVIndex vdev) {
		// For example, FB4 1 and PG 3 give "1-3".
		return vdev == null ? "-" : vdev.getIFB4() + "-" + vdev.getIPG();
	}

	/**
	 * Writes a capacity: in MB with two decimals for an open-system volume, else in blocks.
	 *
	 * @param volumeFlag the volume flag
	 * @param capacity the size in KB
	 * @return the text
	 */
	public static String toCapacityString(int volumeFlag, Long capacity) {
		if (volumeFlag == OPEN_VOLUME) {
			// Dividing by 1024.0 turns KB into MB, so 3072 KB gives "3.00 MB"; String.format uses
			// the default locale for the decimal mark.
			return String.format("%.2f MB", capacity.longValue() / 1024.0);
		}
		// There are two blocks to a KB, so 100 KB gives "200 blk". The multiplication unboxes
		// capacity, so a null capacity throws a NullPointerException here.
		return capacity * 2 + " blk";
	}

	/**
	 * Returns the LDEV's number, "LDKC:CU:LDEV" in hexadecimal.
	 *
	 * @return the number
	 */
	public String toString() {
		// LDKC, CU and LDEV are each written with width 2 and joined by colons in that order, the
		// same form that RJBaseInfoPGLDEVTablePanel uses for its rows.
		return RJcElement.toHexString(ldevDetail.getSLDKC(), 2) + ":" + RJcElement.toHexString(ldevDetail.getSCU(), 2)
				+ ":" + RJcElement.toHexString(ldevDetail.getSLDEV(), 2);
	}
}
