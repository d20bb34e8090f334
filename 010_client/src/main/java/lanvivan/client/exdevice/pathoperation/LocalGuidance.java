/*
 * Shared guide texts for the path screen's column headers and messages, with one instance of each.
 * PathTreePanel compares headers with HEADER_TARGET by reference, so only this very instance gets
 * the wide CustomizableCellData column. A new Guidance with the same key would get the narrow
 * String column.
 */
package lanvivan.client.exdevice.pathoperation;

import lanvivan.client.exdevice.com.Guidance;

/**
 * The texts of the path screen.
 */
public final class LocalGuidance {

	/** Header of the status column. */
	public static final Guidance HEADER_STATUS = new Guidance("ExDevice/Status");

	/** Header of the array's port column. */
	public static final Guidance HEADER_PORT = new Guidance("ExDevice/Port");

	/** Header of the target port column. */
	public static final Guidance HEADER_TARGET = new Guidance("ExDevice/Target");

	/** Header of the path settings column. */
	public static final Guidance HEADER_PATHSETTINGS = new Guidance("ExDevice/PathSettings");

	/** Header of the queue depth column. */
	public static final Guidance HEADER_QDEPTH = new Guidance("ExDevice/QDepth");

	/** Header of the I/O time-out column. */
	public static final Guidance HEADER_IOTOV = new Guidance("ExDevice/IOTOV");

	/** Header of the path watch time column. */
	public static final Guidance HEADER_PATHWATCH = new Guidance("ExDevice/PathWatch");

	/** A target port has paths set. */
	public static final Guidance TEXT_PATHEXISTS = new Guidance("ExDevice/PathExists");

	/**
	 * Private, so the class serves only as a holder of its constants.
	 */
	private LocalGuidance() {
	}
}
