package lanvivan.serverux.dataimpl;

import java.io.Serializable;

/**
 * The status of an LDEV, read by parity group.
 */
public class DKCgetLDEVStatusByPG implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ByLDEVStatus. */
	private byte byLDEVStatus;

	/**
	 * Returns ByLDEVStatus.
	 *
	 * @return the value
	 */
	public byte getByLDEVStatus() {
		return byLDEVStatus;
	}
}
