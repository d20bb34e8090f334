/*
 * Holds an external volume group's index, a text summary of its LDEVs and its path group number,
 * all fixed when the group is created.
 */
package lanvivan.client.exdevice.data;

import lanvivan.common.Robj_interface_RJiPGIndex;

/**
 * An external volume group (VPG): its index, a summary of its LDEVs and its path group.
 */
public class VpgInfo {

	private final Robj_interface_RJiPGIndex exdVpg;
	private final String ldevSummary;
	private final Integer pathGroupInfo;

	/**
	 * Creates the group.
	 *
	 * @param exdVpg its index
	 * @param ldevSummary a summary of its LDEVs
	 * @param pathGroupInfo its path group number
	 */
	public VpgInfo(Robj_interface_RJiPGIndex exdVpg, String ldevSummary, Integer pathGroupInfo) {
		this.exdVpg = exdVpg;
		this.ldevSummary = ldevSummary;
		this.pathGroupInfo = pathGroupInfo;
	}

	/**
	 * Returns the group's index.
	 *
	 * @return the index
	 */
	public Robj_interface_RJiPGIndex getEXDVpg() {
		// This index is the type that ElementUtilities.getGroupSortObject turns into a sort key of
		// frame, then group number.
		return exdVpg;
	}

	/**
	 * Returns a summary of the group's LDEVs.
	 *
	 * @return the summary
	 */
	public String getLdevSummary() {
		return ldevSummary;
	}

	/**
	 * Returns the group's path group.
	 *
	 * @return the path group number
	 */
	public Integer getPathGroupInfo() {
		return pathGroupInfo;
	}
}
