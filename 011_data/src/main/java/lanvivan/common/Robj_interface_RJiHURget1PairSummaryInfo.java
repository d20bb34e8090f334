package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: RJiHURget1PairSummaryInfo.
 */
public interface Robj_interface_RJiHURget1PairSummaryInfo extends Serializable {

	/**
	 * Returns Agree.
	 *
	 * @return the value
	 */
	int getAgree();

	/**
	 * Returns CFW.
	 *
	 * @return the value
	 */
	int getCFW();

	/**
	 * Returns CTGrp.
	 *
	 * @return the value
	 */
	int getCTGrp();

	/**
	 * Returns CopyTime.
	 *
	 * @return the value
	 */
	String getCopyTime();

	/**
	 * Returns Delta.
	 *
	 * @return the value
	 */
	int getDelta();

	/**
	 * Returns Diff.
	 *
	 * @return the value
	 */
	int getDiff();

	/**
	 * Returns ErrLv.
	 *
	 * @return the value
	 */
	int getErrLv();

	/**
	 * Returns External.
	 *
	 * @return the value
	 */
	int getExternal();

	/**
	 * Returns HostPairStatus.
	 *
	 * @return the value
	 */
	String getHostPairStatus();

	/**
	 * Returns Intermix.
	 *
	 * @return the value
	 */
	int getIntermix();

	/**
	 * Returns MirrorID.
	 *
	 * @return the value
	 */
	int getMirrorID();

	/**
	 * Returns MjnlGrp.
	 *
	 * @return the value
	 */
	int getMjnlGrp();

	/**
	 * Returns ModelID.
	 *
	 * @return the value
	 */
	int getModelID();

	/**
	 * Returns PVolInfo.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLUPathIndex getPVolInfo();

	/**
	 * Returns PairKind.
	 *
	 * @return the value
	 */
	int getPairKind();

	/**
	 * Returns PairSN.
	 *
	 * @return the value
	 */
	String getPairSN();

	/**
	 * Returns PairStatus.
	 *
	 * @return the value
	 */
	int getPairStatus();

	/**
	 * Returns PathID.
	 *
	 * @return the value
	 */
	int getPathID();

	/**
	 * Returns PathType.
	 *
	 * @return the value
	 */
	int getPathType();

	/**
	 * Returns Priority.
	 *
	 * @return the value
	 */
	int getPriority();

	/**
	 * Returns Progress.
	 *
	 * @return the value
	 */
	int getProgress();

	/**
	 * Returns RjnlGrp.
	 *
	 * @return the value
	 */
	int getRjnlGrp();

	/**
	 * Returns SEQCHK.
	 *
	 * @return the value
	 */
	int getSEQCHK();

	/**
	 * Returns SVolInfo.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLUPathIndex getSVolInfo();

	/**
	 * Returns CtgEnable.
	 *
	 * @return the value
	 */
	boolean isCtgEnable();
}
