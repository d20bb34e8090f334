package lanvivan.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Data passed by value through the array's management server: MRCFgetQSPairLdev2.
 */
public interface Robj_interface_MRCFgetQSPairLdev2 extends Serializable {

	/**
	 * Returns IPairStatus.
	 *
	 * @return the value
	 */
	int getIPairStatus();

	/**
	 * Returns LPVolUsedPool.
	 *
	 * @return the value
	 */
	long getLPVolUsedPool();

	/**
	 * Returns LSVolUsedPool.
	 *
	 * @return the value
	 */
	long getLSVolUsedPool();

	/**
	 * Returns RobjLDEVIndex.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getRobjLDEVIndex();

	/**
	 * Returns RobjPairLdevIndex.
	 *
	 * @return the value
	 */
	Robj_interface_RJiLDEVIndex getRobjPairLdevIndex();

	/**
	 * Returns SCtgId.
	 *
	 * @return the value
	 */
	short getSCtgId();

	/**
	 * Returns SMuNum.
	 *
	 * @return the value
	 */
	short getSMuNum();

	/**
	 * Returns SPairKind.
	 *
	 * @return the value
	 */
	short getSPairKind();

	/**
	 * Returns SPairRate.
	 *
	 * @return the value
	 */
	short getSPairRate();

	/**
	 * Returns SPoolId.
	 *
	 * @return the value
	 */
	short getSPoolId();

	/**
	 * Returns SPoolStatus.
	 *
	 * @return the value
	 */
	short getSPoolStatus();

	/**
	 * Returns SSvolHide.
	 *
	 * @return the value
	 */
	short getSSvolHide();

	/**
	 * Returns SVolAtrb.
	 *
	 * @return the value
	 */
	short getSVolAtrb();

	/**
	 * Returns SWriteHist.
	 *
	 * @return the value
	 */
	short getSWriteHist();

	/**
	 * Returns SnapshotDate.
	 *
	 * @return the value
	 */
	Date getSnapshotDate();
}
