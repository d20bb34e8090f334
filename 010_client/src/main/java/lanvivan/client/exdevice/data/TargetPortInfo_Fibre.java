/*
 * A Fibre Channel target port identified by its WWN bytes, carrying the queue depth, I/O time-out
 * and path watch time read with it. Equality and hashing use only the WWN, so ports with the same
 * WWN count as one in TargetPortManager's lists and in isModify.
 */
package lanvivan.client.exdevice.data;

import java.util.Arrays;

import lanvivan.client.com.RJComUty;

/**
 * A Fibre Channel target port of an external product: its WWN and its settings.
 */
public class TargetPortInfo_Fibre extends TargetPortInfo {

	private final byte[] wwn;
	private final int qDepth;
	private final int ioTov;
	private final int pathWatch;

	/**
	 * Creates the port.
	 *
	 * @param productInfo its product
	 * @param wwn its WWN
	 * @param qDepth queue depth
	 * @param ioTov I/O time-out in seconds
	 * @param pathWatch path watch time in seconds
	 */
	public TargetPortInfo_Fibre(ProductInfo productInfo, byte[] wwn, int qDepth, int ioTov, int pathWatch) {
		super(productInfo);
		this.wwn = wwn;
		this.qDepth = qDepth;
		this.ioTov = ioTov;
		this.pathWatch = pathWatch;
	}

	/**
	 * Returns the WWN.
	 *
	 * @return the WWN's bytes
	 */
	public byte[] getWWN() {
		return wwn;
	}

	/**
	 * Returns the WWN as it is shown.
	 *
	 * @return its hexadecimal digits
	 */
	public String getDisplayTargetAdr() {
		return RJComUty.btos(wwn);
	}

	/**
	 * Returns the queue depth.
	 *
	 * @return the queue depth
	 */
	public int getQDepth() {
		return qDepth;
	}

	/**
	 * Returns the I/O time-out.
	 *
	 * @return seconds
	 */
	public int getIoTov() {
		return ioTov;
	}

	/**
	 * Returns the path watch time.
	 *
	 * @return seconds
	 */
	public int getPathWatch() {
		return pathWatch;
	}

	/** {@inheritDoc} */
	public boolean equals(Object o) {
		// Compares the WWN contents, not the array reference. The product and the three settings
		// are ignored, so two ports with equal WWNs but different queue depths are equal.
		return o instanceof TargetPortInfo_Fibre && Arrays.equals(wwn, ((TargetPortInfo_Fibre) o).wwn);
	}

	/** {@inheritDoc} */
	public int hashCode() {
		// Hashes the same bytes that equals compares, so equal ports always give equal hash codes.
		return Arrays.hashCode(wwn);
	}
}
