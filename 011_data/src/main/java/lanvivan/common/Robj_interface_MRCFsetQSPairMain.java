package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: MRCFsetQSPairMain.
 */
public interface Robj_interface_MRCFsetQSPairMain extends Serializable {

	/**
	 * Returns IResult.
	 *
	 * @return the value
	 */
	int getIResult();

	/**
	 * Returns QSPairDetail.
	 *
	 * @return the value
	 */
	Robj_interface_MRCFsetQSPairDetail[] getQSPairDetail();

	/**
	 * Sets IPairNum.
	 *
	 * @param value the value
	 */
	void setIPairNum(int value);

	/**
	 * Sets QSPairDetail.
	 *
	 * @param value the value
	 */
	void setQSPairDetail(Robj_interface_MRCFsetQSPairDetail[] value);
}
