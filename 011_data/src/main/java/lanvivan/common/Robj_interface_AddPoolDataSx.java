package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: AddPoolDataSx.
 */
public interface Robj_interface_AddPoolDataSx extends Serializable {

	/**
	 * Returns LErrorCode#.
	 *
	 * @return the value
	 */
	long getLErrorCode();

	/**
	 * Sets ByMonitorEndPeriodHour#byte.
	 *
	 * @param value the value
	 */
	void setByMonitorEndPeriodHour(byte value);

	/**
	 * Sets ByMonitorEndPeriodMinute#byte.
	 *
	 * @param value the value
	 */
	void setByMonitorEndPeriodMinute(byte value);

	/**
	 * Sets ByMonitorStartPeriodHour#byte.
	 *
	 * @param value the value
	 */
	void setByMonitorStartPeriodHour(byte value);

	/**
	 * Sets ByMonitorStartPeriodMinute#byte.
	 *
	 * @param value the value
	 */
	void setByMonitorStartPeriodMinute(byte value);

	/**
	 * Sets ByPoolKind#byte.
	 *
	 * @param value the value
	 */
	void setByPoolKind(byte value);

	/**
	 * Sets ByRelocateEndPeriodHour#byte.
	 *
	 * @param value the value
	 */
	void setByRelocateEndPeriodHour(byte value);

	/**
	 * Sets ByRelocateEndPeriodMinute#byte.
	 *
	 * @param value the value
	 */
	void setByRelocateEndPeriodMinute(byte value);

	/**
	 * Sets ByRelocateStartPeriodHour#byte.
	 *
	 * @param value the value
	 */
	void setByRelocateStartPeriodHour(byte value);

	/**
	 * Sets ByRelocateStartPeriodMinute#byte.
	 *
	 * @param value the value
	 */
	void setByRelocateStartPeriodMinute(byte value);

	/**
	 * Sets ByRelocationSpeed#byte.
	 *
	 * @param value the value
	 */
	void setByRelocationSpeed(byte value);

	/**
	 * Sets IMaxSubscription#int.
	 *
	 * @param value the value
	 */
	void setIMaxSubscription(int value);

	/**
	 * Sets ITierRelocatePolicy#int.
	 *
	 * @param value the value
	 */
	void setITierRelocatePolicy(int value);

	/**
	 * Sets ObjPoolVolData#Robj_interface_PoolVolDataSx[].
	 *
	 * @param value the value
	 */
	void setObjPoolVolData(Robj_interface_PoolVolDataSx[] value);

	/**
	 * Sets SExecutionCycle#short.
	 *
	 * @param value the value
	 */
	void setSExecutionCycle(short value);

	/**
	 * Sets SPoolDepletionThreshold#short.
	 *
	 * @param value the value
	 */
	void setSPoolDepletionThreshold(short value);

	/**
	 * Sets SPoolFixThreshold#short.
	 *
	 * @param value the value
	 */
	void setSPoolFixThreshold(short value);

	/**
	 * Sets SPoolGrainSize#short.
	 *
	 * @param value the value
	 */
	void setSPoolGrainSize(short value);

	/**
	 * Sets SPoolId#short.
	 *
	 * @param value the value
	 */
	void setSPoolId(short value);

	/**
	 * Sets SPoolThreshold#short.
	 *
	 * @param value the value
	 */
	void setSPoolThreshold(short value);

	/**
	 * Sets SPoolThresholdMode#short.
	 *
	 * @param value the value
	 */
	void setSPoolThresholdMode(short value);

	/**
	 * Sets STierControlInfo#short.
	 *
	 * @param value the value
	 */
	void setSTierControlInfo(short value);
}
