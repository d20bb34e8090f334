/*
 * Builds the lists of external products and target ports from the physical paths, reading the
 * paths again on every call rather than keeping them. A failed read gives null, while a read with
 * no matching paths gives an empty array.
 */
package lanvivan.client.exdevice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The external products and their target ports, read from the management server.
 */
public final class TargetPortManager {

	private static final TargetPortManager INSTANCE = new TargetPortManager();

	private TargetPortManager() {
	}

	/**
	 * Returns the manager.
	 *
	 * @return the manager
	 */
	public static TargetPortManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the external products, in the order of their paths.
	 *
	 * @return the products, null when the read failed
	 */
	public ProductInfo[] getProductList() {
		PhysicalPathInfo[] paths = PhysicalPathManager.readPaths();
		if (paths == null) {
			return null;
		}
		List<ProductInfo> ret = new ArrayList<ProductInfo>();
		for (int i = 0; i < paths.length; i++) {
			ProductInfo product = paths[i].getTargetPortInfo().getProductInfo();
			// Keeps each product once, by its equals, in order of first appearance: paths to
			// products A, B, A give [A, B].
			if (!ret.contains(product)) {
				ret.add(product);
			}
		}
		return ret.toArray(new ProductInfo[0]);
	}

	/**
	 * Returns the target ports of a product.
	 *
	 * @param productInfo the product
	 * @return the ports, null when the read failed
	 */
	public TargetPortInfo[] getTargetPortList(ProductInfo productInfo) {
		PhysicalPathInfo[] paths = PhysicalPathManager.readPaths();
		if (paths == null) {
			return null;
		}
		List<TargetPortInfo> ret = new ArrayList<TargetPortInfo>();
		for (int i = 0; i < paths.length; i++) {
			TargetPortInfo port = paths[i].getTargetPortInfo();
			// A port already listed is skipped, judged by its equals (the WWN for Fibre ports), so
			// several paths to one port add it only once. A null product matches nothing and gives
			// an empty array.
			if (port.getProductInfo().equals(productInfo) && !ret.contains(port)) {
				ret.add(port);
			}
		}
		return ret.toArray(new TargetPortInfo[0]);
	}
}
