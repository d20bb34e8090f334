package lanvivan.common;

import java.io.Serializable;

/**
 * Data passed by value through the array's management server: DISKgetErrorLogInfo.
 */
public interface Robj_interface_DISKgetErrorLogInfo extends Serializable {

	/**
	 * Returns StrEventListDate.
	 *
	 * @return the value
	 */
	String getStrEventListDate();

	/**
	 * Returns StrEventListREFCODE.
	 *
	 * @return the value
	 */
	String getStrEventListREFCODE();

	/**
	 * Returns StrEventListTime.
	 *
	 * @return the value
	 */
	String getStrEventListTime();

	/**
	 * Returns StrEventListLevel, the error level of the event.
	 *
	 * @return the value
	 */
	String getStrEventListLevel();

	/**
	 * Returns StrEventListStatus, the status of the event.
	 *
	 * @return the value
	 */
	String getStrEventListStatus();
}
