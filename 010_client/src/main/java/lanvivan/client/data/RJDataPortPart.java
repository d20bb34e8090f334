/*
 * Immutable holder of the three arrays that one getPortPart call reads from the server; its
 * package-private constructor means only the data package builds it. The arrays are kept and
 * returned as given, without copying. A caller that changes one therefore changes what other
 * holders see, including the change table, since getPortPart hands the same adapter array to
 * RJDataChange.
 */
package lanvivan.client.data;

import lanvivan.common.Robj_interface_RJiCHAInfoDetail;
import lanvivan.common.Robj_interface_RJiPortAttributeInfoDetail;
import lanvivan.common.Robj_interface_RJiPortInfoDetail;

/**
 * The ports of the array as the data control read them: their details, their attributes and
 * the channel adapters (CHA).
 */
public class RJDataPortPart {

	private final Robj_interface_RJiPortInfoDetail[] portInfoDetail;
	private final Robj_interface_RJiPortAttributeInfoDetail[] portAttributeInfoDetail;
	private final Robj_interface_RJiCHAInfoDetail[] chaInfoDetail;

	RJDataPortPart(Robj_interface_RJiPortInfoDetail[] portInfoDetail,
			Robj_interface_RJiPortAttributeInfoDetail[] portAttributeInfoDetail,
			Robj_interface_RJiCHAInfoDetail[] chaInfoDetail) {
		this.portInfoDetail = portInfoDetail;
		this.portAttributeInfoDetail = portAttributeInfoDetail;
		this.chaInfoDetail = chaInfoDetail;
	}

	/**
	 * Returns the ports' details.
	 *
	 * @return the details
	 */
	public Robj_interface_RJiPortInfoDetail[] getPortInfoDetail() {
		return portInfoDetail;
	}

	/**
	 * Returns the ports' attributes.
	 *
	 * @return the attributes
	 */
	public Robj_interface_RJiPortAttributeInfoDetail[] getPortAttributeInfoDetail() {
		return portAttributeInfoDetail;
	}

	/**
	 * Returns the channel adapters.
	 *
	 * @return the adapters
	 */
	public Robj_interface_RJiCHAInfoDetail[] getCHAInfoDetail() {
		return chaInfoDetail;
	}
}
