/*
 * Holds a target port's product and the worst status among its paths. The status is raised path by
 * path through addPathStatus. isModify tells whether a change preset refers to this port by
 * scanning ChangeTargetPortParamData's presets with this object's equals.
 */
package lanvivan.client.exdevice.data;

/**
 * A target port of an external product, with the worst status of its paths.
 */
public abstract class TargetPortInfo {

	/** Status: the paths are normal. */
	public static final int STATUS_NORMAL = 0;

	private final ProductInfo productInfo;
	private int status;

	/**
	 * Creates the port.
	 *
	 * @param productInfo its product
	 */
	protected TargetPortInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	/**
	 * Returns the port's product.
	 *
	 * @return the product
	 */
	public ProductInfo getProductInfo() {
		return productInfo;
	}

	/**
	 * Returns the worst status of the port's paths.
	 *
	 * @return 0 normal, 1 disconnected, 2 blocked
	 */
	public int getStatus() {
		return status;
	}

	void addPathStatus(int pathStatus) {
		// Keeps the largest value seen, so the order of calls does not matter: statuses 1 then 0
		// leave 1. The field starts at 0, which is STATUS_NORMAL.
		status = Math.max(status, pathStatus);
	}

	/**
	 * Tells whether a change of the port is prepared.
	 *
	 * @return true when one is
	 */
	public boolean isModify() {
		ChangeTargetPortParamData[] presets = ChangeTargetPortParamData.getPresets();
		for (int i = 0; i < presets.length; i++) {
			// Uses this object's equals, so a subclass that compares by address matches a preset
			// made from another object for the same port; no presets gives false.
			if (equals(presets[i].getTargetPortInfo())) {
				return true;
			}
		}
		return false;
	}
}
