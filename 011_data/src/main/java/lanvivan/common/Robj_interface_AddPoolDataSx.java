package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddPoolDataSx.
 */
public interface Robj_interface_AddPoolDataSx extends Serializable {

	/**
	 * Returns LErrorCode.
	 *
	 * @return the value
	 */
	long getLErrorCode();

	/**
	 * Sets ByMonitorEndPeriodHour.
	 *
	 * @param value the value
	 */
	void setByMonitorEndPeriodHour(byte value);

	/**
	 * Sets ByMonitorEndPeriodMinute.
	 *
	 * @param value the value
	 */
	void setByMonitorEndPeriodMinute(byte value);

	/**
	 * Sets ByMonitorStartPeriodHour.
	 *
	 * @param value the value
	 */
	void setByMonitorStartPeriodHour(byte value);

	/**
	 * Sets ByMonitorStartPeriodMinute.
	 *
	 * @param value the value
	 */
	void setByMonitorStartPeriodMinute(byte value);

	/**
	 * Sets ByPoolKind.
	 *
	 * @param value the value
	 */
	void setByPoolKind(byte value);

	/**
	 * Sets ByRelocateEndPeriodHour.
	 *
	 * @param value the value
	 */
	void setByRelocateEndPeriodHour(byte value);

	/**
	 * Sets ByRelocateEndPeriodMinute.
	 *
	 * @param value the value
	 */
	void setByRelocateEndPeriodMinute(byte value);

	/**
	 * Sets ByRelocateStartPeriodHour.
	 *
	 * @param value the value
	 */
	void setByRelocateStartPeriodHour(byte value);

	/**
	 * Sets ByRelocateStartPeriodMinute.
	 *
	 * @param value the value
	 */
	void setByRelocateStartPeriodMinute(byte value);

	/**
	 * Sets ByRelocationSpeed.
	 *
	 * @param value the value
	 */
	void setByRelocationSpeed(byte value);

	/**
	 * Sets IMaxSubscription.
	 *
	 * @param value the value
	 */
	void setIMaxSubscription(int value);

	/**
	 * Sets ITierRelocatePolicy.
	 *
	 * @param value the value
	 */
	void setITierRelocatePolicy(int value);

	/**
	 * Sets ObjPoolVolData.
	 *
	 * @param value the value
	 */
	void setObjPoolVolData(Robj_interface_PoolVolDataSx[] value);

	/**
	 * Sets SExecutionCycle.
	 *
	 * @param value the value
	 */
	void setSExecutionCycle(short value);

	/**
	 * Sets SPoolDepletionThreshold.
	 *
	 * @param value the value
	 */
	void setSPoolDepletionThreshold(short value);

	/**
	 * Sets SPoolFixThreshold.
	 *
	 * @param value the value
	 */
	void setSPoolFixThreshold(short value);

	/**
	 * Sets SPoolGrainSize.
	 *
	 * @param value the value
	 */
	void setSPoolGrainSize(short value);

	/**
	 * Sets SPoolId.
	 *
	 * @param value the value
	 */
	void setSPoolId(short value);

	/**
	 * Sets SPoolThreshold.
	 *
	 * @param value the value
	 */
	void setSPoolThreshold(short value);

	/**
	 * Sets SPoolThresholdMode.
	 *
	 * @param value the value
	 */
	void setSPoolThresholdMode(short value);

	/**
	 * Sets STierControlInfo.
	 *
	 * @param value the value
	 */
	void setSTierControlInfo(short value);
}
