/*
 * Wraps a pool detail, or null for none, as a combo box item whose identity is its pool id.
 * getPoolId maps none to -1, and both equality and hash use that id, so two none items are equal.
 */
package lanvivan.client.baseinfo.aou;

import lanvivan.client.baseinfo.com.RJBaseInfoItem;
import lanvivan.client.com.RJcGuide;
import lanvivan.common.Robj_interface_POOLInfoDetail;

/**
 * An item of the pool combo box: a pool, shown by its id, or none. Items of one pool id are
 * equal.
 */
public class RJBaseInfoItemPool extends RJBaseInfoItem {

	/**
	 * Creates the item.
	 *
	 * @param pool the pool, or null for none
	 */
	public RJBaseInfoItemPool(Robj_interface_POOLInfoDetail pool) {
		super(pool);
	}

	/**
	 * Returns the pool's id.
	 *
	 * @return the id, -1 for none
	 */
	public short getPoolId() {
		return value == null ? -1 : ((Robj_interface_POOLInfoDetail) value).getSPoolId();
	}

	public boolean equals(Object obj) {
		return obj instanceof RJBaseInfoItemPool && ((RJBaseInfoItemPool) obj).getPoolId() == getPoolId();
	}

	public int hashCode() {
		return getPoolId();
	}

	public String toString() {
		// A pool shows the pool guide text followed by its id; none shows the none text.
		return value == null ? RJcGuide.text("BasicInfo/CBOX_NONE") : RJcGuide.text("BasicInfo/CBOX_POOL") + getPoolId();
	}
}
