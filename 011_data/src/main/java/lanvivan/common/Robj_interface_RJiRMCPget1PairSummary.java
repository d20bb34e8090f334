package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiRMCPget1PairSummary.
 */
public interface Robj_interface_RJiRMCPget1PairSummary extends Serializable, Robj_interface_RJiLDEVIndex {

	/**
	 * Returns Async.
	 *
	 * @return the value
	 */
	int getAsync();

	/**
	 * Returns CopyProgress.
	 *
	 * @return the value
	 */
	int getCopyProgress();

	/**
	 * Returns PairCUNo.
	 *
	 * @return the value
	 */
	short getPairCUNo();

	/**
	 * Returns PairControllerID.
	 *
	 * @return the value
	 */
	int getPairControllerID();

	/**
	 * Returns PairCopyTime.
	 *
	 * @return the value
	 */
	String getPairCopyTime();

	/**
	 * Returns PairCreateTime.
	 *
	 * @return the value
	 */
	String getPairCreateTime();

	/**
	 * Returns PairLDEVNo.
	 *
	 * @return the value
	 */
	short getPairLDEVNo();

	/**
	 * Returns PairLDKC.
	 *
	 * @return the value
	 */
	short getPairLDKC();

	/**
	 * Returns PairLU.
	 *
	 * @return the value
	 */
	Robj_interface_RJiRMCPgetHorcPairLU getPairLU();

	/**
	 * Returns PairOption.
	 *
	 * @return the value
	 */
	Robj_interface_RJiRMCPPairOption getPairOption();

	/**
	 * Returns PairRCUID.
	 *
	 * @return the value
	 */
	int getPairRCUID();

	/**
	 * Returns PairRenewTime.
	 *
	 * @return the value
	 */
	String getPairRenewTime();

	/**
	 * Returns PairSN.
	 *
	 * @return the value
	 */
	String getPairSN();

	/**
	 * Returns PairSSID.
	 *
	 * @return the value
	 */
	int getPairSSID();

	/**
	 * Returns PairStatus.
	 *
	 * @return the value
	 */
	int getPairStatus();

	/**
	 * Returns Priority.
	 *
	 * @return the value
	 */
	int getPriority();

	/**
	 * Returns Tracks.
	 *
	 * @return the value
	 */
	int getTracks();

	/**
	 * Returns Type.
	 *
	 * @return the value
	 */
	long getType();
}
