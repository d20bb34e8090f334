package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: POOLInfoDetailSx.
 */
public interface Robj_interface_POOLInfoDetailSx extends Serializable {

	/**
	 * Returns ByMonitorEndPeriodHour.
	 *
	 * @return the value
	 */
	byte getByMonitorEndPeriodHour();

	/**
	 * Returns ByMonitorEndPeriodMinute.
	 *
	 * @return the value
	 */
	byte getByMonitorEndPeriodMinute();

	/**
	 * Returns ByMonitorStartPeriodHour.
	 *
	 * @return the value
	 */
	byte getByMonitorStartPeriodHour();

	/**
	 * Returns ByMonitorStartPeriodMinute.
	 *
	 * @return the value
	 */
	byte getByMonitorStartPeriodMinute();

	/**
	 * Returns ByPoolKind.
	 *
	 * @return the value
	 */
	byte getByPoolKind();

	/**
	 * Returns ByRelocateEndPeriodHour.
	 *
	 * @return the value
	 */
	byte getByRelocateEndPeriodHour();

	/**
	 * Returns ByRelocateEndPeriodMinute.
	 *
	 * @return the value
	 */
	byte getByRelocateEndPeriodMinute();

	/**
	 * Returns ByRelocateStartPeriodHour.
	 *
	 * @return the value
	 */
	byte getByRelocateStartPeriodHour();

	/**
	 * Returns ByRelocateStartPeriodMinute.
	 *
	 * @return the value
	 */
	byte getByRelocateStartPeriodMinute();

	/**
	 * Returns IEmulationType.
	 *
	 * @return the value
	 */
	int getIEmulationType();

	/**
	 * Returns IMaxSubscription.
	 *
	 * @return the value
	 */
	int getIMaxSubscription();

	/**
	 * Returns IPoolVolNum.
	 *
	 * @return the value
	 */
	int getIPoolVolNum();

	/**
	 * Returns ITierRelocatePolicy.
	 *
	 * @return the value
	 */
	int getITierRelocatePolicy();

	/**
	 * Returns LAOUUsed.
	 *
	 * @return the value
	 */
	long getLAOUUsed();

	/**
	 * Returns LPageSize.
	 *
	 * @return the value
	 */
	long getLPageSize();

	/**
	 * Returns LPoolCapa.
	 *
	 * @return the value
	 */
	long getLPoolCapa();

	/**
	 * Returns LPoolPages.
	 *
	 * @return the value
	 */
	long getLPoolPages();

	/**
	 * Returns LPoolStatus.
	 *
	 * @return the value
	 */
	long getLPoolStatus();

	/**
	 * Returns LPoolUsed.
	 *
	 * @return the value
	 */
	long getLPoolUsed();

	/**
	 * Returns LPoolUsedPages.
	 *
	 * @return the value
	 */
	long getLPoolUsedPages();

	/**
	 * Returns ObjGetTierInfo.
	 *
	 * @return the value
	 */
	Robj_interface_GetTierInfo2[] getObjGetTierInfo();

	/**
	 * Returns ObjPOOLPGKindInfo.
	 *
	 * @return the value
	 */
	Robj_interface_POOLPGKindInfo[] getObjPOOLPGKindInfo();

	/**
	 * Returns SExecutionCycle.
	 *
	 * @return the value
	 */
	short getSExecutionCycle();

	/**
	 * Returns SExternalMixCompatible.
	 *
	 * @return the value
	 */
	short getSExternalMixCompatible();

	/**
	 * Returns SPoolDepletionThreshold.
	 *
	 * @return the value
	 */
	short getSPoolDepletionThreshold();

	/**
	 * Returns SPoolFixThreshold.
	 *
	 * @return the value
	 */
	short getSPoolFixThreshold();

	/**
	 * Returns SPoolGrainSize.
	 *
	 * @return the value
	 */
	short getSPoolGrainSize();

	/**
	 * Returns SPoolId.
	 *
	 * @return the value
	 */
	short getSPoolId();

	/**
	 * Returns SPoolThreshold.
	 *
	 * @return the value
	 */
	short getSPoolThreshold();

	/**
	 * Returns SPoolThresholdMode.
	 *
	 * @return the value
	 */
	short getSPoolThresholdMode();

	/**
	 * Returns STierControlInfo.
	 *
	 * @return the value
	 */
	short getSTierControlInfo();
}
