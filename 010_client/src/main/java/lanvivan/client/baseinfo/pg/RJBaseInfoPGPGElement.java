/*
 * Wraps the LDEV status read for one parity group and gives the PG status list its name and status
 * text. Identity rests on the "FB4-PG" name alone: equals and hashCode both use toString, so two
 * reads of one group compare equal even when their statuses differ.
 */
package lanvivan.client.baseinfo.pg;

import lanvivan.client.baseinfo.com.RJBaseInfoDataSupplier;
import lanvivan.client.baseinfo.com.RJBaseInfoElement;
import lanvivan.client.com.RJcGuide;
import lanvivan.common.Robj_interface_RJiPGIndex;
import lanvivan.serverux.dataimpl.DKCgetLDEVStatusByPG;

/**
 * A parity group in the PG status list, with the status of its LDEVs: 0 when it has none, 1
 * when all are normal, else the status of one that is not; as the list's folder reads it, 9 is
 * no warning either.
 */
public class RJBaseInfoPGPGElement extends RJBaseInfoElement {

	/** The status read. */
	private final DKCgetLDEVStatusByPG status;

	/**
	 * Creates the element.
	 *
	 * @param status the status read for the group
	 * @param supplier the data supplier
	 */
	public RJBaseInfoPGPGElement(DKCgetLDEVStatusByPG status, RJBaseInfoDataSupplier supplier) {
		super(supplier);
		this.status = status;
	}

	/**
	 * Returns the status of the group's LDEVs.
	 *
	 * @return the status
	 */
	public byte getStatus() {
		return status.getByLDEVStatus();
	}

	/**
	 * Returns the parity group.
	 *
	 * @return the group
	 */
	public Robj_interface_RJiPGIndex getPGIndex() {
		return status.getObjPGIndex();
	}

	/**
	 * Returns the text of the status.
	 *
	 * @return "no LDEV", normal or warning
	 */
	public String getStatusText() {
		switch (getStatus()) {
		case 0:
			return RJcGuide.text("BasicInfo/PG_NO_LDEV");
		case 1:
		// Status 9 shares the normal text with 1, and 0 has its own no-LDEV text. Any other code
		// is a warning with its number, so 4 gives the warning text plus " (4)".
		case 9:
			return RJcGuide.text("CVS/COM_NORMAL");
		default:
			return RJcGuide.text("CVS/COM_WARNING") + " (" + getStatus() + ")";
		}
	}

	public boolean equals(Object obj) {
		return obj instanceof RJBaseInfoPGPGElement && toString().equals(obj.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Returns the group's name, "FB4-PG".
	 *
	 * @return the name
	 */
	public String toString() {
		// A null parity group index throws a NullPointerException here, and so also in equals and
		// hashCode.
		return getPGIndex().getIFB4() + "-" + getPGIndex().getIPG();
	}
}
