/*
 * Both settings are read from system properties on every call, so a property set later takes
 * effect on the next call. If a property is missing or is not a number, the default from
 * RmiSurveillance is used instead.
 */
package lanvivan.serverux.surveil;

/**
 * Settings of {@link RmiSurveillance}: its polling interval and its timeout, in seconds, from
 * the system properties lanvivan.serverux.surveil.timer and lanvivan.serverux.surveil.timeout.
 */
public class RmiConObjEnvInfoSurve {

	/**
	 * Returns the polling interval.
	 *
	 * @return seconds between two checks
	 */
	public int getSurveillanceTimer() {
		return Integer.getInteger("lanvivan.serverux.surveil.timer", RmiSurveillance.nPOLLING_DEF);
	}

	/**
	 * Returns the timeout of one call.
	 *
	 * @return seconds a call may take
	 */
	public int getSurveillanceTimeOut() {
		return Integer.getInteger("lanvivan.serverux.surveil.timeout", RmiSurveillance.nTIMEOUT_DEF);
	}
}
