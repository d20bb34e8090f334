/*
 * Holds one row of the device status history as plain strings, copied once from an error log event
 * when the entry is built. The fields are package-private, so the device health classes read them
 * directly.
 */
package lanvivan.client.devicehealth;

import lanvivan.common.Robj_interface_DISKgetErrorLogInfo;

/**
 * An entry of the device status history: a REF code with its error level, status, date and
 * time.
 */
public class RJDevHealthHistory {

	/** REF code. */
	String m_RefCode;

	/** Error level. */
	String m_Errlevel;

	/** Status. */
	String m_Statuse;

	/** Date, yyyy/MM/dd. */
	String m_Date;

	/** Time, HH:mm:ss. */
	String m_Time;

	/**
	 * Creates the entry of an event of the array's error log.
	 *
	 * @param log the event
	 */
	RJDevHealthHistory(Robj_interface_DISKgetErrorLogInfo log) {
		m_RefCode = log.getStrEventListREFCODE();
		m_Errlevel = log.getStrEventListLevel();
		m_Statuse = log.getStrEventListStatus();
		m_Date = log.getStrEventListDate();
		m_Time = log.getStrEventListTime();
	}
}
