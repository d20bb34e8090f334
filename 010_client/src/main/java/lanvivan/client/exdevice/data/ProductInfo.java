/*
 * Identifies an external storage product by vendor, product name and serial number. Equality and
 * hashing use the joined text, so the product can be matched against the product of a pending
 * target port change.
 */
package lanvivan.client.exdevice.data;

/**
 * An external storage product: vendor, product name and serial number.
 */
public class ProductInfo {

	private final String vendor;
	private final String product;
	private final String serial;

	/**
	 * Creates the product.
	 *
	 * @param vendor vendor
	 * @param product product name
	 * @param serial serial number
	 */
	public ProductInfo(String vendor, String product, String serial) {
		this.vendor = vendor;
		this.product = product;
		this.serial = serial;
	}

	/**
	 * Tells whether a change of one of the product's target ports is prepared.
	 *
	 * @return true when one is
	 */
	public boolean isModify() {
		// Scans all pending changes, taken as a synchronized snapshot, on every call.
		ChangeTargetPortParamData[] presets = ChangeTargetPortParamData.getPresets();
		for (int i = 0; i < presets.length; i++) {
			if (equals(presets[i].getTargetPortInfo().getProductInfo())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "vendor product serial".
	 *
	 * @return the text
	 */
	public String toString() {
		return vendor + " " + product + " " + serial;
	}

	/** {@inheritDoc} */
	public boolean equals(Object o) {
		// Compares the joined text, so ("a b", "c", "d") equals ("a", "b c", "d") because both
		// give "a b c d". Null fields join as "null".
		return o instanceof ProductInfo && toString().equals(o.toString());
	}

	/** {@inheritDoc} */
	public int hashCode() {
		return toString().hashCode();
	}
}
