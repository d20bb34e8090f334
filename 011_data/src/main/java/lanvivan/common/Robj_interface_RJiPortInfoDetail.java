package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiPortInfoDetail.
 */
public interface Robj_interface_RJiPortInfoDetail extends Serializable {

	/**
	 * Returns ByDKCChannelSpeed.
	 *
	 * @return the value
	 */
	byte getByDKCChannelSpeed();

	/**
	 * Returns ByPortFibreTopology.
	 *
	 * @return the value
	 */
	byte getByPortFibreTopology();

	/**
	 * Returns ByPortKindNo.
	 *
	 * @return the value
	 */
	byte getByPortKindNo();

	/**
	 * Returns ByPortWWN.
	 *
	 * @return the value
	 */
	byte[] getByPortWWN();

	/**
	 * Returns ByUserChannelSpeed.
	 *
	 * @return the value
	 */
	byte getByUserChannelSpeed();

	/**
	 * Returns SPort.
	 *
	 * @return the value
	 */
	short getSPort();

	/**
	 * Returns SPortFibreAddress.
	 *
	 * @return the value
	 */
	short getSPortFibreAddress();

	/**
	 * Returns SSLPR.
	 *
	 * @return the value
	 */
	short getSSLPR();

	/**
	 * Returns StrPortDisplayName.
	 *
	 * @return the value
	 */
	String getStrPortDisplayName();

	/**
	 * Returns StrPortKindName.
	 *
	 * @return the value
	 */
	String getStrPortKindName();

	/**
	 * Returns BPortSecuritySwitch.
	 *
	 * @return the value
	 */
	boolean isBPortSecuritySwitch();
}
