package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairDetail2.
 */
public interface Robj_interface_MRCFsetQSPairDetail2 extends Serializable, Robj_interface_MRCFsetQSPairDetail {

	/**
	 * Returns SSnapshotKind.
	 *
	 * @return the value
	 */
	short getSSnapshotKind();

	/**
	 * Sets RobjPVolIndex.
	 *
	 * @param value the value
	 */
	void setRobjPVolIndex(Robj_interface_RJiLDEVIndex value);

	/**
	 * Sets RobjSVolIndex.
	 *
	 * @param value the value
	 */
	void setRobjSVolIndex(Robj_interface_RJiLDEVIndex value);

	/**
	 * Sets SCmdKind.
	 *
	 * @param value the value
	 */
	void setSCmdKind(short value);

	/**
	 * Sets SCmdOpt.
	 *
	 * @param value the value
	 */
	void setSCmdOpt(short value);

	/**
	 * Sets SMuNum.
	 *
	 * @param value the value
	 */
	void setSMuNum(short value);

	/**
	 * Sets SPairKind.
	 *
	 * @param value the value
	 */
	void setSPairKind(short value);

	/**
	 * Sets SPoolId.
	 *
	 * @param value the value
	 */
	void setSPoolId(short value);

	/**
	 * Sets SSnapshotKind.
	 *
	 * @param value the value
	 */
	void setSSnapshotKind(short value);
}
